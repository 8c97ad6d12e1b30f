/*
 * Turns the screen into a trackpad and key panel for the connected device. The touch zone sends
 * every pointer's coordinates with the zone's size, the two scroll strips send the movement since
 * the previous event, and the buttons send Android key codes as soft keys. A global-layout
 * listener treats a large gap between root-view and content height as the soft keyboard being
 * shown and hides the bottom buttons meanwhile. It is added in onCreateView and removed in
 * onDestroyView. dispatchKeyEvent is not a framework override, so keys only reach the device when
 * it is called from outside.
 */
package com.philips.projectors.remotecontrol.fragments;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import com.peldelio.framework.Exceptions;
import com.peldelio.framework.Fragment;
import com.peldelio.framework.Tracking;
import com.philips.projectors.models.Device;
import com.philips.projectors.remotecontrol.App;
import com.philips.projectors.remotecontrol.MainActivity;
import com.sesame.picopix.R;

public class TrackpadFragment
                    extends Fragment<MainActivity>
                    implements Tracking.Trackable {

    public TrackpadFragment() {

        setLayoutId(R.layout.trackpad);
        setTitle(App.getInstance().getString(R.string.Trackpad_Title));
    }

    @Override
    public String getTrackingKey() {

        return "Trackpad";
    }

    /**
     * True while a shift key is held down. It is sent as a flag with each later key and cleared
     * when shift is released.
     */
    private boolean isCapsLock = false;

    @Override
    protected void onCreateView() {

        ui.id(R.id.HomeButton).clicked(new View.OnClickListener() {
                
            @Override
            public void onClick(View v) {

                // Home, Menu, Back and the volume buttons all post a soft key with the caps and
                // long-press flags set to false, and all assume a connected device.
                App.getDevice().postSoftKey(KeyEvent.KEYCODE_HOME, false, false);
            }
        });

        ui.id(R.id.MenuButton).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                App.getDevice().postSoftKey(KeyEvent.KEYCODE_MENU, false, false);
            }
        });

        ui.id(R.id.BackButton).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                App.getDevice().postSoftKey(KeyEvent.KEYCODE_BACK, false, false);
            }
        });

        ui.id(R.id.TouchZone).touched(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                try {

                    // One Point per active pointer. Coordinates are relative to the touch zone and
                    // truncated to int.
                    Point[] points = new Point[event.getPointerCount()];

                    for (int i = 0; i < points.length; i++) {

                        Point p = new Point();
                        p.x = (int)event.getX(i);
                        p.y = (int)event.getY(i);
                        points[i] = p;
                    }

                    // getAction() is passed unmasked, so for multi-touch it still carries the
                    // pointer index bits alongside the action. The view's width and height go
                    // along with the points.
                    App.getDevice().postTouchEvent(event.getAction(), points, v.getWidth(), v.getHeight());

                } catch (Exception ex) {

                    // Errors are handed to Exceptions.handle, and the event is still reported as
                    // consumed below.
                    Exceptions.handle(ex);
                }

                return true;
            }
        });

        ui.id(R.id.ScrollerVertical).touched(new View.OnTouchListener() {

            // Kept per listener across events, so each MOVE sends the change since the previous
            // DOWN or MOVE.
            private float lastY = 0.0f;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int eventAction = event.getAction();

                try {

                    float currentY = event.getY();

                    // Only DOWN, MOVE and UP are forwarded; any other action, for example CANCEL,
                    // returns false and sends nothing. Traced: DOWN at y=100 sends 0, MOVE to 130
                    // sends 30, then MOVE to 120 sends -10.
                    switch (eventAction ) {

                        case MotionEvent.ACTION_DOWN:
                            lastY = currentY;
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_MOVE:
                            break;

                        default:
                            return false;
                    }

                    // The delta is truncated to int, so a fraction of a pixel in each event is
                    // dropped. The strip's height is sent with it.
                    App.getDevice().postScrollEvent(Device.SCROLLORIENTATION_VERTICAL,
                                                                eventAction, (int)(currentY - lastY), v.getHeight());

                    lastY = currentY;

                } catch (Exception ex) {

                    Exceptions.handle(ex);
                    return false;
                }

                return true;
            }
        });

        ui.id(R.id.ScrollerHorizontal).touched(new View.OnTouchListener() {

            private float lastX = 0.0f;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int eventAction = event.getAction();

                try {

                    float currentX = event.getX();

                    switch (eventAction ) {

                        case MotionEvent.ACTION_DOWN:
                            lastX = currentX;
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_MOVE:
                            break;

                        default:
                            return false;
                    }

                    // Same scheme as the vertical strip, using x deltas and the strip's width.
                    App.getDevice().postScrollEvent(Device.SCROLLORIENTATION_HORIZONTAL,
                                                                eventAction, (int)(currentX - lastX), v.getWidth());

                    lastX = currentX;

                } catch (Exception ex) {

                    Exceptions.handle(ex);
                    return false;
                }

                return true;
            }
        });

        ui.id(R.id.VolumeDownButton).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                App.getDevice().postSoftKey(KeyEvent.KEYCODE_VOLUME_DOWN, false, false);
            }
        });

        ui.id(R.id.VolumeUpButton).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                App.getDevice().postSoftKey(KeyEvent.KEYCODE_VOLUME_UP, false, false);
            }
        });

        ui.id(R.id.DeviceSettingsButton).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                getFragmentActivity().addContentFragment(DeviceSettingsFragment.class);
            }
        });

        // The settings button is shown only if the device reports device settings; this call needs
        // App.getDevice() to be non-null when the view is created.
        ui.id(R.id.DeviceSettingsButton).visible(App.getDevice().hasDeviceSettings());

        ui.id(R.id.KeyboardButton).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager)getFragmentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Toggles the soft keyboard for the window that holds the touch zone.
                imm.toggleSoftInputFromWindow(ui.id(R.id.TouchZone).getView().getWindowToken(), 0, 0);
            }
        });

        final View activityRootView = getFragmentActivity().getWindow().getDecorView().findViewById(android.R.id.content);

        softInputListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            
            private boolean isSoftInputVisible;

            public void onGlobalLayout() {

                // The root view's height minus the content height is taken as the keyboard height;
                // more than 250 pixels counts as shown. For example, a 1920 root with 1200 content
                // gives 720, which hides the buttons.
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                if (heightDiff > 250) {

                    // The flag makes the buttons change only when the state flips, not on every
                    // layout pass.
                    if (!isSoftInputVisible) {

                        ui.id(R.id.BottomButtons).gone();
                    }
                    isSoftInputVisible = true;
                } else {
                    if (isSoftInputVisible) {

                        isSoftInputVisible = false;
                        ui.id(R.id.BottomButtons).visible();
                    }
                }
            }
        };

        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(softInputListener);
    }

    private ViewTreeObserver.OnGlobalLayoutListener softInputListener;

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // removeOnGlobalLayoutListener exists only from API 16, Jelly Bean; older versions use the
        // earlier removeGlobalOnLayoutListener name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

            getFragmentActivity().getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().removeGlobalOnLayoutListener(softInputListener);

        } else {

            getFragmentActivity().getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver()
            .removeOnGlobalLayoutListener(softInputListener);
        }
    }

    /**
     * Shift itself is never sent; it only sets or clears isCapsLock. Every other key is sent once,
     * on ACTION_UP, with the current caps state and the event's long-press flag. Enter hides the
     * soft keyboard first and is then still sent.
     */
    public void dispatchKeyEvent(KeyEvent keyEvent) {

        int eventAction = keyEvent.getAction();
        int keyCode = keyEvent.getKeyCode();

        //track CAPS LOCK
        if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {

            if (eventAction == KeyEvent.ACTION_DOWN) {

                isCapsLock = true;

            } else if (eventAction == KeyEvent.ACTION_UP) {

                isCapsLock = false;
            }
        } else if (eventAction == KeyEvent.ACTION_UP) {

            switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:

                getFragmentActivity().hideSoftInput();
                break;
            }

            App.getDevice().postSoftKey(keyCode, isCapsLock, keyEvent.isLongPress());
        }
    }
}
