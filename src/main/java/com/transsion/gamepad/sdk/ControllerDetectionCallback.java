/*
 * Handles the connect step of controller detection. Unless the shared request is cancelled, it
 * asks for controller info through the id-less overload and attaches that step to the shared
 * request, so a cancel reaches whichever step is running.
 */
package com.transsion.gamepad.sdk;

class ControllerDetectionCallback implements GamepadCallback<GamepadController> {
    final GamepadSdk.CancellableRequest request;
    final GamepadCallback<GamepadDetectionResult> callback;

    ControllerDetectionCallback(GamepadSdk.CancellableRequest request, GamepadCallback<GamepadDetectionResult> callback) {
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void onSuccess(GamepadController connectedController) {
        if (request.isCancelled()) {
            return;
        }
        // Falls back to 3000 ms when the SDK config is null, as it is before initialize and after
        // release.
        long timeout;
        if (GamepadSdk.config == null) {
            timeout = 3000L;
        } else {
            timeout = GamepadSdk.config.getRequestTimeoutMs();
        }
        GamepadRequest innerRequest = GamepadSdk.getControllerInfo(true, timeout, new ControllerInfoCallback(this));
        request.attachRequest(innerRequest);
    }

    @Override
    public void onFailure(GamepadError error) {
        request.deliverFailure(callback, error);
    }
}
