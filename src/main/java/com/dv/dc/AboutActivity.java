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
    Timer mAnimator = new Timer();
    private int mCurrentCount;
    private final int mFinalCount = 6;
    int mLogClick = 0;
    SharedPreferences mSP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme();
        setContentView(R.layout.about);
        setupViews();
        setBrightness();
    }

    private void setupViews() {
        this.mSP = getSharedPreferences("clock", 0);
        // The fifth tap turns logging on; any other tap turns it off.
        findViewById(R.id.droidveda).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutActivity.this.mLogClick++;
                if (AboutActivity.this.mLogClick == 5) {
                    AboutActivity.this.mSP.edit().putBoolean("log_enabled", true).apply();
                    Utils.LOG_ENABLED = true;
                } else {
                    AboutActivity.this.mSP.edit().putBoolean("log_enabled", false).apply();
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
                AboutActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AboutActivity.this.mCurrentCount++;
                        if (AboutActivity.this.mCurrentCount != 6) {
                            if (droidveda.getVisibility() == 0) {
                                droidveda.setVisibility(4);
                                return;
                            } else if (droidveda.getVisibility() == 4) {
                                droidveda.setVisibility(0);
                                return;
                            } else {
                                return;
                            }
                        }
                        droidveda.setVisibility(0);
                        AboutActivity.this.mAnimator.cancel();
                    }
                });
            }
        }, 1000L, 500L);
        TextView tv = (TextView) findViewById(R.id.contact);
        tv.setTypeface(tf2);
        tv.setText(Html.fromHtml("<u>" + ((Object) tv.getText()) + "</u>"));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutActivity.this.sendEmail(AboutActivity.this.getString(R.string.contact));
            }
        });
        TextView tv2 = (TextView) findViewById(R.id.website);
        tv2.setTypeface(tf2);
        Linkify.addLinks(tv2, 1);
        TextView tv3 = (TextView) findViewById(R.id.info);
        tv3.setTypeface(tf2);
        tv3.setText(Html.fromHtml("<u>" + ((Object) tv3.getText()) + "</u>"));
        tv3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutActivity.this.sendEmail(AboutActivity.this.getString(R.string.info));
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
        tvRate.setText(Html.fromHtml("<u>" + ((Object) tvRate.getText()) + "</u>"));
        tvRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutActivity.this.launchMarket();
            }
        });
        TextView tvUpgrade = (TextView) findViewById(R.id.upgrade);
        tvUpgrade.setText(Html.fromHtml("<u>" + ((Object) tvUpgrade.getText()) + "</u>"));
        tvUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutActivity.this.launchMarketForUpgrade();
            }
        });
        String storeCode = getString(R.string.store_code);
        int i = 0;
        while (true) {
            if (i >= Constants.SELLLING_STORES.length) {
                break;
            } else if (storeCode.equalsIgnoreCase(Constants.SELLLING_STORES[i])) {
                tvUpgrade.setVisibility(0);
                break;
            } else {
                i++;
            }
        }
    }

    private void sendEmail(String email) {
        Intent emailIntent = new Intent("android.intent.action.SEND");
        String addName = "";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            addName = " V " + pi.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        emailIntent.setType("text/plain");
        emailIntent.putExtra("android.intent.extra.EMAIL", new String[]{email});
        emailIntent.putExtra("android.intent.extra.SUBJECT", getString(R.string.app_name) + addName + " : " + getString(R.string.store_name));
        emailIntent.putExtra("android.intent.extra.TEXT", "Model: " + Build.MODEL + "\nManufacturer: " + Build.BRAND + " \nAndroid Version: " + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + "\n\n");
        try {
            startActivity(Intent.createChooser(emailIntent, "email"));
        } catch (ActivityNotFoundException e2) {
            Toast.makeText(this, "Could not launch email composer", 0).show();
        }
    }

    private void launchMarket() {
        Uri uri = Uri.parse(getString(R.string.market_link) + getPackageName());
        Intent myAppLinkToMarket = new Intent("android.intent.action.VIEW", uri);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Couldn't launch the market", 1).show();
        }
    }

    private void launchMarketForUpgrade() {
        Uri uri = Uri.parse(getString(R.string.market_link_upgrade) + "com.dv.dcpaid");
        Intent myAppLinkToMarket = new Intent("android.intent.action.VIEW", uri);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Couldn't launch the market", 1).show();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
}
