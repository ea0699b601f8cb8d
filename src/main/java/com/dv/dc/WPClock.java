/*
 * Renders a digital clock face onto a Canvas, sized by clock type, orientation and screen density,
 * and colored by a theme. Each draw() recomputes sizes, then paints four layers in order: the
 * theme background, a dim "88:88" and alarm-bar template in the background color, the date, and
 * the live time and lit indicators in the font color at the template's positions. The alarm, chime
 * and 24-hour flags are read once from the "clock" preferences in the constructor. setTheme
 * supplies colors and chime tints. The colon's blink state persists between draw calls, and mArea
 * collects the drawn region.
 */
package com.dv.dc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class WPClock {

	Drawable mBG;
	Drawable mTop, mBottom;
	
	int mTheme;
	
	/**
	 * datePadding is the date's text baseline and is scaled to pixels once in the constructor;
	 * topPadding, the time's baseline, is recomputed by computeTopPadding.
	 */
	int datePadding = 80;
	int topPadding = 150;
	int alarmPadding = 175;
	int textSize = 120;
	int dateSize = 30;
	int alarmSize = 18;
	int gapBetweenDigits = 10;
	/**
	 * Colon blink state: whether the colon is shown and when it last flipped, both updated by
	 * drawTime.
	 */
	boolean mSecondVisible = false;
	long mSecondUpdatedTime = System.currentTimeMillis();
	
	int mClockType = CLOCK_TYPE_LARGE;
	public static final int CLOCK_TYPE_SMALL = 0;
	public static final int CLOCK_TYPE_LARGE = 1;
	
	int mDateHeight = 0;
	int mainbg, topshadow, bottomshadow;
	
	int fontcolor = Color.CYAN, bgcolor = Color.DKGRAY;
	
	Context mContext;
	float mWidth, mHeight, mDensity;

	int mStatusBarHeight = 0;

	boolean mAlarmEnabled = false;
	boolean mChimeEnabled = true;
	boolean m24h = false;
	
	Paint timePaint, bgPaint, datePaint, chimePaint, chimeBgPaint;
	
	Typeface mDigiItalicFont, mDigiMonoFont;
	
	Bitmap mChimeIndicator;
	
	/**
	 * Top, left and right come from drawDate; bottom comes from drawTime.
	 */
	Rect mArea;
	
	public WPClock(Context context, float w, float h, Typeface monoDigi, Typeface italicDigi){
		
		mContext = context;
		mWidth = w;
		mHeight = h;
		mDigiMonoFont = monoDigi;
		mDigiItalicFont = italicDigi;
		mDensity = context.getResources().getDisplayMetrics().density;
		// dateSize is scaled only here; alarmSize is overwritten by calculateSize below.
		dateSize *= mDensity;
		alarmSize *= mDensity;

		// The paints must exist before calculateSize, which sets their text size, and before
		// computeTopPadding, which measures with timePaint.
		timePaint = new Paint();
		timePaint.setStyle(Style.FILL);
		timePaint.setStrokeWidth(1);
		timePaint.setAntiAlias(true);
		timePaint.setTypeface(mDigiItalicFont);
		
		bgPaint = new Paint();
		bgPaint.setStyle(Style.FILL);
		bgPaint.setStrokeWidth(1);
		bgPaint.setColor(bgcolor);
		bgPaint.setAntiAlias(true);
		bgPaint.setTypeface(mDigiItalicFont);
		bgPaint.setTextAlign(Align.LEFT);

		datePaint = new Paint();
		datePaint.setStyle(Style.FILL);
		datePaint.setStrokeWidth(1);
		datePaint.setColor(fontcolor);
		datePaint.setTextSize(dateSize);
		datePaint.setAntiAlias(true);
		datePaint.setTypeface(mDigiMonoFont);
		datePaint.setTextAlign(Align.LEFT);

		calculateSize();
		
		computeTopPadding();
		
		datePadding *= context.getResources().getDisplayMetrics().density;
		alarmPadding *= context.getResources().getDisplayMetrics().density;
		
		// Read only here, so later preference changes need a new instance.
		SharedPreferences sp = context.getSharedPreferences("clock", Context.MODE_PRIVATE);
		mAlarmEnabled = sp.getBoolean("alarm", false);
		mChimeEnabled = sp.getBoolean("enablechime", true);
		m24h = sp.getBoolean("24", false);
		mChimeIndicator = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_alarm_white);
		chimePaint = new Paint();
		chimeBgPaint = new Paint();
		mArea = new Rect();
	}
	
	/**
	 * Each call starts from fixed dp constants, so calling it on every frame does not compound the
	 * scaling. The int compound multiply truncates: 140 at density 1.5 gives 210, and a gap of 10
	 * gives 15.
	 */
	public void calculateSize() {

		int orientation = mContext.getResources().getConfiguration().orientation;

		if (mClockType == CLOCK_TYPE_SMALL){
			textSize = 80;
			gapBetweenDigits = 5;
			alarmSize = 15;
			
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE || "large".equals(mContext.getString(R.string.screen_type))) {
			textSize = 170;
			gapBetweenDigits = 12;
			alarmSize = 18;
		} else {
			textSize = 140;
			gapBetweenDigits = 10;
			alarmSize = 18;
		}

		textSize *= mDensity;
		gapBetweenDigits *= mDensity;
		alarmSize *= mDensity;
		
		timePaint.setTextSize(textSize);
		bgPaint.setTextSize(textSize);
	}

	/**
	 * Size and baseline update at once through configChanged.
	 */
	public void setClockType(int type){
		mClockType = type;
		configChanged();
	}

	public void configChanged() {
		calculateSize();
		computeTopPadding();
	}
	
	/**
	 * Large: half the display height plus half the width of "8" in timePaint's current state, e.g.
	 * height 1920 with an "8" 100 px wide gives 960 + 200/4 = 1010. Small: a fixed 150 dp, which
	 * is 300 px at density 2.
	 */
	void computeTopPadding()
	{
		if (mClockType == CLOCK_TYPE_LARGE)
		{
			float ww = timePaint.measureText("8") * 2;
			topPadding = (int)(mContext.getResources().getDisplayMetrics().heightPixels/2 + ww/4);
		}
		else if (mClockType == CLOCK_TYPE_SMALL)
		{
			topPadding = (int)(150*mDensity);
		}
	}
	
	public void setTheme(int theme){
		
		mTheme = theme;
		
		int[] attrs = new int[]{
				R.attr.bgFontColor,
				R.attr.fgFontColor,
				R.attr.mainBg,
				R.attr.topShadow,
				R.attr.bottomShadow
		};
		
		// Indexes below follow the attrs order: 0 is the background color, 1 the font color, 3 and
		// 4 the shadow drawables.
		TypedArray ta = mContext.obtainStyledAttributes(theme, attrs);
	
		bgcolor = ta.getInt(0, Color.CYAN);
		bgPaint.setColor(bgcolor);
		
		fontcolor = ta.getInt(1, Color.CYAN);
		timePaint.setColor(fontcolor);
		datePaint.setColor(fontcolor);
		
		// SRC_ATOP keeps the bitmap's alpha and replaces its color, tinting the chime icon with
		// the font color when lit and the background color in the template.
		chimePaint.setColorFilter(new PorterDuffColorFilter(fontcolor, PorterDuff.Mode.SRC_ATOP));
		chimeBgPaint.setColorFilter(new PorterDuffColorFilter(bgcolor, PorterDuff.Mode.SRC_ATOP));
		
		//Classic theme
		if (mTheme == R.style.Theme_Classic){
			
			mTop = ta.getDrawable(3);
			mBottom = ta.getDrawable(4);
			
		}
		
		// Keeps mBottom non-null, because drawBackGround draws it for the Classic theme.
		if (mBottom == null) {
			mBottom = mContext.getResources().getDrawable(R.drawable.bottom_bg_shadow_dark);
		}

		ta.recycle();
		mainbg = 0;
	}
	
	/**
	 * drawDigitalBGEffect must run before drawTime, because drawTime places the alarm bar using
	 * bgPaint as the template left it.
	 */
	public void draw(Canvas canvas){
		calculateSize();
		computeTopPadding();
		drawBackGround(canvas);
		drawDigitalBGEffect(canvas);
		
		
		drawDate(canvas);
		drawTime(canvas);
	}
	
	private void drawBackGround(Canvas canvas){
		
		if (mTheme == R.style.Theme_Classic){
			
			// Classic decodes the plain bitmap on every call and tiles it over the full size, then
			// pins the bottom shadow to the bottom edge at its intrinsic height.
			BitmapDrawable wallpaper = new BitmapDrawable(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.digital_bg_plain));
			
			wallpaper.setBounds(0, 0, (int)mWidth, (int)mHeight);
			
		    wallpaper.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
		    wallpaper.draw(canvas);
		    
			mBottom.setBounds(0, (int) mHeight-mBottom.getIntrinsicHeight(), (int)mWidth, (int)mHeight);
			mBottom.draw(canvas);
			
		} else if (mTheme == R.style.Theme_Maroon){
			
			canvas.drawColor(mContext.getResources().getColor(R.color.maroon_main_bg));
		}  
		else {
			
			canvas.drawColor(Color.BLACK);
			
		}
	
	}
	
	private void drawDate(Canvas canvas){
        String format = "EEE, d MMM, yyyy";
		Date date = new Date();
		// Uses the default locale, so day and month names follow the device language.
		SimpleDateFormat dateFormat =  new SimpleDateFormat(format);
		String dateText = dateFormat.format(date);
		
		float dww = datePaint.measureText(dateText);
		// Centered horizontally: width 1080 with text 400 wide gives x = 340.
		float dx = (mWidth - dww)/2;
		
		canvas.drawText(dateText, dx, datePadding, datePaint);
		
		mArea.top = (int)datePadding;
		mArea.left = (int)dx;
		mArea.right = (int)(dx+dww);
	}
	
	private void drawDigitalBGEffect(Canvas canvas){
		
		// Resets typeface, size and bold because the previous call left bgPaint set up for
		// alarm-bar text.
		bgPaint.setTypeface(mDigiItalicFont);
		
		bgPaint.setTextSize(textSize);
		bgPaint.setFakeBoldText(false);
		
		String bgTime = "88188";
		float ww = bgPaint.measureText(bgTime)+gapBetweenDigits*4;
		bgPaint.setTextSize(textSize);

		//Hour left '8''8'
		float f = bgPaint.measureText("8");
		float c = bgPaint.measureText(":");
		float startText = (mWidth - ww)/2;
		String hourFirst = "8";
		canvas.drawText(hourFirst, startText, topPadding, bgPaint);
		String hourSecond = "8";
		canvas.drawText(hourSecond, startText + f + gapBetweenDigits, topPadding, bgPaint);
		//:
		canvas.drawText(":", startText + f + gapBetweenDigits+f + gapBetweenDigits, topPadding, bgPaint);
		//Minute
		String minuteFirst = "8";
		// Cell positions shared with drawTime, measured from startText: hours at 0 and f+g, colon
		// at 2f+2g, minutes at 2f+3g+c and 3f+4g+c.
		canvas.drawText(minuteFirst, startText + 2*f + 3*gapBetweenDigits + c , topPadding, bgPaint);
		String minuteSecond = "8";
		canvas.drawText(minuteSecond, startText + 3*f + 4*gapBetweenDigits + c , topPadding, bgPaint);

		//Draw alarm bar itself
		bgPaint.setTypeface(null);
		bgPaint.setTextSize(alarmSize);
		bgPaint.setFakeBoldText(true);
		
		String dummyText = "8";
		float dw = bgPaint.measureText(dummyText);
		String alarmT = "ALARM";
		String am = "AM";
		String pm = "PM";
		String t24 = "24";
		
		float textW = 0;
		textW += bgPaint.measureText(alarmT);
		textW += bgPaint.measureText(am);
		textW += bgPaint.measureText(pm);
		textW += bgPaint.measureText(t24);
		textW += mChimeIndicator.getWidth();
		
		// Row width is the four labels, the icon and three 20 dp gaps; startX centers it.
		textW += 20*mDensity*3;
		
		int startX = (int) ((mWidth - (int) textW)/2);
		int topX = (int) (topPadding+10*mDensity);
		
		chimePaint.setColor( timePaint.getColor() );
		// The icon sits 1.15 "8"-widths below topX and the labels two widths plus 10 px below it;
		// each label starts 20 dp past the previous one, truncated to whole pixels.
		canvas.drawBitmap(mChimeIndicator, startX, topX+(float)(dw*1.15), chimeBgPaint);
		
		float labelX = startX + 20*mDensity + mChimeIndicator.getWidth();
		float labelY = topX + dw*2+10;

		labelX = (int)labelX;
		canvas.drawText(alarmT, labelX, labelY, bgPaint);
		labelX += 20*mDensity + bgPaint.measureText(alarmT);
		labelX = (int)labelX;
		canvas.drawText(am, labelX, labelY, bgPaint);
		labelX += 20*mDensity + bgPaint.measureText(am);
		labelX = (int)labelX;
		canvas.drawText(pm, labelX, labelY, bgPaint);
		labelX += 20*mDensity + bgPaint.measureText(pm);
		labelX = (int)labelX;
		canvas.drawText(t24, labelX, labelY, bgPaint);
	}
	
	private void drawTime(Canvas canvas){
		
		
		// Restores the digit font and size, since the previous drawTime ended with timePaint set
		// for alarm-bar text.
		timePaint.setTypeface(mDigiItalicFont);
		
		timePaint.setTextSize(textSize);
		timePaint.setFakeBoldText(false);
		
		//then time
		final Calendar calendar = Calendar.getInstance();
		
		int hour = 0;

		if (m24h){
			hour = calendar.get(Calendar.HOUR_OF_DAY);
		} else {
			// Calendar.HOUR gives 0 at twelve o'clock, which is shown as 12.
			hour = calendar.get(Calendar.HOUR);
			if (hour == 0) hour = 12;
		}
		
		// -1 means no leading hour digit in 12h mode
		int h1 = hour < 10 ? (m24h ? 0 : -1) : hour/10;
		int h2 = hour < 10 ? hour : hour%10;
		
		int minute = calendar.get(Calendar.MINUTE);
		int m1 = minute/10;
		int m2 = minute%10;
		
		int amPm = calendar.get(Calendar.AM_PM);
		
		String bgTime = "88188";

		float ww = timePaint.measureText(bgTime)+gapBetweenDigits*4;
		timePaint.setTextSize(textSize);
		float startText = (mWidth - ww)/2;
		
		//Hour 1'8'
		float f = timePaint.measureText("8");
		float one = timePaint.measureText("1");
		float c = timePaint.measureText(":");
		if (h1 == -1){
			startText += f+gapBetweenDigits;
		} else if (h1 == 1){
			// "1" is narrower than "8", so it is right-aligned in the cell: shift f-one, draw,
			// advance gap+one, a total of f+gap like any digit. With f 100 and one 40 it moves 60,
			// then 40+gap.
			startText += f-one;
			canvas.drawText("" + h1, startText, topPadding, timePaint);
			startText += gapBetweenDigits + one;
		} else {
			canvas.drawText("" + h1, startText, topPadding, timePaint);
			startText += gapBetweenDigits + f;
		}
		//Hour2 '8'
		if (h2 == 1) {
			startText += f-one;
			canvas.drawText("" + h2, startText, topPadding, timePaint);
			startText += gapBetweenDigits + one;
		} else {
			canvas.drawText("" + h2, startText, topPadding, timePaint);
			startText += gapBetweenDigits + f;
		}
		//Colon ':', toggled every half second
		long diff = System.currentTimeMillis() - mSecondUpdatedTime;
		if (diff < 0) mSecondUpdatedTime = System.currentTimeMillis();
		if (diff >= 500) {
			if (mSecondVisible) mSecondVisible = false;
			else {
				canvas.drawText(":", startText, topPadding, timePaint);
				mSecondVisible = true;
			}
			mSecondUpdatedTime = System.currentTimeMillis();
		} else if (mSecondVisible){
			canvas.drawText(":", startText, topPadding, timePaint);
		}
		// Advances past the colon cell whether or not the colon was drawn.
		startText += c + gapBetweenDigits;
		//Minute1 '8'
		//then minutes
		if (minute > 9){
			if (m1 == 1){
				startText += f-one;
				canvas.drawText("" + m1, startText, topPadding, timePaint);
				startText += gapBetweenDigits + one;
			} else {
				canvas.drawText("" + m1, startText, topPadding, timePaint);
				startText += gapBetweenDigits + f;
			}
			//Minute2 '8'
			if (m2 == 1) {
				startText += f-one;
				canvas.drawText("" + m2, startText, topPadding, timePaint);
			} else {
				canvas.drawText("" + m2, startText, topPadding, timePaint);
			}
		} else {
			//Leading zero
				canvas.drawText("0", startText, topPadding, timePaint);
				startText += f + gapBetweenDigits;
			//Minute2 '8'
			if (m2 == 1) {
				startText += f-one;
				canvas.drawText("" + m2, startText, topPadding, timePaint);
			} else {
				canvas.drawText("" + m2, startText, topPadding, timePaint);
			}
		}
		
		
		//Alarm bar indicators

		timePaint.setTypeface(null);
		timePaint.setTextSize(alarmSize);
		timePaint.setFakeBoldText(true);
		
		String dummyText = "8";
		// Widths come from bgPaint, which the template left at the same bold default font and
		// size, so each lit label covers its dim copy.
		float dw = bgPaint.measureText(dummyText);
		String alarmT = "ALARM";
		String am = "AM";
		String pm = "PM";
		String t24 = "24";
		
		float textW = 0;
		textW += bgPaint.measureText(alarmT);
		textW += bgPaint.measureText(am);
		textW += bgPaint.measureText(pm);
		textW += bgPaint.measureText(t24);
		textW += mChimeIndicator.getWidth();
		
		textW += 20*mDensity*3;
		
		int startX = (int) ((mWidth - (int) textW)/2);
		int topX = (int) (topPadding+10*mDensity);
		
		// Only enabled indicators are drawn, but every slot is still advanced, so positions never
		// shift.
		if (mChimeEnabled) {
			chimePaint.setColor( timePaint.getColor() );
			canvas.drawBitmap(mChimeIndicator, startX, topX+(float)(dw*1.15), chimePaint);
		}
		
		float labelX = startX + 20*mDensity + mChimeIndicator.getWidth();
		float labelY = topX + dw*2+10;

		labelX = (int)labelX;
		
		if (mAlarmEnabled) canvas.drawText(alarmT, labelX, labelY, timePaint);
		labelX += 20*mDensity + bgPaint.measureText(alarmT);
		labelX = (int)labelX;
		
		if (amPm == Calendar.AM && !m24h) canvas.drawText(am, labelX, labelY, timePaint);
		labelX += 20*mDensity + bgPaint.measureText(am);
		labelX = (int)labelX;
		
		if (amPm == Calendar.PM && !m24h) canvas.drawText(pm, labelX, labelY, timePaint);
		labelX += 20*mDensity + bgPaint.measureText(pm);
		labelX = (int)labelX;
		
		if (m24h) canvas.drawText(t24, labelX, labelY, timePaint);
		
		// The region's bottom is the alarm bar's top line.
		mArea.bottom = topX;
	}
}
