package com.peldelio.framework;

/**
 * Writes through android.util.Log with the source's name as tag and "method: message" as text.
 * Debug and verbose lines are written only while App.isDebugable is set.
 */
public class Log {

	public static void debug(Object source, String method, String format, Object... args) {
		if (App.isDebugable) {
			android.util.Log.d(getTag(source), getMessage(method, format, args));
		}
	}

	public static void debug(Object source, String method) {
		debug(source, method, null);
	}

	public static void verbose(Object source, String method, String format, Object... args) {
		if (App.isDebugable) {
			android.util.Log.v(getTag(source), getMessage(method, format, args));
		}
	}

	public static void verbose(Object source, String method) {
		verbose(source, method, null);
	}

	public static void warn(Object source, String method, String format, Object... args) {
		android.util.Log.w(getTag(source), getMessage(method, format, args));
	}

	public static void warn(Object source, String method) {
		warn(source, method, null);
	}

	public static void error(Object source, String method, String format, Object... args) {
		android.util.Log.e(getTag(source), getMessage(method, format, args));
	}

	public static void error(Object source, String method) {
		error(source, method, null);
	}

	public static void exception(Object source, String method, Exception exception) {
		android.util.Log.e(getTag(source), getMessage(method, null), exception);
	}

	public static void exception(Exception exception) {
		exception("Exception", "exception", exception);
	}

	/**
	 * Returns the time to hand to stopTimerSafe().
	 */
	public static long startTimerSafe() {
		return System.currentTimeMillis();
	}

	/**
	 * Writes the time passed since start, with the arguments after it, e.g. "read: 12 ms Devices".
	 */
	public static void stopTimerSafe(long start, LogSource source, String method, Object... args) {
		StringBuilder text = new StringBuilder().append(System.currentTimeMillis() - start).append(" ms");
		for (Object arg : args) {
			text.append(' ').append(arg);
		}
		debug(source, method, "%s", text);
	}

	private static String getTag(Object source) {
		return source instanceof LogSource ? ((LogSource) source).getLogSourceName() : String.valueOf(source);
	}

	/**
	 * A null format gives the method alone; a format without arguments is written as it is.
	 */
	private static String getMessage(String method, String format, Object... args) {
		if (format == null) {
			return method;
		}
		return method + ": " + (args.length == 0 ? format : String.format(format, args));
	}
}
