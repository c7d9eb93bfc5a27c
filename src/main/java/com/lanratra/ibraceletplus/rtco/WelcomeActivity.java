/*
 * Entry screen that either goes straight to the main screen or shows a self-advancing intro with
 * join and login buttons. onCreate reads the auto_forward extra before init; init opens the
 * database and reads a stored running value. Only when auto_forward is set and that value is
 * non-empty does it go to PremierMainActivity. Otherwise a Handler cycles the ViewFlipper pages
 * until onDestroy stops it, and each button starts its flow and finishes this activity.
 */
package com.lanratra.ibraceletplus.rtco;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.lanratra.ibraceletplus.rtco.theme.premier.PremierMainActivity;

public class WelcomeActivity extends Activity {
	private ViewFlipper viewFlipper;
	
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;

	protected Handler autoPlayHandler;
	private Runnable autoPlayRunnable;
	
	/**
	 * False unless the launching intent sets it, so a plain launch always shows the intro.
	 */
	private boolean auto_forward = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Window features must be requested before setContentView, or Android throws.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    Bundle bundle = getIntent().getExtras();
	    if (bundle != null) {
	    	if (bundle.containsKey("auto_forward"))
	            auto_forward = bundle.getBoolean("auto_forward");
	    }
	    
		setContentView(R.layout.activity_welcome);
		
        init();
	}
	
	protected void initDb() {  
    	iBraceletplusHelper = new IBraceletplusSQLiteHelper(this,CommonAttributes.APP_DBNAME,null,CommonAttributes.APP_DBVER);
    }
	
	private void init() {
        initDb();

        String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", "");
        if (auto_forward && (passport.length() > 0)) {
            forwardToMain();
  		} else {
	        // Created only on this branch; onDestroy checks it for null because the forward path
	        // never creates it.
	        autoPlayHandler = new Handler();
	        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
	
	        autoPlay(true);
	        
	        LinearLayout llJoin = (LinearLayout) this.findViewById(R.id.llJoin);
	        llJoin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	        		goConfigure();
				}
	        	
	        });
	        
	        LinearLayout llLogin = (LinearLayout) this.findViewById(R.id.llLogin);
	        llLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	        		goLogin();
				}
	        	
	        });
  		}
	}
	
	/**
	 * Each navigation method finishes this activity, so back from the next screen does not return
	 * to the welcome pages.
	 */
	private void goConfigure() {
		Intent intent = new Intent(this,DeviceConfigureActivity.class);
		intent.putExtra("configure_mode", "mode_register");
		startActivity(intent);
		finish();		
	}
	
	private void goJoin() {
		Intent intent = new Intent(this,RegisterActivity.class);
		startActivity(intent);
		finish();		
	}
		
	private void goLogin() {
		Intent intent = new Intent(this,LoginActivity.class);
		startActivity(intent);
		finish();		
	}
		
	private void forwardToMain() {
		Intent intent = new Intent(this,PremierMainActivity.class);
		// With CLEAR_TOP and SINGLE_TOP, a main activity already in the task is brought forward
		// and gets the intent instead of being recreated, and activities above it are closed.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();		
	}
		
	@Override
	protected void onDestroy() {
		if (autoPlayHandler != null)
			autoPlay(false);
		super.onDestroy();
	}
		
	/**
	 * Flips to the next intro page every 4 seconds; the runnable reschedules itself, so it runs
	 * until stopAutoPlay removes it.
	 */
	protected boolean autoPlay(boolean enable) {
        if (enable) {
			autoPlayRunnable = new Runnable() {
				@Override
				public void run() {
		        	// 设置View切换动画  
					viewFlipper.setInAnimation(WelcomeActivity.this,R.anim.in_rightleft);  
					viewFlipper.setOutAnimation(WelcomeActivity.this,R.anim.out_rightleft);
					// showNext wraps from the last page back to the first, so the intro loops.
					viewFlipper.showNext();
					
                	// 约定周期时间显示指定条目
                	autoPlayHandler.postDelayed(this, CommonAttributes.switchPagePeriod);
				}
	        };

	        // 初始状态下延迟启动
        	autoPlayHandler.postDelayed(autoPlayRunnable, CommonAttributes.switchPagePeriod);   	   		   
        } else { // 关闭        	
            stopAutoPlay();
        }

        return true;
	}
	
	protected void stopAutoPlay() {
        // Removing the pending post breaks the self-rescheduling chain; autoPlayHandler must
        // already exist.
        autoPlayHandler.removeCallbacks(autoPlayRunnable); // 停止循环
	}
}
