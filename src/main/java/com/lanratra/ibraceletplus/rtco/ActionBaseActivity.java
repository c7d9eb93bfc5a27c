/*
 * Provides shared behaviour for screens that talk to the server: it opens the app database and
 * fills a static table mapping numeric server error codes to localized messages on each onCreate.
 * Server replies go through process_authflag, which reads error_code and auth_flag from the JSON
 * and passes flags 2 and 3 on to process_errorcode. That method shows a single tracked AlertDialog
 * or a Toast. For some codes, the dialog's OK button calls backToLogin, which wipes locally stored
 * user and device data and returns to LoginActivity.
 */
package com.lanratra.ibraceletplus.rtco;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.rtco.utils.LoadingDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionBaseActivity extends BleFragmentActivity {
	
	private String TAG = "NewWatchInfoActivity";
	/**
	 * Static, so every subclass instance shares one helper; each onCreate replaces it with a new
	 * one for the current activity.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper = null;
	/**
	 * Static and shared by all instances; filled by initErrorCodeMap and read by getErrorCodeDesc.
	 */
	public static HashMap<Integer, String> errorCodeMap = new HashMap<Integer, String>();
	/**
	 * Holds the error dialog currently on screen so the next error can dismiss it before showing
	 * its own.
	 */
	public AlertDialog showingDialog = null;
	public LoadingDialog operatingDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initDb();
		initErrorCodeMap();
	}

	protected void initDb() {
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, CommonAttributes.APP_DBNAME, null, CommonAttributes.APP_DBVER);
	}


	@Override
	public void backToLogin() {
		// Local data is cleared before navigating, so LoginActivity starts with no stored user or
		// bound device.
		this.resetLocalUserInfo();
		Intent intent = new Intent(this, LoginActivity.class);
		// Together with CLEAR_TOP, an existing LoginActivity in the task is brought forward, and
		// the activities above it are finished instead of a second copy being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public void resetLocalUserInfo(){
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "update_userinfo_state");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "userid");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "nickname");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Gender");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Height");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Weight");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "StepStride");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Birthday");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "update_userinfo_state");

		// Also removes the bound device record, not only the per-key user values deleted above.
		IBraceletplusSQLiteHelper.deleteBindedDeviceInfoData(iBraceletplusHelper);

	}

	/**
	 * Runs on every onCreate; put overwrites the same keys, so repeated calls leave one entry per
	 * code.
	 */
	private void initErrorCodeMap(){
		errorCodeMap.put(40000, this.getResources().getString(R.string.error_40000));
		errorCodeMap.put(40001, this.getResources().getString(R.string.error_40001));
		errorCodeMap.put(40002, this.getResources().getString(R.string.error_40002));
		errorCodeMap.put(40003, this.getResources().getString(R.string.error_40003));

		errorCodeMap.put(41001, this.getResources().getString(R.string.error_41001));
		errorCodeMap.put(41002, this.getResources().getString(R.string.error_41002));
		errorCodeMap.put(41003, this.getResources().getString(R.string.error_41003));
		errorCodeMap.put(41004, this.getResources().getString(R.string.error_41004));
		errorCodeMap.put(41005, this.getResources().getString(R.string.error_41005));
		errorCodeMap.put(41006, this.getResources().getString(R.string.error_41006));
		errorCodeMap.put(41007, this.getResources().getString(R.string.error_41007));
		
		errorCodeMap.put(42001, this.getResources().getString(R.string.error_42001));
		errorCodeMap.put(42002, this.getResources().getString(R.string.error_42002));
		errorCodeMap.put(42003, this.getResources().getString(R.string.error_42003));
		errorCodeMap.put(42004, this.getResources().getString(R.string.error_42004));
		errorCodeMap.put(42005, this.getResources().getString(R.string.error_42005));
	}

	@Override
	protected String getErrorCodeDesc(int error_code) {
		// The error_40001 text is the fallback. For example, code 99999 is not in the map and
		// returns that text, while 42004 returns its own entry.
		String desc = this.getResources().getString(R.string.error_40001);

		if(errorCodeMap.containsKey(error_code)){
			desc = errorCodeMap.get(error_code);
		}
		return desc;
	}

	@Override
	protected void process_errorcode(int errorCode, JSONObject resultObj){
		try{
			// Codes 41004, 42002, 42003 and 42005 build a dialog whose OK button logs the user
			// out. Codes 42001 and 42004 only inform the user. Any other code shows a short Toast.
			switch(errorCode){
			case 41004:
				LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View outerView = inflater.inflate(R.layout.wheel_text_centered, null);
				TextView tvText;
				tvText = (TextView) outerView.findViewById(R.id.text);
				if(tvText != null){
					tvText.setText(getErrorCodeDesc(errorCode));
				}
				// Only one error dialog is kept at a time; the previous one is closed and
				// forgotten before the new one is built.
				if(this.showingDialog != null) {
					this.showingDialog.dismiss();
					this.showingDialog = null;
				}
				this.showingDialog = new AlertDialog.Builder(this)
				.setView(outerView)
				.setTitle(R.string.app_info)
				.setPositiveButton(
						R.string.action_ok,
						new DialogInterface.OnClickListener() {
							// Confirming logs out through backToLogin; Cancel just closes the
							// dialog.
							public void onClick(DialogInterface dialog, int which) {
								backToLogin();
								
							}

						}

						)
				.setNegativeButton(
						R.string.action_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}

						}

						).show();

				break;
			// Both buttons only close the dialog here, so the user stays signed in.
			case 42001:
				inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				outerView = inflater.inflate(R.layout.wheel_text_centered, null);

				tvText = (TextView) outerView.findViewById(R.id.text);
				if(tvText != null){
					tvText.setText(getErrorCodeDesc(errorCode));
				}
				if(this.showingDialog != null) {
					this.showingDialog.dismiss();
					this.showingDialog = null;
				}
				this.showingDialog = new AlertDialog.Builder(this)
				.setView(outerView)
				.setTitle(R.string.app_info)
				.setPositiveButton(
						R.string.action_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}

						}

						)
				.setNegativeButton(
						R.string.action_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}

						}

						).show();

				break;
			case 42002:
				inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				outerView = inflater.inflate(R.layout.wheel_text_centered, null);

				tvText = (TextView) outerView.findViewById(R.id.text);
				if(tvText != null){
					tvText.setText(getErrorCodeDesc(errorCode));
				}
				if(this.showingDialog != null) {
					this.showingDialog.dismiss();
					this.showingDialog = null;
				}
				this.showingDialog = new AlertDialog.Builder(this)
				.setView(outerView)
				.setTitle(R.string.app_info)
				.setPositiveButton(
						R.string.action_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								backToLogin();
								
							}

						}

						)
				.setNegativeButton(
						R.string.action_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}

						}

						).show();

				break;
			case 42003:
				inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				outerView = inflater.inflate(R.layout.wheel_text_centered, null);

				tvText = (TextView) outerView.findViewById(R.id.text);
				if(tvText != null){
					String errorMsg = getErrorCodeDesc(errorCode);
					// The message is personalized only when the reply body carries a non-null
					// bind_username. A missing "body" object throws JSONException, which skips the
					// rest of this case.
					if(!resultObj.getJSONObject("body").isNull("bind_username")){
						String bind_username = (String) resultObj.getJSONObject("body").get("bind_username");
						
						try {
							// The name arrives URL-encoded, for example "a%20b" becomes "a b", and
							// it is decoded before its length is measured.
							bind_username = URLDecoder.decode(bind_username, "utf-8");
					
							int len = bind_username.length();
							
							// mask the middle of longer user names
							if(len > 6){
								// Names longer than 6 characters keep their first and last 3
								// characters. For example, "abcdefgh" (8) becomes "abc***fgh",
								// while "abcdef" (6) is shown unchanged.
								String prefix = bind_username.substring(0, 3);
								String suffix = bind_username.substring(len-3);
								bind_username = prefix+ "***" + suffix;
							}
													
						} catch (UnsupportedEncodingException e) {
							// If decoding fails, the still-encoded name is what gets substituted
							// below.
							e.printStackTrace();
						}
						
						// Substitutes the masked name into the localized description as its format
						// argument.
						errorMsg = String.format(errorMsg, bind_username);
					}
					tvText.setText(errorMsg);
				}
				// Reached only if the JSON reads above succeeded; on JSONException the earlier
				// dialog stays open and no new one appears.
				if(this.showingDialog != null) {
					this.showingDialog.dismiss();
					this.showingDialog = null;
				}
				
				this.showingDialog = new AlertDialog.Builder(this)
				.setView(outerView)
				.setTitle(R.string.app_info)
				.setPositiveButton(
						R.string.action_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								backToLogin();
								
							}

						}

						)
				.setNegativeButton(
						R.string.action_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}

						}

						).show();

				break;
			case 42004:
				inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				outerView = inflater.inflate(R.layout.wheel_text_centered, null);

				tvText = (TextView) outerView.findViewById(R.id.text);
				if(tvText != null){
					tvText.setText(getErrorCodeDesc(errorCode));
				}
				if(this.showingDialog != null) {
					this.showingDialog.dismiss();
					this.showingDialog = null;
				}
				// The only case that uses the warning title; neither button does anything beyond
				// closing.
				this.showingDialog = new AlertDialog.Builder(this)
				.setView(outerView)
				.setTitle(R.string.app_warning)
				.setPositiveButton(
						R.string.action_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}

						}

						)
				.setNegativeButton(
						R.string.action_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}

						}

						).show();

				break;
			case 42005:
				inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				outerView = inflater.inflate(R.layout.wheel_text_centered, null);

				tvText = (TextView) outerView.findViewById(R.id.text);
				if(tvText != null){
					String errorMsg = getErrorCodeDesc(errorCode);
					// Same decoding and masking rules as case 42003, and likewise OK logs the user
					// out.
					if(!resultObj.getJSONObject("body").isNull("bind_username")){
						String bind_username = (String) resultObj.getJSONObject("body").get("bind_username");
						
						try {
							bind_username = URLDecoder.decode(bind_username, "utf-8");
					
							int len = bind_username.length();
							
							// mask the middle of longer user names
							if(len > 6){
								String prefix = bind_username.substring(0, 3);
								String suffix = bind_username.substring(len-3);
								bind_username = prefix+ "***" + suffix;
							}
													
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						
						errorMsg = String.format(errorMsg, bind_username);
					}
					tvText.setText(errorMsg);
				}
				if(this.showingDialog != null) {
					this.showingDialog.dismiss();
					this.showingDialog = null;
				}
				
				this.showingDialog = new AlertDialog.Builder(this)
				.setView(outerView)
				.setTitle(R.string.app_info)
				.setPositiveButton(
						R.string.action_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								backToLogin();
								
							}

						}

						)
				.setNegativeButton(
						R.string.action_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}

						}

						).show();

				break;
				
			default:
				// Codes without a dedicated dialog, including unknown ones, show the mapped or
				// fallback text briefly.
				Toast.makeText(this, getErrorCodeDesc(errorCode), Toast.LENGTH_SHORT).show();
				break;
				
			}//end switch
			
			
		}catch(JSONException e){
			// A malformed reply is only logged; no dialog or Toast is shown for it.
			e.printStackTrace();
		}
		
	}

	@Override
	public void process_authflag(JSONObject resultObj) {
		try{
			// Expects error_code as a numeric string, for example "42003" becomes 42003; text that
			// is not a number lands in the NumberFormatException handler.
			int errorCode = Integer.valueOf((String) resultObj.get("error_code"));
			Log.w(TAG, "addUserInfo result : " + errorCode);
			// With no auth_flag, or a null one, nothing is shown even when error_code reports an
			// error.
			if(!resultObj.getJSONObject("body").isNull("auth_flag")){
				int auth_flag = (Integer) resultObj.getJSONObject("body").get("auth_flag");
				switch(auth_flag){
				case 1:
					System.exit(0);
					process_errorcode(errorCode, resultObj);
					break;
				// Flags 2 and 3 both hand the code to process_errorcode. Any flag value not listed
				// does nothing.
				case 2:
					process_errorcode(errorCode, resultObj);
					break;
				case 3:
					process_errorcode(errorCode, resultObj);
					break;
				}//end switch
			}
			
				
		}catch(NumberFormatException e){
			e.printStackTrace();
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

}
