/*
 * Records audio to an AMR file and plays clips back, reporting state changes to Lua through
 * JniCallback. A single static status moves between idle, recording and playing: start is refused
 * unless the status is idle, and reset returns everything to idle while releasing the recorder,
 * player and volume timer. While recording, a timer polls the amplitude and sends changes as
 * AUDIO_RECORD_VOLUME_CHANGE.
 */
package org.cocos2dx.lua.sdk;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.JniCallback;

public class AudioRecorderSDKHelper {
    private static final String AUDIO_RECORD_START_ERROR = "AUDIO_RECORD_START_ERROR";
    private static final String AUDIO_RECORD_STOP = "AUDIO_RECORD_STOP";
    private static final String AUDIO_RECORD_PLAY_FINISH = "AUDIO_RECORD_PLAY_FINISH";
    private static final String AUDIO_RECORD_PLAY_ERROR = "AUDIO_RECORD_PLAY_ERROR";
    private static final String AUDIO_RECORD_VOLUME_CHANGE = "AUDIO_RECORD_VOLUME_CHANGE";
    private static MediaRecorder mRecorder;
    private static MediaPlayer mPlayer;
    private static String mStoragePath;
    private static Timer mTimer;
    /**
     * Starts idle and holds one of the three STATUS values below.
     */
    private static int mStatus = -1;
    private static final int STATUS_IDLE = -1;
    private static final int STATUS_RECORDING = 1;
    private static final int STATUS_PLAYING = 2;
    /**
     * Last amplitude sent; -1 is below any non-negative reading, so the first poll after a reset
     * is always sent.
     */
    private static int mPrevVolume = -1;

    public static void start() {
        start("");
    }

    /**
     * Refuses with code STATUS unless idle, and an empty path falls back to getRecordFilePath. The
     * status is set to recording before setup so a repeated call is rejected; any setup failure
     * resets to idle and reports EXCEPTION.
     */
    public static void start(String path) {
        if (STATUS_IDLE != mStatus) {
            callbackToLua(AUDIO_RECORD_START_ERROR, "STATUS");
            return;
        }

        mStatus = STATUS_RECORDING;
        if (TextUtils.isEmpty(path))
            path = getRecordFilePath();

        try {
            File file = new File(path);
            // An earlier file at the path is removed before recording starts.
            if (file.exists())
                file.delete();
            mRecorder = new MediaRecorder();
            // Mono AMR narrowband at 8000 Hz; MediaRecorder needs this order of source, format,
            // encoder and output file, then prepare before start.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setAudioEncodingBitRate(8);
            mRecorder.setAudioChannels(1);
            mRecorder.setAudioSamplingRate(8000);
            mRecorder.setOutputFile(path);
            mRecorder.prepare();
            mRecorder.start();
            startCatchVolumeChange();
        } catch (Exception e) {
            e.printStackTrace();
            reset();
            callbackToLua(AUDIO_RECORD_START_ERROR, "EXCEPTION");
        }
    }

    /**
     * Always resets and reports AUDIO_RECORD_STOP, even when nothing was recording.
     */
    public static void stop() {
        reset();
        callbackToLua(AUDIO_RECORD_STOP, "");
    }

    /**
     * Plays a clip without checking the current status, and no activity gives
     * AUDIO_RECORD_PLAY_ERROR with code STATUS. Setting the playing status also stops volume
     * reports, since the timer sends only while recording.
     */
    public static void play(String path) {
        AppActivity activity = AppActivity.getInstance();
        if (null == activity) {
            callbackToLua(AUDIO_RECORD_PLAY_ERROR, "STATUS");
            return;
        }

        mStatus = STATUS_PLAYING;
        try {
            // MediaPlayer.create returns null on failure. The following call then throws into the
            // catch, which reports "EXCEPTION". A clip still playing is released first.
            if (null != mPlayer)
                mPlayer.release();
            mPlayer = MediaPlayer.create(activity, Uri.parse(path));
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlay();
                }
            });
            mPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            reset();
            callbackToLua(AUDIO_RECORD_PLAY_ERROR, "EXCEPTION");
        }
    }

    /**
     * Also runs from the completion listener, so a finished clip resets state and reports
     * AUDIO_RECORD_PLAY_FINISH.
     */
    public static void stopPlay() {
        reset();
        callbackToLua(AUDIO_RECORD_PLAY_FINISH, "");
    }

    private static void startCatchVolumeChange() {
        if (null != mTimer)
            mTimer.cancel();
        mTimer = new Timer();
        // Polls every 500 ms from time 0 on the Timer thread, so callbacks arrive off the UI
        // thread. A value is sent only when the amplitude differs from the last one sent. The
        // class lock, which reset() holds too, keeps the recorder from being released mid-read.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (AudioRecorderSDKHelper.class) {
                    if (null != mRecorder && STATUS_RECORDING == mStatus) {
                        int curr = mRecorder.getMaxAmplitude();
                        if (mPrevVolume != curr) {
                            mPrevVolume = curr;
                            callbackToLua(AUDIO_RECORD_VOLUME_CHANGE, String.valueOf(curr));
                        }
                    }
                }
            }
        }, 0, 500);
    }

    /**
     * The default path is built once from the Cocos2d-x writable directory and then cached.
     */
    public static String getRecordFilePath() {
        if (null == mStoragePath)
            mStoragePath = Cocos2dxHelper.getCocos2dxWritablePath() + "/recond_temp.amr";
        return mStoragePath;
    }

    /**
     * Each resource is nulled in finally even if stop or release throws, so the next start or play
     * finds no leftover recorder or player, and a second call does nothing more.
     */
    private static synchronized void reset() {
        mStatus = STATUS_IDLE;
        mPrevVolume = -1;
        if (null != mTimer) {
            mTimer.cancel();
            mTimer = null;
        }
        if (null != mRecorder) {
            try {
                mRecorder.stop();
                mRecorder.reset();
                mRecorder.release();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mRecorder = null;
            }
        }
        if (null != mPlayer) {
            try {
                mPlayer.stop();
                mPlayer.reset();
                mPlayer.release();
                mPlayer.setOnCompletionListener(null);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mPlayer = null;
            }
        }
    }

    /**
     * Uses the two-argument JniCallback form, which takes no Lua callback id, unlike
     * AlbumSDKHelper.
     */
    public static void callbackToLua(String result, String code) {
        JniCallback.callbackToLua(result, code);
    }
}
