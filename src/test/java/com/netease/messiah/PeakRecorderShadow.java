package com.netease.messiah;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Robolectric's recorder, plus what a real one does that Record relies on: prepare opens the
 * output file (and fails where it can't), and getMaxAmplitude answers the peak a test gives it.
 * Registered for every test in robolectric.properties, so all share one Robolectric config.
 */
@Implements(MediaRecorder.class)
public class PeakRecorderShadow extends ShadowMediaRecorder {
    public static int peak;

    @Implementation
    @Override
    protected void prepare() {
        try {
            new FileOutputStream(getOutputPath()).close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        super.prepare();
    }

    @Implementation
    protected int getMaxAmplitude() {
        return peak;
    }
}
