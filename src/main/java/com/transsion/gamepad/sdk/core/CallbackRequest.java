/*
 * Delivers exactly one outcome (success, failure, timeout or cancellation) to a callback, always
 * posted onto the given Handler. A positive timeout schedules a task that fails the request with
 * the supplied code. Every finishing path races on the completed flag, so only the first caller
 * posts anything. The winner removes the pending timeout. cancel marks the request cancelled and
 * reports CANCELLED unless it has already completed.
 */
package com.transsion.gamepad.sdk.core;

import android.os.Handler;

import com.transsion.gamepad.sdk.GamepadCallback;
import com.transsion.gamepad.sdk.GamepadError;
import com.transsion.gamepad.sdk.GamepadErrorCode;
import com.transsion.gamepad.sdk.GamepadRequest;

import java.util.concurrent.atomic.AtomicBoolean;

/** Owns the exactly-once callback and timeout lifecycle for one request. */
final class CallbackRequest<T> implements GamepadRequest {

    private final Handler handler;
    private final GamepadCallback<T> callback;
    private final AtomicBoolean completed = new AtomicBoolean(false);
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private final Runnable timeoutTask;

    CallbackRequest(
            Handler handler,
            GamepadCallback<T> callback,
            long timeoutMs,
            GamepadErrorCode timeoutCode,
            String timeoutMessage
    ) {
        this.handler = handler;
        this.callback = callback;
        // The timeout goes through fail, so it competes for the same completed flag as a real
        // reply; a timeoutMs of zero or less schedules nothing and the request can wait
        // indefinitely.
        this.timeoutTask = () -> fail(timeoutCode, timeoutMessage);
        if (timeoutMs > 0L) {
            handler.postDelayed(timeoutTask, timeoutMs);
        }
    }

    @Override
    public void cancel() {
        if (completed.get()) {
            return;
        }
        cancelled.set(true);
        fail(GamepadErrorCode.CANCELLED, "Request cancelled");
    }

    @Override
    public boolean isCancelled() {
        return cancelled.get();
    }

    void fail(GamepadErrorCode code, String message) {
        failWith(new GamepadError(code, message));
    }

    void succeed(T result) {
        // compareAndSet lets only the first finisher through, so a late reply after a timeout, or
        // a second reply, is silently dropped.
        if (!completed.compareAndSet(false, true)) {
            return;
        }
        handler.removeCallbacks(timeoutTask);
        handler.post(() -> callback.onSuccess(result));
    }

    void failWith(GamepadError error) {
        if (!completed.compareAndSet(false, true)) {
            return;
        }
        handler.removeCallbacks(timeoutTask);
        handler.post(() -> callback.onFailure(error));
    }

    boolean isCompleted() {
        return completed.get();
    }
}
