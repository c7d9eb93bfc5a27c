/*
 * Shows a five-row dashboard list and routes row taps to a sync or a detail screen. The list is
 * rebuilt on every resume and on each of six app broadcasts. The fragment owns the
 * OperationCmdItem list and the adapter holds the same instance, so initOprCmdList clears and
 * refills it in place and then notifies the adapter. The adapter reads the database only when it
 * draws a row: the band row from device_info and running_data, sport rows from the day view, and
 * the sleep row from raw records bucketed into 10-minute slots. The receiver registered in
 * onCreate is unregistered in onDestroy.
 */
package com.lanratra.ibraceletplus.rtco.theme.premier;

import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.rtco.BleDeviceItem;
import com.lanratra.ibraceletplus.rtco.BleFragmentActivity;
import com.lanratra.ibraceletplus.rtco.CommonAttributes;
import com.lanratra.ibraceletplus.rtco.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rtco.OperationCmdItem;
import com.lanratra.ibraceletplus.rtco.R;
import com.lanratra.ibraceletplus.rtco.SyncDataActivity;
import com.lanratra.ibraceletplus.rtco.utils.SleepItem;
import com.lanratra.ibraceletplus.rtco.utils.SportHistoryItem;
import com.lanratra.ibraceletplus.rtco.widget.DrawCG;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The digital panel (dashboard): one row each for the band, today's steps, distance and calories
 * against the goals, and last night's sleep. A row opens its detail page; the band row syncs the band.
 */
public class PremierMainFragment extends ListFragment {
	/**
	 * The adapter keeps this same list instance, so it must be changed in place; assigning a new
	 * list would leave the adapter showing the old one.
	 */
	private List<OperationCmdItem> mOprCmdList = new ArrayList<OperationCmdItem>();
	private listOprCmdViewAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAdapter = new listOprCmdViewAdapter(getActivity(), mOprCmdList);
		setListAdapter(mAdapter);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("RTCO.ACTION_NOTIFY_RELOAD_DATA");
		intentFilter.addAction("RTCO.BLESTATECHANGED_BROADCAST");
		intentFilter.addAction("RTCO.BATTERYDATA_BROADCAST");
		intentFilter.addAction("RTCO.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH");
		intentFilter.addAction("RTCO.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL");
		intentFilter.addAction("RTCO.ACTION_NOTIFY_BLE_SYNC_DATA_ERROR");
		// Registered from onCreate to onDestroy rather than resume to pause, so rows keep
		// refreshing while the fragment is not in front.
		getActivity().registerReceiver(receiver, intentFilter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// goals, profile or today's date may have changed while another page was shown
		initOprCmdList();
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the state change carries a value the adapter stores; a missing "state" extra
			// means 0, disconnected. All other actions only trigger a rebuild, because battery,
			// sync results and goals are read back from the database when rows redraw.
			if (intent.getAction().equals("RTCO.BLESTATECHANGED_BROADCAST"))
				mAdapter.setBleState(intent.getIntExtra("state", 0));
			initOprCmdList();
		}
	};

	private void initOprCmdList() {
		// Today is taken at each rebuild, so the first rebuild after midnight switches every row
		// to the new day.
		String theDay = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

		mOprCmdList.clear();
		mOprCmdList.add(new OperationCmdItem(R.layout.digital_cmd_device_listitem, CommonAttributes.cmd_device, theDay));
		mOprCmdList.add(new OperationCmdItem(R.layout.digital_cmd_walk_listitem, CommonAttributes.cmd_walk, theDay));
		mOprCmdList.add(new OperationCmdItem(R.layout.digital_cmd_distance_listitem, CommonAttributes.cmd_distance, theDay));
		mOprCmdList.add(new OperationCmdItem(R.layout.digital_cmd_calorie_listitem, CommonAttributes.cmd_calorie, theDay));
		mOprCmdList.add(new OperationCmdItem(R.layout.digital_cmd_sleep_listitem, CommonAttributes.cmd_sleep, theDay));
		// Notifying makes getView run again for each row, and that is where the data is actually
		// read.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		BleFragmentActivity activity = (BleFragmentActivity) getActivity();
		// Rows are always the five items in the fixed order initOprCmdList adds them, so the
		// position indexes the list directly.
		OperationCmdItem item = mOprCmdList.get(position);

		switch (item.getOprCmd()) {
		case CommonAttributes.cmd_device: {
			// sync only a bound band
			String uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
			// A tap opens the sync screen and then starts a manual sync, but only when a band is
			// bound; otherwise it does nothing.
			if (IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper, uid).getBleDeviceAddress() != null) {
				startActivity(new Intent(activity, SyncDataActivity.class));
				activity.syncHistoryDataManual(true);
			}
		}
		break;

		case CommonAttributes.cmd_walk:
		case CommonAttributes.cmd_distance:
		case CommonAttributes.cmd_calorie: {
			Intent intent = new Intent(activity, WalkDetailActivity.class);
			// Walk, distance and calorie share one detail activity, which tells them apart by the
			// oprCmd extra.
			intent.putExtra("oprCmd", item.getOprCmd());
			startActivity(intent);
		}
		break;

		case CommonAttributes.cmd_sleep: {
			Intent intent = new Intent(activity, SleepDetailActivity.class);
			intent.putExtra("oprCmd", item.getOprCmd());
			// The row's day is passed so that the detail screen opens on the same night this row
			// shows.
			intent.putExtra("date", item.getTheDay());
			startActivity(intent);
		}
		break;
		}
	}

	/**
	 * Rows over a list of OperationCmdItems, each inflated from its own layout and filled for its
	 * oprCmd and day (yyyy-MM-dd). Reads the shared BleFragmentActivity.iBraceletplusHelper.
	 */
	public static class listOprCmdViewAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater layoutInflater;
		private List<OperationCmdItem> mList;
		private int mBleState;

		public listOprCmdViewAdapter(Context context, List<OperationCmdItem> list) {
			mContext = context;
			layoutInflater = LayoutInflater.from(context);
			mList = list;
			// Starts from the state last saved as cur_ble_state, or 0 when none is stored, until
			// setBleState replaces it.
			mBleState = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
					BleFragmentActivity.iBraceletplusHelper, "cur_ble_state", String.valueOf(0)));
		}

		/**
		 * state as in RTCO.BLESTATECHANGED_BROADCAST: 0 disconnected .. 6 syncing.
		 */
		public void setBleState(int state) {
			mBleState = state;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// every row has its own layout, so views are not reused
			OperationCmdItem item = mList.get(position);
			// A fresh view is inflated on every call and convertView is ignored, because the five
			// rows use five different layouts.
			View v = layoutInflater.inflate(item.getLayoutRes(), parent, false);

			switch (item.getOprCmd()) {
			case CommonAttributes.cmd_device:
				showDevice(v);
				break;
			case CommonAttributes.cmd_walk:
			case CommonAttributes.cmd_distance:
			case CommonAttributes.cmd_calorie:
				showSport(v, item);
				break;
			case CommonAttributes.cmd_sleep:
				showSleep(v, item);
				break;
			}
			return v;
		}

		private void showDevice(View v) {
			TextView tvName = (TextView) v.findViewById(R.id.tvName);
			TextView tvState = (TextView) v.findViewById(R.id.tvState);
			ImageView ivLogo = (ImageView) v.findViewById(R.id.ivLogo);
			ImageView ivBattery = (ImageView) v.findViewById(R.id.ivBattery);
			TextView tvBattery = (TextView) v.findViewById(R.id.tvBattery);

			String uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
			BleDeviceItem infoItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper, uid);
			// With no band bound, the row shows the no-device text and hides both battery views;
			// the state text and logo keep their layout defaults.
			if (infoItem.getBleDeviceAddress() == null) {
				tvName.setText(R.string.digital_panel_no_device);
				ivBattery.setVisibility(View.GONE);
				tvBattery.setVisibility(View.GONE);
				return;
			}

			tvName.setText(infoItem.getBleDeviceName());
			// The logo changes only for type "prime", compared case-insensitively; any other type
			// keeps the layout's image.
			if ("prime".equalsIgnoreCase(infoItem.getType()))
				ivLogo.setImageResource(R.drawable.device_prime);

			int[] stateRes = { R.string.state_disconnected, R.string.state_connecting, R.string.state_connected,
					R.string.state_connected_completed, R.string.state_connected_failed,
					R.string.state_send_data_failed, R.string.app_history_data_title };
			// stateRes has seven entries, matching states 0 to 6; state 6, syncing, shows the
			// history data title.
			tvState.setText(stateRes[mBleState]);

			// The battery is stored as a percentage string and drawn as a fraction: 75 becomes
			// 0.75 for DrawCG and shows as "75" in the text.
			float battery = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(
					BleFragmentActivity.iBraceletplusHelper, "temp_battery_value", String.valueOf(0)));
			ivBattery.setImageBitmap(new DrawCG(mContext, 29, 20).drawRect(battery / 100));
			tvBattery.setText(String.format(mContext.getResources().getString(R.string.digital_panel_battery_fmt), (int) battery));
		}

		private void showSport(View v, OperationCmdItem item) {
			Resources res = mContext.getResources();

			// the day's steps: the type-1 records dated theDay, summed
			SportHistoryItem day = IBraceletplusSQLiteHelper.getSportHistory(BleFragmentActivity.iBraceletplusHelper,
					"sport_history_statistic_day", CommonAttributes.history_date_daily, item.getTheDay(), item.getTheDay())
					.getAlHistoryItem().get(item.getTheDay());
			// When no record exists for that day, the lookup returns null and the row shows 0
			// steps.
			int steps = day != null ? day.getStep() : 0;

			int value, goal;
			String title, count, purposeCount;
			switch (item.getOprCmd()) {
			case CommonAttributes.cmd_distance: {
				// Distance and calories are derived from the summed steps; the stored distance and
				// calorie columns are not read here.
				value = BleFragmentActivity.calcDistance(steps);
				goal = getGoal("goal_distance", CommonAttributes.goal_distance_default);
				// metres shown in km or miles by DistanceUnit (0/1)
				boolean mile = "1".equals(IBraceletplusSQLiteHelper.getRunningData(
						BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"));
				// For example, 3218 m shows as "3.22" in km, or as 3218 / 1609.344 = 1.9996,
				// printed "2.00", in miles.
				double metresPerUnit = mile ? 1609.344 : 1000.0;
				String unit = res.getString(mile ? R.string.distance_unit_mile : R.string.distance_unit_km);
				title = res.getString(R.string.degital_panel_distance);
				// String.format without a Locale uses the default locale, so the decimal separator
				// may be a comma.
				count = String.format("%.2f", value / metresPerUnit);
				purposeCount = String.format("%.2f", goal / metresPerUnit) + " " + unit;
			}
			break;
			case CommonAttributes.cmd_calorie: {
				value = BleFragmentActivity.calcCalorie(steps);
				goal = getGoal("goal_calorie", CommonAttributes.goal_calorie_default);
				title = res.getString(R.string.degital_panel_calories);
				count = String.valueOf(value);
				purposeCount = goal + " " + res.getString(R.string.calorie_unit);
			}
			break;
			default: {
				value = steps;
				goal = getGoal("goal_step", CommonAttributes.goal_step_default);
				title = res.getString(R.string.degital_panel_walk);
				count = String.valueOf(value);
				purposeCount = goal + " " + res.getString(R.string.step);
			}
			break;
			}

			DupSportTasksView dstvProgress = (DupSportTasksView) v.findViewById(R.id.dstvProgress);
			// Multiplying by 100L in long arithmetic avoids int overflow, and getGoal keeps the
			// goal positive, so the division is safe. The result is capped at 100: 7500 steps
			// against a goal of 10000 gives 75, and 12000 steps gives 120, shown as 100.
			dstvProgress.setProgress((int) Math.min(100, value * 100L / goal), count, title,
					res.getString(R.string.digital_panel_goal), purposeCount);
		}

		/**
		 * The night of theDay: 18:00 the day before to 18:00 on theDay, in 10-minute slots drawn on a
		 * 24-hour dial from 18:00 (the dial's left). Level > 30 is awake, 11..30 light, <= 10 deep.
		 */
		private void showSleep(View v, OperationCmdItem item) {
			Resources res = mContext.getResources();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date end = formatter.parse(item.getTheDay() + " 18:00:00", new ParsePosition(0));
			Calendar c = Calendar.getInstance();
			c.setTime(end);
			c.add(Calendar.DATE, -1);
			Date start = c.getTime();

			// There are 144 slots, 24 hours times 6 ten-minute slots; a slot with no record stays
			// null.
			SleepItem[] sleepItems = new SleepItem[144];
			int nDeepPiece = 0;
			int nLightPiece = 0;
			SimpleDateFormat keyFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			for (Map.Entry<String, SportHistoryItem> entry : IBraceletplusSQLiteHelper.getSportHistory(
					BleFragmentActivity.iBraceletplusHelper, "sport_history", CommonAttributes.history_date_sleep,
					formatter.format(start), formatter.format(end)).getAlHistoryItem().entrySet()) {
				// Keys are parsed only to the minute, so seconds are dropped. A record at 23:30
				// the day before lies 330 minutes after start, giving slot 33. A record at exactly
				// 18:00 on theDay gives slot 144 and is skipped.
				Date time = keyFormatter.parse(entry.getKey(), new ParsePosition(0));
				int slot = (int) ((time.getTime() - start.getTime()) / (10 * 60 * 1000));
				if (slot < 0 || slot >= sleepItems.length)
					continue;
				// For sleep records the step column holds the sleep level.
				int level = entry.getValue().getStep();
				int type;
				if (level > 30) {
					type = 1; // awake
				} else if (level > 10) {
					type = 3; // light
					nLightPiece++;
				} else {
					type = 4; // deep
					nDeepPiece++;
				}
				sleepItems[slot] = new SleepItem(type, CommonAttributes.sleep_item_angle);
			}

			// Awake slots are not counted as sleep. For example, 30 deep slots and 18 light slots
			// give 480 minutes, shown as 8 h 0 min.
			int totalMinute = (nDeepPiece + nLightPiece) * 10;
			// The goal is stored in hours and kept positive by getGoal; a goal of 8 gives 480
			// minutes, so the 480 minutes above reach exactly 100.
			int goalMinute = getGoal("goal_sleep", CommonAttributes.goal_sleep_default) * 60;
			String count = String.format(res.getString(R.string.degital_panel_sleep_detail_clock_fmt), totalMinute / 60, totalMinute % 60);
			String fmt = res.getString(R.string.degital_panel_sleep_detail_total_summaries);
			String subTitle = String.format(res.getString(R.string.digital_panel_sleep_summary_fmt),
					String.format(fmt, nDeepPiece * 10 / 60, nDeepPiece * 10 % 60),
					String.format(fmt, nLightPiece * 10 / 60, nLightPiece * 10 % 60));

			DupSleepTasksView dstvSleep = (DupSleepTasksView) v.findViewById(R.id.dstvSleep);
			// -90 + 18 * 15: 18:00 on the dial
			dstvSleep.setProgress(Math.min(100, totalMinute * 100 / goalMinute), count,
					res.getString(R.string.degital_panel_sleep), subTitle, 180, sleepItems);
		}

		// a stored goal, or def when it is unset, cleared ("") or not positive
		private static int getGoal(String key, int def) {
			// An unset key returns def as a string and parses back to def. A cleared value ""
			// throws and falls back to def, and "0" or a negative number also fall back to def.
			try {
				int goal = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
						BleFragmentActivity.iBraceletplusHelper, key, String.valueOf(def)));
				return goal > 0 ? goal : def;
			} catch (NumberFormatException e) {
				return def;
			}
		}
	}
}
