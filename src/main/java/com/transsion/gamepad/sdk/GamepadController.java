/*
 * Holds immutable identity and link state for one controller. Its equality depends only on the
 * device id.
 */
package com.transsion.gamepad.sdk;

import java.util.Objects;

public final class GamepadController {
    private final String deviceId;
    private final String displayName;
    private final String model;
    private final boolean connected;

    public GamepadController(String deviceId, String displayName, String model, boolean connected) {
        this.deviceId = deviceId;
        this.displayName = displayName;
        this.model = model;
        this.connected = connected;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getModel() {
        return model;
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public String toString() {
        // A null or empty display name falls back to "Gamepad".
        String name = displayName == null || displayName.isEmpty() ? "Gamepad" : displayName;
        // The suffix says whether the business channel is connected or the controller is only
        // paired.
        return name + (connected ? "（业务通道已连接）" : "（已配对）");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GamepadController)) return false;
        GamepadController that = (GamepadController) o;
        // Equality ignores name, model and connected, so the same device seen paired and then
        // connected compares equal; hashCode uses the same field to stay consistent.
        return Objects.equals(deviceId, that.deviceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceId);
    }
}
