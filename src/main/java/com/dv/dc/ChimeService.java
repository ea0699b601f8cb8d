/*
 * Plays a single chime each time it is started, chosen by the "chimetype" preference. The chime is
 * either a bundled sound played on the alarm stream or the current time spoken by TextToSpeech. If
 * the speech engine fails to initialise, the service falls back to the sound. A CPU wake lock is
 * taken in onCreate and released in onDestroy. A five-second Timer stops the service, and the end
 * of sound playback can stop it sooner. onDestroy then stops the player, shuts down speech and
 * cancels the timer.
 */
package com.dv.dc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ChimeService extends Service implements OnInitListener {
    private static final String TAG = "ChimeService";
    private MediaPlayer mMediaPlayer;
    private TextToSpeech mTts;
    /**
     * Bounds the service's lifetime to five seconds, whichever chime path was taken.
     */
    private Timer mStopper;

    @Override
    public IBinder onBind(Intent arg0) {
        // The service is not bindable and runs only through start commands.
        return null;
    }

    @Override
    public void onCreate() {
        // Paired with AlarmAlertWakeLock.releaseCpuLock in onDestroy.
        AlarmAlertWakeLock.acquireCpuWakeLock(this);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // stop() tolerates a null player, which is the case for the speech path or after a
        // playback error.
        stop();
        if (mTts!=null) {
            mTts.shutdown();
        }
        if (mStopper!=null) {
            mStopper.cancel();
        }

        AlarmAlertWakeLock.releaseCpuLock();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "onStartCommand");
        SharedPreferences prefs = getSharedPreferences("clock", Context.MODE_PRIVATE);
        int type = prefs.getInt("chimetype", 0);

        // Type 0, the default, plays the sound; any other value uses speech. TextToSpeech
        // initialises asynchronously, so onInit either speaks or falls back to the sound.
        if (type==0) {
            play();
        } else {
            mTts = new TextToSpeech(this, this);
        }

        // Timer runs its task on its own thread. After 5000 ms stopSelf ends the service, and
        // onDestroy then cuts off any sound or speech still running.
        mStopper = new Timer();
        mStopper.schedule(new TimerTask() {
            @Override
            public void run() {
                stopSelf();
            }
        }, 5000);


        // If the process is killed, the service is not recreated, so a missed chime is not
        // replayed.
        return START_NOT_STICKY;
    }

    private void play() {
        mMediaPlayer = new MediaPlayer();
        // The player is released and nulled here so that the later stop() call does not touch a
        // released player.
        mMediaPlayer.setOnErrorListener(new OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e("", "Error occurred while playing audio.");
                mp.stop();
                mp.release();
                mMediaPlayer = null;
                return true;
            }
        });
        // Completion ends the service before the five-second timer fires.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                stopSelf();
            }
        });

        try {
            setDataSourceFromResource(getResources(), mMediaPlayer, R.raw.casio_chime);
            startAlarm(mMediaPlayer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void startAlarm(MediaPlayer player)
            throws java.io.IOException, IllegalArgumentException,
            IllegalStateException {
        // The stream type must be set before prepare for the alarm stream to take effect.
        player.setAudioStreamType(AudioManager.STREAM_ALARM);

        SharedPreferences prefs = getSharedPreferences("clock", Context.MODE_PRIVATE);
        int amplify = prefs.getInt("alarmvolume", Constants.DEFAULT_PREFS_VOLUME);

        // "alarmvolume" is stored in tenths: 7 gives 0.7f, and 10 gives full volume on setVolume's
        // 0 to 1 scale.
        float volume = (float) amplify / 10;
        player.setVolume(volume, volume);
        // Prepare _mMediaPlayer to play (MUST call). This method blocks until the player has been prepared.
        player.setLooping(false);
        player.prepare();
        player.start();
    }

    private void setDataSourceFromResource(Resources resources,
                                           MediaPlayer player, int res) throws java.io.IOException {
        // The raw resource sits inside the package, so it is passed as a descriptor with an offset
        // and a length; the descriptor can be closed once setDataSource returns.
        AssetFileDescriptor afd = resources.openRawResourceFd(res);
        if (afd != null) {
            player.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            afd.close();
        }
    }

    public void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void onInit(int status) {
        // The default locale is applied only when its language data is available; otherwise the
        // engine keeps its current language. QUEUE_FLUSH discards anything already queued.
        if (status == TextToSpeech.SUCCESS) {
            Locale loc = Locale.getDefault();
            int res = mTts.isLanguageAvailable(loc);

            if (res!=TextToSpeech.LANG_MISSING_DATA &&res!=TextToSpeech.LANG_NOT_SUPPORTED ) {
                mTts.setLanguage(loc);
            }
            mTts.speak(getTimeText(), TextToSpeech.QUEUE_FLUSH, null);
        } else {
            mTts=null;
            play();
        }
    }

    /**
     * Trace for English in 12-hour mode at 3:05 PM: "It is " + " 3" + " O 5" + " Pee M.". At
     * minute 0 no minute part is added. Calendar.HOUR reads 0 at noon and at midnight, and that is
     * spoken as 12. In 24-hour mode 0 is kept, so 00:30 gives "The time is  0 30".
     */
    private String getTimeText() {
        SharedPreferences prefs = getSharedPreferences("clock", Context.MODE_PRIVATE);
        boolean is24 = prefs.getBoolean("24", false);
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR);
        String lang = "";

        // The English check compares display names of languages, so any English-language locale
        // matches regardless of country.
        if (TextUtils.equals(Locale.getDefault().getDisplayLanguage(), Locale.ENGLISH.getDisplayLanguage())) {
            if (!is24) {
                lang = "It is ";
            } else {
                hour = calendar.get(Calendar.HOUR_OF_DAY);
                lang = "The time is ";
            }
        } else if (is24) {
            hour = calendar.get(Calendar.HOUR_OF_DAY);
        }

        String textToSpell = lang+" "+(is24||hour!=0?hour:12);
        int minute = calendar.get(Calendar.MINUTE);
        if (minute>9) {
            textToSpell += " "+minute;
        } else if (minute>0) {
            textToSpell += " O ";
            textToSpell += minute;
        }

        if (!is24) {
            if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
                textToSpell += " Ae M.";
            } else {
                textToSpell += " Pee M.";
            }
        }
        return textToSpell;
    }

}
