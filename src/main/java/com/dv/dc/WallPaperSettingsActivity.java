/*
 * Shows a swipeable clock preview for each theme, using the stored clock type's layout, and saves
 * the selected page as "themepos" in the "clock" preferences. The size button opens
 * WPSizeSelector. Its broadcast reaches the receiver registered here, which rebuilds the pager
 * with the new layout and keeps the current page. The upgrade button opens a store link. The
 * receiver lives from setupViews until onDestroy unregisters it.
 */
package com.dv.dc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class WallPaperSettingsActivity extends Activity implements View.OnClickListener{

	ViewPager mClockList;
	View mUpgrade;
	View mLock;
	View mSize;

    BroadcastReceiver mBroadcastReceiver;
	
	/**
	 * Pages attached to the pager: added when instantiated, removed when destroyed.
	 */
	ArrayList<ClockView> mClocksCache = new ArrayList<ClockView>();
	
	int mClockType = WPClock.CLOCK_TYPE_LARGE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		setContentView(R.layout.wallpaper_settings);
		
		setupViews();
		
		Toast.makeText(this, getString(R.string.swipe_msg), Toast.LENGTH_SHORT).show();
		
		super.onCreate(savedInstanceState);
	}
	
	private void setupViews(){
		
		mLock = findViewById(R.id.lock);
		
		mClockType = getSharedPreferences("clock", MODE_PRIVATE).getInt("wpclocktype", WPClock.CLOCK_TYPE_LARGE);
		
		mClockList = (ViewPager) findViewById(R.id.clock_list);
		
		ClockAdapter ca = new ClockAdapter();
		
		mClockList.setAdapter(ca);
		
		// Defaults to page 1. Any other saved page shows the lock view and an upgrade toast; this
		// is decided only here, since swiping just stores the position.
		int curPos = getSharedPreferences("clock", MODE_PRIVATE).getInt("themepos", 1);

		if (curPos != 1){
			Toast.makeText(this, getString(R.string.upgrade_msg),
					Toast.LENGTH_SHORT).show();
			mLock.setVisibility(View.VISIBLE);
		} else {
			mLock.setVisibility(View.INVISIBLE);
		}
		
		// Set before the listener is attached, so restoring the page does not save it again.
		mClockList.setCurrentItem(curPos, false);
		mClockList.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int i) {
				getSharedPreferences("clock", MODE_PRIVATE).edit().putInt("themepos", i).commit();
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		mUpgrade = findViewById(R.id.upgrade);
		mUpgrade.setOnClickListener(this);
		
		mSize = findViewById(R.id.size);
		mSize.setOnClickListener(this);

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                int type = i.getIntExtra("wpclocktype", WPClock.CLOCK_TYPE_LARGE);
                // Existing pages were inflated with the old layout, so a fresh adapter is needed.
                // The page index is read first and restored afterward.
                if (type != mClockType){
                    mClockType = type;
                    int pos = mClockList.getCurrentItem();
                    mClockList.setAdapter(new ClockAdapter());
                    mClockList.setCurrentItem(pos);
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(mBroadcastReceiver, new IntentFilter("com.dv.dc.ACTION_WP_SIZE_CHANGED"), RECEIVER_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, new IntentFilter("com.dv.dc.ACTION_WP_SIZE_CHANGED"));
        }
	}
	
	class ClockAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return RealClockActivity.THEME_ARRAY.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its own view.
			return view == object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The page's theme is applied to the activity before inflating, so the new ClockView
			// is styled by it.
			setTheme(BaseActivity.THEME_ARRAY[position]);
			ClockView cv;
			if (mClockType == WPClock.CLOCK_TYPE_SMALL)
				cv = (ClockView) getLayoutInflater().inflate(R.layout.small_clock, null);
			else
				cv = (ClockView) getLayoutInflater().inflate(R.layout.activity_clock, null);
			container.addView(cv, 0);
			cv.setTag(position);
			mClocksCache.add(cv);
			return cv;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			mClocksCache.remove(object);
			((View)object).setOnClickListener(null);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.upgrade:
			launchMarketForUpgrade();
			break;
		case R.id.size:
			// The new size arrives through the broadcast receiver, not through this activity's
			// result.
			startActivityForResult(new Intent(this, WPSizeSelector.class), 1);
			break;

		default:
			break;
		}
	}
	
	@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	
	private void launchMarketForUpgrade() {

		// The link is a string resource followed by a package name; if no app can open it, a toast
		// is shown instead.
		Uri uri = Uri.parse(getString(R.string.market_link_upgrade) + "com.dv.dcpaid");
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Couldn't launch the market",
					Toast.LENGTH_LONG).show();
		}

	}
}
