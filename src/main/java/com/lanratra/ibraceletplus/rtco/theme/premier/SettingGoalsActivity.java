/*
 * Lets the user view and edit daily goals for steps, calories, sleep, activity time and distance,
 * each loaded from the running-data store with a CommonAttributes default and written back under
 * its own key. The four plain goals save their raw text on every keystroke. Distance is stored in
 * whole metres but shown as "number unit" in km or miles, chosen by the DistanceUnit setting (0 or
 * 1). initDistance fills and wires the distance field, and updateDistance turns the typed text
 * back into metres. The bInit flag set around initDistance gates the distance watcher's call to
 * updateDistance.
 */
package com.lanratra.ibraceletplus.rtco.theme.premier;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lanratra.ibraceletplus.rtco.BleFragmentActivity;
import com.lanratra.ibraceletplus.rtco.CommonAttributes;
import com.lanratra.ibraceletplus.rtco.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rtco.R;

import java.math.BigDecimal;

public class SettingGoalsActivity extends BleFragmentActivity {
	/**
	 * True only while init is running initDistance; the distance TextWatcher skips updateDistance
	 * whenever this is set.
	 */
	private boolean bInit = false;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private boolean fadeHeader = true;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bStopService = false;
		
		setContentView(R.layout.fragment_goal_setting_premier);

		// init must run after setContentView because every view it touches is looked up by id in
		// that layout.
		init();
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);					
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Any menu item, including the home button enabled in onCreate, just closes the screen.
	 * Nothing is saved here because the goals are already stored as they are edited.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return true;
	}

	private void init() {
		final EditText etStep = (EditText) findViewById(R.id.etStep);
		// The stored value falls back to the default as a string. The watcher is added only after
		// setText, so the initial fill is not written back.
		String goalStep = IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "goal_step",
				String.valueOf(CommonAttributes.goal_step_default));
		etStep.setText(goalStep);
		etStep.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Stores the text exactly as it stands after each change, so an empty field or a
				// partial number is saved too; nothing here checks that it is numeric.
				IBraceletplusSQLiteHelper.addRunningData(
						BleFragmentActivity.iBraceletplusHelper, "goal_step",
						String.valueOf(s));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// suppress distance saving while the initial value is being set
		bInit = true;
		initDistance();
		bInit = false;

		final EditText etCalorie = (EditText) findViewById(R.id.etCalorie);
		// The calorie, sleep and activity-time goals follow the same load-then-watch pattern as
		// steps, each with its own key and default.
		String goalCalorie = IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "goal_calorie",
				String.valueOf(CommonAttributes.goal_calorie_default));
		etCalorie.setText(goalCalorie);
		etCalorie.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				IBraceletplusSQLiteHelper.addRunningData(
						BleFragmentActivity.iBraceletplusHelper,
						"goal_calorie", String.valueOf(s));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		final EditText etSleep = (EditText) findViewById(R.id.etSleep);
		String goalSleep = IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "goal_sleep",
				String.valueOf(CommonAttributes.goal_sleep_default));
		etSleep.setText(goalSleep);
		etSleep.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				IBraceletplusSQLiteHelper.addRunningData(
						BleFragmentActivity.iBraceletplusHelper, "goal_sleep",
						String.valueOf(s));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		final EditText etActivityTime = (EditText) findViewById(R.id.etActivityTime);
		String goalActivityTime = IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "goal_activity_time",
				String.valueOf(CommonAttributes.goal_activitytime_default));
		etActivityTime.setText(goalActivityTime);
		etActivityTime.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				IBraceletplusSQLiteHelper.addRunningData(
						BleFragmentActivity.iBraceletplusHelper,
						"goal_activity_time", String.valueOf(s));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Fills the distance field from goal_distance (metres) in the chosen unit. It then attaches
	 * the watcher and a focus listener, which switch between the bare number while editing and
	 * "number unit" otherwise.
	 */
	private void initDistance() {
		final EditText tvDistance = (EditText) findViewById(R.id.tvDistance);
		// Clearing focus first lets the field start in its display form with the unit attached.
		tvDistance.clearFocus();
		String goalDistance = IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "goal_distance",
				String.valueOf(CommonAttributes.goal_distance_default));

		String unit = "";
		// A DistanceUnit other than 0 or 1 matches no case, so the field is left without the
		// stored value.
		switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"))) {
		case 0:
			unit = getResources().getString(R.string.distance_unit_km);
			// Metres to km rounded to two places, e.g. 2000 gives 2.0 and 1234 gives 1.23.
			float kmDistance = Float.valueOf(goalDistance) / 1000F;
			BigDecimal b = new BigDecimal(kmDistance);
			String kmDistanceString = String.valueOf(b.setScale(2,
					BigDecimal.ROUND_HALF_UP).doubleValue());
			tvDistance.setText(String.format("%1$s %2$s", kmDistanceString,
					unit));
			break;
		case 1:
			unit = getResources().getString(R.string.distance_unit_mile);
			// Metres become km, are scaled by KM2MILE into miles, and are then rounded half up to
			// two places, as in the km case.
			float mileDistance = Float.valueOf(goalDistance)
					* CommonAttributes.KM2MILE / 1000F;
			BigDecimal b2 = new BigDecimal(mileDistance);
			String mileDistanceString = String.valueOf(b2.setScale(2,
					BigDecimal.ROUND_HALF_UP).doubleValue());
			tvDistance.setText(String.format("%1$s %2$s", mileDistanceString,
					unit));
			break;
		}
		// Added after the initial setText, so only later changes reach updateDistance, including
		// the setText calls made by the focus listener.
		tvDistance.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each change re-parses the field and stores metres; the display string that
				// updateDistance returns is ignored here.
				if (bInit == false)
					updateDistance();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		tvDistance.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				// On gaining focus the soft keyboard is toggled and the unit suffix is dropped, so
				// only the number is edited.
				if (hasFocus) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0,
							InputMethodManager.HIDE_NOT_ALWAYS);
					
					String unit = "";
					switch (Integer.valueOf(IBraceletplusSQLiteHelper
							.getRunningData(
									BleFragmentActivity.iBraceletplusHelper,
									"DistanceUnit", "0"))) {
					case 0:
						unit = getResources().getString(R.string.distance_unit_km);
						break;
					case 1:
						unit = getResources().getString(R.string.distance_unit_mile);
						break;
					}
					// show only the number while editing
					String[] items = tvDistance.getText().toString().split(" ");
					// This setText fires the watcher above, which stores the bare number through
					// updateDistance.
					tvDistance.setText(items[0]);
					// Puts the cursor after the number.
					tvDistance.setSelection(tvDistance.getText().length());
				} else {
					// On leaving the field the parsed value is stored and the text becomes "number
					// unit" again. For example, 3 in km mode stores 3000 and shows 3 followed by
					// the km unit string.
					String content = updateDistance();
					tvDistance.setText(content);
				}
			}
		});
	}

	/**
	 * Parses the number before the first space, stores it as whole metres and returns "number
	 * unit" for display; on a parse failure nothing is stored while the raw text is still returned.
	 */
	private String updateDistance() {
		String unit = "";
		EditText tvDistance = (EditText) findViewById(R.id.tvDistance);
		String[] items = tvDistance.getText().toString().split(" ");
		// If the text is only spaces, split returns no items, items[0] throws inside the try, and
		// "0" comes back with the unit. Otherwise displayData becomes the raw first item even when
		// parsing later fails.
		String data = "0";
		String displayData = data;
		switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"))) {
		case 0:
			unit = getResources().getString(R.string.distance_unit_km);
			try {
				displayData = items[0];
				if (displayData.indexOf(".") >= 0) {
					// A dot means a decimal, e.g. "1.5" km gives 1500 and ".5" gives 500; the
					// cast truncates.
					data = String.valueOf((int) (Float.valueOf(displayData) * 1000));
				} else {
					// Whole numbers go through Integer, e.g. "2" km gives 2000. Text that does not
					// parse, such as an empty field, throws and is swallowed below, leaving
					// goal_distance unchanged.
					data = String.valueOf(Integer.valueOf(displayData) * 1000);
				}
				IBraceletplusSQLiteHelper.addRunningData(
						BleFragmentActivity.iBraceletplusHelper, "goal_distance",
						data);
			} catch (Exception e) {
			}
			break;
		case 1:
			unit = getResources().getString(R.string.distance_unit_mile);
			try {
				displayData = items[0];
				float mileDistance;
				if (displayData.indexOf(".") >= 0) {
					// Miles may be typed as a whole or a decimal number; both paths end as a
					// float.
					mileDistance = Float.valueOf(displayData);
				} else {
					mileDistance = Integer.valueOf(displayData);
				}
				// Miles are divided by KM2MILE to get km, which are rounded to two places,
				// multiplied by 1000 and truncated to whole metres.
				float kmDistance = mileDistance / CommonAttributes.KM2MILE;
				BigDecimal b = new BigDecimal(kmDistance);
				data = String.valueOf((int) (b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() * 1000));
				IBraceletplusSQLiteHelper.addRunningData(
						BleFragmentActivity.iBraceletplusHelper, "goal_distance",
						data);
			} catch (Exception e) {
			}
			break;
		}
		// Returns the first item with the unit whether or not anything was stored; only the
		// focus-loss path puts this back into the field.
		return String.format("%1$s %2$s", displayData, unit);
	}
}
