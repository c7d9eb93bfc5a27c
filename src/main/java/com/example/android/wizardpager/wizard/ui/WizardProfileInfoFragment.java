/*
 * Shows and edits one wizard page of user profile data: birthday, gender, distance unit, height,
 * weight and stride. Each value is read from and written back to the shared running-data store
 * under string keys such as "Height" and "DistanceUnit". The host activity must implement
 * PageFragmentCallbacks: onAttach keeps it, and onCreate uses it to look up the page for the key
 * given to create. onCreateView copies the main activity's helper into a static field, then init
 * wires the views and resetUI fills them. Height, weight and stride are stored in cm and kg, and
 * "DistanceUnit" (0 metric, 1 US) decides how they are shown and parsed.
 */
package com.example.android.wizardpager.wizard.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.example.android.wizardpager.wizard.model.WizardProfileInfoPage;
import com.lanratra.ibraceletplus.rtco.CommonAttributes;
import com.lanratra.ibraceletplus.rtco.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rtco.R;
import com.lanratra.ibraceletplus.rtco.theme.premier.PremierMainActivity;
import com.wangjie.wheelview.WheelView;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Wizard page fragment whose fields save straight to the running-data store as the user edits
 * them, not when the wizard finishes.
 */
public class WizardProfileInfoFragment extends Fragment {
	/**
	 * Bundle key for the page key; create writes it and onCreate reads it back.
	 */
	private static final String ARG_KEY = "Profile";

	private PageFragmentCallbacks mCallbacks;
	private String mKey;
	private WizardProfileInfoPage mPage;

	/**
	 * Static, so it is shared by every instance of this fragment; initDb must set it before any of
	 * the getRunningData or addRunningData calls below run.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;

	/**
	 * Puts the key in the arguments bundle rather than a field, so the platform can restore it
	 * when it recreates the fragment through the empty constructor.
	 */
	public static WizardProfileInfoFragment create(String key) {
		Bundle args = new Bundle();
		args.putString(ARG_KEY, key);

		WizardProfileInfoFragment fragment = new WizardProfileInfoFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The platform needs a public no-argument constructor to recreate the fragment, so the key
	 * travels in the arguments instead.
	 */
	public WizardProfileInfoFragment() {

	}

	/**
	 * Fragment lifecycle calls onAttach before onCreate, so mCallbacks is already set when it is
	 * used here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mKey = getArguments().getString(ARG_KEY);
		// The cast assumes the host returns a WizardProfileInfoPage for this key; any other page
		// type throws ClassCastException.
		mPage = (WizardProfileInfoPage) mCallbacks.onGetPage(mKey);
	}

	private TextView tvGender;
	private TextView tvMeasureUnit;
	private TextView tvHelp;
	private EditText etHeight;
	private EditText etWeight;
	private EditText etStride;
	private EditText etBirthday;

	private View rootView;
	/**
	 * While true, the text watchers on height, weight and stride return early, so text set by the
	 * code itself is not saved back as user input. Every place that re-renders the fields sets it
	 * to true first and back to false afterwards.
	 */
	protected boolean bInit = false;

	/**
	 * Index 0 is male and 1 is female, one less than the stored gender code (1 or 2), so the wheel
	 * index and the stored value convert by adding or subtracting one.
	 */
	String[] genderItems = new String[2];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_page_wizard_profile_info,
				container, false);
		// initDb has to come first because init reads the store through the static helper.
		initDb();
		init();
		return rootView;
	}

	/**
	 * Takes the helper already opened by the main activity, so this fragment depends on that
	 * activity having set its static field.
	 */
	private void initDb() {
		iBraceletplusHelper = PremierMainActivity.iBraceletplusHelper;
	}

	/**
	 * Wires every view on the page and registers its listeners, then fills the fields through
	 * resetUI. Values come from the store, with defaults when a key is absent: "1980-01-01"
	 * birthday, gender "1", unit "0", height "172", weight "60", stride "45".
	 */
	private void init() {
		tvHelp = (TextView) rootView.findViewById(R.id.tvHelp);
		tvHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(getActivity()).setTitle(R.string.device_about_you_desc)
						.setMessage(R.string.device_about_you_desc2)
						.setPositiveButton(R.string.action_ok, null).show();
			}
		});
		genderItems[0] = getResources().getString(
				R.string.wizard_personal_info_gender_male);
		genderItems[1] = getResources().getString(
				R.string.wizard_personal_info_gender_female);

		etHeight = (EditText) rootView.findViewById(R.id.etHeight);
		etWeight = (EditText) rootView.findViewById(R.id.etWeight);
		etStride = (EditText) rootView.findViewById(R.id.etStride);
		etBirthday = (EditText) rootView.findViewById(R.id.etBirthday);
		// >>Birthday
		String runningData = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "Birthday", "1980-01-01");
		String[] birthdayEle;
		try {
			// If splitting throws, the birthday falls back to the default date instead of leaving
			// the array unset.
			birthdayEle = runningData.split("-");
		} catch (Exception e) {
			e.printStackTrace();
			birthdayEle = "1980-01-01".split("-");
		}
		// Parsing to int and formatting again pads the parts. For example, a stored "1980-1-5"
		// gives 1980, 1 and 5, which is shown as "1980-01-05".
		int year = Integer.valueOf(birthdayEle[0]);
		int month = Integer.valueOf(birthdayEle[1]);
		int day = Integer.valueOf(birthdayEle[2]);
		etBirthday
				.setText(String.format("%1$04d-%2$02d-%3$02d", year, month, day));

		// With no key listener the birthday cannot be typed; it changes only through the date
		// picker opened on click.
		etBirthday.setKeyListener(null);
		// Reads the stored birthday again on each click, so the picker opens at the last saved
		// date rather than the text from when the page was built.
		etBirthday.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String runningData1 = IBraceletplusSQLiteHelper
						.getRunningData(iBraceletplusHelper, "Birthday",
								"1980-01-01");
				String[] birthdayEle;
				try {
					birthdayEle = runningData1.split("-");
				} catch (Exception e) {
					e.printStackTrace();
					birthdayEle = "1980-01-01".split("-");
				}

				int year = Integer.valueOf(birthdayEle[0]);
				// Calendar months start at 0, so the stored month is lowered by one here. For
				// example, "1980-03-07" gives month 2 (March).
				int month = Integer.valueOf(birthdayEle[1]) - 1;
				int day = Integer.valueOf(birthdayEle[2]);

				Calendar c = Calendar.getInstance();
				c.set(year, month, day);
				new DatePickerDialog(getActivity(),
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// The picker reports a 0-based month, so one is added back. For
								// example, monthOfYear 2 and day 7 give "1980-03-07", the same
								// form used when reading.
								String birthday = String.format(
										"%1$04d-%2$02d-%3$02d", year,
										monthOfYear + 1, dayOfMonth);
								etBirthday.setText(birthday);

								// The new birthday is saved as soon as a date is set, not when the
								// wizard finishes.
								IBraceletplusSQLiteHelper
										.addRunningData(iBraceletplusHelper,
												"Birthday",
												String.valueOf(birthday));
							}
						}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
								.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		// Renders height, weight and stride with the watchers silenced, so filling the fields
		// writes nothing back to the store.
		bInit = true;
		initHeight(rootView);
		initWeight(rootView);
		initStride(rootView);
		bInit = false;

		// The stored gender code is 1 or 2. Anything other than 2 is shown as male, and a
		// non-numeric value throws NumberFormatException here.
		final int nGender = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "Gender", "1"));

		tvGender = (TextView) rootView.findViewById(R.id.tvGender);

		if (nGender == 2) {
			tvGender.setText(R.string.wizard_personal_info_gender_female);
		} else {
			tvGender.setText(R.string.wizard_personal_info_gender_male);
		}

		tvGender.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				View outerView = LayoutInflater.from(getActivity()).inflate(
						R.layout.wheel_view, null);
				final WheelView wv = (WheelView) outerView
						.findViewById(R.id.wheel_view_wv);

				wv.setItems(Arrays.asList(genderItems));
				// The wheel opens at the stored gender, so a choice saved from an earlier dialog shows.
				wv.setSeletion(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
						iBraceletplusHelper, "Gender", "1")) - 1);
				// The listener is empty; the choice is read from the wheel only when OK is
				// pressed, so scrolling alone changes nothing.
				wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
					@Override
					public void onSelected(int selectedIndex, String item) {
					}
				});

				new AlertDialog.Builder(getActivity())
						.setView(outerView)
						.setTitle(R.string.user_profile_gender_title)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// Turns the wheel index back into the stored code. For
										// example, index 1 (female) gives 2.
										int gender = wv.getSeletedIndex() + 1;
										switch (gender) {
										case 1:
											// Male
											tvGender
													.setText(R.string.wizard_personal_info_gender_male);
											break;
										case 2:
											// Female
											tvGender
													.setText(R.string.wizard_personal_info_gender_female);
											break;
										}

										// Saved on OK only; Cancel has a null listener, so the
										// stored gender stays as it was.
										IBraceletplusSQLiteHelper
												.addRunningData(
														iBraceletplusHelper,
														"Gender",
														String.valueOf(gender));
									}
								})
						.setNegativeButton(R.string.action_cancel, null).show();
			}

		});

		tvMeasureUnit = (TextView) rootView.findViewById(R.id.tvMeasureUnit);
		// Values other than 0 or 1 match no case, and the unit label keeps its layout text.
		switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "DistanceUnit", "0"))) {
		case 0:
			// Metric
			tvMeasureUnit.setText(getResources().getString(
					R.string.setting_user_info_unit_metric));
			break;
		case 1:
			// US
			tvMeasureUnit.setText(getResources().getString(
					R.string.setting_user_info_unit_us));
			break;
		}

		tvMeasureUnit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The order of this array defines the stored code: index 0 is metric and index 1
				// is US, and the wheel index is saved as is.
				String[] itemsType = {
						getResources().getString(
								R.string.setting_user_info_unit_metric),
						getResources().getString(
								R.string.setting_user_info_unit_us) };
				View outerView = LayoutInflater.from(getActivity()).inflate(
						R.layout.wheel_view, null);
				final WheelView wv = (WheelView) outerView
						.findViewById(R.id.wheel_view_wv);
				wv.setItems(Arrays.asList(itemsType));
				int unitType = Integer
						.valueOf(IBraceletplusSQLiteHelper.getRunningData(
								iBraceletplusHelper, "DistanceUnit", "0"));

				// Unlike gender, the stored unit code is already the wheel index, so it is used
				// without an offset.
				wv.setSeletion(unitType);
				wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
					@Override
					public void onSelected(int selectedIndex, String item) {
					}
				});

				new AlertDialog.Builder(getActivity())
						.setView(outerView)
						.setTitle(R.string.user_profile_unit_type_title)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// The selected index becomes the new "DistanceUnit" value.
										// For example, picking US gives 1.
										int distanceUnit = wv.getSeletedIndex();
										switch (distanceUnit) {
										case 0:
											tvMeasureUnit
													.setText(getResources()
															.getString(
																	R.string.setting_user_info_unit_metric));

											break;
										case 1:
											tvMeasureUnit.setText(getResources()
													.getString(
															R.string.setting_user_info_unit_us));
											break;
										}

										// This first silenced pass re-renders the fields while the
										// old unit is still stored, before the new code is saved.
										bInit = true;
										initHeight(rootView);
										initWeight(rootView);
										initStride(rootView);
										bInit = false;
										IBraceletplusSQLiteHelper
												.addRunningData(
														iBraceletplusHelper,
														"DistanceUnit",
														String.valueOf(distanceUnit));

										// Runs after the new unit is saved, so height, weight and
										// stride are converted from their stored cm and kg values
										// into the new unit. The watchers stay silenced so the
										// conversion is not stored again.
										bInit = true;
										initHeight(rootView);
										initWeight(rootView);
										initStride(rootView);
										bInit = false;
									}
								})
						.setNegativeButton(R.string.action_cancel, null).show();
			}

		});

		// Runs once after all listeners are attached, filling birthday, measures and unit label
		// from the store.
		resetUI(rootView);
	}

	/**
	 * Refills the page from stored values. Everything sits in one try block, so a parse failure on
	 * any value prints the error and skips the remaining steps.
	 */
	protected void resetUI(View v) {
		try {
			int gender = Integer.valueOf(IBraceletplusSQLiteHelper
					.getRunningData(iBraceletplusHelper, "Gender", "1"));

			// >>Birthday
			String[] birthdayEle = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "Birthday", "1980-01-01").split("-");
			int year = Integer.valueOf(birthdayEle[0]);
			int month = Integer.valueOf(birthdayEle[1]);
			int day = Integer.valueOf(birthdayEle[2]);
			etBirthday.setText(String.format("%1$04d-%2$02d-%3$02d", year,
					month, day));

			bInit = true;
			initHeight(v);
			initWeight(v);
			initStride(v);
			bInit = false;

			switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "DistanceUnit", "0"))) {
			case 0:
				// Metric
				tvMeasureUnit
						.setText(R.string.setting_user_info_unit_metric);
				break;
			case 1:
				// US
				tvMeasureUnit.setText(R.string.setting_user_info_unit_us);
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fails fast with ClassCastException when the activity cannot supply pages, before onCreate
	 * would dereference mCallbacks.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (!(activity instanceof PageFragmentCallbacks)) {
			throw new ClassCastException(
					"Activity must implement PageFragmentCallbacks");
		}

		mCallbacks = (PageFragmentCallbacks) activity;
	}

	/**
	 * Dropping the reference keeps the fragment from holding the activity after detach; mCallbacks
	 * is null until the next onAttach.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
	}

	/**
	 * Shows the stored cm height in the current unit and sets how it is edited. Metric uses typing
	 * with a text watcher and focus handling. US uses a touch-opened feet and inch wheel dialog
	 * and clears the focus listener.
	 */
	private void initHeight(final View v) {
		switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "DistanceUnit", "0"))) {
		case 0:
			// Metric
			String height = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "Height", "172");
			String unit = getResources().getString(R.string.height_unit_cm);
			etHeight.setText(String.format("%1$s %2$s", height, unit));

			// Clears any US touch picker left from an earlier call, so after switching to metric,
			// touching the field no longer opens the wheel dialog.
			etHeight.setOnTouchListener(null);

			// Each keystroke that is not under bInit goes to updateHeight, so the store follows
			// the typed value as it changes.
			etHeight.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if (bInit) {
						return;
					}
					updateHeight();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
			// On focus the unit suffix is stripped so only the number is edited. On focus loss
			// updateHeight saves it and the returned "number unit" text is put back.
			etHeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						String height = IBraceletplusSQLiteHelper
								.getRunningData(iBraceletplusHelper, "Height",
										"172");
						String unit = "";
						switch (Integer
								.valueOf(IBraceletplusSQLiteHelper
										.getRunningData(iBraceletplusHelper,
												"DistanceUnit", "0"))) {
						case 0:
							// Metric
							unit = getResources().getString(
									R.string.height_unit_cm);
							break;
						}
						// Takes the part before the first space. For example, "172 cm" becomes
						// "172"; the cursor is then placed at the end of it.
						String[] items = etHeight.getText().toString()
								.split(" ");
						etHeight.setText(items[0]);
						etHeight.setSelection(etHeight.getText().length());
					} else {
						String content = updateHeight();
						etHeight.setText(content);
					}
				}
			});
			break;
		// US display: the stored value is still in cm, and only its display and the picker use
		// feet and inches.
		case 1:
			// US
			String height2 = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "Height", "172");
			String unitFeet = getResources().getString(R.string.height_unit_feet);
			String unitInch = getResources().getString(R.string.height_unit_inch);
			int heightFeet;
			String heightInchString;
			float fHeight = 0.0f;
			try {
				fHeight = Float.valueOf(height2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Stored height is always in cm; here it is shown as feet and inches. Example: 172 cm
			// times CM2INCH gives about 67.7 in, which rounds to 68 in, that is 5 ft and 8 in.
			// Rounding the whole height first keeps the inches within the 0..11 wheel used below.
			float totalHeightInch = Math.round(fHeight * CommonAttributes.CM2INCH);
			// Whole feet and the remaining inches come from the rounded total. For example, 68 in
			// gives 68 / 12 = 5.67, truncated to 5 ft, and 68 % 12 = 8 in.
			heightFeet = (int) (totalHeightInch / 12);
			float floatHeightInch = totalHeightInch % 12;
			// The total is already a whole number, so this half-up rounding leaves the inch value
			// unchanged.
			int heightInch = (int) new BigDecimal(floatHeightInch)
					.setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();
			heightInchString = String.valueOf(heightInch);
			etHeight.setText(String.format("%1$d %2$s %3$s %4$s", heightFeet,
					unitFeet, heightInchString, unitInch));
			etHeight.setOnFocusChangeListener(null);
			// Touching the field opens a wheel dialog instead of editing text. It returns false so
			// the touch still reaches the EditText.
			etHeight.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent arg1) {
					// Only one height picker at a time
					if (bTouch) {
						return false;
					}
					String height2 = IBraceletplusSQLiteHelper.getRunningData(
							iBraceletplusHelper, "Height", "172");
					String unitFeet = getResources().getString(
							R.string.height_unit_feet);
					String unitInch = getResources().getString(
							R.string.height_unit_inch);
					int heightFeet;
					int heightInch;
					String heightInchString;
					float fHeight = 0.0f;
					try {
						fHeight = Float.valueOf(height2);
					} catch (Exception e) {
						e.printStackTrace();
					}
					float totalHeightInch = Math.round(fHeight * CommonAttributes.CM2INCH);
					heightFeet = (int) (totalHeightInch / 12);
					float floatHeightInch = totalHeightInch % 12;
					heightInch = (int) new BigDecimal(floatHeightInch)
							.setScale(0, BigDecimal.ROUND_HALF_UP)
							.doubleValue();
					heightInchString = String.valueOf(heightInch);
					// Set only after the values are computed and just before the dialog is built;
					// every exit from the dialog (OK, Cancel or cancel) clears it again.
					bTouch = true;
					LayoutInflater inflater = (LayoutInflater) v

					.getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					View outerView = inflater.inflate(
							R.layout.wheel_height_us_view, null);

					final WheelView npFeet = (WheelView) outerView
							.findViewById(R.id.wheel_view_wv_feet);
					// The feet wheel covers 3 to 8, so its index is feet minus 3. For example, 5
					// ft selects index 2.
					String[] itemsType = new String[] { "3", "4", "5", "6",
							"7", "8" };
					npFeet.setItems(Arrays.asList(itemsType));
					npFeet.setSeletion(heightFeet - 3);
					npFeet.setFocusable(true);
					npFeet.setFocusableInTouchMode(true);

					final WheelView npInch = (WheelView) outerView
							.findViewById(R.id.wheel_view_wv_inch);
					String[] itemsType2 = new String[] { "0", "1", "2", "3",
							"4", "5", "6", "7", "8", "9", "10", "11" };
					npInch.setItems(Arrays.asList(itemsType2));
					// The inch wheel lists 0 to 11, so the inch value is its own index.
					npInch.setSeletion(heightInch);
					npInch.setFocusable(true);
					npInch.setFocusableInTouchMode(true);

					new AlertDialog.Builder(getActivity())
							.setView(outerView)
							.setTitle(R.string.user_profile_height_title)
							.setPositiveButton(
									R.string.action_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Reverses the wheel offset. For example, index 2
											// gives 5 ft, and with inch index 8 that is a total of
											// 68 in.
											int feet = npFeet
													.getSeletedIndex() + 3;
											int inch = npInch
													.getSeletedIndex();
											// Converts the total inches back to cm for storage,
											// then rounds half-up to one decimal; 68 in gives
											// about 172.7.
											float cmHeight = (feet * 12 + inch)
													/ CommonAttributes.CM2INCH;
											BigDecimal b = new BigDecimal(
													cmHeight);
											String heightCmString = String
													.valueOf(b.setScale(1,
															BigDecimal.ROUND_HALF_UP)
															.doubleValue());
											IBraceletplusSQLiteHelper
													.addRunningData(
															iBraceletplusHelper,
															"Height",
															heightCmString);
											// The field shows the chosen feet and inches directly,
											// rather than re-deriving them from the rounded cm
											// value.
											etHeight.setText(String
													.format("%1$d %2$s %3$s %4$s",
															feet, unitFeet,
															inch, unitInch));

											bTouch = false;
										}
									})
							.setNegativeButton(R.string.action_cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											bTouch = false;
										}
									})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									bTouch = false;
								}
							}).show();
					// The dialog is shown asynchronously, so this returns right after showing it
					// and bTouch stays true until the dialog is closed.
					return false;
				}
			});
			break;
		}
	}

	/**
	 * Saves the height typed by the user (metric only, in cm) and returns it
	 * with its unit.
	 * 
	 * @return the height text with its unit
	 */
	private String updateHeight() {
		// Unit stays empty unless the stored unit is metric; in US mode nothing is saved here
		// because the height picker stores the value.
		String unit = "";
		String[] items = etHeight.getText().toString().split(" ");
		switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "DistanceUnit", "0"))) {
		case 0:
			// Metric
			unit = getResources().getString(R.string.height_unit_cm);
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
					"Height", items[0]);

			break;
		}
		// Returns the first space-separated token with the unit, which the focus listener puts
		// back into the field.
		return String.format("%1$s %2$s", items[0], unit);
	}

	/**
	 * Shows the stored weight in the current unit and attaches the edit
	 * listeners.
	 */
	private void initWeight(View v) {
		// The stored weight is in kg. The metric case shows it as is; the US case converts it to
		// lb and rounds half-up to one decimal before display.
		String weight = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "Weight", "60");
		String unit = "";
		switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "DistanceUnit", "0"))) {
		case 0:
			// Metric
			unit = getResources().getString(R.string.weight_unit_kg);
			etWeight.setText(String.format("%1$s %2$s", weight, unit));
			break;
		case 1:
			// US
			unit = getResources().getString(R.string.weight_unit_lb);
			float lbWeight = 0;
			try {
				// If the stored weight does not parse, lbWeight stays 0 and the field shows "0.0"
				// with the lb unit.
				lbWeight = Float.valueOf(weight) * CommonAttributes.KG2LB;
			} catch (Exception e) {
				e.printStackTrace();
			}
			String lbWeightString = String.valueOf(new BigDecimal(lbWeight)
					.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
			etWeight.setText(String.format("%1$s %2$s", lbWeightString, unit));
			break;
		}

		// The watcher calls updateWeight on every user change unless bInit is set, so the store
		// follows the typed text.
		etWeight.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (bInit) {
					return;
				}
				updateWeight();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Same edit cycle as height: gaining focus strips the unit so only the number is edited,
		// and losing focus saves it and shows it again with its unit.
		etWeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					String unit = "";
					switch (Integer.valueOf(IBraceletplusSQLiteHelper
							.getRunningData(iBraceletplusHelper, "DistanceUnit",
									"0"))) {
					case 0:
						// Metric
						unit = getResources()
								.getString(R.string.weight_unit_kg);
						break;
					case 1:
						// US
						unit = getResources()
								.getString(R.string.weight_unit_lb);
						break;
					}
					// Keeps only the number before the first space. For example, "132.3 lb"
					// becomes "132.3".
					String[] items = etWeight.getText().toString().split(" ");
					etWeight.setText(items[0]);
					etWeight.setSelection(etWeight.getText().length());
				} else {
					String content = updateWeight();
					etWeight.setText(content);
				}
			}
		});
	}

	/**
	 * Saves the weight typed by the user as kg and returns it with its unit.
	 * 
	 * @return the weight text with its unit
	 */
	private String updateWeight() {

		String unit = "";
		String[] items = etWeight.getText().toString().split(" ");
		switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "DistanceUnit", "0"))) {
		case 0:
			// Metric
			unit = getResources().getString(R.string.weight_unit_kg);
			// In metric the typed text is stored unchanged as kg, with no parsing or rounding.
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
					"Weight", items[0]);
			break;
		case 1:
			// US
			unit = getResources().getString(R.string.weight_unit_lb);
			// The value parsed here is a weight in lb. Unparseable
			// input is stored as 0.0 kg.
			float lbWeight = 0;
			try {
				lbWeight = Float.valueOf(items[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Typed pounds are divided by the KG2LB factor and rounded half-up to one decimal, so
			// the store always holds kg.
			float kgWeight = lbWeight / CommonAttributes.KG2LB;
			String weightKgString = String.valueOf(new BigDecimal(kgWeight)
					.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
					"Weight", weightKgString);
			break;
		}
		// The display keeps the number as the user typed it; only the stored value is converted.
		return String.format("%1$s %2$s", items[0], unit);
	}

	/**
	 * Shows the stored stride in the current unit and attaches the edit
	 * listeners.
	 * 
	 * @param v
	 *            the view holding the stride field
	 */
	private void initStride(View v) {
		// Looks the field up again from the view passed in, so it follows the view given by the
		// caller.
		etStride = (EditText) v.findViewById(R.id.etStride);
		String stride = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "StepStride", String.valueOf(45));
		String unit = "";
		switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "DistanceUnit", "0"))) {
		case 0:
			// Metric
			unit = getResources().getString(R.string.stride_unit_cm);
			etStride.setText(String.format("%1$s %2$s", stride, unit));
			break;
		case 1:
			// US
			unit = getResources().getString(R.string.stride_unit_inch);
			float inchStride;
			String inchStrideString = "";
			try {
				// Stored stride is in cm. It is converted to inches and rounded half-up to one
				// decimal. If the stored text does not parse, the field shows only the unit,
				// because the string stays empty.
				inchStride = Float.valueOf(stride)
						* CommonAttributes.CM2INCH;
				inchStrideString = String.valueOf(new BigDecimal(inchStride)
						.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			etStride.setText(String.format("%1$s %2$s", inchStrideString, unit));
			break;
		}

		// Each user edit not under bInit calls updateStride, which writes "StepStride" in cm.
		etStride.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (bInit) {
					return;
				}
				updateStride();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Same focus cycle as height and weight: the unit is stripped on focus, then saved and put
		// back on blur.
		etStride.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					String unit = "";
					switch (Integer.valueOf(IBraceletplusSQLiteHelper
							.getRunningData(iBraceletplusHelper, "DistanceUnit",
									"0"))) {
					case 0:
						// Metric
						unit = getResources().getString(R.string.stride_unit_cm);

						break;
					case 1:
						// US
						unit = getResources().getString(
								R.string.stride_unit_inch);
						break;
					}
					String[] items = etStride.getText().toString().split(" ");
					etStride.setText(items[0]);
					etStride.setSelection(etStride.getText().length());
				} else {
					String content = updateStride();
					etStride.setText(content);
				}
			}
		});
	}

	/**
	 * Saves the stride typed by the user as cm and returns it with its unit.
	 * 
	 * @return the stride text with its unit
	 */
	private String updateStride() {
		String unit = "";
		String[] items = etStride.getText().toString().split(" ");
		// Holds the value to store in cm. It stays empty if the US input does not parse, and then
		// the empty string is what gets stored.
		String data = "";
		switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "DistanceUnit", "0"))) {
		case 0:
			// Metric
			unit = getResources().getString(R.string.stride_unit_cm);

			// In metric the typed token is both the stored value and the display value.
			data = items[0];
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
					"StepStride", items[0]);
			break;
		case 1:
			// US
			unit = getResources().getString(R.string.stride_unit_inch);
			float inchStride;
			try {
				inchStride = Float.valueOf(items[0]);
				// Converts typed inches back to cm with CM2INCH and rounds half-up to one decimal.
				float cmStride = inchStride
						/ CommonAttributes.CM2INCH;
				data = String.valueOf(new BigDecimal(cmStride).setScale(1,
						BigDecimal.ROUND_HALF_UP).doubleValue());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
					"StepStride", data);
			break;
		}
		// Returns the typed token with the current unit label, not the converted cm value.
		return String.format("%1$s %2$s", items[0], unit);
	}

	/**
	 * True while a US height picker dialog is open, so further touches on the field return at once
	 * instead of stacking a second dialog.
	 */
	protected boolean bTouch = false;
}
