/*
 * Runs the device-side service under Robolectric with the servers package's App as application,
 * then talks to it over the network. probe() sends a discovery request and collects the answers. A
 * WebSocket client sends event lines, whose results are read back from the PhoneDevice log tag and
 * from the activities started. start() expects DeviceService to have been started after
 * Phone.prepareNetwork and builds it from that intent; stop() destroys it after each test.
 */
package com.philips.projectors.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.philips.projectors.clients.DiscoveryClient;
import com.philips.projectors.remotecontrol.interfaces.WebSocketInterface;

import host.Phone;
import host.Screen;

import java.net.URI;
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
 * D1 to D3: the device program's start, its discovery answer and the events it takes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class DeviceProgramTest {

	private Application app;
	private ServiceController<DeviceService> service;

	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Phone.prepareNetwork(app);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(DeviceService.class.getName(), started.getComponent().getClassName());
		// Only create() is driven, not a start command.
		service = Robolectric.buildService(DeviceService.class, started).create();
	}

	@After
	public void stop() {
		// Destroying the service after each test lets the next test build a fresh one.
		service.destroy();
	}

	@Test
	public void answersItsOwnDiscoveryRequestOnly() throws Exception {
		// The answer names port 8889, the port the WebSocket test connects to.
		assertEquals("[device=PPX4935&name=robolectric&port=8889]", probe("PICOPIX?").toString());
		assertEquals("[]", probe("SCREENEO?").toString());
	}

	@Test
	public void handsEveryEventToTheDevice() throws Exception {
		WebSocketInterface client = new WebSocketInterface(new URI("ws://127.0.0.1:8889"));
		assertTrue(client.connectBlocking());
		client.send("K=3,0,1\n");
		// This line carries two events split at ';', so the four sends give five log entries.
		client.send("T=0,2,5,5,8,9,50,60;S=1,2,30,300\n");
		client.send("G=weather\n");
		client.send("Y=cats\n");
		client.closeBlocking();
		// The log is read only after the close and a 200 ms pause.
		Screen.idle(200);

		List<String> events = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PhoneDevice")) {
			events.add(item.msg);
		}
		assertEquals("[postSoftKey: keyCode=3, capsLock=false, longPress=true, "
				+ "postTouchEvent: touchEvent=0, touchZoneCoordinates=2, touchZoneWidth=50, touchZoneHeight=60, "
				+ "postScrollEvent: scrollOrientation=1, scrollEvent=2, scrollLength=30, scrollZoneLength=300, "
				+ "searchGoogleEvent: text=weather, searchYouTubeEvent: text=cats]", events.toString());

		// the newest first
		Intent youTube = shadowOf(app).getNextStartedActivity();
		assertEquals("android.intent.action.SEARCH", youTube.getAction());
		assertEquals("com.google.android.youtube", youTube.getPackage());
		assertEquals("cats", youTube.getStringExtra("query"));
		// The web search from the G= line comes second, as the older of the two.
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals("android.intent.action.WEB_SEARCH", web.getAction());
		assertEquals("weather", web.getStringExtra("query"));
	}

	private static List<String> probe(String request) throws Exception {
		final List<String> answers = new ArrayList<String>();
		// answers is final so the anonymous subclass can add to it; it is read once run() returns.
		new DiscoveryClient(DeviceDiscoveryServer.DISCOVERY_PORT, request.getBytes()) {
			@Override
			protected void onPacketReceived(String address, byte[] data) {
				answers.add(new String(data));
			}
		}.run();
		return answers;
	}
}
