package com.philips.projectors.servers;

import android.os.Build;

import com.peldelio.framework.AndroidUtils;
import com.philips.projectors.models.GenericDevice;

/**
 * Serves this phone as a PPX4935: it answers "PICOPIX?" and takes its events over WebSocket.
 */
public class DeviceService extends GenericDeviceService {

    @Override
    public void onCreate() {
        setDevice(new PhoneDevice(AndroidUtils.getLocalIpAddress().getHostAddress(), Build.MODEL));
        setDiscoveryRequestID("PICOPIX?");
        setDiscoveryResponseID("PPX4935");

        super.onCreate();
    }

    /**
     * This phone, as the device that the events reach.
     */
    static class PhoneDevice extends GenericDevice {

        PhoneDevice(String address, String name) {
            super(address, name);
        }
    }
}
