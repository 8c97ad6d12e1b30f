package com.philips.projectors.remotecontrol;

import static org.junit.Assert.assertEquals;

import com.peldelio.framework.Progress;

import host.Person;
import host.Phone;
import host.PhoneApp;
import host.Screen;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * C14: About, and the web view screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApp.class)
public class AboutTest {

	@After
	public void release() {
		Phone.release(RuntimeEnvironment.getApplication());
	}

	@Test
	public void aboutShowsVersionAndYearAndOpensEachAddress() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screen.idle(100);
		// Waits until Progress reports no busy work, for at most 10 000 ms, before tapping.
		Screen.waitFor(() -> !Progress.isBusy(), 10000);
		Person.act(main, "tap:About");
		// The year is read at run time, so the expected text matches in any year.
		assertEquals("Title: About\nScreen: [Version 1.0, © " + Calendar.getInstance().get(Calendar.YEAR) + ", Terms, Privacy, Development]\nDrawer: [Devices, About]",
				Screen.describe(main));

		String[][] pages = { { "Terms", "http://www.projector-vendor.example/rca/terms_and_conditions.html" },
				{ "Privacy", "http://www.projector-vendor.example/rca/privacy_policy.html" }, { "Development", "http://www.app-developer.example" } };
		for (String[] page : pages) {
			Person.act(main, "tap:" + page[0]);
			// The title stays About while the web view shows, and the drawer keeps the unconnected
			// entries.
			assertEquals("Title: About\nScreen: []\nWeb: " + page[1] + "\nDrawer: [Devices, About]", Screen.describe(main));
			Person.act(main, "back");
		}
	}
}
