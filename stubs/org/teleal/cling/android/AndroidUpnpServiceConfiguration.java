/*
 * Stand-in for the Android glue of the Cling UPnP library, which no registry serves: a jUPnP
 * configuration that binds to the phone's Wi-Fi address alone.
 */
package org.teleal.cling.android;

import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;

public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {

	private final WifiManager wifiManager;

	public AndroidUpnpServiceConfiguration(WifiManager wifiManager) {
		// Random stream and response ports; the runtime check refuses a JVM with Android classes.
		super(0, 0, false);
		this.wifiManager = wifiManager;
	}

	@Override
	protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
		final InetAddress wifiAddress = getWifiAddress();

		return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
			@Override
			protected boolean isUsableNetworkInterface(NetworkInterface networkInterface) throws Exception {
				return Collections.list(networkInterface.getInetAddresses()).contains(wifiAddress);
			}

			@Override
			protected boolean isUsableAddress(NetworkInterface networkInterface, InetAddress address) {
				return address.equals(wifiAddress);
			}
		};
	}

	private InetAddress getWifiAddress() {
		int ip = wifiManager.getConnectionInfo().getIpAddress();
		try {
			return InetAddress.getByAddress(new byte[] { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24) });
		} catch (UnknownHostException e) {
			throw new IllegalStateException(e);
		}
	}
}
