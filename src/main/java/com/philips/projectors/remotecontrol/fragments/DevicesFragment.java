/*
 * Finds projectors on the local network and lets the user pick the one the app controls. onLoad
 * runs two discovery rounds through DiscoveryClient on port 8888, one per query string, parses
 * each reply into a ClientDevice, merges it into the static devices list and finally drops devices
 * that did not answer. The list is static, so it outlives the fragment and is shared by onLoad,
 * the adapter and the click listener; tapping a row makes that device App's current one and opens
 * the navigation drawer. Refreshing checks Wi-Fi first and hides the refresh action until
 * onUpdateView shows it again.
 */
package com.philips.projectors.remotecontrol.fragments;

import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.peldelio.framework.Dialogs;
import com.peldelio.framework.Exceptions;
import com.peldelio.framework.Fragment;
import com.peldelio.framework.Log;
import com.peldelio.framework.Models;
import com.peldelio.framework.ModelsAdapter;
import com.peldelio.framework.Tracking;
import com.peldelio.framework.UiQuery;
import com.peldelio.framework.loaders.SimpleLoaderCallback;
import com.philips.projectors.clients.DiscoveryClient;
import com.philips.projectors.remotecontrol.App;
import com.philips.projectors.remotecontrol.MainActivity;
import com.philips.projectors.remotecontrol.models.ClientDevice;
import com.philips.projectors.remotecontrol.models.PPX4935Device;
import com.philips.projectors.remotecontrol.models.PicopixDevice;
import com.philips.projectors.remotecontrol.models.ScreeneoDevice;
import com.sesame.picopix.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DevicesFragment extends Fragment<MainActivity> implements SimpleLoaderCallback, Tracking.Trackable{
	/**
	 * Shared by every instance; entries are looked up by address through getById when replies
	 * arrive.
	 */
	private static Models<ClientDevice> devices = new Models<ClientDevice>(ClientDevice.class);

	public DevicesFragment(){
		setLayoutId(R.layout.devices);
		setTitle(App.getInstance().getString(R.string.Devices_Title));
		setOptionsMenu(R.menu.devices);
		setFullscreenInitialProgress(false);
	}
	
	@Override
    public String getTrackingKey(){
	    return "Projector selection";
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean ret = true;

		switch(item.getItemId()){
		case R.id.action_refresh:
			setForceRefreshView(true);
			refreshView();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	/**
	 * Parses a query-string style reply into key to values, keeping key order and every repeated
	 * value. For example "name=Room%201&port=5000&flag" gives name to ["Room 1"], port to ["5000"]
	 * and flag to [null]. A pair with no "=" or starting with "=" keeps the whole pair, undecoded,
	 * as its key with a null value, and "key=" also stores null.
	 */
	private static Map<String, List<String>> splitMessage(final String message) throws UnsupportedEncodingException{
		final Map<String, List<String>> queryPairs = new LinkedHashMap<String, List<String>>();
		final String[] pairs = message.split("&");
		for(final String pair : pairs){
			final int idx = pair.indexOf("=");
			final String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
			if(!queryPairs.containsKey(key)){
				queryPairs.put(key, new LinkedList<String>());
			}
			final String value = idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1),
					"UTF-8") : null;
					queryPairs.get(key).add(value);
		}
		return queryPairs;
	}
	
	@Override
    public void onLoad() throws Exception{
		// Starts as a copy of all known devices; each device that answers is removed from it, so
		// whatever is left after both rounds is removed from devices at the end.
		final Models<ClientDevice> missingDevices = new Models<ClientDevice>();
		missingDevices.addAll(devices);
			
		// Picopix Discovery
		try{
			final DiscoveryClient discoveryClient = new DiscoveryClient(8888, "PICOPIX?".getBytes()){
				@Override
				protected void onPacketReceived(String hostAddress, byte[] data){
					Log.debug(DevicesFragment.this, "Discovery.added", "HostAddress=%s, Message=%s", hostAddress, new String(data).trim());
					try{
						// The reply is trimmed and the query text removed before parsing. A reply
						// without "device", "name" or "port" makes message.get return null and the
						// following get(0) throw, and a non-numeric port fails parseInt; either is
						// caught below and logged, so only that reply is skipped.
						final Map<String, List<String>> message = splitMessage(new String(data).trim().replace("PICOPIX?", ""));
						ClientDevice foundDevice;
						// Any device value other than PPX4935, compared ignoring case, becomes a
						// PicopixDevice.
						if(StringUtils.equalsIgnoreCase(message.get("device").get(0), "PPX4935")){
							foundDevice = new PPX4935Device(hostAddress, message.get("name").get(0));
						}else{
							foundDevice = new PicopixDevice(hostAddress, message.get("name").get(0));
						}
						foundDevice.remoteControlPort = Integer.parseInt(message.get("port").get(0));
						ClientDevice existingDevice = devices.getById(foundDevice.address);
						// A known address that still reports the same name keeps the existing
						// object; otherwise the new object is added and the whole list re-sorted
						// by name.
						if(existingDevice != null && StringUtils.equals(existingDevice.name, foundDevice.name)){
							foundDevice = existingDevice;
						}else{
							devices.add(foundDevice);
							devices.sortBy("name", Models.SortOrder.Asc);
						}
						missingDevices.remove(foundDevice);
					}catch(Exception e){
						Log.exception(DevicesFragment.this, "Discovery", e);
					}
				}
			};
			// The Screeneo round starts only after this call returns, and an IOException in one
			// round is logged without stopping the other.
			discoveryClient.run();
		}catch(IOException e){
			Log.exception(this, "Discovery", e);
		}
		
		// Screeneo Discovery
		try{
			final DiscoveryClient discoveryClient = new DiscoveryClient(8888, "SCREENEO?".getBytes()){
				@Override
				protected void onPacketReceived(String hostAddress, byte[] data){
					Log.debug(DevicesFragment.this, "Discovery.added", "HostAddress=%s, Message=%s", hostAddress, new String(data).trim());
					try{
						final Map<String, List<String>> message = splitMessage(new String(data).trim().replace("SCREENEO?", ""));
						ClientDevice foundDevice = new ScreeneoDevice(hostAddress, message.get("name").get(0));
						foundDevice.remoteControlPort = Integer.parseInt(message.get("port").get(0));
						ClientDevice existingDevice = devices.getById(foundDevice.address);
						if(existingDevice != null && StringUtils.equals(existingDevice.name, foundDevice.name)){
							foundDevice = existingDevice;
						}else{
							devices.add(foundDevice);
							devices.sortBy("name", Models.SortOrder.Asc);
						}
						missingDevices.remove(foundDevice);
					}catch(Exception e){
						Log.exception(DevicesFragment.this, "Discovery", e);
					}
				}
			};
			discoveryClient.run();
		}catch(IOException e){
			Log.exception(this, "Discovery", e);
		}
		
		Log.debug(this, "Discovery.finished");
		// Devices that answered neither query are dropped; if both rounds failed, every previously
		// known device is removed.
		devices.removeAll(missingDevices);
    }

	@Override
	protected void onCreateView(){
		ui.id(R.id.List).itemClicked(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id){
				try{
					// The position indexes the static list directly, matching the order the
					// adapter draws; any failure here goes to Exceptions.handle instead of
					// escaping the click.
					App.setDevice(devices.get(position));
					getFragmentActivity().getFragment(NavigationFragment.class, "NavigationFragment").openDrawer();
					App.getTracking().trackEvent("Devices", "Select", App.getDevice().name, null);
				}catch(Exception e){
					Exceptions.handle(e);
				}
			}
		});
		ui.id(R.id.List).adapter(new ModelsAdapter<ClientDevice>(getActivity(), R.layout.devices_list_item, R.layout.emptyitem, devices){
			@Override
			protected void fillView(int position, ClientDevice model, View view, UiQuery ui){
				ui.id(R.id.Text).text(model.name);
				ui.id(R.id.Address).text(model.address);
				if(model instanceof PicopixDevice){
					ui.id(R.id.Image).image(R.drawable.ic_pixopix);
				}else if(model instanceof PPX4935Device){
					ui.id(R.id.Image).image(R.drawable.ic_pixopix);
				}else if(model instanceof ScreeneoDevice){
					ui.id(R.id.Image).image(R.drawable.ic_screeneo);
				}
				// The DLNA marker is shown only when the device has an associated DLNA device, and
				// hidden otherwise.
				if(model.getDLNADevice() != null){
					ui.id(R.id.DLNA).visible();
				}else{
					ui.id(R.id.DLNA).gone();
				}
			}
			@Override
			public String getEmptyText(){
				return DevicesFragment.this.getString(R.string.Devices_List_Empty);
			}
		});
	}

	@Override
	protected void onRefreshView(boolean isInitialRefreshView){
		// Without Wi-Fi only a dialog is shown and the menu is left as it is; with Wi-Fi the
		// refresh action is hidden, once the menu exists, until onUpdateView shows it again.
		if(!getFragmentActivity().wifiReceiver.isWifiConnected()){
			Dialogs.show(getFragmentActivity(), getString(R.string.NoWifiDialog_Title), getString(R.string.NoWifiDialog_Text),
	    			getString(R.string.Dialog_Button_OK), null, null, null);
		}else if(getOptionsMenu() != null){
			getOptionsMenu().findItem(R.id.action_refresh).setVisible(false);
		}
	}
	
	@Override
	protected void onShowView(){
		// Marks the view for a forced refresh each time it is shown, so returning to this screen
		// reruns discovery.
		setForceRefreshView(true);
	}

	@Override
	public void onUpdateView(){
		getOptionsMenu().findItem(R.id.action_refresh).setVisible(true);
	}
}
