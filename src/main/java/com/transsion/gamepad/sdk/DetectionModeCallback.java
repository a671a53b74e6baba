/*
 * Last detection step: it turns the touchpad-mode reply into the final detection result, delivered
 * through the shared request so the caller gets it at most once.
 */
package com.transsion.gamepad.sdk;

class DetectionModeCallback implements GamepadCallback<TouchpadMode> {
    final GamepadInfo info;
    final ControllerInfoCallback parent;

    DetectionModeCallback(ControllerInfoCallback parent, GamepadInfo info) {
        this.parent = parent;
        this.info = info;
    }

    @Override
    public void onSuccess(TouchpadMode mode) {
        parent.outer.request.deliverSuccess(parent.outer.callback,
                new GamepadDetectionResult(info, true, mode));
    }

    @Override
    public void onFailure(GamepadError error) {
        // An unsupported touchpad mode still yields a detection result, with flag false and mode
        // UNKNOWN. Any other error, including null, is passed on as a failure.
        if (error != null && error.getCode() == GamepadErrorCode.TOUCHPAD_MODE_NOT_SUPPORTED) {
            parent.outer.request.deliverSuccess(parent.outer.callback,
                    new GamepadDetectionResult(info, false, TouchpadMode.UNKNOWN));
            return;
        }
        parent.outer.request.deliverFailure(parent.outer.callback, error);
    }
}
