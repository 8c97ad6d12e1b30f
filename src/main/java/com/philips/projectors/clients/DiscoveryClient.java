package com.philips.projectors.clients;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Sends one probe, to the broadcast address unless the system property discovery.address names
 * another, then passes each reply to onPacketReceived until 2000 ms pass with no
 * reply. The socket is then closed, also when run() fails, so run() can be used only once per
 * instance.
 */
public abstract class DiscoveryClient {

	private DatagramSocket socket = new DatagramSocket();
	private DatagramPacket sendPacket;

	public DiscoveryClient(int port, byte[] sendData) throws IOException {
		socket.setBroadcast(true);
		socket.setSoTimeout(2000);
		
		sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName(System.getProperty("discovery.address", "255.255.255.255")), port);
	}
	
	public void run() throws IOException {
		try {
			socket.send(sendPacket);
			
			while (true) {
				
				// A fresh buffer for each reply; the handler gets only the bytes of the reply.
				byte[] recvBuf = new byte[15000];
				DatagramPacket receivePacket = new DatagramPacket(recvBuf, recvBuf.length);
				
				try {
					socket.receive(receivePacket);
					
					onPacketReceived(receivePacket.getAddress().getHostAddress(), Arrays.copyOf(receivePacket.getData(), receivePacket.getLength()));
					
				} catch (SocketTimeoutException e) {
					break;
				}
			}
		} finally {
			socket.close();
		}
	}
	
	protected abstract void onPacketReceived(String address, byte[] data);
}
