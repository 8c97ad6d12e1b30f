/*
 * Device whose connection and input hooks do nothing and whose isConnected always returns false;
 * only the two search hooks act, by starting a web search or a YouTube search activity on this
 * phone with the query.
 */
package com.philips.projectors.models;

import android.content.Intent;
import android.graphics.Point;

import com.peldelio.framework.App;

public abstract class GenericDevice extends ServerDevice {

	public GenericDevice(String address, String name) {
		super(address, name);
	}

	protected void onConnect() throws Exception {
	}

	protected void onDisconnect() throws Exception {
	}
	public boolean isConnected(){
		return false;
	}
	protected void onPostSoftKey(int keyCode, boolean capsLock, boolean longPress) throws Exception {
	}

	protected void onPostTouchEvent(int touchEvent, Point[] touchZoneCoordinates, int touchZoneWidth, int touchZoneHeight) throws Exception {
	}

	protected void onPostScrollEvent(int scrollOrientation, int scrollEvent, int scrollLength, int scrollZoneLength) throws Exception {
	}

	@Override
	protected void onSearchGoogleEvent(String query) throws Exception {
		Intent intent = new Intent("android.intent.action.WEB_SEARCH");
		intent.putExtra("query", query);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		App.getInstance().startActivity(intent);
	}

	@Override
	protected void onSearchYouTubeEvent(String query) throws Exception {
		Intent intent = new Intent("android.intent.action.SEARCH");
		// If YouTube is not installed, startActivity throws, and the base searchYouTubeEvent then
		// disconnects this device and hands the error on.
		intent.setPackage("com.google.android.youtube");
		intent.putExtra("query", query);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		App.getInstance().startActivity(intent);
	}
}
