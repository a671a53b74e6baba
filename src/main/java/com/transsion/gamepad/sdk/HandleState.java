/*
 * Holds the state of one handle: whether it is connected, plus an optional battery level and
 * charging flag.
 */
package com.transsion.gamepad.sdk;

public final class HandleState {
    private final boolean connected;
    /**
     * Boxed types let battery level and charging be null when unknown.
     */
    private final Integer batteryLevel;
    private final Boolean charging;

    public HandleState(boolean connected, Integer batteryLevel, Boolean charging) {
        this.connected = connected;
        this.batteryLevel = batteryLevel;
        this.charging = charging;
    }

    public boolean isConnected() {
        return connected;
    }

    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * May return null, so unboxing it straight into a boolean condition would throw
     * NullPointerException.
     */
    public Boolean isCharging() {
        return charging;
    }
}
