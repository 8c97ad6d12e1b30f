/*
 * The start of the device program under Robolectric (the phone it runs on): its App, then the
 * service that the App starts, serving until the process is stopped. Prints what it logs and the
 * activities (searches) it starts.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

import com.philips.projectors.servers.App;
import com.philips.projectors.servers.DeviceService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class DeviceStart {

	/**
	 * Starts the device program in a process of its own, with this JVM's class path, its output
	 * going to the file.
	 */
	public static Process launch(File log) throws IOException {
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Drobolectric.usePreinstrumentedJars=false",
				"-cp", System.getProperty("java.class.path"), DeviceStart.class.getName()).redirectErrorStream(true).redirectOutput(log).start();
	}

	public static void main(String[] args) {
		System.out.println(JUnitCore.runClasses(DeviceStart.class).getFailures());
		System.exit(1);
	}

	@Test
	public void serve() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		Phone.prepareNetwork(app);

		Intent service = shadowOf(app).getNextStartedService();
		System.out.println("Service started: " + service.getComponent().getClassName());
		Robolectric.buildService(DeviceService.class, service).create();

		while (true) {
			Screen.idle(200);
			for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null;) {
				System.out.println("Activity started: " + started.getAction() + " " + started.getPackage() + " query=" + started.getStringExtra("query"));
			}
		}
	}
}
