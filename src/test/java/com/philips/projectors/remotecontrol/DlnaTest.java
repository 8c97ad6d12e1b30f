/*
 * Runs DLNA scenarios against a second JVM started once per class. That JVM serves four small
 * files written to target/dlna-media and writes its output to target/dlna.log. Tests note the
 * log's length before an action and search only the text after it. Each test starts from a
 * connected device that has found its DLNA side. The tests cover browsing the phone's own media,
 * listing and browsing the external media server, driving playback, and HttpServer's refusal of
 * callers other than the allowed address.
 */
package com.philips.projectors.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.peldelio.framework.Progress;
import com.philips.projectors.servers.DeviceService;
import com.sesame.picopix.R;

import host.MediaLibrary;
import host.Person;
import host.Phone;
import host.PhoneApp;
import host.Screen;
import host.Start;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * C10 to C13 with the device program connected and the DLNA stand-ins (a renderer at its address
 * and a media server) in a JVM of their own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApp.class)
public class DlnaTest {

	private static final File LOG = new File("target/dlna.log");
	/**
	 * Static, so one external process serves every test of the class and is destroyed after the
	 * last.
	 */
	private static Process dlna;
	/**
	 * Static, so only the first test creates the device program and later tests reuse it.
	 */
	private static ServiceController<DeviceService> deviceProgram;

	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@BeforeClass
	public static void startStandIns() throws Exception {
		List<String> command = new ArrayList<String>();
		// Uses the same Java runtime that runs the tests.
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-cp");
		// without Android's classes, which jUPnP takes for an Android phone
		command.add("target/classes:" + new String(Files.readAllBytes(new File("target/stand-in.classpath").toPath())).trim());
		command.add("projector.DlnaDevices");
		File dir = new File("target/dlna-media");
		dir.mkdirs();
		// Each file's content is "bytes of " plus its name, and every path is passed to the
		// process as an argument.
		for (String name : new String[] { "Morning.mp3", "Evening.mp3", "Beach.jpg", "Clip.mp4" }) {
			File file = new File(dir, name);
			Files.write(file.toPath(), ("bytes of " + name).getBytes());
			command.add(file.getPath());
		}
		// Output and errors both go to the log file, which log() reads back.
		dlna = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(LOG).start();
		// Polls every 100 ms, at most 200 times (20 s), for the ready line; if it never appears,
		// nothing is raised here.
		for (int wait = 0; wait < 200 && !log().contains("renderer and media server"); wait++) {
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stopStandIns() {
		dlna.destroy();
	}

	@Before
	public void start() throws Exception {
		if (deviceProgram == null) {
			deviceProgram = Robolectric.buildService(DeviceService.class).create();
		}
		Start.addMedia();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		Screen.idle(100);
		Screen.waitFor(() -> !Progress.isBusy(), 10000);
		Person.act(main, "tap:robolectric");
		// Waits up to 10 s until the connected device has a DLNA device attached, which every test
		// below relies on.
		assertTrue(Screen.waitFor(() -> App.getDevice().getDLNADevice() != null, 10000));
	}

	@After
	public void release() throws Exception {
		// The finally frees the phone even when the wait for the search fails.
		try {
			App.setDevice(null);
			Screen.idle(100);
			Screen.waitFor(() -> !Progress.isBusy(), 10000);
		} finally {
			Phone.release(RuntimeEnvironment.getApplication());
		}
	}

	@Test
	public void localMediaBrowsesThePhonesLibrary() throws Exception {
		// a video that the phone stored with no MIME type
		MediaLibrary.add("video", "title", "Untyped", "_data", "/sdcard/untyped", "_size", 16L, "duration", 60000L);
		Person.act(main, "tap:Local media");
		assertEquals("Title: Local media", title());
		assertEquals("[List, Grid, Videos, Music, Photos]", screen());
		// The grid shows by default; tapping List hides it and shows the list instead.
		assertEquals(View.VISIBLE, main.findViewById(R.id.Grid).getVisibility());
		Person.act(main, "tap:List");
		assertEquals(View.GONE, main.findViewById(R.id.Grid).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.Content).findViewById(R.id.List).getVisibility());

		Person.act(main, "tap:Music");
		assertEquals("Title: Music / Local media", title());
		assertEquals("[List, Grid, Song]", screen());
		// Back returns from Music to the top level of Local media.
		main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Screen.idle(500);
		assertEquals("[List, Grid, Videos, Music, Photos]", screen());
		Person.act(main, "tap:Videos");
		// Untyped is listed beside Holiday, so a video with no MIME type still shows.
		assertEquals("[List, Grid, Holiday, Untyped]", screen());
	}

	@Test
	public void mediaServersListsTheStandInAndBrowsesIt() throws Exception {
		Person.act(main, "tap:Media servers");
		assertEquals("[Stand-in Media Server]", screen());
		// the app goes to the background and comes back
		controller.pause().stop().restart().resume();
		// refresh forgets the servers and searches again: they answer within the search's 3 s
		shadowOf(main).clickMenuItem(R.id.action_refresh);
		Screen.idle(500);
		// Polls for up to 10 s until the server is listed again after the refresh.
		assertTrue(Screen.waitFor(() -> screen().equals("[Stand-in Media Server]"), 10000));
		Screen.idle(500);

		Person.act(main, "tap:Stand-in Media Server");
		// Music, Photos, Videos is the external server's own order, unlike the phone library's
		// Videos, Music, Photos.
		assertEquals("[List, Grid, Music, Photos, Videos]", screen());
		Person.act(main, "tap:Photos");
		assertEquals("[List, Grid, Beach]", screen());
	}

	@Test
	public void playerDrivesTheRenderer() throws Exception {
		Person.act(main, "tap:Media servers");
		Person.act(main, "tap:Stand-in Media Server");
		Person.act(main, "tap:Music");
		// Log length before the tap; only output after this offset is searched.
		int from = log().length();
		Person.act(main, "tap:Morning");
		assertEquals("[Morning, Stand-in Artist, Playing on the projector, Prev, Play, Stop, Next, Vol-, Mute, Vol+]", screen());
		assertTrue(Screen.waitFor(() -> log().substring(from).contains("Play: PLAYING"), 5000));
		// The renderer fetched the song over HTTP from the loopback address.
		assertTrue(log().substring(from).contains("fetched http://127.0.0.1:"));
		SeekBar seekBar = (SeekBar) main.findViewById(R.id.SeekBar);
		// Waits until the bar has its maximum of 12 and playback has moved it past 0.
		assertTrue(Screen.waitFor(() -> seekBar.getMax() == 12 && seekBar.getProgress() > 0, 5000));

		Person.act(main, "tap:Play");
		assertTrue(Screen.waitFor(() -> log().substring(from).contains("Pause: PAUSED_PLAYBACK"), 5000));
		Person.act(main, "tap:Play");
		seekBar.setProgress(3);
		// The stop-tracking callback is called by hand, as lifting a finger would, and the seek to
		// 3 shows in the log as 00:00:03.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		assertTrue(Screen.waitFor(() -> log().substring(from).contains("Seek 00:00:03"), 5000));

		// the song plays to its end and the next one follows
		assertTrue(Screen.waitFor(() -> title().equals("Title: Evening"), 20000));
		// Item /0 was the first song, so the next one is fetched as /1 on the same port, which
		// port() reads from the log.
		assertTrue(Screen.waitFor(() -> log().substring(from).contains("SetAVTransportURI http://127.0.0.1:" + port() + "/1"), 5000));
		Person.act(main, "tap:Prev");
		assertEquals("Title: Morning", title());
		Person.act(main, "tap:Stop");
		assertTrue(Screen.waitFor(() -> log().substring(from).contains("Stop: STOPPED"), 5000));

		ShadowLog.clear();
		Person.act(main, "tap:Vol+");
		// Vol+ on the player goes to the device as a soft key event, logged under PhoneDevice, and
		// not to the renderer.
		assertTrue(ShadowLog.getLogsForTag("PhoneDevice").get(0).msg.startsWith("postSoftKey: keyCode=24,"));
	}

	@Test
	public void localItemsAreServedToTheConnectedDeviceOnly() throws Exception {
		Person.act(main, "tap:Local media");
		Person.act(main, "tap:Music");
		int from = log().length();
		Person.act(main, "tap:Song");
		// The log line shows the fetch of the phone's item from port 8192, its 200 status and the
		// first bytes of the file.
		assertTrue(Screen.waitFor(() -> log().substring(from).contains("fetched http://127.0.0.1:8192/audio-item-2: HTTP 200, first bytes \"bytes of song.mp\""), 5000));

		// from an address that is not loopback (the projectors' bridge): NanoHTTPD reports every
		// loopback address as 127.0.0.1
		new ProcessBuilder("bash", "stubs/projector/network.sh", "up").inheritIO().start().waitFor();
		try (Socket other = new Socket(InetAddress.getByName("10.200.0.1"), 8192, InetAddress.getByName("10.200.0.1"), 0)) {
			other.getOutputStream().write("GET /audio-item-2 HTTP/1.0\r\n\r\n".getBytes());
			// Only the status line is read; 403 is HttpServer's answer to any caller but the
			// allowed address.
			assertEquals("HTTP/1.1 403 Forbidden", new BufferedReader(new InputStreamReader(other.getInputStream())).readLine().trim());
		} finally {
			// The finally takes the network down again even when the check fails.
			new ProcessBuilder("bash", "stubs/projector/network.sh", "down").inheritIO().start().waitFor();
		}
	}

	private String title() {
		// The first line of the description is the title.
		return Screen.describe(main).split("\n")[0];
	}

	private String screen() {
		// The texts of the content view only, without title, dialog or drawer.
		return Screen.texts(main.findViewById(R.id.Content)).toString();
	}

	private static String port() throws Exception {
		// Takes the port of the first fetch of item /0; (?s) lets .* cross lines, and with no such
		// fetch the whole log comes back unchanged.
		return log().replaceFirst("(?s).*fetched http://127.0.0.1:(\\d+)/0.*", "$1");
	}

	private static String log() throws Exception {
		// Reads the whole file on each call, decoded with the platform charset.
		return new String(Files.readAllBytes(LOG.toPath()));
	}
}
