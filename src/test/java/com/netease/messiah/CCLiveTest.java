/*
 * Exercises the CCLive singleton through a real MainActivity, whose onCreate constructs and
 * initializes it. Tests start playback with StartLive or StartLiveWithLocalVideo, then inspect the
 * player object CCLive keeps in mPlayer. They fire that player's listeners by hand and read the
 * engine lines EngineLog captures to see what CCLive sent back. Only one player is held at a time:
 * starting again while one is held returns 0, and StopLive releases it and clears mPlayer, so the
 * next start returns 1.
 */
package com.netease.messiah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.CCMsgSdk.CCMsgSdk;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import tv.danmaku.cc.media.player.IjkMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class CCLiveTest {
    @Rule
    public final EngineLog engine = new EngineLog();
    private ActivityController<MainActivity> activity;
    private CCLive live;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // getInstance is read only after the activity's onCreate has constructed and initialized a
        // CCLive.
        live = CCLive.getInstance();
    }

    @After
    public void tearDown() {
        // Running the activity through destroy calls CCLive.onDestroy before the next test builds
        // a fresh activity.
        activity.pause().stop().destroy();
    }

    private int startLive(boolean canUseOes, boolean rawdec) {
        // Fills StartLive's twelve positional arguments with fixed values except the OES and
        // raw-decoding flags. The url is stream-9, and 11 is the texture the tests later find on
        // the player: as hardDecodeTexture on the hardware path, or as textureId on the raw path.
        return live.StartLive("live", "stream-9", "app", "", "", "", 5L, 11, 0, canUseOes, rawdec, false);
    }

    @Test
    public void liveStreamEventsReachTheEngine() {
        assertEquals(1, startLive(true, false));
        IjkMediaPlayer player = live.mPlayer;
        assertEquals("stream-9", player.url);
        assertEquals(11, player.hardDecodeTexture);
        assertTrue(player.mediaCodecEnabled && player.renderSurfaceEnabled && player.textureFromGame);
        assertEquals(0L, player.options.get("4:enable-accurate-seek"));
        assertEquals(0, startLive(true, false));

        player.bufferingUpdateListener.onBufferingUpdate(player, 50);
        player.errorListener.onError(player, 1, 2);
        player.completionListener.onCompletion(player);
        player.freeStreamListener.notifyIsFreeStream(1);
        player.reportStaticsListener.reportHttpStatics("http://cdn/live.flv");
        player.vbrListListener.setVbrList(List.of("a", "b", "c"), "b");
        // The prepare notice comes from the start itself, so it precedes the six listener calls.
        // Each listener then yields one OnNotify or OnVbrsUpdate line in call order, with
        // completion reported as finish:1 and the bitrate list joined with semicolons.
        assertEquals(List.of("CCLive.OnNotify(android:prepare)", "CCLive.OnNotify(android:buffer:50)",
                "CCLive.OnNotify(android:error:1:2)", "CCLive.OnNotify(android:finish:1)",
                "CCLive.OnNotify(android:netfree:1)", "CCLive.OnNotify(android:url:http://cdn/live.flv)",
                "CCLive.OnVbrsUpdate(a;b;c, a)"), engine.matching("CCLive.On"));

        player.updateTextureListener.onRequestUpdateTexture();
        // onRequestUpdateTexture only marks a frame as pending. UpdateFrame consumes the mark, so
        // the second call finds nothing and the texture is updated once.
        assertTrue(live.UpdateFrame());
        assertFalse(live.UpdateFrame());
        assertEquals(1, player.textureUpdates);

        live.StopLive();
        assertTrue(player.released);
        assertNull(live.mPlayer);
        assertEquals(1, startLive(true, false));
    }

    @Test
    public void rawDecodingTakesTheTexturePathAndHandsFramesToTheEngine() {
        assertEquals(1, startLive(true, true));
        IjkMediaPlayer player = live.mPlayer;
        assertEquals(11, player.textureId);
        assertEquals(0, player.hardDecodeTexture);
        assertFalse(player.mediaCodecEnabled);
        assertEquals(1, player.decodeRawData);
        ByteBuffer plane = ByteBuffer.allocateDirect(4);
        // The three planes share one buffer. The engine receives the ints 2, 1, 1, 2, 2 and 3 in
        // argument order, and the final 0 is not passed on.
        player.rawDecodeListener.onRawImageAvailable(plane, 2, plane, 1, plane, 1, 2, 2, 3, 0);
        assertEquals(List.of("CCLive.NativeOnFrameRawData(2, 1, 1, 2, 2, 3)"),
                engine.matching("NativeOnFrameRawData"));
    }

    @Test
    public void controlsReachThePlayerAndGettersAnswerFromIt() {
        startLive(false, false);
        IjkMediaPlayer player = live.mPlayer;
        player.duration = 120000;
        player.playableDuration = 60000;
        player.videoWidth = 1280;
        player.videoHeight = 720;
        live.Seek(0.25f);
        live.SetVolume(0.3f);
        live.SetSpeed(1.5f);
        live.SetAvCodecOption("threads", "2");
        live.SetFrameDrop(4);
        live.MuteLive(1);
        live.SetLogEnable(true);

        // Seek takes a fraction of the duration: 0.25 of 120000 ms gives position 30000, which
        // GetCurrentPosition then reports.
        assertEquals(30000, player.position);
        assertEquals(30000.0, live.GetCurrentPosition(), 0);
        assertEquals(120000.0, live.GetDuration(), 0);
        assertEquals(60000.0, live.GetPlayableDuration(), 0);
        assertEquals(1280, live.GetVideoWidth());
        assertEquals(720, live.GetVideoHeight());
        // SetVolume applies its single level to both the left and the right channel.
        assertEquals(0.3f, player.leftVolume, 0f);
        assertEquals(0.3f, player.rightVolume, 0f);
        assertEquals(1.5f, player.speed, 0f);
        assertEquals("2", player.avCodecOptions.get("threads"));
        assertEquals(4, player.frameDrop);
        assertEquals(1, player.muted);
        assertTrue(player.logEnabled);
        assertTrue(live.OpenCCApp("cc://room/9"));
    }

    @Test
    public void anExplicitPauseOutlastsTheActivityLifecycle() {
        startLive(true, false);
        IjkMediaPlayer player = live.mPlayer;
        // Pause(1) is an explicit pause that the activity's resume does not undo. After Pause(0),
        // the activity's pause and resume stop and restart playback again.
        live.Pause(1);
        activity.pause().resume();
        assertFalse(player.playing);
        live.Pause(0);
        assertTrue(player.playing);
        activity.pause();
        assertFalse(player.playing);
        activity.resume();
        assertTrue(player.playing);
    }

    @Test
    public void localVideoPlaysUrlsDirectlyAndOtherNamesThroughTheEngine() {
        live.SetLoopCount(3);
        // An https url goes to the player as it is, with no file callback and no size query to the
        // engine.
        assertEquals(1, live.StartLiveWithLocalVideo("https://cdn/intro.mp4", 5, true, false, true));
        assertEquals("https://cdn/intro.mp4", live.mPlayer.url);
        assertNull(live.mPlayer.fileCallback);
        assertEquals(3, live.mPlayer.loopCount);
        live.StopLive();
        assertTrue(engine.matching("NativeOnGetSize").isEmpty());

        // A name that is not a url is read through a callback that asks the engine for the size,
        // reads and closes. The loop count of 3 set before the first start still applies to this
        // new player.
        assertEquals(1, live.StartLiveWithLocalVideo("movies/intro.mp4", 5, true, false, true));
        assertEquals(3, live.mPlayer.loopCount);
        // SetLoopCount also updates the player that is already playing.
        live.SetLoopCount(0);
        assertEquals(0, live.mPlayer.loopCount);
        live.StopLive();
        assertEquals(List.of("CCLive.NativeOnGetSize()", "CCLive.NativeOnRead(0, 0, 0)",
                "CCLive.NativeOnClose()"), engine.matching("CCLive.NativeOn"));
    }

    @Test
    public void liveMessagesComeBackOnceAndAnAvcDecoderMeansHardDecoding() {
        // A room id subscribes and returns 0; an empty room id is refused with -1.
        assertEquals(0, live.ControlLiveMsg("room-7", 1));
        assertEquals(-1, live.ControlLiveMsg("", 1));
        CCMsgSdk.shareInstance().receive("room-7", "hello");
        CCMsgSdk.shareInstance().receive("room-8", "elsewhere");
        CCMsgSdk.shareInstance().receive("room-7", "bye");
        // Only messages for the subscribed room are kept, in arrival order. FetchMessage drains
        // them, so the next fetch is empty.
        assertArrayEquals(new Object[] {"hello", "bye"}, live.FetchMessage());
        assertArrayEquals(new Object[0], live.FetchMessage());

        MediaCodecInfo.CodecCapabilities avc = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                .build();
        // Registering an AVC decoder makes IsSupportHardDec answer true; the last test, which
        // registers no such codec, expects false.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.vendor.avc.decoder").setCapabilities(avc).build());
        assertTrue(live.IsSupportHardDec());
    }

    @Test
    public void withoutAPlayerGettersAnswerZeroAndNothingOpens() {
        assertFalse(live.IsSupportHardDec());
        assertFalse(live.OpenCCApp("cc://room/9"));
        assertFalse(live.UpdateFrame());
        assertEquals(0, live.GetVideoWidth());
        assertEquals(0, live.GetVideoHeight());
        assertEquals(0.0, live.GetDuration(), 0);
        assertEquals(0.0, live.GetCurrentPosition(), 0);
        assertEquals(0.0, live.GetPlayableDuration(), 0);
    }
}
