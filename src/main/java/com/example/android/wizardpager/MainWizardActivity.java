/*
 * Runs a device setup wizard in a pager whose steps come from a wizard model, with the bottom
 * button's role fixed by position relative to the end of the page sequence. The third-from-last
 * position waits for a BLE connection before the button appears. The second-from-last position
 * sends personal info to the device and retries every 8 seconds. The last position opens the main
 * screen. A success broadcast stops the retries, starts a background HTTP upload and advances the
 * pager, and the upload's reply returns through a Handler that closes the loading dialog. Page
 * changes, model tree changes and BLE states all feed into updateBottomBar.
 */
package com.example.android.wizardpager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.wizardpager.wizard.model.AbstractWizardModel;
import com.example.android.wizardpager.wizard.model.ModelCallbacks;
import com.example.android.wizardpager.wizard.model.Page;
import com.example.android.wizardpager.wizard.ui.PageFragmentCallbacks;
import com.example.android.wizardpager.wizard.ui.ReviewFragment;
import com.example.android.wizardpager.wizard.ui.StepPagerStrip;
import com.lanratra.ibraceletplus.rtco.BleFragmentActivity;
import com.lanratra.ibraceletplus.rtco.CommonAttributes;
import com.lanratra.ibraceletplus.rtco.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rtco.R;
import com.lanratra.ibraceletplus.rtco.RegisterActivity;
import com.lanratra.ibraceletplus.rtco.theme.premier.PremierMainActivity;
import com.lanratra.ibraceletplus.rtco.utils.LoadingDialog;
import com.lanratra.ibraceletplus.rtco.utils.SysUtils;
import com.lanratra.ibraceletplus.rtco.widget.NoScrollViewPager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the callback target for the page fragments, which read the model and request edits
 * from review, and for the model, which reports tree and data changes.
 */
public class MainWizardActivity extends BleFragmentActivity implements PageFragmentCallbacks, ReviewFragment.Callbacks, ModelCallbacks {
    private String TAG = "MainWizardActivity";
    private AbstractWizardModel mWizardModel = null;
    /**
     * Set only by onEditScreenAfterReview so that the next onPageSelected keeps
     * mEditingAfterReview instead of clearing it; it is reset on its first use.
     */
    private boolean mConsumePageSelectedEvent;
    /**
     * Snapshot of the model's page sequence, replaced in onPageTreeChanged. The adapter and every
     * size()-1, -2 and -3 position check read it, so onCreate fills it before those checks run.
     */
    private List<Page> mCurrentPageSequence;
    private boolean mEditingAfterReview;
    /**
     * Created anew each time the save button is pressed; the error broadcast and the server reply
     * handler close it.
     */
    protected LoadingDialog operatingDialog;
    private MyPagerAdapter mPagerAdapter = null;
    private NoScrollViewPager mPager = null;
    private LinearLayout mNextButton = null;
    private LinearLayout mPrevButton = null;
    private TextView next_button_text = null;
    private StepPagerStrip mStepPagerStrip = null;
    /**
     * Main-thread handler that holds only the resend runnable, so removeCallbacksAndMessages(null)
     * on it cancels the whole retry chain.
     */
    private Handler setPersonalInfoHandle = new Handler();
    protected Thread updateUserInfoThread = null;
    /**
     * Read from the "deviceType" extra with a default of 0. It picks the model's page list, the
     * welcome button text and the outcome after registration.
     */
    private int deviceType = 0;
    /**
     * Any value other than "mode_register" makes the first page's button step through the pager
     * instead of opening registration.
     */
    private String configure_device_mode = null;
    /**
     * Reacts to BLE state changes and to the device's answer to the personal info request; the
     * connect and timeout actions are received but change nothing.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("RTCO.BLESTATECHANGED_BROADCAST")) {
                // A missing "state" extra is treated as 0 and goes through the same switch in
                // onNotifyBleState.
                int getstatus = intent.getIntExtra("state", 0);
                MainWizardActivity.this.onNotifyBleState(getstatus);
            } else if (action.equals("RTCO.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS")) {
                // Cancels the pending resend first so that no further attempt goes out after the
                // device has accepted the data.
                MainWizardActivity.this.setPersonalInfoHandle.removeCallbacksAndMessages(null);
                // The upload blocks on network IO, so it runs on its own thread. The loading
                // dialog stays up until updateUserInfoHandler handles the reply.
                MainWizardActivity.this.updateUserInfoThread = new Thread(MainWizardActivity.this.updateUserInfoRunnable);
                MainWizardActivity.this.updateUserInfoThread.start();
                // Moves from the save page to the last page at once, without waiting for the
                // server reply.
                MainWizardActivity.this.mPager.setCurrentItem(MainWizardActivity.this.mPager.getCurrentItem() + 1);
            } else if (action.equals("RTCO.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR")) {
                // After stopping the retries the user stays on the save page and can press save
                // again to restart them.
                MainWizardActivity.this.setPersonalInfoHandle.removeCallbacksAndMessages(null);
                MainWizardActivity.this.operatingDialog.hide();
                MainWizardActivity.this.operatingDialog.dismiss();
                Toast.makeText(MainWizardActivity.this, R.string.app_set_personal_info_error, Toast.LENGTH_LONG).show();
            } else if (action.equals("RTCO.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR")) {
            } else {
                if (action.equals("RTCO.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT")) {
                }
            }
        }
    };
    /**
     * Created on the main thread with the activity, so handleMessage runs on the UI thread where
     * the dialog may be touched.
     */
    Handler updateUserInfoHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // updateUserInfo returns an empty string on any failure; parsing it then throws, the
            // catch returns, and finally still closes the dialog.
            String info = msg.getData().getString("result");
            Log.i(MainWizardActivity.this.TAG, "updateUserInfo result:" + info);
            try {
                JSONObject resultObj = new JSONObject(info);
                // error_code must be a JSON string. For example {"error_code":"200"} gives 200,
                // while a numeric value fails the cast and lands in the generic catch.
                int error_code = Integer.valueOf((String) resultObj.get("error_code")).intValue();
                Log.w(MainWizardActivity.this.TAG, "updateUserInfo result : " + error_code);
                switch (error_code) {
                    case 200:
                        // On 200, stores "false" under "update_userinfo_state" in the running
                        // data.
                        IBraceletplusSQLiteHelper.addRunningData(MainWizardActivity.iBraceletplusHelper, "update_userinfo_state", String.valueOf(false));
                        break;
                    default:
                        // Every other code hands the whole response object to process_authflag.
                        MainWizardActivity.this.process_authflag(resultObj);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            } finally {
                MainWizardActivity.this.operatingDialog.hide();
                MainWizardActivity.this.operatingDialog.dismiss();
            }
            return true;
        }
    });
    public Runnable updateUserInfoRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the worker thread; updateUserInfo catches everything itself and returns ""
            // instead of throwing.
            String result = MainWizardActivity.this.updateUserInfo();
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putString("result", result);
            msg.setData(b);
            // Passing the result through the handler moves its processing back to the main thread.
            MainWizardActivity.this.updateUserInfoHandler.sendMessage(msg);
        }
    };
    // Resends the personal info every 8 seconds until the device answers or the wizard closes
    Runnable setPersonalInfoRunable = new Runnable() {
        @Override
        public void run() {
            // Posting the next run before sending keeps exactly one pending callback, which a
            // single removeCallbacksAndMessages clears.
            MainWizardActivity.this.setPersonalInfoHandle.postDelayed(this, 8000L);
            MainWizardActivity.this.setPersonalInfo();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bStopService = false;
        setContentView(R.layout.activity_main_wizard);
        getSupportActionBar().hide();
        Intent intent = getIntent();
        this.deviceType = intent.getIntExtra("deviceType", 0);
        this.configure_device_mode = intent.getStringExtra("configure_mode");
        // Defaulting to "mode_none" keeps the equals call in the click listener from meeting null.
        if (this.configure_device_mode == null) {
            this.configure_device_mode = "mode_none";
        }
        this.mWizardModel = new SandwichWizardModel(this, this.deviceType);
        if (savedInstanceState != null) {
            // Restores page data saved under "model" by onSaveInstanceState.
            this.mWizardModel.load(savedInstanceState.getBundle("model"));
        }
        this.mWizardModel.registerListener(this);
        this.mPagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        this.mPager = (NoScrollViewPager) findViewById(R.id.pager);
        this.mPager.setAdapter(this.mPagerAdapter);
        this.mStepPagerStrip = (StepPagerStrip) findViewById(R.id.strip);
        this.mStepPagerStrip.setOnPageSelectedListener(new StepPagerStrip.OnPageSelectedListener() {
            @Override
            public void onPageStripSelected(int position) {
                // Clamps strip taps to the last adapter index; with 6 pages, a tap reported at 8
                // selects 5.
                int clampedPosition = Math.min(MainWizardActivity.this.mPagerAdapter.getCount() - 1, position);
                if (MainWizardActivity.this.mPager.getCurrentItem() != clampedPosition) {
                    MainWizardActivity.this.mPager.setCurrentItem(clampedPosition);
                }
            }
        });
        this.mNextButton = (LinearLayout) findViewById(R.id.next_button);
        this.next_button_text = (TextView) findViewById(R.id.next_button_text);
        // Hides the save button while the layout is pushed up (e.g. by the soft keyboard)
        this.mNextButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A smaller top than before means the button moved up. Only on the save position
                // (size()-2) is it hidden; it is shown again there once the top is no longer
                // moving up.
                if (oldTop > top) {
                    if (MainWizardActivity.this.mPager.getCurrentItem() == MainWizardActivity.this.mCurrentPageSequence.size() - 2) {
                        MainWizardActivity.this.mNextButton.setVisibility(View.INVISIBLE);
                        return;
                    }
                    return;
                }
                if (MainWizardActivity.this.mPager.getCurrentItem() == MainWizardActivity.this.mCurrentPageSequence.size() - 2) {
                    MainWizardActivity.this.mNextButton.setVisibility(View.VISIBLE);
                }
            }
        });
        this.mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                MainWizardActivity.this.mStepPagerStrip.setCurrentPage(position);
                // A selection triggered from review is swallowed once here so the editing flag it
                // set survives.
                if (MainWizardActivity.this.mConsumePageSelectedEvent) {
                    MainWizardActivity.this.mConsumePageSelectedEvent = false;
                    return;
                }
                // Any other page change, including a swipe, ends edit-after-review mode.
                MainWizardActivity.this.mEditingAfterReview = false;
                MainWizardActivity.this.updateBottomBar();
            }
        });
        this.mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentitem = MainWizardActivity.this.mPager.getCurrentItem();
                // On the first page the button opens registration in register mode; otherwise it
                // goes back to review or steps forward.
                if (currentitem == 0) {
                    if (MainWizardActivity.this.configure_device_mode.equals("mode_register")) {
                        Intent registerIntent = new Intent(MainWizardActivity.this, RegisterActivity.class);
                        registerIntent.putExtra("deviceType", MainWizardActivity.this.deviceType);
                        // The result comes back in onActivityResult, which either advances or
                        // finishes.
                        MainWizardActivity.this.startActivityForResult(registerIntent, CommonAttributes.RESULT_REGISTER_USER);
                    } else if (MainWizardActivity.this.mEditingAfterReview) {
                        MainWizardActivity.this.mPager.setCurrentItem(MainWizardActivity.this.mPagerAdapter.getCount() - 1);
                    } else {
                        MainWizardActivity.this.mPager.setCurrentItem(MainWizardActivity.this.mPager.getCurrentItem() + 1);
                    }
                } else if (currentitem == MainWizardActivity.this.mCurrentPageSequence.size() - 1) {
                    MainWizardActivity.this.forwardToMain();
                } else if (MainWizardActivity.this.mPager.getCurrentItem() == MainWizardActivity.this.mCurrentPageSequence.size() - 2) {
                    MainWizardActivity.this.setPersonalInfoHandle.postDelayed(MainWizardActivity.this.setPersonalInfoRunable, 8000L);
                    MainWizardActivity.this.setPersonalInfo();
                    // The dialog cannot be dismissed by an outside touch, so the user waits for
                    // the broadcast or the server reply.
                    MainWizardActivity.this.operatingDialog = new LoadingDialog(MainWizardActivity.this);
                    MainWizardActivity.this.operatingDialog.setTips(MainWizardActivity.this.getResources().getString(R.string.device_about_you_saving));
                    MainWizardActivity.this.operatingDialog.setCanceledOnTouchOutside(false);
                    MainWizardActivity.this.operatingDialog.show();
                } else if (MainWizardActivity.this.mEditingAfterReview) {
                    MainWizardActivity.this.mPager.setCurrentItem(MainWizardActivity.this.mPagerAdapter.getCount() - 1);
                } else {
                    MainWizardActivity.this.mPager.setCurrentItem(MainWizardActivity.this.mPager.getCurrentItem() + 1);
                }
            }
        });
        // Fills mCurrentPageSequence and the cut-off before anything reads positions against it.
        onPageTreeChanged();
        updateBottomBar();
        IntentFilter filter = new IntentFilter();
        filter.addAction("RTCO.BLESTATECHANGED_BROADCAST");
        filter.addAction("RTCO.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS");
        filter.addAction("RTCO.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR");
        filter.addAction("RTCO.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR");
        filter.addAction("RTCO.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT");
        // Stays registered until onDestroy, so broadcasts are handled even while the activity is
        // not in front.
        registerReceiver(this.receiver, filter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CommonAttributes.RESULT_REGISTER_USER:
                // Only RESULT_OK with a true "result" extra acts; any other outcome leaves the
                // wizard on the first page.
                if (data != null && resultCode == RESULT_OK) {
                    if (data.getBooleanExtra("result", false)) {
                        switch (this.deviceType) {
                            // With no device type the wizard closes after registration; otherwise
                            // it steps to the next page.
                            case CommonAttributes.DEVICE_TYPE_NONE:
                                finish();
                                return;
                            default:
                                this.mPager.setCurrentItem(this.mPager.getCurrentItem() + 1);
                                return;
                        }
                    }
                }
                return;
            default:
                return;
        }
    }

    private void forwardToMain() {
        // Finishing after the start means Back from the main screen does not return to the wizard.
        startActivity(new Intent(this, PremierMainActivity.class));
        finish();
    }

    /**
     * Called by the receiver and by updateBottomBar with the stored state. It mostly drives the
     * button on the connection step (size()-3), shown only for connected and connected_completed.
     * A connected state on the save page while the dialog shows sends the personal info again.
     */
    public void onNotifyBleState(int state) {
        switch (state) {
            case CommonAttributes.ble_disconnected:
                // With 6 pages the connection step is index 3.
                if (this.mPager.getCurrentItem() == this.mCurrentPageSequence.size() - 3) {
                    this.mNextButton.setVisibility(View.INVISIBLE);
                    return;
                }
                return;
            case CommonAttributes.ble_connecting:
                if (this.mPager.getCurrentItem() == this.mCurrentPageSequence.size() - 3) {
                    this.mNextButton.setVisibility(View.INVISIBLE);
                    return;
                }
                return;
            case CommonAttributes.ble_connected:
                if (this.mPager.getCurrentItem() == this.mCurrentPageSequence.size() - 3) {
                    this.mNextButton.setVisibility(View.VISIBLE);
                    return;
                } else if (this.mPager.getCurrentItem() == this.mCurrentPageSequence.size() - 2 && this.operatingDialog != null && this.operatingDialog.isShowing()) {
                    setPersonalInfo();
                    return;
                } else {
                    return;
                }
            case CommonAttributes.ble_connected_completed:
                if (this.mPager.getCurrentItem() == this.mCurrentPageSequence.size() - 3) {
                    this.mNextButton.setVisibility(View.VISIBLE);
                    return;
                }
                return;
            case CommonAttributes.ble_connected_failed:
                if (this.mPager.getCurrentItem() == this.mCurrentPageSequence.size() - 3) {
                    this.mNextButton.setVisibility(View.INVISIBLE);
                    return;
                }
                return;
            case CommonAttributes.ble_send_data_failed:
                if (this.mPager.getCurrentItem() == this.mCurrentPageSequence.size() - 3) {
                    this.mNextButton.setVisibility(View.INVISIBLE);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onPageTreeChanged() {
        // The cut-off and strip count are recomputed from the new snapshot before the adapter
        // refresh, so getCount and the strip agree.
        this.mCurrentPageSequence = this.mWizardModel.getCurrentPageSequence();
        recalculateCutOffPage();
        this.mStepPagerStrip.setPageCount(this.mCurrentPageSequence.size());
        // Because getItemPosition returns POSITION_NONE for every fragment but the visible one,
        // this rebuilds all the others.
        this.mPagerAdapter.notifyDataSetChanged();
        updateBottomBar();
    }

    /**
     * Styles positions 0 and size()-2 as the filled button with white text and the rest as the
     * outlined one. It then picks the text by the first matching rule. With 6 pages, 5 shows
     * finish, 4 save, 3 the connection step, 0 the device-type text, and 1–2 next or review.
     */
    private void updateBottomBar() {
        int position = this.mPager.getCurrentItem();
        if (position == 0 || position == this.mCurrentPageSequence.size() - 2) {
            this.mNextButton.setBackgroundResource(R.drawable.common_button_selector);
            this.next_button_text.setTextColor(getResources().getColor(R.color.white));
        } else {
            this.mNextButton.setBackgroundResource(R.drawable.common_button_r_selector);
            this.next_button_text.setTextColor(getResources().getColor(R.color.wizard_text_dark_color));
        }
        if (position == this.mCurrentPageSequence.size() - 1) {
            this.next_button_text.setText(R.string.finish);
        } else if (position == this.mCurrentPageSequence.size() - 2) {
            this.next_button_text.setText(R.string.save);
        } else if (position == this.mCurrentPageSequence.size() - 3) {
            // Hidden first, then the stored BLE state decides whether it appears, so it stays
            // hidden when no connected state is stored.
            this.mNextButton.setVisibility(View.INVISIBLE);
            // "cur_ble_state" defaults to "0" when absent and must hold an integer string, since
            // Integer.valueOf parses it.
            int ble_state_id = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "cur_ble_state", String.valueOf(0))).intValue();
            onNotifyBleState(ble_state_id);
        } else if (position == 0) {
            // Device types other than base and prime leave the first page's button text as it was.
            switch (this.deviceType) {
                case CommonAttributes.DEVICE_TYPE_BASE:
                    this.next_button_text.setText(R.string.wizard_base);
                    return;
                case CommonAttributes.DEVICE_TYPE_PRIME:
                    this.next_button_text.setText(R.string.wizard_prime);
                    return;
                default:
                    return;
            }
        } else {
            int textId = R.string.next;
            if (this.mEditingAfterReview) {
                textId = R.string.review;
            }
            this.next_button_text.setText(textId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears pending resends so the runnable cannot fire after the activity is gone.
        this.setPersonalInfoHandle.removeCallbacksAndMessages(null);
        unregisterReceiver(this.receiver);
        this.mWizardModel.unregisterListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "model" so onCreate can reload it.
        outState.putBundle("model", this.mWizardModel.save());
    }

    @Override
    public AbstractWizardModel onGetModel() {
        return this.mWizardModel;
    }

    @Override
    public void onEditScreenAfterReview(String pageKey) {
        // Searches from the end, so if several pages share a key the last one is chosen; an
        // unknown key changes nothing.
        for (int i = this.mCurrentPageSequence.size() - 1; i >= 0; i--) {
            if (this.mCurrentPageSequence.get(i).getKey().equals(pageKey)) {
                // Both flags are set before setCurrentItem so onPageSelected consumes the event
                // instead of clearing edit mode; the bar is then refreshed here because the
                // listener returns early.
                this.mConsumePageSelectedEvent = true;
                this.mEditingAfterReview = true;
                this.mPager.setCurrentItem(i);
                updateBottomBar();
                return;
            }
        }
    }

    @Override
    public void onPageDataChanged(Page page) {
        // Only a change to a required page can move the cut-off, and the adapter and bar are
        // refreshed only when it did.
        if (page.isRequired() && recalculateCutOffPage()) {
            this.mPagerAdapter.notifyDataSetChanged();
            updateBottomBar();
        }
    }

    @Override
    public Page onGetPage(String key) {
        if (this.mWizardModel != null) {
            return this.mWizardModel.findByKey(key);
        }
        return null;
    }

    /**
     * The cut-off is the index of the first required page not yet completed, or size()+1 when
     * there is none. With 5 pages where page 2 is required and incomplete it is 2; when all are
     * done it is 6. Returns true only if the stored value changed.
     */
    private boolean recalculateCutOffPage() {
        int cutOffPage = this.mCurrentPageSequence.size() + 1;
        int i = 0;
        while (true) {
            if (i >= this.mCurrentPageSequence.size()) {
                break;
            }
            Page page = this.mCurrentPageSequence.get(i);
            if (page.isRequired() && !page.isCompleted()) {
                cutOffPage = i;
                break;
            }
            i++;
        }
        if (this.mPagerAdapter.getCutOffPage() != cutOffPage) {
            this.mPagerAdapter.setCutOffPage(cutOffPage);
            return true;
        }
        return false;
    }

    /**
     * Builds a "user_update" request from the running data, posts it, and returns the response
     * body. Every exception yields "" so the handler always receives a string.
     */
    private String updateUserInfo() {
        String url = "https://api.wristband-service.example/ronaldo-member";
        HttpPost request = new HttpPost(url);
        JSONObject param = new JSONObject();
        try {
            param.put("action_cmd", "user_update");
            // The current time in milliseconds, as a string, serves as the sequence id.
            param.put("seq_id", String.valueOf(System.currentTimeMillis()));
            param.put("version", SysUtils.getApiVersion());
            JSONObject jbody = new JSONObject();
            String tid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", "");
            jbody.put("tid", tid);
            String uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
            jbody.put("uid", uid);
            jbody.put("vid", SysUtils.getVID());
            // The shown defaults apply when a key is absent; gender is stored as text but sent as
            // a number, while the other fields are sent as strings.
            int nGender = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gender", "1")).intValue();
            jbody.put("gender", nGender);
            String height = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Height", "172");
            jbody.put("height", height);
            String weight = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "60");
            jbody.put("weight", weight);
            String stride = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "StepStride", "45");
            jbody.put("stride", stride);
            String birthday = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Birthday", "1980-01-01");
            jbody.put("birth", birthday);
            param.put("body", jbody);
            Log.i(this.TAG, "updateUserInfo request");
            StringEntity se = new StringEntity(param.toString());
            request.setEntity(se);
            HttpResponse httpResponse = new DefaultHttpClient().execute(request);
            // The body is returned whatever the HTTP status; the handler decides by error_code.
            return EntityUtils.toString(httpResponse.getEntity());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Creates fragments on demand from the current page sequence. The cut-off is stored here and
     * read back by recalculateCutOffPage, but getCount follows the full sequence.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter {
        private int mCutOffPage;
        private Fragment mPrimaryItem;

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Each call builds a new fragment from the page at that position.
            return MainWizardActivity.this.mCurrentPageSequence.get(i).createFragment();
        }

        @Override
        public int getItemPosition(Object object) {
            // Keeping only the visible fragment on notifyDataSetChanged makes neighbouring pages
            // reflect a changed sequence while the current one is not recreated.
            if (object == this.mPrimaryItem) {
                return POSITION_UNCHANGED;
            }
            return POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Remembered so getItemPosition can tell the visible fragment apart.
            this.mPrimaryItem = (Fragment) object;
        }

        @Override
        public int getCount() {
            // setAdapter in onCreate runs before onPageTreeChanged fills the sequence, so the
            // count is 0 until then.
            if (MainWizardActivity.this.mCurrentPageSequence == null) {
                return 0;
            }
            return MainWizardActivity.this.mCurrentPageSequence.size();
        }

        public void setCutOffPage(int cutOffPage) {
            // A negative cut-off is stored as Integer.MAX_VALUE.
            if (cutOffPage < 0) {
                cutOffPage = Integer.MAX_VALUE;
            }
            this.mCutOffPage = cutOffPage;
        }

        public int getCutOffPage() {
            return this.mCutOffPage;
        }
    }
}
