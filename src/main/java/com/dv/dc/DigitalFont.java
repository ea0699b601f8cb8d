/*
 * Text view that, once inflated from layout XML, swaps its typeface for a font loaded from the
 * app's assets.
 */
package com.dv.dc;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class DigitalFont extends TextView {

	public DigitalFont(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		// Each instance loads the asset anew on inflation.
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(),
				"digital_7_italic.ttf");
		setTypeface(tf);
		super.onFinishInflate();
	}

}
