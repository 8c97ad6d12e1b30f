/*
 * Image entry that relies entirely on the DIDL wrapping in Media.
 */
package com.philips.projectors.remotecontrol.models;

import org.jupnp.support.model.DIDLObject;

public class MediaImage extends Media {
    //
    // Constructor
    //

    public MediaImage(DIDLObject dlnaObject) {
        super(dlnaObject);
    }
}
