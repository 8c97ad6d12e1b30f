/*
 * Drives a projector through PicopixInterface. It maps soft keys to scan codes and turns trackpad
 * and scroll gestures into relative mouse moves, taps and arrow keys. Transient fields keep state
 * between calls: the last normalized position, the movement summed since pointer down, and an
 * accumulated scroll fraction. onConnect must run first because every hook uses deviceInterface,
 * and onDisconnect nulls that field so isConnected turns false.
 */
package com.philips.projectors.remotecontrol.models;

import android.graphics.Point;
import android.util.SparseIntArray;
import android.view.KeyEvent;

import com.philips.projectors.remotecontrol.interfaces.PicopixInterface;

public class PicopixDevice extends ClientDevice {
    private static final long serialVersionUID = 2050961133554537782L;

    /**
     * Multiplier from a normalized 0 to 1 position change to mouse units, so a move of 0.1 of the
     * zone becomes 30.
     */
    private static final int TOUCH_FACTOR = 300;
    /**
     * Fraction of the scroll zone that must accumulate before one arrow key is sent.
     */
    private static final float SCROLL_THRESHOLD = 0.2f;

    // key code (index) => scan code, -1 if not supported
    private static final int[] KEYCODE_SCANCODE_MAPPING = {
        -1, -1, -1, 102, 158, 169, -1, 11, 2, 3, 4, 5, 6, 7, 8, 9,
        10, -1, -1, 103, 108, 105, 106, -1, 115, 114, 116, 212, -1, 30, 48, 46, 32, 18, 33, 34, 35, 23, 36, 37, 38,
        50, 49, 24, 25, 16, 19, 31, 20, 22, 47, 17, 45, 21, 44, 51, 52, 56, 100, 42, 54, 15, 57, -1, 150, 155, 28,
        14, 41, 12, 13, 26, 27, 43, 39, 40, 53, -1, -1, 226, -1, -1, 139, -1, 217, 164, 128, 163, 165, 168, 208, -1,
        104, 109, -1, -1, 304, 305, 306, 307, 308, 309, 310, 311, 312, 313, 317, 318, 315, 314, 316, 1, 111, 29, 97,
        58, 70, 125, 126, 464, 99, 119, 102, 107, 110, 159, 200, 201, 160, 161, 167, 59, 60, 61, 62, 63, 64, 65, 66,
        67, 68, 87, 88, 69, 82, 79, 80, 81, 75, 76, 77, 71, 72, 73, 98, 55, 74, 78, 83, 95, 96, 117, 179, 180, 113,
        -1, 402, 403, -1, -1, 377, -1, 362, 366, 156, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 256, 257,
        258, 259, 260, 261, 262, 263, 264, 265, 266, 267, 268, 269, 270, 271, -1, -1, -1, 429, 397, 171, 140
    };

    /**
     * Applied before the scan-code table. A result of -1, or one past the table's end such as 527,
     * skips the table lookup.
     */
    private static final SparseIntArray KEYCODE_MAPPING = new SparseIntArray() {
        {
            put(23, 66);
            put(1001, -1);
            put(255, 527);
            put(1003, 526);
            put(1002, 528);
            put(1004, 529);
        }
    };

    //
    // Constructor
    //

    public PicopixDevice(String address, String name) {
        super(address, name);
    }

    //
    // Variables
    //

    private transient PicopixInterface deviceInterface;

    private transient float touchLastX = 0;
    private transient float touchLastY = 0;
    private transient float touchSumX = 0;
    private transient float touchSumY = 0;
    private transient float scrollSumLength = 0f;

    //
    // Helper methods
    //

    private static int getMappedKeyCode(final int keyCode) {
        // Works in two steps: remap through KEYCODE_MAPPING, then index the scan-code table if the
        // result is in range. For example, 1001 becomes -1 and is returned as -1. 255 becomes 527,
        // which is past the table's end, so 527 is returned as is. An unlisted code indexes the
        // table directly.
        int scanCode = KEYCODE_MAPPING.get(keyCode, keyCode);

        return scanCode >= 0 && scanCode < KEYCODE_SCANCODE_MAPPING.length ?
                KEYCODE_SCANCODE_MAPPING[scanCode] : scanCode;
    }

    //
    // Interface methods
    //

    @Override
    protected void onConnect() throws Exception {
        deviceInterface = new PicopixInterface(name, address);
        deviceInterface.connect();
    }

    @Override
    protected void onDisconnect() throws Exception {
        deviceInterface.disconnect();
        deviceInterface = null;
    }

    @Override
    public boolean isConnected() {
        // Because onDisconnect nulls the interface, this reports false afterwards without touching
        // the socket.
        return (deviceInterface != null && deviceInterface.getSocket().isConnected());
    }

    @Override
    protected void onPostSoftKey(int keyCode, boolean capsLock, boolean longPress) throws Exception {
        // The four listed keys go out as remote-control key events. Every other key goes out as a
        // unicode event that carries the caps lock flag.
        switch (keyCode) {
            case KEYCODE_TV_ZOOM_MODE:
            case KEYCODE_POWERMODE:
            case KEYCODE_WALLCOLOR:
            case KEYCODE_SMART: {
                deviceInterface.sendKeyEvent(PicopixInterface.CAP_RMCTL, getMappedKeyCode(keyCode), 2);
                break;
            }
            default: {
                int unicode = getMappedKeyCode(keyCode);
                // A negative result, from a -1 table entry or from 1001, means the key is
                // unsupported, and nothing is sent.
                if (unicode < 0) {
                    break;
                }

                deviceInterface.sendUnicodeEvent(unicode, capsLock ? 1 : 0);

                break;
            }
        }
    }

    @Override
    protected void onPostTouchEvent(int touchEvent, Point[] touchZoneCoordinates, int touchZoneWidth, int touchZoneHeight) throws Exception {
        // Only the first pointer is used, scaled to a fraction of the zone, so 150 in a 300 wide
        // zone gives 0.5. A zero width or height gives infinity or NaN under float division.
        float touchCurrentX = (float) touchZoneCoordinates[0].x / touchZoneWidth;
        float touchCurrentY = (float) touchZoneCoordinates[0].y / touchZoneHeight;

        switch (touchEvent) {
            case TOUCHEVENT_POINTER1_DOWN: {
                // reset touch sums
                touchSumX = 0;
                touchSumY = 0;
                break;
            }
            case TOUCHEVENT_MOVE: {
                // The delta is measured from the previous event's position and rounded to the
                // nearest integer, so a move from 0.5 to 0.6 sends 30 horizontally.
                deviceInterface.sendMouseEvent(PicopixInterface.CAP_MOUSE,
                        Math.round((touchCurrentX - touchLastX) * TOUCH_FACTOR),
                        Math.round((touchCurrentY - touchLastY) * TOUCH_FACTOR));

                // calculate touch length
                touchSumX += Math.abs(touchCurrentX - touchLastX);
                touchSumY += Math.abs(touchCurrentY - touchLastY);
                break;
            }
            // Up sends a tap only if the summed movement since down stayed under 0.01 on both
            // axes.
            case TOUCHEVENT_POINTER1_UP: {
                // check if touch length smaller 0.01
                if (touchSumX < 0.01f && touchSumY < 0.01f) {
                    // send tap event
                    deviceInterface.sendKeyEvent(PicopixInterface.CAP_MOUSE, PicopixInterface.BTN_LEFT, 2);
                }
                break;
            }
        }

        // store last touch position
        touchLastX = touchCurrentX;
        // Updated on every event, including down, so the first move is measured from the down
        // position.
        touchLastY = touchCurrentY;
    }

    @Override
    protected void onPostScrollEvent(int scrollOrientation, int scrollEvent, int scrollLength, int scrollZoneLength) throws Exception {
        // Each call adds its signed fraction of the zone. For example, 30 of 200 adds 0.15, which
        // is held. A second 30 brings the sum to 0.3, which sends one arrow key.
        scrollSumLength += (float) scrollLength / scrollZoneLength;
        // Below 0.2 the sum carries over. Otherwise a horizontal scroll sends right or left, and a
        // vertical one up or down, by sign.
        if (Math.abs(scrollSumLength) < SCROLL_THRESHOLD) {
            return;
        }

        // send arrow buttons for scrolling
        if (scrollOrientation == SCROLLORIENTATION_HORIZONTAL && scrollSumLength > 0f) {
            // Arrow keys pass through getMappedKeyCode like soft keys, but they are sent as
            // touch-capability key events.
            deviceInterface.sendKeyEvent(PicopixInterface.CAP_TOUCH, getMappedKeyCode(KeyEvent.KEYCODE_DPAD_RIGHT), 2);
        } else if (scrollOrientation == SCROLLORIENTATION_HORIZONTAL && scrollSumLength < 0f) {
            deviceInterface.sendKeyEvent(PicopixInterface.CAP_TOUCH, getMappedKeyCode(KeyEvent.KEYCODE_DPAD_LEFT), 2);
        } else if (scrollOrientation == SCROLLORIENTATION_VERTICAL && scrollSumLength > 0f) {
            deviceInterface.sendKeyEvent(PicopixInterface.CAP_TOUCH, getMappedKeyCode(KeyEvent.KEYCODE_DPAD_UP), 2);
        } else if (scrollOrientation == SCROLLORIENTATION_VERTICAL && scrollSumLength < 0f) {
            deviceInterface.sendKeyEvent(PicopixInterface.CAP_TOUCH, getMappedKeyCode(KeyEvent.KEYCODE_DPAD_DOWN), 2);
        }

        // The whole sum is cleared after sending, even when the orientation matched no branch. So
        // one arrow is sent per threshold crossing, however far past the threshold the sum went.
        scrollSumLength = 0f;
    }

    @Override
    public boolean hasDeviceSettings() {
        return true;
    }

    @Override
    public boolean hasSearch() {
        return false;
    }
}
