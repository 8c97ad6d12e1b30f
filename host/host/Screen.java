/*
 * What a person sees and does on the phone under Robolectric: time passing on the UI thread,
 * waiting for the app, and the texts that a screen shows.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldelio.framework.App;
import com.peldelio.framework.FragmentActivity;
import com.sesame.picopix.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;

public class Screen {

	/**
	 * Lets the UI thread run for the given time, in steps, so frames, posts and loader results
	 * arrive as on a phone.
	 */
	public static void idle(long millis) throws InterruptedException {
		for (long passed = 0; passed < millis; passed += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			draw();
			Thread.sleep(50);
		}
	}

	private static Bitmap frame;

	/**
	 * Draws the current activity as a phone does each frame: views that move by scrolling, such as
	 * the drawer, only go on while they are drawn.
	 */
	private static void draw() {
		FragmentActivity activity = App.getFragmentActivity();
		View decor = activity != null && activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
		if (decor == null || decor.getWidth() == 0 || decor.getHeight() == 0) {
			return;
		}
		if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
			frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		}
		decor.draw(new Canvas(frame));
	}

	/**
	 * Waits up to the given time for the condition, letting the UI thread run meanwhile.
	 */
	public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
		for (long passed = 0; passed < millis; passed += 50) {
			if (condition.call()) {
				return true;
			}
			idle(50);
		}
		return condition.call();
	}

	/**
	 * The texts of the shown text views below the view, in layout order.
	 */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view != null && view.isShown()) {
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
				}
			} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				texts.add(((TextView) view).getText().toString());
			}
		}
		return texts;
	}

	/**
	 * The action bar's title and subtitle, the content's texts, and the drawer's entries.
	 */
	public static String describe(AppCompatActivity activity) {
		StringBuilder text = new StringBuilder();
		text.append("Title: ").append(activity.getSupportActionBar().getTitle());
		if (activity.getSupportActionBar().getSubtitle() != null) {
			text.append(" / ").append(activity.getSupportActionBar().getSubtitle());
		}
		text.append("\nScreen: ").append(texts(activity.findViewById(R.id.Content)));
		View web = activity.findViewById(R.id.WebView);
		if (web != null && web.isShown()) {
			text.append("\nWeb: ").append(shadowOf((WebView) web).getLastLoadedUrl());
		}
		View error = activity.findViewById(R.id.Error);
		if (error != null && error.isShown()) {
			text.append("\nError: ").append(((TextView) error).getText());
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			text.append("\nDialog: ").append(texts(dialog.getWindow().getDecorView()));
		}
		ListView drawer = (ListView) activity.findViewById(R.id.NavigationFragment).findViewById(R.id.List);
		if (drawer != null) {
			List<Object> items = new ArrayList<Object>();
			for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
				items.add(drawer.getAdapter().getItem(i));
			}
			text.append("\nDrawer: ").append(items);
		}
		return text.toString();
	}
}
