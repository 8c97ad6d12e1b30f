/*
 * Drives the remote-control app under Robolectric against two projector programs, each a separate
 * JVM in its own network namespace, and checks what the app shows and what each program writes to
 * its log. startProjectors brings the network up, starts both programs with their output sent to
 * PICOPIX_LOG and SCREENEO_LOG, and waits for each log's first kept line. Each test then builds
 * MainActivity in start(), acts through Person, and compares only the log lines written after a
 * count taken before the actions. lines() keeps just the lines the tests compare, and packets()
 * strips their numbering.
 */
package com.philips.projectors.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.peldelio.framework.Progress;
import com.philips.projectors.remotecontrol.models.PicopixDevice;
import com.sesame.picopix.R;

import host.Person;
import host.Phone;
import host.PhoneApp;
import host.Screen;

import java.io.File;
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
import org.robolectric.annotation.Config;

/**
 * C2, C3, C5, C6, C8 and C9 against the projector stand-ins: a Picopix at 10.200.0.2 and a
 * Screeneo at 10.200.0.3, each in a network namespace of its own (root only).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApp.class)
public class ProjectorTest {

	private static final File PICOPIX_LOG = new File("target/picopix.log");
	private static final File SCREENEO_LOG = new File("target/screeneo.log");
	private static final List<Process> projectors = new ArrayList<Process>();

	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@BeforeClass
	public static void startProjectors() throws Exception {
		// down runs before up, so up always follows a down, even when an earlier run ended without
		// stopProjectors.
		shell("bash", "stubs/projector/network.sh", "down");
		shell("bash", "stubs/projector/network.sh", "up");
		projectors.add(projector("projector1", "picopix", PICOPIX_LOG));
		projectors.add(projector("projector2", "screeneo", SCREENEO_LOG));
		// Set here, before start() builds the first MainActivity, so the property is in place for
		// every test in the class.
		System.setProperty("discovery.address", "10.200.0.255");
		for (File log : new File[] { PICOPIX_LOG, SCREENEO_LOG }) {
			// Polls each log up to 100 times at 100 ms, about 10 s per program, until lines()
			// keeps a line; if none comes, the set-up goes on without failing.
			for (int wait = 0; wait < 100 && lines(log).isEmpty(); wait++) {
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopProjectors() throws Exception {
		for (Process projector : projectors) {
			// destroy() only asks each process to end and does not wait for it, so the network
			// goes down straight after.
			projector.destroy();
		}
		shell("bash", "stubs/projector/network.sh", "down");
	}

	@Before
	public void start() throws Exception {
		// setup() takes the activity through create, start, post-create, resume and visible.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		Screen.idle(100);
		// The result of waitFor is not checked, so Progress still busy after 10 s does not fail
		// the set-up.
		Screen.waitFor(() -> !Progress.isBusy(), 10000);
	}

	@After
	public void release() throws Exception {
		// App is reached through static calls, so a device connected in one test would otherwise
		// still be set in the next; the same wait as in start() follows before Phone.release.
		App.setDevice(null);
		Screen.idle(100);
		Screen.waitFor(() -> !Progress.isBusy(), 10000);
		Phone.release(RuntimeEnvironment.getApplication());
	}

	@Test
	public void bothKindsAreListedWithTheirIcons() throws Exception {
		// The rows come in the order the expected text gives, so row 0 below is the first
		// projector and row 1 the second.
		assertEquals("Title: Devices\nScreen: [PicoPix, 10.200.0.2, Screeneo, 10.200.0.3]\nDrawer: [Devices, About]", Screen.describe(main));
		ListView list = (ListView) main.findViewById(R.id.Content).findViewById(R.id.List);
		assertEquals(R.drawable.ic_pixopix, icon(list.getChildAt(0)));
		assertEquals(R.drawable.ic_screeneo, icon(list.getChildAt(1)));
	}

	@Test
	public void picopixConnectsAndLosingWifiDropsIt() throws Exception {
		Person.act(main, "tap:PicoPix");
		assertTrue(App.getDevice() instanceof PicopixDevice);
		assertTrue(Screen.describe(main).endsWith("Drawer: [Trackpad, Local media, Media servers, Projector settings, Devices, About]"));

		Person.act(main, "wifi-off");
		assertNull(App.getDevice());
	}

	@Test
	public void picopixTrackpadSendsInputPackets() throws Exception {
		Person.act(main, "tap:PicoPix");
		Person.act(main, "tap:Trackpad");
		// Counted after connecting and opening the trackpad, so packets(before) holds only what
		// the actions below send; it must be a size of lines() output, because packets() indexes
		// that filtered list.
		int before = lines(PICOPIX_LOG).size();
		Person.act(main, "touch");
		Person.act(main, "drag");
		Person.act(main, "scroll");
		Person.act(main, "hscroll");
		Person.act(main, "tap:Home");
		// Only an ACTION_UP is dispatched, yet the expected packet for it holds both a press and a
		// release.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		// touch accounts for the first two packets, a move and a click, so the six actions give
		// seven packets.
		Screen.idle(500);

		// a move and a tap click, a longer move and no click, arrow keys for the scrolls, Home's
		// and A's scan codes
		assertEquals("[capability 2, 3 events (2,0,0) (2,1,0) (0,0,0), capability 2, 4 events (1,272,1) (0,0,0) (1,272,0) (0,0,0), "
				+ "capability 2, 3 events (2,0,110) (2,1,59) (0,0,0), capability 3, 4 events (1,103,1) (0,0,0) (1,103,0) (0,0,0), "
				+ "capability 3, 4 events (1,106,1) (0,0,0) (1,106,0) (0,0,0), capability 1, 4 events (1,102,1) (0,0,0) (1,102,0) (0,0,0), "
				+ "capability 1, 4 events (1,30,1) (0,0,0) (1,30,0) (0,0,0)]", packets(before).toString());
	}

	@Test
	public void picopixSettingsSendTheirKeys() throws Exception {
		Person.act(main, "tap:PicoPix");
		Person.act(main, "tap:Projector settings");
		// made again, as after a change of the phone's language
		main = controller.recreate().get();
		Screen.idle(500);
		// The four entries must survive the recreation, in this order, before any is tapped.
		assertEquals("[Aspect ratio, Power mode, Wall colour, Smart settings]", Screen.texts(main.findViewById(R.id.Content)).toString());
		int before = lines(PICOPIX_LOG).size();
		// Tapped in the order of the expected packets, one packet per tap.
		for (String setting : new String[] { "Aspect ratio", "Power mode", "Wall colour", "Smart settings" }) {
			Person.act(main, "tap:" + setting);
		}
		assertEquals("[capability 4, 4 events (1,527,1) (0,0,0) (1,527,0) (0,0,0), capability 4, 4 events (1,528,1) (0,0,0) (1,528,0) (0,0,0), "
				+ "capability 4, 4 events (1,526,1) (0,0,0) (1,526,0) (0,0,0), capability 4, 4 events (1,529,1) (0,0,0) (1,529,0) (0,0,0)]",
				packets(before).toString());
	}

	@Test
	public void screeneoRemoteControlSendsMappedKeys() throws Exception {
		Person.act(main, "tap:Screeneo");
		Person.act(main, "tap:Remote control");
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// The remote control is spread over two pages, and the page indicator must be visible.
		assertEquals(2, pager.getAdapter().getCount());
		assertTrue(main.findViewById(R.id.Indicator).isShown());

		int before = lines(SCREENEO_LOG).size();
		Person.act(main, "tap:OK");
		Person.act(main, "tap:Red");
		Person.act(main, "tap:Vol+");
		Person.act(main, "longtap:Mute");
		// Four actions give six messages, so at least one of them sends more than one; the list
		// keeps the order of sending.
		assertEquals("[message K=285,0,0, message K=23,0,0, message K=285,0,0, message K=279,0,0, message K=24,0,0, message K=284,0,0]",
				lines(SCREENEO_LOG).subList(before, lines(SCREENEO_LOG).size()).toString());
	}

	@Test
	public void screeneoStandbyAsksThenSendsPowerAndDrops() throws Exception {
		Person.act(main, "tap:Screeneo");
		Person.act(main, "tap:Standby");
		// The dialog must appear before anything is sent; before is taken after it, so only the
		// effects of Yes are compared.
		assertTrue(Screen.describe(main).contains("Dialog: [Standby, Switch the projector to standby?, Yes, No]"));
		int before = lines(SCREENEO_LOG).size();
		Person.act(main, "tap:Yes");
		assertNull(App.getDevice());
		assertTrue(Screen.describe(main).startsWith("Title: Devices"));
		// Yes sends one message, after which the program logs the connection as closed.
		assertEquals("[message K=26,0,0, disconnected]", lines(SCREENEO_LOG).subList(before, lines(SCREENEO_LOG).size()).toString());
	}

	private static int icon(View row) {
		// getCreatedFromResId gives the resource id Robolectric recorded when the drawable was
		// loaded, which lets the row's icon be compared with R.drawable values.
		return shadowOf(((ImageView) row.findViewById(R.id.Image)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Reads PICOPIX_LOG only; the replaceFirst drops each packet's running number, which keeps
	 * growing over the tests because the program is started once per class.
	 */
	private static List<String> packets(int from) throws Exception {
		List<String> packets = new ArrayList<String>();
		for (String line : lines(PICOPIX_LOG).subList(from, lines(PICOPIX_LOG).size())) {
			packets.add(line.replaceFirst("packet \\d+: ", ""));
		}
		return packets;
	}

	private static List<String> lines(File log) throws Exception {
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(log.toPath())) {
			// Every other line, including standard error that projector() merges into the log, is
			// dropped.
			if (line.startsWith("packet") || line.startsWith("message") || line.startsWith("disconnected") || line.contains(" answers ")) {
				lines.add(line);
			}
		}
		return lines;
	}

	private static Process projector(String namespace, String kind, File log) throws Exception {
		// Runs the tests' own java binary and class path, so projector.Projector comes from the
		// test class path, inside the named namespace through ip netns exec; the log file is
		// truncated when the process starts.
		return new ProcessBuilder("ip", "netns", "exec", namespace, System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "projector.Projector", kind).redirectErrorStream(true).redirectOutput(log).start();
	}

	private static void shell(String... command) throws Exception {
		// inheritIO sends the script's output to the test console; the call waits for the script
		// but ignores its exit status.
		new ProcessBuilder(command).inheritIO().start().waitFor();
	}
}
