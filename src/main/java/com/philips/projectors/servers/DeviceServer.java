/*
 * Base for servers that turn remote input into calls on one Device. Subclasses implement start and
 * stop, and hand each decoded key, touch, scroll or search event to the protected on* methods.
 * Those methods pass the event unchanged to the device given at construction.
 */
package com.philips.projectors.servers;

import android.graphics.Point;

import com.peldelio.framework.LogSource;
import com.philips.projectors.models.Device;

public abstract class DeviceServer implements LogSource {
    protected final Device device;

    public DeviceServer(Device device) {
        this.device = device;
    }

    public abstract void start() throws Exception;
    public abstract void stop() throws Exception;

    public String getLogSourceName() {
        // The log source name is the runtime subclass's simple name, so a WebSocketServer logs as
        // WebSocketServer.
        return getClass().getSimpleName();
    }

    protected void onPostSoftKey(int softKeyCode, boolean capsLock, boolean longPress) {
        device.postSoftKey(softKeyCode, capsLock, longPress);
    }

    protected void onPostTouchEvent(int touchEvent, Point[] touchCoordinates, int touchAreaWidth, int touchAreaHeight) {
        device.postTouchEvent(touchEvent, touchCoordinates, touchAreaWidth, touchAreaHeight);
    }

    protected void onPostScrollEvent(int orientation, int scrollEvent, int scrollLength, int scrollZoneLength) {
        device.postScrollEvent(orientation, scrollEvent, scrollLength, scrollZoneLength);
    }

    protected void onSearchGoogleEvent(String query) {
        device.searchGoogleEvent(query);
    }

    protected void onSearchYouTubeEvent(String query) {
        device.searchYouTubeEvent(query);
    }
}
