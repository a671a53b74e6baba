/*
 * Checks Api23DisplayModeHelper against three display modes that share one size and differ only in
 * refresh rate, reading each choice back from the window's preferredDisplayModeId. The modes are
 * registered before the activity is built, so the helper sees them when asked. Tests cover the
 * rate list, the highest rate, a rate at or above a request, the closest rate, and a rate posted
 * to the main looper.
 */
package com.netease.messiah;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Display;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class Api23DisplayModeHelperTest {
    private Activity activity;

    /** Ids 1, 2 and 3 at 60, 90 and 120 Hz, all of the current mode's size (320x470). */
    @Before
    public void setUp() {
        setModes(320, 470);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void setModes(int width, int height) {
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                mode(1, width, height, 60f), mode(2, width, height, 90f), mode(3, width, height, 120f));
    }

    private static Display.Mode mode(int id, int width, int height, float rate) {
        return ShadowDisplayManager.ModeBuilder.modeBuilder(id)
                .setWidth(width).setHeight(height).setRefreshRate(rate).build();
    }

    private int preferredModeId() {
        return activity.getWindow().getAttributes().preferredDisplayModeId;
    }

    @Test
    public void collectsEachRateAndAppliesTheHighest() {
        Set<Float> rates = new HashSet<>();
        Api23DisplayModeHelper.collectRefreshRates(activity, rates);
        assertEquals(Set.of(60f, 90f, 120f), rates);

        Api23DisplayModeHelper.applyHighestRefreshRate(activity);
        assertEquals(3, preferredModeId());
    }

    @Test
    public void appliesTheSlowestRateAtOrAboveTheRequest() {
        // 75 Hz lies between 60 and 90, so the slowest rate not below it is 90 Hz, which is mode
        // 2.
        Api23DisplayModeHelper.applyRefreshRate(activity, 75f);
        assertEquals(2, preferredModeId());
        // Above every mode: the fastest mode of the current size.
        Api23DisplayModeHelper.applyRefreshRate(activity, 144f);
        assertEquals(3, preferredModeId());
    }

    @Test
    public void appliesTheClosestRateOnTheUiThread() {
        // 100 Hz falls between 90 and 120, and the test expects mode 3 (120 Hz); an exact 90 Hz
        // request then expects mode 2.
        Api23DisplayModeHelper.applyClosestRefreshRate(activity, 100f);
        assertEquals(3, preferredModeId());
        Api23DisplayModeHelper.applyClosestRefreshRate(activity, 90f);
        assertEquals(2, preferredModeId());

        Api23DisplayModeHelper.applyRefreshRateOnUiThread(activity, 60f);
        // applyRefreshRateOnUiThread only posts its work, so the main looper must run before the
        // window prefers mode 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, preferredModeId());
    }

    @Test
    public void aRequestMatchingNoModeOfTheCurrentSizeAppliesNothing() {
        // The new modes are 640x480, so none has the current mode's size, and
        // preferredDisplayModeId keeps its default of 0, meaning no preference.
        setModes(640, 480);
        Api23DisplayModeHelper.applyClosestRefreshRate(activity, 90f);
        assertEquals(0, preferredModeId());
    }
}
