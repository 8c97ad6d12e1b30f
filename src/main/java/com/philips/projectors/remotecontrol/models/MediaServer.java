/*
 * Wraps a discovered UPnP server device. It takes the friendly name and first icon at
 * construction, and it compares the device's UDN with the app's own media server to tell local
 * from remote.
 */
package com.philips.projectors.remotecontrol.models;

import com.peldelio.framework.Model;
import com.philips.projectors.remotecontrol.App;

import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.RemoteDevice;

public class MediaServer extends Model {
    @Name
    public String name;
    @Key
    transient public Device dlnaDevice;
    public String image;

    //
    // Constructor
    //

    public MediaServer(Device dlnaDevice) {
        this.dlnaDevice = dlnaDevice;
        this.name = dlnaDevice.getDetails().getFriendlyName();

        Icon[] icons = dlnaDevice.getIcons();
        if (icons != null && icons.length > 0) {
            // Only the first icon is used. The cast assumes a RemoteDevice whenever icons exist,
            // and the icon URI is passed through that device's normalizeURI.
            this.image = ((RemoteDevice) dlnaDevice).normalizeURI(icons[0].getUri()).toString();
        }
    }

    public boolean isLocal() {
        return isLocal(dlnaDevice);
    }

    public static boolean isLocal(Device device) {
        return device.getIdentity().getUdn().equals(App.getMediaServer().udn);
    }
}
