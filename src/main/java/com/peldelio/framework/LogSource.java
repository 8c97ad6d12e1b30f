package com.peldelio.framework;

/**
 * Anything that writes to Log under its own name.
 */
public interface LogSource {
	String getLogSourceName();
}
