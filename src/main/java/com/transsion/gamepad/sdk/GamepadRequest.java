/*
 * A handle for an outstanding call that can be cancelled and queried for cancellation.
 */
package com.transsion.gamepad.sdk;

public interface GamepadRequest {
    boolean isCancelled();

    void cancel();
}
