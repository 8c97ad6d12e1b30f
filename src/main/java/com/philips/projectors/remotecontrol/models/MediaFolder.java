/*
 * Folder entry in the media tree that adds nothing beyond the shared DIDL wrapping.
 */
package com.philips.projectors.remotecontrol.models;

import org.jupnp.support.model.DIDLObject;

public class MediaFolder extends Media {
    //
    // Constructor
    //

    public MediaFolder(DIDLObject dlnaObject) {
        super(dlnaObject);
    }
}
