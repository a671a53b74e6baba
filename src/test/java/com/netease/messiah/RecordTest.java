/*
 * Tests the Record singleton's voice recording and playback through a real MainActivity.
 * PeakRecorderShadow supplies the recorder's peak, and a media info provider gives every source a
 * length of 1000 ms. Recording is checked through the file that prepare creates and the amplitude
 * Record reports. Playback is checked through isPlaying and through the finish callback logged to
 * the engine once the main looper passes the clip's end.
 */
package com.netease.messiah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    @Rule
    public final EngineLog engine = new EngineLog();
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<MainActivity> activity;
    private Record record;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        record = Record.getInstance();
        // Every source reports a 1000 ms duration, so idling 1500 ms always carries playback past
        // its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        activity.pause().stop().destroy();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String voiceFile() throws Exception {
        return folder.newFile("voice.amr").getPath();
    }

    @Test
    public void recordingScalesThePeakUntilItEnds() throws Exception {
        // With no recording in progress, the amplitude is 0.
        assertEquals(0f, record.getAmplitude(), 0f);
        String path = new File(folder.getRoot(), "clip.amr").getPath();
        assertTrue(record.startNativeRecording(path));
        assertTrue(record.isNativeRecording());
        assertTrue(new File(path).exists());

        PeakRecorderShadow.peak = 7500;
        // A peak of 7500 reads as 0.5, but 30000, four times as high, reads as 1.0 rather than
        // 2.0.
        assertEquals(0.5f, record.getAmplitude(), 0.0001f);
        PeakRecorderShadow.peak = 30000;
        assertEquals(1.0f, record.getAmplitude(), 0f);

        record.endNativeRecording();
        assertFalse(record.isNativeRecording());
        assertEquals(0f, record.getAmplitude(), 0f);
    }

    @Test
    public void aRecordingWhosePrepareFailsDoesNotStart() {
        // The parent folder does not exist, so prepare cannot open the file and
        // startNativeRecording answers false.
        String path = new File(folder.getRoot(), "missing/clip.amr").getPath();
        assertFalse(record.startNativeRecording(path));
        assertFalse(record.isNativeRecording());
    }

    @Test
    public void playbackTellsTheEngineWhenItFinishes() throws Exception {
        record.playNativeRecording(voiceFile(), 0.8f);
        assertTrue(record.isPlaying());
        idleFor(1500);
        assertFalse(record.isPlaying());
        assertEquals(1, engine.matching("Record.NativePlayRecordingFinishCallback()").size());
    }

    @Test
    public void aMissingFilePlaysNothing() {
        record.playNativeRecording(new File(folder.getRoot(), "none.amr").getPath(), 1f);
        assertFalse(record.isPlaying());
        idleFor(1500);
        assertTrue(engine.matching("NativePlayRecordingFinishCallback").isEmpty());
    }

    @Test
    public void startingARecordingInterruptsPlayback() throws Exception {
        record.playNativeRecording(voiceFile(), 1f);
        // Starting a recording stops the playing clip, and the clip is never reported as finished.
        assertTrue(record.startNativeRecording(new File(folder.getRoot(), "next.amr").getPath()));
        assertFalse(record.isPlaying());
        assertTrue(record.isNativeRecording());
        idleFor(1500);
        assertTrue(engine.matching("NativePlayRecordingFinishCallback").isEmpty());
    }
}
