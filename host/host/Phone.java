/*
 * The phone's part of a start or test under Robolectric (Robolectric is the phone): Wi-Fi on
 * 127.0.0.1, the UPNPService that bindService hands to the app, the phone's media library, and
 * the release of what one run started.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.philips.projectors.remotecontrol.UPNPService;

import java.net.InetAddress;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

public class Phone {

	private static ServiceController<UPNPService> upnpService;

	/**
	 * Runs before the app's own onCreate, which binds the UPnP service at once.
	 */
	public static void prepare(Application app) throws Exception {
		prepareNetwork(app);

		Robolectric.setupContentProvider(MediaLibrary.class, "media");

		upnpService = Robolectric.buildService(UPNPService.class).create();
		ComponentName name = new ComponentName(app, UPNPService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, UPNPService.class), name,
				upnpService.get().onBind(null));
	}

	/**
	 * Wi-Fi connected, with the address 127.0.0.1.
	 */
	public static void prepareNetwork(Application app) throws Exception {
		// no probe may leave this machine
		if (System.getProperty("discovery.address") == null) {
			System.setProperty("discovery.address", "127.0.0.1");
		}

		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
		setWifi(app, true);
	}

	public static void setWifi(Application app, boolean connected) {
		ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivityManager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/**
	 * Ends the UPnP service, as the phone does when the app goes, and tells the app so.
	 */
	public static void release(Application app) {
		if (upnpService != null) {
			upnpService.destroy();
			upnpService = null;
		}
		for (ServiceConnection connection : new ArrayList<ServiceConnection>(shadowOf(app).getBoundServiceConnections())) {
			connection.onServiceDisconnected(new ComponentName(app, UPNPService.class));
		}
		MediaLibrary.clear();
	}
}
