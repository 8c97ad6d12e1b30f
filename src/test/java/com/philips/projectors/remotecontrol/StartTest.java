/*
 * Starts the app as a phone would and checks the first screens and the app's own media server
 * under Robolectric: once with port 8192 already held by another socket, and once through the
 * splash screen. With NAME_ASCENDING, aTakenPort... sorts before splash..., so the port test runs
 * first.
 */
package com.philips.projectors.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.peldelio.framework.Progress;
import com.peldelio.framework.UiQuery;
import com.philips.projectors.remotecontrol.fragments.LocalMediaFragment;
import com.philips.projectors.servers.dlna.MediaServer;

import host.Phone;
import host.PhoneApp;
import host.Screen;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.jupnp.model.meta.Device;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * C1: the app's start, from the launcher activity to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApp.class)
// the app's HttpServer stays on its port till the next app's starts: the taken port comes first
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@After
	public void release() {
		Phone.release(RuntimeEnvironment.getApplication());
	}

	@Test
	public void aTakenPortLeavesTheAppWithoutItsMediaServer() throws Exception {
		// The socket holds port 8192 for the whole try block, so the app starts while the port is
		// taken; it closes before release() runs.
		try (ServerSocket otherApp = new ServerSocket(8192)) {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			Screen.idle(100);
			// There is no media server, yet the local media screen below must still open with both
			// layouts.
			assertNull(App.getMediaServer());

			main.showContentFragment(LocalMediaFragment.class);
			Screen.idle(500);
			assertTrue(Screen.describe(main).startsWith("Title: Local media\nScreen: [List, Grid]\n"));
		}
	}

	@Test
	public void splashLeadsToDevicesWithTheOwnMediaServerRunning() throws Exception {
		long start = System.currentTimeMillis();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// A one-element array, because the lambda can capture only effectively final locals but
		// must hand back the intent it found.
		Intent[] next = new Intent[1];
		assertTrue(Screen.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 10000));
		// The splash must have taken at least 2000 ms before it started the next activity.
		assertTrue(System.currentTimeMillis() - start >= 2000);
		assertTrue(splash.isFinishing());

		// Built from the splash's intent, so MainActivity starts as it would after the splash.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
		Screen.idle(100);
		assertTrue(Screen.waitFor(() -> !Progress.isBusy(), 10000));
		assertEquals("Title: Devices\nScreen: [No projector found on this Wi-Fi network.]\nDrawer: [Devices, About]", Screen.describe(main));

		// true limits the lookup to root devices, so the own server must be registered as a root
		// device under its udn.
		Device ownServer = App.getUpnpService().getRegistry().getDevice(App.getMediaServer().udn, true);
		assertEquals(MediaServer.MODEL_NAME, ownServer.getDetails().getModelDetails().getModelName());
		assertNotNull(UiQuery.getTypeface());
		assertNotNull(UiQuery.getTypefaceBold());
	}
}
