/*
 * Adds nothing to Device; it only passes address and name through.
 */
package com.philips.projectors.models;

public abstract class ServerDevice extends Device {

	public ServerDevice(String address, String name) {
		super(address, name);
	}
}
