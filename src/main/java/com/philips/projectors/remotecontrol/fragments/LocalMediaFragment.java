/*
 * Browses media from this device's own UPnP media server. The constructor picks the first registry
 * device that MediaServer.isLocal accepts; title and subtitle follow the open folder, with id "0"
 * treated as the root, and onResume refreshes the server's content and reloads the current folder.
 */
package com.philips.projectors.remotecontrol.fragments;

import com.philips.projectors.remotecontrol.App;
import com.philips.projectors.remotecontrol.models.MediaServer;
import com.sesame.picopix.R;

import org.apache.commons.lang3.StringUtils;
import org.jupnp.model.meta.Device;

public class LocalMediaFragment extends MediaBrowserFragment{
	public LocalMediaFragment(){
		for(Device upnpDevice : App.getUpnpService().getRegistry().getDevices()){
			if(MediaServer.isLocal(upnpDevice)){
				setMediaServer(new MediaServer(upnpDevice));
				break;
			}
		}
	}

	@Override
	protected String getTitle(){
		// At the root or before a folder is set, the title is the section name; inside a subfolder
		// the folder name becomes the title and the section name moves to the subtitle.
		return folder != null && !StringUtils.equals(folder.id, "0") ? folder.name : App.getInstance().getString(R.string.LocalMedia_Title);
	}

	@Override
	protected String getSubtitle(){
		return folder != null && !StringUtils.equals(folder.id, "0") ? App.getInstance().getString(R.string.LocalMedia_Title) : null;
	}

	@Override
	public void onResume(){
		// null when the app's own media server could not start
		if(App.getMediaServer() != null){
			App.getMediaServer().refreshContent();
		}
		super.onResume();
		if(folder != null){
			// Drops the children cached before the content refresh, then sets the same folder
			// again.
			folder.childs = null;
			setFolder(folder);
		}
	}
}
