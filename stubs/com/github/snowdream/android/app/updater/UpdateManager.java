/*
 * Stand-in for snowdream's android-autoupdater (com.github.snowdream.android.app.updater, served
 * by no registry here). check() fetches the XML feed at the options' checkUrl on a worker thread:
 *   <update><versionCode>2</versionCode><versionName>1.1</versionName>
 *   <downloadUrl>http://...</downloadUrl><updateTips>...</updateTips>
 *   <packageName>com.example.app</packageName></update>
 * and on the UI thread offers a newer versionCode than the installed one in a dialog (OK opens
 * downloadUrl with ACTION_VIEW), or says by Toast that the app is up to date or that the check
 * failed (no answer, unreadable feed, or another app's package name when checkPackageName is set).
 */
package com.github.snowdream.android.app.updater;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

public class UpdateManager {

	private static final String TAG = "UpdateManager";
	private static long lastCheckTime = 0;

	public UpdateManager(Context context) {
	}

	public void check(final Context context, final UpdateOptions options) {
		long now = System.currentTimeMillis();
		if (now - lastCheckTime < options.getUpdatePeriod().getPeriod()) {
			return;
		}
		lastCheckTime = now;

		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> feed = null;
				try {
					feed = readFeed(options.getCheckUrl());
				} catch (Exception e) {
					Log.w(TAG, "update check failed: " + e);
				}
				final Map<String, String> result = feed;
				handler.post(new Runnable() {
					@Override
					public void run() {
						showResult(context, options, result);
					}
				});
			}
		}).start();
	}

	// Reads the text of each element under <update> into a map by element name.
	private Map<String, String> readFeed(String checkUrl) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(checkUrl).openConnection();
		conn.setConnectTimeout(10 * 1000);
		conn.setReadTimeout(10 * 1000);
		InputStream in = conn.getInputStream();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "utf-8");
			Map<String, String> feed = new HashMap<String, String>();
			String name = null;
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type == XmlPullParser.START_TAG) {
					name = parser.getName();
				} else if (type == XmlPullParser.TEXT && name != null) {
					feed.put(name, parser.getText().trim());
				} else if (type == XmlPullParser.END_TAG) {
					name = null;
				}
			}
			return feed;
		} finally {
			in.close();
			conn.disconnect();
		}
	}

	private void showResult(final Context context, UpdateOptions options, Map<String, String> feed) {
		int newVersionCode = -1;
		int curVersionCode = 0;
		try {
			newVersionCode = Integer.parseInt(feed.get("versionCode"));
			curVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			feed = null;
		}
		if (feed == null || (options.shouldCheckPackageName() && !context.getPackageName().equals(feed.get("packageName")))) {
			Toast.makeText(context, "Update check failed.", Toast.LENGTH_SHORT).show();
			return;
		}
		if (newVersionCode <= curVersionCode) {
			Toast.makeText(context, "The app is up to date.", Toast.LENGTH_SHORT).show();
			return;
		}

		final String downloadUrl = feed.get("downloadUrl");
		new AlertDialog.Builder(context)
				.setTitle("New version " + feed.get("versionName"))
				.setMessage(feed.get("updateTips"))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Here OK only hands downloadUrl to whatever app views it, while the
						// library downloads the package and starts its install itself.
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
