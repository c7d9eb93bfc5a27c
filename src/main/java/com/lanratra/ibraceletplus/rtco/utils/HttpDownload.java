package com.lanratra.ibraceletplus.rtco.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL with GET into a file.
 */
public class HttpDownload
{
	/**
	 * Returns true when the whole body was written to file. On any failure (non-200 answer,
	 * network or file error) returns false and removes the partial file.
	 */
	public static boolean download(String url, String file)
	{
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		boolean ok = false;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			// Any other status leaves ok false, so the file is removed below.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				in = conn.getInputStream();
				out = new FileOutputStream(file);
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				// Set only after the body was fully copied. A read or write error leaves it false.
				ok = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// out is closed before the file may be deleted below.
				if (out != null)
					out.close();
				if (in != null)
					in.close();
			} catch (Exception e) {
				// A failed close counts as a failed download, even after a full copy.
				ok = false;
			}
			if (conn != null)
				conn.disconnect();
		}
		// Also runs when the file was never opened. Deleting a missing file only returns false.
		if (!ok)
			new File(file).delete();
		return ok;
	}
}
