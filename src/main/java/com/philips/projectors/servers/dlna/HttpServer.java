/*
 * Serves files with NanoHTTPD. The constructor stops any earlier server and then starts itself at
 * once, as a daemon with NanoHTTPD's socket read timeout. serve() compares the caller's address
 * with the one set through setAllowedIPAddress. It maps the URI, minus its leading slash, to a
 * ContentTree id. It answers 403 for a refused caller, 404 when there is no file, 200 with the
 * file's bytes and length, or 500 on an I/O error.
 */
package com.philips.projectors.servers.dlna;

import com.peldelio.framework.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

import fi.iki.elonen.NanoHTTPD;

/**
 * Streams the file of a ContentTree item, asked for as GET /<item id>, to the allowed address
 * (the connected projector) only. Only one server runs at a time: a new one stops the one before.
 */
public class HttpServer extends NanoHTTPD {

    private static final String LOG_SOURCE = "HttpServer";

    /**
     * Written only in the constructor, under the class lock.
     */
    private static HttpServer current;
    /**
     * A static shared by every server instance, read on each request without a lock.
     */
    private static String allowedIPAddress;

    public HttpServer(int port) throws IOException {
        super(port);

        synchronized (HttpServer.class) {
            if (current != null) {
                // Stopped before this one's start binds, so a port that the earlier server held is
                // free again.
                current.stop();
            }
            current = this;
        }

        start(SOCKET_READ_TIMEOUT, true);
    }

    /**
     * null refuses every address.
     */
    public static void setAllowedIPAddress(String address) {
        allowedIPAddress = address;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String remoteAddress = session.getRemoteIpAddress();

        if (!StringUtils.equals(remoteAddress, allowedIPAddress)) {
            Log.warn(LOG_SOURCE, "serve", "Refused %s for %s", session.getUri(), remoteAddress);
            return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "Forbidden");
        }

        // "/audio-item-2" becomes the id "audio-item-2".
        ContentNode node = ContentTree.getNode(StringUtils.removeStart(session.getUri(), "/"));
        // Containers and unknown ids give no file and end in the 404 below, as does a path that is
        // no regular file.
        File file = node != null && node.isItem() ? new File(node.getFullPath()) : null;

        if (file == null || !file.isFile()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }

        try {
            // The MIME type is the content format in the protocol info of the item's first
            // resource.
            String mimeType = node.getItem().getFirstResource().getProtocolInfo().getContentFormat();
            Log.debug(LOG_SOURCE, "serve", "%s (%s) to %s", file, mimeType, remoteAddress);
            // The open stream goes to NanoHTTPD with file.length() as the byte count to send.
            return newFixedLengthResponse(Response.Status.OK, mimeType, new FileInputStream(file), file.length());
        } catch (IOException e) {
            Log.exception(LOG_SOURCE, "serve", e);
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }
}
