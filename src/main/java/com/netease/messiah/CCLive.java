/*
 * Drives one media player at a time that decodes a live stream, or a local or remote video, into a
 * texture owned by native game code. Player events go back to native code as text through
 * OnNotify, in the form "android:kind:value". Native code is expected to construct this object and
 * call initialize, which publishes the static instance and registers the native class. After that
 * it starts one playback, calls UpdateFrame each frame to pull new content, and calls StopLive
 * before starting another. Live message control and fetching are passed straight to a separate
 * messaging SDK singleton.
 */
package com.netease.messiah;

import android.app.Activity;
import android.util.Log;

import com.CCMsgSdk.CCMsgSdk;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import tv.danmaku.cc.media.player.IMediaPlayer;
import tv.danmaku.cc.media.player.IjkMediaPlayer;
import tv.danmaku.cc.media.player.misc.EncodeFileProvider;

public class CCLive {
    /**
     * Set by the player's texture-update request and cleared by UpdateFrame. Because it is static,
     * every instance shares it.
     */
    public static boolean updated = false;
    private Activity mActivity = null;
    public IjkMediaPlayer mPlayer = null;
    public static CCLive instance = null;
    public int mLoopCount = 1;// 本地视频的循环播放次数
    private boolean mIsPause = false;// 如果pause了，就不根据应用生命周期来处理

    /**
     * Hands the decoded Y, Cb and Cr planes with their strides, size and pixel format to native
     * code. The flags argument is not passed on.
     */
    private IMediaPlayer.OnRawDecodeListener mOnRawDecodeRawData = new IMediaPlayer.OnRawDecodeListener() {
        @Override
        public void onRawImageAvailable(ByteBuffer y, int yStride,
                                        ByteBuffer cb, int cbStride,
                                        ByteBuffer cr, int crStride,
                                        int width, int height,
                                        int pixFmt, int flags) {
            NativeOnFrameRawData(y, yStride, cb, cbStride, cr, crStride, width, height, pixFmt);
        }
    };

    private IMediaPlayer.OnRequestUpdateTexture mOnRequestRedraw = new IMediaPlayer.OnRequestUpdateTexture() {
        public void onRequestUpdateTexture() {
            updated = true;
        }
    };

    private IMediaPlayer.onGetVbrListListener mOnGetVideoUrlListener = new IMediaPlayer.onGetVbrListListener() {
        @Override
        public void setVbrList(List<String> vbrList, String curBr) {
            String ret = "";
            String firstVbrUrl = "";
            // Joins the bitrate entries with ';' and keeps the first one separately. For
            // ["a","b","c"] this sends "a;b;c" and "a", and an empty list sends two empty strings.
            for (int i = 0; i < vbrList.size(); i++) {
                ret = ret + vbrList.get(i);
                if (i < vbrList.size() - 1) {
                    ret = ret + ";";
                }
                if (i == 0) {
                    firstVbrUrl = vbrList.get(0);
                }
            }
            CCLive.OnVbrsUpdate(ret, firstVbrUrl);
        }
    };

    private IMediaPlayer.onNotifyIsFreeStreamListener mNotifyIsFreeStreamListener = new IMediaPlayer.onNotifyIsFreeStreamListener() {
        @Override
        public void notifyIsFreeStream(int isFree) {
            String Msg = "android:netfree:" + isFree;
            OnNotify(Msg);
        }
    };

    private IMediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            String Msg = "android:buffer:" + percent;
            OnNotify(Msg);
        }
    };

    private IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            Log.e("Messiah CCLive", "OnErrorListener : " + what + ":" + extra);
            // Error codes arrive as "android:error:what:extra", for example
            // "android:error:-10000:0".
            String Msg = "android:error:" + what+":"+extra;
            OnNotify(Msg);
            return true;
        }
    };

    private IMediaPlayer.OnCompletionListener mCompListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer iMediaPlayer) {
            String Msg = "android:finish:" + 1;
            OnNotify(Msg);
        }
    };

    private IMediaPlayer.onReportStatics mReportStatics = new IMediaPlayer.onReportStatics() {
        @Override
        public void reportHttpStatics(String videoUrl) {
            String Msg = "android:url:" + videoUrl;
            OnNotify(Msg);
        }
    };

    private IMediaPlayer.OnPreparedListener mPrepareListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mediaPlayer) {
            String Msg = "android:prepare";
            OnNotify(Msg);
        }
    };

    /**
     * Only stores the activity. Nothing native is registered until initialize runs.
     */
    public CCLive(Activity activity) {
        mActivity = activity;
    }

    public void onDestroy() {
        StopLive();
    }

    public void onPause() {
        // A pause requested through Pause takes priority, so the app resuming does not restart a
        // video the game paused.
        if (mPlayer != null && !mIsPause) {
            mPlayer.pause();
        }
    }

    public void onResume() {
        if (mPlayer != null && !mIsPause) {
            mPlayer.start();
        }
    }

    static {
        // Loads the native library when the class is first used, so the native methods below can
        // be bound.
        System.loadLibrary("Game");
    }

    //Register NativeCallback
    public static native void NativeRegisterClass();

    public static native void NativeOnFrameRawData(Object buffer, int yStride, Object ub, int uvStride,
                                                   Object vb, int uvStride2, int width, int height, int pixfmt);

    //PlayBackStaus Notify String key:value
    public static native void OnNotify(String msg);

    //GetVbrList Notify
    public static native void OnVbrsUpdate(String vbr, String curVbr);

    //Local video file access callbacks
    public static native long NativeOnGetSize();

    public static native int NativeOnRead(long offset, byte[] buffer, int offset2, int buffersize);

    public static native void NativeOnClose();


    /**
     * Returns null, with an error log, until some instance has called initialize.
     */
    public static CCLive getInstance() {
        if (instance == null) {
            Log.e("Messiah CCLive", "instance is null");
        }
        return instance;
    }

    public void initialize() {
        instance = this;
        NativeRegisterClass();
    }

    public boolean IsSupportHardDec() {
        String decoder = IjkMediaPlayer.getPreferH264Decoder();
        if (decoder == null) {
            Log.e("Messiah CCLive", "IsSupportHardDec: null");
            return false;
        } else {
            Log.e("Messiah CCLive", "IsSupportHardDec: " + decoder);
            // Hardware decoding counts as supported only when the preferred H.264 decoder name is
            // non-null and non-empty.
            return !decoder.equals("");
        }
    }

    public int StartLive(String type, String stream, String app1, String app2, String extra, String extra2, long start, int texture, int resolutions, boolean canUseOes, boolean rawdec, boolean needAccurate) {
        // Returns 0 without a host activity or while a player exists, so StopLive must run before
        // another start.
        if (mActivity == null) {
            return 0;
        }
        if (mPlayer != null) {
            return 0;
        }

        try {
            Log.e("Messiah CCLive", "StartLive Begin : " + texture);
            mPlayer = new IjkMediaPlayer();
            mPlayer.setDevMode(0);
            mPlayer.setOnReUpdateTextureListener(mOnRequestRedraw);
            mPlayer.setOnGetVbrListListener(mOnGetVideoUrlListener);
            mPlayer.setNotifyIsFreeStreamListener(mNotifyIsFreeStreamListener);
            mPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
            mPlayer.setOnErrorListener(mErrorListener);
            mPlayer.setOnCompletionListener(mCompListener);
            mPlayer.setOnReportStatics(mActivity, mReportStatics);
            mPlayer.setOnPreparedListener(mPrepareListener);
            mPlayer.setRawDecoderListener(mOnRawDecodeRawData);

            // Accurate seeking is switched off unless the caller asks for it.
            if (!needAccurate) {
                mPlayer.setOption(4, "enable-accurate-seek", 0L);
            }

            // The hardware OES texture path is used only when OES is allowed and raw data is not
            // wanted. Asking for raw data forces software decoding, with frames sent to native
            // code through the raw decode listener.
            if (canUseOes && !rawdec) {
                mPlayer.setHardDecodeTexture(texture);
                mPlayer.setRenderSurfaceEnabled(true);
                mPlayer.setMediaCodecEnabled(true);
                Log.e("Messiah CCLive", "StartLive OES");
            } else {
                mPlayer.setTextureId(texture);
                mPlayer.setMediaCodecEnabled(false);
                mPlayer.setDecodeRawData(rawdec ? 1 : 0);
                Log.e("Messiah CCLive", "StartLive Not OES");
                if (rawdec) {
                    Log.e("Messiah CCLive", "StartLiveWithLocalVideo Use Raw Data");
                }
            }

            // Set on both paths. After this the player is started with the stream parameters.
            mPlayer.setTextureFromGame(true);
            // res is only logged. Returning 1 means no exception was thrown. After an exception
            // the partly set up player is stopped and released, so a later start can begin anew.
            long res = mPlayer.StartPlay(type, stream, app1, start, app2, extra, extra2, false);
            Log.e("Messiah CCLive", "StartLive Begin res : " + res);

        } catch (Exception e) {
            Log.e("Messiah CCLive", "StartLive Failed");
            StopLive();
            return 0;
        }
        return 1;
    }

    //Start LocalVideo PlayBack
    public int StartLiveWithLocalVideo(String url, int texture, boolean canUseOes, boolean rawdec, boolean needAccurate) {
        // Follows the same setup as StartLive and returns the same 0 or 1. It also applies
        // mLoopCount, but it does not attach the prepare listener, so "android:prepare" only comes
        // from StartLive.
        if (mActivity == null) {
            return 0;
        }
        if (mPlayer != null) {
            return 0;
        }

        try {
            Log.e("Messiah CCLive", "StartLiveWithLocalVideo Begin : " + url);
            mPlayer = new IjkMediaPlayer();
            mPlayer.setDevMode(0);
            mPlayer.setOnReUpdateTextureListener(mOnRequestRedraw);
            mPlayer.setOnGetVbrListListener(mOnGetVideoUrlListener);
            mPlayer.setNotifyIsFreeStreamListener(mNotifyIsFreeStreamListener);
            mPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
            mPlayer.setOnErrorListener(mErrorListener);
            mPlayer.setOnCompletionListener(mCompListener);
            mPlayer.setOnReportStatics(mActivity, mReportStatics);

            // local video playback
            mPlayer.setLoopLocalFileNumber(mLoopCount);
            mPlayer.setRawDecoderListener(mOnRawDecodeRawData);

            if (!needAccurate) {
                mPlayer.setOption(4, "enable-accurate-seek", 0L);
            }

            if (canUseOes && !rawdec) {
                mPlayer.setHardDecodeTexture(texture);
                mPlayer.setRenderSurfaceEnabled(true);
                mPlayer.setMediaCodecEnabled(true);
                Log.e("Messiah CCLive", "StartLiveWithLocalVideo OES");
            } else {
                mPlayer.setTextureId(texture);
                mPlayer.setMediaCodecEnabled(false);
                mPlayer.setDecodeRawData(rawdec ? 1 : 0);
                Log.e("Messiah CCLive", "StartLiveWithLocalVideo Not OES");
                if (rawdec) {
                    Log.e("Messiah CCLive", "StartLiveWithLocalVideo Use Raw Data");
                }
            }
            mPlayer.setTextureFromGame(true);
            long res = 0;
            // Any URL beginning with "http", including "https", is played directly. Anything else
            // is read through native callbacks that supply its size, read bytes at an offset into
            // the buffer and close it. The File passed to getSize is ignored.
            if (url.startsWith("http")) {
                res = mPlayer.StartPlay(url);
            } else {
                EncodeFileProvider.EncodeFileCallback fileProvider = new EncodeFileProvider.EncodeFileCallback() {
                    @Override
                    public long getSize(File file) throws IOException {
                        return NativeOnGetSize();
                    }

                    @Override
                    public int read(long offset, byte[] buffer, int offset2, int buffersize) {
                        return NativeOnRead(offset, buffer, offset2, buffersize);
                    }

                    @Override
                    public void close() throws IOException {
                        NativeOnClose();
                    }
                };
                res = mPlayer.StartPlay(url, fileProvider);
            }

            Log.e("Messiah CCLive", "StartLiveWithLocalVideo Begin res : " + res);

        } catch (Exception e) {
            Log.e("Messiah CCLive", "StartLiveWithLocalVideo Failed");
            StopLive();
            return 0;
        }
        return 1;
    }

    public void StopLive() {
        // Does nothing when no player exists. Only the texture, bitrate, free-stream and error
        // listeners are detached before stop and release. mIsPause is reset so the next player
        // follows lifecycle pause and resume again.
        if (mPlayer != null) {
            mPlayer.setOnReUpdateTextureListener(null);
            mPlayer.setOnGetVbrListListener(null);
            mPlayer.setNotifyIsFreeStreamListener(null);
            mPlayer.setOnErrorListener(null);

            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
            mIsPause = false;
            Log.e("Messiah CCLive", "StopLive");
        }
    }

    public boolean UpdateFrame(){
        // The flag is cleared before the texture is refreshed. True means new content was uploaded
        // this call, and false means there is no player or no pending frame.
        if(mPlayer != null && updated){
            updated = false;
            mPlayer.updateTextureContent();
            return true;
        }
        return false;
    }

    public void Pause(int pause) {
        if (mPlayer == null) {
            return;
        }

        // 0 resumes playback, and any other value pauses it. The recorded state makes onPause and
        // onResume leave the player alone.
        if (pause == 0) {
            mPlayer.start();
            mIsPause = false;
        } else {
            mPlayer.pause();
            mIsPause = true;
        }
    }

    public void Seek(float time) {
        if (mPlayer == null) {
            return;
        }

        // time is a fraction of the duration. A duration of 120000 with time 0.25 seeks to 30000.
        mPlayer.seekTo((long) ((double) mPlayer.getDuration() * time));
    }

    public void SetVolume(float volume) {
        if (mPlayer == null) {
            return;
        }

        mPlayer.setVolume(volume, volume);
    }

    public void SetSpeed(float speed) {
        if (mPlayer == null) {
            return;
        }

        mPlayer.setSpeed(speed);
    }

    public void SetAvCodecOption(String key, String value) {
        if (mPlayer == null) {
            return;
        }

        mPlayer.setAvCodecOption(key, value);
    }

    public void SetFrameDrop(int drop) {
        if (mPlayer == null) {
            return;
        }

        mPlayer.setFrameDrop(drop);
    }

    public int ControlLiveData(String url) {
        return -1;
    }

    public int ControlLiveMsg(String url, int type) {
    // Works without a player, because it goes straight to the messaging SDK singleton.
    return CCMsgSdk.shareInstance().control(url, type);
  }

    public Object[] FetchMessage() {
        // The returned list is copied into an array for the native caller.
        return CCMsgSdk.shareInstance().fetchMessage().toArray();
    }

    public String GetLiveData() {
        return "";
    }

    public void MuteLive(int flag) {
        if (mPlayer != null) {
            mPlayer.setMuted(flag);
        }
    }

    public void SetLoopCount(int loopCount) {
        // Stored for later local playbacks and also applied to the current player if there is one.
        mLoopCount = loopCount;
        if (mPlayer != null) {
            mPlayer.setLoopLocalFileNumber(mLoopCount);
        }
    }

    public boolean OpenCCApp(String url) {
        if (mPlayer == null) {
            return false;
        }

        // Returns true only when the player's call returns 0, and false when there is no player.
        return mPlayer.OpenCCApp(mActivity, url) == 0;
    }


    public void SetLogEnable(boolean enable) {
        if (mPlayer != null) {
            mPlayer.setLogEnabled(enable);
        }
    }

    public int GetVideoHeight() {
        if (mPlayer != null) {
            return mPlayer.getVideoHeight();
        }
        return 0;
    }

    public double GetCurrentPosition() {
        // This and the other getters return 0 when no player exists.
        if (mPlayer != null) {
            return mPlayer.getCurrentPosition();
        }
        return 0;
    }

    public double GetDuration() {
        if (mPlayer != null) {
            return mPlayer.getDuration();
        }
        return 0;
    }

    public double GetPlayableDuration() {
        if (mPlayer != null) {
            return mPlayer.getPlayableDuration();
        }
        return 0;
    }

    public int GetVideoWidth() {
        if (mPlayer != null) {
            return mPlayer.getVideoWidth();
        }
        return 0;
    }
}
