/*
 * Lists the UPnP media servers found on the network and opens a browser for the one the user
 * picks. While the fragment is started, a registry listener refreshes the list each time a
 * matching device appears or disappears. Each refresh rebuilds the list from every registry device
 * that isValidDevice accepts, sorted by name. The refresh menu action clears remote devices and
 * starts a new search.
 */
package com.philips.projectors.remotecontrol.fragments;

import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.peldelio.framework.Fragment;
import com.peldelio.framework.Log;
import com.peldelio.framework.Models;
import com.peldelio.framework.ModelsAdapter;
import com.peldelio.framework.Tracking;
import com.peldelio.framework.UiQuery;
import com.philips.projectors.remotecontrol.App;
import com.philips.projectors.remotecontrol.models.MediaServer;
import com.sesame.picopix.R;

import org.apache.commons.lang3.StringUtils;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

public class MediaServerFragment extends Fragment implements Tracking.Trackable {
	// Listener for MediaServer UPnP discovery
	public DefaultRegistryListener dlnaDevicesRegistryListener = new DefaultRegistryListener() {
		@Override
		public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
		}

		@Override
		public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {
		}

		@Override
		public void remoteDeviceAdded(Registry registry, RemoteDevice upnpDevice) {
			// The public field is read again here, so setting it to null stops the refreshes even
			// while this object is still registered.
			if (dlnaDevicesRegistryListener != null && isValidDevice(upnpDevice)) {
				Log.debug(MediaServerFragment.this, "Discovery.added", "%s/%s (%s)", upnpDevice.getDetails().getFriendlyName(), upnpDevice.getDisplayString(), upnpDevice.getType().getDisplayString());

				getFragmentActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshView();
					}
				});
			}
		}

		@Override
		public void remoteDeviceRemoved(Registry registry, RemoteDevice upnpDevice) {
			if (dlnaDevicesRegistryListener != null && isValidDevice(upnpDevice)) {
				Log.debug(MediaServerFragment.this, "Discovery.removed", "%s/%s (%s)", upnpDevice.getDetails().getFriendlyName(), upnpDevice.getDisplayString(), upnpDevice.getType().getDisplayString());

				getFragmentActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshView();
					}
				});
			}
		}
	};

	public MediaServerFragment() {
		setLayoutId(R.layout.mediaserver);
		setTitle(App.getInstance().getString(R.string.MediaServer_Title));
		setOptionsMenu(R.menu.mediaserver);
	}

	@Override
	public String getTrackingKey() {
		return "Media Servers";
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.action_refresh:
				// Removing every remote device before the new search lets refreshView empty the
				// list at once. Servers that answer come back one by one through
				// remoteDeviceAdded.
				App.getUpnpService().getRegistry().removeAllRemoteDevices();
				App.getUpnpService().getControlPoint().search();
				refreshView();
				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	protected void onCreateView() {
		// List OnClickHandler
		ui.id(R.id.List).itemClicked(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View itemView, int listPosition, long itemId) {
				MediaBrowserFragment mediaBrowserFragment = getFragmentActivity().addContentFragment(MediaBrowserFragment.class);
				// The chosen server is passed in after the browser fragment is added, and
				// setMediaServer also looks up its ContentDirectory service.
				mediaBrowserFragment.setMediaServer((MediaServer) ui.id(R.id.List).getModel(listPosition));
			}
		});

		// List View
		ui.id(R.id.List).adapter(new ModelsAdapter<MediaServer>(getActivity(), R.layout.mediaserver_list_item, 0, null) {
			@Override
			protected void fillView(int position, MediaServer model, View view, UiQuery ui) {
				ui.id(R.id.Text).text(model.name);
				// Shows the server's own image, with the generic media-server drawable as the
				// default.
				ui.id(R.id.Image).imageDefault(model.image, false, true, R.drawable.ic_mediaserver);
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Adding the listener here pairs with its removal in onStop, so the list follows discovery
		// only while the fragment is started.
		App.getUpnpService().getRegistry().addListener(dlnaDevicesRegistryListener);
	}

	@Override
	public void onStop() {
		super.onStop();
		// The listener stays set, so onStart adds it again when the fragment comes back.
		App.getUpnpService().getRegistry().removeListener(dlnaDevicesRegistryListener);
	}

	private static boolean isValidDevice(Device device) {
		// A device counts only when its type name is MediaServer (case-insensitive) and its model
		// name is not "Remote Control Local Server".
		return StringUtils.equalsIgnoreCase(device.getType().getType(), "MediaServer") &&
				!StringUtils.equalsIgnoreCase(device.getDetails().getModelDetails().getModelName(), "Remote Control Local Server");
	}

	@Override
	protected void onRefreshView(boolean isInitialRefreshView) {
		Models<MediaServer> mediaServers = new Models<MediaServer>(MediaServer.class);

		// The list is rebuilt from the registry each time, so devices that have gone drop out
		// without separate bookkeeping.
		for (Device upnpDevice : App.getUpnpService().getRegistry().getDevices()) {
			if (isValidDevice(upnpDevice)) {
				Log.debug(this, "Discovery.found", "%s/%s (%s)", upnpDevice.getDetails().getFriendlyName(), upnpDevice.getDisplayString(), upnpDevice.getType().getDisplayString());

				mediaServers.add(new MediaServer(upnpDevice));
			}
		}

		// Sorting ascending by the name property keeps the order the same across refreshes,
		// whatever order discovery found the servers in.
		mediaServers.sortBy("name", Models.SortOrder.Asc);
		ui.id(R.id.List).models(mediaServers);
	}
}
