/*
 * Android service that, on creation, connects a Device, serves it over a WebSocket on port 8889
 * and starts a discovery server that is given that port and the two discovery IDs; on destruction
 * it undoes these steps. Subclasses supply the device and the IDs through the protected setters,
 * which must have run before onCreate reaches its try block.
 */
package com.philips.projectors.servers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.peldelio.framework.Exceptions;
import com.peldelio.framework.Log;
import com.peldelio.framework.LogSource;
import com.philips.projectors.models.Device;

public abstract class GenericDeviceService extends Service implements LogSource {

    public static final int PORT = 8889;

    private Device device;

    private String discoveryRequestID;
    private String discoveryResponseID;

    private WebSocketServer server;
    private DeviceDiscoveryServer discoveryServer;

    @Override
    public String getLogSourceName() {
        return getClass().getSimpleName();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.debug(this, "Bind");

        // Returning null means clients cannot bind, so the service is only used through
        // startService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.debug(this, "Create");

        // Start websocket server
        try {
            // The device is connected before the WebSocket server starts, so no event is forwarded
            // to an unconnected device; a failure in any step skips the steps after it.
            device.connect();
            server = new WebSocketServer(device, PORT);
            server.start();

            discoveryServer = new DeviceDiscoveryServer(discoveryRequestID, discoveryResponseID, PORT);
            discoveryServer.start();
        } catch (Exception ex) {
            Exceptions.handle(ex);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.debug(this, "Destroy");

        // Stop websocket server
        try {
            server.stop();
            device.disconnect();
        } catch (Exception ex) {
            Exceptions.handle(ex);
        }

        // This has its own try, so the discovery server is still interrupted when stopping the
        // WebSocket server or disconnecting throws.
        try {
            discoveryServer.interrupt();
        } catch (Exception ex) {
            Exceptions.handle(ex);
        }
    }

    protected void setDevice(Device device) {
        this.device = device;
    }

    protected void setDiscoveryRequestID(String discoveryRequestID) {
        this.discoveryRequestID = discoveryRequestID;
    }

    protected void setDiscoveryResponseID(String discoveryResponseID) {
        this.discoveryResponseID = discoveryResponseID;
    }
}
