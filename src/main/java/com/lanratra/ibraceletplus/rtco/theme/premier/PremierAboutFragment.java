/*
 * Builds the about screen inside PremierMainActivity: it shows the formatted app version, opens
 * the activity's side pane from the menu button and starts an XML-based app update check on
 * request. onCreateView fills the views through init only while the fragment is attached. The
 * click handlers fetch the activity again at click time and do nothing once it is gone.
 */
package com.lanratra.ibraceletplus.rtco.theme.premier;

import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.snowdream.android.app.updater.UpdateFormat;
import com.github.snowdream.android.app.updater.UpdateManager;
import com.github.snowdream.android.app.updater.UpdateOptions;
import com.github.snowdream.android.app.updater.UpdatePeriod;
import com.lanratra.ibraceletplus.rtco.R;

public class PremierAboutFragment extends Fragment {
	private PremierMainActivity mainActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View fragView = inflater.inflate(R.layout.fragment_about_premier, container, false);
		
    	// getActivity returns null when the fragment is not attached, and then no view is returned
    	// at all. A host of another activity type makes this cast throw ClassCastException.
    	mainActivity = (PremierMainActivity) getActivity();
    	if (mainActivity == null) {
    		fragView = null;
    		
    	} else {
        	
        	init(fragView);
        	
    	}
		
		return fragView;
	}

	private void init(View v) {
		try {
			PackageInfo info = mainActivity.getPackageManager().getPackageInfo(
					mainActivity.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			String app_version = info.versionName;
			TextView tvAppVer = (TextView) v.findViewById(R.id.tvAppVer);
			// The app_ver format string receives versionName and a fixed second value. On
			// NameNotFoundException the label keeps its layout text.
			tvAppVer.setText(String.format(mainActivity.getResources().getString(R.string.app_ver), app_version, "151201.1"));

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		LinearLayout llMenu = (LinearLayout) v.findViewById(R.id.llMenu);
		llMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Re-reads the activity instead of using the field, because the click can arrive
				// after the fragment is detached.
				PremierMainActivity mainActivity = (PremierMainActivity) getActivity();
				if (mainActivity != null) {
					mainActivity.openPane();
				}
				
			}

		});
		
		LinearLayout llCheckForUpdates = (LinearLayout) v.findViewById(R.id.llCheckForUpdates);
		llCheckForUpdates.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PremierMainActivity mainActivity = (PremierMainActivity) getActivity();
				if (mainActivity != null) {
			        // Uses the same update settings as the help screen: an XML description from
			        // the auto_update_xml URL with a package-name check.
			        UpdateManager manager = new UpdateManager(mainActivity);
			        String updateUrl = getResources().getString(R.string.auto_update_xml);
			        UpdateOptions options = new UpdateOptions.Builder(mainActivity)
			        .checkUrl(updateUrl)
			        .updateFormat(UpdateFormat.XML)
			        .updatePeriod(new UpdatePeriod(0))
			        .checkPackageName(true)
			        .build();
			        
			        manager.check(mainActivity, options);
				}
		        
				
			}

		});

		
	}
	
}
