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
	 * The result is always the empty string. Download success is not checked here.
	 */
	protected String doInBackground(String... inputString )
	{
		String rt = "";		
		
		HttpDownload.download(url, filename );
		
		return rt;
	}
		
	/**
	 * Runs on the UI thread after the download call returns. The broadcast is sent whatever the
	 * outcome of the download.
	 */
	protected void onPostExecute(String result )
	{
		Intent intent = new Intent( "RTCO.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS");
		activity.sendBroadcast(intent);
		

	}		

}
