/*
 * Stand-in for the logging helper of the Cling UPnP library, which no registry serves.
 */
package org.teleal.common.logging;

import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LoggingUtil {

	/**
	 * Replaces every handler of the root logger with the given ones.
	 */
	public static void resetRootHandler(Handler... handlers) {
		Logger root = LogManager.getLogManager().getLogger("");
		for (Handler handler : root.getHandlers()) {
			root.removeHandler(handler);
		}
		for (Handler handler : handlers) {
			root.addHandler(handler);
		}
	}
}
