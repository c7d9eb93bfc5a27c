/*
 * Bound service that hands its own instance to in-process clients and passes itself to the
 * BleManager it creates, so the GATT callbacks below arrive here. A connect event is turned into a
 * package-scoped broadcast and immediately starts service discovery, whose success gives a second
 * broadcast. A disconnect gives its own broadcast. Characteristic notifications skip the broadcast
 * path and go to the listener a client sets after binding, which onUnbind clears again. Writes and
 * descriptor results are only logged.
 */
package com.sollavel.Ble;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

/**
 * Bound service that owns the BleManager. Connection changes and service discovery are broadcast
 * (BleActionsReceiver passes them on); characteristic data goes straight to the listener set
 * with setServiceListener. Both arrive on the main thread, each event once.
 */
public class BleService extends Service implements BleExecutorListener {
    private static final String TAG = BleService.class.getSimpleName();

    public static final String ACTION_GATT_CONNECTED = "com.sollavel.Ble.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.sollavel.Ble.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.sollavel.Ble.ACTION_GATT_SERVICES_DISCOVERED";

    /**
     * LocalBinder holds a direct reference to this service, so getService only works for clients
     * in the same process.
     */
    private final IBinder binder = new LocalBinder(this);
    /**
     * The service is both a Context and the BleExecutorListener whose callbacks follow, and it is
     * passed to the manager at construction.
     */
    private BleManager bleManager = new BleManager(this);
    /**
     * Null until a bound client calls setServiceListener and again after onUnbind; while it is
     * null, onCharacteristicChanged drops incoming values.
     */
    private BleServiceListener serviceListener;

    public static class LocalBinder extends Binder {
        private final BleService service;

        LocalBinder(BleService service) {
            this.service = service;
        }

        public BleService getService() {
            return service;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Clearing the listener on unbind stops callbacks into a client that has gone and lets
        // that client be collected.
        serviceListener = null;
        return super.onUnbind(intent);
    }

    public void setServiceListener(BleServiceListener listener) {
        serviceListener = listener;
    }

    public BleManager getBleManager() {
        return bleManager;
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        // Restricting the intent to this package means only receivers inside the app get the GATT
        // events.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // The status argument is not looked at; the connecting and disconnecting states fall
        // through both branches and produce nothing.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.i(TAG, "Connected to GATT server.");
            broadcast(ACTION_GATT_CONNECTED);
            // Discovery starts right after connecting; its outcome comes back through
            // onServicesDiscovered.
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.i(TAG, "Disconnected from GATT server.");
            broadcast(ACTION_GATT_DISCONNECTED);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // On failure only a warning is logged and no broadcast goes out, so anything waiting for
        // ACTION_GATT_SERVICES_DISCOVERED gets no signal.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            broadcast(ACTION_GATT_SERVICES_DISCOVERED);
        } else {
            Log.w(TAG, "onServicesDiscovered received: " + status);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (serviceListener != null) {
            // The listener receives the owning service UUID, the characteristic UUID, null as the
            // third argument and the raw value bytes.
            serviceListener.onDataAvailable(characteristic.getService().getUuid().toString(),
                    characteristic.getUuid().toString(), null, characteristic.getValue());
        }
    }

    // BleManager issues no characteristic reads
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The status is only logged; neither success nor failure changes any state.
        Log.i(TAG, "onCharacteristicWrite " + characteristic.getUuid() + " status " + status);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.i(TAG, "onDescriptorRead " + descriptor.getUuid() + " status " + status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.i(TAG, "onDescriptorWrite " + descriptor.getUuid() + " status " + status);
    }
}
