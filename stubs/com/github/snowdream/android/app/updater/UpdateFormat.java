/*
 * Stand-in for snowdream's android-autoupdater (com.github.snowdream.android.app.updater, served
 * by no registry here): the format of the update feed. Only the XML feed is used (see UpdateManager).
 */
package com.github.snowdream.android.app.updater;

public enum UpdateFormat {
	XML
}
