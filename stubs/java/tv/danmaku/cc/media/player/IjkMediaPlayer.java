/*
 * Stand-in for the live player SDK's IjkMediaPlayer (a player is not rebuilt here): it decodes
 * and shows nothing. It keeps what CCLive gives it in public fields, so its getters answer from
 * them, a run can set what a real player would learn (duration, size) and can play the player's
 * events through the listeners it holds.
 */
package tv.danmaku.cc.media.player;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import tv.danmaku.cc.media.player.misc.EncodeFileProvider;

/**
 * Each setter stores its argument in a public field, and setOption keys its value as
 * "category:name", so a run can inspect what the caller configured. All three StartPlay forms end
 * in play, which sets the source, resets position to 0, marks playing and calls onPrepared on the
 * calling thread before returning 0. The file form first asks the callback for the file's size and
 * reads up to 4096 bytes from offset 0; stop later closes that callback, ignores an IOException
 * and drops it. Duration, size and playable duration come back only as a run sets them, and seekTo
 * only moves position.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    public OnRequestUpdateTexture updateTextureListener;
    public onGetVbrListListener vbrListListener;
    public onNotifyIsFreeStreamListener freeStreamListener;
    public OnBufferingUpdateListener bufferingUpdateListener;
    public OnErrorListener errorListener;
    public OnCompletionListener completionListener;
    public onReportStatics reportStaticsListener;
    public OnPreparedListener preparedListener;
    public OnRawDecodeListener rawDecodeListener;
    public Context reportContext;

    public final Map<String, Object> options = new HashMap<>();
    public final Map<String, String> avCodecOptions = new HashMap<>();
    public int devMode;
    public int hardDecodeTexture;
    public int textureId;
    public boolean renderSurfaceEnabled;
    public boolean mediaCodecEnabled;
    public int decodeRawData;
    public boolean textureFromGame;
    public int loopCount = 1;
    public float leftVolume = 1f;
    public float rightVolume = 1f;
    public float speed = 1f;
    public int muted;
    public int frameDrop;
    public boolean logEnabled;

    /** The source of the last StartPlay: a URL, or a local name read through fileCallback. */
    public String url;
    public EncodeFileProvider.EncodeFileCallback fileCallback;
    public long startTime;
    public long duration;
    public long position;
    public long playableDuration;
    public int videoWidth;
    public int videoHeight;
    public boolean playing;
    public boolean released;
    public int textureUpdates;

    public void setDevMode(int mode) {
        devMode = mode;
    }

    public void setOnReUpdateTextureListener(OnRequestUpdateTexture listener) {
        updateTextureListener = listener;
    }

    public void setOnGetVbrListListener(onGetVbrListListener listener) {
        vbrListListener = listener;
    }

    public void setNotifyIsFreeStreamListener(onNotifyIsFreeStreamListener listener) {
        freeStreamListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        bufferingUpdateListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnReportStatics(Context context, onReportStatics listener) {
        reportContext = context;
        reportStaticsListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setRawDecoderListener(OnRawDecodeListener listener) {
        rawDecodeListener = listener;
    }

    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    public void setHardDecodeTexture(int texture) {
        hardDecodeTexture = texture;
    }

    public void setRenderSurfaceEnabled(boolean enabled) {
        renderSurfaceEnabled = enabled;
    }

    public void setMediaCodecEnabled(boolean enabled) {
        mediaCodecEnabled = enabled;
    }

    public void setTextureId(int texture) {
        textureId = texture;
    }

    public void setDecodeRawData(int raw) {
        decodeRawData = raw;
    }

    public void setTextureFromGame(boolean fromGame) {
        textureFromGame = fromGame;
    }

    public void setLoopLocalFileNumber(int count) {
        loopCount = count;
    }

    /** A live stream: the stream name is the source. */
    public long StartPlay(String type, String stream, String app1, long start, String app2,
                          String extra, String extra2, boolean flag) {
        startTime = start;
        return play(stream);
    }

    public long StartPlay(String url) {
        return play(url);
    }

    /**
     * A local video: its size and first bytes are asked for through the callback, as a player
     * probes a file; the callback is closed when the player stops.
     */
    public long StartPlay(String url, EncodeFileProvider.EncodeFileCallback callback)
            throws IOException {
        fileCallback = callback;
        long size = callback.getSize(new File(url));
        byte[] probe = new byte[4096];
        callback.read(0, probe, 0, (int) Math.min(size, probe.length));
        return play(url);
    }

    private long play(String source) {
        url = source;
        position = 0;
        playing = true;
        if (preparedListener != null) {
            preparedListener.onPrepared(this);
        }
        return 0;
    }

    public void start() {
        playing = true;
    }

    public void pause() {
        playing = false;
    }

    public void stop() {
        playing = false;
        if (fileCallback != null) {
            try {
                fileCallback.close();
            } catch (IOException ignored) {
                // The file is gone either way.
            }
            fileCallback = null;
        }
    }

    public void release() {
        released = true;
    }

    public void updateTextureContent() {
        textureUpdates++;
    }

    public long getDuration() {
        return duration;
    }

    public void seekTo(long msec) {
        position = msec;
    }

    public long getCurrentPosition() {
        return position;
    }

    public long getPlayableDuration() {
        return playableDuration;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;
    }

    public void setSpeed(float value) {
        speed = value;
    }

    public void setAvCodecOption(String key, String value) {
        avCodecOptions.put(key, value);
    }

    public void setFrameDrop(int drop) {
        frameDrop = drop;
    }

    public void setMuted(int flag) {
        muted = flag;
    }

    public void setLogEnabled(boolean enable) {
        logEnabled = enable;
    }

    /** Opens the URL in whatever app takes ACTION_VIEW: 0, or -1 when none can. */
    public int OpenCCApp(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return 0;
        } catch (ActivityNotFoundException e) {
            return -1;
        }
    }

    /** The device's first H.264 (video/avc) decoder, or null when it has none. */
    public static String getPreferH264Decoder() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if ("video/avc".equalsIgnoreCase(type)) {
                    return info.getName();
                }
            }
        }
        return null;
    }
}
