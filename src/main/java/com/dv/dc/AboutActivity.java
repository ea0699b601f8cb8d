/*
 * Shows the about screen. It styles the credit, contact, website and version labels with a bundled
 * monospaced font, and wires taps to logging, email and store actions. onCreate sets the theme and
 * layout before setupViews looks up views, then calls setBrightness. A Timer blinks the credit
 * label from a background thread, posting each toggle to the UI thread, and keeps its tick count
 * in mCurrentCount. The contact links build an email chooser carrying device details, and the
 * store links open market URLs built from string resources.
 */
package com.dv.dc;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class AboutActivity extends BaseActivity {
    /**
     * Fires the blink ticks. It is cancelled from the UI thread once the tick count reaches
     * mFinalCount, and a cancelled Timer cannot schedule tasks again.
     */
    Timer mAnimator = new Timer();
    private int mCurrentCount;
    private final int mFinalCount = 6;
    /**
     * Counts taps on the credit label since the activity was created. It is never reset, so only
     * the tap that brings it to exactly 5 enables logging.
     */
    int mLogClick = 0;
    /**
     * Holds the "clock" preferences, assigned in setupViews. The tap handler writes log_enabled
     * here and mirrors the same value into Utils.LOG_ENABLED.
     */
    SharedPreferences mSP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupViews must follow setContentView because it finds views by id. It also assigns the
        // inherited mScreenDimmer before setBrightness is called.
        setTheme();
        setContentView(R.layout.about);
        setupViews();
        setBrightness();
    }

    private void setupViews() {
        this.mSP = getSharedPreferences("clock", MODE_PRIVATE);
        // The fifth tap turns logging on; any other tap turns it off.
        findViewById(R.id.droidveda).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLogClick++;
                if (mLogClick == 5) {
                    mSP.edit().putBoolean("log_enabled", true).apply();
                    Utils.LOG_ENABLED = true;
                } else {
                    mSP.edit().putBoolean("log_enabled", false).apply();
                    Utils.LOG_ENABLED = false;
                }
                Utils.clog("Enabled " + Utils.LOG_ENABLED);
            }
        });
        this.mScreenDimmer = findViewById(R.id.screenDimmer);
        Typeface tf2 = Typeface.createFromAsset(getAssets(), "digital_7_mono.ttf");
        TextView designedTv = (TextView) findViewById(R.id.designed);
        designedTv.setTypeface(tf2);
        final TextView droidveda = (TextView) findViewById(R.id.droidveda);
        // Blink the label a few times, then leave it visible.
        this.mAnimator.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCurrentCount++;
                        // Ticks 1 to 5 flip visibility, and a label that is GONE matches neither
                        // branch and is left alone. Example: the first tick comes at 1.0 s and the
                        // next every 0.5 s, so flips happen at 1.0, 1.5, 2.0, 2.5 and 3.0 s, and
                        // the sixth tick at 3.5 s falls through to the lines below.
                        if (mCurrentCount != mFinalCount) {
                            if (droidveda.getVisibility() == View.VISIBLE) {
                                droidveda.setVisibility(View.INVISIBLE);
                                return;
                            } else if (droidveda.getVisibility() == View.INVISIBLE) {
                                droidveda.setVisibility(View.VISIBLE);
                                return;
                            } else {
                                return;
                            }
                        }
                        // Five flips leave a visible label invisible, so the last tick forces it
                        // visible before stopping the timer.
                        droidveda.setVisibility(View.VISIBLE);
                        mAnimator.cancel();
                    }
                });
            }
        }, 1000L, 500L);
        TextView tv = (TextView) findViewById(R.id.contact);
        tv.setTypeface(tf2);
        // Wrapping the existing text in u tags underlines it so it reads as a link. Any HTML
        // already in the string resource is parsed as well.
        tv.setText(Html.fromHtml("<u>" + tv.getText() + "</u>"));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail(getString(R.string.contact));
            }
        });
        TextView tv2 = (TextView) findViewById(R.id.website);
        tv2.setTypeface(tf2);
        // Linkify turns web URLs in the text into clickable spans, so this label needs no click
        // listener.
        Linkify.addLinks(tv2, Linkify.WEB_URLS);
        TextView tv3 = (TextView) findViewById(R.id.info);
        tv3.setTypeface(tf2);
        tv3.setText(Html.fromHtml("<u>" + tv3.getText() + "</u>"));
        tv3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail(getString(R.string.info));
            }
        });
        TextView tv4 = (TextView) findViewById(R.id.version);
        tv4.setTypeface(tf2);
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            tv4.setText(getString(R.string.version) + " : " + pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView tvRate = (TextView) findViewById(R.id.rate);
        tvRate.setText(Html.fromHtml("<u>" + tvRate.getText() + "</u>"));
        tvRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchMarket();
            }
        });
        TextView tvUpgrade = (TextView) findViewById(R.id.upgrade);
        tvUpgrade.setText(Html.fromHtml("<u>" + tvUpgrade.getText() + "</u>"));
        tvUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchMarketForUpgrade();
            }
        });
        // Shows the upgrade link only when store_code equals an entry of Constants.SELLING_STORES,
        // ignoring case. With no match, the loop stops at the array length and the link keeps its
        // layout visibility.
        String storeCode = getString(R.string.store_code);
        int i = 0;
        while (true) {
            if (i >= Constants.SELLING_STORES.length) {
                break;
            } else if (storeCode.equalsIgnoreCase(Constants.SELLING_STORES[i])) {
                tvUpgrade.setVisibility(View.VISIBLE);
                break;
            } else {
                i++;
            }
        }
    }

    private void sendEmail(String email) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // Stays empty if the version lookup fails, so the subject becomes the app name followed by
        // " : " and the store name.
        String addName = "";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            addName = " V " + pi.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + addName + " : " + getString(R.string.store_name));
        // The body lists the device model, brand, Android release and API level, then ends with
        // two newlines.
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Model: " + Build.MODEL + "\nManufacturer: " + Build.BRAND + " \nAndroid Version: " + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + "\n\n");
        try {
            // Opens a chooser. If no activity can handle it, a short toast reports the failure
            // instead of letting the exception escape.
            startActivity(Intent.createChooser(emailIntent, "email"));
        } catch (ActivityNotFoundException e2) {
            Toast.makeText(this, "Could not launch email composer", Toast.LENGTH_SHORT).show();
        }
    }

    private void launchMarket() {
        // Appends this app's package name to the market_link resource to form the store URL.
        Uri uri = Uri.parse(getString(R.string.market_link) + getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Couldn't launch the market", Toast.LENGTH_LONG).show();
        }
    }

    private void launchMarketForUpgrade() {
        // Unlike launchMarket, this uses a fixed package name rather than the running app's own.
        Uri uri = Uri.parse(getString(R.string.market_link_upgrade) + "com.dv.dcpaid");
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Couldn't launch the market", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the slide transition replaces the default exit animation.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
}
