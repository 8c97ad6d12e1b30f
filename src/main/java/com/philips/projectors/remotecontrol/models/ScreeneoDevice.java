/*
 * Drives a projector over a WebSocket text protocol. onConnect starts the interface on a worker
 * thread and polls until the connection opens. After that, each key, touch and scroll hook writes
 * one newline-terminated line prefixed K=, T= or S=. Key codes are translated by one of two lookup
 * tables, chosen by caps lock. Search is reported as unsupported, and no search hooks are
 * overridden here.
 */
package com.philips.projectors.remotecontrol.models;

import android.graphics.Point;
import android.util.SparseIntArray;

import com.philips.projectors.remotecontrol.interfaces.WebSocketInterface;

import java.net.URI;

public class ScreeneoDevice extends ClientDevice {
    private static final long serialVersionUID = 4598714547569412810L;

    // soft key code => device key code
    private static final SparseIntArray KEYCODE_MAPPING = new SparseIntArray() {
        {
            // Codes absent from this table reach the device unchanged.
            put(206, 263);
            put(183, 279);
            put(184, 280);
            put(185, 281);
            put(186, 282);
            put(174, 276);
            put(175, 266);
            put(178, 262);
            put(255, 264);
            put(172, 275);
            put(167, 270);
            put(166, 269);
            put(165, 277);
            put(1004, 287);
            put(1001, 261);
            put(85, 220);
            put(126, 228);
            put(127, 229);
            put(86, 221);
            put(87, 222);
            put(88, 223);
            put(90, 224);
            put(89, 225);
            put(168, 292);
            put(169, 293);
        }
    };

    // soft key code => device key code while caps lock is active
    private static final SparseIntArray KEYCODE_SHIFT_MAPPING = new SparseIntArray() {
        {
            // Used alone while caps lock is on, in which case the main table is skipped.
            put(9, 77);
            put(10, 18);
            put(70, 81);
            put(15, 17);
        }
    };

    //
    // Constructor
    //

    public ScreeneoDevice(final String address, final String name) {
        super(address, name);
    }

    //
    // Variables
    //

    private transient WebSocketInterface deviceInterface;

    //
    // Helper methods
    //

    private static int getMappedKeyCode(final int keyCode, final boolean capsLock) {
        // Example: 9 with caps lock becomes 77. Without caps lock, 9 is not in the main table and
        // stays 9.
        if (capsLock) {
            return KEYCODE_SHIFT_MAPPING.get(keyCode, keyCode);
        } else {
            return KEYCODE_MAPPING.get(keyCode, keyCode);
        }
    }

    //
    // Interface methods
    //

    @Override
    protected void onConnect() throws Exception {
        deviceInterface = new WebSocketInterface(new URI(String.format("ws://%s:%d", address, remoteControlPort)));

        Thread connectThread = new Thread(deviceInterface);
        connectThread.start();

        // Polls in 150 ms join slices while the counted total is under 5000, so there are at most
        // 34 waits, about 5.1 seconds. The loop ends early once the connection is open.
        long timeoutMillis = 0;
        while (!deviceInterface.getConnection().isOpen() && timeoutMillis < 5000) {
            connectThread.join(150);
            timeoutMillis += 150;
        }

        // If the connection is still closed, the worker is interrupted when alive and the
        // interface's last recorded exception is thrown.
        if (!deviceInterface.getConnection().isOpen()) {
            if (connectThread.isAlive()) {
                connectThread.interrupt();
            }

            throw deviceInterface.getLastException();
        }
    }

    @Override
    protected void onDisconnect() throws Exception {
        // deviceInterface is kept afterwards, so isConnected then answers from the closed
        // connection rather than the null check.
        deviceInterface.closeBlocking();
    }

    @Override
    public boolean isConnected() {
        return (deviceInterface != null && deviceInterface.getConnection().isOpen());
    }

    @Override
    protected void onPostSoftKey(int keyCode, boolean capsLock, boolean longPress) throws Exception {
        // Example: 85 without caps lock and without a long press is sent as K=220,0,0 followed by
        // a newline.
        int usbKeyCode = getMappedKeyCode(keyCode, capsLock);

        deviceInterface.send(String.format("K=%d,%d,%d\n", usbKeyCode, capsLock ? 1 : 0, longPress ? 1 : 0));
    }

    @Override
    protected void onPostTouchEvent(int touchEvent, Point[] touchZoneCoordinates, int touchZoneWidth, int touchZoneHeight) throws Exception {
        // Coordinates are sent in raw pixels with the zone size appended. For example, one point
        // (5,7) in a 100x50 zone with event 2 gives T=2,1,5,7,100,50.
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("T=");
        stringBuilder.append(String.format("%d", touchEvent));
        stringBuilder.append(String.format(",%d", touchZoneCoordinates.length));
        for (Point coordinate : touchZoneCoordinates) {
            stringBuilder.append(String.format(",%d", coordinate.x));
            stringBuilder.append(String.format(",%d", coordinate.y));
        }
        stringBuilder.append(String.format(",%d", touchZoneWidth));
        stringBuilder.append(String.format(",%d", touchZoneHeight));
        stringBuilder.append("\n");

        deviceInterface.send(stringBuilder.toString());
    }

    @Override
    protected void onPostScrollEvent(int scrollOrientation, int scrollEvent, int scrollLength, int scrollZoneLength) throws Exception {
        // All four scroll values are sent raw, with no accumulation or threshold.
        deviceInterface.send(String.format("S=%d,%d,%d,%d\n", scrollOrientation, scrollEvent, scrollLength, scrollZoneLength));
    }

    /**
     * These two codes are keys in neither table, so getMappedKeyCode leaves them as 284 and 285.
     */
    public static final int KEYCODE_SCREENMUTE_ON  = 284;
    public static final int KEYCODE_SCREENMUTE_OFF = 285;

    @Override
    public void postScreenMuteOn() {
        postSoftKey(KEYCODE_SCREENMUTE_ON, false, false);
    }

    @Override
    public void postScreenMuteOff() {
        postSoftKey(KEYCODE_SCREENMUTE_OFF, false, false);
    }

    @Override
    public boolean hasDeviceSettings() {
        return false;
    }

    @Override
    public boolean hasSearch() {
        return false;
    }
}
