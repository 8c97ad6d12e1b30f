/*
 * Receives remote-control input over WebSocket and turns it into device calls. start and stop
 * drive an inner java-websocket server bound to the given port. Its onMessage splits each text
 * frame into ';'-separated events of the form type=params, parses the comma-separated integers and
 * calls the inherited on* methods, which forward to the Device. Connections are only logged, and
 * errors go to Exceptions.handle.
 */
package com.philips.projectors.servers;

import android.graphics.Point;

import com.peldelio.framework.Exceptions;
import com.peldelio.framework.Log;
import com.philips.projectors.models.Device;

import java.net.InetSocketAddress;

import org.apache.commons.lang3.StringUtils;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;

public class WebSocketServer extends DeviceServer {

    private WebSocketServerInterface serverInterface;

    public WebSocketServer(Device device, int port) {
        super(device);

        serverInterface = new WebSocketServerInterface(port);
    }

    public void start() throws Exception {
        serverInterface.start();

        // start returns while the server comes up on its own thread; this waits 100 ms before
        // logging Start and returning to the caller.
        Thread.sleep(100);

        Log.verbose(this, "Start");
    }

    public void stop() throws Exception {
        serverInterface.stop();

        Log.verbose(this, "Stop");
    }

    private class WebSocketServerInterface extends org.java_websocket.server.WebSocketServer {

        public WebSocketServerInterface(int port) {
            // An InetSocketAddress built from only a port binds the wildcard address, so clients
            // on any interface can connect.
            super(new InetSocketAddress(port));

            Log.verbose(WebSocketServer.this, "Create", "Port=%d", port);
        }

        @Override
        public void onOpen(WebSocket connection, ClientHandshake handshake) {
            Log.verbose(WebSocketServer.this, "ClientConnected", "Connection=%s, Address=%s", connection, connection.getRemoteSocketAddress().getAddress().getHostAddress());
        }

        @Override
        public void onClose(WebSocket connection, int code, String reason, boolean remote) {
            Log.verbose(WebSocketServer.this, "ClientDisconnected", "Connection=%s", connection);
        }

        @Override
        public void onMessage(WebSocket connection, String eventsMessage) {

            // The message is trimmed as a whole, and String.split drops trailing empty strings, so
            // "K=1,0,0;" gives one event; unknown event types are skipped without error.
            String[] events = eventsMessage.trim().split(";");

            for (String event : events) {

                /* Get the event type
				 * '*K*oo*xx,xx,xx;
				 */
                String eventType = event.substring(0, event.indexOf("="));

				/* Get the event parameters
				 * K=*oo*xx,xx,xx;
				 */
                String[] eventParametersArray = event.substring(event.indexOf("=") + 1).split(",");

                if (StringUtils.equals(eventType, "K")) {
				/*
				 * KEY EVENT
				 * K=xx,xx,xx;
				 */
                    int softKeyCode = Integer.parseInt(eventParametersArray[0]);
                    // The flags are true only when the field parses to exactly 1; for example
                    // "K=66,1,0" posts key 66 with caps lock on and no long press.
                    boolean capsLock = Integer.parseInt(eventParametersArray[1]) == 1;
                    boolean longPress = Integer.parseInt(eventParametersArray[2]) == 1;

                    WebSocketServer.this.onPostSoftKey(softKeyCode, capsLock, longPress);
                } else if (StringUtils.equals(eventType, "T")) {
				/*
				 * TOUCH EVENT
			 	 * T=xx,xx,xx,....,xx,xx,xx,xx;
			  	 */
                    int touchEvent = Integer.parseInt(eventParametersArray[0]);
                    // The layout is event, count, count x,y pairs, then width and height, so the
                    // count may be at most (length - 4) / 2. Example
                    // "T=0,2,10,20,30,40,1080,1920": eight fields give a limit of 2, the points
                    // are (10,20) and (30,40), the width at index 6 is 1080 and the height at
                    // index 7 is 1920.
                    int pointers = Integer.parseInt(eventParametersArray[1]);

                    // The count is checked against the coordinates sent before the array is made.
                    if (pointers < 0 || pointers > (eventParametersArray.length - 4) / 2) {
                        throw new IllegalArgumentException("Pointers=" + pointers + " in " + event);
                    }

                    Point[] touchPoints = new Point[pointers];

                    for (int pointer = 1; pointer <= pointers; pointer++) {
                        Point point = new Point();
                        point.x = Integer.parseInt(eventParametersArray[(pointer - 1) * 2 + 2]);
                        point.y = Integer.parseInt(eventParametersArray[(pointer - 1) * 2 + 3]);
                        touchPoints[pointer - 1] = point;
                    }

                    int touchAreaWidth = Integer.parseInt(eventParametersArray[pointers * 2 + 2]);
                    int touchAreaHeight = Integer.parseInt(eventParametersArray[pointers * 2 + 3]);

                    WebSocketServer.this.onPostTouchEvent(touchEvent, touchPoints, touchAreaWidth, touchAreaHeight);
                } else if (StringUtils.equals(eventType, "S")) {
				/*
				 * SCROLL EVENT
				 * S=xx,xx,xx,xx;
				 */
                    int orientation = Integer.parseInt(eventParametersArray[0]);
                    int scrollEvent = Integer.parseInt(eventParametersArray[1]);
                    int scrollLength = Integer.parseInt(eventParametersArray[2]);
                    int scrollZoneLength = Integer.parseInt(eventParametersArray[3]);

                    WebSocketServer.this.onPostScrollEvent(orientation, scrollEvent, scrollLength, scrollZoneLength);
                } else if (StringUtils.equals(eventType, "G")) {
				/*
				 * Google Link
				 * G=query
				 */
                    String query = event.substring(event.indexOf("=") + 1);

                    // The query is all the text after the first '=', with its commas kept because
                    // the split array is not used; it cannot contain ';', which already separated
                    // the events.
                    WebSocketServer.this.onSearchGoogleEvent(query);
                } else if (StringUtils.equals(eventType, "Y")) {
				/*
				 * YouTube Link
				 * Y=query
				 */
                    String query = event.substring(event.indexOf("=") + 1);

                    WebSocketServer.this.onSearchYouTubeEvent(query);
                }
            }
        }

        @Override
        public void onError(WebSocket connection, Exception exception) {
            Exceptions.handle(exception);
        }
    }
}
