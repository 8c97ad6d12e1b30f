/*
 * Wraps one DIDL content object. The constructor copies its id and title, and the object is kept
 * for later property lookups such as getThumbnail.
 */
package com.philips.projectors.remotecontrol.models;

import com.peldelio.framework.Model;
import com.peldelio.framework.Models;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.item.Item;

public class Media extends Model {
    @Name
    public String name;
    @Key
    public String id;
    public DIDLObject dlnaObject;
    public Item item;
    public MediaFolder parent;
    public Models<Media> childs;

    //
    // Constructor
    //

    public Media(DIDLObject dlnaObject) {
        this.dlnaObject = dlnaObject;
        this.id = dlnaObject.getId();
        this.name = dlnaObject.getTitle();
    }

    public String getThumbnail() {
        String thumbnail = null;

        // A file-scheme icon yields a local path and any other scheme yields a URL string. Any
        // exception here, including the NullPointerException from a null icon, falls through to
        // album art.
        try {
            URI iconUri = dlnaObject.getFirstPropertyValue(DIDLObject.Property.UPNP.ICON.class);
            if (StringUtils.equalsIgnoreCase(iconUri.getScheme(), "file")) {
                thumbnail = iconUri.getPath();
            } else {
                thumbnail = iconUri.toURL().toString();
            }
        } catch (Exception e) {
            // If album art is also missing or cannot become a URL, the exception is swallowed and
            // null is returned.
            try {
                URI albumArtUri = dlnaObject.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
                thumbnail = albumArtUri.toURL().toString();
            } catch (Exception e1) {
            }
        }

        return thumbnail;
    }
}
