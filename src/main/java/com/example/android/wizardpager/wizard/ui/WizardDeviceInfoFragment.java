/*
 * Lets the user pick a nearby BLE band as one wizard step and records it as the current user's
 * bound device. When the view is created, the fragment drops the host activity's BLE link and
 * deletes the user's stored device row, so the page starts unbound. init then wires the scan, call
 * and disconnect buttons and registers a broadcast receiver that adds matching scan results to the
 * nearby list. Tapping a row or its connect icon moves that device into the one-entry connected
 * list, writes it into the wizard page and the local database, starts a background server update
 * and asks the activity to reconnect. Handler-driven loops animate the scan icon and the call
 * button while the scaning and calling flags are set.
 */
package com.example.android.wizardpager.wizard.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.android.wizardpager.wizard.model.WizardDeviceInfoPage;
import com.lanratra.ibraceletplus.rtco.BleDeviceItem;
import com.lanratra.ibraceletplus.rtco.BleDeviceItems;
import com.lanratra.ibraceletplus.rtco.BleFragmentActivity;
import com.lanratra.ibraceletplus.rtco.CommonAttributes;
import com.lanratra.ibraceletplus.rtco.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rtco.R;
import com.lanratra.ibraceletplus.rtco.theme.premier.PremierMainActivity;
import com.lanratra.ibraceletplus.rtco.utils.ComparatorBleDeviceItem;
import com.lanratra.ibraceletplus.rtco.utils.SysUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wizard page that scans for nearby BLE bands and binds the selected one to the current user.
 */
public class WizardDeviceInfoFragment extends Fragment {
	/**
	 * Log tag used by the server-update path and the state callbacks.
	 */
	private String TAG = "WizardDeviceInfoFragment";
    /**
     * Argument keys read in onCreate. A fragment built without ARG_TYPE gets 0 from getInt.
     */
    private static final String ARG_KEY = "device";
    private static final String ARG_TYPE = "type";
    
    
    /**
     * Message code that the scan animation thread sends to mHandler.
     */
    private static final int MSG_SCANING = 0;

	/**
	 * Compared against CommonAttributes.DEVICE_TYPE_BASE and DEVICE_TYPE_PRIME to choose the help
	 * text, the scan name filter and the subtype sent to the server and the database.
	 */
	private int mType = 0;
	
	ListView listView;
	
    /* scan ble devices list start*/
	
	TextView tvConnectedName;
	TextView tvConnectedAddress;
    LinearLayout llConnected;
	
	/**
	 * Source of nicknames for getConnectedListData, which skips the lookup while this is null.
	 */
	private BleDeviceItems items;
    /**
     * Holds zero or one entry, the bound device. Every code path that adds to it clears it first.
     */
    private List<BleDeviceItem> BleDeviceConnectedItemList;
    /**
     * Backing list shared by reference with nearbyListAdapter. The receiver fills it, it is sorted
     * with ComparatorBleDeviceItem, and it is cleared when a scan starts.
     */
    private List<BleDeviceItem> BleDeviceNearbyItemList;
	
	/**
	 * Host activity, set in onCreateView. Scan, disconnect, reconnect and command sends all go
	 * through it, so it must be set before init runs.
	 */
	private BleFragmentActivity mainActivity;
    private ImageView ivBleScan;
    private ImageView ivHelp;
    private ImageView btCallBand;
    private ImageView btDisconnect;
	private TextView tvConnectState;
	private TextView tvibraceletplus;
	
	/**
	 * Reassigned on each server update. Earlier threads are neither joined nor cancelled.
	 */
	private Thread updateUserInfoThread;
	
	private AlertDialog matchPasswordAlertDialog;
	
	
	/**
	 * Set in onAttach and cleared in onDetach. onCreate depends on it being set already.
	 */
	private PageFragmentCallbacks mCallbacks;
	private TextView mNameView;
	private TextView mEmailView;
	
    private String mKey;
    
	/**
	 * Wizard page model that receives the chosen device's name and address.
	 */
	private WizardDeviceInfoPage mPage;
	
	private Handler scanHandler;
	
	/**
	 * Scan icon animation thread. It is null while no thread runs, so scanDevices(true) starts at
	 * most one.
	 */
	private Thread mScanningThread;
	
	private listDeviceViewAdapter connectedListAdapter = null;
	private listDeviceViewAdapter nearbyListAdapter = null;
	/**
	 * scaning is read by the animation thread's loop. calling records whether a call request is
	 * active, so callBand sends one start or one stop per change of state.
	 */
	protected boolean scaning = false;
	protected boolean calling = false;
	/**
	 * Runs the 15-second abortSearchingBand timeout. Every path that stops scanning clears it.
	 */
	protected Handler scaningBandHandle = new Handler();

    /**
     * Builds the fragment with only the page key, so mType will be 0.
     */
    public static WizardDeviceInfoFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        WizardDeviceInfoFragment fragment = new WizardDeviceInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the fragment with the page key and the device category, passed as arguments so they
     * survive re-creation.
     */
    public static Fragment create(String key, int type) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        args.putInt(ARG_TYPE, type);
        
        WizardDeviceInfoFragment fragment = new WizardDeviceInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    public WizardDeviceInfoFragment() {
    }

    /**
     * Reads the arguments and looks up this fragment's page by key through the host's callbacks.
     * onAttach runs earlier in the lifecycle and sets mCallbacks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mKey = getArguments().getString(ARG_KEY);
        mType = getArguments().getInt(ARG_TYPE);
        mPage = (WizardDeviceInfoPage) mCallbacks.onGetPage(mKey);
    }

    /**
     * Inflates the page layout. When there is a host activity, it also disconnects and deletes the
     * user's stored device row, so each visit starts with no bound device.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_page_wizard_device_info, container, false);
        mainActivity =  (BleFragmentActivity)getActivity();
        // With no activity the view is null, and the fragment framework then skips onViewCreated,
        // so init does not run.
        if(mainActivity==null) rootView = null;
        else{
        	mainActivity.disconnect(true);
        	// Falls back to an empty user id when no "userid" running value is stored.
        	String uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
        	IBraceletplusSQLiteHelper.deleteDeviceInfoData(BleFragmentActivity.iBraceletplusHelper, uid, "");
        } 
        return rootView;
    }

    /**
     * Rejects any host that does not implement PageFragmentCallbacks, because onCreate needs it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        mCallbacks = (PageFragmentCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /**
     * Creates the lists and the nearby adapter before calling init. The receiver that init
     * registers writes into these lists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final View fragView = view;
		
        ivHelp = (ImageView) fragView.findViewById(R.id.ivHelp);
        ivHelp.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Only DEVICE_TYPE_PRIME gets the prime help text. Base and every other value show
				// the base text.
				switch(mType){
				case CommonAttributes.DEVICE_TYPE_BASE:
		            new AlertDialog.Builder(getActivity())
		            .setTitle(R.string.device_help_title_base)
		            .setMessage(R.string.device_help_desc_base)
		            .setPositiveButton(R.string.action_ok, null)
		            .show();
					break;
				case CommonAttributes.DEVICE_TYPE_PRIME:
		            new AlertDialog.Builder(getActivity())
		            .setTitle(R.string.device_help_title_prime)
		            .setMessage(R.string.device_help_desc_prime)
		            .setPositiveButton(R.string.action_ok, null)
		            .show();
					break;
				default:
		            new AlertDialog.Builder(getActivity())
		            .setTitle(R.string.device_help_title_base)
		            .setMessage(R.string.device_help_desc_base)
		            .setPositiveButton(R.string.action_ok, null)
		            .show();
					break;
				}
			}
		});
        
        // The lists are created anew on each view creation, so earlier scan results are dropped.
        BleDeviceConnectedItemList = new ArrayList<BleDeviceItem>();
        BleDeviceNearbyItemList = new ArrayList<BleDeviceItem>();
        ListView nearbyListView = (ListView)fragView.findViewById(R.id.nearby_device_listView);
        nearbyListAdapter = new listDeviceViewAdapter(mainActivity, BleDeviceNearbyItemList);
        nearbyListAdapter.setType(listDeviceViewAdapter.DEVICE_NEARBY);
        nearbyListView.setAdapter(nearbyListAdapter);
        // Row-click connect flow. The connect icon in listDeviceViewAdapter.getView repeats it
        // step for step, so a change to one must be made to both.
        nearbyListView.setOnItemClickListener(new OnItemClickListener() {
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            try {
	            	BleFragmentActivity mainActivity =  (BleFragmentActivity)getActivity();
	                if (mainActivity != null) {
	                	// Stops the call button animation loop before switching devices.
	                	searchingBandHandle.removeCallbacksAndMessages(null);
	                	
	                	BleDeviceItem connectItem =  null;
	            		// getView puts the ViewHolder on the row view, and its mac field carries
	            		// the chosen address.
	            		ViewHolder viewHolder = (ViewHolder) view.getTag();
	            		// stop scan 
	                    scanDevices(false);

	                    // Drops the current link before reconnecting. The disconnect button passes
	                    // true here instead of false.
	                    mainActivity.disconnect(false);
	            		String connectAddress = viewHolder.mac;
	            		
	            		// Get connected device to Nearby device list
            			if( BleDeviceConnectedItemList.size() == 1){
            				BleDeviceItem connectedItem =  BleDeviceConnectedItemList.get(0);
            				BleDeviceNearbyItemList.add(connectedItem);
            			}
	            		// remove from near by device list
	            		Iterator<BleDeviceItem> iter = BleDeviceNearbyItemList.iterator();
	            		while (iter.hasNext()) {
	            			BleDeviceItem item = iter.next();
	            			String itemAddress = item.getBleDeviceAddress();
	            			// Compares addresses ignoring case and stops at the first match.
	            			if (itemAddress.equalsIgnoreCase(connectAddress)) {
	            				connectItem = item;

	            				BleDeviceConnectedItemList.clear();
	            				BleDeviceConnectedItemList.add(connectItem);
	            				
	            				iter.remove();
			            		break;
	            			}
						}
	            		// connect device
	            		if( connectItem == null) Log.w("BLE service", "connect item is null");
	            		else{
		                	// notifyDataChanged lets the wizard see the new name and address.
		                	mPage.getData().putString(WizardDeviceInfoPage.DEVICE_NAME_DATA_KEY, connectItem.getBleDeviceName());
		                	mPage.getData().putString(WizardDeviceInfoPage.DEVICE_ADDRESS_DATA_KEY, connectItem.getBleDeviceAddress());
		                	mPage.notifyDataChanged();

		                	String uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
		                	// The server update runs on its own thread, while the database insert
		                	// that follows runs right away on this thread.
		                	switch(mType){
		                	case CommonAttributes.DEVICE_TYPE_BASE:
		                		// update base
		                		startUpdateInfoThread("base");
		                		IBraceletplusSQLiteHelper.insertDeviceInfoData(BleFragmentActivity.iBraceletplusHelper, uid, connectItem.getBleDeviceName(), connectItem.getBleDeviceAddress(), "base");
		                		break;
		                	case CommonAttributes.DEVICE_TYPE_PRIME:
		                		// update prime
		                		startUpdateInfoThread("prime");
		                		IBraceletplusSQLiteHelper.insertDeviceInfoData(BleFragmentActivity.iBraceletplusHelper, uid, connectItem.getBleDeviceName(), connectItem.getBleDeviceAddress(), "prime");
		                		break;
		                	default:
		                		// unknown type is treated as base
		                		startUpdateInfoThread("base");
		                		IBraceletplusSQLiteHelper.insertDeviceInfoData(BleFragmentActivity.iBraceletplusHelper, uid, connectItem.getBleDeviceName(), connectItem.getBleDeviceAddress(), "base");
		                		break;
		                	}

		                	// Stops any active call (a stop is sent only if calling is true)
		                	// before reconnecting to the chosen address.
		                	callBand(false);
		                	mainActivity.reconnectBleDevice(connectItem.getBleDeviceAddress());
		                	// update ListViews
		                	nearbyListAdapter.notifyDataSetChanged();

		                	if(llConnected != null){
			        	     	llConnected.setVisibility(View.VISIBLE);
			        	     	
			        	     	tvConnectedName.setText(connectItem.getBleDeviceName());
			    	        	tvConnectedAddress.setText(connectItem.getBleDeviceAddress());
		                	}                	
	            		}
	                }
	            } catch (Exception e) {
	            	e.printStackTrace();
	            	Log.e("BLE service", "ble connect ble device: excption");
	            }
	        }
	    });

        init(fragView);
    }
    
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
    }
    
    /**
     * Unregisters the receiver that init registers on every view creation, so the two stay paired.
     */
    @Override
    public void onDestroyView(){
    	mainActivity.unregisterReceiver(receiver);
    	super.onDestroyView();
    }
    
    /**
     * Stops scanning and any active call as the fragment goes away. Both calls use ivBleScan and
     * btCallBand, which init sets.
     */
    @Override
    public void onDestroy(){
    	scanDevices(false);
    	callBand(false);
    	super.onDestroy();
    }
    
    /**
     * Runs updateUserInfo off the main thread and hands the response text to updateUserInfoHandler
     * under the "result" key.
     */
    class updateUserInfoRunnable implements Runnable{
    	String gearSubType;
    	updateUserInfoRunnable(String gearSubType){
    		this.gearSubType = gearSubType;
    	}
    	
    	@Override
        public void run() {
        	String result = updateUserInfo(gearSubType);
        	
        	Message msg = new Message();
        	Bundle data = new Bundle();
        	data.putString("result", result);
        	msg.setData(data);
        	updateUserInfoHandler.sendMessage(msg);
        }
    }
    
    /**
     * Skips the update when the stored passport value is empty. Otherwise it starts a new thread
     * on every call.
     */
    protected void startUpdateInfoThread(String gearSubType) {
    	String passport = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "", "");
    	if(passport.length() == 0) return;
    	
    	updateUserInfoThread = new Thread(new updateUserInfoRunnable(gearSubType));
    	updateUserInfoThread.start();
	}
    
    /**
     * Builds a JSON request with action_cmd, seq_id, version and a body holding tid, uid, vid,
     * gear_type and gear_subtype. It POSTs the request on the calling thread and returns the
     * response body. It blocks on the network, which is why it runs only on a worker thread.
     */
    private String updateUserInfo(String gearSubType){
    	String url = "https://api.vendor.example/ronaldo-member";
      	HttpPost request = new HttpPost(url);
      	JSONObject param = new JSONObject();
      	try{
      		param.put("action_cmd", "user_update");
      		// seq_id is the current time in milliseconds, sent as a decimal string.
      		param.put("seq_id", String.valueOf(System.currentTimeMillis()));
      		param.put("version", SysUtils.getApiVersion());
      		
      		JSONObject bodyInfo = new JSONObject();
      		String passport = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "", "");
      		bodyInfo.put("tid", passport);
      		String uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
      		bodyInfo.put("uid", uid);
      		bodyInfo.put("vid", SysUtils.getVID());
      		bodyInfo.put("gear_type", "001");
      		bodyInfo.put("gear_subtype", gearSubType);
      		
      		param.put("body", bodyInfo);
      		Log.i(TAG, "updateUserInfo request, gear_subtype:"+gearSubType);
      		StringEntity se = new StringEntity(param.toString());
      		request.setEntity(se);
      		HttpResponse httpResponse = new DefaultHttpClient().execute(request);      		
      		// Returns the whole response body as text. updateUserInfoHandler parses it.
      		return EntityUtils.toString(httpResponse.getEntity()); 			

		} catch (UnsupportedEncodingException e) {
		    e.printStackTrace();

		} catch (ClientProtocolException e) {
		    e.printStackTrace();

		} catch (IOException e) {
		    e.printStackTrace();

		} catch (JSONException e) {
			e.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();			
		} 
    	// An empty string signals that any of the caught exceptions occurred.
    	return "";
    }
    
    /**
     * Handles the server reply. For an empty or non-JSON result, the JSONObject constructor throws
     * and the catch only logs it.
     */
    Handler updateUserInfoHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			String result = msg.getData().getString("result");
			Log.i(TAG, "result:"+result);
			
			JSONObject resultObj;
			try {
				resultObj = new JSONObject(result);
				// The cast needs error_code to be a JSON string such as "200". Any other form ends
				// in the generic catch.
				int errorCode = Integer.valueOf((String)resultObj.get("error_code"));
				Log.w(TAG, "update gear sub type result : "+errorCode);
				// A code of 200 needs no action. Every other code hands the whole reply to the
				// activity's process_authflag.
				switch(errorCode){
				case 200:
					break;
				default:
					mainActivity.process_authflag(resultObj);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch(Exception e){
				e.printStackTrace();
			}
		}    	
    };
    
/* scan ble devices */
	private void scanDevices(boolean runScaning) {
		// Starting tells the activity to scan, empties the nearby list and starts the animation
		// thread if none is running. Stopping clears the flag, interrupts the thread, cancels the
		// timeout and resets the icon.
		mainActivity.scanLeDevice(runScaning);
		
		if (runScaning) {
			BleDeviceNearbyItemList.clear();
			nearbyListAdapter.notifyDataSetChanged();
			scaning = true;
  			
			// The null check keeps a second start from spawning a second animation thread.
			if(mScanningThread == null){
  				mScanningThread = new Thread(scaningBand);
  		    	mScanningThread.start();
  			}
		} else {
			scaning = false;
			
			if( mScanningThread != null){
				// The interrupt wakes the thread from its sleep. The loop then sees scaning false
				// and ends.
				mScanningThread.interrupt();
				mScanningThread = null;
			}
			scaningBandHandle.removeCallbacksAndMessages(null);
  		    // clean searching motion
  		    ivBleScan.setImageResource(R.drawable.ble_searching_1);
		}			  			
	}
   
	/**
	 * Applies an animation frame on the main thread. msg.obj is an index into
	 * scaning_band_icon_set.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_SCANING:
				int imgId = (Integer) msg.obj;
				ivBleScan.setImageResource(scaning_band_icon_set[imgId]);
				break;
			}
		};
	};
	
	private int[] scaning_band_icon_set = { R.drawable.ble_searching_1, R.drawable.ble_searching_2, R.drawable.ble_searching_3, R.drawable.ble_searching_4};
	/**
	 * Sends the next frame index every 300 ms while scaning is true, and wraps after the last
	 * frame: 0, 1, 2, 3, 0. The counter lives in this single Runnable instance, so a later scan
	 * resumes from the last frame shown.
	 */
	Runnable scaningBand = new Runnable(){
		private int i = 0;
		@Override
		public void run() {
			while(scaning){
				mHandler.obtainMessage(MSG_SCANING, Integer.valueOf(i)).sendToTarget();
				// Example: with four frames, i = 3 fails 3 < 3 and resets to 0, while i = 1
				// becomes 2.
				i = i<scaning_band_icon_set.length-1?i + 1:0;
    			try {
					Thread.sleep(300L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	private int[] searching_band_icon_set = { R.drawable.searchband, R.drawable.searchband01, R.drawable.searchband02, R.drawable.searchband03};
	private AnimationDrawable adCallBand;
	private Handler searchingBandHandle = new Handler() ;
	/**
	 * Runs on searchingBandHandle, shows the next call-button frame and reposts itself every 200
	 * ms. It stops only when that handler's callbacks are removed.
	 */
	Runnable searchingBand = new Runnable(){
		private int i = 0;
		@Override
		public void run() {
			btCallBand.setImageResource(searching_band_icon_set[i]);
			i = i<searching_band_icon_set.length-1?i + 1:0;
			searchingBandHandle.postDelayed(this, 200L);
		}
	};    

	@SuppressLint("HandlerLeak")
	Runnable abortSearchingBand = new Runnable(){
		@SuppressWarnings("unused")
		private int i = 0;
		@Override
		public void run() {
			scanDevices(false);
		}
	};

	/**
	 * Builds a four-byte request and sends it only on a change of state. The start bytes go out
	 * when calling is false and bCall is true, and the stop bytes when calling is true and bCall
	 * is false. The other two cases do nothing, so repeated stop calls send nothing.
	 */
	private void callBand(boolean bCall){
		byte[] params = new byte[4];
		params[0] = -13;
		params[1] = 1;
		params[2] = 1;
		
		if(calling == false){
			if(bCall){
				params[2] = 1;
		  		params[3] = 1;
				calling = true;
		    	
		  	  // Starts the call button animation 200 ms after the start request is queued.
		  	  searchingBandHandle.postDelayed(searchingBand, 200L);

		  	  mainActivity.sendBleReq(params);
			}
		} else {
			if( !bCall){
		  		params[2] = (byte) 0xa1;
		  		params[3] = (byte) 0xa1;
				calling = false;
		  	    
		    	// Removes the animation loop and any other pending callbacks on that handler, then
		    	// shows the idle icon.
		    	searchingBandHandle.removeCallbacksAndMessages(null);
	  	    	
		  	  btCallBand.setImageResource(R.drawable.searchband);
		  		
		  	  mainActivity.sendBleReq(params);
			}
		}
	}
	
	@SuppressLint("InflateParams")
	class listDeviceViewAdapter extends BaseAdapter implements OnItemSelectedListener {
		private static final int DEVICE_NEARBY = 0;
		private static final int DEVICE_CONNECTED = 1;
		
		protected AnimationDrawable adCallBand;
		int count =0;
		Context local_context;
		
		float xDown=0;
		float yDown=0;
		float xUp=0;
		float yUp=0;
		
		private LayoutInflater layoutInflater;
		private int type;
		private List<BleDeviceItem> itemList;
	    
		public listDeviceViewAdapter(Context context, List<BleDeviceItem> list) {
	        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	        local_context = context;
	        itemList = list;
	    }
	    
		@Override
		public int getCount() {
			return itemList.size();
		}
	 
	    @Override
		public Object getItem(int pos) {
	    	return pos;
	    }
	 
	    @Override
		public long getItemId(int pos) {
	    	return pos;
	    }
	 
	    /**
	     * Inflates a new row on every call and ignores the recycled view. The same ViewHolder is
	     * attached to the row and to its connect icon, so both click paths can read mac.
	     */
	    @Override
		public View getView(int pos, View v, ViewGroup p) {
	    	BleDeviceItem item = itemList.get(pos);
	    	
	    	View view = layoutInflater.inflate(R.layout.fragment_device_listitem_text, null);
	        ViewHolder viewHolder = new ViewHolder();
	        view.setTag(viewHolder);
	        viewHolder.name = (TextView) view.findViewById(R.id.ItemTitle);
	        viewHolder.address = (TextView) view.findViewById(R.id.ItemDate);
	        viewHolder.rssi = (TextView) view.findViewById(R.id.ItemRssi);
	        viewHolder.signal = (ImageView) view.findViewById(R.id.ivSignal);
	        
	        
	        ImageView ivConnect =(ImageView) view.findViewById(R.id.btConnect);
	        ivConnect.setTag(viewHolder);
	        // Connect icon handler. It repeats the row-click flow in onViewCreated, with v being
	        // the icon.
	        ivConnect.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
		            try {
		            	BleFragmentActivity mainActivity =  (BleFragmentActivity)getActivity();
		                if (mainActivity != null) {
		                	searchingBandHandle.removeCallbacksAndMessages(null);
		                	
		                	BleDeviceItem connectItem =  null;
		            		ViewHolder viewHolder = (ViewHolder) v.getTag();
		            		// stop scan 
		                    scanDevices(false);

		                    mainActivity.disconnect(false);
		            		String connectAddress = viewHolder.mac;
		            		
		            		// Get connected device to Nearby device list
	            			if( BleDeviceConnectedItemList.size() == 1){
	            				BleDeviceItem connectedItem =  BleDeviceConnectedItemList.get(0);
	            				BleDeviceNearbyItemList.add(connectedItem);
	            			}
		            		// remove from near by device list
		            		Iterator<BleDeviceItem> iter = BleDeviceNearbyItemList.iterator();
		            		while (iter.hasNext()) {
		            			BleDeviceItem item = iter.next();
		            			String itemAddress = item.getBleDeviceAddress();
		            			if (itemAddress.equalsIgnoreCase(connectAddress)) {
		            				connectItem = item;

		            				BleDeviceConnectedItemList.clear();
		            				BleDeviceConnectedItemList.add(connectItem);
		            				
		            				iter.remove();
				            		break;
		            			}
							}
		            		// connect device
		            		if( connectItem == null) Log.w("BLE service", "connect item is null");
		            		else{
			                	mPage.getData().putString(WizardDeviceInfoPage.DEVICE_NAME_DATA_KEY, connectItem.getBleDeviceName());
			                	mPage.getData().putString(WizardDeviceInfoPage.DEVICE_ADDRESS_DATA_KEY, connectItem.getBleDeviceAddress());
			                	mPage.notifyDataChanged();

			                	String uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
			                	switch(mType){
			                	case CommonAttributes.DEVICE_TYPE_BASE:
			                		// update base
			                		startUpdateInfoThread("base");
			                		IBraceletplusSQLiteHelper.insertDeviceInfoData(BleFragmentActivity.iBraceletplusHelper, uid, connectItem.getBleDeviceName(), connectItem.getBleDeviceAddress(), "base");
			                		break;
			                	case CommonAttributes.DEVICE_TYPE_PRIME:
			                		// update prime
			                		startUpdateInfoThread("prime");
			                		IBraceletplusSQLiteHelper.insertDeviceInfoData(BleFragmentActivity.iBraceletplusHelper, uid, connectItem.getBleDeviceName(), connectItem.getBleDeviceAddress(), "prime");
			                		break;
			                	default:
			                		// unknown type is treated as base
			                		startUpdateInfoThread("base");
			                		IBraceletplusSQLiteHelper.insertDeviceInfoData(BleFragmentActivity.iBraceletplusHelper, uid, connectItem.getBleDeviceName(), connectItem.getBleDeviceAddress(), "base");
			                		break;
			                	}
		                	
			                	callBand(false);
			                	mainActivity.reconnectBleDevice(connectItem.getBleDeviceAddress());
			                	// update ListViews
			                	nearbyListAdapter.notifyDataSetChanged();

			                	if(llConnected != null){
				        	     	llConnected.setVisibility(View.VISIBLE);
				        	     	
				        	     	tvConnectedName.setText(connectItem.getBleDeviceName());
				    	        	tvConnectedAddress.setText(connectItem.getBleDeviceAddress());
			                	}
		            		}
		                }
		            } catch (Exception e) {
		            	e.printStackTrace();
		            	Log.e("BLE service", "ble connect ble device: excption");
		            }
				}
			});
	 
	        viewHolder.name.setText(item.getBleDeviceName());
	        viewHolder.address.setText(item.getBleDeviceAddress());
	        
	        // Maps RSSI to signal bars: above -50 gives four bars, -64 to -50 three, -79 to -65
	        // two, -94 to -80 one, and -95 or lower none. Example: -72 fails > -65 but passes >
	        // -80, so it shows icon_signal2.
	        int rssi = item.getRssi();
	        viewHolder.rssi.setText(""+rssi);
	        int signalImg = 0;
	        if(rssi>-50)		signalImg = R.drawable.icon_signal4;
	        else if(rssi>-65)	signalImg = R.drawable.icon_signal3;
	        else if(rssi>-80)	signalImg = R.drawable.icon_signal2;
	        else if(rssi>-95)	signalImg = R.drawable.icon_signal1;
	        else signalImg = R.drawable.icon_signal0;
	        viewHolder.signal.setImageResource(signalImg);
	        
	        // The click handlers use this address to find the device in the nearby list.
	        viewHolder.mac = item.getBleDeviceAddress();
	 
	        return view;
	    } 
	    		
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			
		}
	
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}
		
	}

	/**
	 * Per-row view references plus the device address used by the connect handlers.
	 */
	private class ViewHolder {
	    TextView name;
	    TextView address;
	    TextView rssi;
	    ImageView signal;
	    String mac;
	}	

/* scan ble devices list end*/	

/* BLE API start*/
	private void init(View v){
		scanHandler = new Handler();
		
	    tvConnectState = (TextView) v.findViewById(R.id.tvConnectState);
	    tvibraceletplus = (TextView) v.findViewById(R.id.tvibraceletplus);
	    ivBleScan = (ImageView) v.findViewById(R.id.ivBleScan);
	    ivBleScan.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Starting empties the list, sets the flag and posts the 15-second timeout.
				// Stopping cancels the timeout and resets the icon. In both cases scanDevices then
				// applies the new flag value.
				if(!scaning){			
		    		BleDeviceNearbyItemList.clear();
		  			nearbyListAdapter.notifyDataSetChanged();
		  			scaning = true;
		  			scaningBandHandle.postDelayed(abortSearchingBand, 15000);	    		
				} else {
					scaning = false;
					scaningBandHandle.removeCallbacksAndMessages(null);
		    		// clean searching motion
		    		ivBleScan.setImageResource(R.drawable.ble_searching_1);
				}
		    	scanDevices(scaning);
			}
		});
	    
	    llConnected = (LinearLayout) v.findViewById(R.id.llConnected);
	    
	    tvConnectedName = (TextView) v.findViewById(R.id.tvConnectedName);
	    tvConnectedAddress = (TextView) v.findViewById(R.id.tvConnectedMac);

	    btCallBand = (ImageView) v.findViewById(R.id.btCallBand);
	    btDisconnect = (ImageView) v.findViewById(R.id.btDisconnect);
		
	    btCallBand.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Toggles between sending the start and the stop call request.
				callBand(!calling);
			}
	    });

	    btDisconnect.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// Unbinds in this order: stop the animation, drop the link, clear the connected
				// entry and the database row, hide the header, clear the activity's device info,
				// then stop any call.
				searchingBandHandle.removeCallbacksAndMessages(null);
				
		    	mainActivity.disconnect(true);
		    	BleDeviceConnectedItemList.clear();
		    	
        		String uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
            	IBraceletplusSQLiteHelper.deleteDeviceInfoData(BleFragmentActivity.iBraceletplusHelper, uid, "");

        	    llConnected.setVisibility(View.INVISIBLE);
        	    
        	    mainActivity.setDeviceInfo("", "");
        	    
        	    callBand(false);
        	
			}
	    	
	    });
	    
	    // Shows the stored bound device, if one exists, in the connected header.
	    getConnectedListData();

	    // The stored state is a string. "0" is used when none is stored.
	    int state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "cur_ble_state", String.valueOf(0)));
	    onNotifyBleState(state);
	    
    	// The receiver is registered on the activity rather than on this fragment, which is why
    	// onDestroyView unregisters it explicitly.
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction("RTCO.BLESTATECHANGED_BROADCAST");
    	intentFilter.addAction("RTCO.SCANDEVICEDATA_BROADCAST");    	
    	intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_STACK_ERROR");
    	intentFilter.addAction("RTCO.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT");
    	intentFilter.addAction("RTCO.ACTION_NOTIFY_AUTH_DEVICE");
    	intentFilter.addAction("RTCO.ACTION_NOTIFY_UPDATED_BINDED_DEVICE");
	    mainActivity.registerReceiver(receiver, intentFilter);
	}
	
    /**
     * Dispatches BLE broadcasts by action: state changes, scan results, stack errors, auth results
     * and binding updates. The scan-timeout action is registered but not handled here.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {         	
        	String action = intent.getAction();
        	
        	if( action.equals("RTCO.BLESTATECHANGED_BROADCAST")){
        		int state = intent.getIntExtra("state", 0);
        		onNotifyBleState(state);
        	} else if( action.equals("RTCO.SCANDEVICEDATA_BROADCAST")){
        		String name = intent.getStringExtra("device_name");
        		if( name != null){
        			name = name.trim();
        			switch(mType){
        			case CommonAttributes.DEVICE_TYPE_BASE:
        				// base or fitband
            			if( name.equalsIgnoreCase("fitband") || name.equalsIgnoreCase("base") ){
            			}
            			else{
            				return;
            			}
        				break;
        			case CommonAttributes.DEVICE_TYPE_PRIME:
        				// prime
            			if( name.equalsIgnoreCase("prime") ){
            				
            			}
            			else{
            				return;
            			}
        				break;
        			default:
        				return;
        			}
        			
        			
        			// A known address, whether nearby or connected, only gets its RSSI updated.
        			// That change appears at the next refresh, because only a new address triggers
        			// a sort and notifyDataSetChanged.
        			String address = intent.getStringExtra("device_mac_address");
        			int rssi = intent.getIntExtra("device_rssi", 0);
        			
        			boolean bExist = false;
        			Iterator<BleDeviceItem> iter = BleDeviceNearbyItemList.iterator();
            		while (iter.hasNext()) {
            			BleDeviceItem item = iter.next();
            			String itemAddress = item.getBleDeviceAddress();
            			if (itemAddress.equalsIgnoreCase(address)) {
            				bExist = true;
            				item.setRssi(rssi);
		            		break;
            			}
					}
            		iter = BleDeviceConnectedItemList.iterator();
            		while (iter.hasNext()) {
            			BleDeviceItem item = iter.next();
            			String itemAddress = item.getBleDeviceAddress();
            			if (itemAddress.equalsIgnoreCase(address)) {
            				bExist = true;
            				item.setRssi(rssi);
		            		break;
            			}
					}
            		if(!bExist){
	        			// New scan entries carry only name, address and RSSI. The other
	        			// constructor fields are empty strings.
	        			BleDeviceItem item = new BleDeviceItem(name, address, "", "", rssi, "");
	        			BleDeviceNearbyItemList.add(item);
	            		Collections.sort(BleDeviceNearbyItemList, new ComparatorBleDeviceItem());
	      			  	nearbyListAdapter.notifyDataSetChanged();
	            	}
        		}
        		
        	} else if( action.equals("com.example.bluetooth.le.ACTION_GATT_STACK_ERROR")){
        		// A stack error only changes the status text and leaves lists and flags as they
        		// are.
        		String stateText = mainActivity.getResources().getString(R.string.state_ble_stack_error);
        		tvConnectState.setText(stateText);

        	} else if (action.equals("RTCO.ACTION_NOTIFY_AUTH_DEVICE")) {
				// A missing error_code counts as 200.
				int error_code	= intent.getIntExtra("error_code", 200);
				onNotifyAuthDevice(error_code);
				
        	} else if (action.equals("RTCO.ACTION_NOTIFY_UPDATED_BINDED_DEVICE")) {
        		onNotifyUpdatedBindedDevice();
        	}

        }

    };
    
    
    /**
     * Both message codes refresh the connected-list adapter.
     */
    private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{			
    		    case 0: // update connected device list
    		    		connectedListAdapter.notifyDataSetChanged();
    	    			break;
    		    case 1:
    		    	connectedListAdapter.notifyDataSetChanged();
    	    			break;
			}
		}
	};
	
	/**
	 * Empty hook for authentication results.
	 */
	protected void onNotifyAuthDevice(int error_code) {
	}
	
	/**
	 * Reloads the bound device from the database after the activity reports a binding change.
	 */
	protected void onNotifyUpdatedBindedDevice(){
		Log.i(TAG, "onNotifyUpdatedBindedDevice");
		getConnectedListData();
	}
	/**
	 * Maps a BLE state to status text and to the call button's icon and clickability.
	 * Disconnected, connecting and failed states stop any active call. An unrecognized state hides
	 * the connected header and keeps the disconnected text.
	 */
	public void onNotifyBleState(int state){
		String stateText = "";
		Resources res = mainActivity.getResources();
	    
	    // This is the text shown for any state the switch does not list.
	    stateText = res.getString(R.string.state_disconnected);
	    
	    switch(state){
	    case CommonAttributes.ble_disconnected: // disconnected
		    callBand(false);
			searchingBandHandle.removeCallbacksAndMessages(null);
			
	    	stateText = res.getString(R.string.state_disconnected);
	    	btCallBand.setImageResource(R.drawable.searchband_disable);
	    	btCallBand.setClickable(false);
	    	break;
	    case CommonAttributes.ble_connecting: // connecting
	    	callBand(false);
	    	stateText = res.getString(R.string.state_connecting);
	    	btCallBand.setImageResource(R.drawable.searchband_disable);
	    	btCallBand.setClickable(false);
	    	break;
	    case CommonAttributes.ble_connected: // connected
	    	stateText = res.getString(R.string.state_connected);
	    	btCallBand.setImageResource(R.drawable.searchband);
	    	btCallBand.setClickable(true);
	    	break;
	    case CommonAttributes.ble_connected_completed: // connection completed
	    	stateText = res.getString(R.string.state_connected_completed);
	    	btCallBand.setImageResource(R.drawable.searchband);
	    	btCallBand.setClickable(true);
	    	break;
	    case CommonAttributes.ble_connected_failed: // connection failed
	    	callBand(false);
	    	stateText = res.getString(R.string.state_connected_failed);
	    	btCallBand.setImageResource(R.drawable.searchband);
	    	btCallBand.setClickable(true);
	    	break;
	    case CommonAttributes.ble_send_data_failed: // sending data failed
	    	stateText = res.getString(R.string.state_send_data_failed);
	    	btCallBand.setImageResource(R.drawable.searchband);
	    	btCallBand.setClickable(true);
	    	break;
	    default:
	    	llConnected.setVisibility(View.INVISIBLE);
	    	break;
	    }	
	    tvConnectState.setText(stateText);
	}
	
	/**
	 * Rebuilds the connected list from the database row for the current user. It shows a nickname
	 * instead of the device name when items holds a match. It returns true only when a stored
	 * address was found. Any exception is logged and leaves the result false.
	 */
	public boolean getConnectedListData(){
		boolean bRet = false;
		try {
	        Log.i(TAG, "getConnectedListData");
    		
    		BleDeviceConnectedItemList.clear();
        	String uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
    		// This lookup goes through PremierMainActivity's helper, while the user id comes
    		// through BleFragmentActivity's helper.
    		BleDeviceItem infoItem =  IBraceletplusSQLiteHelper.getBleDeviceInfo(PremierMainActivity.iBraceletplusHelper, uid);
        	if( infoItem.getBleDeviceAddress() != null ){
        		String nickname = "";
        		String deviceName = infoItem.getBleDeviceName();
        		String deviceAddress = infoItem.getBleDeviceAddress();
        			
        		if( items != null ){
        			HashMap<Integer, BleDeviceItem> hmapItems = items.getAllItems();
        			Iterator<Map.Entry<Integer,BleDeviceItem>> iterBinded = hmapItems.entrySet().iterator();
        			while( iterBinded.hasNext() ){
        				Map.Entry<Integer,BleDeviceItem> entry = iterBinded.next();
                        BleDeviceItem val = entry.getValue();
                        
                        // The first entry whose address matches, ignoring case, supplies the
                        // nickname.
                        if( val.getBleDeviceAddress().equalsIgnoreCase(deviceAddress) ){
                        	nickname = val.getNickname();
                        	break;
                        }
        			}
        		}
        
        		// An empty nickname keeps the stored device name.
        		if( nickname.length() > 0){
        			infoItem.setBleDeviceName(nickname);
        			deviceName = nickname;
        		}
        		BleDeviceConnectedItemList.add(infoItem);
        	    if(llConnected != null){
	        	     llConnected.setVisibility(View.VISIBLE);
	        	     tvConnectedName.setText(deviceName);
	        	     tvConnectedAddress.setText(deviceAddress);	                	
        	    }
        	    
        	    bRet = true;
        	}
        	else{
          		if(llConnected != null){
        	     	llConnected.setVisibility(View.INVISIBLE);
        	     	bRet = false;
          		}
        	}
		} catch(Exception e){
			e.printStackTrace();
		}
		return bRet;
	}
}
