/*
 * Stand-in for snowdream's android-autoupdater (com.github.snowdream.android.app.updater, served
 * by no registry here): what UpdateManager.check checks, made with UpdateOptions.Builder.
 */
package com.github.snowdream.android.app.updater;

import android.content.Context;

public class UpdateOptions {

	private String checkUrl;
	private UpdatePeriod updatePeriod;
	private boolean checkPackageName;

	private UpdateOptions(Builder builder) {
		checkUrl = builder.checkUrl;
		updatePeriod = builder.updatePeriod;
		checkPackageName = builder.checkPackageName;
	}

	public String getCheckUrl() {
		return checkUrl;
	}

	public UpdatePeriod getUpdatePeriod() {
		return updatePeriod;
	}

	public boolean shouldCheckPackageName() {
		return checkPackageName;
	}

	public static class Builder {
		private String checkUrl;
		private UpdatePeriod updatePeriod;
		private boolean checkPackageName;

		public Builder(Context context) {
		}

		public Builder checkUrl(String checkUrl) {
			this.checkUrl = checkUrl;
			return this;
		}

		// the XML feed is the only format there is
		public Builder updateFormat(UpdateFormat updateFormat) {
			return this;
		}

		public Builder updatePeriod(UpdatePeriod updatePeriod) {
			this.updatePeriod = updatePeriod;
			return this;
		}

		public Builder checkPackageName(boolean checkPackageName) {
			this.checkPackageName = checkPackageName;
			return this;
		}

		public UpdateOptions build() {
			return new UpdateOptions(this);
		}
	}
}
