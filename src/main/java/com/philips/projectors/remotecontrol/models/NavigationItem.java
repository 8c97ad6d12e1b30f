/*
 * Holds one navigation entry as an integer key, a display name and an integer image, along with
 * nine id constants numbered 0 to 8.
 */
package com.philips.projectors.remotecontrol.models;

import com.peldelio.framework.Model;

public final class NavigationItem extends Model {
    @Key
    public int id;
    @Name
    public String name;
    public int image;

    //
    // Constructor
    //

    public NavigationItem(int id, String name, int image) {
        this.id = id;
        this.name = name;
        this.image = image;
    }

    //
    // Constants
    //

    public static final int TRACKPAD       = 0;
    /**
     * Each constant has a distinct value, so any one of them can serve as the key without
     * clashing.
     */
    public static final int REMOTECONTROL  = 1;
    public static final int VOICESEARCH    = 2;
    public static final int LOCALMEDIA     = 3;
    public static final int MEDIASERVER    = 4;
    public static final int DEVICESTANDBY  = 5;
    public static final int DEVICESETTINGS = 6;
    public static final int DEVICES        = 7;
    public static final int ABOUT          = 8;
}
