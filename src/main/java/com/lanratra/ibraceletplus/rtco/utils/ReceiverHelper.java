/*
 * Receives system broadcasts and forwards their content as new broadcasts limited to this app's
 * package. For an SMS intent it decodes each PDU and sends one RTCO.NEWSMS_BROADCAST per message
 * with sender and body. For a phone-state intent it stores the context in a static field and
 * registers the shared static listener, which sends RTCO.NEWCALL_BROADCAST with state and number
 * on call-state changes. Boot completion is only logged.
 */
package com.lanratra.ibraceletplus.rtco.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanratra.ibraceletplus.rtco.IBraceletplusSQLiteHelper;

public class ReceiverHelper extends BroadcastReceiver {
    private static final String TAG = "ReceiverHelper";
    public static IBraceletplusSQLiteHelper iBraceletplusHelper;
    
    // One listener for the app: each PHONE_STATE comes to a new receiver, and a listener per
    // receiver would send every later call state once per earlier PHONE_STATE.
    private static Context callContext = null;  //phone call context

    private static final String strSmsReceived = "android.provider.Telephony.SMS_RECEIVED"; //Receive Short Message
    private static final String strPhoneState = "android.intent.action.PHONE_STATE";  //Incoming call intent constant
    private static final String strBootCompleted = "android.intent.action.BOOT_COMPLETED";  //Boot completed intent constant
	@Override
    public void onReceive(Context context, Intent intent) {
        // getAction() is dereferenced directly, so an intent without an action throws
        // NullPointerException; any action other than the three constants is ignored.
        if(intent.getAction().equals(strSmsReceived)) {
            //handle message
            Log.e( TAG, "receive sms intent." );
            Bundle bundleSms = intent.getExtras();
            if(bundleSms != null) {
                // Holds one raw byte array per segment; if the key is absent, pdus is null and
                // reading its length throws.
                Object[] pdus = (Object[]) bundleSms.get("pdus");
                SmsMessage[] msg = new SmsMessage[pdus.length];
                for (int i = 0; i < pdus.length; i ++) {
                    // Each PDU becomes its own SmsMessage, so two segments yield two separate
                    // forwarded broadcasts.
                    msg[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                }
                for (SmsMessage currMsg : msg) {
                    String content = currMsg.getDisplayMessageBody();

                    //forward each received message as a broadcast
                    Intent intentRecvNewSms = new Intent("RTCO.NEWSMS_BROADCAST");
                    intentRecvNewSms.putExtra("number", currMsg.getDisplayOriginatingAddress());
                    intentRecvNewSms.putExtra("content", content);
                    // Limits delivery of the number and text to receivers in this app's package.
                    intentRecvNewSms.setPackage(context.getPackageName());
                    context.sendBroadcast(intentRecvNewSms);
                }
            }
        }
        else if(intent.getAction().equals(strPhoneState)) {
            //handle incoming call
            Log.e( TAG, "receive phone call intent." );
            callContext = context;
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // Each PHONE_STATE intent registers the same listener again, which replaces it.
            tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        
        else if(intent.getAction().equals(strBootCompleted)) {
        	Log.e( TAG, "receive boot completed intent." );
        }
        
        
        
    }

    /**
     * Shared by all receiver instances; it broadcasts on every call-state change, using the
     * context stored most recently by onReceive.
     */
    static PhoneStateListener listener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    System.out.println("\ufffd\u04b6\ufffd");
                    break;
                // Ringing with an empty number returns before the broadcast below, so no
                // RTCO.NEWCALL_BROADCAST is sent for it.
                case TelephonyManager.CALL_STATE_RINGING:
                    System.out.println("\ufffd\ufffd\ufffd\ufffd:\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd"+incomingNumber);
                    //输出来电号码  
                    if(incomingNumber.length() == 0) return;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    System.out.println("\ufffd\ufffd\ufffd\ufffd");
                {
                    break;
                }
            }

            Intent intentNewCall = new Intent("RTCO.NEWCALL_BROADCAST");
            intentNewCall.putExtra("state", state);
            intentNewCall.putExtra("number", incomingNumber);
            // callContext is set just before this listener is registered in onReceive, so it is
            // non-null here.
            intentNewCall.setPackage(callContext.getPackageName());
            callContext.sendBroadcast(intentNewCall);
        }
    };

}
