/*
 * Sends an update file, picked from storage, to a connected Bluetooth LE device over GATT, using
 * one of two request/response protocols. A "3 bytes"/"7 bytes" code protocol uses service and
 * characteristic UUIDs from UuidManager; an OTA protocol is chosen when the fixed OTA service's
 * two characteristics carry the expected user-description values. Binding to BleService connects
 * to the device, service discovery picks the protocol, and onResume runs checkFile to parse the
 * chosen file's header. After the start button sends the first request, each device response in
 * onDataAvailable triggers the next write. Fields such as head, the counters, currentBlock and
 * currentAddress carry the transfer position between callbacks.
 */
package com.sollavel.Fragment;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollavel.Ble.BleActionsReceiver;
import com.sollavel.Ble.BleService;
import com.sollavel.Ble.BleServiceListener;
import com.sollavel.CallBack;
import com.sollavel.Dialog.ErrorDialog;
import com.sollavel.FileChooser.FileChooser;
import com.sollavel.Utils;
import com.sollavel.Uuid;
import com.sollavel.UuidManager;
import com.lanratra.ibraceletplus.rtco.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The same instance serves as the BleService listener and as the ServiceConnection passed to
 * bindService, so connection, discovery and data events all arrive on this fragment.
 */
public class Update extends Fragment implements BleServiceListener,ServiceConnection{

    private static final String TAG = Update.class.getSimpleName();
    /**
     * The three prefixes are compared with the part of the lower-cased file name before its first
     * underscore; for example "os_main.bin" gives "os".
     */
    private static final String AP_HEAD = "app";
    private static final String OS_HEAD = "os";
    private static final String OTA_HEAD = "ota";

    /**
     * Each value is the first file byte written as an 8-digit zero-padded binary string: 0x05
     * becomes "101", then "00000101", which matches AP_COMMAND_FORMAT_7BYTES. checkFile stores the
     * matching value in CodeType.
     */
    private static final String OS_COMMAND_FORMAT_3BYTES = "00000000";
    private static final String AP_COMMAND_FORMAT_3BYTES = "00000001";
    private static final String OS_COMMAND_FORMAT_7BYTES = "00000100";
    private static final String AP_COMMAND_FORMAT_7BYTES = "00000101";


    /**
     * Request code passed to startActivityForResult; onActivityResult accepts a file only when
     * this code comes back.
     */
    private static final int FILE_CHOOSER = 0;
    private View mainView;
    private ImageView connectImg;
    private Button choosefileBtn;
    private Button startupdateBtn;
    private TextView writeTV;
    private TextView respTV;
    private TextView errorTv;
    private TextView serviceTv;
    private ProgressBar progress;
    private TextView percentTv;
    private TextView statusBarTv;

    /**
     * A byte sequence number for 3-byte data requests, reset to 1 by checkFile and incremented
     * once per acknowledged chunk; being a byte, it goes from 127 to -128.
     */
    private byte counter_3Bytes;
    /**
     * The 7-byte sequence number, also reset to 1 by checkFile; it is sent as four big-endian
     * bytes built with ByteBuffer.
     */
    private int counter_7Bytes;
    /**
     * Index in filedata of the next byte to send. It starts at 4 in the code protocol, past the
     * 4-byte header, and at startHead of the current block in OTA mode.
     */
    private int head;
    /**
     * A reusable 16-byte chunk buffer, refilled from filedata before each data request and used
     * again to build the expected acknowledgement.
     */
    private byte[] updateData;
    private File file;
    private byte[] filedata;
    /**
     * Set by checkFile to one of the four format constants; the start button uses it to choose
     * between the 3-byte and 7-byte start requests.
     */
    private String CodeType;
    private String deviceName;
    private String deviceAddress;
    /**
     * Assigned in onServiceConnected and cleared in onServiceDisconnected; the GATT calls made
     * from the buttons and callbacks go through it.
     */
    private BleService bleService;
    /**
     * Looked up when the code-protocol update starts; the notification callback and
     * onDataAvailable write each request through it.
     */
    private BluetoothGattCharacteristic writeCodeChar;

    /**
     * Keys used by newInstance to store the device name and address, and by onCreate to read them
     * back.
     */
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    /**
     * Reset to false on every service discovery and set to true only in checkOTAcmd, after both
     * OTA descriptors match. It selects the protocol for the buttons, onDataAvailable, checkFile
     * and the options menu.
     */
    private boolean isOTA = false;

    /**
     * Error values expected in byte 3 of a response on the OTA command characteristic;
     * onDataAvailable shows a matching message for each.
     */
    private static final byte UNDEFINED_OP_CODE = 2;
    private static final byte TERMINATE_PROCEDURE_UNSUCCESSFULLY = 3;
    private static final byte NO_VERSION_VALUE_FOUND = 4;
    private static final byte PROCEDURE_NOT_COMPLETE = 5;

    /**
     * Error value expected in byte 3 of a response on the OTA data characteristic; it shares the
     * value 3 with TERMINATE_PROCEDURE_UNSUCCESSFULLY, but each is checked on a different
     * characteristic.
     */
    private static final byte UNKNOWN_DATA_FORMAT = 0x03;

    /**
     * Spinner shown until services are known; `progress` is the separate bar that tracks transfer
     * steps.
     */
    private ProgressBar progressBar;

    /**
     * Puts the device name and address into the fragment's arguments so they can be restored in
     * onCreate.
     */
    public static Update newInstance(String deviceName, String deviceAddress) {
        Update fragment = new Update();
        Bundle args = new Bundle();
        args.putString(EXTRAS_DEVICE_NAME, deviceName);
        args.putString(EXTRAS_DEVICE_ADDRESS, deviceAddress);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            deviceName = getArguments().getString(EXTRAS_DEVICE_NAME);
            deviceAddress = getArguments().getString(EXTRAS_DEVICE_ADDRESS);
        }
        PowerManager pm = (PowerManager) getActivity().getSystemService(getActivity().POWER_SERVICE);
        // SCREEN_DIM_WAKE_LOCK keeps the screen on, dimmed, while an update runs; it is released
        // in onDestroy.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
        wakeLock.acquire();
        // The receiver is built with this fragment and registered with the filter that
        // BleActionsReceiver supplies; it must be unregistered in onDestroy, which is done there.
        getActivity().registerReceiver(bleActionsReceiver,BleActionsReceiver.createIntentFilter());
        Intent gattServiceIntent = new Intent(getActivity(), BleService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the connection result arrives
        // in onServiceConnected.
        getActivity().bindService(gattServiceIntent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.amiccom_fragment_update, container, false);
        // View fields are filled here and only used after this point; cancelBtn is declared near
        // the end of the class.
        connectImg = (ImageView)view.findViewById(R.id.connect);
        choosefileBtn = (Button)view.findViewById(R.id.choosefile);
        startupdateBtn = (Button)view.findViewById(R.id.startupdate);
        errorTv = (TextView)view.findViewById(R.id.error);
        serviceTv = (TextView)view.findViewById(R.id.serviceid);
        respTV = (TextView)view.findViewById(R.id.respcharid);
        writeTV = (TextView)view.findViewById(R.id.writecodeid);
        progress = (ProgressBar)view.findViewById(R.id.progress);
        statusBarTv = (TextView)view.findViewById(R.id.status_bar);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        mainView = view.findViewById(R.id.mainview);
        cancelBtn = (Button)view.findViewById(R.id.cancel);
        percentTv = (TextView)view.findViewById(R.id.percent);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The percentage, main panel and cancel button stay hidden until services are discovered
        // or an update starts.
        percentTv.setVisibility(View.INVISIBLE);
        mainView.setVisibility(View.INVISIBLE);
        cancelBtn.setVisibility(View.INVISIBLE);
        cancelBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel only acts in OTA mode. It writes the abort command through cmdChar, which
                // is assigned when the OTA start button is pressed.
                if(isOTA){
                    cmdChar.setValue(Utils.Update_Procedure_Abort());
                    bleService.getBleManager().writeCharacteristic(cmdChar);
                }
            }
        });

        choosefileBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),FileChooser.class);
                // Both upper and lower case extensions are passed because the chooser receives the
                // list as given under the "filterFileExtension" key.
                ArrayList<String> extensions = new ArrayList<String>();
                extensions.add(".bin");
                extensions.add(".BIN");
                intent.putStringArrayListExtra("filterFileExtension",extensions);
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult, and onResume then validates the file.
                startActivityForResult(intent, FILE_CHOOSER);
            }
        });

        startupdateBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The next check also requires filedata, which stays null when reading the file
                // failed.
                if(file == null)
                    statusBarTv.setText("Please select a file");
                if(file != null && filedata != null){
                    cancelBtn.setVisibility(View.VISIBLE);
                    //if is 3 bytes or 7 bytes
                    if(isOTA == false){
                        Log.i(TAG,"Device is 3bytes or 7bytes");
                        UuidManager uuidManager = new UuidManager(getActivity());
                        Uuid uuid = uuidManager.get();
                        BluetoothGattService service = bleService.getBleManager().getSupportedGattService(uuid.getUUID_UPDATE_CODE_SERVICE());
                        writeCodeChar = service.getCharacteristic(uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC());
                        // The 3-byte start request has no arguments; the 7-byte one carries header
                        // byte 0 (type), bytes 1–2 (code size) and byte 3 from the file.
                        if(CodeType.equals(OS_COMMAND_FORMAT_3BYTES) || CodeType.equals(AP_COMMAND_FORMAT_3BYTES)){
                            writeCodeChar.setValue(Utils.Update_Code_Start_Request_Command_3Bytes());
                        }else if(CodeType.equals(OS_COMMAND_FORMAT_7BYTES) || CodeType.equals(AP_COMMAND_FORMAT_7BYTES)){
                            byte[] code_size = {filedata[1],filedata[2]};
                            writeCodeChar.setValue(Utils.Update_Code_Start_Request_Command_7Bytes(filedata[0], code_size, filedata[3]));
                        }
                        writeCodeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        BluetoothGattCharacteristic respChar = service.getCharacteristic(uuid.getUUID_RESP_INDICATION_CHARACTERISTIC());
                        // The start request is written from the descriptor callback, so responses
                        // to it can be received through onDataAvailable. The callback does not
                        // check the status.
                        bleService.getBleManager().notifyCharacteristic(respChar, true, new CallBack() {

                            @Override
                            public void callBack(BluetoothGattDescriptor descriptor, int status) {
                                bleService.getBleManager().writeCharacteristic(writeCodeChar);
                            }
                        });
                        statusBarTv.setText(R.string.master2slave);
                        // Disabled so a second start cannot interleave with a running transfer;
                        // onResume enables it again.
                        startupdateBtn.setEnabled(false);
                        percentTv.setVisibility(View.VISIBLE);
                    }else{
                        //if is ota
                        /*
                         * 	Step 1: Start OTA
                         * 	Step 2: Check Customer Version
                         * 	Step 3: Check Product Version
                         * 	Step 4: Check Firmware Version
                         * 	Step 5: Start Firmware Update
                         * 	Step 6: Write Firmware Data
                         * 	Step 7: Finish Firmware Update
                         */
                        Log.i(TAG,"Device is OTA");
                        // OTA step 1: the command characteristic uses write-without-response, and
                        // the first request asks for the customer version. Its reply is handled in
                        // onDataAvailable.
                        BluetoothGattService service = bleService.getBleManager().getSupportedGattService(UUID_OTA);
                        cmdChar = service.getCharacteristic(UUID_OTA_CMD);
                        cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        cmdChar.setValue(Utils.Request_Customer_Version());
                        bleService.getBleManager().writeCharacteristic(cmdChar);
                        // First of the fixed progress steps counted into the bar maximum that
                        // checkFile sets for OTA.
                        progress.setProgress(progress.getProgress()+1);
                        // The cast to double avoids integer division; for example progress 1 of
                        // max 50 gives 0.02 × 100 = 2, shown as "2%".
                        percentTv.setText(String.valueOf((int)((double)progress.getProgress() / progress.getMax() * 100))+"%");
                        // Three zero bytes until the first block's start address replaces them.
                        currentAddress = new byte[3];
                        statusBarTv.setText(R.string.master2slave);
                        startupdateBtn.setEnabled(false);
                        percentTv.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        startupdateBtn.setEnabled(true);
        if(isServiceDiscover){
            progressBar.setVisibility(View.INVISIBLE);
            mainView.setVisibility(View.VISIBLE);
            if(isOTA == false)
                check3byteUUID();
            checkFile();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data){
        // Only a successful result from the file chooser is accepted. The whole file is read into
        // memory, and the name shown on the button is the path returned by the chooser.
        if(requestCode == FILE_CHOOSER && resultCode == FileChooser.RESULT_OK){
            String fileSelected = data.getStringExtra("fileSelected");
            choosefileBtn.setText("Select a file / File Name:"+fileSelected);
            file = new File(fileSelected);
            // read returns null on failure; checkFile and the start button both skip a null array.
            filedata = read(file);
            if (filedata != null && filedata.length > 0) {
                StringBuilder stringBuilder = new StringBuilder(
                        filedata.length);
                // Builds a hex dump for the log; for example the byte 0x0A is appended as "0A ".
                for (byte byteChar : filedata)
                    stringBuilder.append(String.format("%02X ", byteChar));
                Log.i(TAG,"Data: " + stringBuilder.toString());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(bleService != null){
            bleService.getBleManager().disconnect();
        }
        getActivity().unregisterReceiver(bleActionsReceiver);
        getActivity().unbindService(this);
        wakeLock.release();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // OTA mode hides the settings item; checkOTAcmd calls invalidateOptionsMenu so this runs
        // again after the mode changes.
        super.onPrepareOptionsMenu(menu);
        if(isOTA == true){
            menu.removeItem(R.id.setting);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings action opens an ErrorDialog showing the version string; its dismiss handler
        // does nothing.
        switch(item.getItemId()){
            case R.id.action_settings:{
                ErrorDialog.newInstance(new ErrorDialog.onClickListener() {

                    @Override
                    public void onDismiss() {
                    }
                }, R.string.dialog_version).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * @return the deviceName
     */
    public String getDeviceName() {
        return deviceName;
    }
    /**
     * @return the deviceAddress
     */
    public String getDeviceAddress() {
        return deviceAddress;
    }
    /**
     * @return the bleService
     */
    public BleService getBleService() {
        return bleService;
    }

    @Override
    public void onConnected() {
        Log.i(TAG,"bleDevice connected");
        connectImg.setImageResource(R.drawable.connect_checkmark);
    }

    @Override
    public void onDisconnected() {
        Log.i(TAG,"bleDevice disconnected");
        if(getView() != null){
            connectImg.setImageResource(R.drawable.connect_cross);
            progress.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar2));
            if(progress.getProgress() > 0 && progress.getProgress() < progress.getMax()){
                statusBarTv.setText(getResources().getString(R.string.disconnected)+" "+getResources().getString(R.string.update_unsuccessfully));
            }else{
                statusBarTv.setText(R.string.disconnected);
            }
        }
    }
    /**
     * Lets onResume know that the protocol has been chosen and that the panel and file checks can
     * run.
     */
    private boolean isServiceDiscover = false;
    @Override
    public void onServiceDiscovered() {
        Log.i(TAG,"onServiceDiscovered");
        isServiceDiscover = true;
        isOTA = false;
        boolean is3bytes = true;
        for(int i=0;i<bleService.getBleManager().getSupportedGattServices().size();i++){
            if(bleService.getBleManager().getSupportedGattServices().get(i).getUuid().equals(UUID_OTA)){
                checkOTAdata(bleService.getBleManager().getSupportedGattServices().get(i));
                is3bytes = false;
                break;
            }
        }
        if(is3bytes == true){
            check3byteUUID();
        }
    }
    /*
     * UUID for OTA
     */
    private static final UUID UUID_OTA = UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_OTA_DATA = UUID.fromString("0000fa10-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_OTA_CMD = UUID.fromString("0000fa11-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Characteristic User Description descriptor (0x2901), read to confirm each OTA
     * characteristic's role.
     */
    private static UUID CHARACTERISTIC_USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    /**
     * Expected descriptor values for the OTA data and command characteristics, and the 8-byte
     * marker that must sit right after the block table in an OTA file.
     */
    private static final byte[] OTA_DATA = {79,84,65,95,68,65,84,65};
    private static final byte[] OTA_CMD = {79,84,65,95,67,77,68};
    private static final byte[] HEAD_END = {72,69,65,68,95,69,78,68};
    /**
     * Reads the data characteristic's user description. A match moves on to checkOTAcmd; a
     * different value or a missing characteristic falls back to the code-protocol checks.
     */
    private void checkOTAdata(final BluetoothGattService service){
        BluetoothGattCharacteristic dataChar = service.getCharacteristic(UUID_OTA_DATA);
        if(dataChar != null)
            bleService.getBleManager().readDescriptor(dataChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION), new CallBack() {

                @Override
                public void callBack(BluetoothGattDescriptor descriptor,
                                     int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if(Arrays.equals(descriptor.getValue(), OTA_DATA)){
                            checkOTAcmd(service);
                        }else{
                            check3byteUUID();
                        }
                    }else{
                        // A failed read is reissued from its own callback, with no limit on
                        // retries.
                        checkOTAdata(service);
                    }
                }
            });
        else
            check3byteUUID();
    }
    /**
     * Same check for the command characteristic. On a match it switches to OTA mode, updates the
     * panel and menu, and enables indications on the command characteristic. The local cmdChar
     * hides the field, which is assigned only when the update starts.
     */
    private void checkOTAcmd(final BluetoothGattService service){
        final BluetoothGattCharacteristic cmdChar = service.getCharacteristic(UUID_OTA_CMD);
        if(cmdChar != null)
            bleService.getBleManager().readDescriptor(cmdChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION), new CallBack() {

                @Override
                public void callBack(BluetoothGattDescriptor descriptor,
                                     int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if(Arrays.equals(descriptor.getValue(), OTA_CMD)){
                            isOTA = true;
                            showOTAuUID();
                            getActivity().invalidateOptionsMenu();
                            bleService.getBleManager().indicateCharacteristic(cmdChar);
                            Log.i(TAG,"Device is OTA");
                        }else{
                            check3byteUUID();
                        }
                    }else{
                        checkOTAcmd(service);
                    }
                }
            });
        else
            check3byteUUID();
    }
    /**
     * Posts UI updates to the main thread because it is called from GATT descriptor callbacks. For
     * UUID_OTA, split("-")[0] gives "0000feba" and substring(4) gives "feba".
     */
    private void showOTAuUID(){
        if(getActivity()!=null)
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    serviceTv.setText("OTA Service ID:"+UUID_OTA.toString().split("-")[0].substring(4));
                    respTV.setText("OTA_CMD ID:"+UUID_OTA_CMD.toString().split("-")[0].substring(4));
                    writeTV.setText("OTA_DATA ID:"+UUID_OTA_DATA.toString().split("-")[0].substring(4));
                    // In OTA mode this is what enables the start button after discovery.
                    startupdateBtn.setEnabled(true);
                    progressBar.setVisibility(View.INVISIBLE);
                    mainView.setVisibility(View.VISIBLE);
                }
            });
    }

    /**
     * Three-byte device address of the chunk being sent; it moves by 16 after each acknowledged
     * chunk.
     */
    private byte[] currentAddress;
    /**
     * Number of OTA blocks, read from file bytes 16–19.
     */
    private long blockSize;
    /**
     * Chunks still to send per block, decremented as each chunk is written; when it reaches 0, the
     * next acknowledgement triggers the finish command.
     */
    private int[] updateCount;
    /**
     * Per-block device start address, taken from the first three bytes of each 8-byte table entry.
     */
    private List<byte[]> startAddress;
    /**
     * Per-block offset in filedata of the block's first data byte: the start address plus
     * headSize.
     */
    private int[] startHead;

    private Button cancelBtn;
    /**
     * Created and acquired in onCreate, released in onDestroy.
     */
    private PowerManager.WakeLock wakeLock;

    private BroadcastReceiver bleActionsReceiver = new BleActionsReceiver(this);

    @Override
    public void onDataAvailable(String serviceUuid, String characteristicUuid,
                                String descriptorUuid, final byte[] data) {
        Log.i(TAG,"onDataAvailable "+serviceUuid+"\n"+characteristicUuid+descriptorUuid);
        statusBarTv.setText(R.string.master2slave);
        //3bytes or 7bytes
        if(isOTA == false){
            // Start acknowledged: copy up to 16 bytes from head and send them with the current
            // counter.
            if(Arrays.equals(data, Utils.Update_Code_Start_Response_Command_3Bytes())){
                Log.i(TAG,"Start successfully 3Bytes "+head);
                for(int i=0;i<16 && head<filedata.length;i++){
                    updateData[i] = filedata[head];
                    head++;
                }
                writeCodeChar.setValue(Utils.Send_Update_Code_Data_Request_3Bytes(counter_3Bytes, updateData));
                bleService.getBleManager().writeCharacteristic(writeCodeChar);
                statusBarTv.setText(R.string.slave2master);
            }
            // The expected acknowledgement is rebuilt from the same counter and chunk. For a
            // 36-byte file, head goes from 4 to 20 to 36 over two chunks; when head equals the
            // length, the end request is sent instead.
            if(Arrays.equals(data, Utils.Send_Update_Code_Data_Response_3Bytes(counter_3Bytes, updateData))){
                Log.i(TAG,"Send successfully 3Bytes "+head);
                if(head != filedata.length){
                    counter_3Bytes++;
                    for(int i=0;i<16 && head<filedata.length;i++){
                        updateData[i] = filedata[head];
                        head++;
                    }
                    writeCodeChar.setValue(Utils.Send_Update_Code_Data_Request_3Bytes(counter_3Bytes, updateData));
                    bleService.getBleManager().writeCharacteristic(writeCodeChar);
                    statusBarTv.setText(R.string.slave2master);
                }else{
                    writeCodeChar.setValue(Utils.Update_Code_End_Request_Command_3Bytes());
                    bleService.getBleManager().writeCharacteristic(writeCodeChar);
                }

            }
            // The final end response decides the outcome; on failure the bar switches to the
            // alternate drawable.
            if(Arrays.equals(data, Utils.Update_Code_End_Response_Command_Success_3Bytes())){
                statusBarTv.setText(R.string.update_successfully);
                Log.i(TAG,"Update successfully");
            }else if(Arrays.equals(data, Utils.Update_Code_End_Response_Command_Fail_3Bytes())){
                statusBarTv.setText(R.string.update_unsuccessfully);
                progress.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar2));
                Log.i(TAG,"Update unsuccessfully");
            }

            // Built up front so the start, data and end checks below use the header's size bytes
            // and the counter before it is incremented; for example, counter 1 becomes {0,0,0,1}.
            byte[] code_size = {filedata[1],filedata[2]};
            byte[] counter = ByteBuffer.allocate(4).putInt(counter_7Bytes).array();
            if(Arrays.equals(data, Utils.Update_Code_Start_Response_Command_7Bytes(filedata[0], code_size, filedata[3]))){
                Log.i(TAG,"Start successfully 7Bytes "+head);
                for(int i=0;i<16 && head<filedata.length;i++){
                    updateData[i] = filedata[head];
                    head++;
                }
                writeCodeChar.setValue(Utils.Send_Update_Code_Data_Request_7Bytes(counter, updateData));
                bleService.getBleManager().writeCharacteristic(writeCodeChar);
                statusBarTv.setText(R.string.slave2master);
            }
            if(Arrays.equals(data, Utils.Send_Update_Code_Data_Response_7Bytes(counter, updateData))){
                Log.i(TAG,"counter "+counter_7Bytes);
                Log.i(TAG,"Send successfully 7Bytes "+head);
                if(head != filedata.length){
                    counter_7Bytes++;
                    // A new array is built for the incremented counter, because `counter` must
                    // keep matching the chunk just acknowledged.
                    byte[] counter1 = ByteBuffer.allocate(4).putInt(counter_7Bytes).array();
                    for(int i=0;i<16 && head<filedata.length;i++){
                        updateData[i] = filedata[head];
                        head++;
                    }
                    writeCodeChar.setValue(Utils.Send_Update_Code_Data_Request_7Bytes(counter1, updateData));
                    bleService.getBleManager().writeCharacteristic(writeCodeChar);
                    statusBarTv.setText(R.string.slave2master);
                }else{
                    writeCodeChar.setValue(Utils.Update_Code_End_Request_Command_7Bytes(filedata[0], code_size, filedata[3]));
                    bleService.getBleManager().writeCharacteristic(writeCodeChar);
                }
            }
            if(Arrays.equals(data, Utils.Update_Code_End_Reponse_Command_Success_7Bytes(filedata[0], code_size, filedata[3]))){
                statusBarTv.setText(R.string.update_successfully);
                Log.i(TAG,"Update successfully");
            }else if(Arrays.equals(data, Utils.Update_Code_End_Reponse_Command_Fail_7Bytes(filedata[0], code_size, filedata[3]))){
                statusBarTv.setText(R.string.update_unsuccessfully);
                progress.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar2));
                Log.i(TAG,"Update unsuccessfully");
            }

            // In this mode progress is counted in bytes: the maximum is the file length, so head
            // 20 of 36 shows 55%.
            progress.setProgress(head);
            percentTv.setText(String.valueOf((int)((double)progress.getProgress() / progress.getMax() * 100))+"%");
            return;
        }else{
            // Command responses must be at least four bytes, with data[1] giving the count of
            // bytes after the first two.
            if(characteristicUuid.equals(UUID_OTA_CMD.toString())){
                if(data == null || data.length < 4){
                    errorTv.setText(R.string.error_incorrect_data_length);
                    return;
                }
                int length;
                try {
                    // data[1] is written as two hex digits and read back as decimal: 0x06 gives 6,
                    // while 0x1A gives "1a", which does not parse, so length becomes -1 and the
                    // response is rejected.
                    length = Integer.parseInt(String.format("%02x", data[1]));
                } catch (NumberFormatException e) {
                    length = -1;
                }
                // For example, an 8-byte response with data[1] = 0x06 passes, because 8 − 2 = 6.
                if(data.length - 2 == length && length != 0)
                    switch(data[3]){
                        case UNDEFINED_OP_CODE:errorTv.setText(R.string.error_undefined_opcode);break;
                        case TERMINATE_PROCEDURE_UNSUCCESSFULLY:errorTv.setText(R.string.error_terminate_unsuccessfully);break;
                        case NO_VERSION_VALUE_FOUND:errorTv.setText(R.string.error_no_version_found);break;
                        case PROCEDURE_NOT_COMPLETE:errorTv.setText(R.string.error_procedure_not_complete);break;
                        default:{
                            // Any other byte 3 value is treated as part of a 4-byte opcode
                            // compared with Utils' expected responses.
                            byte[] opCode = new byte[]{data[0],data[1],data[2],data[3]};
                            //Receive customer version
                            if(Arrays.equals(opCode, Utils.Response_Customer_Version()) && data.length >= 8){
                                byte[] version = new byte[]{data[4],data[5],data[6],data[7]};
                                if(Arrays.equals(version, new byte[]{filedata[0],filedata[1],filedata[2],filedata[3]})){
                                    cmdChar.setValue(Utils.Request_Product_Version());
                                    bleService.getBleManager().writeCharacteristic(cmdChar);
                                    progress.setProgress(progress.getProgress()+1);
                                    percentTv.setText(String.valueOf((int)((double)progress.getProgress() / progress.getMax() * 100))+"%");
                                    statusBarTv.setText(R.string.slave2master);
                                }else{
                                    errorTv.setText(R.string.error_match_customer);
                                }
                            }
                            //Receive product version
                            if(Arrays.equals(opCode, Utils.Response_Product_Version()) && data.length >= 8){
                                byte[] version = new byte[]{data[4],data[5],data[6],data[7]};
                                if(Arrays.equals(version, new byte[]{filedata[4],filedata[5],filedata[6],filedata[7]})){
                                    cmdChar.setValue(Utils.Request_Firmware_Version());
                                    bleService.getBleManager().writeCharacteristic(cmdChar);
                                    progress.setProgress(progress.getProgress()+1);
                                    percentTv.setText(String.valueOf((int)((double)progress.getProgress() / progress.getMax() * 100))+"%");
                                    statusBarTv.setText(R.string.slave2master);
                                }else{
                                    errorTv.setText(R.string.error_match_product);
                                }
                            }
                            //Receive firmware version
                            if(Arrays.equals(opCode, Utils.Response_Firmware_Version()) && data.length >= 8){
                                //update firmware version start version
                                int firmwareStart = Integer.parseInt(new StringBuilder().append(String.format("%02x", filedata[8])).append(String.format("%02x", filedata[9])).append(String.format("%02x", filedata[10])).append(String.format("%02x", filedata[11])).toString(),16);
                                //this device firmware version
                                int firmwareVersion = Integer.parseInt(new StringBuilder().append(String.format("%02x", data[4])).append(String.format("%02x", data[5])).append(String.format("%02x", data[6])).append(String.format("%02x", data[7])).toString(),16);
                                // OTA step 5 starts only if the device's firmware is at least the
                                // minimum version stored in file bytes 8–11.
                                if(firmwareVersion >= firmwareStart){
                                    cmdChar.setValue(Utils.Update_Procedure_Start());
                                    bleService.getBleManager().writeCharacteristic(cmdChar);
                                    progress.setProgress(progress.getProgress()+1);
                                    percentTv.setText(String.valueOf((int)((double)progress.getProgress() / progress.getMax() * 100))+"%");
                                    statusBarTv.setText(R.string.slave2master);
                                }else{
                                    errorTv.setText(R.string.error_match_firmware);
                                }
                            }

                            //Check start update procedure successfully
                            if(Arrays.equals(opCode, Utils.Update_Procedure_Start_Success())){
                                BluetoothGattService service = bleService.getBleManager().getSupportedGattService(UUID_OTA);
                                dataChar = service.getCharacteristic(UUID_OTA_DATA);
                                bleService.getBleManager().notifyCharacteristic(dataChar, true, new CallBack() {

                                    @Override
                                    public void callBack(
                                            BluetoothGattDescriptor descriptor,
                                            int status) {
                                    }
                                });
                                head = startHead[currentBlock];
                                Log.i(TAG,"head"+head);
                                // Copies exactly 16 bytes with no bounds check, so each block's
                                // data must lie fully within the file.
                                for(int i=0;i<16;i++){
                                    updateData[i] = filedata[head];
                                    head++;
                                }
                                currentAddress = startAddress.get(currentBlock);
                                Log.i(TAG,"startAddress "+Utils.byteArray2String(currentAddress));
                                dataChar.setValue(Utils.Data_Request(currentAddress, new byte[]{16}, updateData));
                                bleService.getBleManager().writeCharacteristic(dataChar);
                                statusBarTv.setText(R.string.slave2master);
                                progress.setProgress(progress.getProgress()+1);
                                percentTv.setText(String.valueOf((int)((double)progress.getProgress() / progress.getMax() * 100))+"%");
                                updateCount[currentBlock]--;
                            }
                            //Check finish update procedure successfully
                            if(Arrays.equals(opCode, Utils.Update_Procedure_Finish_Success())){
                                currentBlock++;
                                if(blockSize == currentBlock){
                                    cmdChar.setValue(Utils.Update_Procedure_End());
                                    bleService.getBleManager().writeCharacteristic(cmdChar);
                                    statusBarTv.setText(R.string.slave2master);
                                    progress.setProgress(progress.getProgress()+1);
                                    percentTv.setText(String.valueOf((int)((double)progress.getProgress() / progress.getMax() * 100))+"%");
                                }else{
                                    cmdChar.setValue(Utils.Update_Procedure_Start());
                                    bleService.getBleManager().writeCharacteristic(cmdChar);
                                    statusBarTv.setText(R.string.slave2master);
                                    progress.setProgress(progress.getProgress()+1);
                                    percentTv.setText(String.valueOf((int)((double)progress.getProgress() / progress.getMax() * 100))+"%");
                                }
                            }
                            //Check end update procedure successfully
                            if(Arrays.equals(opCode, Utils.Update_Procedure_End_Success())){
                                statusBarTv.setText(R.string.update_successfully);
                                Log.i(TAG,"Update successfully");
                            }
                        }
                    }
                else
                    errorTv.setText(R.string.error_incorrect_data_length);
            }else if(characteristicUuid.equals(UUID_OTA_DATA.toString())){
                if(data == null || data.length < 4){
                    Log.e(TAG,"onDataAvailable receive incorrect data");
                    return;
                }
                switch(data[3]){
                    case UNDEFINED_OP_CODE:errorTv.setText(R.string.error_undefined_opcode);break;
                    case UNKNOWN_DATA_FORMAT:errorTv.setText(R.string.error_unknown_data_format);break;
                    default:{
                        byte[] opCode =  new byte[]{data[0],data[1],data[2],data[3]};
                        if(Arrays.equals(opCode, Utils.Data_Response_Success(currentAddress))){
                            // Remaining chunks: advance the address by 16, then send the next 16
                            // file bytes. For example 00 1F F0 becomes 0x1FF0 + 16 = 0x2000,
                            // "2000" is padded to "002000", and that converts back to
                            // {0x00,0x20,0x00}.
                            if(updateCount[currentBlock] > 0){
                                String strAddress = Integer.toHexString(Integer.parseInt(new StringBuilder().append(String.format("%02x", currentAddress[0])).append(String.format("%02x", currentAddress[1])).append(String.format("%02x", currentAddress[2])).toString(),16)+16);
                                // toHexString drops leading zeros, so padding to six digits keeps
                                // the address at three bytes.
                                if(strAddress.length() < 6){
                                    int diff = 6 - strAddress.length();
                                    for(int i=0;i<diff;i++){
                                        strAddress = "0"+strAddress;
                                    }
                                }
                                currentAddress = Utils.hexStringToByteArray(strAddress);
                                Log.i(TAG,"currentAddress "+Utils.byteArray2String(currentAddress));
                                for(int i=0;i<16;i++){
                                    updateData[i] = filedata[head];
                                    head++;
                                }
                                dataChar.setValue(Utils.Data_Request(currentAddress, new byte[]{16}, updateData));
                                bleService.getBleManager().writeCharacteristic(dataChar);
                                statusBarTv.setText(R.string.slave2master);
                                progress.setProgress(progress.getProgress()+1);
                                percentTv.setText(String.valueOf((int)((double)progress.getProgress() / progress.getMax() * 100))+"%");
                                updateCount[currentBlock]--;
                            }else{
                                // The block's chunks are all acknowledged, so the finish command
                                // is sent; the finish acknowledgement is handled in the command
                                // branch above.
                                cmdChar.setValue(Utils.Update_Procedure_Finish());
                                cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                bleService.getBleManager().writeCharacteristic(cmdChar);
                                statusBarTv.setText(R.string.slave2master);
                                progress.setProgress(progress.getProgress()+1);
                                percentTv.setText(String.valueOf((int)((double)progress.getProgress() / progress.getMax() * 100))+"%");
                            }
                        }else{
                            Log.e(TAG,"onDataAvailable receive incorrect data");
                        }
                    }
                }
            }else{
                Log.e(TAG,"onDataAvailable incorrect UUID");
            }
        }
    }

    /**
     * cmdChar is set when OTA starts and is used for every command write; dataChar is set when the
     * start command is acknowledged and is used for chunk writes.
     */
    private BluetoothGattCharacteristic cmdChar;
    private BluetoothGattCharacteristic dataChar;
    /**
     * Shows the configured code-protocol UUIDs on the UI thread, then checks that the device has
     * the service and both characteristics. Properties must equal NOTIFY exactly for the response
     * characteristic and WRITE | WRITE_NO_RESPONSE exactly for the write characteristic. Any
     * failure shows a status message and disables the start button.
     */
    private void check3byteUUID(){
        UuidManager uuidManager = new UuidManager(getActivity());
        final Uuid uuid = uuidManager.get();
        if(getActivity()!=null)
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    serviceTv.setText("Service ID:"+uuid.getUUID_UPDATE_CODE_SERVICE().toString().split("-")[0].substring(4));
                    respTV.setText("Resp. Char. ID:"+uuid.getUUID_RESP_INDICATION_CHARACTERISTIC().toString().split("-")[0].substring(4));
                    writeTV.setText("Write Code Char. ID:"+uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC().toString().split("-")[0].substring(4));
                    progressBar.setVisibility(View.INVISIBLE);
                    mainView.setVisibility(View.VISIBLE);
                }
            });

        // Services and characteristics are searched by UUID; the first match is used.
        BluetoothGattService service = null;
        for(int i=0;i<bleService.getBleManager().getSupportedGattServices().size();i++){
            if(bleService.getBleManager().getSupportedGattServices().get(i).getUuid().equals(uuid.getUUID_UPDATE_CODE_SERVICE())){
                service = bleService.getBleManager().getSupportedGattServices().get(i);
                break;
            }
        }
        if(service != null){
            BluetoothGattCharacteristic respChar = null;
            for(int i=0;i<service.getCharacteristics().size();i++){
                if(service.getCharacteristics().get(i).getUuid().equals(uuid.getUUID_RESP_INDICATION_CHARACTERISTIC())){
                    respChar = service.getCharacteristics().get(i);
                    break;
                }
            }
            if(respChar != null){
                if(respChar.getProperties() != BluetoothGattCharacteristic.PROPERTY_NOTIFY){
                    statusBarTv.setText(R.string.resp_error_property);
                    startupdateBtn.setEnabled(false);
                    return;
                }
            }else{
                statusBarTv.setText(R.string.resp_error_uuid);
                startupdateBtn.setEnabled(false);
                return;
            }
            BluetoothGattCharacteristic writeChar = null;
            for(int i=0;i<service.getCharacteristics().size();i++){
                if(service.getCharacteristics().get(i).getUuid().equals(uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC())){
                    writeChar = service.getCharacteristics().get(i);
                    break;
                }
            }
            if(writeChar != null){
                // Unlike the other failures, a property mismatch here does not return early, but
                // it has no further steps to skip.
                if(writeChar.getProperties() != (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE)){
                    statusBarTv.setText(R.string.write_error_property);
                    startupdateBtn.setEnabled(false);
                }
            }else{
                statusBarTv.setText(R.string.write_error_uuid);
                startupdateBtn.setEnabled(false);
                return;
            }
        }else{
            statusBarTv.setText(R.string.service_error_uuid);
            startupdateBtn.setEnabled(false);
            return;
        }
    }

    /**
     * Validates and parses the selected file for the current mode, resetting the progress UI
     * first. Nothing happens when no file has been read. The code protocol reads the format byte
     * and size from a 4-byte header; OTA reads a block table.
     */
    private void checkFile(){
        if (filedata != null && filedata.length > 0) {
            errorTv.setText("");
            progress.setProgress(0);
            statusBarTv.setText("");
            percentTv.setText("0%");
            // Only the text before the first underscore is compared; a name with no underscore is
            // used whole.
            String[] filehead = file.getName().toLowerCase().split("_");
            if(isOTA == false){
                if(filehead[0].toLowerCase().equals(OS_HEAD) || filehead[0].toLowerCase().equals(AP_HEAD)){
                    final int BYTE_SIZE = 8;
                    // Code size is bytes 1–2 read big-endian; for example 0x01 0x00 gives "0100",
                    // which is 256, and it must equal the file length minus the 4-byte header.
                    int codeSize = Integer.parseInt(new StringBuilder().append(String.format("%02x", filedata[1])).append(String.format("%02x", filedata[2])).toString(),16);
                    // %02x renders the byte unsigned, so the parse gives 0–255 before conversion
                    // to binary; padding below then gives eight digits.
                    String code_Type = Integer.toBinaryString(Integer.parseInt(String.format("%02x", filedata[0]),16));
                    int diff = BYTE_SIZE - code_Type.length();
                    if(diff > 0){
                        for(int i=0;i<diff;i++){
                            code_Type = "0"+code_Type;
                        }
                    }

                    if(filehead[0].equals(OS_HEAD)){
                        if(code_Type.equals(OS_COMMAND_FORMAT_3BYTES)){
                            CodeType = OS_COMMAND_FORMAT_3BYTES;
                        }else if(code_Type.equals(OS_COMMAND_FORMAT_7BYTES)){
                            CodeType = OS_COMMAND_FORMAT_7BYTES;
                        }else{
                            errorTv.setText(R.string.error_code_type);
                            startupdateBtn.setEnabled(false);
                        }
                        startupdateBtn.setText(R.string.start_update_os_code);
                    }else if(filehead[0].equals(AP_HEAD)){
                        if(code_Type.equals(AP_COMMAND_FORMAT_3BYTES)){
                            CodeType = AP_COMMAND_FORMAT_3BYTES;
                        }else if(code_Type.equals(AP_COMMAND_FORMAT_7BYTES)){
                            CodeType = AP_COMMAND_FORMAT_7BYTES;
                        }else{
                            errorTv.setText(R.string.error_code_type);
                            startupdateBtn.setEnabled(false);
                        }
                        startupdateBtn.setText(R.string.start_update_ap_code);
                    }else{
                        errorTv.setText(R.string.error_code_type);
                    }
                    Log.i(TAG, "code type: "+CodeType);

                    // A size mismatch only shows an error; the start button stays enabled.
                    if(codeSize != file.length()-4){
                        errorTv.setText(R.string.error_code_size);
                    }
                    // Transfer state for the code protocol: counters at 1, head past the 4-byte
                    // header, a fresh chunk buffer, and the bar measured in file bytes.
                    counter_3Bytes= 1;
                    counter_7Bytes = 1;
                    head = 4;
                    updateData = new byte[16];
                    progress.setMax(filedata.length);
                }else{
                    errorTv.setText(R.string.error_device_file_incorrect);
                    startupdateBtn.setEnabled(false);
                }
            }else{
                if(filehead[0].toLowerCase().equals(OTA_HEAD)){

                    // OTA layout: block count at bytes 16–19, then a table at offset 22 of 8 bytes
                    // per block. The HEAD_END marker is at blockSize*8+20, and data starts at
                    // headSize, which is 8 bytes past the marker. With one block the marker is at
                    // 28–35 and data starts at 36.
                    blockSize = Long.parseLong(new StringBuilder().append(String.format("%02x", filedata[16])).append(String.format("%02x", filedata[17])).append(String.format("%02x", filedata[18])).append(String.format("%02x", filedata[19])).toString(),16);
                    Log.i(TAG,"blockSize "+blockSize);
                    int headSize = (int) blockSize * 8 + 28;
                    int headEnd = (int) blockSize * 8 + 20;
                    int index = 22;
                    // The marker must begin inside the file; otherwise the header is rejected.
                    if(headEnd > 0 && headEnd < filedata.length){
                        byte[] header = {filedata[headEnd],filedata[headEnd+1],filedata[headEnd+2],
                                filedata[headEnd+3],filedata[headEnd+4],filedata[headEnd+5],
                                filedata[headEnd+6],filedata[headEnd+7]};
                        if(Arrays.equals(header, HEAD_END)){

                            startAddress = new ArrayList<byte[]>();
                            startHead = new int[(int) blockSize];
                            updateCount = new int[(int) blockSize];

                            for(int i=0;i<blockSize;i++){
                                startAddress.add(new byte[]{filedata[index],filedata[index+1],filedata[index+2]});
                                // Each entry's bytes 0–2 are the start address and bytes 3–5 the
                                // inclusive end address, so the chunk count is (end − start + 1) /
                                // 16. For example 0x000000 to 0x0000FF gives 16 chunks.
                                updateCount[i] = (Integer.parseInt(new StringBuilder().append(String.format("%02x", filedata[index+3])).append(String.format("%02x", filedata[index+4])).append(String.format("%02x", filedata[index+5])).toString(),16)
                                        - Integer.parseInt(new StringBuilder().append(String.format("%02x", filedata[index+0])).append(String.format("%02x", filedata[index+1])).append(String.format("%02x", filedata[index+2])).toString(),16) + 1) / 16;
                                startHead[i] = Integer.parseInt(new StringBuilder().append(String.format("%02x", filedata[index+0])).append(String.format("%02x", filedata[index+1])).append(String.format("%02x", filedata[index+2])).toString(),16) + headSize;
                                Log.i(TAG,"startAddress "+Utils.byteArray2String(new byte[]{filedata[index],filedata[index+1],filedata[index+2]})+" startHead "+startHead[i]+" updateCount "+updateCount[i]);
                                index = index +8;
                            }

                            int total = 0;
                            for(int i : updateCount){
                                total += i;
                            }
                            currentBlock = 0;
                            updateData = new byte[16];
                            // The maximum matches the OTA step count: 4 fixed steps (start plus
                            // three version replies), and per block one step per chunk plus the
                            // finish and the finish acknowledgement. That gives blockSize*2 +
                            // total + 4.
                            progress.setMax((int)(blockSize*2) + total + 4);
                        }else{
                            startupdateBtn.setEnabled(false);
                            errorTv.setText(R.string.error_no_header);
                        }
                    }else{
                        startupdateBtn.setEnabled(false);
                        errorTv.setText(R.string.error_no_header);
                    }
                }else{
                    errorTv.setText(R.string.error_device_file_incorrect);
                    startupdateBtn.setEnabled(false);
                }
            }
        }
    }

    private int currentBlock;
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        bleService = ((BleService.LocalBinder) service).getService();
        bleService.setServiceListener(this);
        if (!bleService.getBleManager().initialize(getActivity().getBaseContext())) {
            Log.i(TAG, "Unable to initialize Bluetooth");
        }else{
            bleService.getBleManager().connect(getActivity().getBaseContext(), deviceAddress);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Cleared so later code does not use a service that is no longer bound.
        bleService = null;
    }

    /**
     * Reads the whole file into an array sized from file.length(), looping because one read call
     * may return fewer bytes than requested. Returns null if opening or reading fails, and closes
     * the stream in every case.
     */
    private byte[] read(File file){
        Log.i(TAG,"File size: "+file.length());
        byte[] result = new byte[(int) file.length()];

        InputStream input = null;
        int totalBytesRead = 0;
        try {
            input = new BufferedInputStream(new FileInputStream(file));
            while(totalBytesRead < result.length){
                // Each call asks only for the bytes still missing, at the offset already filled,
                // so the chunks join without gaps.
                int bytesRemaining = result.length - totalBytesRead;
                int bytesRead = input.read(result, totalBytesRead, bytesRemaining);
                if (bytesRead > 0){
                    totalBytesRead = totalBytesRead + bytesRead;
                }
            }
            Log.i(TAG,"Num bytes read: " + totalBytesRead);
        }
        catch (FileNotFoundException ex) {
            Log.i(TAG,"File not found.");
            result = null;
        }
        catch (IOException ex) {
            Log.i(TAG,ex.toString());
            result = null;
        }
        finally {
            Log.i(TAG,"Closing input stream.");
            try {
                if (input != null)
                    input.close();
            }
            catch (FileNotFoundException ex) {
                Log.i(TAG,"File not found.");
            }
            catch (IOException ex) {
                Log.i(TAG,ex.toString());
            }
        }
        return result;
    }
}
