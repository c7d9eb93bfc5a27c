/*
 * Runs account sign-up for an Android activity: it checks the form, then makes two HTTP POST calls
 * in a row, each on its own worker thread, and handles each JSON reply on the main thread through
 * a Handler. A click on the register button starts a "register_login" request. When that reply has
 * code 200 and a tid, the activity stores the user data in its SQLite helper and starts a
 * "user_add" request. When that second reply has code 200, the activity leaves through
 * back2Wizard(true). Error codes are turned into messages from a static map and shown as a dialog
 * or a toast. The fields registing, registerThread and operatingDialog are shared by the click
 * handler, the back key and both reply handlers.
 */
package com.lanratra.ibraceletplus.rtco;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.rtco.theme.premier.HtmlContentActivity;
import com.lanratra.ibraceletplus.rtco.theme.premier.PremierMainActivity;
import com.lanratra.ibraceletplus.rtco.utils.LoadingDialog;
import com.lanratra.ibraceletplus.rtco.utils.SysUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that lets a user register and agree to the privacy policy. How it finishes depends on
 * the deviceType extra it was started with.
 */
public class RegisterActivity extends Activity
{
    /**
     * Helper for the local SQLite store. It is built in initDb(), and the running-data keys
     * written by the click and reply handlers go through it.
     */
    private IBraceletplusSQLiteHelper iBraceletplusHelper;

    /**
     * Static, so one map is shared by every instance. initErrorCodeMap() fills it again on each
     * init() with strings from the current resources, and put() overwrites existing keys, so it
     * stays at 16 entries.
     */
    public static HashMap<Integer, String> errorCodeMap = new HashMap<Integer, String>();

    protected String username;
    protected String password;

    private String TAG = "Register activity";
    /**
     * True from a valid register click until a reply handler's finally block runs. While it is
     * true, the back key cancels the request instead of leaving the screen.
     */
    private boolean registing = false;

    /**
     * Loading dialog shown after a register click. Both reply handlers and resetLoginState() hide
     * and dismiss it.
     */
    protected LoadingDialog operatingDialog;
    /**
     * Holds only the sign-up worker thread, so the back key can interrupt it. The add-user thread
     * is never stored here.
     */
    protected Thread registerThread = null;

    /**
     * Toggled by the privacy checkbox image. A register click is refused while it is false.
     */
    private boolean bAcceptPrivacy = false;
    /**
     * The one custom dialog that process_errorcode currently holds. It is dismissed before a new
     * one is built, so at most one stays referenced.
     */
    public AlertDialog showingDialog;
    /**
     * Read from the launching intent. It picks the gear subtype string sent on sign-up, and it
     * also decides whether back2Wizard opens the main screen or returns a result.
     */
    private int deviceType;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        Intent passIntent = getIntent();
        // When the caller gives no "deviceType" extra, this defaults to DEVICE_TYPE_NONE, the case
        // that leads to the main screen on success.
        deviceType = passIntent.getIntExtra("deviceType", CommonAttributes.DEVICE_TYPE_NONE);

        // init() runs after setContentView, because every findViewById call in it needs the
        // inflated layout.
        init();
    }

    protected void initDb()
    {
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, CommonAttributes.APP_DBNAME, null, CommonAttributes.APP_DBVER);
    }

    private LinearLayout llRegister;
    private TextView tvPolicy;

    /**
     * 初始化
     */
    private void init()
    {
        // The database helper must exist before any click listener reads or writes running data.
        initDb();

        initErrorCodeMap();

        LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
        llBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Leaving by the back row always reports failure. For DEVICE_TYPE_NONE,
                // back2Wizard(false) does nothing.
                back2Wizard(false);
            }
        });

        tvPolicy = (TextView)findViewById(R.id.tvPolicy);
        // Html.fromHtml with <u> tags shows the policy link text underlined.
        tvPolicy.setText(Html.fromHtml("<u>" + getResources().getString(R.string.action_register_tip1_2) + "</u>"));
        tvPolicy.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Opens the policy page in an HtmlContentActivity. The extras give it the title
                // text and the raw resource id of the policy document.
                Intent intent = new Intent(RegisterActivity.this, HtmlContentActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("title_name", getResources().getString(R.string.action_register_tip1_2));
                bundle.putInt("raw_id", R.raw.policy_fitgo);
                intent.putExtras(bundle);
                startActivity(intent);
            }

        });

        final ImageView ivPrivacy = (ImageView)findViewById(R.id.ivPrivacy);
        ivPrivacy.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The image is switched first, and the flag is flipped afterwards. So when the
                // flag is false the box now shows as checked, and then the flag becomes true.
                if(bAcceptPrivacy){
                    ivPrivacy.setImageResource(R.drawable.checkbox_no);
                }else{
                    ivPrivacy.setImageResource(R.drawable.checkbox_yes);
                }
                bAcceptPrivacy = !bAcceptPrivacy;
            }});

        // The local flag is always true here, so the news box starts checked whatever value is
        // stored.
        boolean bRecvNews = true;

        final ImageView ivNews = (ImageView)findViewById(R.id.ivNews);
        if(bRecvNews){
            ivNews.setImageResource(R.drawable.checkbox_yes);
        }else{
            ivNews.setImageResource(R.drawable.checkbox_no);
        }

        ivNews.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Reads the stored preference, with "true" as the default when the key is missing.
                // It flips the value, shows the image for the new state and saves it again, so the
                // database holds the current choice.
                boolean bRecvNews = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Recv_News", String.valueOf(true)));
                if(bRecvNews){
                    ivNews.setImageResource(R.drawable.checkbox_no);
                }else{
                    ivNews.setImageResource(R.drawable.checkbox_yes);
                }
                bRecvNews = bRecvNews ? false : true;
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_Recv_News", String.valueOf(bRecvNews));
            }});

        llRegister = (LinearLayout) this.findViewById(R.id.llRegister);
        llRegister.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Network check first, so no worker thread or loading dialog is started while
                // offline.
                if (!SysUtils.isNetworkAvailable(RegisterActivity.this))
                {
                    AlertDialog alertDialog = new AlertDialog.Builder(RegisterActivity.this)
                            .setMessage(R.string.network_error)
                            .setPositiveButton(R.string.action_ok,
                                    null)
                            .show();

                    return;
                }
                EditText etName = (EditText) findViewById(R.id.etName);
                etName.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                EditText etPassword = (EditText) findViewById(R.id.etPassword);

                username = etName.getText().toString();
                password = etPassword.getText().toString();

                if (username == null || username.trim().equals(""))
                {
                    AlertDialog alertDialog = new AlertDialog.Builder(RegisterActivity.this)
                            .setMessage(R.string.register_email_invalid)
                            .setPositiveButton(R.string.action_ok,
                                    null)
                            .show();

                    return;
                }
                else if(!username.matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$"))
                {
                    AlertDialog alertDialog = new AlertDialog.Builder(RegisterActivity.this)
                            .setMessage(R.string.register_email_invalid)
                            .setPositiveButton(R.string.action_ok,
                                    null)
                            .show();
                    return;
                }

                // A password made only of spaces counts as empty. A password that passes is sent
                // unchanged, with no trim.
                if (password == null || password.trim().equals(""))
                {
                    AlertDialog alertDialog = new AlertDialog.Builder(RegisterActivity.this)
                            .setMessage(R.string.register_password_empty)
                            .setPositiveButton(R.string.action_ok,
                                    null)
                            .show();
                    return;
                }

                // Checked last, so the user sees format errors before the privacy reminder.
                if (!bAcceptPrivacy)
                {
                    AlertDialog alertDialog = new AlertDialog.Builder(RegisterActivity.this)
                            .setMessage(R.string.register_must_accept_privacy)
                            .setPositiveButton(R.string.action_ok,
                                    null)
                            .show();
                    return;
                }

                // Set before the thread starts, so a back key press from here on goes through the
                // cancel branch of resetLoginState().
                registing = true;
                // The email is sent as username, email and fullname together. Only the subtype
                // string differs by device type: "none", "base" or "prime".
                switch (deviceType)
                {
                    case CommonAttributes.DEVICE_TYPE_NONE:
                        startSignUpThread(username, username, password, "origin",
                                username, "001", "none");
                        break;

                    case CommonAttributes.DEVICE_TYPE_BASE:
                        startSignUpThread(username, username, password, "origin",
                                username, "001", "base");
                        break;

                    case CommonAttributes.DEVICE_TYPE_PRIME:
                        startSignUpThread(username, username, password, "origin",
                                username, "001", "prime");
                        break;

                    default:
                        break;
                }
                // A new loading dialog is made for each attempt. Touches outside it are ignored,
                // so it stays up until a reply handler or the back key closes it.
                operatingDialog = new LoadingDialog(RegisterActivity.this);
                operatingDialog
                        .setTips(getResources().getString(R.string.action_register_progress));
                operatingDialog.setCanceledOnTouchOutside(false);
                operatingDialog.show();
            }

        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is handled by resetLoginState() first, and then the event is still passed on to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            resetLoginState();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void resetLoginState()
    {
        // While a request is running, the back key interrupts the worker and closes the loading
        // dialog, but the activity stays open. The flag is cleared so a second back press leaves
        // through back2Wizard(false).
        if (registing)
        {
            registing = false;
            if (registerThread != null)
            {
                // Interrupting does not stop a blocking HTTP call already in progress. The worker
                // can still post its result to signUpHandler afterwards.
                registerThread.interrupt();
                registerThread = null;
            }
            if (operatingDialog != null)
            {
                operatingDialog.hide();
                operatingDialog.dismiss();
            }
        }
        else
        {
            back2Wizard(false);
        }
    }

    public void startSignUpThread(String username, String email, String password, String source, String fullname, String gearType, String gearSubType)
    {
        // The thread is saved in registerThread before start(), so resetLoginState() can reach it
        // at once.
        registerThread = new Thread(new signUpRunnable(username, email, password, source, fullname, gearType, gearSubType));
        registerThread.start();
    }

    /**
     * Worker body for the sign-up call. It copies every argument to a field so the values can
     * travel with the reply to the main thread.
     */
    class signUpRunnable implements Runnable
    {
        String username;
        String email;
        String password;
        String source;
        String fullname;
        String gearType;
        String gearSubType;

        signUpRunnable(String username, String email, String password, String source, String fullname, String gearType, String gearSubType)
        {
            this.username = username;
            this.email = email;
            this.password = password;
            this.source = source;
            this.fullname = fullname;
            this.gearType = gearType;
            this.gearSubType = gearSubType;
        }

        public void run()
        {
            // Blocking network call made on this worker thread. It returns the response body, or
            // "" on any failure.
            String result = register(username, fullname, email, password, source);

            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("result", result);
            data.putString("username", username);
            data.putString("source", source);
            data.putString("fullname", fullname);
            data.putString("gearType", gearType);
            data.putString("gearSubType", gearSubType);
            msg.setData(data);
            // Puts the result and the original fields into the message bundle, so the handler on
            // the main thread needs no shared fields to go on with the add-user step.
            signUpHandler.sendMessage(msg);
        }
    }

    /**
     * Built during field initialisation, which happens on the main thread, so this callback runs
     * on the main looper and may touch views and dialogs.
     */
    Handler signUpHandler = new Handler(new Handler.Callback(){

        @Override
        public boolean handleMessage(Message msg) {

            Bundle data = msg.getData();
            String result = data.getString("result");
            String username = data.getString("username");
            String fullname = data.getString("fullname");
            String gearType = data.getString("gearType");
            String gearSubType = data.getString("gearSubType");
            Log.i(TAG, "result:" + result);

            try {

                // An empty result from a failed request throws JSONException here. That makes the
                // handler return early, and the finally block still closes the dialog.
                JSONObject resultObj = new JSONObject(result);
                // The server must send error_code as a string. A numeric value makes the cast
                // throw, which lands in the generic catch.
                int errorCode = Integer.valueOf((String)resultObj.get("error_code"));
                Log.w(TAG, "ble register result : " + errorCode);
                switch(errorCode){
                    case 200:

                        // Code 200 saves the username before checking for a tid. With no tid, the
                        // handler returns right away, and the finally block still runs.
                        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "username", username);

                        if(!resultObj.getJSONObject("body").isNull("tid"))
                        {
                            String tid = (String)resultObj.getJSONObject("body").get("tid");
                            IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "", tid);
                            IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "username", username);
                            IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "nickname", fullname);

                            // Only this path goes on to the second request. Its own handler moves
                            // on to the next screen.
                            startAddUserThread(tid, fullname, gearType, gearSubType);
                        }else{
                            return true;
                        }
                        break;

                    default:
                        // Any code other than 200 goes to the shared error display. The finally
                        // block then clears state and closes the loading dialog.
                        process_authflag(resultObj);
                        return true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                return true;
            } catch (Exception e){
                e.printStackTrace();
                return true;
            } finally{
                // Runs on every exit, including the early returns and the success path that starts
                // the add-user thread.
                registing = false;
                registerThread = null;
                operatingDialog.hide();
                operatingDialog.dismiss();
            }
            return true;
        }});

    /**
     * Builds a JSON envelope holding the command, sequence id, API version and a body, POSTs it,
     * and returns the response body as a string. Any exception is printed, and "" is returned
     * instead.
     */
    private String register(String username, String fullname, String email, String password, String source)
    {
        String url = "https://api.vendor.example/ronaldo-member";
        HttpPost request = new HttpPost(url);
        JSONObject param = new JSONObject();//保存参数
        try {
            param.put("action_cmd", "register_login");
            // The sequence id is the current time in milliseconds, as a string.
            param.put("seq_id", String.valueOf(System.currentTimeMillis()));
            param.put("version", SysUtils.getApiVersion());
            JSONObject bodyInfo = new JSONObject();
            bodyInfo.put("username", Uri.encode(username));
            bodyInfo.put("nickname", Uri.encode(fullname));
            bodyInfo.put("pwd", password);
            bodyInfo.put("email", email);
            bodyInfo.put("source", source);
            bodyInfo.put("vid", SysUtils.getVID());
            bodyInfo.put("phone_id", SysUtils.getPhoneId(this));
            bodyInfo.put("phone_name", SysUtils.getPhoneName());
            bodyInfo.put("phone_os", SysUtils.getPhoneOS(this));
            bodyInfo.put("app_version", SysUtils.getAppVersion(this));
            param.put("body", bodyInfo);

            // 请求体含密码，日志只记录命令名
            Log.i(TAG, "register request:" + param.optString("action_cmd"));

            // 生成请求对象
            StringEntity se = new StringEntity(param.toString());
            request.setEntity(se);
            // 发送请求
            HttpResponse httpResponse = new DefaultHttpClient().execute(request);
            // 获得响应消息
            return EntityUtils.toString(httpResponse.getEntity());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        // Reached only after an exception. The caller turns "" into a JSONException.
        return "";
    }

    public void startAddUserThread(String tid, String fullname, String gearType, String gearSubType)
    {
        // Unlike the sign-up thread, this one is not stored, so the back key cannot interrupt it.
        new Thread(new addUserInfoRunnable(tid, fullname, gearType, gearSubType)).start();
    }

    /**
     * Worker for the second request. It carries the tid from the sign-up reply together with the
     * display name and gear fields.
     */
    class addUserInfoRunnable implements Runnable
    {
        String tid;
        String fullname;
        String gearType;
        String gearSubType;

        addUserInfoRunnable(String tid, String fullname, String gearType, String gearSubType)
        {
            this.tid = tid;
            this.fullname = fullname;
            this.gearType = gearType;
            this.gearSubType = gearSubType;
        }

        public void run()
        {
            // Only the raw result goes back. The next step needs none of the other fields.
            String result = addUserInfo(tid, fullname, gearType, gearSubType);

            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("result", result);
            msg.setData(data);
            addUserInfoHandler.sendMessage(msg);
        }
    }

    /**
     * Like signUpHandler, this is built on the main thread, so its callback runs there.
     */
    Handler addUserInfoHandler = new Handler(new Handler.Callback(){

        @Override
        public boolean handleMessage(Message msg) {

            Bundle data = msg.getData();
            String result = data.getString("result");
            Log.i(TAG, "result:" + result);

            try {

                JSONObject resultObj = new JSONObject(result);
                int errorCode = Integer.valueOf((String)resultObj.get("error_code"));
                Log.w(TAG, "addUserInfo result : " + errorCode);
                switch(errorCode){
                    case 200:
                        // Success finishes the flow: either the main screen is opened, or a true
                        // result is returned to the caller.
                        back2Wizard(true);
                        break;
                    default:
                        // Failure shows the error but leaves the activity open, so the user can
                        // try again.
                        process_authflag(resultObj);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return true;
            } catch (Exception e){
                e.printStackTrace();
                return true;
            } finally{
                // Clears the shared state on every exit, the same way signUpHandler does.
                registing = false;
                registerThread = null;
                operatingDialog.hide();
                operatingDialog.dismiss();
            }
            return true;
        }});

    /**
     * Sends the "user_add" command, linking a new locally made uid to the tid from the sign-up
     * reply. It returns the response body, or "" on any failure.
     */
    private String addUserInfo(String tid, String fullname, String gearType, String gearSubType)
    {
        String url = "https://api.vendor.example/ronaldo-member";
        HttpPost request = new HttpPost(url);
        JSONObject param = new JSONObject();//保存参数
        try {
            param.put("action_cmd", "user_add");
            param.put("seq_id", String.valueOf(System.currentTimeMillis()));
            param.put("version", SysUtils.getApiVersion());
            JSONObject bodyInfo = new JSONObject();
            bodyInfo.put("tid", tid);
            String newUID = SysUtils.createUID();
            // The new uid is stored before the request is sent, so it stays in the database even
            // if the call fails.
            IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "userid", newUID);
            bodyInfo.put("uid", newUID);
            bodyInfo.put("vid", SysUtils.getVID());
            // Only the name is percent-encoded. The tid and the gear fields are sent as they are.
            bodyInfo.put("name", Uri.encode(fullname));
            bodyInfo.put("gear_type", gearType);
            bodyInfo.put("gear_subtype", gearSubType);
            param.put("body", bodyInfo);

            Log.i(TAG, "addUserInfo request:" + param.toString());

            // 生成请求对象
            StringEntity se = new StringEntity(param.toString());
            request.setEntity(se);

            // 发送请求
            HttpResponse httpResponse = new DefaultHttpClient().execute(request);
            // 获得响应消息
            return EntityUtils.toString(httpResponse.getEntity());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Reached only after an exception. The handler's JSON parse then fails, and it returns
        // early.
        return "";
    }

    private void forwardToMain()
    {
        Intent intent = new Intent(this, PremierMainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing PremierMainActivity in this task
        // to the front, removing the activities above it instead of making a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finishes this activity so back from the main screen does not return to the form.
        finish();
    }

    /**
     * Ends the flow according to deviceType. With no device, only success moves on. In every other
     * case the caller gets RESULT_OK with a boolean "result" extra, and the activity finishes.
     */
    protected void back2Wizard(boolean bResult)
    {
        switch (deviceType)
        {
            // With no device, a false result does nothing, so the user stays on the form.
            case CommonAttributes.DEVICE_TYPE_NONE:
                if (bResult)
                {
                    forwardToMain();
                }
                break;
            // For any device type, the outcome is passed back to the caller through the "result"
            // extra rather than through the result code.
            default:
                Intent intent = new Intent();
                intent.putExtra("result", bResult);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    /**
     * Maps each server error code to a localized message. Codes fall in three groups: 40000 to
     * 40003, 41001 to 41007 and 42001 to 42005.
     */
    private void initErrorCodeMap()
    {
        errorCodeMap.put(40000,
                getResources().getString(R.string.error_40000));
        errorCodeMap.put(40001,
                getResources().getString(R.string.error_40001));
        errorCodeMap.put(40002,
                getResources().getString(R.string.error_40002));
        errorCodeMap.put(40003,
                getResources().getString(R.string.error_40003));

        errorCodeMap.put(41001,
                getResources().getString(R.string.error_41001));

        errorCodeMap.put(41002,
                getResources().getString(R.string.error_41002));
        errorCodeMap.put(41003,
                getResources().getString(R.string.error_41003));
        errorCodeMap.put(41004,
                getResources().getString(R.string.error_41004));
        errorCodeMap.put(41005,
                getResources().getString(R.string.error_41005));
        errorCodeMap.put(41006,
                getResources().getString(R.string.error_41006));
        errorCodeMap.put(41007,
                getResources().getString(R.string.error_41007));

        errorCodeMap.put(42001,
                getResources().getString(R.string.error_42001));
        errorCodeMap.put(42002,
                getResources().getString(R.string.error_42002));
        errorCodeMap.put(42003,
                getResources().getString(R.string.error_42003));
        errorCodeMap.put(42004,
                getResources().getString(R.string.error_42004));
        errorCodeMap.put(42005,
                getResources().getString(R.string.error_42005));
    }

    /**
     * Codes not in the map fall back to the error_40001 string. For example, 50000 shows the same
     * text as 40001.
     */
    protected String getErrorCodeDesc(int error_code)
    {
        String desc = getResources().getString(R.string.error_40001);
        if(errorCodeMap.containsKey(error_code)){
            desc = errorCodeMap.get(error_code);
        }

        return desc;
    }
    /**
     * Shows one error to the user, picking the style by code. 41001 gets a plain dialog. 41004 and
     * 42001 to 42005 get a dialog built on an inflated centered-text view with OK and Cancel
     * buttons. Any other code shows a short toast.
     */
    protected void process_errorcode(int errorCode, JSONObject resultObj)
    {
        try
        {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The view is inflated with no parent, so it can be used as the content of an
            // AlertDialog.
            View outerView = inflater.inflate(R.layout.wheel_text_centered, null);
            TextView tvText = (TextView)outerView.findViewById(R.id.text);
            switch(errorCode){
                case 41001:
                    AlertDialog alertDialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.app_info)
                            .setMessage(getErrorCodeDesc(errorCode))
                            .setPositiveButton(R.string.action_ok,
                                    null)
                            .show();

                    break;
                case 41004:
                    if(tvText != null){
                        tvText.setText(getErrorCodeDesc(errorCode));
                    }
                    // The previous custom dialog is dismissed first, so a repeated error does not
                    // stack dialogs.
                    if(showingDialog != null){
                        showingDialog.dismiss();
                        showingDialog = null;
                    }
                    showingDialog = new AlertDialog.Builder(this)
                            .setView(outerView)
                            .setTitle(R.string.app_info)
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                // Both buttons have empty listeners, so a press only closes the
                                // dialog.
                                public void onClick(DialogInterface dialog, int which)
                                {

                                }
                            })
                            .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which)
                                {

                                }
                            }).show();
                    break;
                case 42001:
                    if(tvText != null){
                        tvText.setText(getErrorCodeDesc(errorCode));
                    }
                    if(showingDialog != null){
                        showingDialog.dismiss();
                        showingDialog = null;
                    }
                    showingDialog = new AlertDialog.Builder(this)
                            .setView(outerView)
                            .setTitle(R.string.app_info)
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which)
                                {

                                }
                            })
                            .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which)
                                {

                                }
                            }).show();
                    break;
                case 42002:
                    if(tvText != null){
                        tvText.setText(getErrorCodeDesc(errorCode));
                    }
                    if(showingDialog != null){
                        showingDialog.dismiss();
                        showingDialog = null;
                    }
                    showingDialog = new AlertDialog.Builder(this)
                            .setView(outerView)
                            .setTitle(R.string.app_info)
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which)
                                {

                                }
                            })
                            .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which)
                                {

                                }
                            }).show();
                    break;
                // Codes 42003 and 42005 put the account that is already bound into the message,
                // using bind_username from the reply body.
                case 42003:
                    if(tvText != null){
                        String errorMsg = getErrorCodeDesc(errorCode);
                        // A body without "body" throws JSONException. That skips the rest of this
                        // case, so no dialog is shown.
                        if(!resultObj.getJSONObject("body").isNull("bind_username")){
                            String bind_username = (String)resultObj.getJSONObject("body").get("bind_username");
                            try {
                                bind_username = URLDecoder.decode(bind_username, "utf-8");
                                // A decoded name longer than six characters keeps its first and
                                // last three, so "abcdefgh" becomes "abc***fgh". Names of six or
                                // fewer characters are shown in full.
                                int len = bind_username.length();
                                // 隐藏用户名中间部分
                                if(len > 6){
                                    String prefix = bind_username.substring(0, 3);
                                    String suffix = bind_username.substring(len - 3);
                                    bind_username = prefix + "***" + suffix;
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            // The masked name fills the message's format specifier. If the
                            // resource string has none, String.format ignores the extra argument.
                            errorMsg = String.format(errorMsg, bind_username);
                        }
                        tvText.setText(errorMsg);
                    }
                    if(showingDialog != null){
                        showingDialog.dismiss();
                        showingDialog = null;
                    }
                    showingDialog = new AlertDialog.Builder(this)
                            .setView(outerView)
                            .setTitle(R.string.app_info)
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which)
                                {

                                }
                            })
                            .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which)
                                {

                                }
                            }).show();
                    break;
                // Same as 42001, except that the dialog title is app_warning instead of app_info.
                case 42004:
                    if(tvText != null){
                        tvText.setText(getErrorCodeDesc(errorCode));
                    }
                    if(showingDialog != null){
                        showingDialog.dismiss();
                        showingDialog = null;
                    }
                    showingDialog = new AlertDialog.Builder(this)
                            .setView(outerView)
                            .setTitle(R.string.app_warning)
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which)
                                {

                                }
                            })
                            .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which)
                                {

                                }
                            }).show();
                    break;
                // Same masking and formatting as 42003, applied to a different message.
                case 42005:
                    if(tvText != null){
                        String errorMsg = getErrorCodeDesc(errorCode);
                        if(!resultObj.getJSONObject("body").isNull("bind_username")){
                            String bind_username = (String)resultObj.getJSONObject("body").get("bind_username");
                            try {
                                bind_username = URLDecoder.decode(bind_username, "utf-8");
                                int len = bind_username.length();
                                // 隐藏用户名中间部分
                                if(len > 6){
                                    String prefix = bind_username.substring(0, 3);
                                    String suffix = bind_username.substring(len - 3);
                                    bind_username = prefix + "***" + suffix;
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            errorMsg = String.format(errorMsg, bind_username);
                        }
                        tvText.setText(errorMsg);
                    }
                    if(showingDialog != null){
                        showingDialog.dismiss();
                        showingDialog = null;
                    }
                    showingDialog = new AlertDialog.Builder(this)
                            .setView(outerView)
                            .setTitle(R.string.app_info)
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which)
                                {

                                }
                            })
                            .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which)
                                {

                                }
                            }).show();
                    break;
                // Unknown codes show as a toast with the fallback text from getErrorCodeDesc.
                default:
                    Toast.makeText(this, getErrorCodeDesc(errorCode), Toast.LENGTH_SHORT).show();
                    break;
            }
        } catch (JSONException e) {
            // Reached when the reply body is missing or malformed in the 42003 and 42005 cases.
            // The error is only logged.
            e.printStackTrace();
        }
    }

    /**
     * Reads error_code as a string, converts it to an int and hands it to process_errorcode
     * together with the full reply.
     */
    public void process_authflag(JSONObject resultObj)
    {
        try
        {
            // A non-numeric code throws NumberFormatException, and a missing key throws
            // JSONException. Both are only logged, and nothing is shown.
            int errorCode = Integer.valueOf((String)resultObj.get("error_code"));
            Log.w(TAG, "addUserInfo result : " + errorCode);
            process_errorcode(errorCode, resultObj);
        } catch (NumberFormatException e)
        {
            e.printStackTrace();
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
