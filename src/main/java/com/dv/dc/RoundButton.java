/*
 * Text view that paints an icon, or a rounded bar when there is none, beneath its text, tinted
 * with its default text colour. The constructor reads the buttonIcon and centerImage attributes.
 * onDraw places the bitmap centred horizontally, either at the top or centred vertically, then
 * lets TextView draw the text over it.
 */
package com.dv.dc;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class RoundButton extends TextView {

	Paint paint;
	Bitmap bm;
	boolean centerImage = false;

	RectF rect = new RectF();

	public RoundButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();

		// Tint the drawing with the text color
		ColorStateList list = this.getTextColors();
		int color = list.getDefaultColor();
		// SRC_ATOP keeps the bitmap's alpha and replaces its colours with the text colour.
		ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		paint.setColorFilter(filter);

		// xml attributes
		int[] attrsArray = new int[] { R.attr.buttonIcon };
		TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
		if (array.length() > 0) {
			Drawable dr = array.getDrawable(0);
			// Drawables that are not bitmaps are ignored, which leaves bm null and selects the
			// rounded bar.
			if (dr instanceof BitmapDrawable) {
				bm = ((BitmapDrawable) dr).getBitmap();
			}
		}
		array.recycle();
		TypedArray centerArray = context.obtainStyledAttributes(attrs,
				new int[] { R.attr.centerImage });
		centerImage = centerArray.getBoolean(0, false);
		centerArray.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int h = getHeight();
		int w = getWidth();

		ColorStateList list = this.getTextColors();
		int color = list.getDefaultColor();
		paint.setColor(color);

		if (bm != null) {
			int bw = bm.getWidth();
			int bh = bm.getHeight();
			// Centres the bitmap: a width of 100 and a bitmap width of 40 give left = 30.
			int left = (w / 2) - (bw / 2);
			int top = (h / 2) - (bh / 2);
			canvas.drawBitmap(bm, left, !centerImage ? 0 : top, paint);
		} else {
			// Without an icon, a bar with corner radius 5 spans the full width, from y = 5 down to
			// half the height.
			rect.set(0, 5, w, h / 2);
			canvas.drawRoundRect(rect, 5, 5, paint);
		}

		// Called last so that the text is drawn on top of the icon or bar.
		super.onDraw(canvas);
	}
}
