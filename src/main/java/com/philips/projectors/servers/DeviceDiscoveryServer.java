/*
 * Runs a UDP responder on its own thread. The constructor binds port 8888 at once, so it throws
 * SocketException if that bind fails, and run() then loops on blocking receives. It replies only
 * to datagrams whose trimmed text equals requestID. interrupt() sets the flag and closes the
 * socket, which ends a pending receive with an IOException; run() sees the closed socket and
 * leaves without logging. Any other I/O error is logged and also ends the loop.
 */
package com.philips.projectors.servers;

import android.os.Build;

import com.peldelio.framework.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Answers each discovery request on UDP 8888, to its sender, with
 * "device=<responseID>&name=<model>&port=<port>". interrupt() also closes the socket.
 */
public class DeviceDiscoveryServer extends Thread {

    public static final int DISCOVERY_PORT = 8888;

    private static final String LOG_SOURCE = "DeviceDiscoveryServer";

    private final String requestID;
    private final String responseID;
    private final int port;
    private final DatagramSocket socket;

    public DeviceDiscoveryServer(String requestID, String responseID, int port) throws SocketException {
        this.requestID = requestID;
        this.responseID = responseID;
        this.port = port;
        this.socket = new DatagramSocket(DISCOVERY_PORT);
    }

    @Override
    public void run() {
        // Built once before the loop, since responseID, the model and the port never change while
        // it runs; getBytes uses the platform charset.
        byte[] response = String.format("device=%s&name=%s&port=%d", responseID, Build.MODEL, port).getBytes();

        while (!isInterrupted()) {
            // A fresh 1024-byte buffer each turn: a longer datagram is cut to 1024 bytes, and
            // getLength covers only what arrived.
            DatagramPacket request = new DatagramPacket(new byte[1024], 1024);
            try {
                socket.receive(request);

                // Trimmed so that a request with surrounding whitespace, e.g. "PICOPIX?\n", still
                // matches the ID.
                String text = new String(request.getData(), 0, request.getLength()).trim();
                Log.debug(LOG_SOURCE, "run", "Request=%s, Address=%s", text, request.getAddress().getHostAddress());

                if (text.equals(requestID)) {
                    // The reply goes to the sender's own address and port, which need not be 8888.
                    socket.send(new DatagramPacket(response, response.length, request.getSocketAddress()));
                }
            } catch (IOException e) {
                // A closed socket means interrupt() ended the wait, so nothing is logged.
                if (!socket.isClosed()) {
                    Log.exception(LOG_SOURCE, "run", e);
                }
                break;
            }
        }
    }

    @Override
    public void interrupt() {
        super.interrupt();
        // Closing is what wakes a thread blocked in receive; the interrupt flag alone is only
        // checked between packets.
        socket.close();
    }
}
