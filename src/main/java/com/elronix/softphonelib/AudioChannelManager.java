package com.elronix.softphonelib;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

/**
 * This is a class used to manage audio connection related issues
 *
 */
public class AudioChannelManager {
    private static final String TAG = "AudioChannelManager";
    private static final boolean DEBUG = true;

    // Keys used for get audio settings
    private static final String IN_CALL_MODE_KEY = "incall";
    private static final String WIRED_DEVICE_IN_KEY = "wired_in";
    private static final String WIRED_DEVICE_OUT_KEY = "wired_out";

    // The audio manager used by audio manager
    private AudioManager mAudioManager;

    // The handler used for process audio settings
    private AudioHandler mAudioHandler;

    // The context that audio manager registered
    private Context mContext;

    // Audio working thread
    private HandlerThread mAudioThread;

    // Phone in call mode.
    public static final int IN_CALL_MODE_DEFAULT = 0;
    public static final int IN_CALL = 1; // The phone is in call state

    // Phone wired device in.
    public static final int WIRED_DEFAULT = 0;
    public static final int WIRED_HANDSET = 1;
    public static final int WIRED_HEADSET = 2;
    public static final int WIRED_GROUP   = 3;

    public static final int PHONE_STATE_IDLE = 0;
    public static final int PHONE_STATE_RINGING = 1;
    public static final int PHONE_STATE_OFFHOOK = 2;

    public static final int NOT_IN_CALL = 0;

    /**
     * The channel values reuse other constants' numbers: speaker 1, handset 2, headset 3, default
     * -1. A channel compared with a phone state will match numerically, for example
     * AUDIO_CHANNEL_SPEAKER == PHONE_STATE_RINGING.
     */
    public static final int AUDIO_CHANNEL_SPEAKER = PHONE_STATE_RINGING;
    public static final int AUDIO_CHANNEL_HANDSET = PHONE_STATE_OFFHOOK;
    public static final int AUDIO_CHANNEL_DEFAULT = - 1;
    public static final int AUDIO_CHANNEL_HEADSET = WIRED_GROUP;
    // Original audio mode value
    private int mAudioMode = IN_CALL_MODE_DEFAULT;

    /**
     * Bound to the background audio thread's looper, so Runnables posted to it run off the UI
     * thread.
     */
    private final class AudioHandler extends Handler {
        private Looper mLooper;

        public AudioHandler(Looper looper) {
            super(looper);
            mLooper = looper;
            if(DEBUG) Log.d(TAG, "AudioHandler created.");
        }

    }

    /**
     * Each instance starts its own background HandlerThread.
     */
    public AudioChannelManager(Context ctx) {
        this.mContext = ctx;
        // Get audio manager from system
        mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

        // Setup audio handler thread
        mAudioThread = new HandlerThread(TAG,
                Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper. getLooper returns null for a thread that is
        // not alive, and once started it waits until the looper exists.
        mAudioThread.start();
        mAudioHandler = new AudioHandler(mAudioThread.getLooper());
    }

    /**
     * Quits the background thread once its queued work is done. The instance is not used after.
     */
    public void release() {
        mAudioThread.quitSafely();
    }



}
