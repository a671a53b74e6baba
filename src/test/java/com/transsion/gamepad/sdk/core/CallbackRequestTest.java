/*
 * Checks that a CallbackRequest delivers exactly one outcome to its callback, and only once the
 * main looper runs; Robolectric's paused looper lets idleFor move virtual time past the timeout.
 * Success, failure, timeout and cancel compete, and the first one wins.
 */
package com.transsion.gamepad.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.transsion.gamepad.sdk.GamepadCallback;
import com.transsion.gamepad.sdk.GamepadError;
import com.transsion.gamepad.sdk.GamepadErrorCode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallbackRequestTest {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Successes are stored as values and failures as error codes, in delivery order, so one list
     * can check both kinds.
     */
    private final List<Object> delivered = new ArrayList<>();
    private final GamepadCallback<String> callback = new GamepadCallback<String>() {
        @Override
        public void onSuccess(String value) {
            delivered.add(value);
        }

        @Override
        public void onFailure(GamepadError error) {
            delivered.add(error.getCode());
        }
    };

    private CallbackRequest<String> request(long timeoutMs) {
        // Each request here reports REQUEST_TIMEOUT when its timeout passes.
        return new CallbackRequest<>(handler, callback, timeoutMs, GamepadErrorCode.REQUEST_TIMEOUT, "late");
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void theFirstOutcomeIsTheOnlyOneAndItIsPosted() {
        CallbackRequest<String> timedOut = request(100);
        // 100 ms of virtual time is enough for the 100 ms timeout to fire, so the later success is
        // dropped.
        idleFor(100);
        timedOut.succeed("too late");
        idleFor(100);
        assertEquals(List.of(GamepadErrorCode.REQUEST_TIMEOUT), delivered);

        delivered.clear();
        CallbackRequest<String> answered = request(100);
        answered.succeed("info");
        // The outcome is posted rather than called inline, so nothing arrives until the looper
        // runs.
        assertTrue(delivered.isEmpty());
        idleFor(200);
        // Cancelling after the answer was delivered adds no CANCELLED entry and leaves isCancelled
        // false.
        answered.cancel();
        idleFor(1);
        assertEquals(List.of("info"), delivered);
        assertFalse(answered.isCancelled());
    }

    @Test
    public void cancelFailsTheRequestOnce() {
        // Cancel wins here, so the later fail and 10 s of idle time add no second outcome.
        CallbackRequest<String> request = request(0);
        request.cancel();
        request.fail(GamepadErrorCode.GATT_ERROR, "after");
        idleFor(10_000);
        assertTrue(request.isCancelled());
        assertEquals(List.of(GamepadErrorCode.CANCELLED), delivered);
    }
}
