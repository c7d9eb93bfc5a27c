/*
 * Edits height, weight and stride for a wizard page, showing them in metric or imperial units
 * according to the DistanceUnit setting while keeping metric values in the page data and the
 * running-data store. onAttach binds the host as page callbacks, onCreate fetches the page by key,
 * onCreateView seeds page data and fields from stored values, and each setMenuVisibility call
 * formats the fields with units and attaches listeners, with bInit set so those writes save
 * nothing. Afterwards, edits are parsed from the field's first token, converted to metric where
 * needed and saved; imperial height is picked in a dialog instead.
 */
package com.example.android.wizardpager.wizard.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.example.android.wizardpager.wizard.model.WizardPersonalInfo2Page;
import com.lanratra.ibraceletplus.rtco.BleFragmentActivity;
import com.lanratra.ibraceletplus.rtco.CommonAttributes;
import com.lanratra.ibraceletplus.rtco.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rtco.R;
import com.lanratra.ibraceletplus.rtco.theme.premier.PremierMainActivity;

import java.math.BigDecimal;

public class WizardPersonalInfo2Fragment extends Fragment {
    /**
     * Argument-bundle key under which create stores the page key that onCreate reads back.
     */
    private static final String ARG_KEY = "customer";
	
	/**
	 * Running-data store shared with the main activity through its static field; set by initDb in
	 * onCreateView and read by every init and update method.
	 */
	private IBraceletplusSQLiteHelper iBraceletplusHelper;
	
	@Nullable
	@Override
	public View getView() {
		return super.getView();
	}

	/**
	 * True only while setMenuVisibility rewrites the fields, so that the text watchers ignore
	 * those programmatic changes and save nothing.
	 */
	protected boolean bInit=false;
    private EditText etHeight;
    private EditText etWeight;
    private EditText etStride;

    /**
     * Set in onAttach and cleared in onDetach; onCreate needs it, which holds because the
     * framework attaches a fragment before creating it.
     */
    private PageFragmentCallbacks mCallbacks;
    private String mKey;
    private WizardPersonalInfo2Page mPage;
    private View fragView;
    private BleFragmentActivity mainActivity;
	
    /**
     * Factory that passes the page key through the arguments bundle, so the key comes back with
     * the fragment when the framework recreates it through the empty constructor.
     */
    public static WizardPersonalInfo2Fragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        WizardPersonalInfo2Fragment fragment = new WizardPersonalInfo2Fragment();
        fragment.setArguments(args);
        return fragment;
    }

	private void initDb() {
		iBraceletplusHelper = PremierMainActivity.iBraceletplusHelper;
	}

    public WizardPersonalInfo2Fragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mKey = args.getString(ARG_KEY);
        // Looks up the model page by key through the host activity; the cast requires the key to
        // name a WizardPersonalInfo2Page.
        mPage = (WizardPersonalInfo2Page) mCallbacks.onGetPage(mKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_page_wizard_personal_info2, container, false);
		// The helper must be set before the stored values below are read.
		initDb();

		// The page data starts from the stored values, or their defaults.
		mPage.getData().putString(WizardPersonalInfo2Page.HEIGHT_DATA_KEY, IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"Height","172"));
		mPage.getData().putString(WizardPersonalInfo2Page.WEIGHT_DATA_KEY, IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"Weight","60"));
		mPage.getData().putString(WizardPersonalInfo2Page.STRIDE_DATA_KEY, IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"StepStride","45"));

        // At this point each field shows the bare stored metric number; setMenuVisibility later
        // rewrites it with units.
        etHeight = ((EditText) rootView.findViewById(R.id.etHeight));
        etHeight.setText(mPage.getData().getString(WizardPersonalInfo2Page.HEIGHT_DATA_KEY));
		
        etWeight = ((EditText) rootView.findViewById(R.id.etWeight));
        etWeight.setText(mPage.getData().getString(WizardPersonalInfo2Page.WEIGHT_DATA_KEY));
		
        etStride = ((EditText) rootView.findViewById(R.id.etStride));
        etStride.setText(mPage.getData().getString(WizardPersonalInfo2Page.STRIDE_DATA_KEY));

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast when the host cannot supply pages, since onCreate calls mCallbacks without a
        // null check.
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
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The cast requires the host to be a BleFragmentActivity; the kept activity later supplies
		// the input-method service and the dialog context.
		mainActivity = (BleFragmentActivity)getActivity();
		if(mainActivity!=null){
			fragView = view;
		}
	}

	/**
	 * Reformats all three fields on each visibility change; each init method does nothing while
	 * its field is still null, as before onCreateView has run.
	 */
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// Raised around the init calls because they call setText, which would otherwise run the
		// update methods and save the formatted text.
		bInit = true;

		initHeight(fragView);
		initWeight(fragView);
		initStride(fragView);
		bInit = false;
	}

	/**
	 * Shows the stored centimetre height in the unit chosen by DistanceUnit and sets how the field
	 * is edited: in metric mode by typing, in imperial mode only through a feet-and-inches picker
	 * dialog. A DistanceUnit outside 0 and 1 matches no case, so the field keeps its bare number
	 * and gets no listeners.
	 */
	private void initHeight(View v){
		if (etHeight != null){
			etHeight.clearFocus();
			String height = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"Height","172");
			String unit = "";
			switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"DistanceUnit","0"))) {
				case 0: // Metric System
                    unit = getResources().getString(R.string.height_unit_cm);
					etHeight.setText(String.format("%1$s %2$s", height,unit));
					
					// Typing saves on every keystroke once initialization is over.
					etHeight.addTextChangedListener(new TextWatcher() {
						public void onTextChanged(CharSequence s, int start,int before, int count) {
						    if(bInit){
							}else{
								updateHeight();
							}
						}
						public void beforeTextChanged(CharSequence s, int start,int count, int after) {
						}
						public void afterTextChanged(Editable s) {
						}
					});
					
					etHeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							// On gaining focus the soft keyboard is toggled and the unit suffix
							// dropped, leaving only the first space-separated token so the user
							// edits the bare number with the cursor at its end.
							if (hasFocus){
								InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
								imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
								String unit = "";
								switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"DistanceUnit","0"))) {
									case 0: // Metric System
				                        unit = getResources().getString(R.string.height_unit_cm);
										break;
									default:
										break;
								}
								String[] items = etHeight.getText().toString().split(" ");
								etHeight.setText(items[0]);
								etHeight.setSelection(etHeight.getText().length());
							}else{
								String content = updateHeight();
								etHeight.setText(content);
							}
						}
					});

					break;
				case 1: // Imperial System
                    String unitFeet = getResources().getString(R.string.height_unit_feet);
                    String unitInch = getResources().getString(R.string.height_unit_inch);

					// The stored height is in centimetres, whatever unit is shown.
					float fHeight = Float.valueOf(height);

					// Worked example: 172 cm is about 67.7 in, which rounds to 68 in, giving 5 feet
					// and 8 in. Rounding the whole height first keeps the inches within 0 to 11.
					float totalHeightInch = Math.round(fHeight * CommonAttributes.CM2INCH);
					final int heightFeet = (int) (totalHeightInch / 12);
					float floatHeightInch = totalHeightInch % 12;

					BigDecimal b = new BigDecimal(floatHeightInch);
					final int heightInch = (int) b.setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();
					String heightInchString = String.valueOf(heightInch); 
					etHeight.setText(String.format("%1$d %2$s %3$s %4$s",heightFeet,unitFeet,heightInchString,unitInch));
					
					// The pickers start from the feet and inches computed when initHeight ran,
					// since those values are captured as finals, not from the last choice made in
					// the dialog.
					etHeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@SuppressLint("InflateParams")
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus){
								Context context = v.getContext();
								LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								View outerView = inflater.inflate(R.layout.wheel_height_us_view, null);

								final NumberPicker npFeet = (NumberPicker) outerView.findViewById(R.id.wheel_view_wv_feet);
								// Feet are limited to 3 through 8 and inches to 0 through 11, so
								// the dialog can only produce heights from 36 to 107 total inches.
								npFeet.setMaxValue(8);
								npFeet.setMinValue(3);
								npFeet.setValue(heightFeet);
								npFeet.setFocusable(true);
								npFeet.setFocusableInTouchMode(true);

								final NumberPicker npInch = (NumberPicker) outerView.findViewById(R.id.wheel_view_wv_inch);
								npInch.setMaxValue(11);
								npInch.setMinValue(0);
								npInch.setValue(heightInch);
								npInch.setFocusable(true);
								npInch.setFocusableInTouchMode(true);

								new AlertDialog.Builder(mainActivity).setView(outerView).setTitle(R.string.user_profile_height_title)
								.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

										// Converts back to centimetres: for example 5 ft 8 in
										// gives 68 total inches, which is divided by CM2INCH and
										// rounded half-up to one decimal before it is stored in
										// the page data and the running-data store.
										int feet = npFeet.getValue();
										int inch = npInch.getValue();
										int total = feet*12+inch;
										float cmHeight = total / CommonAttributes.CM2INCH;
										BigDecimal b = new BigDecimal(cmHeight);
										String heightCmString = String.valueOf(b.setScale(1,BigDecimal.ROUND_HALF_UP).doubleValue());
										mPage.getData().putString(WizardPersonalInfo2Page.HEIGHT_DATA_KEY, heightCmString);
										mPage.notifyDataChanged();
										IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,"Height",heightCmString);

										// The field shows exactly the picked feet and inches
										// rather than a value recomputed from the rounded
										// centimetres.
										etHeight.setText(String.format("%1$d %2$s %3$s %4$s",feet,unitFeet,inch,unitInch));
									}
								}).setNegativeButton(R.string.action_cancel, null).show();
								
							}
						}
					});
					
					break;
			}// end switch
		}
	}
	
	
    // Gather updated height and save it to profile. 
	private String updateHeight() {
		// Returns the text to show after editing: the first space-separated token plus the unit,
		// or an empty string when the field does not exist yet.
		String s;
		if (etHeight == null) {
			s ="";
		} else {
			String unit = "";
			// Splitting an empty field yields one empty token, so items[0] then exists and is an
			// empty string.
			String[] items = etHeight.getText().toString().split(" ");
			switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"DistanceUnit","0"))) {
				case 0: // Metric System
                    unit = getResources().getString(R.string.height_unit_cm);
					// Metric text is stored as typed; an emptied field is not stored, as the Float
					// parse in imperial mode needs a number.
					mPage.getData().putString(WizardPersonalInfo2Page.HEIGHT_DATA_KEY, items[0]);
					mPage.notifyDataChanged();
					if (items[0].length() > 0)
						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,"Height",items[0]);
					break;
				// Imperial height is saved only by the picker dialog, so nothing is stored here
				// and the returned text carries no unit.
				case 1: // Imperial System
					break;
			}// end switch
			s = String.format("%1$s %2$s", items[0], unit);
		}
		return s;
	}

	/**
	 * Shows the stored kilogram weight in kilograms or in pounds rounded half-up to one decimal,
	 * then adds the same save-on-type and unit-stripping focus handling as metric height, in both
	 * unit systems.
	 */
	private void initWeight(View v){
		if (etWeight != null){
			etWeight.clearFocus();
			
			String weight = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"Weight","60");
			String unit = "";
			switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"DistanceUnit","0"))) {
				case 0: // Metric System
                    unit = getResources().getString(R.string.weight_unit_kg);
					etWeight.setText(String.format("%1$s %2$s", weight,unit));
					break;
				case 1: // Imperial System
                    unit = getResources().getString(R.string.weight_unit_lb);
					// Pounds are only a display form; the stored value stays in kilograms.
					float lbWeight = Float.valueOf(weight) * CommonAttributes.KG2LB;
					final String lbWeightString = String.valueOf(new BigDecimal(lbWeight).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
					etWeight.setText(String.format("%1$s %2$s", lbWeightString, unit));
					break;
			}// end switch

			etWeight.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start,int before, int count) {
				    if(bInit){
					}else{
						updateWeight();
					}
				}
				public void beforeTextChanged(CharSequence s, int start,int count, int after) {
				}
				public void afterTextChanged(Editable s) {
				}
			});

			etWeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus){
							InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
							imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
							String unit = "";
							switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"DistanceUnit","0"))) {
							case 0: // Metric System
				                unit = getResources().getString(R.string.weight_unit_kg);
								break;
							case 1: // Imperial System
				                unit = getResources().getString(R.string.weight_unit_lb);
								break;
							}// end switch
							
							String[] items = etWeight.getText().toString().split(" ");
							etWeight.setText(items[0]);
							etWeight.setSelection(etWeight.getText().length());
						}else{
							String content = updateWeight();
							etWeight.setText(content);
						}
					}
				});

			
		}// if
	
	}
	
	// Gather updated weight and save it to profile. 
	private String updateWeight() {
		// Stores weight in kilograms: metric text is stored as typed, while imperial text is
		// parsed as pounds and converted. The returned text is the typed token plus the display
		// unit.
		String s;
		if (etWeight == null) {
			s="";
		} else {
			String unit = "";
			String[] items = etWeight.getText().toString().split(" ");
			switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"DistanceUnit","0"))) {
				case 0: // Metric System
                    unit = getResources().getString(R.string.weight_unit_kg);
					mPage.getData().putString(WizardPersonalInfo2Page.WEIGHT_DATA_KEY, items[0]);
					mPage.notifyDataChanged();
					if (items[0].length() > 0)
						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,"Weight",items[0]);
					break;
				case 1: // Imperial System
                    unit = getResources().getString(R.string.weight_unit_lb);
					// Empty or non-numeric text, for example after the user clears the field, is
					// not stored.
					float lbWeight;
					try {
						lbWeight = Float.valueOf(items[0]);
					} catch (NumberFormatException e) {
						break;
					}
					// For example typing 150 in imperial mode stores 150 / KG2LB rounded half-up
					// to one decimal, while the field keeps showing 150 with the pound unit.
					float kgWeight = lbWeight / CommonAttributes.KG2LB;
					String weightKgString = String.valueOf(new BigDecimal(kgWeight).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
					mPage.getData().putString(WizardPersonalInfo2Page.WEIGHT_DATA_KEY, weightKgString);
					mPage.notifyDataChanged();
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,"Weight",weightKgString);
					break;
			}// end switch
			s = String.format("%1$s %2$s", items[0], unit);
		}
		return s;
	}

	/**
	 * Shows the stored centimetre stride in centimetres or in inches rounded half-up to one
	 * decimal, with the same save-on-type and focus handling as weight.
	 */
	private void initStride(View v){
		if (etStride != null){
			etStride.clearFocus();
			String stride = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"StepStride","45");
			String unit = "";
			switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"DistanceUnit","0"))) {
				case 0: // Metric System
                    unit = getResources().getString(R.string.stride_unit_cm);
					etStride.setText(String.format("%1$s %2$s", stride,unit));
					break;
				case 1: // Imperial System
                    unit = getResources().getString(R.string.stride_unit_inch);
					float inchStride = Float.valueOf(stride) * CommonAttributes.CM2INCH;
					final String inchStrideString = String.valueOf(new BigDecimal(inchStride).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
					etStride.setText(String.format("%1$s %2$s", inchStrideString, unit));
					break;
			}// end switch

			// As with weight, this watcher is attached in either unit system, so typing saves in
			// imperial mode too.
			etStride.addTextChangedListener(new TextWatcher() {
					public void onTextChanged(CharSequence s, int start,int before, int count) {
						if(bInit){
						}else{
						    updateStride();
						}
					}
					public void beforeTextChanged(CharSequence s, int start,int count, int after) {
					}
					public void afterTextChanged(Editable s) {
					}
				});

			etStride.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus){
							InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
							imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
							String unit = "";
							switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"DistanceUnit","0"))) {
								case 0: // Metric System
                                    unit = getResources().getString(R.string.stride_unit_cm);
									break;
								case 1: // Imperial System
                                    unit = getResources().getString(R.string.stride_unit_inch);
									break;
							}// end switch
							
							String[] items = etStride.getText().toString().split(" ");
							etStride.setText(items[0]);
							etStride.setSelection(etStride.getText().length());
						}else{
							String content = updateStride();
							etStride.setText(content);
						}
					}
				});

			
		}// if
	
	}
	
	// Gather updated stride and save it to profile. 
	private String updateStride() {
		// Mirrors updateWeight for stride: metric text is stored as typed in centimetres, imperial
		// text is read as inches and converted to centimetres.
		String s;
		if (etStride == null) {
			s="";
		} else {
			String unit = "";
			String[] items = etStride.getText().toString().split(" ");
			String data = "";
			switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"DistanceUnit","0"))) {
				case 0: // Metric System
                    unit = getResources().getString(R.string.stride_unit_cm);
					data = items[0];
					
					mPage.getData().putString(WizardPersonalInfo2Page.STRIDE_DATA_KEY, items[0]);
					mPage.notifyDataChanged();
					// An empty token still clears the page value above but is not written to the
					// store, so the stored stride keeps its last number.
					if (items[0].length() > 0)
						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,"StepStride",items[0]);
					break;
				case 1: // Imperial System
                    unit = getResources().getString(R.string.stride_unit_inch);
					float inchStride;
					try {
						inchStride = Float.valueOf(items[0]);
					} catch (NumberFormatException e) {
						break;
					}
					// Inverse of the display conversion in initStride: inches divided by CM2INCH,
					// rounded half-up to one decimal, so typing 18 stores 18 / CM2INCH as a
					// one-decimal centimetre string.
					float cmStride = inchStride / CommonAttributes.CM2INCH;
					data = String.valueOf(new BigDecimal(cmStride).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
					mPage.getData().putString(WizardPersonalInfo2Page.STRIDE_DATA_KEY, data);
					mPage.notifyDataChanged();
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,"StepStride",data);
					break;
			}// end switch
			// The field shows the value as typed, in the display unit.
			s = String.format("%1$s %2$s", items[0], unit);
		}
		return s;
	}
	
}
