/*
 * What a person does on the phone under Robolectric: taps on what the screen shows, touches and
 * swipes, the answer of the speech recognizer, Wi-Fi going away.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.sesame.picopix.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class Person {

	/**
	 * One step of Start's arguments, then a second for the app to answer.
	 */
	public static void act(Activity activity, String step) throws Exception {
		String[] parts = step.split(":", 2);
		switch (parts[0]) {
			case "tap":
				tap(activity, parts[1], false);
				break;
			case "longtap":
				tap(activity, parts[1], true);
				break;
			case "touch":
				swipe(activity.findViewById(R.id.TouchZone), 20, 20, 20, 20);
				break;
			case "drag":
				swipe(activity.findViewById(R.id.TouchZone), 20, 20, 120, 80);
				break;
			case "scroll":
				swipe(activity.findViewById(R.id.ScrollerVertical), 10, 100, 10, 300);
				break;
			case "hscroll":
				swipe(activity.findViewById(R.id.ScrollerHorizontal), 20, 10, 220, 10);
				break;
			case "speak":
				speak(activity, parts[1]);
				break;
			case "back":
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				break;
			case "wifi-off":
				Phone.setWifi(activity.getApplication(), false);
				activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
				break;
			case "wait":
				Screen.idle(Long.parseLong(parts[1]));
				break;
			default:
				throw new IllegalArgumentException("unknown step " + step);
		}
		Screen.idle(1000);
	}

	/**
	 * Taps the text (or else the first text beginning with it) in the open dialog, or else on the
	 * screen or in the drawer, which the person opens first when the text isn't on the screen: a
	 * list entry, or the clickable view that holds it.
	 */
	public static void tap(Activity activity, String text, boolean longPress) throws Exception {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		if (alert != null && alert.isShowing() && alert.getListView() != null) {
			ShadowAlertDialog shadow = shadowOf(alert);
			for (int i = 0; i < shadow.getItems().length; i++) {
				if (shadow.getItems()[i].toString().startsWith(text)) {
					shadow.clickOnItem(i);
					return;
				}
			}
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.findViewById(R.id.drawer_layout);

		View view = find(root, text);
		View drawer = activity.findViewById(R.id.NavigationFragment);
		if (view == null && root instanceof DrawerLayout && !((DrawerLayout) root).isDrawerOpen(drawer)) {
			((DrawerLayout) root).openDrawer(drawer);
			Screen.waitFor(() -> ((DrawerLayout) root).isDrawerOpen(drawer), 2000);
			view = find(root, text);
		}
		if (view == null) {
			throw new IllegalArgumentException("no \"" + text + "\" on the screen");
		}
		for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
			if (child.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) child.getParent();
				int position = list.getPositionForView(child);
				list.performItemClick(child, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		while (!(longPress ? view.isLongClickable() : view.isClickable())) {
			view = (View) view.getParent();
		}
		if (longPress) {
			view.performLongClick();
		} else {
			view.performClick();
		}
	}

	/**
	 * The text view showing the text, or else the first beginning with it.
	 */
	private static View find(View root, String text) {
		View view = find(root, text, true);
		return view != null ? view : find(root, text, false);
	}

	/**
	 * The first shown text view showing the text, or, unless exact, beginning with it.
	 */
	private static View find(View view, String text, boolean exact) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof TextView && (exact ? ((TextView) view).getText().toString().equals(text) : ((TextView) view).getText().toString().startsWith(text))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text, exact);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Down, one move, up.
	 */
	public static void swipe(View view, float fromX, float fromY, float toX, float toY) {
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	/**
	 * Answers the speech recognizer that the app started.
	 */
	public static void speak(Activity activity, String text) {
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(text)));
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
	}
}
