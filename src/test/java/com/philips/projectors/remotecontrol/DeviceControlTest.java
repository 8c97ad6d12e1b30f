/*
 * Tests the app against DeviceService, which is created once in this JVM and kept for every test.
 * Each test starts a fresh MainActivity and waits for its first search. release() disconnects,
 * waits for the search that the Devices screen then runs, and frees the phone. The tests cover
 * listing and Wi-Fi loss, connecting, drawer and key navigation, and trackpad events as logged
 * under the PhoneDevice tag. They also cover media with no renderer, logging from tracking and
 * libraries, and voice searches that end up as started activities.
 */
package com.philips.projectors.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.peldelio.framework.Progress;
import com.philips.projectors.remotecontrol.models.PPX4935Device;
import com.philips.projectors.servers.DeviceService;
import com.sesame.picopix.R;

import host.Person;
import host.Phone;
import host.PhoneApp;
import host.Screen;
import host.Start;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * C2 to C5 and C7 against the device program, which runs as a PPX4935 on the same phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApp.class)
public class DeviceControlTest {

	/**
	 * The drawer entries seen while a device is connected; without one it holds only Devices and
	 * About.
	 */
	private static final String CONNECTED_DRAWER = "Drawer: [Trackpad, Voice search, Local media, Media servers, Devices, About]";

	private Application app;
	private MainActivity main;

	/**
	 * One device program for all tests: Java-WebSocket 1.3.0 keeps its port once it has had a
	 * client, so a stopped one can't be started again in this JVM (surefire forks one a class).
	 */
	private static ServiceController<DeviceService> deviceProgram;

	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A static field outlives each test method, so this check keeps to one creation per test
		// class.
		if (deviceProgram == null) {
			deviceProgram = Robolectric.buildService(DeviceService.class).create();
		}
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screen.idle(100);
		// Waits at most 10 s for the first search to end, so the Devices list is complete before a
		// test reads it.
		Screen.waitFor(() -> !Progress.isBusy(), 10000);
	}

	@After
	public void release() throws Exception {
		App.setDevice(null);
		// the Devices screen that this shows searches on: let it end within this test
		Screen.idle(100);
		Screen.waitFor(() -> !Progress.isBusy(), 10000);
		Phone.release(app);
	}

	@Test
	public void devicesListsTheDeviceProgramAndAsksForWifi() throws Exception {
		// "robolectric" is Build.MODEL under Robolectric, which DeviceDiscoveryServer sends as the
		// device name, followed by the address the app lists.
		assertEquals("Title: Devices\nScreen: [robolectric, 127.0.0.1]\nDrawer: [Devices, About]", Screen.describe(main));
		ImageView icon = (ImageView) main.findViewById(R.id.Content).findViewById(R.id.Image);
		// The list icon is checked by the drawable resource it was created from.
		assertEquals(R.drawable.ic_pixopix, shadowOf(icon.getDrawable()).getCreatedFromResId());

		Phone.setWifi(app, false);
		// With Wi-Fi switched off, a refresh must bring up the No Wi-Fi dialog.
		shadowOf(main).clickMenuItem(R.id.action_refresh);
		Screen.idle(500);
		assertTrue(Screen.describe(main), Screen.describe(main).contains("Dialog: [No Wi-Fi, Connect this phone to the Wi-Fi network of the projector., OK]"));
	}

	@Test
	public void tapConnectsAndLosingWifiDropsTheDevice() throws Exception {
		Person.act(main, "tap:robolectric");
		// DeviceService answers discovery as "PPX4935", and the app is expected to make a
		// PPX4935Device of it.
		assertTrue(App.getDevice() instanceof PPX4935Device);
		assertTrue(App.getDevice().isConnected());
		assertEquals("robolectric", App.getLastDevice().name);
		// After connecting, the drawer is left open and shows the connected entries.
		assertTrue(main.isNavigationOpen());
		assertTrue(Screen.describe(main), Screen.describe(main).endsWith(CONNECTED_DRAWER));

		Person.act(main, "wifi-off");
		// Losing Wi-Fi clears both the current and the last device, and the app falls back to
		// Devices with the No Wi-Fi dialog.
		assertNull(App.getDevice());
		assertNull(App.getLastDevice());
		assertEquals("Title: Devices\nScreen: [robolectric, 127.0.0.1]\n"
				+ "Dialog: [No Wi-Fi, Connect this phone to the Wi-Fi network of the projector., OK]\nDrawer: [Devices, About]", Screen.describe(main));
	}

	@Test
	public void drawerOpensScreensAndTheLastOneComesBack() throws Exception {
		Person.act(main, "tap:robolectric");
		Person.act(main, "tap:Trackpad");
		assertTrue(Screen.describe(main).startsWith("Title: Trackpad"));
		assertFalse(main.isNavigationOpen());
		// a voice search is no screen of its own: the Trackpad stays the last one
		Person.act(main, "tap:Voice search");
		Person.act(main, "tap:Google");
		Person.act(main, "speak:weather");

		// After the restart the Trackpad, not the voice search, comes back along with the
		// connected drawer.
		main = Start.restart();
		assertEquals("Title: Trackpad\nScreen: [Home, Menu, Back, Vol-, Vol+, Keys]\n" + CONNECTED_DRAWER, Screen.describe(main));

		// Back on the only screen opens the drawer, Menu closes it, Back twice leaves
		main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Screen.idle(500);
		assertTrue(Screen.describe(main), main.isNavigationOpen());
		main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		Screen.idle(500);
		assertFalse(main.isNavigationOpen());
		main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Screen.idle(500);
		main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The second Back, with the drawer closed, finishes the activity.
		assertTrue(main.isFinishing());
	}

	@Test
	public void trackpadEventsReachTheDevice() throws Exception {
		Person.act(main, "tap:robolectric");
		Person.act(main, "tap:Trackpad");
		// Cleared so that only the events of the actions below are collected.
		ShadowLog.clear();

		Person.act(main, "touch");
		Person.act(main, "scroll");
		Person.act(main, "tap:Home");
		// Shift down before A up is why the logged key has capsLock=true.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		Screen.idle(500);

		List<String> events = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PhoneDevice")) {
			// The zone sizes depend on the screen, so they are cut from each message before
			// comparing.
			events.add(item.msg.replaceAll(", touchZoneWidth.*|, scrollZoneLength.*", ""));
		}
		// The whole sequence is compared as one string, so both the values and the order of the
		// events sent for touch, scroll, Home and the key count.
		assertEquals("[postTouchEvent: touchEvent=0, touchZoneCoordinates=1, postSoftKey: keyCode=285, capsLock=false, longPress=false, "
				+ "postTouchEvent: touchEvent=2, touchZoneCoordinates=1, postTouchEvent: touchEvent=1, touchZoneCoordinates=1, "
				+ "postSoftKey: keyCode=285, capsLock=false, longPress=false, "
				+ "postScrollEvent: scrollOrientation=1, scrollEvent=0, scrollLength=0, postSoftKey: keyCode=285, capsLock=false, longPress=false, "
				+ "postScrollEvent: scrollOrientation=1, scrollEvent=2, scrollLength=200, postScrollEvent: scrollOrientation=1, scrollEvent=1, scrollLength=0, "
				+ "postSoftKey: keyCode=285, capsLock=false, longPress=false, postSoftKey: keyCode=3, capsLock=false, longPress=false, "
				+ "postSoftKey: keyCode=29, capsLock=true, longPress=false]", events.toString());
	}

	@Test
	public void mediaWithoutARendererShowsTheError() throws Exception {
		// Adds media to the phone's library before Local media is opened.
		Start.addMedia();
		Person.act(main, "tap:robolectric");
		Person.act(main, "tap:Local media");
		Person.act(main, "tap:Photos");
		Person.act(main, "tap:Beach");
		// No renderer runs in this test, so tapping a photo must end in this dialog rather than in
		// playback.
		assertTrue(Screen.describe(main), Screen.describe(main).contains("Dialog: [Error, This projector has no DLNA renderer to play media on., OK]"));
	}

	@Test
	public void trackingCrashReportingAndLogsReachTheirStandIns() throws Exception {
		Person.act(main, "tap:robolectric");
		Person.act(main, "tap:Trackpad");

		// The exact messages under two tags are compared, in order: one setup line for crash
		// reporting, then the Devices view, the activity start, the select event with the device
		// name, and the Trackpad view.
		assertEquals("[with Crashlytics(disabled=false)]", messages("Fabric").toString());
		assertEquals("[send {&t=appview, &cd=Projector selection}, activityStart MainActivity, "
				+ "send {&t=event, &ec=Devices, &ea=Select, &el=robolectric, &ev=null}, send {&t=appview, &cd=Trackpad}]", messages("EasyTracker").toString());
		assertTrue(messages("App").contains("create: enabled logging"));
		boolean upnpLogged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Any tag starting with org.jupnp shows that the UPnP library's logging reaches the
			// log too.
			upnpLogged |= item.tag.startsWith("org.jupnp");
		}
		assertTrue(upnpLogged);
	}

	/**
	 * Collects the message texts of one tag, in the order they were logged.
	 */
	private static List<String> messages(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void voiceSearchesStartOnTheDevice() throws Exception {
		Person.act(main, "tap:robolectric");
		// Each pair is a button on the voice search screen and the intent action expected for it.
		for (String[] search : new String[][] { { "Google", "android.intent.action.WEB_SEARCH" }, { "YouTube", "android.intent.action.SEARCH" } }) {
			Person.act(main, "tap:Voice search");
			Person.act(main, "tap:" + search[0]);
			// The comma in the query checks that the spoken text is passed on unchanged.
			Person.act(main, "speak:weather, today");

			// getNextStartedActivity hands out each started intent once, so each turn of the loop
			// reads its own search.
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(search[1], started.getAction());
			assertEquals("weather, today", started.getStringExtra("query"));
		}
	}
}
