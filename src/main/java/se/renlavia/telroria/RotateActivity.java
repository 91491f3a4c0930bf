/*
 * Checks the display rotation on create, on start and on each configuration change it receives.
 * Each automatic close, and the system back key, goes through the overridden onBackPressed. That
 * override waits 500 ms before the real back handling, while a tap on the layout skips the delay.
 */
package se.renlavia.telroria;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import se.telroria.android.R;

/**
 * Waits for the device to reach Surface.ROTATION_90 or for a tap, then closes with
 * RESULT_OK.
 */
public class RotateActivity extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_rotate_view);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.layoutMain);
		 rl.setOnClickListener(new View.OnClickListener() 
	      {
	         @Override
	         public void onClick(View v) 
	         {
	            Intent returnIntent = new Intent();
	            RotateActivity.this.setResult(Activity.RESULT_OK,returnIntent);     
	            // Calls Activity's own onBackPressed, bypassing the delayed override below.
	            RotateActivity.super.onBackPressed();
	            overridePendingTransition(R.anim.modal_no_animation, R.anim.modal_no_animation);
	         }
	      });
		 
		 
		 int orientation = getWindowManager().getDefaultDisplay().getRotation();
		 if(orientation == Surface.ROTATION_90)
			 onBackPressed();
		 
	}
	


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
		int orientation = getWindowManager().getDefaultDisplay().getRotation();
		 if(orientation == Surface.ROTATION_90)
			 onBackPressed();
	}
	
	

	
	public void onStart()
	{
		super.onStart();
		int orientation = getWindowManager().getDefaultDisplay().getRotation();
		 if(orientation == Surface.ROTATION_90)
			 onBackPressed();
	}

	public void onBackPressed()
	{
		// The result is set inside the delayed runnable, just before the superclass finishes the
		// activity.
		new Handler().postDelayed(new Runnable() {
		    @Override
		    public void run() {
		    	Intent returnIntent = new Intent();
	            RotateActivity.this.setResult(Activity.RESULT_OK,returnIntent);     
	            RotateActivity.super.onBackPressed();
	            overridePendingTransition(R.anim.modal_no_animation, R.anim.modal_no_animation);
		    }
		}, 500);
	}
}
