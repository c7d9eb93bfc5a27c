package com.lanratra.ibraceletplus.rtco.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

/**
 * Downloads one file in the background, then notifies through a broadcast. Any arguments passed to
 * execute are ignored.
 */
public class DownloadFile extends AsyncTask<String, String, String>
{
	
	String url;
	String filename;
	Activity activity;
	
	public DownloadFile(Activity activity, String strUrl, String strFileName )
	{
		super();
		this.activity = activity;
		this.url = strUrl;
		this.filename = strFileName;
	}
					
					
				
	/**
	 * The result is the empty string when the file was saved, else null.
	 */
	protected String doInBackground(String... inputString )
	{
		String rt = "";		
		
		if (!HttpDownload.download(url, filename ))
			rt = null;
		
		return rt;
	}
		
	/**
	 * Runs on the UI thread after the download call returns, and tells its outcome.
	 */
	protected void onPostExecute(String result )
	{
		Intent intent = new Intent(result != null ? "RTCO.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS"
				: "RTCO.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR");
		activity.sendBroadcast(intent);
		

	}		

}
