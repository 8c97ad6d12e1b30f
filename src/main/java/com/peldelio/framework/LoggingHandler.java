/*
 * Passes each java.util.logging record to Log with the logger's name as tag and the source method,
 * or "log", before the message. The record's level picks error, warn, debug or verbose.
 */
package com.peldelio.framework;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Passes java.util.logging records (the UPnP stack's log) to Log, under the logger's name.
 */
public class LoggingHandler extends Handler {

	private final SimpleFormatter formatter = new SimpleFormatter();

	@Override
	public void publish(LogRecord record) {
		String source = record.getLoggerName();
		String method = record.getSourceMethodName() != null ? record.getSourceMethodName() : "log";
		String message = formatter.formatMessage(record);
		int level = record.getLevel().intValue();

		// INFO (800) goes to debug and lower levels such as CONFIG (700) go to verbose, which Log
		// writes only while App.isDebugable is set. The message goes in as an argument, so a '%'
		// in it stays as it is.
		if (level >= Level.SEVERE.intValue()) {
			Log.error(source, method, "%s", message);
		} else if (level >= Level.WARNING.intValue()) {
			Log.warn(source, method, "%s", message);
		} else if (level >= Level.INFO.intValue()) {
			Log.debug(source, method, "%s", message);
		} else {
			Log.verbose(source, method, "%s", message);
		}
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
