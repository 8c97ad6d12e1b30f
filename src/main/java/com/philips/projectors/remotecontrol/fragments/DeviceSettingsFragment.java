/*
 * Lists the projector's settings menus and, on a tap, sends the matching soft key to the device
 * held by App.getDevice(). onCreateView rebuilds four NavigationItems, binds them to the list
 * through a ModelsAdapter that shows each item's name and icon, and sets a click listener that
 * maps the tapped item's id to one key code. The list is an instance field shared by the adapter
 * and the listener, so both see the same entries in the same order.
 */
package com.philips.projectors.remotecontrol.fragments;

import android.view.View;
import android.widget.AdapterView;

import com.peldelio.framework.Fragment;
import com.peldelio.framework.Models;
import com.peldelio.framework.ModelsAdapter;
import com.peldelio.framework.Tracking;
import com.peldelio.framework.UiQuery;
import com.philips.projectors.models.Device;
import com.philips.projectors.remotecontrol.App;
import com.philips.projectors.remotecontrol.MainActivity;
import com.philips.projectors.remotecontrol.models.NavigationItem;
import com.sesame.picopix.R;

public class DeviceSettingsFragment extends Fragment<MainActivity> implements Tracking.Trackable{
	/**
	 * Rows shown by the list; the adapter and the click listener both read this same list, so a
	 * clicked position always indexes the row that was drawn there.
	 */
	private Models<NavigationItem> navigationItems = new Models<NavigationItem>();
	
	public DeviceSettingsFragment(){
		setLayoutId(R.layout.devicesettings);					
		setTitle(App.getInstance().getString(R.string.DeviceSettings_Title));
		
	}
	
	@Override
    public String getTrackingKey(){
	    return "Projector Settings";
    }

	@Override
	protected void onCreateView(){
		// These ids, not list positions, pick the soft key below; a new or reordered entry needs a
		// matching case. A view made again for this retained instance starts from an empty list.
		navigationItems.clear();
		navigationItems.add(new NavigationItem(0, getString(R.string.DeviceSettings_AspectRatio), R.drawable.ic_aspectratio));
		navigationItems.add(new NavigationItem(1, getString(R.string.DeviceSettings_PowerMode), R.drawable.ic_powermode));
		navigationItems.add(new NavigationItem(2, getString(R.string.DeviceSettings_Wallcolor), R.drawable.ic_wallcolor));
		navigationItems.add(new NavigationItem(3, getString(R.string.DeviceSettings_SmartSettings), R.drawable.ic_smartsettings));
		
		ui.id(R.id.List).adapter(new ModelsAdapter<NavigationItem>(getActivity(), R.layout.devicesettings_list_item, 0, navigationItems){
			@Override
			protected void fillView(int position, NavigationItem model, View view, UiQuery ui){
				ui.id(R.id.Text).text(model.name);
				ui.id(R.id.Image).image(model.image);
			}
		});
		ui.id(R.id.List).itemClicked(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id){
				// soft key codes that open the matching settings menu on the projector
				switch(navigationItems.get(position).id){
				// An id with no case sends nothing. For example, tapping the third row gives
				// position 2, whose item has id 2, so KEYCODE_WALLCOLOR is posted.
				case 0:
					App.getDevice().postSoftKey(Device.KEYCODE_TV_ZOOM_MODE, false, false);
					break;
				case 1:
					App.getDevice().postSoftKey(Device.KEYCODE_POWERMODE, false, false);
					break;
				case 2:
					App.getDevice().postSoftKey(Device.KEYCODE_WALLCOLOR, false, false);
					break;
				case 3:
					App.getDevice().postSoftKey(Device.KEYCODE_SMART, false, false);
					break;
				}
			}
		});
	}
}
