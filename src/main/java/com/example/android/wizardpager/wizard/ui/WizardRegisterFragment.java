/*
 * Shows a registration form as one wizard page, checks an email-style username and a 6 to 16
 * character password, then sends a JSON register request on a background thread. The worker
 * Runnable calls register() and passes the raw response string to the Handler in a Message bundle
 * under "result". The Handler parses "error_code". On 200 it stores the username and goes back to
 * the welcome screen; on any other code it calls process_authflag, and process_errorcode picks a
 * toast or a dialog for that code. The click handler, the worker and the Handler share the fields
 * username, password, registing, registerThread and operatingDialog. onAttach must run before
 * onCreate, because onCreate reads its page through mCallbacks.
 */
package com.example.android.wizardpager.wizard.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.wizardpager.wizard.model.WizardRegisterPage;
import com.lanratra.ibraceletplus.rtco.CommonAttributes;
import com.lanratra.ibraceletplus.rtco.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rtco.R;
import com.lanratra.ibraceletplus.rtco.WelcomeActivity;
import com.lanratra.ibraceletplus.rtco.utils.LoadingDialog;
import com.lanratra.ibraceletplus.rtco.utils.SysUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WizardRegisterFragment extends Fragment {

    /**
     * Bundle key under which create() stores the page key and onCreate reads it back.
     */
    private static final String ARG_KEY = "register";

    /**
     * Host activity, set in onAttach and cleared in onDetach, so calls through it are only valid
     * while the fragment is attached.
     */
    private PageFragmentCallbacks mCallbacks;
    private String mKey;
    private WizardRegisterPage mPage;
    private String TAG = "WizardRegisterFragment";
    /**
     * Set to true when the register thread starts and back to false in the Handler's finally
     * block; resetLoginState uses it to choose between cancelling and leaving the page.
     */
    private boolean registing = false;
    private LinearLayout llRegister;
    /**
     * Copied from the form on each register click and read later by the worker thread and, on
     * success, by the Handler, so they always hold the values of the latest attempt.
     */
    protected String username;
    protected String password;
    protected Thread registerThread = null;
    /**
     * Created and shown right after the worker starts; the Handler's finally block or
     * resetLoginState dismisses it.
     */
    protected LoadingDialog operatingDialog;
    private View rootView;
    /**
     * Tracks the one error dialog built in process_errorcode; each new one dismisses the previous
     * before replacing it.
     */
    public AlertDialog showingDialog;
    /**
     * Static, so every instance shares it; initErrorCodeMap runs on each view creation and
     * overwrites the same keys rather than adding entries.
     */
    public static HashMap<Integer, String> errorCodeMap = new HashMap<Integer, String>();
    /**
     * Opened in initDb; reads and writes key/value running data such as the news flag and the
     * registered username.
     */
    private IBraceletplusSQLiteHelper iBraceletplusHelper;
    /**
     * The key goes into the arguments Bundle rather than a constructor parameter, so the framework
     * can restore it when it recreates the fragment.
     */
    public static WizardRegisterFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        WizardRegisterFragment fragment = new WizardRegisterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mKey = args.getString(ARG_KEY);
        // The result is cast, so the key must map to a WizardRegisterPage or a ClassCastException
        // is thrown here.
        mPage = (WizardRegisterPage) mCallbacks.onGetPage(mKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is passed to init, which finds the form views in it and attaches the
        // listeners.
        rootView = inflater.inflate(R.layout.activity_register, container, false);
        init(rootView);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time, so onCreate's call through mCallbacks never meets a host of the
        // wrong type.
        if (!(activity instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        mCallbacks = (PageFragmentCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so a detached fragment does not keep the activity.
        mCallbacks = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

    }

    /**
     * 初始化数据库信息
     */
    protected void initDb() {

        iBraceletplusHelper = new IBraceletplusSQLiteHelper(getActivity(), CommonAttributes.APP_DBNAME, null, CommonAttributes.APP_DBVER);
    }


    /**
     * initDb must come before the news flag is read, because getRunningData goes through
     * iBraceletplusHelper. The error map is filled here, before any register response can reach
     * the Handler.
     */
    private void init(final View v) {

        /**------------------初始化数据库
         用于存放数据**/
        initDb();

        /**----------初始化错误描述**/
        initErrorCodeMap();
        LinearLayout llBack = (LinearLayout) v.findViewById(R.id.llBack);

        llBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                backToLogin();
            }
        });

        // The flag is stored as a string and defaults to "true" when absent, so a first run shows
        // the box checked. Boolean.valueOf gives false for any string other than "true" (case
        // ignored).
        boolean bRecvNews = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper
                , "Enable_Recv_News", String.valueOf(true)));
        final ImageView ivNews = (ImageView) v.findViewById(R.id.ivNews);
        if (bRecvNews) {
            ivNews.setImageResource(R.drawable.checkbox_yes);
        } else {
            ivNews.setImageResource(R.drawable.checkbox_no);
        }
        ivNews.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Reads the stored value again instead of caching it, so the icon follows storage.
                // For example, a stored "true" shows the unchecked icon and writes "false".
                boolean bRecvNews = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper
                        , "Enable_Recv_News", String.valueOf(true)));
                if (bRecvNews)
                    ivNews.setImageResource(R.drawable.checkbox_no);
                else
                    ivNews.setImageResource(R.drawable.checkbox_yes);
                bRecvNews = bRecvNews ? false : true;
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper
                        , "Enable_Recv_News", String.valueOf(bRecvNews));
            }
        });
        llRegister = (LinearLayout) v.findViewById(R.id.llRegister);
        llRegister.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // The views are looked up on every click from the captured root, so the values
                // read are the ones on screen at the moment of the tap.
                EditText etName = (EditText) v.findViewById(R.id.etName);
                etName.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                EditText etPassword = (EditText) v.findViewById(R.id.etPassword);

                username = etName.getText().toString();
                password = etPassword.getText().toString();

                // The checks run in order (blank name, name format, password length) and each one
                // stops at the first failure with an error on the matching field.
                if (username == null || username.trim().equals("")) {
                    etName.setError(getResources().getString(R.string.app_login_username_missed));
                    return;
                }

                /**--------------判断输入的邮箱是否合法**/
                if (!username.matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$")) {
                    etName.setError(getResources().getString(R.string.app_login_username_format_invalid));
                    return;
                }

                // Length bounds are inclusive, from 6 to 16 characters. Trim is used only for the
                // blank test, so surrounding spaces still count toward the length. The numbers 6
                // and 16 are passed to fill in the message.
                if (password == null || password.trim().equals("")
                        || password.length() < 6 || password.length() > 16) {
                    etPassword.setError(String.format(getResources().getString(R.string.app_login_password_len_invalid),
                            6, 16));
                    return;
                }

                // The thread starts before the dialog is created, which is still ordered. The
                // Handler runs on the same thread as this click, so it cannot process the result
                // until onClick returns and operatingDialog has been assigned.
                registing = true;
                registerThread = new Thread(runnable);
                registerThread.start();

                operatingDialog = new LoadingDialog(getActivity());
                operatingDialog.setTips(getResources().getString(R.string.action_register_progress));
                operatingDialog.setCanceledOnTouchOutside(false);
                operatingDialog.show();

            }
        });
    }

    /**
     * 取消注册并停止线程；未在注册时返回欢迎页
     */
    private void resetLoginState() {
        // While a request is running, this cancels it and closes the progress dialog; otherwise it
        // leaves for the welcome screen.
        if (registing) {
            registing = false;
            registerThread.interrupt();
            registerThread = null;

            operatingDialog.hide();
            operatingDialog.dismiss();

        } else
            backToLogin();
    }


    /**
     * 返回到WelcomeActivity
     */
    public void backToLogin() {
        // With CLEAR_TOP plus SINGLE_TOP, an existing WelcomeActivity in the task has the
        // activities above it cleared and receives this intent instead of being recreated. The
        // host activity is then finished.
        Intent intent = new Intent(getActivity(), WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(intent);
        getActivity().finish();
    }


    /**
     * Runs on the worker thread. It builds an envelope with action_cmd, seq_id (current time in
     * milliseconds as a string), version and a body object, and returns the response body as a
     * string. On any exception it returns "", which the Handler fails to parse and reports with
     * the error_40001 text.
     */
    private String register(String username, String password) {

        String url = "https://api.service.example/ronaldo-member";
        HttpPost request = new HttpPost(url);
        // 构造post参数
        JSONObject param = new JSONObject();
        try {
            param.put("action_cmd", "register");
            param.put("seq_id", String.valueOf(System.currentTimeMillis()));
            param.put("version", SysUtils.getApiVersion());
            JSONObject bodyInfo = new JSONObject();
            String encodedUsername = URLEncoder.encode(username, "utf-8");
            bodyInfo.put("username", encodedUsername);
            // The password is sent as typed, without encoding.
            bodyInfo.put("pwd", password);
            bodyInfo.put("vid", SysUtils.getVID());
            bodyInfo.put("phone_id", SysUtils.getPhoneId(getActivity()));
            bodyInfo.put("phone_name", SysUtils.getPhoneName());
            bodyInfo.put("phone_os", SysUtils.getPhoneOS(getActivity()));
            bodyInfo.put("app_version", SysUtils.getAppVersion(getActivity()));
            bodyInfo.put("email", encodedUsername);
            param.put("body", bodyInfo);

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
     * Created during field initialisation without a Looper argument, so it binds to the looper of
     * the thread that constructs the fragment. handleMessage runs there, where the toasts, dialogs
     * and activity switch must happen.
     */
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            String result = msg.getData().getString("result");
            Log.i(TAG, "result:" + result);

            try {
                JSONObject resultObj = new JSONObject(result);
                // error_code is expected as a JSON string; for example, "200" gives 200. A numeric
                // value fails the String cast and ends in the generic catch with the error_40001
                // toast.
                int errorCode = Integer.valueOf((String) resultObj.get("error_code"));
                Log.w(TAG, "ble register result : " + errorCode);
                switch (errorCode) {
                    case 200:

                        // Stores the username on success only, under the running-data key
                        // "username", before returning to the welcome screen.
                        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "username", username);
                        Toast.makeText(getActivity(), R.string.app_register_success, Toast.LENGTH_LONG).show();
                        backToLogin();
                        break;
                    default:

                        // Passes the whole object so error handlers can read extra fields such as
                        // body.bind_username.
                        process_authflag(resultObj);
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), R.string.error_40001, Toast.LENGTH_SHORT).show();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), R.string.error_40001, Toast.LENGTH_SHORT).show();
                return true;
            } finally {
                registing = false;
                registerThread = null;

                operatingDialog.hide();
                operatingDialog.dismiss();
            }

            return true;
        }
    });
    /**
     * Runs on registerThread and reads the shared username and password fields. The result travels
     * in a Bundle so the Handler receives it on its own thread.
     */
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            String result = register(username, password);

            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("result", result);

            msg.setData(data);

            handler.sendMessage(msg);

        }
    };


    /**
     * 初始化错误编码描述
     */
    private void initErrorCodeMap() {
        // Codes come in 40xxx, 41xxx and 42xxx groups; getErrorCodeDesc gives any code not listed
        // here the error_40001 text.
        errorCodeMap.put(40000, getResources().getString(R.string.error_40000));
        errorCodeMap.put(40001, getResources().getString(R.string.error_40001));
        errorCodeMap.put(40002, getResources().getString(R.string.error_40002));
        errorCodeMap.put(40003, getResources().getString(R.string.error_40003));

        errorCodeMap.put(41001, getResources().getString(R.string.error_41001));
        errorCodeMap.put(41002, getResources().getString(R.string.error_41002));
        errorCodeMap.put(41003, getResources().getString(R.string.error_41003));
        errorCodeMap.put(41004, getResources().getString(R.string.error_41004));
        errorCodeMap.put(41005, getResources().getString(R.string.error_41005));
        errorCodeMap.put(41006, getResources().getString(R.string.error_41006));
        errorCodeMap.put(41007, getResources().getString(R.string.error_41007));

        errorCodeMap.put(42001, getResources().getString(R.string.error_42001));
        errorCodeMap.put(42002, getResources().getString(R.string.error_42002));
        errorCodeMap.put(42003, getResources().getString(R.string.error_42003));
        errorCodeMap.put(42004, getResources().getString(R.string.error_42004));
        errorCodeMap.put(42005, getResources().getString(R.string.error_42005));
    }

    /**
     * 返回错误编码的描述
     */
    protected String getErrorCodeDesc(int error_code) {
        // Falls back to the error_40001 text; for example, 43000 is not in the map and gets that
        // generic text.
        String desc = getResources().getString(R.string.error_40001);
        if (errorCodeMap.containsKey(error_code))
            desc = errorCodeMap.get(error_code);
        return desc;
    }

    /**
     * 服务器返回错误码处理
     *
     * @param resultObj
     */
    protected void process_errorcode(int errorCode, JSONObject resultObj) {
        // Inflates a centered-text layout that serves as the custom view for most dialogs below.
        // Code 41001 uses a plain message dialog instead, and unknown codes get a toast. For
        // 41004, 42002, 42003 and 42005, OK returns to the welcome screen; for 42001 and 42004, OK
        // only closes the dialog. Every Cancel button only closes.
        try {

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View outerView = inflater.inflate(R.layout.wheel_text_centered, null);
            TextView tvText = (TextView) outerView.findViewById(R.id.text);
            switch (errorCode) {

                case 41001:
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.app_info)
                            .setMessage(getErrorCodeDesc(errorCode))
                            .setPositiveButton(R.string.action_ok, null).show();
                    break;
                case 41004:
                    // The text is set only if the layout contains the text view; the dialog is
                    // shown either way.
                    if (tvText != null) {
                        tvText.setText(getErrorCodeDesc(errorCode));
                    }

                    // Closes any dialog still on screen so two error dialogs never stack.
                    if (showingDialog != null) {
                        showingDialog.dismiss();
                        showingDialog = null;
                    }

                    showingDialog = new AlertDialog.Builder(getActivity())
                            .setView(outerView)
                            .setTitle(R.string.app_info)
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    backToLogin();
                                }
                            }).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    return;
                                }
                            }).show();
                    break;
                case 42001:
                    if (tvText != null) {
                        tvText.setText(getErrorCodeDesc(errorCode));
                    }

                    if (showingDialog != null) {
                        showingDialog.dismiss();
                        showingDialog = null;
                    }

                    showingDialog = new AlertDialog.Builder(getActivity())
                            .setView(outerView)
                            .setTitle(R.string.app_info)
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    return;
                                }
                            }).show();
                    break;
                case 42002:
                    if (tvText != null) {
                        tvText.setText(getErrorCodeDesc(errorCode));
                    }

                    if (showingDialog != null) {
                        showingDialog.dismiss();
                        showingDialog = null;
                    }

                    showingDialog = new AlertDialog.Builder(getActivity())
                            .setView(outerView)
                            .setTitle(R.string.app_info)
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    backToLogin();
                                }
                            }).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    return;
                                }
                            }).show();

                    break;
                case 42003:
                    if (tvText != null) {
                        String errorMsg = getErrorCodeDesc(errorCode);
                        // If body is missing, getJSONObject throws and the outer catch ends the
                        // method without showing a dialog. A null or absent bind_username leaves
                        // the description unformatted.
                        if (!resultObj.getJSONObject("body").isNull("bind_username")) {
                            String bind_username = (String) (resultObj.getJSONObject("body")).get("bind_username");
                            try {
                                bind_username = URLDecoder.decode(bind_username, "utf-8");
                                // Masks names longer than 6 characters to the first 3 and last 3.
                                // For example, "abcdefgh" becomes "abc***fgh", while a 6-character
                                // name is shown whole.
                                int len = bind_username.length();
                                if (len > 6) {
                                    String prefix = bind_username.substring(0, 3);
                                    String suffix = bind_username.substring(len - 3);
                                    bind_username = prefix + "***" + suffix;
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            // The code's description string serves as the format pattern, with the
                            // (possibly masked) name as its only argument.
                            errorMsg = String.format(errorMsg, bind_username);
                        }
                        tvText.setText(errorMsg);
                    }

                    if (showingDialog != null) {
                        showingDialog.dismiss();
                        showingDialog = null;
                    }

                    showingDialog = new AlertDialog.Builder(getActivity())
                            .setView(outerView)
                            .setTitle(R.string.app_info)
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    backToLogin();
                                }
                            }).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    return;
                                }
                            }).show();
                    break;
                case 42004:
                    if (tvText != null) {
                        tvText.setText(getErrorCodeDesc(errorCode));
                    }

                    if (showingDialog != null) {
                        showingDialog.dismiss();
                        showingDialog = null;
                    }

                    // The only case here titled as a warning rather than info; OK just closes it.
                    showingDialog = new AlertDialog.Builder(getActivity())
                            .setView(outerView)
                            .setTitle(R.string.app_warning)
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    return;
                                }
                            }).show();
                    break;
                case 42005:
                    if (tvText != null) {
                        String errorMsg = getErrorCodeDesc(errorCode);
                        // Same lookup and masking as 42003: decode, then keep 3 characters at each
                        // end when the name is longer than 6.
                        if (!resultObj.getJSONObject("body").isNull("bind_username")) {
                            String bind_username = (String) (resultObj.getJSONObject("body")).get("bind_username");
                            try {
                                bind_username = URLDecoder.decode(bind_username, "utf-8");
                                int len = bind_username.length();
                                if (len > 6) {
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

                    if (showingDialog != null) {
                        showingDialog.dismiss();
                        showingDialog = null;
                    }

                    showingDialog = new AlertDialog.Builder(getActivity())
                            .setView(outerView)
                            .setTitle(R.string.app_info)
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    backToLogin();
                                }
                            }).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    return;
                                }
                            }).show();
                    break;
                default:
                    // Codes with no case of their own show their description, or the generic text,
                    // as a short toast.
                    Toast.makeText(getActivity(), getErrorCodeDesc(errorCode), Toast.LENGTH_SHORT).show();

                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Parses error_code again and delegates. A number format or JSON error is only logged here; a
     * ClassCastException is not caught and reaches the Handler's generic catch.
     */
    public void process_authflag(JSONObject resultObj) {
        try {
            int errorCode = Integer.valueOf((String) resultObj.get("error_code"));
            process_errorcode(errorCode, resultObj);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
