/*
 * Register an instance built around a listener together with the filter from createIntentFilter.
 * onReceive turns each of the three BleService actions into one listener call. Any other action is
 * ignored.
 */
package com.sollavel.Ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Passes the connection broadcasts of BleService on to a BleServiceListener.
 */
public class BleActionsReceiver extends BroadcastReceiver {
    private BleServiceListener listener;

    public BleActionsReceiver(BleServiceListener listener) {
        this.listener = listener;
    }

    /**
     * Holds exactly the actions that onReceive handles, so a receiver registered with it gets no
     * other broadcasts.
     */
    public static IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BleService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BleService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BleService.ACTION_GATT_SERVICES_DISCOVERED);
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BleService.ACTION_GATT_CONNECTED.equals(action)) {
            listener.onConnected();
        } else if (BleService.ACTION_GATT_DISCONNECTED.equals(action)) {
            listener.onDisconnected();
        } else if (BleService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
            listener.onServiceDiscovered();
        }
    }
}
