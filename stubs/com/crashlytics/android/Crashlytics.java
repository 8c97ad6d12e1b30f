/*
 * Plain stand-in for the Crashlytics kit (crash reporting), which no registry serves: it holds
 * its settings for Fabric to log and reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {

	private final boolean disabled;

	private Crashlytics(boolean disabled) {
		this.disabled = disabled;
	}

	@Override
	public String toString() {
		return "Crashlytics(disabled=" + disabled + ")";
	}

	public static class Builder {
		private boolean disabled;

		public Builder disabled(boolean disabled) {
			this.disabled = disabled;
			return this;
		}

		public Crashlytics build() {
			return new Crashlytics(disabled);
		}
	}
}
