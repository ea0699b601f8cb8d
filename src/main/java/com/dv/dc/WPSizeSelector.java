/*
 * Lets the user pick the small or large wallpaper clock. Checking a radio button broadcasts
 * ACTION_WP_SIZE_CHANGED with the type and commits it as "wpclocktype" in the "clock" preferences,
 * which WallPaperSettingsActivity reads. OK closes the screen.
 */
package com.dv.dc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

public class WPSizeSelector extends Activity {

	RadioButton mSmall, mLarge;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		setContentView(R.layout.wp_size_selector);
		
		setupViews();
		
		super.onCreate(savedInstanceState);
	}
	
	private void setupViews(){
		
		mSmall = (RadioButton) findViewById(R.id.small);
		mSmall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only the newly checked button acts; the transition to unchecked is ignored.
				if (isChecked) {
					sendBroadcast(new Intent("com.dv.dc.ACTION_WP_SIZE_CHANGED").putExtra("wpclocktype", WPClock.CLOCK_TYPE_SMALL));
					getSharedPreferences("clock", MODE_PRIVATE).edit().putInt("wpclocktype", WPClock.CLOCK_TYPE_SMALL).commit();
				}
			}
		});
		
		mLarge = (RadioButton) findViewById(R.id.large);
		mLarge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					sendBroadcast(new Intent("com.dv.dc.ACTION_WP_SIZE_CHANGED").putExtra("wpclocktype", WPClock.CLOCK_TYPE_LARGE));
					getSharedPreferences("clock", MODE_PRIVATE).edit().putInt("wpclocktype", WPClock.CLOCK_TYPE_LARGE).commit();
				}
			}
		});
		
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The listeners are already attached, so restoring the saved choice also rebroadcasts and
		// re-saves it. An unknown stored value leaves both buttons unchecked.
		int type = getSharedPreferences("clock", MODE_PRIVATE).getInt("wpclocktype", WPClock.CLOCK_TYPE_LARGE);
		if (type == WPClock.CLOCK_TYPE_SMALL){
			mSmall.setChecked(true);
		} else if (type == WPClock.CLOCK_TYPE_LARGE){
			mLarge.setChecked(true);
		}
		
	}
	
}
