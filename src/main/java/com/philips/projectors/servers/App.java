/*
 * Application class that starts DeviceService right after the base framework's onCreate setup.
 */
package com.philips.projectors.servers;

import android.content.Intent;

public class App extends com.peldelio.framework.App {

    @Override
    public void onCreate() {
        super.onCreate();

        startService(new Intent(this, DeviceService.class));
    }
}
