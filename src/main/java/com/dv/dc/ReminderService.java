/*
 * Foreground service that loops an alarm sound for as long as it runs. onCreate posts the
 * notification, registers a receiver for the stop and snooze actions, arms a timer that broadcasts
 * stop after the timeout, and starts playback. onStartCommand either stops the service (extra
 * "stop") or rearms the timer and restarts the sound. Every stop route ends in stopSelf; onDestroy
 * then releases the player, cancels the timer, broadcasts ACTION_ALARM_STOPPED and unregisters the
 * receiver. Tone choice and volume come from the "clock" shared preferences.
 */
package com.dv.dc;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

public class ReminderService extends Service {

	private static final int KILLER = 1000;

	/**
	 * Read as minutes by enableKiller: "5" becomes 5 * 60 * 1000 = 300000 ms before the stop
	 * broadcast.
	 */
	private static final String DEFAULT_ALARM_TIMEOUT = "5";

	private static final float IN_CALL_VOLUME = 0.125f;

	private static final String TAG = "ReminderService";

	/**
	 * Null whenever no sound is set up; the error listener also clears it.
	 */
	private MediaPlayer mMediaPlayer;

	private Timer mKillerTimer;

	/**
	 * Guards stop() so that a second call does not touch a player that was already released.
	 */
	private boolean mPlaying = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Utils.log("onCreate");

		// Posts the alarm notification under id 1 and keeps the service in the foreground while
		// the sound plays.
		startForeground(1, getSimpleNotification(this));

		IntentFilter filter = new IntentFilter(Constants.ACTION_STOP_ALARM);
		filter.addAction(Constants.ACTION_SNOOZE_ALARM);

		// register the receiver as not exported where the API supports it
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(mStopAlertReceiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mStopAlertReceiver, filter);
		}

		enableKiller();
		// onStartCommand also calls play for the first start, but play begins with stop(), so that
		// second call replaces this player instead of overlapping it.
		play();
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Utils.log("Reminder Service stop");
		stop();
		disableKiller();
		// broadcast that the alarm stopped
		sendBroadcast(new Intent(Constants.ACTION_ALARM_STOPPED));
		// The receiver is unregistered last, after the stopped broadcast has gone out.
		unregisterReceiver(mStopAlertReceiver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Utils.log("Reminderservice onStartCommand");
		// A sticky restart hands in no intent, and the alarm plays on.
		boolean stop = intent != null && intent.getBooleanExtra("stop", false);
		if (stop) {
			// Cleanup is left to onDestroy, which stopSelf brings about.
			stopSelf();

		} else {
			enableKiller();
			play();
		}
		return START_STICKY;
	}

	private void play() {
		// Releases any running player first, so restarts never leave two players sounding.
		stop();
		sendBroadcast(new Intent(Constants.ACTION_ALARM_PLAYING));
		Log.d(TAG, "started playing");
		mMediaPlayer = new MediaPlayer();
		// On a playback error the player is released and the field cleared, while mPlaying stays
		// true; a later stop() then finds null and skips the release.
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what,
					int extra) {
				Log.e("", "Error occurred while playing audio.");
				mp.stop();
				mp.release();
				mMediaPlayer = null;
				return true;
			}
		});

		try {
			// Use the built-in tone, or the chosen tone with the built-in one as fallback
			if (getSharedPreferences("clock", Context.MODE_PRIVATE).getBoolean(
					Constants.PREFS_USE_BUILT_IN_TONE, true)) {
				setDataSourceFromResource(this.getResources(), mMediaPlayer,
						R.raw.fallbackring);
			} else {

				String alertURL = getSharedPreferences("clock",
						Context.MODE_PRIVATE).getString(Constants.PREFS_ALARM_TONE,null);
				Uri sounduri;
				try {
					// A missing or empty stored tone falls back to the system default alarm URI.
					if (!TextUtils.isEmpty(alertURL)) {
						sounduri = Uri.parse(alertURL);
					} else {
						sounduri = RingtoneManager
								.getDefaultUri(RingtoneManager.TYPE_ALARM);
					}

					mMediaPlayer.setDataSource(getApplicationContext(),
							sounduri);
				} catch (Exception e) {
					setDataSourceFromResource(this.getResources(), mMediaPlayer,
							R.raw.fallbackring);
				}

			}

			startAlarm(mMediaPlayer);
		} catch (Exception ex) {
			ex.printStackTrace();
			// The tone could not be prepared or started: sound the built-in one instead
			try {
				// reset returns the player to the idle state, which a fresh setDataSource call
				// requires after a failed prepare or start.
				mMediaPlayer.reset();
				setDataSourceFromResource(this.getResources(), mMediaPlayer,
						R.raw.fallbackring);
				startAlarm(mMediaPlayer);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Set even if both attempts failed, so that stop() still releases whatever player exists.
		mPlaying = true;
	}

	private void startAlarm(MediaPlayer player)
			throws java.io.IOException, IllegalArgumentException,
			IllegalStateException {
		final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// The stream type must be set before prepare for it to take effect.
		player.setAudioStreamType(AudioManager.STREAM_ALARM);
		// The stored value is scaled by ten: 3 gives 0.3f, 10 gives 1.0f on both channels.
		float vol = getSharedPreferences("clock",
				Context.MODE_PRIVATE).getInt(Constants.PREFS_ALARM_VOLUME,
				Constants.DEFAULT_PREFS_VOLUME) / 10.0f;
		player.setVolume(vol, vol);
		// Looping keeps the sound going until the service stops the player.
		player.setLooping(true);
		player.prepare();
		player.start();
	}

	private void setDataSourceFromResource(Resources resources,
			MediaPlayer player, int res) throws java.io.IOException {
		AssetFileDescriptor afd = resources.openRawResourceFd(res);
		if (afd != null) {
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
			// The player no longer needs this descriptor once setDataSource returns, so it is
			// closed at once.
			afd.close();
		}
	}

	/**
	 * The stop and snooze actions are handled alike here: either one only stops the service.
	 */
	private BroadcastReceiver mStopAlertReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			stopSelf();
		}
	};

	public void stop() {
		if (mPlaying) {
			mPlaying = false;

			// Stop audio playing
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
	}

	/**
	 * Cancels any earlier timer first, so at most one stop broadcast is pending.
	 */
	private void enableKiller() {
		if (mKillerTimer != null) {
			mKillerTimer.cancel();
		}

		int time = Integer.parseInt(DEFAULT_ALARM_TIMEOUT);

		Log.d(TAG, " autosnooze after : " + time);

		// -1 would turn the auto-stop off; with the constant "5" the timer is always scheduled.
		if (time != -1) {
			mKillerTimer = new Timer();
			// Stop the alarm after the timeout in minutes
			mKillerTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					Log.d(TAG, " sending broadcast to stop alarm");
					// This broadcast reaches this service's own mStopAlertReceiver, which calls
					// stopSelf.
					sendBroadcast(new Intent(Constants.ACTION_STOP_ALARM));
				}
			}, time * 60 * 1000);
		}
	}

	private void disableKiller() {
		Log.d(TAG, " killer disabled ");
		if (mKillerTimer != null) {
			mKillerTimer.cancel();
		}
	}

	/** Simple notification to show that the reminder service is active. */
	public Notification getSimpleNotification(Context context) {
		Intent stopReminder = new Intent(context, RealClockActivity.class);
		// unique data so each launch intent is distinct
		Uri uri = Uri.parse("http://www.b.com/"+System.currentTimeMillis());
		stopReminder.setData(uri);
		stopReminder.putExtra("id", 1);
		stopReminder.putExtra("reminder", true);

		// Request codes 0, 1 and 2 keep the three pending intents apart, so FLAG_UPDATE_CURRENT
		// does not merge them.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				stopReminder, PendingIntent.FLAG_IMMUTABLE);

		int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

		// Dismiss action: stops the service
		Intent serviceIntent=new Intent(context, ReminderService.class);
		serviceIntent.putExtra("stop", true);
		PendingIntent actionIntent=PendingIntent.getService(context, 1, serviceIntent, flags);

		Intent snoozeintent = new Intent();
		snoozeintent.setAction(Constants.ACTION_SNOOZE_ALARM);
		snoozeintent.putExtra("snooze", true);
		snoozeintent.setClass(context, AlarmInitReceiver.class);

		PendingIntent snoozeactionIntent = PendingIntent.getBroadcast(context,
				2, snoozeintent, flags);

		// Posted on the "alarm" notification channel as a high-priority alarm-category
		// notification.
		Notification notification = new NotificationCompat.Builder(context, "alarm")
				.setCategory(NotificationCompat.CATEGORY_ALARM)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.dc_alarm))
				.setSmallIcon(
						R.drawable.ic_launcher)
				         .setDeleteIntent(actionIntent)
                        .setAutoCancel(true)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setLargeIcon(
						BitmapFactory.decodeResource(
								context.getResources(),
								R.drawable.ic_launcher))
				.setContentIntent(pendingIntent)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setVibrate(new long[] {1000})
				.setOngoing(false)
				.setColor(0xE15B55)
				.addAction(R.drawable.admob_close_button_white_cross, "Dismiss", actionIntent)
				.addAction(R.drawable.ic_snooze_grey600_24dp, "Snooze", snoozeactionIntent).build();

		// Asks for a blinking light: 800 ms on, then 200 ms off.
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.ledOnMS = 800;
		notification.ledOffMS = 200;

		return notification;
	}
}
