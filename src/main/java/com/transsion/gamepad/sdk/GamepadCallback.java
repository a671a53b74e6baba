/*
 * Receives the outcome of an asynchronous call, with either a result or an error.
 */
package com.transsion.gamepad.sdk;

public interface GamepadCallback<T> {
    void onSuccess(T result);

    void onFailure(GamepadError error);
}
