/*
 * Base model for a remote device. Its public post and search methods log the call, forward it to
 * an on-hook, and call postScreenMuteOff afterwards for events that are not moves. An exception
 * from a hook disconnects the device and is then passed to Exceptions.handle, so callers of the
 * post methods never see it. disconnect always notifies the registered OnDisconnectedListener,
 * even when onDisconnect fails, which is how App drops its current device.
 */
package com.philips.projectors.models;

import android.graphics.Point;

import com.peldelio.framework.Exceptions;
import com.peldelio.framework.Log;
import com.peldelio.framework.Model;

public abstract class Device extends Model { 
	
	public static final int SCROLLORIENTATION_HORIZONTAL = 0;
	public static final int SCROLLORIENTATION_VERTICAL = 1;

	public static final int SCROLLEVENT_DOWN = 0;
	public static final int SCROLLEVENT_UP = 1;
	/**
	 * SCROLLEVENT_MOVE and TOUCHEVENT_MOVE, both 2, are the only events after which the post
	 * methods skip postScreenMuteOff.
	 */
	public static final int SCROLLEVENT_MOVE = 2;
	
	public static final int TOUCHEVENT_POINTER1_DOWN = 0;
	public static final int TOUCHEVENT_POINTER1_UP = 1;
	public static final int TOUCHEVENT_MOVE = 2;
	
	public static final int TOUCHEVENT_POINTER2_DOWN = 261;
	public static final int TOUCHEVENT_POINTER2_UP = 262;
	
	public static final int TOUCHEVENT_POINTER3_DOWN = 517;
	public static final int TOUCHEVENT_POINTER3_UP = 518;

	public static final int KEYCODE_ZOOM_IN = 168;
	public static final int KEYCODE_ZOOM_OUT = 169;
	public static final int KEYCODE_WALLCOLOR = 1003;
	public static final int KEYCODE_TV_ZOOM_MODE = 255;
	public static final int KEYCODE_POWERMODE = 1002;
	public static final int KEYCODE_SMART = 1004;
	public static final int KEYCODE_SETTINGS = 1001;

	@Model.Name
	public String name;

	@Model.Key
	public String address;

	public int remoteControlPort;

	public Device(String address, String name) {
		this.address = address;
		this.name = name;
	}

	/**
	 * Whether connect succeeds depends only on onConnect not throwing, and its exceptions reach
	 * the caller unchanged, unlike those of the post methods.
	 */
	public void connect() throws Exception {
		onConnect();
	}

	/**
	 * The listener call sits in finally, so it runs whether onDisconnect succeeds or throws; the
	 * exception itself is only logged.
	 */
	public void disconnect() {
		try {
			onDisconnect();

		} catch (Exception ex) {
			Log.exception(this, "disconnect", ex);

		} finally {
			if (onDisconnectedListener != null)
				onDisconnectedListener.onDisconnected(this);
		}
	}

	//
	// OnDisconnectedListener

	public static interface OnDisconnectedListener {

		public void onDisconnected(Device device);
	}
	
	/**
	 * With a null listener, no one is told of disconnects; App sets it to null before it
	 * disconnects a device itself.
	 */
	public transient OnDisconnectedListener onDisconnectedListener;

	public void setOnDisconnectedListener(OnDisconnectedListener listener) {
		this.onDisconnectedListener = listener;
	}

	protected abstract void onConnect() throws Exception;

	protected abstract void onDisconnect() throws Exception;

	public abstract boolean isConnected();
	
	//
	// Key Events

	public void postSoftKey(int keyCode, boolean capsLock, boolean longPress) {
		Log.debug(this, "postSoftKey", "keyCode=%d, capsLock=%b, longPress=%b", keyCode, capsLock, longPress);
		
		try {
			this.onPostSoftKey(keyCode, capsLock, longPress);

		} catch (Exception ex) {
			// Disconnect runs before Exceptions.handle, so the listener has already fired when the
			// error is handled.
			this.disconnect();
			Exceptions.handle(ex);
		}
	}

	protected abstract void onPostSoftKey(int keyCode, boolean capsLock, boolean longPress) throws Exception;

	//
	// Touch Events

	public void postTouchEvent(int event, Point[] pointers, int zoneWidth, int zoneHeight) {
		// pointers.length is read outside the try, so a null pointers array throws to the caller
		// instead of disconnecting.
		Log.debug(this, "postTouchEvent", "touchEvent=%d, touchZoneCoordinates=%d, touchZoneWidth=%d, touchZoneHeight=%d", event, pointers.length, zoneWidth, zoneHeight);

		try {
			this.onPostTouchEvent(event, pointers, zoneWidth, zoneHeight);
			
			// Down and up events of any pointer end screen mute, while a stream of moves does not
			// resend it.
			if (event != TOUCHEVENT_MOVE)
				postScreenMuteOff();
			
		} catch (Exception ex) {
			this.disconnect();
			Exceptions.handle(ex);
		}
	}

	protected abstract void onPostTouchEvent(int event, Point[] pointers, int zoneWidth, int zoneHeight) throws Exception;

	//
	// Scroll Events

	public void postScrollEvent(int orientation, int event, int value, int length) {
		Log.debug(this, "postScrollEvent", "scrollOrientation=%d, scrollEvent=%d, scrollLength=%d, scrollZoneLength=%d", orientation, event, value, length);

		try {
			this.onPostScrollEvent(orientation, event, value, length);
			
			if (event != SCROLLEVENT_MOVE)
				postScreenMuteOff();

		} catch (Exception ex) {
			this.disconnect();
			Exceptions.handle(ex);
		}
	}

	protected abstract void onPostScrollEvent(int orientation, int event, int value, int length) throws Exception;
	
	//
	// Screen Mute

	public void postScreenMuteOn() {
	}
	
	/**
	 * Both mute methods do nothing here; only subclasses that override them send anything.
	 */
	public void postScreenMuteOff() {
	}
	
	//
	// Google Event

	public void searchGoogleEvent(String query) {
		Log.debug(this, "searchGoogleEvent", "text=%s", query);

		try {
			this.onSearchGoogleEvent(query);
			this.postScreenMuteOff();
			
		} catch (Exception ex) {
			this.disconnect();
			Exceptions.handle(ex);
		}
	}

	/**
	 * These search hooks have empty defaults, unlike the key and touch hooks, so a subclass that
	 * ignores search needs no override.
	 */
	protected void onSearchGoogleEvent(String query) throws Exception {
	}
	
	//
	// YouTube Event

	public void searchYouTubeEvent(String query) {
		Log.debug(this, "searchYouTubeEvent", "text=%s", query);

		try {
			this.onSearchYouTubeEvent(query);
			this.postScreenMuteOff();
			
		} catch (Exception ex) {
			this.disconnect();
			Exceptions.handle(ex);
		}
	}

	protected void onSearchYouTubeEvent(String query) throws Exception {
	}
}
