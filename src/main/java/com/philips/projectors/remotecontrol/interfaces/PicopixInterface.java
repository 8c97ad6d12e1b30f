/*
 * Sends remote-control input to a device over UDP, encoding each request as an Android Parcel of
 * ints. Each packet holds a byte-length prefix, a header with sequence number and capability, an
 * event count, then (type, code, value) triples in the style of Linux input events. The
 * constructor resolves the device address, and connect must then open the socket before any send.
 * Every send method builds its parcel, patches the length prefix afterwards, and passes the bytes
 * to send, which uses the shared socket and port. All packets increment the shared m_sequence, and
 * touch coordinates are scaled from a fixed source rectangle to a destination rectangle by getXDst
 * and getYDst.
 */
package com.philips.projectors.remotecontrol.interfaces;

import android.os.Parcel;
import android.os.StrictMode;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Control picopix by UDP socket
 * <li>sendUnicode(code)</li>
 * <li>sendMouseEvent(cap, dx, dy)</li>
 * <li>sendMTEvent(cap, id, major, x, y)</li>
 * 
 */
public class PicopixInterface
{

    static final int VIEW_MAIN = 0;
    static final int VIEW_SETTING = 1;
    static final int VIEW_KEYBOARD = 2;

    public static final int TPACTIVITY = 0;

    static final int TOUCHPAD_PORT = 8889;

    static final int STATE = 3;

    // event types
    static final int EV_SYN = 0;
    static final int EV_KEY = 1;
    static final int EV_REL = 2;
    static final int EV_ABS = 3;

    // key values
    public static final int BTN_LEFT = 272;

    // event codes
    static final int SYN_REPORT = 0;

    static final int ABS_MT_TOUCH_MAJOR = 48;
    static final int ABS_MT_POSITION_X = 53;
    static final int ABS_MT_POSITION_Y = 54;
    static final int ABS_MT_TRACKING_ID = 57;
    static final int ABS_MT_PRESSURE = 58;
    static final int SYN_MT_REPORT = 2;

    static final int REL_X = 0;
    static final int REL_Y = 1;

    // capability hint
    static final int CAP_AUTO = 0;
    public static final int CAP_KEY = 1;
    public static final int CAP_MOUSE = 2;
    public static final int CAP_TOUCH = 3;
    public static final int CAP_RMCTL = 4;

    static final int DELTA_TIME = 100;
    static final int DELTA_MOUSE_MOVE_X = 80;
    static final int DELTA_MOUSE_MOVE_Y = 60;

    static final int AREA_NONE = -1;
    static final int AREA_MOUSE = 1001;
    static final int AREA_TOUCH_VERTICAL = 1002;
    static final int AREA_TOUCH_HORIZONTAL = 1003;
    static final int AREA_SWITCH_SETTING = 1004;
    static final int AREA_SWITCH_KEYBOARD = 1005;
    static final int AREA_CLOSE = 1006;

    String m_name;
    String m_device;
    String m_version;

    InetAddress m_address;
    DatagramSocket m_socket;
    /**
     * Used both as the local port bound in connect and as the destination port in send. A change
     * through setEventPort reaches the local bind only if made before connect.
     */
    int m_eventPort = TOUCHPAD_PORT;

    /**
     * The source rectangle is static and shared by all instances, while the destination rectangle
     * is per instance; getXDst and getYDst map linearly from one to the other.
     */
    static float SRC_X_MIN = 0.0F;
    static float SRC_X_MAX = 320.0F;
    float DST_X_MIN = 0.0F;
    float DST_X_MAX = 976.0F;
    static float SRC_Y_MIN = 0.0F;
    static float SRC_Y_MAX = 455.0F;
    float DST_Y_MIN = 0.0F;
    float DST_Y_MAX = 711.0F;

    /**
     * Pre-incremented by every send method, so the first packet carries sequence 1.
     */
    int m_sequence = 0;
    MotionEvent m_last = null;
    float m_lastXTouchArrow = 0.0F;
    float m_lastYTouchArrow = 0.0F;
    int m_motionSent = 0;
    int m_down_area = -1;
    int m_state = 0;
    int m_lastState = 0;

    static final int MSTAR = 0;
    static final int KEY_MSTAR_LEFT = 183;
    static final int KEY_MSTAR_RIGHT = 184;
    static final int KEY_MSTAR_UP = 185;
    static final int KEY_MSTAR_DOWN = 186;
    static final int KEY_MSTAR_ENTER = 187;

    public static final int KEY_LEFTSHIFT = 42;
    public static final int KEY_LEFTCTRL = 29;
    public static final int KEY_LEFTALT = 56;
    public static final int KEY_BACKSPACE = 14;
    public static final int KEY_DELETE = 111;

    // for multimedia keys
    public static final int KEY_FASTFORWARD = 300;
    public static final int KEY_FASTBACKWARD = 301;
    public static final int KEY_PREVIOUSSONG = 302;
    public static final int KEY_NEXTSONG = 303;
    public static final int KEY_PLAYPAUSE = 304;

    // indexed by ASCII code: android keycode, scancode, modifier (1 = shift, 2 = ctrl)
    static final int[][] m_unicode = new int[][] {
            { -1, 0, 0 }, { -1, 0, 0 }, { -1, 0, 0 }, { -1, 0, 0 }, { -1, 0, 0 }, { -1, 0, 0 },
            { -1, 0, 0 }, { -1, 0, 0 }, { -1, 0, 0 }, { 61, 15, 0 }, { -1, 0, 0 }, { -1, 0, 0 }, { -1, 0, 0 }, { 66, 28, 0 },
            { -1, 0, 0 }, { -1, 0, 0 }, { -1, 0, 0 }, { -1, 0, 0 }, { -1, 0, 0 }, { -1, 0, 0 }, { -1, 0, 0 }, { -1, 0, 0 }, { -1, 0, 0 },
            { -1, 0, 0 }, { -1, 0, 0 }, { -1, 0, 0 }, { -1, 0, 0 }, { 111, 1, 0 }, { -1, 0, 0 }, { -1, 0, 0 }, { -1, 0, 0 }, { -1, 0, 0 },
            { 62, 57, 0 }, { 8, 2, 1 }, { 75, 40, 1 }, { 10, 4, 1 }, { 11, 5, 1 }, { 12, 6, 1 }, { 14, 8, 1 }, { 75, 40, 0 },
            { 16, 10, 1 }, { 7, 11, 1 }, { 15, 9, 1 }, { 70, 13, 1 }, { 55, 51, 0 }, { 69, 12, 0 }, { 56, 52, 0 }, { 76, 53, 0 },
            { 7, 11, 0 }, { 8, 2, 0 }, { 9, 3, 0 }, { 10, 4, 0 }, { 11, 5, 0 }, { 12, 6, 0 }, { 13, 7, 0 }, { 14, 8, 0 }, { 15, 9, 0 },
            { 16, 10, 0 }, { 74, 39, 1 }, { 74, 39, 0 }, { 55, 51, 1 }, { 70, 13, 0 }, { 56, 52, 1 }, { 76, 53, 1 }, { 9, 3, 1 },
            { 29, 30, 1 }, { 30, 48, 1 }, { 31, 46, 1 }, { 32, 32, 1 }, { 33, 18, 1 }, { 34, 33, 1 }, { 35, 34, 1 }, { 36, 35, 1 },
            { 37, 23, 1 }, { 38, 36, 1 }, { 39, 37, 1 }, { 40, 38, 1 }, { 41, 50, 1 }, { 42, 49, 1 }, { 43, 24, 1 }, { 44, 25, 1 },
            { 45, 16, 1 }, { 46, 19, 1 }, { 47, 31, 1 }, { 48, 20, 1 }, { 49, 22, 1 }, { 50, 47, 1 }, { 51, 17, 1 }, { 52, 45, 1 },
            { 53, 21, 1 }, { 54, 44, 1 }, { 71, 26, 0 }, { 73, 43, 0 }, { 72, 27, 0 }, { 13, 7, 1 }, { 69, 12, 1 }, { 68, 41, 0 },
            { 29, 30, 0 }, { 30, 48, 0 }, { 31, 46, 0 }, { 32, 32, 0 }, { 33, 18, 0 }, { 34, 33, 0 }, { 35, 34, 0 }, { 36, 35, 0 },
            { 37, 23, 0 }, { 38, 36, 0 }, { 39, 37, 0 }, { 40, 38, 0 }, { 41, 50, 0 }, { 42, 49, 0 }, { 43, 24, 0 }, { 44, 25, 0 },
            { 45, 16, 0 }, { 46, 19, 0 }, { 47, 31, 0 }, { 48, 20, 0 }, { 49, 22, 0 }, { 50, 47, 0 }, { 51, 17, 0 }, { 52, 45, 0 },
            { 53, 21, 0 }, { 54, 44, 0 }, { 71, 26, 1 }, { 73, 43, 1 }, { 72, 27, 1 }, { 68, 41, 1 }, { 67, 14, 0 }
    };

    /**
     * If the host lookup fails, the error is printed and thrown.
     */
    public PicopixInterface(String name, String devname) throws UnknownHostException
    {
        // Only name and address are set here. Device and version stay null until their setters
        // run, and the socket stays null until connect.
        m_name = name;
        try
        {
            // May perform a DNS lookup and therefore block. A failure is printed and rethrown, so
            // no instance is created.
            m_address = InetAddress.getByName(devname);
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
            throw e;
        }
        m_socket = null;

        // No touch area is recorded as pressed at the start.
        m_down_area = AREA_NONE;
    }

    String getName()
    {
        return m_name;
    }

    String getDevice()
    {
        return m_device;
    }

    void setDevice(String device)
    {
        m_device = device;
    }

    String getVersion()
    {
        return m_version;
    }

    void setVersion(String version)
    {
        m_version = version;
    }

    InetAddress getAddress()
    {
        return m_address;
    }

    String getLabel()
    {
        // Two lines: the name, then the numeric host address.
        return m_name + "\n" + m_address.getHostAddress();
    }

    private void setSocket(DatagramSocket socket)
    {
        m_socket = socket;
    }

    public DatagramSocket getSocket()
    {
        return m_socket;
    }

    void setEventPort(int port)
    {
        m_eventPort = port;
    }

    int getEventPort()
    {
        return m_eventPort;
    }

    public int connect()
    {
        // Returns 0 when a socket already exists or was just opened, and 1 when binding the local
        // port fails. A second call never opens a second socket.
        if (m_socket != null) return 0;
        try
        {
            // Binds the local port; if it is already taken, the SocketException turns into a
            // return of 1.
            DatagramSocket client = new DatagramSocket(m_eventPort);
            setSocket(client);
            return 0;
        }
        catch (SocketException e)
        {
            return 1;
        }
    }

    public void disconnect()
    {
        // Does nothing when not connected. Clearing the field lets a later connect open a fresh
        // socket.
        if (m_socket != null)
        {
            m_socket.disconnect();
            m_socket.close();
            m_socket = null;
        }
    }

    /**
     * Hit-tests screen coordinates against the view's on-screen bounds, left and top inclusive,
     * right and bottom exclusive. A view at x 100 with width 50 accepts x 100 up to 149.9 but not
     * 150. A view with zero width or height never matches.
     */
    static boolean inRect(float x, float y, final View view)
    {
        int viewLocation[] = new int[2];
        int viewWidth = view.getWidth(), viewHeight = view.getHeight();
        view.getLocationOnScreen(viewLocation);
        float viewX1 = viewLocation[0], viewY1 = viewLocation[1];
        float viewX2 = viewX1 + viewWidth, viewY2 = viewY1 + viewHeight;
        if (viewX1 <= x && x < viewX2 && viewY1 <= y && y < viewY2) return true;
        return false;
    }

    int getXDst(float x)
    {
        // Linear map: with the default ranges, x 160 becomes 0 + 160 / 320 * 976 = 488. The cast
        // truncates toward zero, and inputs outside 0..320 land outside 0..976 because nothing
        // clamps them.
        return (int) (DST_X_MIN + (x - SRC_X_MIN) / (SRC_X_MAX - SRC_X_MIN) * (DST_X_MAX - DST_X_MIN));
    }

    int getYDst(float y)
    {
        // Same mapping for y: 227.5 out of 455 gives 355.5, truncated to 355.
        return (int) (DST_Y_MIN + (y - SRC_Y_MIN) / (SRC_Y_MAX - SRC_Y_MIN) * (DST_Y_MAX - DST_Y_MIN));
    }

    /**
     * Needs a prior successful connect, because m_socket is used directly.
     */
    void send(Parcel parcel) throws IOException
    {
        // Relaxes the thread policy so this network write is allowed even on the main thread,
        // where StrictMode could otherwise reject it.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);

        // The marshalled bytes form the whole datagram; the receiver finds the body size in the
        // length prefix the caller patched in.
        byte[] data = parcel.marshall();
        DatagramPacket packet = new DatagramPacket(data, data.length, m_address, m_eventPort);
        m_socket.send(packet);
    }

    public boolean sendUnicode(int unicode) throws IOException
    {
        // Returns false for codes outside the table and for rows whose scancode (column 1) is 0.
        // Column 0 is never used for sending.
        boolean valid = false;
        int code = -1, scan = 0, shift = 0;
        // Only indexes from 0 up to the table length are looked up; negative or larger values send
        // nothing.
        if (unicode >= 0 && unicode < m_unicode.length)
        {
            code = PicopixInterface.m_unicode[unicode][0];
            scan = PicopixInterface.m_unicode[unicode][1];
            shift = PicopixInterface.m_unicode[unicode][2];
            if (scan > 0)
            {
                // The table's column 2 holds the modifier bits: bit 1 wraps the key in shift, bit
                // 2 wraps it in control.
                sendUnicodeEvent(scan, shift);
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Request event injection
     *
     * @param scan
     * @throws IOException
     */
    public void sendUnicodeEvent(int scan, int shift) throws IOException
    {
        Parcel parcel = Parcel.obtain();

        // length of event
        parcel.writeInt(0); // array length
        // mark is the offset just past the 4-byte length slot, so the final size - mark is the
        // byte count of everything after that slot.
        int mark = parcel.dataPosition();

        // header
        parcel.writeInt(++m_sequence); // sequence
        parcel.writeInt(CAP_KEY); // capability

        // payload
        int count = 4;
        // The initial 4 events are key down, sync, key up and sync. Each modifier adds two events
        // for its press and two for its release, so shift alone gives 8 and shift plus control
        // gives 12. The count slot's position is saved so the final count can be written back.
        int countPos = parcel.dataPosition();
        parcel.writeInt(count); // event array length

        // shift key down
        if ((shift & 1) == 1)
        {
            // Modifier presses are written before the key and releases after it, so the receiver
            // sees the character typed while the modifier is held.
            count += 2;
            // shift key down
            parcel.writeInt(EV_KEY); // type
            parcel.writeInt(KEY_LEFTSHIFT); // code
            parcel.writeInt(1); // value
            // sync report
            parcel.writeInt(EV_SYN);
            parcel.writeInt(SYN_REPORT);
            parcel.writeInt(0);
        }

        if ((shift & 2) == 2)
        {
            count += 2;
            // control key down
            parcel.writeInt(EV_KEY); // type
            parcel.writeInt(KEY_LEFTCTRL); // code
            parcel.writeInt(1); // value
            // sync report
            parcel.writeInt(EV_SYN);
            parcel.writeInt(SYN_REPORT);
            parcel.writeInt(0);
        }

        // unicode key down
        parcel.writeInt(EV_KEY); // type
        parcel.writeInt(scan); // code
        parcel.writeInt(1); // value
        // sync report
        parcel.writeInt(EV_SYN);
        parcel.writeInt(SYN_REPORT);
        parcel.writeInt(0);
        // unicode key up
        parcel.writeInt(EV_KEY); // type
        parcel.writeInt(scan); // code
        parcel.writeInt(0); // value
        // sync report
        parcel.writeInt(EV_SYN);
        parcel.writeInt(SYN_REPORT);
        parcel.writeInt(0);

        // shift key up
        if ((shift & 1) == 1)
        {
            count += 2;
            // shift key up
            parcel.writeInt(EV_KEY); // type
            parcel.writeInt(KEY_LEFTSHIFT); // code
            parcel.writeInt(0); // value
            // sync report
            parcel.writeInt(EV_SYN);
            parcel.writeInt(SYN_REPORT);
            parcel.writeInt(0);
        }

        if ((shift & 2) == 2)
        {
            count += 2;
            // control key up
            parcel.writeInt(EV_KEY); // type
            parcel.writeInt(KEY_LEFTCTRL); // code
            parcel.writeInt(0); // value
            // sync report
            parcel.writeInt(EV_SYN);
            parcel.writeInt(SYN_REPORT);
            parcel.writeInt(0);
        }

        // Patch pass. With shift=1 the body is a 2-int header, the count and 8 events of 3 ints,
        // which is 27 ints. That makes size 112 and mark 4, so the prefix is 108. The count slot
        // is then rewritten and the position returned to the end.
        int size = parcel.dataPosition();
        parcel.setDataPosition(0);
        parcel.writeInt(size - mark); // array length
        parcel.setDataPosition(countPos);
        parcel.writeInt(count); // event array length
        parcel.setDataPosition(size);

        send(parcel);
        parcel.recycle();
    }

    public void sendKeyEvent(int capability, int code, int state) throws IOException
    {
        // State 2 sends a full press and release, state 1 only the press, and any other value only
        // the release. Capability and code are passed through unchanged.
        Parcel parcel = Parcel.obtain();

        parcel.writeInt(0); // array length
        int mark = parcel.dataPosition();

        // header
        parcel.writeInt(++m_sequence); // sequence
        parcel.writeInt(capability); // capability

        // payload
        if (state == 2)
        {
            // Four events: down, sync, up, sync.
            parcel.writeInt(4); // event array length

            // key down
            parcel.writeInt(EV_KEY); // type
            parcel.writeInt(code); // code
            parcel.writeInt(1); // value
            // sync report
            parcel.writeInt(EV_SYN);
            parcel.writeInt(SYN_REPORT);
            parcel.writeInt(0);

            // key up
            parcel.writeInt(EV_KEY); // type
            parcel.writeInt(code); // code
            parcel.writeInt(0); // value
            // sync report
            parcel.writeInt(EV_SYN);
            parcel.writeInt(SYN_REPORT);
            parcel.writeInt(0);
        }
        else if (state == 1)
        {
            parcel.writeInt(2); // event array length

            // key down
            parcel.writeInt(EV_KEY); // type
            parcel.writeInt(code); // code
            parcel.writeInt(1); // value
            // sync report
            parcel.writeInt(EV_SYN);
            parcel.writeInt(SYN_REPORT);
            parcel.writeInt(0);
        }
        else
        {
            parcel.writeInt(2); // event array length

            // key up
            parcel.writeInt(EV_KEY); // type
            parcel.writeInt(code); // code
            parcel.writeInt(0); // value
            // sync report
            parcel.writeInt(EV_SYN);
            parcel.writeInt(SYN_REPORT);
            parcel.writeInt(0);
        }

        // For state 2 the body is 2 + 1 + 12 = 15 ints, or 60 bytes, which becomes the length
        // prefix. The single-event branches give 9 ints, or 36 bytes.
        int size = parcel.dataPosition();
        parcel.setDataPosition(0);
        parcel.writeInt(size - mark); // array length
        parcel.setDataPosition(size);

        send(parcel);
        parcel.recycle();
    }

    /**
     * Request event injection
     *
     * @param capability
     * @param deltaX
     * @param deltaY
     * @throws IOException
     */
    public void sendMouseEvent(int capability, int deltaX, int deltaY) throws IOException
    {
        // Relative motion: one REL_X, one REL_Y and a sync travel in a single packet, so both axes
        // apply together.
        Parcel parcel = Parcel.obtain();

        // length of event
        parcel.writeInt(0); // array length
        int mark = parcel.dataPosition();

        // header
        parcel.writeInt(++m_sequence); // sequence
        parcel.writeInt(capability); // capability

        // payload
        parcel.writeInt(3); // event array length

        // X
        parcel.writeInt(EV_REL); // type
        parcel.writeInt(REL_X); // code = REL_X
        parcel.writeInt(deltaX); // value

        // Y
        parcel.writeInt(EV_REL); // type
        parcel.writeInt(REL_Y); // code = REL_Y
        parcel.writeInt(deltaY); // value

        // sync report
        parcel.writeInt(EV_SYN);
        parcel.writeInt(SYN_REPORT);
        parcel.writeInt(0);

        // The body is 2 + 1 + 9 = 12 ints, or 48 bytes, so the prefix is 48.
        int size = parcel.dataPosition();
        parcel.setDataPosition(0);
        parcel.writeInt(size - mark); // array length
        parcel.setDataPosition(size);

        send(parcel);
        parcel.recycle();
    }

    void sendMTSyncEvent() throws IOException
    {
        // Sends only an MT separator and a sync under CAP_TOUCH, 2 events with no contact data.
        Parcel parcel = Parcel.obtain();

        // length of event
        parcel.writeInt(0); // array length
        int mark = parcel.dataPosition();

        // header
        parcel.writeInt(++m_sequence); // sequence
        parcel.writeInt(CAP_TOUCH); // capability

        // payload
        parcel.writeInt(2); // event array length

        parcel.writeInt(EV_SYN); // type
        parcel.writeInt(SYN_MT_REPORT); // code (SYN_MT_REPORT)
        parcel.writeInt(0); // value
        // sync report
        parcel.writeInt(EV_SYN);
        parcel.writeInt(SYN_REPORT);
        parcel.writeInt(0);

        int size = parcel.dataPosition();
        parcel.setDataPosition(0);
        parcel.writeInt(size - mark); // array length
        parcel.setDataPosition(size);

        send(parcel);
        parcel.recycle();
    }

    void sendMTEvent(int capability, int id, int major, float x, float y) throws IOException
    {
        // Coordinates are scaled into the destination rectangle before packing. Touch major and
        // pressure are sent as a fixed 64.
        int xDst = getXDst(x);
        int yDst = getYDst(y);

        Parcel parcel = Parcel.obtain();

        // length of event
        parcel.writeInt(0); // array length
        int mark = parcel.dataPosition();

        // header
        parcel.writeInt(++m_sequence); // sequence
        parcel.writeInt(capability); // capability

        // payload
        parcel.writeInt(7); // event array length

        // Multiple Touch Tracking ID
        parcel.writeInt(EV_ABS); // type
        // Seven events follow: tracking id, touch major, pressure, X, Y, the MT separator and the
        // final sync.
        parcel.writeInt(ABS_MT_TRACKING_ID); // code (ABS_MT_TRACKING_ID)
        parcel.writeInt(id); // value

        // Multiple T_M
        parcel.writeInt(EV_ABS); // type
        parcel.writeInt(ABS_MT_TOUCH_MAJOR); // code (ABS_MT_TOUCH_MAJOR)
        parcel.writeInt(64); // value

        // Multiple P_M
        parcel.writeInt(EV_ABS); // type
        parcel.writeInt(ABS_MT_PRESSURE); // code (ABS_MT_PRESSURE)
        parcel.writeInt(64); // value

        // X
        parcel.writeInt(EV_ABS); // type
        parcel.writeInt(ABS_MT_POSITION_X); // code (ABS_MT_POSITION_X)
        parcel.writeInt(xDst); // value

        // Y
        parcel.writeInt(EV_ABS); // type
        parcel.writeInt(ABS_MT_POSITION_Y); // code (ABS_MT_POSITION_Y)
        parcel.writeInt(yDst); // value

        // SYN_MT_REPORT closes this contact's data; the SYN_REPORT after it closes the whole
        // frame.
        parcel.writeInt(EV_SYN); // type
        parcel.writeInt(SYN_MT_REPORT); // code (SYN_MT_REPORT)
        parcel.writeInt(0); // value

        // sync report
        parcel.writeInt(EV_SYN);
        parcel.writeInt(SYN_REPORT);
        parcel.writeInt(0);

        int size = parcel.dataPosition();
        parcel.setDataPosition(0);
        parcel.writeInt(size - mark); // array length
        parcel.setDataPosition(size);

        send(parcel);
        parcel.recycle();
    }

    void sendAbsEvent(int major, float x, float y) throws IOException
    {
        int xDst = getXDst(x);
        int yDst = getYDst(y);

        Parcel parcel = Parcel.obtain();

        // length of event
        parcel.writeInt(0); // array length
        int mark = parcel.dataPosition();

        // header
        parcel.writeInt(++m_sequence); // sequence

        // payload
        parcel.writeInt(5); // event array length

        // ABS T_M
        parcel.writeInt(EV_ABS); // type
        parcel.writeInt(ABS_MT_TOUCH_MAJOR); // code (ABS_MT_TOUCH_MAJOR)
        parcel.writeInt(3); // value

        // X
        parcel.writeInt(EV_ABS); // type
        parcel.writeInt(ABS_MT_POSITION_X); // code (ABS_MT_POSITION_X)
        parcel.writeInt(xDst); // value

        // Y
        parcel.writeInt(EV_ABS); // type
        parcel.writeInt(ABS_MT_POSITION_Y); // code (ABS_MT_POSITION_Y)
        parcel.writeInt(yDst); // value

        parcel.writeInt(EV_SYN); // type
        parcel.writeInt(SYN_MT_REPORT); // code (SYN_MT_REPORT)
        parcel.writeInt(0); // value

        // sync report
        parcel.writeInt(EV_SYN);
        parcel.writeInt(SYN_REPORT);
        parcel.writeInt(0);

        // The body is 1 + 1 + 15 = 17 ints, or 68 bytes.
        int size = parcel.dataPosition();
        parcel.setDataPosition(0);
        parcel.writeInt(size - mark); // array length
        parcel.setDataPosition(size);

        send(parcel);
        parcel.recycle();
    }

}
