package com.philips.projectors.remotecontrol;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import com.peldelio.framework.Progress;
import com.philips.projectors.servers.DeviceService;

import host.Person;
import host.Phone;
import host.PhoneApp;
import host.Screen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * C3: a device that answered the search but refuses the connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApp.class)
public class ConnectFailureTest {

	@After
	public void release() {
		Phone.release(RuntimeEnvironment.getApplication());
	}

	@Test
	public void refusedConnectShowsTheErrorAndStaysOnDevices() throws Exception {
		ServiceController<DeviceService> deviceProgram = Robolectric.buildService(DeviceService.class).create();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screen.idle(100);
		Screen.waitFor(() -> !Progress.isBusy(), 10000);
		deviceProgram.destroy();

		Person.act(main, "tap:robolectric");
		assertNull(App.getDevice());
		// Java-WebSocket 1.3.0 leaves a stopped server's port open without answering, so the
		// connect times out with no error to rethrow: the dialog tells so
		assertTrue(Screen.describe(main), Screen.describe(main).matches("Title: Devices\nScreen: \\[robolectric, 127.0.0.1\\]\nDialog: \\[Error, .*, OK\\]\nDrawer: \\[Devices, About\\]"));
	}
}
