/*
 * The start of the remote-control app under Robolectric (the phone): the launcher activity, the
 * splash, then the main screen, printed as a person sees it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.peldelio.framework.Progress;
import com.philips.projectors.remotecontrol.App;
import com.philips.projectors.remotecontrol.MainActivity;
import com.philips.projectors.remotecontrol.SplashActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.jupnp.model.meta.Device;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApp.class)
public class Start {

	private static ActivityController<MainActivity> current;

	/**
	 * The arguments are steps that a person takes once the main screen shows, each printed with
	 * the screen after it: "tap:<text>" (the list entry, drawer entry, button or dialog choice
	 * whose text begins so),
	 * "touch" (a tap on the trackpad), "scroll" (a swipe on the vertical scroller),
	 * "speak:<text>" (the speech recognizer's answer), "back", "wifi-off", "restart", "wait:<ms>".
	 */
	public static void main(String[] args) {
		// the test runs in Robolectric's own class loader: the steps go over as a property
		System.setProperty("start.steps", String.join("\n", args));
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// the UPnP and HTTP servers' threads would keep the phone running
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		addMedia();

		MainActivity main = restart();
		System.out.println(Screen.describe(main));

		for (String step : System.getProperty("start.steps", "").split("\n")) {
			if (step.isEmpty()) {
				continue;
			}
			System.out.println("\n> " + step);
			if (step.equals("restart")) {
				main = restart();
			} else {
				Person.act(main, step);
			}
			System.out.println(Screen.describe(main));
		}

		for (Device device : App.getUpnpService().getRegistry().getDevices()) {
			System.out.println("UPnP device: " + device.getDetails().getFriendlyName() + " (" + device.getType().getType() + ", "
					+ device.getDetails().getModelDetails().getModelName() + ")");
		}
	}

	/**
	 * The launcher activity, the splash, then the main screen, as when the app is started.
	 */
	public static MainActivity restart() throws Exception {
		if (current != null) {
			current.pause().stop().destroy();
			Screen.idle(200);
		}
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		System.out.println("Splash shown");
		Intent[] next = new Intent[1];
		// the splash's own intent, not one that an old screen or the device program started
		ComponentName mainActivity = new ComponentName(splash, MainActivity.class);
		Screen.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null && mainActivity.equals(next[0].getComponent()), 10000);
		current = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
		// the Devices screen searches for projectors for 4 s
		Screen.idle(100);
		Screen.waitFor(() -> !Progress.isBusy(), 10000);
		return current.get();
	}

	/**
	 * A video, a song and a photo in the phone's media library.
	 */
	public static void addMedia() throws Exception {
		File dir = Files.createTempDirectory("media").toFile();
		dir.deleteOnExit();
		MediaLibrary.add("video", "title", "Holiday", "_data", file(dir, "holiday.mp4"), "mime_type", "video/mp4", "_size", 16L, "duration", 60000L);
		MediaLibrary.add("audio", "title", "Song", "_data", file(dir, "song.mp3"), "mime_type", "audio/mpeg", "_size", 16L,
				"duration", 180000L, "artist", "Singer", "album", "Album");
		MediaLibrary.add("images", "title", "Beach", "_data", file(dir, "beach.jpg"), "mime_type", "image/jpeg", "_size", 16L);
	}

	private static String file(File dir, String name) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), ("bytes of " + name).getBytes());
		file.deleteOnExit();
		return file.getPath();
	}
}
