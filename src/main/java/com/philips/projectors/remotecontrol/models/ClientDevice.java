/*
 * Extends Device with a lazily found UPnP renderer and two abstract capability flags.
 * getDLNADevice returns the cached match and runs findDLNADevice only while the cache is null, so
 * a renderer that has not been discovered yet is searched for again on every call.
 */
package com.philips.projectors.remotecontrol.models;

import com.philips.projectors.models.Device;
import com.philips.projectors.remotecontrol.App;

import org.apache.commons.lang3.StringUtils;
import org.jupnp.model.meta.RemoteDeviceIdentity;

public abstract class ClientDevice extends Device {
    public transient org.jupnp.model.meta.Device dlnaDevice;

    //
    // Constructor
    //

    public ClientDevice(final String address, final String name) {
        super(address, name);
    }

    public org.jupnp.model.meta.Device getDLNADevice() {
        if (dlnaDevice == null) {
            findDLNADevice();
        }

        return dlnaDevice;
    }

    public void findDLNADevice() {
        // Cleared first so that a scan with no match leaves null, not an earlier match.
        dlnaDevice = null;

        for (org.jupnp.model.meta.Device dlnaDevice : App.getUpnpService().getRegistry().getDevices()) {
            if (!StringUtils.equals(dlnaDevice.getType().getType(), "MediaRenderer")) {
                continue;
            }

            // Matching is by host alone: the renderer's descriptor URL host must equal address
            // exactly, and the first such registry entry wins.
            if (StringUtils.equals(address,
                    ((RemoteDeviceIdentity) dlnaDevice.getIdentity()).getDescriptorURL().getHost())) {
                this.dlnaDevice = dlnaDevice;
                break;
            }
        }
    }

    //
    // Interface methods
    //

    public abstract boolean hasDeviceSettings();

    public abstract boolean hasSearch();
}
