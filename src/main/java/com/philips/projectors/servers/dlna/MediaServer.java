/*
 * Publishes the phone's videos, music and photos as a UPnP media server. The constructor builds a
 * jUPnP LocalDevice with an annotation-bound ContentDirectoryService, records the local address in
 * a static field and starts the HTTP server on port 8192. refreshContent then rebuilds the shared
 * ContentTree from MediaStore, giving each item an HTTP URL on that address. getDevice and
 * getAddress expose the device and host:port to callers.
 */
package com.philips.projectors.servers.dlna;

import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.peldelio.framework.App;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.UUID;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.DeviceType;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.WriteStatus;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.support.model.item.VideoItem;
import org.jupnp.util.MimeType;

public class MediaServer {

    private static final String LOGTAG = "com.philips.projectors.remotecontrol\ufe55 MediaServer";

    public static final String MODEL_NAME = "Remote Control Local Server";

    /**
     * This is the fixed HTTP port; getAddress, and through it every item URL built in
     * refreshContent, uses it.
     */
    private static final int port = 8192;
    private static final String deviceType = "MediaServer";
    private static final int version = 1;
    /**
     * The field is static, so it is shared by all instances: the last MediaServer constructed sets
     * the host that getAddress returns.
     */
    private static InetAddress localAddress;

    // jUPnP refuses UDN.uniqueSystemIdentifier on Android: the same UDN is made from this phone's id
    public UDN udn = new UDN(UUID.nameUUIDFromBytes((MODEL_NAME + App.deviceID).getBytes()));
    /**
     * It is built once in the constructor and returned by getDevice.
     */
    private LocalDevice localDevice;

    public MediaServer(InetAddress localAddress) throws ValidationException, IOException {

        // The device is advertised as type MediaServer, version 1, in the UPnP (UDA) namespace.
        DeviceType type = new UDADeviceType(deviceType, version);

        // The friendly name is the phone's model and the manufacturer is its maker; the model
        // details use MODEL_NAME as name and description, with the framework's app version as
        // model number.
        DeviceDetails details = new DeviceDetails(
                Build.MODEL,
                new ManufacturerDetails(Build.MANUFACTURER),
                new ModelDetails(
                        MODEL_NAME,
                        MODEL_NAME,
                        com.peldelio.framework.App.version
                )
        );

        // The binder reads the annotations on ContentDirectoryService into a service model, and
        // DefaultServiceManager then provides the implementation instance that handles its
        // actions.
        LocalService<ContentDirectoryService> contentDirectoryService = new AnnotationLocalServiceBinder().read(ContentDirectoryService.class);
        contentDirectoryService.setManager(new DefaultServiceManager(contentDirectoryService, ContentDirectoryService.class));

        // Instance field initializers have already run here, so udn is set; the device carries
        // this single service.
        localDevice = new LocalDevice(new DeviceIdentity(udn), type, details, contentDirectoryService);

        // This is set before any item URL can be built, because refreshContent reads it through
        // getAddress.
        MediaServer.localAddress = localAddress;

        Log.v(LOGTAG, "MediaServer device created: ");
        Log.v(LOGTAG, "friendly name: " + details.getFriendlyName());
        Log.v(LOGTAG, "manufacturer: " + details.getManufacturerDetails().getManufacturer());
        Log.v(LOGTAG, "model: " + details.getModelDetails().getModelName());

        // Start HTTP server
        try {
            // The server instance is not kept. An IOException is printed and rethrown, so no
            // MediaServer is returned.
            new HttpServer(port);
        } catch (IOException ioe) {
            System.err.println("Couldn't start server:\n" + ioe);
            throw ioe;
        }

        Log.v(LOGTAG, "Started HTTP Server on port " + port);
    }

    @SuppressWarnings("rawtypes")
    public LocalDevice getDevice() {
        return localDevice;
    }

    public String getAddress() {
        // This returns host:port, that is, the stored address followed by ":8192". It throws if no
        // MediaServer has been constructed yet, because localAddress is then null.
        return localAddress.getHostAddress() + ":" + port;
    }

    public void refreshContent() {

        Log.v(LOGTAG, "Refreshing Content");

        // The root container is emptied in place rather than replaced, so references to it held
        // elsewhere stay valid.
        ContentNode rootNode = ContentTree.getRootNode();
        //noinspection ConstantConditions
        rootNode.getContainer().getContainers().clear();
        //noinspection ConstantConditions
        rootNode.getContainer().getItems().clear();

        // Video container
        Container videoContainer = new Container("1", "0", "Videos", MODEL_NAME, new DIDLObject.Class("object.container"), 0);
        // Restricted and not writable mark the container as one that control points may not
        // modify.
        videoContainer.setRestricted(true);
        videoContainer.setWriteStatus(WriteStatus.NOT_WRITABLE);

        //noinspection ConstantConditions
        rootNode.getContainer().addContainer(videoContainer);
        //noinspection ConstantConditions
        rootNode.getContainer().setChildCount(rootNode.getContainer().getChildCount() + 1);

        // The node is registered under the same id as the container, so lookups by object id find
        // it.
        ContentNode videoContainerNode = new ContentNode("1", videoContainer);
        ContentTree.addNode("1", videoContainerNode);

        String[] videoColumns = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.ARTIST,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.RESOLUTION
        };
        // With no selection and no sort order, every video row on external storage is listed, in
        // the provider's default order.
        Cursor videoCursor = App.getInstance().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoColumns, null, null, null);
        // The finally block closes the cursor even when a column lookup throws for a row.
        try {
            if (videoCursor.moveToFirst()) {
                do {
                    // Item id, also used as the HTTP GET path of the item
                    String itemId = "video-item-" + videoCursor.getInt(videoCursor.getColumnIndex(MediaStore.Video.Media._ID));

                    // Get item information
                    String title = videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)); // Media Store column 'title'
                    String creator = videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST)); // Media Store column 'artist'
                    String data = videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)); // Media Store column '_data' (file path)
                    String mime = videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE)); // Media Store column 'mime type'
                    long size = videoCursor.getLong(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)); // Media Store column 'size'
                    long duration = videoCursor.getLong(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)); // Media Store column 'duration'
                    String resolution = videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION)); // Media Store column 'resolution'

                    Res res = new Res(mime != null && mime.indexOf('/') > 0 ? new MimeType(mime.substring(0, mime.indexOf('/')), mime.substring(mime.indexOf('/') + 1)) : new MimeType(), size, "http://" + getAddress() + "/" + itemId);
                    // Milliseconds become H:M:S without zero padding: 3725000 ms gives 3725000 /
                    // 3600000 = 1 hour, 125000 / 60000 = 2 minutes and 5000 / 1000 = 5 seconds, so
                    // "1:2:5".
                    res.setDuration(duration / (1000 * 60 * 60) + ":" + (duration % (1000 * 60 * 60)) / (1000 * 60) + ":" + (duration % (1000 * 60)) / 1000);
                    // The MediaStore resolution string is passed through unchanged.
                    res.setResolution(resolution);

                    // The item's parent id "1" matches the container it is added to.
                    VideoItem videoItem = new VideoItem(itemId, "1", title, creator, res);
                    videoContainer.addItem(videoItem);
                    // The child count is raised by one per item, so it ends equal to the number of
                    // rows added.
                    videoContainer.setChildCount(videoContainer.getChildCount() + 1);

                    // The three-argument node also stores the file path from the _data column.
                    ContentNode videoItemNode = new ContentNode(itemId, videoItem, data);
                    ContentTree.addNode(itemId, videoItemNode);

                    Log.v(LOGTAG, "added video item " + title + " from " + data);
                } while (videoCursor.moveToNext());
            }
        } finally {
            // Closing here releases the video cursor before the music query opens its own.
            videoCursor.close();
        }

        // Music container
        Container audioContainer = new Container("2", "0", "Music", MODEL_NAME, new DIDLObject.Class("object.container"), 0);
        audioContainer.setRestricted(true);
        audioContainer.setWriteStatus(WriteStatus.NOT_WRITABLE);

        //noinspection ConstantConditions
        rootNode.getContainer().addContainer(audioContainer);
        //noinspection ConstantConditions
        rootNode.getContainer().setChildCount(rootNode.getContainer().getChildCount() + 1);

        ContentNode audioContainerNode = new ContentNode("2", audioContainer);
        ContentTree.addNode("2", audioContainerNode);


        String[] audioColumns = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM
        };
        // The audio rows go through the same steps as the videos, placed under container "2" with
        // ids "audio-item-<_ID>".
        Cursor audioCursor = App.getInstance().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioColumns, null, null, null);
        try {
            if (audioCursor.moveToFirst()) {
                do {
                    // Item id, also used as the HTTP GET path of the item
                    String itemId = "audio-item-" + audioCursor.getInt(audioCursor.getColumnIndex(MediaStore.Audio.Media._ID));

                    // Get item information
                    String title = audioCursor.getString(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)); // Media Store column 'title'
                    String creator = audioCursor.getString(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)); // Media Store column 'artist'
                    String data = audioCursor.getString(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)); // Media Store column '_data' (file path)
                    String mime = audioCursor.getString(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)); // Media Store column 'mime type'
                    long size = audioCursor.getLong(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)); // Media Store column 'size'
                    long duration = audioCursor.getLong(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)); // Media Store column 'duration'
                    String album = audioCursor.getString(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)); // Media Store column 'album'

                    Res res = new Res(mime != null && mime.indexOf('/') > 0 ? new MimeType(mime.substring(0, mime.indexOf('/')), mime.substring(mime.indexOf('/') + 1)) : new MimeType(), size, "http://" + getAddress() + "/" + itemId);
                    // This uses the same conversion, so a 59999 ms track shows as "0:0:59" because
                    // leftover milliseconds are dropped.
                    res.setDuration(duration / (1000 * 60 * 60) + ":" + (duration % (1000 * 60 * 60)) / (1000 * 60) + ":" + (duration % (1000 * 60)) / 1000);

                    // A MusicTrack also gets the album, and gets the artist again in a Performer
                    // role.
                    MusicTrack musicItem = new MusicTrack(itemId, "2", title, creator, album, new PersonWithRole(creator, "Performer"), res);
                    audioContainer.addItem(musicItem);
                    audioContainer.setChildCount(audioContainer.getChildCount() + 1);

                    ContentNode musicItemNode = new ContentNode(itemId, musicItem, data);
                    ContentTree.addNode(itemId, musicItemNode);

                    Log.v(LOGTAG, "added audio item " + title + " from " + data);
                } while (audioCursor.moveToNext());
            }
        } finally {
            audioCursor.close();
        }

        // Image container
        Container imageContainer = new Container("3", "0", "Photos", MODEL_NAME, new DIDLObject.Class("object.container"), 0);
        imageContainer.setRestricted(true);
        imageContainer.setWriteStatus(WriteStatus.NOT_WRITABLE);

        //noinspection ConstantConditions
        rootNode.getContainer().addContainer(imageContainer);
        //noinspection ConstantConditions
        rootNode.getContainer().setChildCount(rootNode.getContainer().getChildCount() + 1);

        ContentNode imageContainerNode = new ContentNode("3", imageContainer);
        ContentTree.addNode("3", imageContainerNode);


        String[] imageColumns = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.SIZE
        };

        // No artist, duration or resolution columns are read for images, so those fields are not
        // set.
        Cursor imageCursor = App.getInstance().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, null, null, null);
        try {
            if (imageCursor.moveToFirst()) {
                do {
                    // Item id, also used as the HTTP GET path of the item
                    String itemId = "image-item-" + imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));

                    // Get item information
                    String title = imageCursor.getString(imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE)); // Media Store column 'title'
                    String creator = "unkown"; // We do not have the item creator at this point
                    String data = imageCursor.getString(imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)); // Media Store column '_data' (file path)
                    String mime = imageCursor.getString(imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)); // Media Store column 'mime type'
                    long size = imageCursor.getLong(imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)); // Media Store column 'size'

                    // Images get no duration, so the Res carries only the MIME type, size and URL.
                    Res res = new Res(mime != null && mime.indexOf('/') > 0 ? new MimeType(mime.substring(0, mime.indexOf('/')), mime.substring(mime.indexOf('/') + 1)) : new MimeType(), size, "http://" + getAddress() + "/" + itemId);

                    ImageItem imageItem = new ImageItem(itemId, "3", title, creator, res);
                    // The icon property points at the file itself through a file: URI, not at the
                    // HTTP URL in res.
                    imageItem.addProperty(new DIDLObject.Property.UPNP.ICON(new File(data).toURI())); // TODO: is this the icon we want to use?
                    imageContainer.addItem(imageItem);
                    imageContainer.setChildCount(imageContainer.getChildCount() + 1);

                    ContentNode imageItemNode = new ContentNode(itemId, imageItem, data);
                    ContentTree.addNode(itemId, imageItemNode);

                    Log.v(LOGTAG, "added image item " + title + " from " + data);
                } while (imageCursor.moveToNext());
            }
        } finally {
            imageCursor.close();
        }
    }
}
