/*
 * Displays a bundled HTML raw resource in a WebView under a given title. onCreate takes
 * "title_name" and "raw_id" from the launching intent's extras. init then shows the title and
 * loads the resource text, read by readRawFile, as UTF-8 HTML.
 */
package com.lanratra.ibraceletplus.rtco.theme.premier;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.rtco.BleFragmentActivity;
import com.lanratra.ibraceletplus.rtco.R;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

public class HtmlContentActivity extends BleFragmentActivity {
	private String TAG = "User manual activity";
	private boolean fadeHeader = true;
	private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private String title_name;
    private int raw_id;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bStopService = false;
		Bundle bundle = getIntent().getExtras();
		title_name = bundle.getString("title_name");
		// raw_id must name an existing raw resource. For an unknown id, openRawResource throws
		// Resources.NotFoundException, which readRawFile does not catch because it only catches
		// IOException.
		raw_id = bundle.getInt("raw_id");
		
		setContentView(R.layout.activity_html_content);
		init();
		
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return true;
	}

	private void init() {
		LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
		llBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
		
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(title_name);
		getSupportActionBar().setTitle(title_name);

		WebView wvContent = (WebView) findViewById(R.id.wvContent);
		
		wvContent.getSettings().setDefaultTextEncodingName("UTF-8");
		// Passes the HTML as a string with null base and history URLs. An empty string from a
		// failed read shows a blank page.
		wvContent.loadDataWithBaseURL(null, readRawFile(raw_id), "text/html", "UTF-8", null);
	}

	/**
	  * 读取raw资源文件
	  * 
	  * @param raw_id
	  *            资源ID
	  * @return 读取到的文件内容
	 */
	 String readRawFile(int raw_id) {
		 Resources r = getResources();
		 InputStream is = null;
		 // Starts empty, so an IOException while reading returns "" rather than null.
		 String data = "";
		 try {
			 is = r.openRawResource(raw_id);
			 // Sizes the buffer from available() and fills it with a single read before decoding
			 // it as UTF-8.
			 byte[] buffer = new byte[is.available()];
			 is.read(buffer);
			 // utf-8编码
			 data = EncodingUtils.getString(buffer, "UTF-8");
			 // Logs the full decoded content at info level.
			 Log.i(TAG, "read:" + data);
		 } catch (IOException e) {
			 Log.e(TAG, "write file", e);
		 } finally {
			 // Closes the stream on every path. A close failure is only logged, and the data
			 // already read is still returned.
			 if (is != null)
				 try {
					 is.close();
				 } catch (IOException e) {
					 Log.e(TAG, "close file", e);
				 }
		 }
		 return (data);
	 }

}
