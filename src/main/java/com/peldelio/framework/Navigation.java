/*
 * Lets callers open and close navigation and check whether it is open.
 */
package com.peldelio.framework;

public interface Navigation {
	public void openNavigation();

	public void closeNavigation();

	public boolean isNavigationOpen();
}
