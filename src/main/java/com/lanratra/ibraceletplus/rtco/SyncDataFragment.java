/*
 * Inflates the same syncdata layout as SyncDataActivity and, ten seconds later, shows a short
 * toast if the fragment is still attached. The cast assumes the host activity is
 * PremierMainActivity.
 */
package com.lanratra.ibraceletplus.rtco;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lanratra.ibraceletplus.rtco.theme.premier.PremierMainActivity;

public class SyncDataFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragView = inflater.inflate(R.layout.syncdata, container, false);
		
		new Handler().postDelayed(new Runnable() {
		    public void run() {
	    		PremierMainActivity mainActivity = (PremierMainActivity)getActivity();
	    		// getActivity returns null after the fragment is detached, and then no toast is
	    		// shown.
	    		if (mainActivity != null) {
			    	Toast.makeText(mainActivity.getApplicationContext(),
			    			"\ufffd\ufffd\u00bc\ufffd\u0279\ufffd", Toast.LENGTH_SHORT)
			    			.show();
	    		}
		    }
		}, 10000);
		
		return fragView;
    }
}
