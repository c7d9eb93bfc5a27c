/*
 * Stand-in for snowdream's android-autoupdater (com.github.snowdream.android.app.updater, served
 * by no registry here): the least time in milliseconds between two checks; 0 checks every time.
 */
package com.github.snowdream.android.app.updater;

public class UpdatePeriod {

	private long period;

	public UpdatePeriod(long period) {
		this.period = period;
	}

	public long getPeriod() {
		return period;
	}
}
