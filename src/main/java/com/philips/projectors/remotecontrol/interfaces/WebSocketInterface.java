/*
 * WebSocket client using the Draft_10 handshake with a 5000 ms connect timeout. It logs opens and
 * closes, ignores incoming text messages, and keeps the most recent error so callers can poll it
 * with getLastException.
 */
package com.philips.projectors.remotecontrol.interfaces;

import android.os.Build;

import com.peldelio.framework.Log;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_10;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketInterface extends WebSocketClient
{

    /**
     * Null until the first onError; each later error replaces it, and nothing here clears it.
     */
    private Exception lastException;

    /*
     * Force IPv4 on emulator builds.
     */
    static
    {
        // Runs once when the class loads, before any connection. On products whose name contains
        // "sdk", the JVM is told to prefer the IPv4 stack.
        if (StringUtils.contains(Build.PRODUCT, "sdk"))
        {
            System.setProperty("java.net.preferIPv6Addresses", "false");
            System.setProperty("java.net.preferIPv4Stack", "true");
        }
    }

    public WebSocketInterface(URI serverURI)
    {
        super(serverURI, new Draft_10(), null, 5000);
    }

    @Override
    public void onOpen(ServerHandshake handshakedata)
    {
        Log.verbose("WebSocketInterface", "Connected");

    }

    @Override
    public void onClose(int code, String reason, boolean remote)
    {
        Log.verbose("WebSocketInterface", "Disconnected");

    }

    @Override
    public void onMessage(String message)
    {
    }

    @Override
    public void onError(final Exception ex)
    {
        Log.exception("WebSocketInterface", "onError", ex);
        lastException = ex;
    }

    public Exception getLastException()
    {
        return lastException;
    }
}
