/*
 * Shows and edits the user's profile step of a wizard: name, measure unit, gender, birthday and an
 * avatar picture. When the view is built, values are read from the running-data store of a shared
 * SQLite helper and copied into the wizard page's data bundle. Each dialog choice writes back to
 * both the store and the page, then calls notifyDataChanged. The avatar flow chains activities: an
 * album pick or camera capture feeds a square crop, and the cropped bitmap is saved to the SD card
 * and uploaded on a worker thread. Network replies come back to the UI thread through Handlers,
 * which parse and log the JSON error_code.
 */
package com.example.android.wizardpager.wizard.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.android.wizardpager.wizard.model.WizardPersonalInfoPage;
import com.lanratra.ibraceletplus.rtco.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rtco.R;
import com.lanratra.ibraceletplus.rtco.theme.premier.PremierMainActivity;
import com.lanratra.ibraceletplus.rtco.utils.SysUtils;
import com.wangjie.wheelview.WheelView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement PageFragmentCallbacks. Build instances through create(key) so
 * that onCreate finds the page key in the arguments.
 */
public class WizardPersonalInfoFragment extends Fragment {
    private static final String TAG = "WizardPersonalInfoFragment";

    private static final String ARG_KEY = "personal";
	/**
	 * These three request codes let onActivityResult tell apart the album pick, the camera capture
	 * and the crop result.
	 */
	private static final int REQUEST_CODE_PICK_IMAGE = 0;
	private static final int REQUEST_CODE_CAPTURE_CAMEIA = 1;
	private static final int REQUEST_CODE_CAPTURE_CROP = 2;

    private PageFragmentCallbacks mCallbacks;
    private String mKey;
    private WizardPersonalInfoPage mPage;

    private TextView etName;
    private TextView etMeasureUnit;
    private TextView etGender;
    private TextView etBirthday;
    private LinearLayout llMeasureUnit;
    private LinearLayout llGender;
    private LinearLayout llBirthday;
    private LinearLayout llBindedDevices;
    private LinearLayout llChangePwd;
	private LayoutInflater mInflater;
	private ViewGroup mContainer;
    private FragmentActivity wizardActivity;

    private ImageView ivUser;
    /**
     * Set by setPicToView before the upload thread starts. updateUserAvatarRunnable reads the file
     * at this path from disk.
     */
    private String curAvatarFilename;

    /**
     * A static field shared by every instance. initDb assigns it from the main activity's helper,
     * and all running-data reads and writes here go through it.
     */
    public static IBraceletplusSQLiteHelper iBraceletplusHelper;

    public WizardPersonalInfoFragment() {
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // An album pick goes on to the crop whenever the picker returned an intent; its content
        // Uri is handed to startPhotoZoom.
        if (requestCode == REQUEST_CODE_PICK_IMAGE) {
			if (data != null) {
				Uri uri = data.getData();
				startPhotoZoom(uri);
			}
		}
        else if (requestCode == REQUEST_CODE_CAPTURE_CAMEIA && resultCode == Activity.RESULT_OK) {
			String imgPath = SysUtils.createSDCardDir("/rtco/imgs");
			// An empty directory path skips the crop, so nothing further happens for this capture.
			if (imgPath.length() != 0) {
				File temp = new File(imgPath+"/headimg_temp.jpg");
				startPhotoZoom(Uri.fromFile(temp));
			}
		}
		else if (requestCode == REQUEST_CODE_CAPTURE_CROP)
		{
			// The crop result carries the bitmap in its extras because startPhotoZoom asked for
			// return-data.
			if (data != null) setPicToView(data);
			
		}
        
    }

    /**
     * Sends the image at uri to the system crop activity. The result comes back to
     * onActivityResult under REQUEST_CODE_CAPTURE_CROP.
     */
    public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		
		intent.putExtra("crop", "true");
		
		// An aspect of 1:1 keeps the selection square. outputX and outputY then fix the result at
		// 160 by 160 pixels, and scaleUpIfNeeded enlarges smaller selections to that size.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		intent.putExtra("outputX", 160);
		intent.putExtra("outputY", 160);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		// Asks for the cropped bitmap itself in the result intent, under the "data" extra that
		// setPicToView reads.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_CODE_CAPTURE_CROP);
    }
	
    /**
     * Takes the cropped bitmap from the "data" extra, writes it to headimg.jpg, starts the upload
     * and then shows the bitmap in ivUser. Without extras, nothing is saved or uploaded.
     */
    private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			
			String imgPath = SysUtils.createSDCardDir("/rtco/imgs");
			if (imgPath.length() != 0) {
				// The same file name is used on every crop, so each new avatar overwrites the
				// previous file.
				curAvatarFilename = imgPath+"/"+"headimg"+".jpg";
				saveMyBitmap(photo, curAvatarFilename);
			}

			// The file has to be written before this thread starts, because the runnable uploads
			// whatever is on disk at curAvatarFilename.
			updateUserAvatarThread = new Thread(updateUserAvatarRunnable);
			updateUserAvatarThread.start(); 
			
			if (ivUser != null) {
				ivUser.setImageBitmap(photo);
			}
			
		}
    }
	
	/**
	 * Writes the bitmap as a JPEG at quality 100. If the file cannot be opened, it returns without
	 * writing. Flush and close failures are printed and swallowed, so the caller gets no signal
	 * either way.
	 */
	public void saveMyBitmap(Bitmap mBitmap, String filename) {
		File f = new File(filename);
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (fOut == null) {
			return;
		}
		mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	protected void getImageFromAlbum()  
    {  
        Intent intent = new Intent(Intent.ACTION_PICK); 
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);  
    }  
      
    protected void getImageFromCamera() 
    {  
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
		
		String imgPath = SysUtils.createSDCardDir("/rtco/imgs");
		if (imgPath.length() != 0) {
        	intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imgPath, "headimg_temp.jpg")));  
			startActivityForResult(intent, REQUEST_CODE_CAPTURE_CAMEIA);  
		}
    }
      
    
    /** 
     * Save image to the SD card 
     *  
     * @param photo 
     * @param spath 
     */  
    public static boolean saveImage(Bitmap photo, String spath) {
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(spath, false));
            photo.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The no-argument Handler is bound to the looper of the thread that constructs the fragment,
     * so handleMessage runs there. It parses the reply JSON and logs error_code, which must arrive
     * as a string. A missing or non-string code, or a reply that is not JSON, ends in a catch that
     * prints the stack trace.
     */
    Handler updateUserInfoHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = msg.getData().getString("result");
			android.util.Log.i(TAG, "result:" + result);
			try {
				JSONObject resultObj = new JSONObject(result);
				int error_code = Integer.valueOf((String) resultObj
						.get("error_code"));
				android.util.Log.w(TAG, "ble login result : " + error_code);

				switch (error_code) {
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	Runnable updateUserInfoRunnable = new Runnable() {
		public void run() {
			// Runs the blocking POST off the UI thread. The response text, or "" on failure, goes
			// to the handler under the "result" key.
			String result = updateUserInfo();
			Message msg = new Message();
			Bundle b = new Bundle();
			b.putString("result", result);
			msg.setData(b);
			updateUserInfoHandler.sendMessage(msg);
		}
	};
    protected Thread updateUserInfoThread;
    
    /**
     * Handles avatar upload replies the same way updateUserInfoHandler handles profile replies: it
     * parses the JSON, logs error_code and prints any parse failure.
     */
    Handler updateUserAvatarHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = msg.getData().getString("result");
			android.util.Log.i(TAG, "result:" + result);
			try {
				JSONObject resultObj = new JSONObject(result);
				int error_code = Integer.valueOf((String) resultObj
						.get("error_code"));
				android.util.Log.w(TAG, "ble update user avatar result : " + error_code);

				switch (error_code) {
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	Runnable updateUserAvatarRunnable = new Runnable() {
		public void run() {
			// Reads curAvatarFilename when the thread runs, not when the runnable is created. The
			// file there is the one setPicToView saved just before starting the thread.
			String result = updateUserAvatar(curAvatarFilename);
			Message msg = new Message();
			Bundle b = new Bundle();
			b.putString("result", result);
			msg.setData(b);
			updateUserAvatarHandler.sendMessage(msg);
		}
	};
    protected Thread updateUserAvatarThread;
    
	/**
	 * Posts a "user_update" command with the stored profile fields in a JSON body and returns the
	 * response body as text. Any exception is printed and turns into an empty string.
	 */
	private String updateUserInfo() {
		String url = "https://api.member-service.example/ronaldo-member";
		HttpPost request = new HttpPost(url);
		JSONObject param = new JSONObject();
		try {
			param.put("action_cmd", "user_update");
			// seq_id is the current time in milliseconds, sent as a string. Two requests in the
			// same millisecond get the same id.
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));
			param.put("version", SysUtils.getApiVersion());
			
			JSONObject bodyInfo = new JSONObject();
			String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", "");
			bodyInfo.put("tid", passport);
			String uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
			bodyInfo.put("uid", uid );
			bodyInfo.put("vid", SysUtils.getVID());
			String nickname = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "nickname", "");
			// The nickname is percent-encoded as UTF-8 before it goes into the JSON. For example,
			// "Ann Lee" is sent as "Ann+Lee", because URLEncoder turns spaces into plus signs.
			nickname = URLEncoder.encode(nickname, "utf-8");  
			bodyInfo.put("name", nickname );
			// Gender is stored as "1" or "2" (default "1") and is sent as a JSON number. Height,
			// weight and stride are sent as strings with defaults of 172, 60 and 45.
			int nGender = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gender", "1"));
			bodyInfo.put("gender", nGender);
			String height = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Height", "172");
			bodyInfo.put("height", height);
			String weight = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "60");
			bodyInfo.put("weight", weight);
			String stride = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "StepStride", "45");
			bodyInfo.put("stride", stride);
			String birthday = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Birthday", "1980-01-01");
			bodyInfo.put("birth", birthday);
			
			param.put("body", bodyInfo);
			// the body carries the session token, so only the command is logged
			android.util.Log.i(TAG, "updateUserInfo request:" + param.optString("action_cmd"));
			StringEntity se = new StringEntity(param.toString());
			request.setEntity(se);
			// A new DefaultHttpClient is created for each call. execute blocks until the reply
			// arrives, which is why this method is only called from a runnable on a worker thread.
			HttpResponse httpResponse = new DefaultHttpClient().execute(request);
			return EntityUtils.toString(httpResponse.getEntity());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
    
	/**
	 * Uploads the avatar with the same envelope and identity fields as updateUserInfo, under the
	 * "user_headimg_upload" command. The file bytes go in "img" as Base64 and "format" is fixed to
	 * jpg. Any exception yields an empty string.
	 */
	private String updateUserAvatar(String filename) {
		String url = "https://api.member-service.example/ronaldo-member";
		HttpPost request = new HttpPost(url);
		JSONObject param = new JSONObject();
		try {
			param.put("action_cmd", "user_headimg_upload");
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));
			param.put("version", SysUtils.getApiVersion());
			
			JSONObject bodyInfo = new JSONObject();
			String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", "");
			bodyInfo.put("tid", passport);
			String uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
			bodyInfo.put("uid", uid );
			bodyInfo.put("vid", SysUtils.getVID());
			
			byte[] image = SysUtils.readFileSdcardFileBuffer(filename);
			// Base64.DEFAULT inserts line breaks into the encoded text. They travel as escaped
			// characters inside the JSON string.
			String base64Img = Base64.encodeToString(image, Base64.DEFAULT);
			bodyInfo.put("img", base64Img);
			bodyInfo.put("format", "jpg");
			
			param.put("body", bodyInfo);
			// the body carries the session token, so only the command is logged
			android.util.Log.i(TAG, "updateUserAvatar request:" + param.optString("action_cmd"));
			StringEntity se = new StringEntity(param.toString());
			request.setEntity(se);
			HttpResponse httpResponse = new DefaultHttpClient().execute(request);
			return EntityUtils.toString(httpResponse.getEntity());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
    
    /**
     * Puts the page key in the fragment arguments, so the key is still there when the system
     * recreates the fragment and onCreate can look the page up again.
     */
    public static WizardPersonalInfoFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        WizardPersonalInfoFragment fragment = new WizardPersonalInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on onAttach having already set mCallbacks. onGetPage must return a
        // WizardPersonalInfoPage for this key, or the cast throws.
        Bundle args = getArguments();
        mKey = args.getString(ARG_KEY);
        mPage = (WizardPersonalInfoPage) mCallbacks.onGetPage(mKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reads the stored name, gender, birthday and unit code. The codes are turned into
        // localized labels in the page bundle, and the fields are then filled from the page bundle
        // rather than from the raw stored values.
        View rootView = inflater.inflate(R.layout.fragment_page_wizard_personal_info, container, false);

        String username = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "username", "");
        int nGender = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gender", "1"));
        String birthday = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Birthday", "1980-01-01");
        int unitType = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));

        // Unit code 0 maps to the metric label and 1 to the US label. Any other code leaves the
        // page bundle's existing unit entry unchanged.
        switch (unitType) {
            case 0:
                mPage.getData().putString(WizardPersonalInfoPage.MEASURE_UNIT_DATA_KEY, getResources().getString(R.string.setting_user_info_unit_metric));
                break;
            case 1:
                mPage.getData().putString(WizardPersonalInfoPage.MEASURE_UNIT_DATA_KEY, getResources().getString(R.string.setting_user_info_unit_us));
                break;
        }
        etName = (TextView) rootView.findViewById(R.id.etName);
        etName.setText(username);
        // Gender 1 maps to male and 2 to female, matching the index+1 value that changeGender
        // stores. Any other value leaves the bundle's gender entry unchanged.
        switch (nGender) {
            case 1:
                mPage.getData().putString(WizardPersonalInfoPage.GENDER_DATA_KEY, getResources().getString(R.string.wizard_personal_info_gender_male));
                break;
            case 2:
                mPage.getData().putString(WizardPersonalInfoPage.GENDER_DATA_KEY, getResources().getString(R.string.wizard_personal_info_gender_female));
                break;
        }

        mPage.getData().putString(WizardPersonalInfoPage.BIRTHDAY_DATA_KEY, birthday);
        
        llMeasureUnit = (LinearLayout) rootView.findViewById(R.id.llMeasureUnit);
        etMeasureUnit = (TextView) rootView.findViewById(R.id.etMeasureUnit);
        etMeasureUnit.setText(mPage.getData().getString(WizardPersonalInfoPage.MEASURE_UNIT_DATA_KEY));

        llGender = (LinearLayout) rootView.findViewById(R.id.llGender);
        etGender = (TextView) rootView.findViewById(R.id.etGender);
        etGender.setText(mPage.getData().getString(WizardPersonalInfoPage.GENDER_DATA_KEY));

        llBirthday = (LinearLayout) rootView.findViewById(R.id.llBirthday);
        etBirthday = (TextView) rootView.findViewById(R.id.etBirthday);
        etBirthday.setText(mPage.getData().getString(WizardPersonalInfoPage.BIRTHDAY_DATA_KEY));
        
		mInflater = inflater;
		mContainer = container;
		
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast when attached to a host that cannot supply pages, before onCreate tries to
        // call onGetPage.
        if (!(activity instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        mCallbacks = (PageFragmentCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the detached activity. A later onCreate needs a fresh onAttach to
        // set it again.
        mCallbacks = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every edit copies the name into NAME_DATA_KEY and notifies the page. Unlike the dialog
        // fields, the name is not written to the SQLite store here.
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                // Left blank
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Left blank
            }

            @Override
            public void afterTextChanged(Editable editable) {
                mPage.getData().putString(WizardPersonalInfoPage.NAME_DATA_KEY, (editable != null) ? editable.toString() : null);
                mPage.notifyDataChanged();
            }
        });

        // The label and its surrounding row open the same picker, so a tap anywhere on the row
        // works. Gender and birthday are wired the same way below.
        etMeasureUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMeasureUnit(v);
            }
        });
        llMeasureUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMeasureUnit(v);
            }
        });

        etGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeGender(v);
            }
        });
        llGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeGender(v);
            }
        });

        etBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBirthday(v);
            }
        });

        llBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBirthday(v);
            }
        });
				
		// Copies the main activity's helper into the static field that the dialogs and upload
		// requests use afterwards.
		initDb();
		
		ivUser = (ImageView) view.findViewById(R.id.ivUser);
		// The layout may have no ivUser view. In that case avatar editing is simply not offered.
		if (ivUser != null) {
			ivUser.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Resources res = getResources();
					new AlertDialog.Builder(v.getContext())
									.setTitle(R.string.change_avata)
                    				.setItems(new String[]{
										getResources().getString(R.string.change_avata_from_album),
										res.getString(R.string.change_avata_from_camera)
                    					}, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											// The which index follows the order of the items
											// array: 0 picks from the album and 1 uses the camera.
											switch (which) {
											case 0:
												getImageFromAlbum();
												break;
											case 1:
												getImageFromCamera();
												break;
											default:
												break;
											}
										}
									})
									.setNegativeButton(R.string.action_cancel, null)
									.show();
				}
			});
		}
		
    }

	/**
	 * Shows a wheel with the metric and US labels. OK reads the wheel index, updates the label and
	 * page data, stores the index as DistanceUnit and notifies the page. For example, choosing the
	 * second entry gives index 1, the US label and a stored "1", which onCreateView maps back to
	 * US. Cancel changes nothing.
	 */
	protected void changeMeasureUnit(View v) {
		final String[] itemsType = {getResources().getString(R.string.setting_user_info_unit_metric),
				getResources().getString(R.string.setting_user_info_unit_us),
		};
		
		View outerView = LayoutInflater.from(v.getContext()).inflate(R.layout.wheel_view, null);
		final WheelView wv = (WheelView) outerView.findViewById(R.id.wheel_view_wv);
		wv.setItems(Arrays.asList(itemsType));
		// The listener does nothing; the choice is read from the wheel only when OK is pressed.
		wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
		    @Override
		    public void onSelected(int selectedIndex, String item) {
		    }
		});
						
		new AlertDialog.Builder(v.getContext())
						.setView(outerView)
						.setTitle(R.string.user_profile_unit_type_title)
						.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								int distanceUnit = wv.getSeletedIndex();
								
								String unitText = "";
								switch (distanceUnit) { 
									case 0:
										unitText = getResources().getString(R.string.setting_user_info_unit_metric);
										break;
									case 1:
										unitText = getResources().getString(R.string.setting_user_info_unit_us);
										break;
									// An index outside 0 and 1 leaves the label empty, but the raw
									// index is still stored.
									default:
										break;
								}
								
								etMeasureUnit.setText(unitText);
								mPage.getData().putString(WizardPersonalInfoPage.MEASURE_UNIT_DATA_KEY, unitText);
								IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "DistanceUnit", String.valueOf(distanceUnit));
								mPage.notifyDataChanged();
							}
						})
						.setNegativeButton(R.string.action_cancel, null)
						.show();
	}
	
    /**
     * Works like changeMeasureUnit, but for gender. The wheel index is 0-based, while the store
     * expects 1 for male and 2 for female. Choosing male therefore gives index 0 and stores "1",
     * and choosing female stores "2".
     */
    protected void changeGender(View v) {
		final String[] itemsType = {getResources().getString(R.string.wizard_personal_info_gender_male),
				getResources().getString(R.string.wizard_personal_info_gender_female),
		};
		
		View outerView = LayoutInflater.from(v.getContext()).inflate(R.layout.wheel_view, null);
		final WheelView wv = (WheelView) outerView.findViewById(R.id.wheel_view_wv);
		wv.setItems(Arrays.asList(itemsType));
		wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
		    @Override
		    public void onSelected(int selectedIndex, String item) {
		    }
		});
						
		new AlertDialog.Builder(v.getContext())
						.setView(outerView)
						.setTitle(R.string.wizard_personal_info_gender)
						.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								int gender = wv.getSeletedIndex();
								
								String genderText = "";
								switch (gender) {
									case 0:
										genderText = getResources().getString(R.string.wizard_personal_info_gender_male);
										break;
									case 1:
										genderText = getResources().getString(R.string.wizard_personal_info_gender_female);
										break;
									default:
										break;
								}
								
								etGender.setText(genderText);
								mPage.getData().putString(WizardPersonalInfoPage.GENDER_DATA_KEY, genderText);
								// stored gender is 1-based: 1 = male, 2 = female
								IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Gender", String.valueOf(gender+1));
								mPage.notifyDataChanged();
							}
						})
						.setNegativeButton(R.string.action_cancel, null)
						.show();
    }

    /**
     * Must run before the dialogs or uploads touch iBraceletplusHelper. The field is static, so
     * the assignment is visible to every instance.
     */
    private void initDb() {
		iBraceletplusHelper = PremierMainActivity.iBraceletplusHelper;
	}
    
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
    }

    /**
     * Opens a DatePicker dialog. On OK, the chosen date is formatted as yyyy-MM-dd, shown in the
     * field, stored as Birthday, put in the page data and the page is notified.
     */
    private void changeBirthday(View v) {
        View outerView = LayoutInflater.from(v.getContext()).inflate(R.layout.wheel_birthdayex_view, null);
        final DatePicker dpDate = (DatePicker) outerView.findViewById(R.id.dpDate);

        new AlertDialog.Builder(v.getContext())
                .setView(outerView)
                .setTitle(R.string.user_profile_birthday_title)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int year = dpDate.getYear();
                        // DatePicker months are 0-based, so 1 is added. For example, year 1990,
                        // month index 2 and day 7 format as "1990-03-07", the same shape as the
                        // "1980-01-01" default read elsewhere.
                        int month = dpDate.getMonth() + 1;
                        int day = dpDate.getDayOfMonth();
                        String birthday = String.format("%1$04d-%2$02d-%3$02d", year, month, day);
                        etBirthday.setText(birthday);
						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Birthday", String.valueOf(birthday));
                        mPage.getData().putString(WizardPersonalInfoPage.BIRTHDAY_DATA_KEY, birthday);
                        mPage.notifyDataChanged();
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }
}
