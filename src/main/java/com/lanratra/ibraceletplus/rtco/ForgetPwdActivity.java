/*
 * Lets the user ask the member server to recover a forgotten password for an e-mail username. A
 * click on the retrieve button checks the network and the input, then starts a worker thread that
 * posts a JSON request and passes the raw reply string to a Handler on the UI thread. The Handler
 * shows success or failure and clears the busy state. The operating flag, worker thread and
 * loading dialog are shared by the click, the Handler and the back key. On success the username is
 * saved to the local database and the user returns to the login screen.
 */
package com.lanratra.ibraceletplus.rtco;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class ForgetPwdActivity extends Activity {
	
	private String TAG="Register activity";
	protected LoadingDialog operatingDialog;
	/**
	 * True from the moment a request thread starts until the Handler processes its reply or the
	 * back key cancels it; resetLoginState uses it to choose between cancelling and leaving.
	 */
	private boolean operating = false;
	protected String username;
	protected Thread operateThread = null;
	private LinearLayout llForgetPwd;
	private IBraceletplusSQLiteHelper iBraceletplusHelper;
	
	/**
	 * Built on the main thread during field setup, so it is bound to the main looper and may touch
	 * dialogs. An empty reply from a failed request makes the JSONObject constructor throw, which
	 * shows the error dialog.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		
		public boolean handleMessage(Message msg) {
			Bundle data = msg.getData();
			String result = data.getString("result");
			Log.i(TAG, "result:" + result);

			try {
				JSONObject resultObj = new JSONObject(result);
				// error_code must arrive as a JSON string, so "200" parses to 200; any other code,
				// or a numeric value that fails the cast and is caught below, counts as failure.
				int error_code = Integer.valueOf((String) resultObj.get("error_code"));
				Log.w(TAG, "ble forget password result : " + error_code);
				switch (error_code) {
					case 200:
						// success
						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "username", username);
						new AlertDialog.Builder(ForgetPwdActivity.this).setMessage(R.string.app_getback_pwd_success).setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
						
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                    	backToLogin();
		                    }
						}).show();
						break;
					default:
						// failed
						new AlertDialog.Builder(ForgetPwdActivity.this).setMessage(R.string.app_getback_pwd_error).setPositiveButton(R.string.action_ok, null).show();
						break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				new AlertDialog.Builder(ForgetPwdActivity.this).setMessage(R.string.app_getback_pwd_error).setPositiveButton(R.string.action_ok, null).show();
			} catch (Exception e) {
				e.printStackTrace();
				new AlertDialog.Builder(ForgetPwdActivity.this).setMessage(R.string.app_getback_pwd_error).setPositiveButton(R.string.action_ok, null).show();
			} finally {
				// Runs on every outcome, so another request can start and the loading dialog
				// closes even after an exception.
				operating = false;
				operateThread = null;
				operatingDialog.hide();
				operatingDialog.dismiss();
			}

			return true;
		}

	});
	
	
	/**
	 * Runs the blocking network call off the UI thread and posts its result, possibly the empty
	 * string, to handler under the key "result".
	 */
	Runnable operateRunnable = new Runnable() {
		
		public void run() {
			
			String result = forgetPwd(username);
			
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
		setContentView(R.layout.activity_forget_pwd);
		
		init();
	}
	
	
	private void init(){		
		// Init database
		initDb();
		// Return
		LinearLayout llBack = (LinearLayout)findViewById(R.id.llBack);
		llBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Go back to login activity
				backToLogin();
			}
		});
		// Retrieve password
		llForgetPwd= (LinearLayout)findViewById(R.id.llForgetPwd);
		llForgetPwd.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0){
				// Check the network state
				if (! SysUtils.isNetworkAvailable(ForgetPwdActivity.this)) {
					new AlertDialog.Builder(ForgetPwdActivity.this).setMessage(R.string.network_error).setPositiveButton(R.string.action_ok, null).show();
				} else {
					EditText etName = (EditText) findViewById(R.id.etName);
					etName.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					
					username = etName.getText().toString();
					if ((username == null) || (username.trim().equals(""))) {
						new AlertDialog.Builder(ForgetPwdActivity.this).setMessage(R.string.app_login_username_missed).setPositiveButton(R.string.action_ok, null).show();
						return;
					}
					
					// Accepts a local part of letters, digits, '_', '-' or '.', then '@', then
					// either a bracketed dotted-number prefix or one or more dot-ended labels,
					// ending in 2 to 4 letters or 1 to 3 digits and an optional ']'. For example
					// "a.b" + "@" + "mail.site." + "org" matches, while a name with no dot after
					// '@' does not.
					if (! username.matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$")) {
						new AlertDialog.Builder(ForgetPwdActivity.this).setMessage(R.string.app_login_username_format_invalid).setPositiveButton(R.string.action_ok, null).show();
						return;
					}
					
					// The Handler's reply is queued on this same UI thread and cannot run until
					// this click returns, so operatingDialog is assigned before the Handler's
					// finally block uses it.
					operating = true;
					
					// Launch Get-Back password thread
					operateThread = new Thread(operateRunnable);
					operateThread.start();
					// Show loading dialog
					operatingDialog = new LoadingDialog(ForgetPwdActivity.this);
					operatingDialog.setTips(getResources().getString(R.string.action_getback_pwd_progress));
					operatingDialog.setCanceledOnTouchOutside(false);
					operatingDialog.show();
				}
			}
		});
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While a request runs, back cancels it; otherwise it opens the login screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			resetLoginState();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void resetLoginState() {
		if (operating) {
			operating = false;
			// Clears the same state the Handler's finally block clears, so a new request can
			// start.
			operateThread.interrupt();
			operateThread = null;
			operatingDialog.hide();
			operatingDialog.dismiss();
		} else {
			backToLogin();
		}
	}
	
	
	private void backToLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		
		// CLEAR_TOP with SINGLE_TOP reuses a LoginActivity already in the task and removes the
		// activities above it, instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		startActivity(intent);
		finish();
	}
	
	
	private void initDb() {
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this,
															CommonAttributes.APP_DBNAME, 
															null, 
															CommonAttributes.APP_DBVER);
	}
	
	
	/**
	 * Blocks until the whole reply body is read, so it must run off the UI thread. Any exception
	 * is printed and turns into an empty string, which the Handler treats as failure.
	 */
	private String forgetPwd(String username){
		String url = "https://api.member-service.example/ronaldo-member";
		HttpPost request = new HttpPost(url);
		JSONObject param = new JSONObject();
		
		try {
			param.put("action_cmd", "getback_password");
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));
			param.put("version", SysUtils.getApiVersion());
			JSONObject bodyInfo = new JSONObject();
			// URL-encoded before going into the JSON, so '@' is sent as "%40".
			bodyInfo.put("username", URLEncoder.encode(username, "utf-8"));			
			bodyInfo.put("vid", SysUtils.getVID());
			String lang = URLEncoder.encode(getResources().getString(R.string.app_lang), "utf-8");
			bodyInfo.put("lang",lang);
			param.put("body", bodyInfo);
			Log.w(TAG, "ble forget password request : " + param.toString());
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
}
