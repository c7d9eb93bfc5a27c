/*
 * Lets the user view and edit their profile on two pages in a ViewPager: profile info and
 * settings, with an underline that slides under the tab labels. Each edit is written straight into
 * the running-data store through IBraceletplusSQLiteHelper and marks the profile as changed.
 * Values are stored in cm and kg and are converted to the chosen DistanceUnit only for display. An
 * avatar goes from album or camera, through the system cropper, to a JPEG file that is then
 * uploaded. Network calls run on plain threads, and each posts its JSON reply string to a
 * main-thread Handler that reads error_code.
 */
package com.lanratra.ibraceletplus.rtco.theme.premier;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.rtco.BleFragmentActivity;
import com.lanratra.ibraceletplus.rtco.CommonAttributes;
import com.lanratra.ibraceletplus.rtco.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rtco.R;
import com.lanratra.ibraceletplus.rtco.utils.SysUtils;
import com.wangjie.wheelview.WheelView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PremierSettingUserInfoActivity extends BleFragmentActivity {

	private static final String TAG = "PremierSettingUserInfoFragment";
	/**
	 * Static reference copied from BleFragmentActivity.iBraceletplusHelper in initDb. Every
	 * running-data read and write in this class goes through it, so it must be set before init
	 * runs.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;
	/**
	 * Guard flag used while the code itself calls setText. While it is true, the nickname, weight
	 * and stride watchers return early and the height watcher skips updateHeight. This stops
	 * re-rendered stored values from being written back or marking the profile changed.
	 */
	protected boolean bInit = false;

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;

	private View infoView;
	private View settingsView;

	/**
	 * Index of the last selected page, updated in onPageSelected. onPageScrolled compares it with
	 * the scroll position to decide which way the underline slides.
	 */
	protected int currentIndex;
	/**
	 * Number of tabs, which sets the underline width to screenWidth / TAB_NUM.
	 */
	private static final int TAB_NUM = 2;

	private TextView mTabSettingsTv;
	private TextView mTabInfoTv;

	private ViewPager mPageVp;
	private ImageView mTabLineIv;// 移动的图片

	private LinearLayout mTabInfo;
	private LinearLayout mTabSettings;
	private ArrayList<View> listViews;
	private LayoutInflater mInflater;// 动态布局映射
	/**
	 * Screen width in pixels, taken once in initTabLineWidth and reused for every underline
	 * offset.
	 */
	private int screenWidth;// 屏幕的宽度

	private ViewGroup mContainer;
	private boolean fadeHeader = true;
	private ImageView ivMale;
	private ImageView ivFemale;
	private LinearLayout llBindedDevices;
	private LinearLayout llChangePwd;
	private EditText etNickName;
	private EditText etBirthday;
	private EditText etUnit;
	private LinearLayout llBirthday;
	private LinearLayout llGoal;
	private LinearLayout llDownloadPersonalInfo;
	private CircleImageView civUserIcon;
	/**
	 * Path of the saved cropped avatar JPEG. It is set in setPicToView before the upload thread
	 * starts, and updateUserAvatarRunnable reads it on that thread.
	 */
	private String curAvatarFilename;
	private TextView tvUserName;
	private EditText tvHeight;
	private EditText tvWeight;
	private EditText tvStepStride;
	private String username;

	protected Thread updateUserInfoThread;
	protected Thread logoutThread;
	protected Thread updateUserAvatarThread;
	/**
	 * In-memory copy of the update_userinfo_state value that setUserInfoChanged writes.
	 */
	protected boolean infoChanged = false;

	/**
	 * Request codes that let onActivityResult tell the three startActivityForResult flows apart:
	 * album pick, camera capture and crop.
	 */
	private static final int REQUEST_CODE_PICK_IMAGE = 0;
	private static final int REQUEST_CODE_CAPTURE_CAMEIA = 1;
	private static final int REQUEST_CODE_CAPTURE_CROP = 2;

	/**
	 * Filled from the password dialog just before changePwdThread starts; changePwdRunnable reads
	 * oldPwd and newPwd from these fields.
	 */
	private String oldPwd;
	private String newPwd;
	private String newPwd2;
	private Thread changePwdThread;

	/**
	 * Created during construction on the main thread, so handleMessage runs on the main looper.
	 * error_code is cast to String before conversion, so a numeric JSON value ends in the generic
	 * catch through ClassCastException. An empty reply from a failed request fails in the
	 * JSONObject constructor. Any code other than 200 goes to process_errorcode.
	 */
	Handler updateUserInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			String result = msg.getData().getString("result");
			Log.i(TAG, "result:" + result);
			try {
				JSONObject resultObj = new JSONObject(result);

				int errorCode = Integer.valueOf((String) resultObj
						.get("error_code"));
				Log.w(TAG, "ble login result : " + errorCode);
				switch (errorCode) {
				case 200:
					break;
				default:
					process_errorcode(errorCode, resultObj);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Because this call sits in finally, startLogouThread runs after every reply,
				// including replies that fail to parse.
				startLogouThread();
			}
		}
	};

	/**
	 * Runs on updateUserInfoThread. It performs the blocking POST and passes the reply, or "" on
	 * failure, to updateUserInfoHandler in a Bundle under "result".
	 */
	Runnable updateUserInfoRunnable = new Runnable() {
		public void run() {
			String result = updateUserInfo();
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			updateUserInfoHandler.sendMessage(msg);
		}
	};

	/**
	 * Parses the reply the same way as updateUserInfoHandler but makes no follow-up call. On 200
	 * nothing else happens, because setPicToView has already shown the new avatar.
	 */
	Handler updateUserAvatarHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			String result = msg.getData().getString("result");
			Log.i(TAG, "result:" + result);
			try {
				JSONObject resultObj = new JSONObject(result);

				int errorCode = Integer.valueOf((String) resultObj
						.get("error_code"));
				Log.w(TAG, "ble update user avatar result : " + errorCode);
				switch (errorCode) {
				case 200:
					break;
				default:
					process_errorcode(errorCode, resultObj);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Runs on updateUserAvatarThread and reads curAvatarFilename when it runs, so the field has to
	 * be assigned before the thread starts.
	 */
	Runnable updateUserAvatarRunnable = new Runnable() {
		public void run() {
			String result = updateUserAvatar(curAvatarFilename);
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			updateUserAvatarHandler.sendMessage(msg);
		}
	};

	/**
	 * On the "RTCO.ACTION_APP_LOGOUT" action, clears the changed flag and re-renders every field
	 * from running data. resetUI then shows the demo user name when no passport is stored.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context,
				Intent intent) {

			if (intent.getAction().equals(
					"RTCO.ACTION_APP_LOGOUT")) {
				setUserInfoChanged(false);
				resetUI();
			}
		}
	};

	/**
	 * Shows a Toast for the password-change reply on the main thread. 200 shows the success text.
	 * Every other code, including 41004 and 42001 to 42004, shows the same
	 * app_change_password_error_499 text. A reply that fails to parse shows nothing.
	 */
	Handler changePwdHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			String result = msg.getData().getString("result");
			Log.i(TAG, "result:" + result);
			try {
				JSONObject resultObj = new JSONObject(result);

				int errorCode = Integer.valueOf((String) resultObj
						.get("error_code"));
				Log.w(TAG, "ble change password result : " + errorCode);
				switch (errorCode) {
				case 200:
					Toast.makeText(PremierSettingUserInfoActivity.this,
							R.string.app_change_password_success,
							Toast.LENGTH_SHORT).show();
					break;
				case 41004:
					Toast.makeText(PremierSettingUserInfoActivity.this,
							R.string.app_change_password_error_499,
							Toast.LENGTH_SHORT).show();
					break;

				case 42001:
				case 42002:
				case 42003:
				case 42004:
					Toast.makeText(PremierSettingUserInfoActivity.this,
							R.string.app_change_password_error_499,
							Toast.LENGTH_SHORT).show();
					break;

				default:
					Toast.makeText(PremierSettingUserInfoActivity.this,
							R.string.app_change_password_error_499,
							Toast.LENGTH_SHORT).show();
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Runs on changePwdThread, using the oldPwd and newPwd values captured when OK was pressed in
	 * the password dialog.
	 */
	Runnable changePwdRunnable = new Runnable() {
		public void run() {
			String result = changePwd(oldPwd, newPwd);
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			changePwdHandler.sendMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inherited flag from BleFragmentActivity, cleared as this screen is created.
		bStopService = false;

		setContentView(R.layout.activity_setting_userinfo_premier);
		// initDb must come before init, because init reads stored values through
		// iBraceletplusHelper straight away.
		initDb();
		init();

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		// Shows the up arrow. Tapping it reaches onOptionsItemSelected, which finishes the
		// activity.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	private void initDb() {
		iBraceletplusHelper = BleFragmentActivity.iBraceletplusHelper;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item, including home/up, closes the screen.
		finish();
		return true;
	}

	/**
	 * Dispatches on request code. An album pick sends its URI to the cropper. A camera capture
	 * crops the headimg_temp.jpg file that getImageFromCamera asked the camera to write. A crop
	 * result goes to setPicToView. A pick or crop with null data is ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_PICK_IMAGE) {
			if (data != null) {
				Uri uri = data.getData();

				startPhotoZoom(uri);
			}
		} else if (requestCode == REQUEST_CODE_CAPTURE_CAMEIA) {
			// The captured photo's path is rebuilt from the same directory and file name that were
			// given as EXTRA_OUTPUT, not read from data. An empty directory path skips the crop.
			String imgPath = SysUtils
					.createSDCardDir("/rtco/imgs");
			if (imgPath.length() != 0) {
				File temp = new File(imgPath
						+ "/headimg_temp.jpg");
				startPhotoZoom(Uri.fromFile(temp));
			}
		} else if (requestCode == REQUEST_CODE_CAPTURE_CROP) {
			if (data != null)
				setPicToView(data);
		}
		return;
	}

	/**
	 * Starts the system crop action for a 1:1 crop scaled to 160 by 160 pixels. return-data asks
	 * for the bitmap back in the result extras under "data", where setPicToView reads it.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true"); // mark something to be cropped
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 160);
		intent.putExtra("outputY", 160);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra("return-data", true);

		startActivityForResult(intent, REQUEST_CODE_CAPTURE_CROP);
	}

	/**
	 * Saves the cropped bitmap as headimg.jpg, starts the upload, and shows the bitmap in
	 * civUserIcon without waiting for the server. If no image directory is available, nothing is
	 * saved and the upload still starts with whatever curAvatarFilename already held.
	 */
	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			String imgPath = SysUtils
					.createSDCardDir("/rtco/imgs");
			if (imgPath.length() != 0) {
				curAvatarFilename = imgPath + "/"
						+ "headimg.jpg";

				saveMyBitmap(photo, curAvatarFilename);
			}

			// Started only after saveMyBitmap returns, so the runnable finds the finished file on
			// disk.
			updateUserAvatarThread = new Thread(updateUserAvatarRunnable);
			updateUserAvatarThread.start();

			if (civUserIcon != null) {
				civUserIcon.setImageBitmap(photo);
			}
		}
	}

	/**
	 * Writes the bitmap as JPEG at quality 100, replacing any existing file. If the file cannot be
	 * opened, it logs and returns without writing. The stream is closed in finally, whether
	 * compress or flush succeeded.
	 */
	public void saveMyBitmap(Bitmap mBitmap, String filename) {
		File f = new File(filename);
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		try {
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens an image picker whose result comes back to onActivityResult with
	 * REQUEST_CODE_PICK_IMAGE.
	 */
	protected void getImageFromAlbum() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
	}

	/**
	 * Asks the camera to write its photo to headimg_temp.jpg in the image directory. When the
	 * directory path is empty, the camera is not launched.
	 */
	protected void getImageFromCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String imgPath = SysUtils
				.createSDCardDir("/rtco/imgs");
		if (imgPath.length() != 0) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
					imgPath, "headimg_temp.jpg")));
			startActivityForResult(intent, REQUEST_CODE_CAPTURE_CAMEIA);
		}
	}

	/**
	 * Writes the bitmap as JPEG at quality 100 to spath, replacing the file. Returns true once the
	 * stream is closed, or false after logging any exception.
	 */
	public static boolean saveImage(Bitmap photo, String spath) {
		try {
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(spath, false));
			photo.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Blocking call, run from updateUserInfoRunnable. It builds an envelope with action_cmd
	 * "user_update", seq_id set to the millisecond clock as a string, and version. The body holds
	 * the stored profile values. It POSTs the JSON and returns the reply body, or "" after logging
	 * any exception.
	 */
	private String updateUserInfo() {
		String url = "https://api.vendor.example/ronaldo-member";
		HttpPost request = new HttpPost(url);

		JSONObject param = new JSONObject();
		try {
			param.put("action_cmd",
					"user_update");
			param.put("seq_id",
					String.valueOf(System.currentTimeMillis()));
			param.put("version",
					SysUtils.getApiVersion());

			// set body info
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
            // The nickname is URL-encoded as UTF-8 before going into the JSON: for example "Ann
            // Lee" becomes "Ann+Lee", and non-ASCII characters become %XX sequences.
            nickname = URLEncoder.encode(nickname, "utf-8");
			bodyInfo.put("name", nickname);

			// Gender goes as a number: 1 or 2, as set by the gender icons. Height, weight and
			// stride go as the stored strings, which this screen writes in cm and kg.
			int nGender = Integer.valueOf(IBraceletplusSQLiteHelper
					.getRunningData(iBraceletplusHelper,
							"Gender", "1"));
			bodyInfo.put("gender", nGender);

			String height = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "Height", "172");
			bodyInfo.put("height", height);

			String weight = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "Weight", "60");
			bodyInfo.put("weight", weight);

			String stride = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "StepStride",
					"45");
			bodyInfo.put("stride", stride);

			// The default "1980-01-01" uses the same yyyy-MM-dd layout that init parses and the
			// date picker writes.
			String birthday = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "Birthday",
					"1980-01-01");
			bodyInfo.put("birth", birthday);

			param.put("body", bodyInfo);

			Log.i(TAG, "updateUserInfo request sent");
			// 绑定到请求 Entry
			StringEntity se = new StringEntity(param.toString());
			request.setEntity(se);

			// 发送请求
			HttpResponse httpResponse = new DefaultHttpClient().execute(request);
			// 得到应答的字符串，这也是一个 JSON 格式保存的数据
			return EntityUtils.toString(httpResponse.getEntity());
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
		return "";
	}

	/**
	 * Same envelope as updateUserInfo, with action_cmd "user_headimg_upload". The body carries the
	 * file's bytes as Base64 using DEFAULT flags, so the text includes line breaks, plus format
	 * "jpg". A read or encode failure is caught and "" is returned.
	 */
	private String updateUserAvatar(String filename) {
		String url = "https://api.vendor.example/ronaldo-member";
		HttpPost request = new HttpPost(url);

		JSONObject param = new JSONObject();
		try {
			param.put("action_cmd",
					"user_headimg_upload");
			param.put("seq_id",
					String.valueOf(System.currentTimeMillis()));
			param.put("version",
					SysUtils.getApiVersion());

			// set body info
			JSONObject bodyInfo = new JSONObject();
			String passport = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "", "");
			bodyInfo.put("tid", passport);

			String uid = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "userid", "");
			bodyInfo.put("uid", uid);

			bodyInfo.put("vid", SysUtils.getVID());

			bodyInfo.put("img", Base64.encodeToString(SysUtils.readFileSdcardFileBuffer(filename), Base64.DEFAULT));
			bodyInfo.put("format", "jpg");

			param.put("body", bodyInfo);

			Log.i(TAG, "updateUserAvatar request sent");
			// 绑定到请求 Entry
			StringEntity se = new StringEntity(param.toString());
			request.setEntity(se);

			// 发送请求
			HttpResponse httpResponse = new DefaultHttpClient().execute(request);
			// 得到应答的字符串，这也是一个 JSON 格式保存的数据
			return EntityUtils.toString(httpResponse.getEntity());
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
		return "";
	}

	/**
	 * Pager adapter over a fixed list of views inflated up front. Each page object is the View
	 * itself, so isViewFromObject is an identity check, and instantiateItem and destroyItem only
	 * add that view to the pager or remove it.
	 */
	public class UserProfilePagerAdapter extends PagerAdapter {
		public List<View> mListViews;

		public UserProfilePagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}

	}

	/**
	 * Makes the underline one tab wide: a 1080-pixel screen with TAB_NUM 2 gives a 540-pixel line.
	 * It needs mTabLineIv, so init looks that view up first.
	 */
	private void initTabLineWidth() {
		DisplayMetrics dpMetrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay()
				.getMetrics(dpMetrics);
		screenWidth = dpMetrics.widthPixels;
		// Use screenWidth to config tab line width
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabLineIv
				.getLayoutParams();
		lp.width = screenWidth / TAB_NUM;
		mTabLineIv.setLayoutParams(lp);
	}

	/**
	 * Sets both tab labels to the unselected colour; onPageSelected then colours the chosen one.
	 */
	private void resetTextView() {
		mTabInfoTv.setTextColor(getResources().getColor(
				R.color.user_profile_tab_item_textcolor_unselected));
		mTabSettingsTv.setTextColor(getResources().getColor(
				R.color.user_profile_tab_item_textcolor_unselected));
	}

	/**
	 * Wires up both pages and every profile control, fills them from running data, and ends with
	 * resetUI. Controls inside the pages are looked up on infoView or settingsView, because those
	 * layouts are inflated here and only attached later by the pager.
	 */
	private void init() {
		mTabLineIv = (ImageView) findViewById(R.id.id_tab_line_iv);
		mTabSettingsTv = (TextView) findViewById(R.id.id_settings_tv);
		mTabInfoTv = (TextView) findViewById(R.id.id_info_tv);

		mPageVp = (ViewPager) findViewById(R.id.id_page_vp);

		// Both the label TextViews and their enclosing LinearLayouts switch the page, so a tap
		// anywhere on a tab works.
		mTabInfoTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPageVp.setCurrentItem(0, true);
			}
		});
		mTabSettingsTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPageVp.setCurrentItem(1, true);
			}
		});
		initTabLineWidth();

		listViews = new ArrayList<View>();

		mInflater = getLayoutInflater();
		infoView = mInflater.inflate(
				R.layout.activity_setting_userinfo_tab_item_info, null);
		listViews.add(infoView);
		settingsView = mInflater
				.inflate(R.layout.activity_setting_userinfo_tab_item_settings, null);
		listViews.add(settingsView);

		mTabInfo = (LinearLayout) findViewById(R.id.id_tab_info_ll);
		mTabSettings = (LinearLayout) findViewById(R.id.id_tab_settins_ll);

		mTabInfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPageVp.setCurrentItem(0, true);
			}
		});
		mTabSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPageVp.setCurrentItem(1, true);
			}
		});

		// The adapter holds infoView at index 0 and settingsView at index 1, matching the page
		// numbers used by the tab clicks and onPageSelected.
		mPageVp.setAdapter(new UserProfilePagerAdapter(listViews));
		mPageVp.setCurrentItem(0);
		mPageVp.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			// Moves the underline by setting its left margin from the scroll offset. With
			// screenWidth 1080 each tab is 540 pixels. Going from page 0 towards 1 at offset 0.5
			// gives 0.5 × 540 + 0 = 270. Going back from page 1 towards 0 at offset 0.25 gives
			// −0.75 × 540 + 540 = 135.
			@Override
			public void onPageScrolled(int position, float offset,
					int offsetPixels) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabLineIv
						.getLayoutParams();
				Log.e("offset:", offset + "");

				if (currentIndex == 0 && position == 0)// 0->1
				{
					lp.leftMargin = (int) (offset * (screenWidth * 1.0 / TAB_NUM) + currentIndex
							* (screenWidth / TAB_NUM));

				} else if (currentIndex == 1 && position == 0) // 1->0
				{
					lp.leftMargin = (int) (-(1 - offset)
							* (screenWidth * 1.0 / TAB_NUM) + currentIndex
							* (screenWidth / TAB_NUM));

				} else if (currentIndex == 1 && position == 1) // 1->2
				{
					lp.leftMargin = (int) (offset * (screenWidth * 1.0 / TAB_NUM) + currentIndex
							* (screenWidth / TAB_NUM));
				} else if (currentIndex == 2 && position == 1) // 2->1
				{
					lp.leftMargin = (int) (-(1 - offset)
							* (screenWidth * 1.0 / TAB_NUM) + currentIndex
							* (screenWidth / TAB_NUM));
				}
				mTabLineIv.setLayoutParams(lp);
			}

			// Recolours the labels and records the new page in currentIndex, which later
			// onPageScrolled calls compare against.
			@Override
			public void onPageSelected(int position) {
				resetTextView();
				switch (position) {
				case 0:
					mTabInfoTv.setTextColor(getResources().getColor(
							R.color.user_profile_tab_item_textcolor_selected));
					break;
				case 1:
					mTabSettingsTv
							.setTextColor(getResources()
									.getColor(
											R.color.user_profile_tab_item_textcolor_selected));
					break;
				}
				currentIndex = position;
			}
		});

		// Null-checked here and in setPicToView. A tap offers the album (item 0) or the camera
		// (item 1), and the chosen source leads through onActivityResult to the crop and the
		// upload.
		civUserIcon = (CircleImageView) findViewById(R.id.civUserIcon);
		if (civUserIcon != null) {
			civUserIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Resources res = getResources();
					new AlertDialog.Builder(PremierSettingUserInfoActivity.this)
							.setTitle(R.string.change_avata)
							.setItems(
									new String[] {
											res.getString(R.string.change_avata_from_album),
											res.getString(R.string.change_avata_from_camera) },
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											switch (which) {
											case 0:
												getImageFromAlbum();

												break;
											case 1:
												getImageFromCamera();
												break;
											default:
												break;
											}
										}
									})
							.setNegativeButton(R.string.action_cancel, null)
							.show();
				}
			});
		}

		String passport = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "", "");
		String nickname;
		tvUserName = (TextView) findViewById(R.id.tvUserName);
		etNickName = (EditText) infoView.findViewById(R.id.etNickName);
		nickname = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "nickname", "");
		// setText runs before the watcher below is attached, so loading the stored nickname does
		// not write it back.
		etNickName.setText(nickname);
		// Outside bInit, each keystroke stores the whole current nickname and marks the profile
		// changed. Nothing is sent to the server here.
		etNickName.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s,
					int start, int before,
					int count) {
				if (bInit == true)
					return;
				setUserInfoChanged(true);
				IBraceletplusSQLiteHelper.addRunningData(
						iBraceletplusHelper, "nickname",
						s.toString());

			}

			public void beforeTextChanged(
					CharSequence s,
					int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		llDownloadPersonalInfo = (LinearLayout) infoView
				.findViewById(R.id.llDownloadPersonalInfo);
		// Opens SetPersonalInfoActivity from the info page.
		llDownloadPersonalInfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(PremierSettingUserInfoActivity.this, SetPersonalInfoActivity.class);
				startActivity(intent);
			}
		});


		llBindedDevices = (LinearLayout) infoView
				.findViewById(R.id.llBindedDevices);
		llBindedDevices.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		llChangePwd = (LinearLayout) infoView.findViewById(R.id.llChangePwd);
		llChangePwd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The password change needs a stored passport. Without one, a login-required Toast
				// is shown and no dialog opens.
				String passport = IBraceletplusSQLiteHelper
						.getRunningData(
								iBraceletplusHelper, "", "");
				if (passport.length() == 0) {
					Toast.makeText(
							PremierSettingUserInfoActivity.this,
							R.string.app_change_password_error_need_login, Toast.LENGTH_SHORT)
							.show();
					return;
				}

				LayoutInflater layoutInflater = (LayoutInflater)getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				View outerView = layoutInflater.inflate(R.layout.popup_window_change_pwd, null);
				final EditText etOldPwd = (EditText) outerView.findViewById(R.id.etOldPwd);
				final EditText etNewPwd = (EditText) outerView.findViewById(R.id.etNewPwd);
				final EditText etNewPwd2 = (EditText) outerView.findViewById(R.id.etNewPwd2);

				// Dialog with old, new and confirmation fields. Only the positive button acts;
				// cancel just closes the dialog.
				new AlertDialog.Builder(PremierSettingUserInfoActivity.this)
				.setView(outerView)
				.setTitle(R.string.setting_change_pwd)
				.setPositiveButton(
						R.string.action_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Checks run in order. The new password must not be blank, and its
								// untrimmed length must lie within PWD_LEN_MIN to PWD_LEN_MAX; a
								// failure shows a Toast with both bounds filled in. It must then
								// equal the confirmation. Only when both checks pass does the
								// request thread start; the old password is not checked locally.
								oldPwd = etOldPwd.getText().toString();
								newPwd = etNewPwd.getText().toString();
								newPwd2 = etNewPwd2.getText().toString();


								if (newPwd == null || newPwd.trim().equals("") ||
										newPwd.length() < CommonAttributes.PWD_LEN_MIN ||
										newPwd.length() > CommonAttributes.PWD_LEN_MAX) {
									Toast.makeText(
											PremierSettingUserInfoActivity.this,
											String.format(
													getResources().getString(R.string.app_login_password_len_invalid),
													CommonAttributes.PWD_LEN_MIN,
													CommonAttributes.PWD_LEN_MAX), Toast.LENGTH_SHORT)
											.show();
								} else if (!newPwd.equals(newPwd2)) {
									Toast.makeText(
											PremierSettingUserInfoActivity.this,
											R.string.app_change_password_error_new_pwd_unmatch, Toast.LENGTH_SHORT)
											.show();
								} else {
									changePwdThread = new Thread(changePwdRunnable);
									changePwdThread.start();
								}
							}
						})
				.setNegativeButton(R.string.action_cancel, null).show();
			}
		});
		ivMale = (ImageView) infoView.findViewById(R.id.ivMale);
		ivFemale = (ImageView) infoView.findViewById(R.id.ivFemale);
		// Gender is stored as "1" for male and "2" for female. Any stored value other than 1 is
		// shown as female, both below and in resetUI.
		ivMale.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ivMale.setImageResource(R.drawable.male_selected);
				ivFemale.setImageResource(R.drawable.female_unselected);

				setUserInfoChanged(true);
				IBraceletplusSQLiteHelper.addRunningData(
						iBraceletplusHelper, "Gender",
						"1");
			}
		});
		ivFemale.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ivMale.setImageResource(R.drawable.male_unselected);
				ivFemale.setImageResource(R.drawable.female_selected);

				setUserInfoChanged(true);
				IBraceletplusSQLiteHelper.addRunningData(
						iBraceletplusHelper, "Gender",
						String.valueOf(2));
			}
		});
		int nGender = Integer.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(iBraceletplusHelper,
						"Gender", "1"));
		if (nGender == 1) { // male
			ivMale.setImageResource(R.drawable.male_selected);
			ivFemale.setImageResource(R.drawable.female_unselected);
		} else {
			ivMale.setImageResource(R.drawable.male_unselected);
			ivFemale.setImageResource(R.drawable.female_selected);
		}

		llBirthday = (LinearLayout) infoView.findViewById(R.id.llBirthday);
		etBirthday = (EditText) infoView.findViewById(R.id.etBirthday);
		// Splits the stored birthday on dashes and reformats it with zero padding: a stored
		// "1980-1-5" shows as "1980-01-05". A value without three numeric parts throws here.
		String[] birthdayEle = IBraceletplusSQLiteHelper.getRunningData(
						iBraceletplusHelper, "Birthday",
						"1980-01-01").split("-");
		int year = Integer.valueOf(birthdayEle[0]);
		int month = Integer.valueOf(birthdayEle[1]);
		int day = Integer.valueOf(birthdayEle[2]);
		etBirthday.setText(String.format("%1$04d-%2$02d-%3$02d", year, month, day));
		etBirthday.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Rereads the stored birthday on each tap, so the picker opens at the latest saved
				// date rather than the one loaded at startup.
				String[] birthdayEle = IBraceletplusSQLiteHelper.getRunningData(
						iBraceletplusHelper, "Birthday",
						"1980-01-01").split("-");
				int year = Integer.valueOf(birthdayEle[0]);
				int month = Integer.valueOf(birthdayEle[1]);
				int day = Integer.valueOf(birthdayEle[2]);

				Calendar c = Calendar.getInstance();
				// stored month is 1-based, Calendar months are 0-based
				c.set(year, month - 1, day);

				DatePickerDialog d = new DatePickerDialog(
						PremierSettingUserInfoActivity.this,
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker datePicker,
									int year, int month, int day) {
								// The listener's month counts from 0, so month + 1 is stored.
								// Picking year 1990, month index 2, day 5 stores and shows
								// "1990-03-05".
								String birthday = String.format("%1$04d-%2$02d-%3$02d", year, month + 1, day);
								etBirthday.setText(birthday);
								setUserInfoChanged(true);
								IBraceletplusSQLiteHelper.addRunningData(
										iBraceletplusHelper, "Birthday",
										String.valueOf(birthday));
							}

						}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
								.get(Calendar.DAY_OF_MONTH));
				d.show();
			}
		});

		// Renders height, weight and stride with bInit set, so the setText calls inside them do
		// not trigger saves from their watchers.
		bInit = true;
		initHeight(infoView);
		initWeight(infoView);
		initStride(infoView);
		bInit = false;

		// etUnit is on the settings page. Stored value 0 shows metric and 1 shows US; any other
		// value leaves the field as inflated.
		etUnit = (EditText) settingsView.findViewById(R.id.etUnit);
		int unitType = Integer.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(iBraceletplusHelper,
						"DistanceUnit", "0"));
		switch (unitType) {
		case 0:
			etUnit.setText(R.string.setting_user_info_unit_metric);
			break;
		case 1:
			etUnit.setText(R.string.setting_user_info_unit_us);
			break;
		default:
			break;
		}
		// Opens a wheel picker preselected at the stored DistanceUnit. The wheel index is the unit
		// code: 0 for metric, 1 for US.
		etUnit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String[] itemsType = { getResources().getString(R.string.setting_user_info_unit_metric),
									   getResources().getString(R.string.setting_user_info_unit_us) };

				LayoutInflater inflater = LayoutInflater
						.from(PremierSettingUserInfoActivity.this);
				final View outerView = inflater.inflate(R.layout.wheel_view,
						null);
				WheelView wv = (WheelView) outerView
						.findViewById(R.id.wheel_view_wv);
				wv.setItems(Arrays.asList(itemsType));
				int unitType = Integer.valueOf(IBraceletplusSQLiteHelper
						.getRunningData(iBraceletplusHelper,
								"DistanceUnit", "0"));
				wv.setSeletion(unitType);
				wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
					@Override
					public void onSelected(int selectedIndex, String item) {
					}
				});

				AlertDialog customAlertDialog = new AlertDialog.Builder(
						PremierSettingUserInfoActivity.this)
						.setView(outerView)
						.setTitle(R.string.user_profile_unit_type_title)
						.setPositiveButton(
								R.string.action_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										int distanceUnit = wv
												.getSeletedIndex();
										switch (distanceUnit) {
										case 0:
											etUnit.setText(getResources()
													.getString(
															R.string.setting_user_info_unit_metric));
											break;
										case 1:
											etUnit.setText(getResources()
													.getString(
															R.string.setting_user_info_unit_us));
											break;
										default:
											break;
										}

										// Fields are re-rendered twice. The first pass runs while
										// the old unit is still stored. The second runs after
										// DistanceUnit is written, so it shows height, weight and
										// stride in the new unit. Both passes keep bInit set so
										// the reformatted text is not saved.
										setUserInfoChanged(true);
										bInit = true;
										initHeight(infoView);
										initWeight(infoView);
										initStride(infoView);
										bInit = false;

										IBraceletplusSQLiteHelper.addRunningData(
												iBraceletplusHelper,
												"DistanceUnit",
												String.valueOf(distanceUnit));

										bInit = true;
										initHeight(infoView);
										initWeight(infoView);
										initStride(infoView);
										bInit = false;

										// Announces the unit change with the
										// RTCO.ACTION_NOTIFY_REFRESH_WEATHER broadcast.
										Intent intent = new Intent("RTCO.ACTION_NOTIFY_REFRESH_WEATHER");
										sendBroadcast(intent);
									}
								}).setNegativeButton(R.string.action_cancel, null)
						.show();
			}
		});

		// Opens SettingGoalsActivity from the settings page.
		llGoal = (LinearLayout) settingsView.findViewById(R.id.llGoal);
		llGoal.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(PremierSettingUserInfoActivity.this,
						SettingGoalsActivity.class);
				startActivity(intent);
			}
		});

		// Final pass that fills the avatar, the user name and every field from running data.
		resetUI();
	}

	/**
	 * Shows the stored height, always in centimetres, in the current unit and attaches the
	 * matching editing behaviour. In metric the field is free text, saved on each edit and on
	 * focus loss. In US units the field never keeps focus, and gaining focus opens a
	 * feet-and-inches wheel. setOnFocusChangeListener replaces the earlier listener, while
	 * addTextChangedListener adds another watcher on each call.
	 */
	private void initHeight(View v) {
		tvHeight = (EditText) v.findViewById(R.id.tvHeight);
		tvHeight.clearFocus();

		String height = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "Height", "172");
		int unitType = Integer.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(iBraceletplusHelper,
						"DistanceUnit", "0"));
		switch (unitType) {
		case 0: {
			String unit = getResources().getString(R.string.height_unit_cm);
			tvHeight.setText(String.format("%1$s %2$s", height, unit));

			tvHeight.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Outside bInit, each keystroke saves the number before the first space as
					// Height.
					if (bInit == false) {
						updateHeight();
					}
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

			tvHeight.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// On focus the unit suffix is stripped so only the number is edited: "172 cm"
					// becomes "172" with the cursor at the end. On focus loss, updateHeight saves
					// the number and returns "172 cm" to put back.
					if (hasFocus) {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(0,
								InputMethodManager.HIDE_NOT_ALWAYS);

						String unit = "";
						switch (Integer
								.valueOf(IBraceletplusSQLiteHelper
										.getRunningData(
												iBraceletplusHelper,
												"DistanceUnit", "0"))) {
						case 0:
							unit = getResources().getString(
									R.string.height_unit_cm);
							break;
						default:
							break;
						}
						String[] items = tvHeight.getText().toString()
								.split(" ");
						tvHeight.setText(items[0]);
						tvHeight.setSelection(tvHeight.getText().length());
					} else {
						String content = updateHeight();
						tvHeight.setText(content);
					}
				}
			});
			break;
		}

		case 1:
			String unitFeet = getResources().getString(
					R.string.height_unit_feet);
			String unitInch = getResources().getString(
					R.string.height_unit_inch);
			// A stored height that fails to parse leaves 0, which shows as 0 feet 0 inches.
			float fHeight = 0;
			try {
				fHeight = Float.valueOf(height);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// rounded to whole inches first, so 11.5 in and more carry to the next foot
			float totalHeightInch = Math.round(fHeight * CommonAttributes.CM2INCH);
			// Splits whole inches into feet and a remainder: 70 inches gives 5 feet and 10 inches.
			// The rounded total is already whole, so the BigDecimal rounding below leaves the
			// remainder as it is.
			final int heightFeet = (int) (totalHeightInch / 12.0F);
			float floatHeightInch = totalHeightInch
					% 12.0F;
			final int heightInch = (int) (new BigDecimal(floatHeightInch))
					.setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();
			String heightInchString = String.valueOf(heightInch);
			tvHeight.setText(String.format("%1$d %2$s %3$s %4$s", heightFeet,
					unitFeet, heightInchString, unitInch));

			tvHeight.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Focus is cleared at once, so in US units the field is never typed into;
					// gaining focus only opens the picker.
					tvHeight.clearFocus();
					if (hasFocus) {
						LayoutInflater inflater = LayoutInflater
								.from(PremierSettingUserInfoActivity.this);
						final View outerView = inflater.inflate(
								R.layout.wheel_height_us_view, null);

						// The feet wheel lists 3 to 8 and the inch wheel 0 to 11. The padded item
						// text is for display only; only the selected indices are used.
						String[] itemsFeet = { "  3  ", "  4  ", "  5  ",
								"  6  ", "  7  ", "  8  " };
						String[] itemsInche = { "  0  ", "  1  ", "  2  ",
								"  3  ", "  4  ", "  5  ", "  6  ", "  7  ",
								"  8  ", "  9  ", "  10  ", "  11  " };

						WheelView wv_feet = (WheelView) outerView
								.findViewById(R.id.wheel_view_wv_feet);
						wv_feet.setItems(Arrays.asList(itemsFeet));
						// the feet wheel starts at 3 feet
						wv_feet.setSeletion(heightFeet
								- 3);
						wv_feet.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
							@Override
							public void onSelected(int selectedIndex, String item) {
							}
						});

						WheelView wv_inch = (WheelView) outerView
								.findViewById(R.id.wheel_view_wv_inch);
						wv_inch.setItems(Arrays.asList(itemsInche));
						// The inch wheel index equals the inch count, because its list starts at
						// 0.
						wv_inch.setSeletion(heightInch);
						wv_inch.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
							@Override
							public void onSelected(int selectedIndex, String item) {
							}
						});

						AlertDialog customAlertDialog = new AlertDialog.Builder(
								PremierSettingUserInfoActivity.this)
								.setView(outerView)
								.setTitle(R.string.user_profile_height_title)
								.setPositiveButton(
										R.string.action_ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Rebuilds total inches from the wheel indices and
												// converts them to centimetres: 5 ft 10 in gives 70
												// / CM2INCH, rounded half-up to one decimal and
												// stored as Height. The field then shows the picked
												// feet and inches directly.
												int feet = wv_feet
														.getSeletedIndex()
														+ 3;
												int inch = wv_inch
														.getSeletedIndex();
												float cmHeight = (feet
														* 12 + inch)
														/ CommonAttributes.CM2INCH;
												BigDecimal b = new BigDecimal(
														cmHeight);
												String heightCmString = String
														.valueOf(b
																.setScale(
																		1,
																		BigDecimal.ROUND_HALF_UP)
																.doubleValue());

												setUserInfoChanged(true);
												IBraceletplusSQLiteHelper
														.addRunningData(
																iBraceletplusHelper,
																"Height",
																heightCmString);

												tvHeight.setText(String
														.format("%1$d %2$s %3$s %4$s",
																feet, unitFeet,
																inch, unitInch));
											}
										})
								.setNegativeButton(R.string.action_cancel, null)
								.show();
					}
				}
			});
			break;
		default:
		}
	}

	/**
	 * Takes the number before the first space in tvHeight. With DistanceUnit 0 it saves that
	 * number as Height and marks the profile changed; in any other unit it saves nothing. Returns
	 * the number followed by the cm label ("172 cm" gives "172 cm"), or by a lone space when no
	 * label applies.
	 */
	private String updateHeight() {
		String unit = "";
		String[] items = tvHeight.getText().toString().split(" ");
		switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "DistanceUnit", "0"))) {
		case 0:
			unit = getResources().getString(R.string.height_unit_cm);
			setUserInfoChanged(true);
			IBraceletplusSQLiteHelper.addRunningData(
					iBraceletplusHelper, "Height",
					items[0]);
			break;
		default:
			break;
		}
		return String.format("%1$s %2$s", items[0], unit);
	}

	/**
	 * Weight is stored in kilograms. In US units it is shown multiplied by KG2LB and rounded
	 * half-up to one decimal; a value that fails to parse shows as 0.0. The watcher and focus
	 * listener below follow the same pattern as metric height.
	 */
	private void initWeight(View v) {
		tvWeight = (EditText) v.findViewById(R.id.tvWeight);
		tvWeight.clearFocus();

		String weight = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "Weight", "60");
		switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "DistanceUnit", "0"))) {
		case 0: {
			String unit = getResources().getString(R.string.weight_unit_kg);
			tvWeight.setText(String.format("%1$s %2$s", weight, unit));
			break;
		}
		case 1: {
			String unit = getResources().getString(R.string.weight_unit_lb);
			float lbWeight = 0;
			try {
				lbWeight = Float.valueOf(weight) * CommonAttributes.KG2LB;
			} catch (Exception e) {
				e.printStackTrace();
			}
			String lbWeightString = String.valueOf((new BigDecimal(lbWeight))
					.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
			tvWeight.setText(String.format("%1$s %2$s", lbWeightString, unit));
		}
			break;
		default:
		}

		tvWeight.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Skips saving while bInit is set, so rendering in initWeight does not store the
				// formatted text.
				if (bInit == true)
					return;

				updateWeight();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		tvWeight.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Strips the unit label for editing on focus gain, and saves through updateWeight
				// and restores the label on focus loss.
				if (hasFocus) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

					String unit = "";
					switch (Integer.valueOf(IBraceletplusSQLiteHelper
							.getRunningData(
									iBraceletplusHelper,
									"DistanceUnit", "0"))) {
					case 0:
						unit = getResources()
								.getString(R.string.weight_unit_kg);
						break;
					case 1:
						unit = getResources()
								.getString(R.string.weight_unit_lb);
						break;
					default:
						break;
					}
					String[] items = tvWeight.getText().toString().split(" ");
					tvWeight.setText(items[0]);
					tvWeight.setSelection(tvWeight.getText().length());
				} else {
					String content = updateWeight();
					tvWeight.setText(content);
				}
			}
		});
	}

	/**
	 * Saves weight from the field text, always in kilograms. Metric text "60 kg" stores "60" as
	 * typed. US text "132.3 lb" stores 132.3 / KG2LB, rounded half-up to one decimal. A US number
	 * that fails to parse stores 0.0. Returns the number with its unit label added back.
	 */
	private String updateWeight() {
		String unit = "";
		String[] items = tvWeight.getText().toString().split(" ");
		switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "DistanceUnit", "0"))) {
		case 0:
			unit = getResources().getString(R.string.weight_unit_kg);
			setUserInfoChanged(true);
			IBraceletplusSQLiteHelper.addRunningData(
					iBraceletplusHelper, "Weight",
					items[0]);
			break;
		case 1: {
			unit = getResources().getString(R.string.weight_unit_lb);
			float lbWeight = 0;
			try {
				lbWeight = Float.valueOf(items[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			float kgWeight = lbWeight / CommonAttributes.KG2LB;
			String weightKgString = String.valueOf((new BigDecimal(kgWeight))
					.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
			setUserInfoChanged(true);
			IBraceletplusSQLiteHelper.addRunningData(
					iBraceletplusHelper, "Weight",
					weightKgString);
		}
			break;
		default:
		}

		return String.format("%1$s %2$s", items[0], unit);
	}

	/**
	 * Stride follows the weight pattern. It is stored in centimetres and shown in US units as cm ×
	 * CM2INCH, rounded half-up to one decimal inch; a value that fails to parse shows 0.0.
	 */
	private void initStride(View v) {
		tvStepStride = (EditText) v.findViewById(R.id.tvStepStride);
		tvStepStride.clearFocus();

		String stride = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "StepStride", "45");
		switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "DistanceUnit", "0"))) {
		case 0: {
			String unit = getResources().getString(R.string.stride_unit_cm);
			tvStepStride.setText(String.format("%1$s %2$s", stride, unit));
			break;
		}
		case 1: {
			String unit = getResources().getString(R.string.stride_unit_inch);
			float inchStride = 0;
			try {
				inchStride = Float.valueOf(stride) * CommonAttributes.CM2INCH;
			} catch (Exception e) {
				e.printStackTrace();
			}
			String inchStrideString = String.valueOf((new BigDecimal(
					inchStride)).setScale(1, BigDecimal.ROUND_HALF_UP)
					.doubleValue());
			tvStepStride.setText(String.format("%1$s %2$s", inchStrideString,
					unit));
		}
			break;
		default:
		}
		tvStepStride.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Skips saving while bInit is set, so initStride's own setText is not stored.
				if (bInit == true)
					return;
				updateStride();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		tvStepStride.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

					String unit = "";
					switch (Integer.valueOf(IBraceletplusSQLiteHelper
							.getRunningData(
									iBraceletplusHelper,
									"DistanceUnit", "0"))) {
					case 0:
						unit = getResources().getString(
								R.string.stride_unit_cm);
						break;
					case 1:
						unit = getResources().getString(
								R.string.stride_unit_inch);
						break;
					default:
						break;
					}
					String[] items = tvStepStride.getText().toString()
							.split(" ");
					tvStepStride.setText(items[0]);
					tvStepStride.setSelection(tvStepStride.getText().length());
				} else {
					String content = updateStride();
					tvStepStride.setText(content);
				}
			}
		});
	}

	/**
	 * Same steps as updateWeight, for StepStride. Metric saves the typed number as it is. US
	 * divides the typed inches by CM2INCH, rounds half-up to one decimal and saves centimetres.
	 * The return value is the typed number plus the unit label.
	 */
	private String updateStride() {
		String unit = "";
		String[] items = tvStepStride.getText().toString().split(" ");
		switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "DistanceUnit", "0"))) {
		case 0:
			unit = getResources().getString(R.string.stride_unit_cm);

			setUserInfoChanged(true);
			IBraceletplusSQLiteHelper.addRunningData(
					iBraceletplusHelper, "StepStride",
					items[0]);
			break;
		case 1: {
			unit = getResources().getString(R.string.stride_unit_inch);
			float inchStride = 0;
			try {
				inchStride = Float.valueOf(items[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			float cmStride = inchStride / CommonAttributes.CM2INCH;
			String data = String.valueOf((new BigDecimal(cmStride)).setScale(1,
					BigDecimal.ROUND_HALF_UP).doubleValue());
			setUserInfoChanged(true);
			IBraceletplusSQLiteHelper.addRunningData(
					iBraceletplusHelper, "StepStride",
					data);
		}
			break;
		default:
		}

		return String.format("%1$s %2$s", items[0], unit);
	}

	/**
	 * Keeps infoChanged and the stored update_userinfo_state value ("true" or "false") in step.
	 * Every edit path calls it with true; the logout receiver calls it with false.
	 */
	private void setUserInfoChanged(boolean bChanged) {
		infoChanged = bChanged;
		IBraceletplusSQLiteHelper.addRunningData(
				iBraceletplusHelper,
				"update_userinfo_state", String.valueOf(bChanged));
	}

	/**
	 * Logout cleanup. It removes the passport, account and profile entries and
	 * update_userinfo_state from running data. It also deletes the saved headimg.jpg when the
	 * image directory path is not empty. DistanceUnit is left in place.
	 */
	@Override
	public void resetLocalUserInfo() {
		IBraceletplusSQLiteHelper.delRunningData(
				iBraceletplusHelper, "");
		IBraceletplusSQLiteHelper.delRunningData(
				iBraceletplusHelper, "userid");
		IBraceletplusSQLiteHelper.delRunningData(
				iBraceletplusHelper, "username");
		IBraceletplusSQLiteHelper.delRunningData(
				iBraceletplusHelper, "nickname");
		IBraceletplusSQLiteHelper.delRunningData(
				iBraceletplusHelper, "Gender");
		IBraceletplusSQLiteHelper.delRunningData(
				iBraceletplusHelper, "Height");
		IBraceletplusSQLiteHelper.delRunningData(
				iBraceletplusHelper, "Weight");
		IBraceletplusSQLiteHelper.delRunningData(
				iBraceletplusHelper, "StepStride");
		IBraceletplusSQLiteHelper.delRunningData(
				iBraceletplusHelper, "Birthday");
		IBraceletplusSQLiteHelper.delRunningData(
				iBraceletplusHelper,
				"update_userinfo_state");

		String imgPath = SysUtils
				.createSDCardDir("/rtco/imgs");
		if (imgPath.length() != 0) {
			String headImgFilename = imgPath + "/"
					+ "headimg.jpg";
			SysUtils.deleteFile(headImgFilename);
		}
	}

	/**
	 * Refreshes every visible field from running data; it is called at the end of init and from
	 * the logout receiver. The whole body sits in one try, so any failure, such as a bad stored
	 * number, is logged and stops the refresh at that point.
	 */
	protected void resetUI() {
		try {
			String imgPath = SysUtils
					.createSDCardDir("/rtco/imgs");
			if (imgPath.length() != 0) {
				String headImgFilename = imgPath
						+ "/"
						+ "headimg.jpg";
				// Shows the saved avatar when headimg.jpg exists, otherwise the default male
				// drawable.
				if (SysUtils.fileIsExists(headImgFilename)) {
					File temp = new File(headImgFilename);
					try {
						Bitmap bm = MediaStore.Images.Media.getBitmap(
								getContentResolver(), Uri.fromFile(temp));
						civUserIcon.setImageBitmap(bm);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					civUserIcon.setImageResource(R.drawable.male);
				}
			}

			String passport = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "", "");
			String nickname;
			username = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "username", "");
			nickname = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "nickname", "");
			tvUserName.setText(username);
			// Without a passport, the name shows the demo_user string and the nickname field is
			// left untouched. With one, the nickname is loaded under bInit so its watcher does not
			// save it again.
			if (passport.length() == 0) {
				username = getResources().getString(R.string.demo_user);
				tvUserName.setText(R.string.demo_user);
			} else {
				tvUserName.setText(username);
				bInit = true;
				etNickName.setText(nickname);
				bInit = false;
			}

			if (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "Gender", "1")) == 1) { // male
				ivMale.setImageResource(R.drawable.male_selected);
				ivFemale.setImageResource(R.drawable.female_unselected);
			} else {
				ivMale.setImageResource(R.drawable.male_unselected);
				ivFemale.setImageResource(R.drawable.female_selected);
			}

            // Same yyyy-MM-dd parsing and zero padding as in init; a malformed stored birthday
            // ends the refresh in the catch below.
            String[] birthdayEle = IBraceletplusSQLiteHelper.getRunningData(
                    iBraceletplusHelper, "Birthday",
                    "1980-01-01").split("-");
            int year = Integer.valueOf(birthdayEle[0]);
            int month = Integer.valueOf(birthdayEle[1]);
            int day = Integer.valueOf(birthdayEle[2]);
            etBirthday.setText(String.format("%1$04d-%2$02d-%3$02d", year, month, day));

			// Re-renders height, weight and stride in the stored unit without triggering their
			// saves.
			bInit = true;
			initHeight(infoView);
			initWeight(infoView);
			initStride(infoView);
			bInit = false;

            switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
                    iBraceletplusHelper, "DistanceUnit", "0"))) {
                case 0:
                    etUnit.setText(R.string.setting_user_info_unit_metric);
                    break;
                case 1:
                    etUnit.setText(R.string.setting_user_info_unit_us);
                    break;
                default:
                    break;
            }

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blocking call, run from changePwdRunnable. It sends action_cmd "change_password" with the
	 * stored passport, the vid, and both passwords passed through SysUtils.calcPasswordMd5. Unlike
	 * the other two requests, the body has no uid. Returns the reply body, or "" after logging any
	 * exception.
	 */
	private String changePwd(String oldPwd, String newPwd) {
		String url = "https://api.vendor.example/ronaldo-member";
		HttpPost request = new HttpPost(url);

		JSONObject param = new JSONObject();
		try {
			param.put("action_cmd",
					"change_password");
			param.put("seq_id",
					String.valueOf(System.currentTimeMillis()));
			param.put("version",
					SysUtils.getApiVersion());

			String passport = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "", "");
			// set body info
			JSONObject bodyInfo = new JSONObject();
			bodyInfo.put("tid", passport);
			bodyInfo.put("vid", SysUtils.getVID());
			bodyInfo.put("old_password", SysUtils.calcPasswordMd5(oldPwd));
			bodyInfo.put("new_password", SysUtils.calcPasswordMd5(newPwd));

			param.put("body", bodyInfo);

			Log.w(TAG, "ble change password request sent");
			// 绑定到请求 Entry
			StringEntity se = new StringEntity(param.toString());
			request.setEntity(se);

			// 发送请求
			HttpResponse httpResponse = new DefaultHttpClient().execute(request);
			// 得到应答的字符串，这也是一个 JSON 格式保存的数据
			return EntityUtils.toString(httpResponse.getEntity());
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
		return "";
	}

}
