/*
 * Plain stand-in for the Fabric SDK (crash reporting set-up), which no registry serves: it only
 * logs the kits it is given; nothing leaves the phone.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

	public static void with(Context context, Object... kits) {
		for (Object kit : kits) {
			Log.i("Fabric", "with " + kit);
		}
	}
}
