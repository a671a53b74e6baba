/*
 * Holds the touchpad mode, session state, anchor time, step count and a generation counter for one
 * swipe session; snapshot copies everything except the generation. The other methods move the
 * state among INACTIVE, ACTIVATING, ACTIVE, DEGRADED and REVERTED. Only expire and endSession
 * increment the generation. Once either runs, a value read earlier from currentGeneration no
 * longer matches, so acknowledge and registerStep calls carrying it are refused.
 */
package com.transsion.gamepad.sdk.core;

import com.transsion.gamepad.sdk.SwipeSessionSnapshot;
import com.transsion.gamepad.sdk.SwipeSessionState;
import com.transsion.gamepad.sdk.TouchpadMode;

/**
 * Tracks touchpad swipe session state; a generation counter rejects
 * acknowledgements and steps that belong to an earlier session.
 */
final class SwipeSession {

    private SwipeSessionState state = SwipeSessionState.INACTIVE;
    private TouchpadMode mode = TouchpadMode.UNKNOWN;
    private long generation;
    private long anchorTime;
    private int stepCount;

    SwipeSessionSnapshot snapshot() {
        return new SwipeSessionSnapshot(state, mode, anchorTime, stepCount);
    }

    long currentGeneration() {
        return generation;
    }

    /**
     * Null counts as UNKNOWN. NETEASE_SWIPE goes straight to ACTIVE with the anchor at timeMs.
     * Modes other than NETEASE_SWIPE and CENTER_RETURN only set INACTIVE and leave the anchor and
     * step count untouched. The generation is not changed.
     */
    void begin(TouchpadMode targetMode, long timeMs) {
        mode = targetMode == null ? TouchpadMode.UNKNOWN : targetMode;
        if (mode == TouchpadMode.NETEASE_SWIPE) {
            state = SwipeSessionState.ACTIVE;
            anchorTime = timeMs;
            stepCount = 0;
        } else if (mode == TouchpadMode.CENTER_RETURN) {
            // Centre-return never starts a gesture session.
            state = SwipeSessionState.INACTIVE;
            anchorTime = 0L;
            stepCount = 0;
        } else {
            state = SwipeSessionState.INACTIVE;
        }
    }

    /**
     * CENTER_RETURN keeps INACTIVE but turns any other state into REVERTED. NETEASE_SWIPE becomes
     * DEGRADED unless preserveIdleSwipe is set and the session is ACTIVE. Other modes leave the
     * state as it is.
     */
    void applyMode(TouchpadMode targetMode, boolean preserveIdleSwipe) {
        mode = targetMode == null ? TouchpadMode.UNKNOWN : targetMode;
        if (mode == TouchpadMode.CENTER_RETURN) {
            state = state == SwipeSessionState.INACTIVE
                    ? SwipeSessionState.INACTIVE
                    : SwipeSessionState.REVERTED;
            stepCount = 0;
        } else if (mode == TouchpadMode.NETEASE_SWIPE
                && (!preserveIdleSwipe || state != SwipeSessionState.ACTIVE)) {
            state = SwipeSessionState.DEGRADED;
        }
    }

    void expire() {
        generation++;
        stepCount = 0;
        // The mode survives expiry, so a swipe-mode session can continue as DEGRADED.
        state = mode == TouchpadMode.NETEASE_SWIPE
                ? SwipeSessionState.DEGRADED
                : SwipeSessionState.INACTIVE;
    }

    void endSession(boolean keepCenterReturn) {
        generation++;
        stepCount = 0;
        // Only a swipe-mode session with keepCenterReturn set keeps its mode and anchor; every
        // other case falls back to UNKNOWN and INACTIVE.
        if (keepCenterReturn && mode == TouchpadMode.NETEASE_SWIPE) {
            state = SwipeSessionState.DEGRADED;
        } else {
            mode = TouchpadMode.UNKNOWN;
            anchorTime = 0L;
            state = SwipeSessionState.INACTIVE;
        }
    }

    void startDegraded() {
        mode = TouchpadMode.NETEASE_SWIPE;
        anchorTime = 0L;
        stepCount = 0;
        state = SwipeSessionState.DEGRADED;
    }

    void clearSession() {
        mode = TouchpadMode.UNKNOWN;
        anchorTime = 0L;
        stepCount = 0;
        state = SwipeSessionState.INACTIVE;
    }

    void resetToIdle() {
        mode = TouchpadMode.UNKNOWN;
        anchorTime = 0L;
        stepCount = 0;
        state = SwipeSessionState.INACTIVE;
    }

    void markReverted() {
        mode = TouchpadMode.CENTER_RETURN;
        state = SwipeSessionState.REVERTED;
    }

    void resetCenterReturn() {
        mode = TouchpadMode.CENTER_RETURN;
        anchorTime = 0L;
        stepCount = 0;
        state = SwipeSessionState.INACTIVE;
    }

    void beginActivation() {
        state = SwipeSessionState.ACTIVATING;
    }

    boolean acknowledge(long requestGeneration, long timeMs) {
        // Rejects a stale generation or an INACTIVE session. Otherwise it re-anchors at timeMs and
        // clears the step count, but only swipe mode moves to ACTIVE, so in any other mode an
        // ACTIVATING session stays ACTIVATING even though the call returns true.
        if (requestGeneration != generation || state == SwipeSessionState.INACTIVE) {
            return false;
        }
        anchorTime = timeMs;
        stepCount = 0;
        if (mode == TouchpadMode.NETEASE_SWIPE) {
            state = SwipeSessionState.ACTIVE;
        }
        return true;
    }

    boolean registerStep(long eventGeneration, int maxSteps) {
        // Returns true only on the step that reaches maxSteps, which also degrades the session.
        // With maxSteps 3, successive calls return false, false, true, and then false because the
        // state is no longer ACTIVE. A maxSteps of 1 or less degrades on the first step.
        if (eventGeneration != generation || state != SwipeSessionState.ACTIVE) {
            return false;
        }
        stepCount++;
        if (stepCount >= maxSteps) {
            state = SwipeSessionState.DEGRADED;
            return true;
        }
        return false;
    }
}
