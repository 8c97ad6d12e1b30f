/*
 * Audio item that reads its artist name and album title from the wrapped DIDL object on each call,
 * without caching them.
 */
package com.philips.projectors.remotecontrol.models;

import org.jupnp.support.model.DIDLObject;

public class MediaAudio extends Media {
    //
    // Constructor
    //

    public MediaAudio(DIDLObject dlnaObject) {
        super(dlnaObject);
    }

    public String getArtist() {
        return dlnaObject.getFirstPropertyValue(DIDLObject.Property.UPNP.ARTIST.class).getName();
    }

    public String getAlbum() {
        return dlnaObject.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM.class);
    }
}
