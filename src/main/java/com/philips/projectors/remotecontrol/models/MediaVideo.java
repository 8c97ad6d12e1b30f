/*
 * Video entry that relies entirely on the DIDL wrapping in Media.
 */
package com.philips.projectors.remotecontrol.models;

import org.jupnp.support.model.DIDLObject;

public class MediaVideo extends Media {
    //
    // Constructor
    //

    public MediaVideo(DIDLObject dlnaObject) {
        super(dlnaObject);
    }
}
