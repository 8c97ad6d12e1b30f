/*
 * UPnP service whose configuration is an anonymous subclass with no overrides, so it behaves as
 * the default AndroidUpnpServiceConfiguration for the given WifiManager.
 */
package com.philips.projectors.remotecontrol;

import android.net.wifi.WifiManager;

import org.teleal.cling.android.AndroidUpnpServiceConfiguration;
import org.teleal.cling.android.AndroidUpnpServiceImpl;

public class UPNPService extends AndroidUpnpServiceImpl {

	@Override
	protected AndroidUpnpServiceConfiguration createConfiguration(WifiManager wifiManager) {
		
		return new AndroidUpnpServiceConfiguration(wifiManager) {
		};
	}
}
