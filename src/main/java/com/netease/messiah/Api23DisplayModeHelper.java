/*
 * Reads the default display's supported modes and asks the activity's window to prefer one of
 * them, picked by the highest rate, by the lowest rate at or above a target, or by the rate
 * nearest a target. Every apply method ends in applyModeId, which writes preferredDisplayModeId
 * into the window attributes. That method ignores mode ids of 0 or less, so the lookups return 0
 * or -1 when they find nothing usable. The two lookups that take a target rate only consider modes
 * whose physical width and height match the current mode.
 */
package com.netease.messiah;

import android.app.Activity;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.Set;

/**
 * 辅助设置显示刷新率
 */
public final class Api23DisplayModeHelper {
    private Api23DisplayModeHelper() {
    }

    /**
     * 收集可用的显示刷新率
     */
    public static void collectRefreshRates(Activity activity, Set<Float> collected) {
        // A null activity or set leaves the set untouched. Rates are added as boxed floats, so the
        // Set keeps one entry for modes that share a rate at different resolutions.
        if (null == activity || null == collected) {
            return;
        }
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        Display.Mode[] modes = display.getSupportedModes();
        if (null == modes) {
            return;
        }
        for (Display.Mode mode : modes) {
            collected.add(mode.getRefreshRate());
        }
    }

    /**
     * 设置可用刷新率中，最高的刷新率
     */
    public static void applyHighestRefreshRate(Activity activity) {
        if (null == activity) {
            return;
        }
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        Display.Mode[] modes = display.getSupportedModes();
        if (null == modes || modes.length == 0) {
            return;
        }
        // Only a strictly greater rate replaces the candidate, so on a tie the mode listed first
        // wins. Resolution is not checked here.
        Display.Mode maxRefreshRateMode = modes[0];
        for (Display.Mode mode : modes) {
            if (mode.getRefreshRate() > maxRefreshRateMode.getRefreshRate()) {
                maxRefreshRateMode = mode;
            }
        }
        int modeId = maxRefreshRateMode.getModeId();
        applyModeId(activity, modeId);
    }

    /**
     * 设置刷新率
     */
    public static void applyRefreshRate(Activity activity, float refreshRate) {
        // The lookup returns 0 for a null activity or no modes, and applyModeId then does nothing.
        int modeId = getRefreshRateModeId(activity, refreshRate);
        applyModeId(activity, modeId);
    }

    /**
     * 设置接近的能满足条件的刷新率
     */
    public static void applyClosestRefreshRate(Activity activity, float refreshRate) {
        int modeId = getClosestRefreshRateModeId(activity, refreshRate);
        applyModeId(activity, modeId);
    }

    /**
     * 在UI线程上设置刷新率
     */
    public static void applyRefreshRateOnUiThread(final Activity activity, final float refreshRate) {
        // The call returns as soon as the work is posted. The mode is applied later on the
        // activity's UI thread, using the at-or-above lookup, not the closest one.
        if (null == activity) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyRefreshRate(activity, refreshRate);
            }
        });
    }

    /**
     * 应用刷新率模式
     */
    public static void applyModeId(Activity activity, int modeId) {
        if (null == activity) {
            return;
        }
        // Lookups signal "nothing found" with 0 or -1, and this guard turns both into a no-op.
        if (modeId <= 0) {
            return;
        }
        Window window = activity.getWindow();
        if (null == window) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        // Attributes are pushed only when the preferred id changes, so repeated calls with the
        // same mode do not re-apply them.
        if (params.preferredDisplayModeId != modeId) {
            params.preferredDisplayModeId = modeId;
            window.setAttributes(params);
        }
    }

    private static int getRefreshRateModeId(Activity activity, float refreshRate) {
        if (null == activity) {
            return 0;
        }
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        Display.Mode[] modes = display.getSupportedModes();
        if (null == modes || modes.length == 0) {
            return 0;
        }
        // Sorting ascending lets the loop return the first same-size mode at or above the target.
        // With same-size modes of 60, 90 and 120, a target of 75 gives 90, and a target of 144
        // ends the loop with matchedMode on 120.
        Arrays.sort(modes, (mod1, mod2) -> {
            return Float.compare(mod1.getRefreshRate(), mod2.getRefreshRate());
        });
        Display.Mode curMode = display.getMode();
        Display.Mode matchedMode = modes[0];
        for (Display.Mode mode : modes) {
            if (mode.getPhysicalWidth() != curMode.getPhysicalWidth() ||
                    mode.getPhysicalHeight() != curMode.getPhysicalHeight()) {
                continue;
            }

            if (refreshRate <= mode.getRefreshRate()) {
                return mode.getModeId();
            }
            matchedMode = mode;
        }
        return matchedMode.getModeId();
    }

    private static int getClosestRefreshRateModeId(Activity activity, float refreshRate) {
        if (null == activity) {
            return 0;
        }
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        Display.Mode[] modes = display.getSupportedModes();
        // Fewer than two modes leaves nothing to choose between, so 0 is returned and applyModeId
        // skips it.
        if (null == modes || modes.length <= 1) {
            return 0;
        }

        Display.Mode curMode = display.getMode();
        int width = curMode.getPhysicalWidth();
        int height = curMode.getPhysicalHeight();
        int resultModeId = -1;
        float closestRefreshRate = -1;
        for (Display.Mode mode : modes) {
            float modeWidth = mode.getPhysicalWidth();
            float modeHeight = mode.getPhysicalHeight();
            if (modeWidth != width || modeHeight != height) {
                continue;
            }
            float modeRefRate = mode.getRefreshRate();
            // The first same-size mode seeds the result, and an exact rate match returns at once.
            // If no mode has the current size, -1 is returned.
            if (closestRefreshRate == -1 || modeRefRate == refreshRate) {
                resultModeId = mode.getModeId();
                closestRefreshRate = modeRefRate;
                if (refreshRate == modeRefRate) {
                    return resultModeId;
                }
                continue;
            }

            // Later modes below the target are never taken. Scanning 60, 144, 120 with a target of
            // 100 seeds 60 (delta 40), keeps it over 144 (delta 44), then switches to 120 (delta
            // 20).
            if (modeRefRate >= refreshRate) {
                float curDeltaRate = Math.abs(modeRefRate - refreshRate);
                float deltaRate = Math.abs(closestRefreshRate - refreshRate);
                if (curDeltaRate < deltaRate) {
                    resultModeId = mode.getModeId();
                    closestRefreshRate = modeRefRate;
                }
            }
        }
        return resultModeId;
    }
}
