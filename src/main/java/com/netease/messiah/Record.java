/*
 * Wraps one MediaRecorder and one MediaPlayer for voice clips driven from native code: recording
 * writes mono AMR-NB audio to a path, and playback reads a file back at a set volume. initialize
 * publishes the object through the static field, then calls NativeRegisterClass. Each side keeps
 * an int state that gates its start call: prepare moves it to prepared, start to recording or
 * playing, stop back to idle, release to released. Preparing either side first stops whichever
 * side is active, and the listener classes stop or reset on errors, info events and completion.
 */
package com.netease.messiah;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class Record {
    private final String TAG = "Messiah Record";

    /**
     * Recorder lifecycle as tracked here; startRecord requires PREPARED, and isRecording requires
     * RECORDING and a live recorder.
     */
    private static final int RECORDER_STATE_NONE = 0;
    private static final int RECORDER_STATE_IDLE = 1;
    private static final int RECORDER_STATE_PREPARED = 2;
    private static final int RECORDER_STATE_RECORDING = 3;
    private static final int RECORDER_STATE_RELEASED = 4;
    private int mRecorderState = RECORDER_STATE_NONE;

    private static final int PLAYER_STATE_NONE = 0;
    private static final int PLAYER_STATE_IDLE = 1;
    private static final int PLAYER_STATE_PREPARED = 2;
    private static final int PLAYER_STATE_PLAYING = 3;
    private static final int PLAYER_STATE_RELEASED = 4;
    private int mPlayerState = PLAYER_STATE_NONE;

    private MediaRecorder mRecorder = null;
    private GameVoiceRecorderListener mRecorderListener = null;

    private MediaPlayer mPlayer = null;
    private GameVoicePlayerListener mPlayerListener = null;

    private float mPlayVolume = 1.0f;

    /**
     * Set by initialize, not by the constructor, so getInstance logs and returns null until
     * initialize has run; a later initialize replaces it.
     */
    public static Record instance = null;

    private Activity m_activity = null;

    public Record(Activity activity) {
        this.m_activity = activity;
    }

    public static Record getInstance() {
        Log.d("Messiah Record", "getInstance");
        if (instance == null) {
            Log.d("Messiah Record", "instance is null");
        }
        return instance;
    }

    public void initialize() {
        // Publishing first means getInstance already returns this object by the time
        // NativeRegisterClass runs.
        instance = this;
        NativeRegisterClass();
    }

    public static native void NativeRegisterClass();

    /**
     * Any error or info event ends the recording, including the max-duration notice armed in
     * prepareRecord; the what and extra codes are not inspected.
     */
    public static class GameVoiceRecorderListener implements android.media.MediaRecorder.OnErrorListener,
            android.media.MediaRecorder.OnInfoListener
    {
        public static final int SUCCESS = 0;
        public static final int ERROR = 1;          // 意外错误
        public static final int PAUSE = 2;          // 录音被其他应用暂停
        public static final int MAX_FILESIZE = 3;   // 多媒体录制达到文件大小限制
        public static final int MAX_DURATION = 4;   // 多媒体录制达到时长限制
        public static final int INTERRUPT = 5;      // 被播放语音打断
        public static final int UNKNOWN = 6;        // 未知错误

        private Record mRecord;

        GameVoiceRecorderListener(Record record) {
            this.mRecord = record;
        }

        @Override
        public void onError(android.media.MediaRecorder mr, int what, int extra) {
            Log.e("Messiah Record", "native-recorder: record receive error msg.");
            mRecord.stopRecord();
        }

        @Override
        public void onInfo(android.media.MediaRecorder mr, int what, int extra) {
            Log.e("Messiah Record", "native-recorder: record receive info msg.");
            mRecord.stopRecord();
        }
    }

    public static native void NativePlayRecordingFinishCallback();

    public static class GameVoicePlayerListener implements android.media.MediaPlayer.OnCompletionListener,
            android.media.MediaPlayer.OnErrorListener,
            android.media.MediaPlayer.OnInfoListener
    {
        private Record mRecord;

        public GameVoicePlayerListener(Record record) {
            this.mRecord = record;
        }

        @Override
        public void onCompletion(android.media.MediaPlayer mp) {
            // Native code is told first, then stopPlay resets the player to idle.
            NativePlayRecordingFinishCallback();
            mRecord.stopPlay();
        }

        @Override
        public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
            // Returning true marks the error handled, so MediaPlayer does not also call
            // onCompletion and the native finish callback does not fire for errors.
            mRecord.stopPlay();
            return true;
        }

        @Override
        public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
            // Info events are acknowledged and otherwise ignored.
            return true;
        }
    }

    public boolean startNativeRecording(String path) {
        // If prepare fails, recording is never started and its false result is returned.
        boolean ret = prepareRecord(path);
        if (!ret) {
            return ret;
        }
        ret = startRecord();
        return ret;
    }

    public void endNativeRecording() {
        stopRecord();
    }

    public boolean isNativeRecording() {
        return isRecording();
    }

    public void playNativeRecording(String path, float volume) {
        boolean ret = preparePlay(path);
        if (!ret) {
            return;
        }
        // The volume is stored before startPlay, which applies it right after start; if preparing
        // fails, nothing plays and the stored volume stays as it was.
        setPlayVolume(volume);
        startPlay();
    }

    public void stopPlayingNativeRecording() {
        stopPlay();
    }

    private void interruptAll() {
        // At most one side is stopped, and playback is checked first.
        if (isPlaying()) {
            stopPlay();
        } else if (isRecording()) {
            stopRecord();
        }
    }

    // ********** Record Function **********

    public boolean prepareRecord(String path) {
        Log.d("Messiah Record", "native-recorder: prepare record.");
        interruptAll();

        // Recorder and listener are created on first use and then reused.
        if (mRecorder == null) {
            mRecorder = new MediaRecorder();
            if (mRecorderListener == null) {
                mRecorderListener = new GameVoiceRecorderListener(this);
            }
            mRecorder.setOnErrorListener(mRecorderListener);
            mRecorder.setOnInfoListener(mRecorderListener);
            mRecorderState = RECORDER_STATE_IDLE;
        }
        // reset returns a reused recorder to its initial state, so the setters below are legal.
        mRecorder.reset();

        try {
            // MediaRecorder requires source, then format, then file and encoder, then prepare;
            // calls out of order throw IllegalStateException, which lands in the catch.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setOutputFile(path);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setAudioChannels(1);
            // 60000 ms caps a clip at 60 seconds; reaching the cap raises onInfo, which stops the
            // recording.
            mRecorder.setMaxDuration(60000);
            mRecorder.setAudioSamplingRate(8000);
            mRecorder.setAudioEncodingBitRate(16);
            mRecorder.prepare();
        } catch (Exception e) {
            Log.e("Messiah Record", "native-recorder: prepare record catch Exception");
            // On failure the recorder is reset and false returned, while mRecorderState keeps its
            // previous value.
            mRecorder.reset();
            return false;
        }

        Log.d("Messiah Record", "native-recorder: prepare record success.");
        mRecorderState = RECORDER_STATE_PREPARED;
        return true;
    }

    public boolean startRecord() {
        if (mRecorderState != RECORDER_STATE_PREPARED) {
            return false;
        }

        Log.d("Messiah Record", "native-recorder: start record.");

        try {
            mRecorder.start();
            // getMaxAmplitude reports the peak since its last call, so this call discards that
            // reading and the first getAmplitude covers only recorded audio.
            mRecorder.getMaxAmplitude();
        } catch (Exception e) {
            Log.e("Messiah Record", "native-recorder: start record catch Exception");
            mRecorder.reset();
            return false;
        }

        Log.d("Messiah Record", "native-recorder: start record success.");
        mRecorderState = RECORDER_STATE_RECORDING;
        return true;
    }

    public void stopRecord() {
        Log.d("Messiah Record", "native-recorder: stop recorder.");
        if (mRecorder != null) {
            // reset ends an active recording but keeps the object for reuse, while releaseRecorder
            // frees it; the state becomes IDLE even if no recorder exists.
            mRecorder.reset();
        }
        mRecorderState = RECORDER_STATE_IDLE;
    }

    public void releaseRecorder() {
        Log.d("Messiah Record", "native-recorder: release recorder.");
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        mRecorderState = RECORDER_STATE_RELEASED;
    }

    public boolean isRecording() {
        return (mRecorderState == RECORDER_STATE_RECORDING && mRecorder != null);
    }

    public float getAmplitude() {
        if (!isRecording()) {
            return 0;
        }

        // Scales the peak since the previous call into 0..1 against 15000: a peak of 7500 gives
        // 0.5, and 30000 clamps to 1.0. Each call consumes the peak, so how often this is polled
        // changes the values seen.
        final float maxAmp = 15000.0f;
        float ratio = mRecorder.getMaxAmplitude() / maxAmp;
        if (ratio < 0.0f) {
            ratio = 0.0f;
        } else if (ratio > 1.0f) {
            ratio = 1.0f;
        }
        return ratio;
    }

    // ********** Play Function **********

    public boolean preparePlay(String path) {
        Log.d("Messiah Record", "native-recorder: prepare play.");
        interruptAll();

        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            if (mPlayerListener == null) {
                mPlayerListener = new GameVoicePlayerListener(this);
            }
            mPlayer.setOnInfoListener(mPlayerListener);
            mPlayer.setOnErrorListener(mPlayerListener);
            mPlayer.setOnCompletionListener(mPlayerListener);
            mPlayerState = PLAYER_STATE_IDLE;
        }
        // setDataSource is accepted only in the idle state, so the reset comes first; it also
        // drops any previous clip.
        mPlayer.reset();

        File file = new File(path);
        // MediaPlayer keeps its own reference to the descriptor, so the stream is closed once
        // prepare returns, or once setDataSource or prepare has failed.
        try (FileInputStream fis = new FileInputStream(file)) {
            mPlayer.setDataSource(fis.getFD());
            mPlayer.prepare();
        } catch (FileNotFoundException e) {
            // A missing file returns before any data source is set on the reset player.
            Log.e("Messiah Record", "native-recorder: play file not found");
            return false;
        } catch (Exception e) {
            mPlayer.reset();
            Log.e("Messiah Record", "native-recorder: prepare play voice failed");
            return false;
        }

        Log.d("Messiah Record", "native-recorder: prepare play success.");
        mPlayerState = PLAYER_STATE_PREPARED;
        return true;
    }

    public boolean startPlay() {
        // Only a prepared player starts; a failed start resets the player and leaves the state
        // unchanged.
        if (mPlayerState != PLAYER_STATE_PREPARED) {
            return false;
        }

        try {
            mPlayer.start();
            // The stored volume is applied to both channels after start and persists across plays
            // until setPlayVolume changes it.
            mPlayer.setVolume(mPlayVolume, mPlayVolume);
        } catch (Exception e) {
            mPlayer.reset();
            Log.e("Messiah Record", "native-recorder: play voice failed");
            return false;
        }

        Log.d("Messiah Record", "native-recorder: start play success.");
        mPlayerState = PLAYER_STATE_PLAYING;
        return true;
    }

    public void stopPlay() {
        if (mPlayer != null) {
            mPlayer.reset();
            // The state changes only when a player exists, unlike stopRecord.
            mPlayerState = PLAYER_STATE_IDLE;
        }
    }

    public void releasePlayer() {
        Log.d("Messiah Record", "native-recorder: release player");
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            mPlayerState = PLAYER_STATE_RELEASED;
        }
    }

    public boolean isPlaying() {
        // Also asks the MediaPlayer itself, so a player left in PLAYING state that is no longer
        // playing counts as not playing.
        return (mPlayerState == PLAYER_STATE_PLAYING && mPlayer != null && mPlayer.isPlaying());
    }

    public void setPlayVolume(float vol) {
        mPlayVolume = vol;
    }

    static {
        // Loads the native library when the class is initialised, before any native method can be
        // called.
        System.loadLibrary("Game");
    }

}
