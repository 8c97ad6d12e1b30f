/*
 * No-argument load contract: onLoad does the work and may throw, and onLoaded follows on the UI
 * thread after a successful load.
 */
package com.peldelio.framework.loaders;

public interface SimpleLoaderCallback extends LoaderCallback {

	void onLoad() throws Exception;

	void onLoaded();

}
