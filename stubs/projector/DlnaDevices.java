/*
 * Plain stand-ins for a projector's DLNA renderer and a DLNA media server on the network
 * (devices: not rebuilt, only enough for the app's code to run), in one jUPnP program of its own
 * JVM on 127.0.0.1, the address of the device program. The renderer's AVTransport keeps its
 * transport state and position, sends LastChange events and fetches the first bytes of each URI
 * it is given; the server lists the files the command names, in Music, Photos and Videos.
 *
 *     java projector.DlnaDevices song.mp3 beach.jpg clip.mp4 ...
 */
package projector;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.support.model.item.VideoItem;
import org.jupnp.util.MimeType;

public class DlnaDevices {

	static final String ADDRESS = "127.0.0.1";

	/** Every song and video lasts this long here. */
	static final long DURATION = 12;

	static final Map<String, DIDLObject> objects = new LinkedHashMap<String, DIDLObject>();

	public static void main(String[] args) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(ADDRESS, 0), 0);
		String base = "http://" + ADDRESS + ":" + http.getAddress().getPort() + "/";
		Container root = container("0", "-1", "Stand-in Media");
		Container[] folders = { container("1", "0", "Music"), container("2", "0", "Photos"), container("3", "0", "Videos") };
		for (Container folder : folders) {
			root.addContainer(folder);
		}
		for (int i = 0; i < args.length; i++) {
			final File file = new File(args[i]);
			String id = "item-" + i;
			String title = file.getName().replaceFirst("\\.[^.]*$", "");
			String extension = file.getName().replaceFirst(".*\\.", "");
			Item item;
			if (extension.equals("mp3")) {
				item = new MusicTrack(id, "1", title, "Stand-in Artist", "Stand-in Album", new PersonWithRole("Stand-in Artist", "Performer"),
						res("audio", "mpeg", file, base + i));
			} else if (extension.equals("jpg")) {
				item = new ImageItem(id, "2", title, "Stand-in", res("image", "jpeg", file, base + i));
			} else {
				item = new VideoItem(id, "3", title, "Stand-in", res("video", "mp4", file, base + i));
			}
			folders[Integer.parseInt(item.getParentID()) - 1].addItem(item);
			objects.put(id, item);
			http.createContext("/" + i, exchange -> {
				byte[] bytes = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			});
		}
		http.start();

		UpnpService upnp = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration(0, 0, false) {
			@Override
			protected org.jupnp.transport.spi.NetworkAddressFactory createNetworkAddressFactory(int streamPort, int responsePort) {
				return new org.jupnp.transport.impl.NetworkAddressFactoryImpl(streamPort, responsePort) {
					@Override
					protected boolean isUsableNetworkInterface(NetworkInterface networkInterface) throws Exception {
						return networkInterface.isLoopback();
					}

					@Override
					protected boolean isUsableAddress(NetworkInterface networkInterface, InetAddress address) {
						return address.getHostAddress().equals(ADDRESS);
					}
				};
			}
		});
		upnp.startup();
		upnp.getRegistry().addDevice(device("MediaRenderer", "Stand-in Renderer", service(Renderer.class)));
		upnp.getRegistry().addDevice(device("MediaServer", "Stand-in Media Server", service(Server.class)));
		print("renderer and media server on " + ADDRESS + ", serving " + args.length + " files");
	}

	private static Container container(String id, String parent, String title) {
		Container container = new Container(id, parent, title, "Stand-in", new DIDLObject.Class("object.container"), 0);
		objects.put(id, container);
		return container;
	}

	private static Res res(String type, String subtype, File file, String url) {
		Res res = new Res(new MimeType(type, subtype), file.length(), url);
		res.setDuration(ModelUtil.toTimeString(DURATION));
		return res;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static LocalService<?> service(Class<?> implementation) {
		LocalService service = new AnnotationLocalServiceBinder().read(implementation);
		service.setManager(new DefaultServiceManager(service, implementation));
		return service;
	}

	private static LocalDevice device(String type, String name, LocalService<?> service) throws Exception {
		return new LocalDevice(new DeviceIdentity(new UDN(java.util.UUID.nameUUIDFromBytes(name.getBytes()))), new UDADeviceType(type, 1),
				new DeviceDetails(name, new ManufacturerDetails("Stand-in"), new ModelDetails(name)), service);
	}

	static synchronized void print(String line) {
		System.out.println(line);
		System.out.flush();
	}

	/**
	 * The media server's ContentDirectory: browses the objects above.
	 */
	public static class Server extends AbstractContentDirectoryService {

		/**
		 * Ignores filter, firstResult, maxResults and orderby and returns every child each time,
		 * where a ContentDirectory Browse honours the starting index and requested count.
		 */
		@Override
		public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult, long maxResults, SortCriterion[] orderby)
				throws ContentDirectoryException {
			DIDLObject object = objects.get(objectID);
			if (object == null) {
				throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT);
			}
			DIDLContent didl = new DIDLContent();
			if (browseFlag == BrowseFlag.METADATA || object instanceof Item) {
				didl.addObject(object);
			} else {
				for (Container container : ((Container) object).getContainers()) {
					didl.addContainer(container);
				}
				for (Item item : ((Container) object).getItems()) {
					didl.addItem(item);
				}
			}
			print("Browse " + objectID);
			try {
				// The object count goes in as both the number returned and the total matches, with
				// no paging.
				return new BrowseResult(new DIDLParser().generate(didl), didl.getCount(), didl.getCount());
			} catch (Exception e) {
				throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
			}
		}
	}

	/**
	 * The renderer's AVTransport, instance 0 only. The position runs while playing; at the end of
	 * the media the transport stops by itself. A clock sends the changes as LastChange events.
	 */
	public static class Renderer extends AbstractAVTransportService {

		private String uri;
		private String metadata;
		private TransportState state = TransportState.NO_MEDIA_PRESENT;
		private long position;
		private long playingSince;

		public Renderer() {
			Thread clock = new Thread(() -> {
				while (true) {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						return;
					}
					synchronized (this) {
						if (state == TransportState.PLAYING && position() >= DURATION) {
							position = DURATION;
							playingSince = System.currentTimeMillis();
							change(TransportState.STOPPED, "end of media");
						}
					}
					// the changes since the last event go out together: LastChange is evented
					// at most every 200 ms
					getLastChange().fire(getPropertyChangeSupport());
				}
			});
			clock.setDaemon(true);
			clock.start();
		}

		private long position() {
			return state == TransportState.PLAYING ? position + (System.currentTimeMillis() - playingSince) / 1000 : position;
		}

		private void change(TransportState newState, String action) {
			position = position();
			playingSince = System.currentTimeMillis();
			state = newState;
			print(action + ": " + state + " at " + ModelUtil.toTimeString(position));
			getLastChange().setEventedValue(0, new AVTransportVariable.TransportState(state),
					new AVTransportVariable.RelativeTimePosition(ModelUtil.toTimeString(position)));
		}

		@Override
		public synchronized void setAVTransportURI(UnsignedIntegerFourBytes instanceId, final String currentURI, String currentURIMetaData) {
			uri = currentURI;
			metadata = currentURIMetaData;
			state = TransportState.STOPPED;
			position = 0;
			change(TransportState.STOPPED, "SetAVTransportURI " + currentURI);
			new Thread(() -> {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(currentURI).openConnection();
					int status = connection.getResponseCode();
					byte[] first = new byte[16];
					int read = status == 200 ? readSome(connection.getInputStream(), first) : 0;
					print("fetched " + currentURI + ": HTTP " + status + ", first bytes \"" + new String(first, 0, Math.max(read, 0)) + "\"");
				} catch (Exception e) {
					print("fetched " + currentURI + ": " + e);
				}
			}).start();
		}

		private static int readSome(InputStream in, byte[] buffer) throws Exception {
			try (InputStream input = in) {
				return input.read(buffer);
			}
		}

		@Override
		public synchronized MediaInfo getMediaInfo(UnsignedIntegerFourBytes instanceId) {
			return uri == null ? new MediaInfo() : new MediaInfo(uri, metadata);
		}

		@Override
		public synchronized TransportInfo getTransportInfo(UnsignedIntegerFourBytes instanceId) {
			return new TransportInfo(state);
		}

		@Override
		public synchronized PositionInfo getPositionInfo(UnsignedIntegerFourBytes instanceId) {
			String time = ModelUtil.toTimeString(position());
			return new PositionInfo(1, ModelUtil.toTimeString(uri == null ? 0 : DURATION), uri, time, time);
		}

		/**
		 * The speed is ignored, so every play runs at normal speed.
		 */
		@Override
		public synchronized void play(UnsignedIntegerFourBytes instanceId, String speed) throws AVTransportException {
			change(TransportState.PLAYING, "Play");
		}

		@Override
		public synchronized void pause(UnsignedIntegerFourBytes instanceId) {
			change(TransportState.PAUSED_PLAYBACK, "Pause");
		}

		@Override
		public synchronized void stop(UnsignedIntegerFourBytes instanceId) {
			change(TransportState.STOPPED, "Stop");
			position = 0;
		}

		/**
		 * Takes any target as a time string, whatever the unit, unlike AVTransport's Seek, which
		 * also seeks by units such as TRACK_NR; it changes no state and sends no LastChange event.
		 */
		@Override
		public synchronized void seek(UnsignedIntegerFourBytes instanceId, String unit, String target) {
			position = ModelUtil.fromTimeString(target);
			playingSince = System.currentTimeMillis();
			print("Seek " + target);
		}

		/**
		 * The next URI is dropped, where an AVTransport keeps it to play after the current one.
		 */
		@Override
		public void setNextAVTransportURI(UnsignedIntegerFourBytes instanceId, String nextURI, String nextURIMetaData) {
		}

		@Override
		public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes instanceId) {
			return new DeviceCapabilities(new StorageMedium[] { StorageMedium.NETWORK });
		}

		@Override
		public TransportSettings getTransportSettings(UnsignedIntegerFourBytes instanceId) {
			return new TransportSettings();
		}

		@Override
		public void record(UnsignedIntegerFourBytes instanceId) {
		}

		@Override
		public void next(UnsignedIntegerFourBytes instanceId) {
		}

		@Override
		public void previous(UnsignedIntegerFourBytes instanceId) {
		}

		@Override
		public void setPlayMode(UnsignedIntegerFourBytes instanceId, String newPlayMode) {
		}

		@Override
		public void setRecordQualityMode(UnsignedIntegerFourBytes instanceId, String newRecordQualityMode) {
		}

		/**
		 * Lists the same four actions in every state, where an AVTransport lists only the actions
		 * possible in its current state.
		 */
		@Override
		protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes instanceId) {
			return new TransportAction[] { TransportAction.Play, TransportAction.Pause, TransportAction.Stop, TransportAction.Seek };
		}

		@Override
		public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
			return new UnsignedIntegerFourBytes[] { new UnsignedIntegerFourBytes(0) };
		}
	}
}
