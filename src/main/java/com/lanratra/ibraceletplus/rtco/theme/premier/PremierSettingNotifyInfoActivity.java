/*
 * Settings screen for a paired band that shows a row of checkbox images, each tied to a boolean
 * stored as text in the app's running-data table, and flips the image and the stored value
 * together on each tap. onCreate opens this activity's database helper first. It then wires the
 * back button, an unpair button and eight toggles. Unpairing deletes the stored device for the
 * current user and returns RESULT_OK with a delete_device extra. Turning on either of the last two
 * toggles checks whether this package is an enabled notification listener; if not, a dialog offers
 * the system settings or, on cancel, switches both of those toggles back off.
 */
package com.lanratra.ibraceletplus.rtco.theme.premier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

import br.com.dina.ui.widget.UITableView;

import com.lanratra.ibraceletplus.rtco.BleDeviceItem;
import com.lanratra.ibraceletplus.rtco.BleFragmentActivity;
import com.lanratra.ibraceletplus.rtco.CommonAttributes;
import com.lanratra.ibraceletplus.rtco.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rtco.R;

public class PremierSettingNotifyInfoActivity extends Activity {
	
	/**
	 * Used both as the log tag and as a prefix inside each log message.
	 */
	private String TAG = "PremierSettingNotifyInfoActivity";
	UITableView functionSetting;
	UITableView otherSetting;
	private IBraceletplusSQLiteHelper iBraceletplusHelper;
	/**
	 * Stays "base" unless a stored device with a non-null address is found, and picks which unpair
	 * warning text is shown.
	 */
	private String deviceType = "base";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_notify_premier);
		// Must run before any toggle below, since every read and write of this screen's flags goes
		// through the helper it creates.
		initDb();
		
		LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
		llBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The user id is read through the helper held statically by BleFragmentActivity, and the
		// device record through the one held by PremierMainActivity, not through this activity's
		// own helper.
		String uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
		BleDeviceItem infoItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(PremierMainActivity.iBraceletplusHelper, uid);
		// Only a record with an address counts as a paired device; otherwise deviceType keeps its
		// default.
		if (infoItem.getBleDeviceAddress()!=null) {
			deviceType = infoItem.getType();
		}
		
		ImageView ivDeviceDelete = (ImageView) findViewById(R.id.ivDeviceDelete);
		ivDeviceDelete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Any type other than "prime", compared without case, falls back to the base
				// warning text.
				int tipsId = R.string.device_panel_delete_device_tips_base;
				if (deviceType.equalsIgnoreCase("base")) {
					tipsId = R.string.device_panel_delete_device_tips_base;
				}
				else if (deviceType.equalsIgnoreCase("prime")) {
					tipsId = R.string.device_panel_delete_device_tips_prime;
				}
				
				// Cancel passes a null listener, so it only dismisses the dialog; the unpair
				// button alone does the deletion.
				new AlertDialog.Builder(
						PremierSettingNotifyInfoActivity.this).setMessage(tipsId)
						.setNegativeButton(
								R.string.action_cancel,
								null)
						.setPositiveButton(
								R.string.action_unpair,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The user id is read again at confirm time rather than
										// reused from onCreate.
										String uid = IBraceletplusSQLiteHelper.getRunningData(
												BleFragmentActivity.iBraceletplusHelper, "userid", "");
										// Removes the stored device info for this user. The caller
										// learns of it only through the result set next, which has
										// to be set before finish to be delivered.
										IBraceletplusSQLiteHelper.deleteDeviceInfoData(
												PremierMainActivity.iBraceletplusHelper, uid, "");
										Intent intent = new Intent();
										intent.putExtra("delete_device", true);
										setResult(RESULT_OK,intent);
										finish();
									}
								}).show();
			}
		});
		
		// Boolean.valueOf is true only for the text "true", ignoring case. A missing key therefore
		// yields the default passed here, which is false for this toggle, and any other stored
		// text also reads as false.
		boolean bSyncBackground = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Sync_Background", String.valueOf(false)));
		final ImageView ivSyncBackground = (ImageView) findViewById(R.id.ivSyncBackground);
		if (bSyncBackground) {
			ivSyncBackground.setImageResource(R.drawable.checkbox_yes);
		}
		else {
			ivSyncBackground.setImageResource(R.drawable.checkbox_no);
		}
		ivSyncBackground.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap rereads the stored value instead of using the one read at creation.
				// This keeps the image and the store in step even after other code, such as the
				// permission dialog's cancel, has changed the flag.
				boolean bSyncBackground = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Sync_Background", String.valueOf(false)));
				if (bSyncBackground) {
					ivSyncBackground.setImageResource(R.drawable.checkbox_no);
				}
				else {
					ivSyncBackground.setImageResource(R.drawable.checkbox_yes);
				}
				// The flipped value is written back as "true" or "false"; the image was already
				// set above to match it.
				bSyncBackground = bSyncBackground ? false : true;
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_Sync_Background", String.valueOf(bSyncBackground));
			}
		});
		
		// Anti-lost, call, SMS, camera control and music control default to true when nothing is
		// stored; only background sync and the last two toggles default to false.
		boolean bAntiLost = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Anti_Lost", String.valueOf(true)));
		final ImageView ivAntiLost = (ImageView) findViewById(R.id.ivAntiLost);
		if (bAntiLost) {
			ivAntiLost.setImageResource(R.drawable.checkbox_yes);
		}
		else {
			ivAntiLost.setImageResource(R.drawable.checkbox_no);
		}
		ivAntiLost.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean bAntiLost = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Anti_Lost", String.valueOf(true)));
				if (bAntiLost) {
					ivAntiLost.setImageResource(R.drawable.checkbox_no);
				}
				else {
					ivAntiLost.setImageResource(R.drawable.checkbox_yes);
				}
				bAntiLost = bAntiLost ? false : true;
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_Anti_Lost", String.valueOf(bAntiLost));
			}
		});
		
		// Same read, flip and store pattern as the toggles above, keyed by Enable_New_Call.
		boolean bCallNotify = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_New_Call", String.valueOf(true)));
		final ImageView ivCallNotify = (ImageView) findViewById(R.id.ivCallNotify);
		if (bCallNotify) {
			ivCallNotify.setImageResource(R.drawable.checkbox_yes);
		}
		else {
			ivCallNotify.setImageResource(R.drawable.checkbox_no);
		}
		ivCallNotify.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean bCallNotify = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_New_Call", String.valueOf(true)));
				if (bCallNotify) {
					ivCallNotify.setImageResource(R.drawable.checkbox_no);
				}
				else {
					ivCallNotify.setImageResource(R.drawable.checkbox_yes);
				}
				bCallNotify = bCallNotify ? false : true;
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_New_Call", String.valueOf(bCallNotify));
			}
		});
		
		// Same pattern, keyed by Enable_New_Sms.
		boolean bSmsNotify = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_New_Sms", String.valueOf(true)));
		final ImageView ivSmsNotify = (ImageView) findViewById(R.id.ivSmsNotify);
		if (bSmsNotify) {
			ivSmsNotify.setImageResource(R.drawable.checkbox_yes);
		}
		else {
			ivSmsNotify.setImageResource(R.drawable.checkbox_no);
		}
		ivSmsNotify.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean bSmsNotify = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_New_Sms", String.valueOf(true)));
				if (bSmsNotify) {
					ivSmsNotify.setImageResource(R.drawable.checkbox_no);
				}
				else {
					ivSmsNotify.setImageResource(R.drawable.checkbox_yes);
				}
				bSmsNotify = bSmsNotify ? false : true;
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_New_Sms", String.valueOf(bSmsNotify));
			}
		});
		
		// Same pattern, keyed by Enable_Remote_Control_Camera.
		boolean bControlCamera = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Remote_Control_Camera", String.valueOf(true)));
		final ImageView ivControlCamera = (ImageView) findViewById(R.id.ivControlCamera);
		if (bControlCamera) {
			ivControlCamera.setImageResource(R.drawable.checkbox_yes);
		}
		else {
			ivControlCamera.setImageResource(R.drawable.checkbox_no);
		}
		ivControlCamera.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean bControlCamera = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Remote_Control_Camera", String.valueOf(true)));
				if (bControlCamera) {
					ivControlCamera.setImageResource(R.drawable.checkbox_no);
				}
				else {
					ivControlCamera.setImageResource(R.drawable.checkbox_yes);
				}
				bControlCamera = bControlCamera ? false : true;
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_Remote_Control_Camera", String.valueOf(bControlCamera));
			}
		});
		
		// Same pattern, keyed by Enable_Remote_Control_Music.
		boolean bControlMusic = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Remote_Control_Music", String.valueOf(true)));
		final ImageView ivControlMusic = (ImageView) findViewById(R.id.ivControlMusic);
		if (bControlMusic) {
			ivControlMusic.setImageResource(R.drawable.checkbox_yes);
		}
		else {
			ivControlMusic.setImageResource(R.drawable.checkbox_no);
		}
		ivControlMusic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean bControlMusic = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Remote_Control_Music", String.valueOf(true)));
				if (bControlMusic) {
					ivControlMusic.setImageResource(R.drawable.checkbox_no);
				}
				else {
					ivControlMusic.setImageResource(R.drawable.checkbox_yes);
				}
				bControlMusic = bControlMusic ? false : true;
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_Remote_Control_Music", String.valueOf(bControlMusic));
			}
		});
		
		// Unlike the toggles above, this one and the next also depend on notification-listener
		// access.
		boolean bMobileQQNotification = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_New_MobileQQ", String.valueOf(false)));
		final ImageView ivMobileQQNotification = (ImageView) findViewById(R.id.ivMobileQQNotification);
		if (bMobileQQNotification) {
			ivMobileQQNotification.setImageResource(R.drawable.checkbox_yes);
		}
		else {
			ivMobileQQNotification.setImageResource(R.drawable.checkbox_no);
		}
		ivMobileQQNotification.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean bMobileQQNotification = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_New_MobileQQ", String.valueOf(false)));
				if (bMobileQQNotification) {
					ivMobileQQNotification.setImageResource(R.drawable.checkbox_no);
				}
				else {
					ivMobileQQNotification.setImageResource(R.drawable.checkbox_yes);
				}
				bMobileQQNotification = bMobileQQNotification ? false : true;
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_New_MobileQQ", String.valueOf(bMobileQQNotification));
				
				// The access check runs only after true has been stored. If the user then cancels
				// the dialog, its handler overwrites the stored value with false. Switching the
				// toggle off never asks for access.
				if (bMobileQQNotification && (!isEnabledNotificationListener())) {
					showConfirmDialog();
				}
			}
		});
		
		boolean bWeChatNotification = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_New_WeChat", String.valueOf(false)));
		final ImageView ivWeChatNotification = (ImageView) findViewById(R.id.ivWeChatNotification);
		if (bWeChatNotification) {
			ivWeChatNotification.setImageResource(R.drawable.checkbox_yes);
		}
		else {
			ivWeChatNotification.setImageResource(R.drawable.checkbox_no);
		}
		ivWeChatNotification.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean bWeChatNotification = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_New_WeChat", String.valueOf(false)));
				if (bWeChatNotification) {
					ivWeChatNotification.setImageResource(R.drawable.checkbox_no);
				}
				else {
					ivWeChatNotification.setImageResource(R.drawable.checkbox_yes);
				}
				bWeChatNotification = bWeChatNotification ? false : true;
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_New_WeChat", String.valueOf(bWeChatNotification));
				
				// Same check as the toggle above; both toggles share one dialog, whose cancel
				// clears both of them.
				if (bWeChatNotification && (!isEnabledNotificationListener())) {
					showConfirmDialog();
				}
			}
		});
		
	}
	
	/**
	 * Reports whether this app's package appears among the system's enabled notification
	 * listeners. The secure setting holds colon-separated flattened component names. For example,
	 * "a.b/a.b.Svc:c.d/c.d.Svc" with package "c.d" splits into two entries and matches on the
	 * second. Only the package part is compared, so any listener component of this package counts.
	 */
	private boolean isEnabledNotificationListener() {
		
	    String selfPackageName = getPackageName();
	    Log.w(TAG, TAG + "check listener : " + selfPackageName);
	    
	    String enabledListeners = Settings.Secure
	        .getString(getContentResolver(), "enabled_notification_listeners");
	    Log.w(TAG, TAG + "check local listener : " + enabledListeners);
	    
	    String[] arrPackageNames = null;
	    // A null or empty setting leaves the array null, so the loop is skipped and the method
	    // returns false.
	    if (enabledListeners != null && enabledListeners.length() > 0) {
	    	arrPackageNames = enabledListeners.split(":");
	    }
	    
	    if (arrPackageNames != null) {
		    for (int i = 0; i < arrPackageNames.length; ++i) {
		    	Log.w(TAG, TAG + "check local listener items : " + arrPackageNames[i]);		    	
				// unflattenFromString returns null for an entry without a slash, and such an entry
				// is skipped rather than matched.
				ComponentName componentName = ComponentName.unflattenFromString(arrPackageNames[i]);
		      if (componentName != null && TextUtils.equals(selfPackageName, componentName.getPackageName())) {
		        return true;
		      }
		    }
	    }
	    
	    return false;
	}
	
	private void openNotificationAccess() {
	    // Request code 101 is only passed along. onActivityResult just calls super, so coming back
	    // from the settings screen neither rechecks access nor changes any toggle.
	    startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), 101);
	}
	
	private void showConfirmDialog() {
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(PremierSettingNotifyInfoActivity.this)
											.setTitle(R.string.app_access_notification_permission_title)
											.setMessage(R.string.app_access_notification_permission_message)
											.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													openNotificationAccess();
												}
											})
											.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
													
													// Cancel turns both notification-listener toggles
													// off, in the store and on screen, even when only
													// one of them was switched on. The views are looked
													// up again because the onCreate locals are out of
													// scope here.
													IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_New_MobileQQ", String.valueOf(false));
													IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_New_WeChat", String.valueOf(false));
													ImageView ivMobileQQNotification = (ImageView) findViewById(R.id.ivMobileQQNotification);
													ivMobileQQNotification.setImageResource(R.drawable.checkbox_no);
													ImageView ivWeChatNotification = (ImageView) findViewById(R.id.ivWeChatNotification);
													ivWeChatNotification.setImageResource(R.drawable.checkbox_no);
												}
											});
		// The OK button only opens the system settings; the stored flag stays true whether or not
		// access is granted there.
		dialogBuilder.show();											
	}
	
	private void initDb() {
		// Opens the app database by the shared name and version in CommonAttributes; this instance
		// backs every flag read and written on this screen.
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this,
				CommonAttributes.APP_DBNAME, null, CommonAttributes.APP_DBVER);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // No request code, 101 included, is handled here beyond the default behaviour.
	    super.onActivityResult(requestCode, resultCode, data);
	}
}
