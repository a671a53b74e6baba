/*
 * Combines controller info with NetEase swipe-mode support and the touchpad mode reported at
 * detection time.
 */
package com.transsion.gamepad.sdk;

public final class GamepadDetectionResult {
    private final GamepadInfo controllerInfo;
    private final boolean neteaseSwipeModeSupported;
    private final TouchpadMode currentTouchpadMode;

    GamepadDetectionResult(GamepadInfo controllerInfo, boolean neteaseSwipeModeSupported, TouchpadMode currentTouchpadMode) {
        this.controllerInfo = controllerInfo;
        this.neteaseSwipeModeSupported = neteaseSwipeModeSupported;
        // A null mode is stored as UNKNOWN, so getCurrentTouchpadMode never returns null.
        this.currentTouchpadMode = currentTouchpadMode == null ? TouchpadMode.UNKNOWN : currentTouchpadMode;
    }

    public GamepadInfo getControllerInfo() {
        return controllerInfo;
    }

    public boolean isGTController() {
        // With no controller info, the result reports false instead of throwing.
        return controllerInfo != null && controllerInfo.isGTController();
    }

    public boolean isNeteaseSwipeModeSupported() {
        return neteaseSwipeModeSupported;
    }

    public TouchpadMode getCurrentTouchpadMode() {
        return currentTouchpadMode;
    }
}
