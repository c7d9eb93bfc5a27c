/*
 * Lists the device choices a user can pick while configuring: two device models, a review entry
 * shown only in register mode, and a buy entry. The list is built in reloadDevices into
 * DeviceItemList, which the adapter shares. Taps are dispatched on the chosen item's type: model
 * entries start the setup wizard with request code 4, and this screen finishes when that request
 * returns. The buy entry opens a web page, and the review entry either goes to registration or
 * simply closes.
 */
package com.lanratra.ibraceletplus.rtco;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.android.wizardpager.MainWizardActivity;

import java.util.ArrayList;
import java.util.List;

public class DeviceConfigureActivity extends Activity {

	private List<DeviceItem> DeviceItemList;
	private ListView deviceListView;
	private listDeviceViewAdapter deviceListAdapter = null;
	/**
	 * Comes from the "configure_mode" extra and defaults to "mode_none"; it decides whether the
	 * review entry is listed and where that entry leads.
	 */
	private String configure_device_mode;

	/**
	 * Renders DeviceItem rows from the same list object the activity fills, so refilling that list
	 * and calling notifyDataSetChanged updates the rows.
	 */
	class listDeviceViewAdapter extends BaseAdapter implements
			AdapterView.OnItemSelectedListener {
		private static final int DEVICE_NEARBY = 0;
		Context local_context;
		private int type;
		private List<DeviceItem> itemList;
		private LayoutInflater layoutInflater;
		int count = 0;

		float xDown = 0, yDown = 0, xUp = 0, yUp = 0;
		protected AnimationDrawable adCallBand;

		public listDeviceViewAdapter(Context context, List<DeviceItem> list) {
			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			local_context = context;
			itemList = list;
		}

		public int getCount() {
			return itemList.size();
		}

		/**
		 * Returns the position itself rather than the DeviceItem; the click handler reads the item
		 * from DeviceItemList by position.
		 */
		public Object getItem(int pos) {
			return pos;
		}

		public long getItemId(int pos) {
			return pos;
		}

		public View getView(int pos, View v, ViewGroup p) {
			
			DeviceItem item = itemList.get(pos);
			// A new row is inflated on every call and the recycled view v is not reused, so each
			// row shows a fresh logo, name and description.
			View view = layoutInflater.inflate(R.layout.device_listitem, null);
			ViewHolder viewHolder = new ViewHolder();

			view.setTag(viewHolder);
			viewHolder.name = (TextView) view.findViewById(R.id.ItemTitle);
			viewHolder.desc = (TextView) view.findViewById(R.id.ItemDate);

			ImageView ivLogo = (ImageView) view.findViewById(R.id.ivLogo);

			ivLogo.setImageResource(item.logoResId);
			
			ivLogo.setTag(viewHolder);

			viewHolder.name.setText(item.name);
			viewHolder.desc.setText(item.desc);
			
			return view;
		}

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

		}

		public void onNothingSelected(AdapterView<?> parent) {

		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		private class ViewHolder {
			TextView name;
			TextView desc;
			ImageView logo;
		}

	}

	private class DeviceItem {
		public int type;
		public String name;
		public String desc;
		public int logoResId;

		public DeviceItem(int type, String name, String desc, int logoResId) {
			this.type = type;
			this.name = name;
			this.desc = desc;
			this.logoResId = logoResId;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configure_device);

		// A missing extra becomes "mode_none", so the equals checks below never see null.
		configure_device_mode = getIntent().getStringExtra("configure_mode");
		if (configure_device_mode == null)
			configure_device_mode = "mode_none";


		DeviceItemList = new ArrayList<DeviceItem>();
		deviceListView = (ListView) findViewById(R.id.device_listView);

		// The adapter keeps this list reference, which is why the list must exist before init runs
		// reloadDevices.
		deviceListAdapter = new listDeviceViewAdapter(this, DeviceItemList);
		deviceListAdapter.setType(0);
		deviceListView.setAdapter(deviceListAdapter);
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				DeviceItem item = DeviceItemList.get(position);

				// The branch is chosen by the item's type constant, not its position, so the list
				// can gain or lose the review row without changing the behaviour.
				switch (item.type){
				case CommonAttributes.DEVICE_TYPE_BUY://buy
					Intent intent=new Intent();
		            // An ACTION_VIEW intent with a web address lets the system open it in whatever
		            // app handles web links.
		            intent.setAction("android.intent.action.VIEW");
		            Uri content_url = Uri.parse("http://m.jd.com");
		            intent.setData(content_url);
		            startActivity(intent);
					break;
				case CommonAttributes.DEVICE_TYPE_NONE:
					// In register mode the user goes to registration with the chosen type; in any
					// other mode this entry just closes the screen.
					if (configure_device_mode.equals("mode_register")) {
						Intent intent1 = new Intent(DeviceConfigureActivity.this,
								RegisterActivity.class);
						intent1.putExtra("deviceType", item.type);
						DeviceConfigureActivity.this.startActivityForResult(intent1, CommonAttributes.RESULT_REGISTER_USER);

						DeviceConfigureActivity.this.finish();
					} else {
						DeviceConfigureActivity.this.finish();
					}
					break;
				// Any other type, namely the two device models, opens the setup wizard with the
				// type and mode. Its request code 4 is the one onActivityResult reacts to.
				default:
					Intent intent1 = new Intent(DeviceConfigureActivity.this,
							MainWizardActivity.class);
					intent1.putExtra("deviceType", item.type);
					intent1.putExtra("configure_mode", configure_device_mode);
					DeviceConfigureActivity.this.startActivityForResult(intent1, 4);
					break;
				}
			}
		});

		init();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}
	
	

	private void init() {

		reloadDevices();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only request code 4 from the wizard is handled, and it finishes this screen whatever the
		// result code was.
		switch(requestCode){
		//after configured
		case 4:
			this.finish();
			break;
		}
		
	}

	/**
	 * Rebuilds the list from scratch in a fixed order: base, prime, review (register mode only),
	 * buy. In register mode that gives 4 rows, otherwise 3.
	 */
	private void reloadDevices() {
		DeviceItemList.clear();

		Resources res = getResources();

		DeviceItem val = new DeviceItem(CommonAttributes.DEVICE_TYPE_BASE,
				res.getString(R.string.device_base_name),
				res.getString(R.string.device_base_desc), R.drawable.device_base);
		DeviceItemList.add(val);

		val = new DeviceItem(CommonAttributes.DEVICE_TYPE_PRIME,
				res.getString(R.string.device_prime_name),
				res.getString(R.string.device_prime_desc), R.drawable.device_prime);
		DeviceItemList.add(val);

		if (configure_device_mode.equals("mode_register")){
			val = new DeviceItem(CommonAttributes.DEVICE_TYPE_NONE,
					res.getString(R.string.device_review_name),
					res.getString(R.string.device_review_desc),
					R.drawable.app_review
					);
			DeviceItemList.add(val);
		}
		
		val = new DeviceItem(CommonAttributes.DEVICE_TYPE_BUY,
				res.getString(R.string.device_buy_name),
				res.getString(R.string.device_buy_desc), R.drawable.device_buy);
		DeviceItemList.add(val);

		// Needed because the adapter reads the shared list directly, and without this call the
		// ListView would not show the new rows.
		deviceListAdapter.notifyDataSetChanged();
	}
}
