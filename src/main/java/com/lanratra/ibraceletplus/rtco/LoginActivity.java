/*
 * Signs the user in against the member server and moves on to the main screen. The login click
 * checks the network, the e-mail format and that the password is not blank, then a worker thread
 * posts the request and sends the raw reply to a Handler on the UI thread. On success that Handler
 * stores the username and the returned tid, and on every outcome it clears the busy state. The
 * logining flag, worker thread and loading dialog are shared by the click, the Handler and the
 * back key. Back cancels a pending login or returns to the welcome screen.
 */
package com.lanratra.ibraceletplus.rtco;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanratra.ibraceletplus.rtco.theme.premier.PremierMainActivity;
import com.lanratra.ibraceletplus.rtco.utils.LoadingDialog;
import com.lanratra.ibraceletplus.rtco.utils.SysUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	
	private String TAG="Login activity";
	protected LoadingDialog operatingDialog;
	private boolean logining=false;
	protected String username;
	protected String password;
	protected Thread loginThread=null;
	private LinearLayout llLogin;
	private IBraceletplusSQLiteHelper iBraceletplusHelper;
	
	/**
	 * Bound to the main looper because it is built on the main thread during field setup. An empty
	 * reply from a failed login makes the JSONObject constructor throw, so the user sees the
	 * network error rather than the login error.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		
		public boolean handleMessage(Message msg) {
			Bundle data = msg.getData();
			String result = data.getString("result");

			try {
				JSONObject resultObj = new JSONObject(result);
				// error_code is expected as a JSON string, so "200" parses to 200; a numeric value
				// fails the cast and lands in the generic catch.
				int error_code = Integer.valueOf((String) resultObj.get("error_code"));
				Log.w(TAG, "ble login result : " + error_code);
				String running_passport;
				switch (error_code) {
					case 200:						
						// tid is read from the nested body object and must be a string; a missing
						// key throws JSONException and shows the network error.
						running_passport = (String) resultObj.getJSONObject("body").get("tid");						
						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "username", username);
						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "", running_passport);
						forwardToMain();
						break;
					// Codes 41001 to 41003 end in the same dialog as any other non-200 code;
					// activate_flag is read when present but changes nothing.
					case 41001:
					case 41002:
					case 41003:
						if (resultObj.getJSONObject("body").isNull("activate_flag") == false){
							int activate_flag = (Integer) resultObj.getJSONObject("body").get("activate_flag");
							switch (activate_flag) {
								default:
									break;
							}
						}
						new AlertDialog.Builder(LoginActivity.this).setMessage(R.string.app_login_error_499).setPositiveButton(R.string.action_ok, null).show();
						break;
					default:
						new AlertDialog.Builder(LoginActivity.this).setMessage(R.string.app_login_error_499).setPositiveButton(R.string.action_ok, null).show();
						break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				new AlertDialog.Builder(LoginActivity.this).setMessage(R.string.network_error).setPositiveButton(R.string.action_ok, null).show();
			} catch (Exception e) {
				e.printStackTrace();
				new AlertDialog.Builder(LoginActivity.this).setMessage(R.string.network_error).setPositiveButton(R.string.action_ok, null).show();
			} finally {
				// Reset login state
				logining = false;
				loginThread = null;
				operatingDialog.hide();
				operatingDialog.dismiss();
			}

			return true;
			
		}

	});
	
	/**
	 * Runs login off the UI thread and posts its string result, empty on failure, to handler under
	 * the key "result".
	 */
	Runnable runnable = new Runnable() {

		public void run() {
			String result = login(username,password);
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			handler.sendMessage(msg);
		}

	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		init();
	}
	
	
	private void init() {
		// Init database
		initDb();
		// Loads the username saved by an earlier successful login or password recovery, with ""
		// passed as the fallback.
		username = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "username", "");
		username.length();
		// Forget password click
		LinearLayout llForgetPassword = (LinearLayout) findViewById(R.id.llForgetPassword);
		llForgetPassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				forwardToForgetPwd();
			}
		});
		// Login click
		llLogin = (LinearLayout) findViewById(R.id.llLogin);
		llLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Check the network state
				if (!SysUtils.isNetworkAvailable(LoginActivity.this)) {
					new AlertDialog.Builder(LoginActivity.this).setMessage(R.string.network_error).setPositiveButton(R.string.action_ok, null).show();
				} else {
					EditText etName = (EditText) findViewById(R.id.etName);
					etName.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					EditText etPassword = (EditText) findViewById(R.id.etPassword);
					username = etName.getText().toString();
					password = etPassword.getText().toString();

					if ((username == null) || (username.trim().equals(""))) {
						new AlertDialog.Builder(LoginActivity.this).setMessage(R.string.app_login_username_missed).setPositiveButton(R.string.action_ok, null).show();
						return;
					}
					if (!username.matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$")) {
						new AlertDialog.Builder(LoginActivity.this).setMessage(R.string.app_login_username_format_invalid).setPositiveButton(R.string.action_ok, null).show();
						return;
					}

					// Only a blank password is rejected here; the message is filled in with
					// PWD_LEN_MIN and PWD_LEN_MAX from CommonAttributes.
					if ((password == null) || (password.trim().equals(""))) {
						new AlertDialog.Builder(LoginActivity.this)
								.setMessage(String.format(getResources().getString(R.string.app_login_password_len_invalid), CommonAttributes.PWD_LEN_MIN, CommonAttributes.PWD_LEN_MAX))
								.setPositiveButton(R.string.action_ok, null)
								.show();
						return;
					}

					// The Handler runs on this same UI thread and cannot process the reply until
					// this click returns, so operatingDialog is assigned before its finally block
					// uses it.
					logining = true;
					
					// Launch login thread
					loginThread = new Thread(runnable);
					loginThread.start();
					// Show loading dialog
					operatingDialog = new LoadingDialog(LoginActivity.this);
					operatingDialog.setTips(getResources().getString(R.string.action_login_progress));
					operatingDialog.setCanceledOnTouchOutside(false);
					operatingDialog.show();
				}
			}
		});
		
	}
	
	
	private void forwardToMain() {
		Intent intent = new Intent(this, PremierMainActivity.class);
		
		// CLEAR_TOP with SINGLE_TOP reuses an instance of the target that is already in the task
		// and removes the activities above it; this screen then finishes.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		startActivity(intent);
		finish();
	}

	
	/**
	 * Login finishes itself here, so the return path from ForgetPwdActivity starts a fresh
	 * LoginActivity.
	 */
	private void forwardToForgetPwd() {
		Intent intent = new Intent(this, ForgetPwdActivity.class);
		
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		startActivity(intent);
		finish();
	}
	
	
	private void backToWelcome() {
		Intent intent = new Intent(this, WelcomeActivity.class);
		Bundle bundle = new Bundle();
		
		bundle.putBoolean("auto_forward", false);
		intent.putExtras(bundle);
		
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		startActivity(intent);
		finish();
	}
	
	
	private void initDb() {
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this,CommonAttributes.APP_DBNAME,null,CommonAttributes.APP_DBVER);
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result delivered for request code 4 goes straight to the main screen, whatever
		// resultCode or data hold; other codes are ignored.
		switch (requestCode) {
			case 4:
				forwardToMain();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Sends action_cmd "login" with a millisecond seq_id and the API version. The body holds the
	 * URL-encoded username ('@' becomes "%40"), the password passed through
	 * SysUtils.calcPasswordMd5, and vid, phone and app version fields. Blocks until the full reply
	 * is read and is called only from the worker thread. Any exception is printed and yields ""
	 * for the Handler to reject.
	 */
	private String login(String username, String password){
		String url = "https://api.member-service.example/ronaldo-member";
		HttpPost request = new HttpPost(url);
		JSONObject param = new JSONObject();
		
		try {
			param.put("action_cmd", "login");
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));
			param.put("version", SysUtils.getApiVersion());
			JSONObject bodyInfo = new JSONObject();
			bodyInfo.put("username", URLEncoder.encode(username, "utf-8"));
			bodyInfo.put("pwd", SysUtils.calcPasswordMd5(password));
			bodyInfo.put("vid", SysUtils.getVID());
			bodyInfo.put("phone_id", SysUtils.getPhoneId(LoginActivity.this));
			bodyInfo.put("phone_name", SysUtils.getPhoneName());
			bodyInfo.put("phone_os", SysUtils.getPhoneOS(LoginActivity.this));
			bodyInfo.put("app_version", SysUtils.getAppVersion(LoginActivity.this));
			param.put("body", bodyInfo);
			StringEntity se = new StringEntity(param.toString());
			request.setEntity(se);
			// Send HTTP request
			HttpResponse httpResponse = new DefaultHttpClient().execute(request);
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
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			resetLoginState();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void resetLoginState() {
		// With a login pending, the worker is interrupted and the state the Handler's finally
		// block clears is reset; otherwise the user goes back to the welcome screen.
		if (logining) {
			logining = false;
			
			loginThread.interrupt();
			loginThread = null;
			
			operatingDialog.hide();
			operatingDialog.dismiss();
		} else {			
			backToWelcome();
			finish();
		}
	}
}
