/*
 * Call initialize first to get the adapter, then connect with an address, then issue reads, writes
 * and notification switches. Each request method returns false while there is no GATT connection.
 * GATT callbacks arrive on a Binder thread, and each one is reposted to the main looper. The
 * listener and the CallBacks therefore always run on the main thread. Each of the two CallBack
 * fields holds only the latest pending request of its kind.
 */
package com.sollavel.Ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sollavel.CallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Holds the GATT connection of one device. The GATT events of the requests it makes are passed on
 * the main thread to the BleExecutorListener; a descriptor read and a notification switch report
 * back to the CallBack given with the request.
 */
public class BleManager {
    private static final String TAG = BleManager.class.getSimpleName();
    /**
     * The standard Client Characteristic Configuration descriptor; writing it tells the peripheral
     * to start or stop notifications or indications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BleExecutorListener executorListener;
    /**
     * Bound to the main looper, so every posted callback runs on the UI thread in arrival order.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    /**
     * Set when a request is issued and cleared when its answer is delivered; issuing another
     * request of the same kind first replaces it.
     */
    private CallBack descriptorReadCallBack;
    private CallBack descriptorWriteCallBack;

    public BleManager(BleExecutorListener executorListener) {
        this.executorListener = executorListener;
    }

    public boolean initialize(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // False when the device has no Bluetooth adapter; connect then refuses to run.
        return bluetoothAdapter != null;
    }

    public boolean connect(Context context, String address) {
        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // An earlier connection is closed first so its client is released and its callbacks stop
        // before the new one is opened.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // autoConnect false makes a direct attempt. A true return only means the attempt started;
        // the outcome arrives later in onConnectionStateChange.
        bluetoothGatt = device.connectGatt(context, false, gattCallback);
        return bluetoothGatt != null;
    }

    /**
     * Disconnects and releases the connection.
     */
    public void disconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            // close follows disconnect to release the client. Nulling the field makes later
            // requests return false and lets disconnect be called again without effect.
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        if (bluetoothGatt == null) {
            return new ArrayList<BluetoothGattService>();
        }
        // Empty until service discovery has completed.
        return bluetoothGatt.getServices();
    }

    public BluetoothGattService getSupportedGattService(UUID uuid) {
        if (bluetoothGatt == null) {
            return null;
        }
        return bluetoothGatt.getService(uuid);
    }

    public boolean readDescriptor(BluetoothGattDescriptor descriptor, CallBack callBack) {
        if (bluetoothGatt == null) {
            return false;
        }
        // Stored before the request because the answer comes back asynchronously in
        // onDescriptorRead.
        descriptorReadCallBack = callBack;
        return bluetoothGatt.readDescriptor(descriptor);
    }

    public boolean indicateCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Passes a null CallBack, so the write answer reaches only the listener, and any pending
        // switch CallBack is dropped.
        return enableCharacteristic(characteristic, true, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, null);
    }

    public boolean notifyCharacteristic(BluetoothGattCharacteristic characteristic, boolean enable, CallBack callBack) {
        // For example, enable=false writes DISABLE_NOTIFICATION_VALUE and also turns off local
        // delivery.
        return enableCharacteristic(characteristic, enable,
                enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, callBack);
    }

    private boolean enableCharacteristic(BluetoothGattCharacteristic characteristic, boolean enable, byte[] value, CallBack callBack) {
        if (bluetoothGatt == null) {
            return false;
        }
        // The local switch only routes incoming notifications to this client. The peripheral sends
        // them only after the descriptor below is written, so both steps are needed.
        bluetoothGatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // Without the descriptor nothing is written, yet the local notification state has already
        // been changed.
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(value);
        descriptorWriteCallBack = callBack;
        return bluetoothGatt.writeDescriptor(descriptor);
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothGatt == null) {
            return false;
        }
        // The caller must set the characteristic value beforehand; the result arrives in
        // onCharacteristicWrite.
        return bluetoothGatt.writeCharacteristic(characteristic);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    executorListener.onConnectionStateChange(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    executorListener.onServicesDiscovered(gatt, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    executorListener.onCharacteristicWrite(gatt, characteristic, status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // The value is captured now and set back inside run, so the listener sees the bytes of
            // this event even if a later event updates the characteristic object before the
            // Runnable runs.
            final byte[] value = characteristic.getValue();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    characteristic.setValue(value);
                    executorListener.onCharacteristicChanged(gatt, characteristic);
                }
            });
        }

        @Override
        public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The CallBack is taken and cleared before the listener runs, so a new read
                    // issued from the listener or the CallBack keeps its own CallBack; the
                    // listener is notified before the CallBack.
                    CallBack callBack = descriptorReadCallBack;
                    descriptorReadCallBack = null;
                    executorListener.onDescriptorRead(gatt, descriptor, status);
                    if (callBack != null) {
                        callBack.callBack(descriptor, status);
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Same take-then-clear order as for reads, so a switch requested from within
                    // these callbacks is not wiped.
                    CallBack callBack = descriptorWriteCallBack;
                    descriptorWriteCallBack = null;
                    executorListener.onDescriptorWrite(gatt, descriptor, status);
                    if (callBack != null) {
                        callBack.callBack(descriptor, status);
                    }
                }
            });
        }
    };
}
