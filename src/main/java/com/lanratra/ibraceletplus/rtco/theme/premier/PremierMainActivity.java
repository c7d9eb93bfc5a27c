/*
 * Runs the main screen of the band app: a sliding pane holds the menu list, and the content pane
 * shows the fragment or starts the activity picked from it. Background threads send JSON requests
 * over HTTP POST and hand the raw response strings to Handlers created on the UI thread, which
 * parse error_code, write results into the running-data store and broadcast reload notices to
 * other screens. On creation it fetches the user profile and bound devices and uploads the phone
 * position; a broadcast receiver authenticates a connected band and handles remote camera
 * triggers. Back presses and the exit menu item go through exit(), which returns to the dashboard
 * first, then wants a second press within two seconds, and finally pushes pending profile edits
 * before ending the process.
 */
package com.lanratra.ibraceletplus.rtco.theme.premier;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.lanratra.ibraceletplus.rtco.BleDeviceItem;
import com.lanratra.ibraceletplus.rtco.BleFragmentActivity;
import com.lanratra.ibraceletplus.rtco.CameraFragment;
import com.lanratra.ibraceletplus.rtco.CommonAttributes;
import com.lanratra.ibraceletplus.rtco.DeviceConfigureActivity;
import com.lanratra.ibraceletplus.rtco.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rtco.R;
import com.lanratra.ibraceletplus.rtco.WelcomeActivity;
import com.lanratra.ibraceletplus.rtco.utils.SysUtils;
import com.lanratra.ibraceletplus.rtco.widget.SlideMenuItem;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PremierMainActivity extends BleFragmentActivity implements PremierSlideListFragment.Callbacks{

	
	private String TAG = "PremierMainActivity";
	/**
	 * Wall-clock time in ms of the last startAuthDeviceThread call, throttled or not; 0 lets the
	 * first call always start a request.
	 */
	private long last_auth_timestamp = 0l;
	
	/**
	 * Position of the last selected SLIDE_MENU_ITEM entry in the slide list; it stays null until
	 * onItemSelected first handles such an entry.
	 */
	private Integer mCurMenuItem;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private SlidingPaneLayout mSlidingLayout;
	/**
	 * Fragment last shown through switchContent; only that method reads or writes it, and
	 * onItemSelected does not update it.
	 */
	private Fragment mContent;
	private AlertDialog showingDialog = null;
    private boolean fadeHeader = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main_premier);
		
		// 设定 slide-menu-list 为激活模式
		PremierSlideListFragment listFragment = (PremierSlideListFragment)getSupportFragmentManager()
                .findFragmentById(R.id.slide_list);
        // Keeps the tapped menu row marked as activated, so the list shows which entry is current.
        listFragment.setActivateOnItemClick(true);
        
        // 滑动打开
        mSlidingLayout = (SlidingPaneLayout) findViewById(R.id.sliding_pane_layout);
        mSlidingLayout.setPanelSlideListener(new SliderListener());
        // Start with the menu visible; onItemSelected below only acts while the pane is open or
        // cannot slide, so opening it first lets the default selection go through.
        mSlidingLayout.openPane();

        // One-shot listener: after the first layout pass it decides whether options menus stay
        // hidden, then removes itself.
        mSlidingLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(new GZSlideLayoutListener());

        // These calls only start threads and return at once, so the default page below is set up
        // before any server reply arrives; each reply is handled later on the UI thread.
        startGetUserInfoThread();
        startGetDeviceInfoThread();
        startGpsUploadThread();

        // Default is the first menu item
        onItemSelected("0");
        
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // The home arrow is drawn as a menu icon; tapping it opens the slide pane in
        // onOptionsItemSelected.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.acb_menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The receiver listens both for remote-shutter triggers from the band and for BLE state
        // changes; the same object must be unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("RTCO.TAKE_PICTURE");
        intentFilter.addAction("RTCO.BLESTATECHANGED_BROADCAST");
        registerReceiver(receiver, intentFilter);

        // a band already linked when this screen opens sends no state change: authenticate it now
        int state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "cur_ble_state", String.valueOf(0)));
        if (state == CommonAttributes.ble_connected || state == CommonAttributes.ble_connected_completed)
            startAuthDeviceThread();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate; unregistering before super.onDestroy
        // keeps broadcasts from reaching a destroyed activity.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Guarded because mDrawerToggle may be null here; the guard skips the call in that case.
        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }
    
    /**
     * 从服务器重新获取用户信息
     */
    public void startGetUserInfoThread()
    {
    	// 存在登录凭证时才获取当前用户信息
    	String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", "");
		// With no stored passport there is no session to query, so no thread starts and
		// getUserInfoHandler never runs.
		if (passport.length() != 0) {
			getUserInfoThread = new Thread(getUserInfoRunnable);
			getUserInfoThread.start();
		}
    }
    
    /**
     * 从服务器重新获取当前用户的绑定设备信息，为空表示还未绑定过设备
     */
    public void startGetDeviceInfoThread()
    {
    	// 从web拉去设备信息之前需要清空 设备信息表
    	IBraceletplusSQLiteHelper.deleteBindedDeviceInfoData(iBraceletplusHelper);
    	
    	// 获取当前下用户的所有绑定设备信息
    	String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", "");
		if (passport.length() != 0) {
			getDeviceInfoThread = new Thread(getDeviceInfoRunnable);
			getDeviceInfoThread.start();
		}
    }
    
    public void startAuthDeviceThread()
    {
    	// Throttle on a sliding window: a call within 10,000 ms of the previous one is dropped but
    	// still moves the stamp, so calls at 0 s, 8 s and 16 s start only one request, while 0 s
    	// and 11 s start two.
    	long now = System.currentTimeMillis();
    	
    	if(now - last_auth_timestamp < 10000l)
    	{
    		last_auth_timestamp = now;
    		return;
    	}
    	
    	authDeviceThread = new Thread(authRunnable);
    	authDeviceThread.start();    	
    	
    	last_auth_timestamp = now;
    }
    
    public void startGpsUploadThread()
    {
    	// the phone's last known position (network, else GPS) is what gps_upload sends
    	LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    	// getLastKnownLocation throws SecurityException when location permission is missing; that
    	// is logged and the upload thread still starts with whatever is stored.
    	try {
    		Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    		if (location == null)
    			location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    		if (location != null) {
    			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "latitude", String.valueOf(location.getLatitude()));
    			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "longitude", String.valueOf(location.getLongitude()));
    		}
    	} catch (SecurityException e) {
    		Log.w(TAG, "no location permission");
    	}
    	// The thread starts in every case; gpsUploadRunnable itself returns early when the stored
    	// coordinates are both 0.0.
    	gpsUploadThread = new Thread(gpsUploadRunnable);
    	gpsUploadThread.start();    	
    }

    public boolean isOpened() {
        return mSlidingLayout.isOpen();
    }

    public void openPane() {
        mSlidingLayout.openPane();
    }

    public void closePane() {
        mSlidingLayout.closePane();
    }

    /**
     * Uses hide/show instead of replace, so fragments already added keep their view state; passing
     * the fragment that is already current does nothing.
     */
    public void switchContent(Fragment from, Fragment to) {
        if (mContent != to) {
            mContent = to;
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            if (!to.isAdded()) { // 先判断是否被add过
                transaction.hide(from).add(R.id.content_pane, to).commit(); // 隐藏当前的fragment，add下一个到Activity中
            } else {
                transaction.hide(from).show(to).commit(); // 隐藏当前的fragment，显示下一个
            }
        }
    }
    
    /**
     * Rebuilds the menu rows from stored data and redraws them; callers run it after the user
     * name, avatar or login state changes.
     */
    public void updateSlideListFragment()
    {
    	((PremierSlideListFragment) getSupportFragmentManager().findFragmentById(
                R.id.slide_list)).initListData();
    	
    	((PremierSlideListFragment) getSupportFragmentManager().findFragmentById(
                R.id.slide_list)).getmAdapter().notifyDataSetChanged();
    }

    @Override
    public void onItemSelected(String id) {

        // Ignored while the pane can slide but is closed, so a tap that lands while the menu is
        // hidden does nothing.
        if(!mSlidingLayout.isSlideable() || mSlidingLayout.isOpen()) {
        	SlideMenuItem item = ((PremierSlideListFragment) getSupportFragmentManager().findFragmentById(
                            R.id.slide_list)).mListData.get(Integer.valueOf(id));
        	
        	// Only rows of type SLIDE_MENU_ITEM change the highlight; other row types skip
        	// straight to the tag switch.
        	if(item.getmType()==PremierSlideListFragment.SLIDE_MENU_ITEM)
        	{
        		// 点击同一个菜单项的话要关闭滑动面板，一般适用于toggle行为的菜单项
        		if(mCurMenuItem == Integer.valueOf(id) )
        			mSlidingLayout.closePane();
        		
        		mCurMenuItem = Integer.valueOf(id);
        		
        		int nSize = ((PremierSlideListFragment) getSupportFragmentManager().findFragmentById(
                        R.id.slide_list)).mListData.size();
        		
        		// Clears every row's state before marking the tapped one with state 1, so exactly
        		// one row is highlighted; e.g. with 6 rows, tapping row 2 leaves states
        		// 0,0,1,0,0,0.
        		for(int i=0;i<nSize;i++)
        		{
        			((PremierSlideListFragment) getSupportFragmentManager().findFragmentById(
                            R.id.slide_list)).mListData.get(i).setmState(0);
        		}
        			
        		item.setmState(1);
        		
        		((PremierSlideListFragment) getSupportFragmentManager().findFragmentById(
                        R.id.slide_list)).getmAdapter().notifyDataSetChanged();
        	}
        	
            // update the main content by replacing fragments
        	switch(item.getmTag())
        	{
        	// The dashboard, sport data, achievement and plus entries all load a new
        	// PremierMainFragment; only this entry also sets the title. Each case records the
        	// fragment and its name, which exit() and capturePicture() later compare against.
        	case PremierSlideListFragment.PRIMIER_SLIDE_MENU_MAIN:
        	{
        		getSupportActionBar().setTitle(getResources().getString(
                        R.string.left_menu_digital_panel));
        		PremierMainFragment mainFragment = new PremierMainFragment();
        		// The content pane is swapped through the platform fragment manager, not the
        		// support manager used by switchContent and the back-stack check in onKeyDown.
        		getFragmentManager().beginTransaction().replace(R.id.content_pane, mainFragment).commit();
        		setFragment(mainFragment);
        		setmCurFragmentName("PremierMainFragment");
        	}
        	break;
        	
        	case PremierSlideListFragment.PRIMIER_SLIDE_MENU_SPORT_DATE:
        	{
        		PremierMainFragment mainFragment = new PremierMainFragment();
        		getFragmentManager().beginTransaction().replace(R.id.content_pane, mainFragment).commit();
        		setFragment(mainFragment);
        		setmCurFragmentName("PremierMainFragment");
        	}
        	break;
        	
        	case PremierSlideListFragment.PRIMIER_SLIDE_MENU_ACHIEVEMENT:
        	{
        		PremierMainFragment mainFragment = new PremierMainFragment();
        		getFragmentManager().beginTransaction().replace(R.id.content_pane, mainFragment).commit();
        		setFragment(mainFragment);
        		setmCurFragmentName("PremierMainFragment");
        	}
        	break;
        	
        	case PremierSlideListFragment.PRIMIER_SLIDE_MENU_PLUS:
        	{
        		PremierMainFragment mainFragment = new PremierMainFragment();
        		getFragmentManager().beginTransaction().replace(R.id.content_pane, mainFragment).commit();
        		setFragment(mainFragment);
        		setmCurFragmentName("PremierMainFragment");
        	}
        	break;
        	
        	case PremierSlideListFragment.PRIMIER_SLIDE_MENU_BAND:
        	{
        		getSupportActionBar().setTitle(getResources().getString(
                        R.string.left_menu_device));
        		PremierSettingDeviceInfoFragment fragment = new PremierSettingDeviceInfoFragment();
        		getFragmentManager().beginTransaction().replace(R.id.content_pane, fragment).commit();
        		setFragment(fragment);
        		setmCurFragmentName("PremierSettingDeviceInfoFragment");
        	}
        	break;
        	
        	case PremierSlideListFragment.PRIMIER_SLIDE_MENU_ABOUT:
        	{
        		getSupportActionBar().setTitle(getResources().getString(
                        R.string.left_menu_about));
        		PremierAboutFragment fragment = new PremierAboutFragment();
        		getFragmentManager().beginTransaction().replace(R.id.content_pane, fragment).commit();
        		setFragment(fragment);
        		setmCurFragmentName("PremierAboutFragment");
        	}
        	break;
        	
        	case PremierSlideListFragment.PRIMIER_SLIDE_MENU_USER_PROFILE:
        	{
        		// Entries that open another activity return here, skipping the pane close at the
        		// end, so the menu is still open when the user comes back.
        		Intent intent = new Intent(PremierMainActivity.this, PremierSettingUserInfoActivity.class);
                startActivity(intent);
        	}
        	return;
        	
        	case PremierSlideListFragment.PRIMIER_SLIDE_MENU_HELP:
        	{
        		Intent intent = new Intent(this, HelpActivity.class);
            	Bundle bundle = new Bundle();
            	bundle.putString("title_name", getResources().getString(
                     R.string.help_title));
            	intent.putExtras(bundle);
        		startActivity(intent);
        	}
        	return;
        	
        	// 重置登录
        	case PremierSlideListFragment.PRIMIER_SLIDE_MENU_EXIT:
        	{
        		// 置为全新状态
        		resetLocalUserInfo();
        		
        		Intent intent = new Intent(this,WelcomeActivity.class);
                // SINGLE_TOP with CLEAR_TOP reuses an existing WelcomeActivity and removes
                // activities above it from the task.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // quit without the back-press confirmation, also from a page other than the dashboard
                isExit = true;
                exit();
                exit();
        	}
        	break;
        	
        	// 久坐提醒
        	case PremierSlideListFragment.PRIMIER_SLIDE_MENU_ACTIVITY_REMINDER:
        	{
        		Intent intent = new Intent(this,ActivityReminderActivity.class);
                startActivity(intent);
        	}
        	return;
        	
        	// 静音闹钟
        	case PremierSlideListFragment.PRIMIER_SLIDE_MENU_SILENT_ALARMS:
        	{
        		Intent intent = new Intent(this,SilentAlarmsActivity.class);
                startActivity(intent);
        	}
        	return;
        	}

            // After a content change the pane closes so the new page is visible; mCurMenuItem is
            // set before this point whenever a SLIDE_MENU_ITEM row was tapped.
            if(mCurMenuItem != -1)
            	mSlidingLayout.closePane();
        }
    }
    
    @Override  
    public void onActivityResult(int requestCode, int resultCode, Intent data) {  
        // The code is reduced by 65536 before matching, so only 65536 (case 0) and 65537 (case 1)
        // are handled; e.g. 65537 gives 1 and reloads settings, and every other code is ignored.
        switch (requestCode-65536)  
        {  
    		case 0:
    		{
    			if(data!=null)
    			{ 
    				// Reconnects only when data is present and the result code is 0, using the MAC
    				// address the child activity returned.
    				if(resultCode == 0)
            		{
            			String deviceMacAddress = data.getStringExtra("deviceMacAddress");
            			reconnectBleDevice(deviceMacAddress);
            		}
                } 
                break;  
    		}
    		case 1:
    		{
    			initSettings();
    		}
    		break;
    		
        }  
    }  
    
	/**
	 * Returns true without inflating anything, so the activity adds no items of its own; the
	 * fragments' options menus are switched off in panelOpened and panelClosed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The home button only opens a closed pane; when the pane is already open, the press goes
        // to the superclass like any other item.
        if (item.getItemId() ==  android.R.id.home && !mSlidingLayout.isOpen()) {
            mSlidingLayout.openPane();
        }
        else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
	
	 /**
     * When the slide panel is closed, set the menu items to be not visible
     */
    private void panelClosed() {
        // remove menu items from action bar
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_pane);
        if(f != null)
            f.setHasOptionsMenu(false);

        f = getSupportFragmentManager().findFragmentById(R.id.slide_list);
        if(f != null)
            f.setHasOptionsMenu(false);
    }

    /**
     * When the menu slide panel is open, set the menu items to be not visible
     */
    private void panelOpened() {
        // Both branches hide the options menus of the content and the list fragments.
        if (mSlidingLayout.isSlideable()) {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_pane);
            if(f != null)
                f.setHasOptionsMenu(false);

            f = getSupportFragmentManager().findFragmentById(R.id.slide_list);
            if(f != null)
                f.setHasOptionsMenu(false);
        } else {
            // not slideable (tablet in landscape)
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_pane);
            if(f != null)
                f.setHasOptionsMenu(false);

            f = getSupportFragmentManager().findFragmentById(R.id.slide_list);
            if(f != null)
                f.setHasOptionsMenu(false);
        }
    }
    
	@SuppressLint("NewApi")
    private class GZSlideLayoutListener 
                          implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {

            // On a phone-sized layout with the pane closed the closed state applies; in every
            // other layout the open state applies.
            if (mSlidingLayout.isSlideable() && !mSlidingLayout.isOpen())
                panelClosed();
            else
                panelOpened();

            // remove the listener
            if (Build.VERSION.SDK_INT >= 16)
                mSlidingLayout.getViewTreeObserver().removeOnGlobalLayoutListener(
                                                                this);
            else
                mSlidingLayout.getViewTreeObserver().removeGlobalOnLayoutListener(
                                                                this);
        }
    }

    private class SliderListener extends SlidingPaneLayout.SimplePanelSlideListener {
        @Override
        public void onPanelOpened(View panel) {
            // Keeps the options menus in line with the pane as the user drags it; the initial
            // state is set by GZSlideLayoutListener.
            panelOpened();
        }

        @Override
        public void onPanelClosed(View panel) {
            panelClosed();
        }

		@Override
		public void onPanelSlide(View view, float slideOffset) {
		}
    }
	
	 /**
	  * Static, so the pending-exit flag belongs to the class rather than this instance; it is true
	  * only during the two-second window after the first back press, or when the exit menu item
	  * forces an immediate quit.
	  */
	 private static boolean isExit = false;
	 /**
	  * Receives the delayed message from exit() and clears isExit, ending the window for a second
	  * back press.
	  */
	 Handler mHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			isExit = false;
			return true;
		}
	 });
     
	 @Override  
	 public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {  
 
	     boolean result = true;
         // Back is sent to exit() only when the support back stack is empty; returning false
         // without calling the superclass means the default back handling in this method does not
         // run.
         if ((keyCode == KeyEvent.KEYCODE_BACK) ) {  
             FragmentManager fManager = getSupportFragmentManager();
             if(fManager.getBackStackEntryCount()==0)  
             {
            	 exit();
            	 result = false;
             }
             else
            	 result = super.onKeyDown(keyCode, event);
         } 
         else
        	 result = super.onKeyDown(keyCode, event);
         return result;
     } 
	 
	 /**
	  * Three stages: away from the dashboard it returns there; on the dashboard the first call
	  * shows a toast and opens a 2000 ms window; a second call inside that window quits.
	  */
	 public void exit() {
		// 如果不在主界面则返回主界面，如果再主界面则退出应用
		if(!mCurFragmentName.equalsIgnoreCase("PremierMainFragment"))
		{
			getSupportActionBar().setTitle(getResources().getString(R.string.left_menu_digital_panel));
			PremierMainFragment mainFragment = new PremierMainFragment();
			getFragmentManager().beginTransaction().replace(R.id.content_pane, mainFragment).commit();
			setFragment(mainFragment);
			setmCurFragmentName("PremierMainFragment");
		}
		else
		{
			if(!isExit) {
				isExit = true;
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.app_exit_confirm),
								Toast.LENGTH_SHORT).show();
				// 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务
				mHandler.sendEmptyMessageDelayed(0, 2000);
			}
			else {
				String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", "");
				// update_userinfo_state holds "true" or "false" as text; Boolean.valueOf reads any
				// other text, or a missing value with its "false" default, as false.
				boolean bUpdate = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "update_userinfo_state",String.valueOf(false)));
				// 如果未变动就退出
				if (passport.length() > 0 && bUpdate) {
					updateUserInfoThread = new Thread(updateUserInfoRunnable);
					updateUserInfoThread.start();

				} else {
					// The flag is written before the service is stopped and the process ends.
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "ble_disconnect_mode",String.valueOf(true));
					finishService();
					finish();
					// System.exit(0) ends the whole process, including any request threads still
					// running.
					System.exit(0);
				}
			}
		}		
	 }
     
	 private Thread updateUserInfoThread;
	 
	 // 更新数据线程
	 Handler updateUserInfoHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// The runnable always puts "result"; it is an empty string when the request failed,
			// and new JSONObject then throws, which the catch below logs.
			String result = msg.getData().getString("result");
			Log.i(TAG, "updateUserInfo result:" + result);

			try {
				JSONObject resultObj = new JSONObject(result);
				// error_code is expected as a JSON string; a numeric value makes the String cast
				// throw, which the generic catch logs.
				int errorCode = Integer.valueOf((String) resultObj
						.get("error_code"));
				Log.w(TAG, "updateUserInfo result : " + errorCode);
				
				switch (errorCode) {
				case 200:
					// 设置用户修改信息状态为 未更新状态
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
							"update_userinfo_state",
							String.valueOf(false));
					break;
				default:
					// 处理认证错误
					process_authflag(resultObj);
					break;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 无论更新结果如何都退出应用
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
					"ble_disconnect_mode",
					String.valueOf(true));
			finishService();
			finish();
			System.exit(0);

			return true;
		}

	});
	 
     /**
      * Runs on a worker thread so the HTTP call stays off the UI thread; the result goes back
      * through updateUserInfoHandler, which runs on the thread that created it.
      */
     public Runnable updateUserInfoRunnable=new Runnable(){   
		@Override   
		public void run() {   
			String result = updateUserInfo();
			
			Message msg = new Message();
	        Bundle data = new Bundle();
	        data.putString("result", result);
	        msg.setData(data);
	        PremierMainActivity.this.updateUserInfoHandler.sendMessage(msg);
		}   
	};
     
	// 更新所有用户信息
	private String updateUserInfo() {
		// Every request in this class follows the same pattern: action_cmd names the operation,
		// seq_id is the current time in ms, and body carries the passport as tid plus the
		// operation's fields.
		String url = "https://api.vendor.example/ronaldo-member";
		HttpPost request = new HttpPost(url);
		JSONObject param = new JSONObject();
		String result = "";

		try {

			param.put("action_cmd", "user_update");
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));
			param.put("version", SysUtils.getApiVersion());

			JSONObject bodyInfo = new JSONObject();
			String passport = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "", "");
			bodyInfo.put("tid", passport);
			String uid = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "userid", "");
			bodyInfo.put("uid", uid);
			bodyInfo.put("vid", SysUtils.getVID());
			String nickname = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "nickname", "");
			// The nickname is URL-encoded as UTF-8 so it reaches the server as ASCII;
			// getUserInfoHandler decodes the name field the same way.
			nickname = URLEncoder.encode(nickname, "utf-8");
			bodyInfo.put("name", nickname);
			// Gender is sent as a number while the other fields go as strings; stored text that is
			// not an integer throws NumberFormatException, the generic catch logs it and the
			// method returns "".
			int nGender = Integer.valueOf(IBraceletplusSQLiteHelper
					.getRunningData(iBraceletplusHelper,
							"Gender",
							"1"));
			bodyInfo.put("gender", nGender);
			// Missing values fall back to fixed defaults (height 172, weight 60, stride 45, birth
			// 1980-01-01), so after resetLocalUserInfo these are the numbers sent.
			String height = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "Height",
					"172");
			bodyInfo.put("height", height);
			String weight = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "Weight",
					"60");
			bodyInfo.put("weight", weight);
			String stride = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "StepStride",
					"45");
			bodyInfo.put("stride", stride);
			String birthday = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "Birthday",
					"1980-01-01");
			bodyInfo.put("birth", birthday);

			param.put("body", bodyInfo);

			Log.i(TAG, "updateUserInfo request:" + param.optString("action_cmd"));

			StringEntity se = new StringEntity(param.toString());
			request.setEntity(se);

			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(request);
			// Any exception leaves result as "", which the handler sees as unparsable JSON.
			result = EntityUtils.toString(httpResponse.getEntity());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
     
	/**
	 * 获取图片url数据
	 * 
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public byte[] getImage(String path) throws Exception {
		// Downloads the whole body into memory; gives null for any status other than 200, and lets
		// connection or read errors propagate to the caller.
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// 5 * 1000 = 5000 ms connect timeout; no read timeout is set here.
		conn.setConnectTimeout(5 * 1000);
		conn.setRequestMethod("GET");
		InputStream inStream = conn.getInputStream();
		if (conn.getResponseCode() == 200) {
			return readStream(inStream);
		}
		return null;
	}

	/**
	 * 获取图片url流
	 * 
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public InputStream getImageStream(String path) throws Exception {
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5 * 1000);
		conn.setRequestMethod("GET");
		// Returns the open stream only for status 200, leaving reading and closing to the caller;
		// any other status gives null.
		if (conn.getResponseCode() == 200) {
			return conn.getInputStream();
		}
		return null;
	}

	/**
	 * 从输入流中获取数据
	 * 
	 * @param inStream
	 *            输入流
	 * @return
	 * @throws Exception
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {
		// Copies in 1024-byte chunks until read returns -1; e.g. a 2500-byte body takes three
		// reads of 1024, 1024 and 452 bytes. Both streams are closed only on success, since an
		// exception skips the close calls.
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return outStream.toByteArray();
	}
	
	/**
	 * Shared between the download thread, the save thread and the UI handlers without locking;
	 * connectNet writes mBitmap and curAvatarFilename before posting to connectHandler, which then
	 * starts the save thread.
	 */
	protected Bitmap mBitmap;
	protected String imgUrl;
	protected String mSaveMessage;
	protected String curAvatarFilename;
	
	/**
	 * Runs on its own thread because JPEG encoding and file output are slow; the outcome goes back
	 * through messageHandler.
	 */
	private Runnable saveFileRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				saveFile(mBitmap, curAvatarFilename);
				mSaveMessage = "图片保存成功！";
			} catch (IOException e) {
				mSaveMessage = "图片保存失败！";
				e.printStackTrace();
			}

			// A message is sent after success and failure alike, so the slide list is refreshed in
			// both cases.
			messageHandler.sendMessage(messageHandler.obtainMessage());
		}
	};
	
	private Handler messageHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Log.d(TAG, mSaveMessage);
			// Reloads the menu rows after the save attempt; mSaveMessage is only logged, never
			// shown to the user.
			updateSlideListFragment();
			return true;
		}
	});

	/**
	 * 保存图片到指定路径
	 * 
	 * @param bm
	 *            位图对象
	 * @param fileName
	 *            文件路径
	 * @throws IOException
	 */
	public void saveFile(Bitmap bm, String fileName) throws IOException {

		// Creates or overwrites the file at the given path as a JPEG at quality 100; the stream is
		// closed only when compress and flush succeed.
		File myCaptureFile = new File(fileName);

		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(myCaptureFile));
		bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);

		bos.flush();
		bos.close();
	}
	
	/**
	 * References to the most recent worker of each kind; starting the same request again replaces
	 * the reference.
	 */
	private Thread getUserInfoThread;
	private Thread getDeviceInfoThread;
	private Thread authDeviceThread;
	private Thread gpsUploadThread = null;
	private Thread addUserInfoThread;
	/**
	 * 连接网络并且获取图片
	 */
	private Runnable connectNet = new Runnable() {
		public void run() {
			try {

				String imgPath = SysUtils
						.createSDCardDir("/rtco/imgs");
				if (imgPath.length() != 0) {
					// Fixed file name, so each login overwrites the previous avatar;
					// resetLocalUserInfo deletes this same path.
					curAvatarFilename = imgPath + "/" + "headimg.jpg";

					// 连接网络获得图片并且解析成流和字节数组
					byte[] data = getImage(imgUrl);
					if (data != null) {
						mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					} else {
						Toast.makeText(PremierMainActivity.this, "Image error!", Toast.LENGTH_SHORT).show();
					}

					// mBitmap ends up with the result of this second download via the stream; it
					// is null when the stream is null or cannot be decoded.
					mBitmap = BitmapFactory.decodeStream(getImageStream(imgUrl));

					// Signals the UI thread even when mBitmap is null; connectHandler then skips
					// the save.
					connectHandler.sendEmptyMessage(0);
					Log.d(TAG, "set image ...");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 图片获取后在新线程中保存到本地
	 */
	private Handler connectHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			Log.d(TAG, "display image");
			if (mBitmap != null) {
				new Thread(saveFileRunnable).start();
			}
			return true;
		}
	});
	
	 // 获取当前用户信息
	 Handler getUserInfoHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			Log.i(TAG, "getUserInfo result:" + result);

			try {
				JSONObject resultObj = new JSONObject(result);
				int errorCode = Integer.valueOf((String)resultObj.get("error_code"));
				Log.w(TAG, "getUserInfo result : " + errorCode);
				
				switch(errorCode)
				{
				case 200:	
					if(resultObj.getJSONObject("body").isNull("userinfo") == false)
					{
						JSONArray userinfo = resultObj.getJSONObject("body").getJSONArray("userinfo");
						Log.i(TAG, "get userinfo length :" + userinfo.length());
						
						// An empty list means the server knows the passport but has no profile;
						// user_add creates one from local values, and the break skips the field
						// copying.
						if(userinfo.length() == 0)
						{
							// 在服务器端创建新的账户
							addUserInfoThread = new Thread(addUserInfoRunnable);
							addUserInfoThread.start();
							break;
						}

						// Only the first record is used; further entries in the array are ignored.
						JSONObject userinfoObj = (JSONObject) userinfo.get(0);
						
						if(userinfoObj.isNull("uid") == false)
						{
							// The uid is stored before the reload broadcast and the slide-list
							// refresh, so receivers and the menu read the new user id.
							IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "userid", userinfoObj.getString("uid"));
							
							String uid = userinfoObj.getString("uid");
							
							// 重载数据
							Intent intent = new Intent("RTCO.ACTION_NOTIFY_RELOAD_DATA");
							PremierMainActivity.this.sendBroadcast(intent);
							
							// 更新侧拉菜单
							updateSlideListFragment();
							
							// 根据uid地址重新与设备链接
							BleDeviceItem infoItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper,uid);
							Log.e(TAG, "init connect to " + infoItem.getBleDeviceAddress());
							
							if(infoItem.getBleDeviceAddress() != null)
							{
								mDeviceAddress = infoItem.getBleDeviceAddress();
								// 尝试初始化连接设备
								reconnectBleDevice(mDeviceAddress);
							}
						}	
						
						// Every field is optional: a missing or null key keeps the local value, so
						// partial replies overwrite only what they carry.
						if (userinfoObj.isNull("name") == false)
						{
							// Reverses the URL encoding applied when the name is sent in
							// addUserInfo and updateUserInfo.
							String nickname = URLDecoder.decode(userinfoObj.getString("name"),"utf-8");
							IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "nickname", nickname);
						}

						if(userinfoObj.isNull("gender") == false)							
							IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
									"Gender", userinfoObj.getString("gender"));
						
						if(userinfoObj.isNull("height") == false)
							IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
									"Height", userinfoObj.getString("height"));
						
						if(userinfoObj.isNull("weight") == false)	
							IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
									"Weight", userinfoObj.getString("weight"));
						
						if(userinfoObj.isNull("stride") == false)	
							IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
									"StepStride", userinfoObj.getString("stride"));
						
						if(userinfoObj.isNull("birth") == false)	
							IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
									"Birthday", userinfoObj.getString("birth"));
						
						// 获取用户图片url地址链接
						if (userinfoObj.isNull("img_url") == false) {
							imgUrl = userinfoObj.getString("img_url");
							// 连接网络下载图片
							new Thread(connectNet).start();
						}
					}
					break;
					
				default:
					// 处理认证错误
					process_authflag(resultObj);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}

	});

	/**
	 * Posts the raw reply, or "" on failure, to getUserInfoHandler so parsing and store writes
	 * happen on the UI thread.
	 */
	Runnable getUserInfoRunnable=new Runnable(){   
		@Override   
		public void run() {   
			String result = getUserInfo();
			
			Message msg = new Message();
	        Bundle data = new Bundle();
	        data.putString("result", result);
	        msg.setData(data);
	        PremierMainActivity.this.getUserInfoHandler.sendMessage(msg);
		}   
	};
	
	 // 获取当前用户的绑定设备信息
	 Handler getDeviceInfoHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			Log.i(TAG, "getDeviceInfo result:" + result);

			try {
				JSONObject resultObj = new JSONObject(result);
				int errorCode = Integer.valueOf((String)resultObj.get("error_code"));
				Log.w(TAG, "getDeviceInfo result : " + errorCode);
				
				switch(errorCode)
				{
				case 200:
					
					// The table was emptied in startGetDeviceInfoThread, so each record here is
					// inserted fresh; a missing deviceinfo entry or an empty list leaves it empty
					// and sends no broadcast.
					if(resultObj.getJSONObject("body").isNull("deviceinfo") == false)
					{
						JSONArray deviceinfo = resultObj.getJSONObject("body").getJSONArray("deviceinfo");
						Log.i(TAG, "get deviceinfo length :" + deviceinfo.length());
						
						if(deviceinfo.length() == 0)
							break;
						
						for(int i=0;i<deviceinfo.length();i++)
						{
							JSONObject deviceinfoObj = (JSONObject)deviceinfo.get(i);
							
							// Missing fields are stored as empty strings rather than skipped, so
							// each server record yields exactly one row.
							String name = "";
							String alias = "";
							String macAddress = "";
							String timestamp ="";
							
							if(deviceinfoObj.isNull("device_name") == false)
								name = deviceinfoObj.getString("device_name");
							if(deviceinfoObj.isNull("mac_id") == false)
								macAddress = deviceinfoObj.getString("mac_id");
							if(deviceinfoObj.isNull("alias") == false)
								alias = URLDecoder.decode(deviceinfoObj.getString("alias"),"utf-8");
							if(deviceinfoObj.isNull("timestamp") == false)
								timestamp = deviceinfoObj.getString("timestamp");
							
							IBraceletplusSQLiteHelper.insertBindedDeviceInfoData(iBraceletplusHelper,name,macAddress,alias,timestamp);
						}
					
						// Sent once after all rows are inserted, so listeners see the complete
						// list.
						Intent intent = new Intent("RTCO.ACTION_NOTIFY_UPDATED_BINDED_DEVICE");
						sendBroadcast(intent);
				}
					
					break;	
					
				default:
					// 处理认证错误
					process_authflag(resultObj);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}

	});

	Runnable getDeviceInfoRunnable=new Runnable(){   
		@Override   
		public void run() {   
			String result = getDeviceInfo();
			
			Message msg = new Message();
	        Bundle data = new Bundle();
	        data.putString("result", result);
	        msg.setData(data);
	        PremierMainActivity.this.getDeviceInfoHandler.sendMessage(msg);
		}   
	};

	/**
	 * A 200 reply needs no further step, since the new uid was already stored locally before the
	 * request was sent.
	 */
	Handler addUserInfoHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			Log.i(TAG, "addUserInfo result:" + result);

			try {
				JSONObject resultObj = new JSONObject(result);
				int errorCode = Integer.valueOf((String)resultObj.get("error_code"));
				Log.w(TAG, "addUserInfo result : " + errorCode);
				
				switch(errorCode)
				{
				case 200:
					break;
				default:
					// 处理认证错误
					process_authflag(resultObj);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}

	});

	Runnable addUserInfoRunnable=new Runnable(){   
		@Override   
		public void run() {   
			String result = addUserInfo();
			
			Message msg = new Message();
	        Bundle data = new Bundle();
	        data.putString("result", result);
	        msg.setData(data);
	        PremierMainActivity.this.addUserInfoHandler.sendMessage(msg);
		}   
	};

	// 添加用户信息
	private String addUserInfo()
	{
		String url = "https://api.vendor.example/ronaldo-member";
		HttpPost request = new HttpPost(url);	
		JSONObject param = new JSONObject();
		String result = "";

		try {
			param.put("action_cmd", "user_add");
			param.put("seq_id", String.valueOf(System.currentTimeMillis()) );
			param.put("version", SysUtils.getApiVersion() );
			
			JSONObject bodyInfo = new JSONObject();
			String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", "");
			bodyInfo.put("tid", passport);
			
			// 创建个人ID
			String newUID = SysUtils.createUID();
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "userid", newUID);
			bodyInfo.put("uid",newUID);
			bodyInfo.put("vid", SysUtils.getVID());
			String nickname = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "nickname", "");
			nickname = URLEncoder.encode(nickname,"utf-8");
			bodyInfo.put("name",nickname);
			
			int nGender = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gender", "1"));
			bodyInfo.put("gender",nGender);	
			String height = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Height", "172");
			bodyInfo.put("height",height);				
			String weight = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "60");
			bodyInfo.put("weight",weight);
			String stride = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "StepStride", "45");
			bodyInfo.put("stride",stride);
			String birthday = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Birthday", "1980-01-01");
			bodyInfo.put("birth",birthday);
													
			param.put("body", bodyInfo);
			
			Log.i(TAG, "addUserInfo request:" + param.optString("action_cmd"));
			
			StringEntity se = new StringEntity(param.toString());       
			request.setEntity(se);			
			
			HttpResponse httpResponse = new DefaultHttpClient().execute(request);
			result = EntityUtils.toString(httpResponse.getEntity());  
        } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	// 获取用户信息
	private String getUserInfo()
	{
		String url = "https://api.vendor.example/ronaldo-member";
		HttpPost request = new HttpPost(url);	
		JSONObject param = new JSONObject();
		String result = "";

		try {
			param.put("action_cmd", "member_info");
			param.put("seq_id", String.valueOf(System.currentTimeMillis()) );
			param.put("version", SysUtils.getApiVersion() );
			
			JSONObject bodyInfo = new JSONObject();
			String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", "");
			bodyInfo.put("tid", passport);
			bodyInfo.put("vid", SysUtils.getVID());		
													
			param.put("body", bodyInfo);
			
			Log.i(TAG, "getUserInfo request:" + param.optString("action_cmd"));
			
			StringEntity se = new StringEntity(param.toString());       
			request.setEntity(se);			
			
			HttpResponse httpResponse = new DefaultHttpClient().execute(request);
			result = EntityUtils.toString(httpResponse.getEntity());
        } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	// 获取所有当前绑定设备
	private String getDeviceInfo()
	{
		String url = "https://api.vendor.example/ronaldo-member";
		HttpPost request = new HttpPost(url);	
		JSONObject param = new JSONObject();
		String result = "";

		try {
			param.put("action_cmd", "member_device_info");
			param.put("seq_id", String.valueOf(System.currentTimeMillis()) );
			param.put("version", SysUtils.getApiVersion() );
			
			JSONObject bodyInfo = new JSONObject();
			String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", "");
			bodyInfo.put("tid", passport);
			bodyInfo.put("vid", SysUtils.getVID());		
													
			param.put("body", bodyInfo);
			
			Log.i(TAG, "getDeviceInfo request:" + param.optString("action_cmd"));
			
			StringEntity se = new StringEntity(param.toString());       
			request.setEntity(se);			
			
			HttpResponse httpResponse = new DefaultHttpClient().execute(request);
			result = EntityUtils.toString(httpResponse.getEntity());
        } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;		
	}
	
	@Override
	public void resetLocalUserInfo()
	{
		// 置为全新状态，删除现有用户配置信息,这种情况就是默认取系统某些配置
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"userid");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"username");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"nickname");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"Gender");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"Height");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"Weight");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"StepStride");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"Birthday");
		// Clearing the pending-edit flag means exit() will not try to upload a profile for a user
		// who has logged out.
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"update_userinfo_state");

		// 清理掉图片头像
		String imgPath = SysUtils.createSDCardDir("/rtco/imgs");
		if (imgPath.length() != 0) {
			String headImgFilename = imgPath + "/" + "headimg.jpg";
			SysUtils.deleteFile(headImgFilename);
		}
		
		// 重载界面
		updateSlideListFragment();
	}
	
	
	// 对绑定设备鉴权，鉴权成功后允许同步历史数据
	private String auth(String deviceName,String macAddr) {
		String url = "https://api.vendor.example/ronaldo-gearcenter";
		HttpPost request = new HttpPost(url);
		JSONObject param = new JSONObject();
		String result = "";

		try {

			param.put("action_cmd", "gear_auth");
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));
			param.put("version", SysUtils.getApiVersion());

			String passport = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "", "");
			JSONObject bodyInfo = new JSONObject();
			bodyInfo.put("tid", passport);
			bodyInfo.put("mac_id", macAddr);
			bodyInfo.put("device_name",URLEncoder.encode(deviceName, "utf-8"));
			bodyInfo.put("vid", SysUtils.getVID());
			bodyInfo.put("phone_id", SysUtils.getPhoneId(this));
			bodyInfo.put("phone_name", SysUtils.getPhoneName());
			bodyInfo.put("phone_os", SysUtils.getPhoneOS(this));
			bodyInfo.put("app_version", SysUtils.getAppVersion(this));

			param.put("body", bodyInfo);

			Log.i(TAG, "auth request:" + param.optString("action_cmd"));

			StringEntity se = new StringEntity(param.toString());
			request.setEntity(se);

			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(request);
			result = EntityUtils.toString(httpResponse.getEntity());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	 // 设备鉴权结果
	 Handler authHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			Log.i(TAG, "auth result:" + result);

			try {
				JSONObject resultObj = new JSONObject(result);
				int errorCode = Integer.valueOf((String)resultObj.get("error_code"));
				Log.w(TAG, "ble auth result : " + errorCode);
				
				// 广播鉴权结果
				Intent intent = new Intent("RTCO.ACTION_NOTIFY_AUTH_DEVICE");
				intent.putExtra("error_code",errorCode);
				sendBroadcast(intent);
		        
		        switch(errorCode)
				{
				case 200:
					// 设置支持开启同步
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_Sync_History_data", String.valueOf(true));
					break;
				default:
					// 处理认证错误
					process_authflag(resultObj);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}

	});
	
	/**
	 * Reads the bound band on the worker thread; with no bound address it returns without a
	 * request or a message, so authHandler does not run.
	 */
	Runnable authRunnable=new Runnable(){   
		@Override   
		public void run() {   			
			
			
			// 与服务器进行设备鉴权
			String uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid","");
			BleDeviceItem infoItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper,uid);
			// 为空的未绑定过任何设备
			if(infoItem.getBleDeviceAddress() != null)
			{			
				String deviceName = infoItem.getBleDeviceName();
				String deviceAddress = infoItem.getBleDeviceAddress();
				
				String result = auth(deviceName,deviceAddress);
				
				Message msg = new Message();
		        Bundle data = new Bundle();
		        data.putString("result", result);
		        data.putString("mac", deviceAddress);
		        msg.setData(data);
		        PremierMainActivity.this.authHandler.sendMessage(msg);
			}
		}   
	};

	// 位置上传
	private String gps_upload(String longitude,String latitude)
	{
		String url = "https://api.vendor.example/ronaldo-dc";
		HttpPost request = new HttpPost(url);	
		JSONObject param = new JSONObject();
		String result = "";

		try {
			param.put("action_cmd", "gps_upload");
			param.put("seq_id", String.valueOf(System.currentTimeMillis()) );
			param.put("version", SysUtils.getApiVersion() );
			
			String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", "");
			
			JSONObject bodyInfo = new JSONObject();	
			bodyInfo.put("tid", passport);
			bodyInfo.put("vid", SysUtils.getVID());
			bodyInfo.put("long", longitude);
			bodyInfo.put("lat", latitude);
			bodyInfo.put("phone_id", SysUtils.getPhoneId(this));
			bodyInfo.put("phone_name", SysUtils.getPhoneName());
			bodyInfo.put("phone_os", SysUtils.getPhoneOS(this));
			bodyInfo.put("app_version", SysUtils.getAppVersion(this));
																					
			param.put("body", bodyInfo);
			
			Log.i(TAG, "gps_upload request:" + param.optString("action_cmd"));
			
			StringEntity se = new StringEntity(param.toString());       
			request.setEntity(se);			
			
			HttpResponse httpResponse = new DefaultHttpClient().execute(request);
			result = EntityUtils.toString(httpResponse.getEntity());
        } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	// 位置上传
	 Handler gpsUploadHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			Log.i(TAG, "gps_upload result:" + result);

			return true;
		}

	});
	 
	Runnable gpsUploadRunnable=new Runnable(){   
		@Override   
		public void run() {   
			// 从本地sqlite中获得当前的经纬度信息
			Double latitude = Double.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"latitude","0.0"));
			Double longitude = Double.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"longitude","0.0"));
			
			// 0.0, 0.0 is what is read when no position is stored; negative ones are valid (south, west)
			if(latitude == 0.0 && longitude == 0.0)
				return;
			
			String sLatitude = String.valueOf(latitude);
			String sLongitude = String.valueOf(longitude);
			
			String result = gps_upload(sLongitude,sLatitude);
				
			Message msg = new Message();
	        Bundle data = new Bundle();
	        data.putString("result", result);
	        msg.setData(data);
	        PremierMainActivity.this.gpsUploadHandler.sendMessage(msg);
		}   
	};

	// 未绑定设备时跳转到设备配置界面
	private void CheckDeviceToWizard()
	{
		// 判断当前是否绑定有设备，如果有跳过新安装向导
    	String uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid","");
    	BleDeviceItem infoItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper,uid);
    	// 为空的未绑定过任何设备
    	if(infoItem.getBleDeviceAddress() == null)
    	{			
			// 显示设备配置引导界面
	    	Intent intent = new Intent(this,DeviceConfigureActivity.class);  		    	 
	    	startActivityForResult(intent,4);
    	}
	}
	
	/**
     * 拍照广播接收
     */
    BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("RTCO.TAKE_PICTURE")){
                 capturePicture();
            }
            // once the band is connected, authenticate it with the server (allows history sync)
            else if(intent.getAction().equals("RTCO.BLESTATECHANGED_BROADCAST")){
                // A missing state extra reads as 0; the 10-second throttle in
                // startAuthDeviceThread keeps repeated connect broadcasts from starting repeated
                // requests.
                int state = intent.getIntExtra("state", 0);
                if(state == CommonAttributes.ble_connected || state == CommonAttributes.ble_connected_completed)
                    startAuthDeviceThread();
            }
        }
    };

    /**
     * The first trigger switches the content to CameraFragment; a trigger while it is showing
     * takes a picture. Triggers are ignored when remote camera control is off.
     */
    public void capturePicture() {
        if (bEnableRemoteControlCamera) {
            if (!mCurFragmentName.equalsIgnoreCase("CameraFragment")) {
                CameraFragment cameraFragment = new CameraFragment();
                // The fragment is recorded before the transaction, so it stays recorded even if
                // the replace throws; the name is only updated after a successful commit.
                setFragment(cameraFragment);
                try {
                    getSupportActionBar().setTitle(getResources().getString(R.string.action_camera));

                    getFragmentManager().beginTransaction().replace(R.id.content_pane, cameraFragment)
                            .commit();
                    setmCurFragmentName("CameraFragment");
                } catch (Exception e) {
                    Log.e(TAG, "fragment replace camera error.");
                }

            } else {
                ((CameraFragment) getFragment()).takePicture();
            }
        }
    }
    
}
