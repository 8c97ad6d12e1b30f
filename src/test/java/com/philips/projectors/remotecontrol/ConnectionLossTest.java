/*
 * Starts the device program as a separate operating-system process and refreshes until the Devices
 * screen lists it. Then it connects and opens the Trackpad. The process is killed and waited for,
 * and the next event sent is what finds the connection gone. Tapping Home must clear App's device
 * and bring back Devices with an error dialog naming WebsocketNotConnectedException.
 */
package com.philips.projectors.remotecontrol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.peldelio.framework.Progress;
import com.sesame.picopix.R;

import host.Person;
import host.Phone;
import host.PhoneApp;
import host.DeviceStart;
import host.Screen;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * C3: the device program stops while the app is connected to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApp.class)
public class ConnectionLossTest {

	@After
	public void release() {
		Phone.release(RuntimeEnvironment.getApplication());
	}

	@Test
	public void nextEventAfterTheDeviceWentDropsIt() throws Exception {
		// in a process of its own, so that it can be stopped as a whole
		Process deviceProgram = DeviceStart.launch(new File("target/device-program.log"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Refreshes whenever no search is running, for up to 60 s, since the separate process
		// needs time to start before it can answer.
		assertTrue(Screen.waitFor(() -> {
			if (!Progress.isBusy()) {
				shadowOf(main).clickMenuItem(R.id.action_refresh);
			}
			return Screen.describe(main).contains("robolectric");
		}, 60000));
		Screen.waitFor(() -> !Progress.isBusy(), 10000);
		Person.act(main, "tap:robolectric");
		Person.act(main, "tap:Trackpad");
		// A device object proves the connection was made before the process is stopped.
		assertNotNull(App.getDevice());

		deviceProgram.destroy();
		// Waits until the process has ended, so the tap below goes to a closed connection.
		deviceProgram.waitFor();
		Screen.idle(1000);
		Person.act(main, "tap:Home");
		assertNull(App.getDevice());
		// startsWith, so whatever follows the dialog in the description is not checked.
		assertTrue(Screen.describe(main), Screen.describe(main).startsWith("Title: Devices\nScreen: [robolectric, 127.0.0.1]\nDialog: [Error, WebsocketNotConnectedException, OK]"));
	}
}
