/*
 * Activity that adds no behaviour beyond the platform Activity.
 */
package com.dv.dc;

import android.app.Activity;

public class FullScreenClockActivity extends Activity {

}
