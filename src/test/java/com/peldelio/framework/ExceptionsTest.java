/*
 * Drives Exceptions.handle against a started MainActivity in two modes. By default the message
 * shows in a dialog whose Message view holds the exception text, and whose positive button
 * dismisses it. After setFullscreen(true) the text goes to the activity's Error view instead, and
 * setFullscreen(false) hides that view again. The "%" in the first message makes the check fail if
 * the text were used as a format pattern.
 */
package com.peldelio.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.philips.projectors.remotecontrol.MainActivity;

import host.Phone;
import host.PhoneApp;
import host.Screen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Errors reach the person: as a dialog, or fullscreen beside the progress view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApp.class)
public class ExceptionsTest {

	@After
	public void release() {
		Phone.release(RuntimeEnvironment.getApplication());
	}

	@Test
	public void errorShowsAsDialogOrFullscreen() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screen.idle(100);

		Exceptions.handle(new IllegalStateException("100% broken"));
		Screen.idle(100);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("100% broken", ((TextView) dialog.findViewById(R.id.Message)).getText().toString());
		dialog.findViewById(R.id.PositiveButton).performClick();
		// The positive button alone must close the dialog, with no idle step after the click.
		assertFalse(dialog.isShowing());

		Exceptions.setFullscreen(true);
		Exceptions.handle(new IllegalStateException("no network"));
		Screen.idle(100);
		TextView error = (TextView) main.findViewById(R.id.Error);
		assertTrue(error.isShown());
		assertEquals("no network", error.getText().toString());

		Exceptions.setFullscreen(false);
		// Turning fullscreen off hides the Error view at once, with no idle step between.
		assertEquals(View.GONE, error.getVisibility());
	}
}
