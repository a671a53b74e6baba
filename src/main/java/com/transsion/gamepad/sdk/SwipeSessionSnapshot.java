/*
 * Holds an immutable snapshot of a swipe session: its state, confirmed touchpad mode, last
 * heartbeat acknowledgement time and count of consecutive heartbeat failures.
 */
package com.transsion.gamepad.sdk;

public final class SwipeSessionSnapshot {
    private final SwipeSessionState state;
    private final TouchpadMode confirmedMode;
    /**
     * The time is stored as given, with no conversion or range check.
     */
    private final long lastHeartbeatAckElapsedRealtime;
    /**
     * Stored unchecked, so a negative count is accepted as passed.
     */
    private final int consecutiveHeartbeatFailures;

    public SwipeSessionSnapshot(SwipeSessionState state,
                                TouchpadMode confirmedMode,
                                long lastHeartbeatAckElapsedRealtime,
                                int consecutiveHeartbeatFailures) {
        this.state = state;
        this.confirmedMode = confirmedMode;
        this.lastHeartbeatAckElapsedRealtime = lastHeartbeatAckElapsedRealtime;
        this.consecutiveHeartbeatFailures = consecutiveHeartbeatFailures;
    }

    public SwipeSessionState getState() {
        return state;
    }

    public TouchpadMode getConfirmedMode() {
        return confirmedMode;
    }

    public long getLastHeartbeatAckElapsedRealtime() {
        return lastHeartbeatAckElapsedRealtime;
    }

    public int getConsecutiveHeartbeatFailures() {
        return consecutiveHeartbeatFailures;
    }
}
