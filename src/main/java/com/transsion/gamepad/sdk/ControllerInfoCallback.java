/*
 * Second detection step. A controller that does not match ends detection right away; a matching
 * one chains a touchpad-mode query, which is attached to the shared cancellable request.
 */
package com.transsion.gamepad.sdk;

class ControllerInfoCallback implements GamepadCallback<GamepadInfo> {
    final ControllerDetectionCallback outer;

    ControllerInfoCallback(ControllerDetectionCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onSuccess(GamepadInfo info) {
        if (outer.request.isCancelled()) {
            return;
        }
        // A null info, or one whose isGTController is false, ends detection as a success with flag
        // false and mode UNKNOWN, not as an error.
        if (info == null || !info.isGTController()) {
            outer.request.deliverSuccess(outer.callback,
                    new GamepadDetectionResult(info, false, TouchpadMode.UNKNOWN));
            return;
        }
        GamepadRequest innerRequest = GamepadSdk.getCurrentTouchpadMode(true, new DetectionModeCallback(this, info));
        outer.request.attachRequest(innerRequest);
    }

    @Override
    public void onFailure(GamepadError error) {
        outer.request.deliverFailure(outer.callback, error);
    }
}
