/*
 * Lets the user walk the folder tree of one UPnP/DLNA media server and open playable items.
 * setMediaServer is called first; the first view refresh then builds a root folder with id "0" and
 * hands it to setFolder. setFolder either shows children that are already loaded or starts an
 * asynchronous ContentDirectory Browse, whose callback builds the child models on the UI thread
 * and then shows them. The list and the grid share one click handler and the same child models,
 * and only one of the two is visible at a time. Back moves up through each folder's parent link.
 */
package com.philips.projectors.remotecontrol.fragments;

import android.view.View;
import android.widget.AdapterView;

import com.androidquery.callback.BitmapAjaxCallback;
import com.peldelio.framework.Dialogs;
import com.peldelio.framework.Fragment;
import com.peldelio.framework.Log;
import com.peldelio.framework.Models;
import com.peldelio.framework.ModelsAdapter;
import com.peldelio.framework.Progress;
import com.peldelio.framework.UiQuery;
import com.philips.projectors.remotecontrol.App;
import com.philips.projectors.remotecontrol.MainActivity;
import com.philips.projectors.remotecontrol.models.Media;
import com.philips.projectors.remotecontrol.models.MediaAudio;
import com.philips.projectors.remotecontrol.models.MediaFolder;
import com.philips.projectors.remotecontrol.models.MediaImage;
import com.philips.projectors.remotecontrol.models.MediaServer;
import com.philips.projectors.remotecontrol.models.MediaVideo;
import com.sesame.picopix.R;

import org.apache.commons.lang3.StringUtils;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

public class MediaBrowserFragment extends Fragment<MainActivity> {
	/**
	 * Looked up once per server in setMediaServer and null when the device has no ContentDirectory
	 * service, which turns setFolder into a no-op for folders that are not loaded yet.
	 */
	private Service contentDirectoryService;
	protected MediaServer mediaServer;
	/**
	 * Folder on screen. It stays null until the root's first browse succeeds, and it is replaced
	 * only after the new folder's children are loaded.
	 */
	protected MediaFolder folder;

	public MediaBrowserFragment() {
		setLayoutId(R.layout.mediabrowser);
	}

	public void setMediaServer(MediaServer mediaServer) {
		this.mediaServer = mediaServer;
		contentDirectoryService = mediaServer.dlnaDevice.findService(new UDAServiceType("ContentDirectory"));
	}

	@Override
	protected String getTitle() {
		// The open folder's name comes first, then the server name, and the result is null when
		// neither is set.
		return (this.folder != null ? this.folder.name : (this.mediaServer != null ? this.mediaServer.name : null));
	}

	@Override
	protected String getSubtitle() {
		// The root folder (id "0") shows the generic media-server title as its subtitle, and any
		// deeper folder shows the server name; e.g. in "Music" on server "NAS" the subtitle is
		// "NAS".
		return (this.folder != null && !StringUtils.equals(this.folder.id, "0") && this.mediaServer != null ? this.mediaServer.name : App.getInstance().getString(R.string.MediaServer_Title));
	}

	@Override
	public boolean onBackPressed() {
		boolean handled;
		// A subfolder's parent already holds its children, so going back starts no browse. Only at
		// the root, where parent is null, does the default back handling run.
		if (this.folder != null && this.folder.parent != null) {
			setFolder(this.folder.parent);
			handled = true;
		} else
			handled = super.onBackPressed();
		return handled;
	}

	@Override
	protected void onCreateView() {
		// Lists OnClickHandler
		AdapterView.OnItemClickListener onClickHandler = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View itemView, int listPosition, long modelId) {
				// The list and the grid both use this handler, but the model is always read from
				// the list. Both adapters hold the same folder.childs, so a position points to the
				// same entry in either view.
				Media selectedMedia = (Media) ui.id(R.id.List).getModel(listPosition);

				if (selectedMedia instanceof MediaFolder)
					setFolder((MediaFolder) selectedMedia);
				else if (selectedMedia instanceof MediaImage || selectedMedia instanceof MediaVideo || selectedMedia instanceof MediaAudio) {
					// Playback needs a DLNA device on the connected projector. Without one, an
					// error dialog is shown and nothing opens.
					if (App.getDevice().getDLNADevice() == null)
						Dialogs.Error(getFragmentActivity(), getString(R.string.MediaBrowser_NoDLNA), null);
					else {
						MediaPlayerFragment mediaPlayerFragment = getFragmentActivity().addContentFragment(MediaPlayerFragment.class);
						mediaPlayerFragment.setMediaServer(mediaServer);
						// The player gets the full child list of the open folder along with the
						// chosen entry.
						mediaPlayerFragment.setMediaList(folder.childs);
						mediaPlayerFragment.setMedia(selectedMedia);
					}
				}
			}
		};

		// List View
		ui.id(R.id.List).itemClicked(onClickHandler);
		ui.id(R.id.List).adapter(new ModelsAdapter<Media>(getActivity(), R.layout.mediabrowser_list_item, 0, null) {
			@Override
			protected void fillView(int position, Media model, View view, UiQuery ui) {
				ui.id(R.id.Text).text(model.name);
				// This icon is used when there is no thumbnail or the download fails. Folders
				// named Videos, Music or Photos (case-insensitive) get the matching media icon and
				// other folders get the folder icon. Items get an icon by model class, and
				// anything else gets the generic icon.
				int defaultImage = R.drawable.ic_mediatype_other_list;

				String thumbnail = model.getThumbnail();

				if (model instanceof MediaFolder) {
					if (StringUtils.equalsIgnoreCase(model.name, "Videos"))
						defaultImage = R.drawable.ic_mediatype_video_list;
					else if (StringUtils.equalsIgnoreCase(model.name, "Music"))
						defaultImage = R.drawable.ic_mediatype_audio_list;
					else if (StringUtils.equalsIgnoreCase(model.name, "Photos"))
						defaultImage = R.drawable.ic_mediatype_image_list;
					else
						defaultImage = R.drawable.ic_mediatype_folder_list;
				} else if (model instanceof MediaImage)
					defaultImage = R.drawable.ic_mediatype_image_list;
				else if (model instanceof MediaVideo)
					defaultImage = R.drawable.ic_mediatype_video_list;
				else if (model instanceof MediaAudio)
					defaultImage = R.drawable.ic_mediatype_audio_list;

				if (StringUtils.isEmpty(thumbnail))
					ui.id(R.id.Image).image(defaultImage);
				else {
					// The thumbnail is fetched by URL, cached on disk but not in memory, and
					// requested at a 100 px target width for list rows, with the type icon as
					// fallback.
					BitmapAjaxCallback imageCallback = new BitmapAjaxCallback();
					imageCallback.url(thumbnail);
					imageCallback.memCache(false);
					imageCallback.fileCache(true);
					imageCallback.targetWidth(100);
					imageCallback.rotate(true);
					imageCallback.fallback(defaultImage);
					imageCallback.animation(-1);

					ui.id(R.id.Image).image(imageCallback);
				}
			}
		});

		// Grid View
		ui.id(R.id.Grid).itemClicked(onClickHandler);
		ui.id(R.id.Grid).adapter(new ModelsAdapter<Media>(getActivity(), R.layout.mediabrowser_grid_item, 0, null) {
			@Override
			protected void fillView(int position, Media model, View view, UiQuery ui) {
				ui.id(R.id.Text).text(model.name);
				// The icon choice matches the list rows, using the grid-sized drawables.
				int defaultImage = R.drawable.ic_mediatype_other_grid;

				String thumbnail = model.getThumbnail();

				if (model instanceof MediaFolder) {
					if (StringUtils.equalsIgnoreCase(model.name, "Videos"))
						defaultImage = R.drawable.ic_mediatype_video_grid;
					else if (StringUtils.equalsIgnoreCase(model.name, "Music"))
						defaultImage = R.drawable.ic_mediatype_audio_grid;
					else if (StringUtils.equalsIgnoreCase(model.name, "Photos"))
						defaultImage = R.drawable.ic_mediatype_image_grid;
					else
						defaultImage = R.drawable.ic_mediatype_folder_grid;
				} else if (model instanceof MediaImage)
					defaultImage = R.drawable.ic_mediatype_image_grid;
				else if (model instanceof MediaVideo)
					defaultImage = R.drawable.ic_mediatype_video_grid;
				else if (model instanceof MediaAudio)
					defaultImage = R.drawable.ic_mediatype_audio_grid;

				if (StringUtils.isEmpty(thumbnail))
					ui.id(R.id.Image).image(defaultImage);
				else {
					BitmapAjaxCallback imageCallback = new BitmapAjaxCallback();
					imageCallback.url(thumbnail);
					imageCallback.memCache(false);
					imageCallback.fileCache(true);
					// Grid cells ask for a 200 px target width, twice that of a list row.
					imageCallback.targetWidth(200);
					imageCallback.rotate(true);
					imageCallback.fallback(defaultImage);
					imageCallback.animation(-1);

					ui.id(R.id.Image).image(imageCallback);
				}
			}
		});

		// Mode: List
		ui.id(R.id.ListButton).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ui.id(R.id.Grid).gone();
				ui.id(R.id.List).visible();
			}
		});

		// Mode: Grid
		ui.id(R.id.GridButton).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ui.id(R.id.List).gone();
				ui.id(R.id.Grid).visible();
			}
		});

		// Default: Grid
		ui.id(R.id.GridButton).click();
	}

	@Override
	protected void onRefreshView(boolean isInitialRefreshView) {
		// Only a refresh before any folder has loaded creates the synthetic root container with id
		// "0", titled with the server name. Later refreshes keep the current folder.
		if (folder == null)
			setFolder(new MediaFolder(new Container() {
				{
					setId("0");

					if (mediaServer != null)
						setTitle(mediaServer.name);
				}
			}));
	}

	/**
	 * A folder whose children were never loaded is browsed asynchronously, and this.folder changes
	 * only when the result arrives. On failure the current folder stays on screen. Loaded children
	 * are kept, so going back to a parent reuses them without a new browse. Without a
	 * ContentDirectory service (no local server was found) nothing is browsed.
	 */
	protected void setFolder(MediaFolder folder) {
		// A null list means the children were never fetched. An empty list is a fetched folder
		// with no entries and is shown directly.
		if (folder.childs == null) {
			if (contentDirectoryService == null)
				return;
			// The spinner is stopped again by either received or failure.
			Progress.start();
			App.getUpnpService().getControlPoint().execute(new BrowseActionCallback(folder));
		} else {
			this.folder = folder;
			updateTitle();
			// Both views get the same list and jump back to the first entry.
			ui.id(R.id.List).models(folder.childs);
			ui.id(R.id.List).selection(0);
			ui.id(R.id.Grid).models(folder.childs);
			ui.id(R.id.Grid).selection(0);
		}
	}

	@Override
	public void onShowView() {
	}

	/**
	 * Browse request for one folder's direct children. The target folder travels in the callback,
	 * so the result is stored on that folder.
	 */
	private class BrowseActionCallback extends Browse {
		private MediaFolder folder;

		public BrowseActionCallback(MediaFolder folder) {
			// Asks for all properties ("*") of the children starting at index 0 and capped at
			// 2000, so a larger folder shows at most its first 2000 entries.
			super(
					contentDirectoryService,
					folder.id,
					BrowseFlag.DIRECT_CHILDREN,
					"*",
					0,
					(long) 2000
			);

			Log.debug(MediaBrowserFragment.this, "Browse", "ContainerID=%s", folder.id);
			this.folder = folder;
		}

		@Override
		public void received(ActionInvocation actionInvocation, final DIDLContent didl) {
			Log.debug(MediaBrowserFragment.this, "Browse.received", "Containers=%d, Items=%d", didl.getContainers().size(), didl.getItems().size());

			// The result arrives on a UPnP thread, so models and views are changed on the UI
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A new list replaces any earlier children, so a repeated browse of the same
					// folder does not duplicate entries.
					folder.childs = new Models<>(Media.class);

					// Containers are added first, then items, each in server order; e.g. 2
					// containers and 3 items give 5 children, with the folders at positions 0 and
					// 1.
					for (Container container : didl.getContainers()) {
						final MediaFolder media = new MediaFolder(container);
						media.parent = folder;
						folder.childs.add(media);
					}

					for (Item item : didl.getItems()) {
						try {
							// The major MIME type picks the model class; e.g. image/jpeg gives
							// "image" and so a MediaImage, while unknown types become plain Media.
							// An item whose resource or protocol info is missing throws, is logged
							// and left out, and the remaining items still load.
							String mimeType = item.getFirstResource().getProtocolInfo().getContentFormatMimeType().getType();
							Media media;

							if (StringUtils.equalsIgnoreCase(mimeType, "image"))
								media = new MediaImage(item);
							else if (StringUtils.equalsIgnoreCase(mimeType, "video"))
								media = new MediaVideo(item);
							else if (StringUtils.equalsIgnoreCase(mimeType, "audio"))
								media = new MediaAudio(item);
							else
								media = new Media(item);

							media.parent = folder;
							media.item = item;

							folder.childs.add(media);
						} catch (Exception e) {
							Log.exception(MediaBrowserFragment.this, "BrowseActionCallback.received", e);
						}
					}

					// The folder becomes current only here, after its children exist.
					MediaBrowserFragment.this.folder = folder;
					updateTitle();
					ui.id(R.id.List).models(folder.childs);
					ui.id(R.id.List).selection(0);
					ui.id(R.id.Grid).models(folder.childs);
					ui.id(R.id.Grid).selection(0);

					Progress.stop();
				}
			});
		}

		@Override
		public void updateStatus(Status status) {
		}

		@Override
		public void failure(ActionInvocation invocation, UpnpResponse operation, final String defaultMsg) {
			Log.debug(MediaBrowserFragment.this, "Browse.failure", "Message=%s", defaultMsg);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The current folder and both views stay as they were. The spinner stops and
					// the server's message is shown.
					Progress.stop();
					Dialogs.Error(getFragmentActivity(), defaultMsg, null);
				}
			});
		}
	}
}
