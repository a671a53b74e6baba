/*
 * Checks SwipeSession's states. begin opens a generation, missed steps move it to DEGRADED, and an
 * acknowledgement for the current generation restores ACTIVE. Calls that carry an expired
 * generation are refused, and applyMode and endSession move the session to REVERTED and INACTIVE.
 */
package com.transsion.gamepad.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.transsion.gamepad.sdk.SwipeSessionState;
import com.transsion.gamepad.sdk.TouchpadMode;

import org.junit.Test;

public class SwipeSessionTest {
    @Test
    public void missedStepsDegradeAndAnAcknowledgementRestores() {
        SwipeSession session = new SwipeSession();
        session.begin(TouchpadMode.NETEASE_SWIPE, 100);
        long generation = session.currentGeneration();
        // Of three identical calls, only the second returns true, and after it the state is
        // DEGRADED.
        assertFalse(session.registerStep(generation, 2));
        assertTrue(session.registerStep(generation, 2));
        assertEquals(SwipeSessionState.DEGRADED, session.snapshot().getState());
        assertFalse(session.registerStep(generation, 2));

        // The acknowledgement records 200 as the last ack time and resets the failure count to 0.
        assertTrue(session.acknowledge(generation, 200));
        assertEquals(SwipeSessionState.ACTIVE, session.snapshot().getState());
        assertEquals(200, session.snapshot().getLastHeartbeatAckElapsedRealtime());
        assertEquals(0, session.snapshot().getConsecutiveHeartbeatFailures());
    }

    @Test
    public void anExpiredGenerationIsIgnored() {
        SwipeSession session = new SwipeSession();
        session.begin(TouchpadMode.NETEASE_SWIPE, 100);
        long old = session.currentGeneration();
        // After expire the old generation no longer matches: acknowledge and registerStep return
        // false for it, while the current generation is still accepted.
        session.expire();
        assertEquals(SwipeSessionState.DEGRADED, session.snapshot().getState());
        assertFalse(session.acknowledge(old, 300));
        assertFalse(session.registerStep(old, 1));
        assertTrue(session.acknowledge(session.currentGeneration(), 300));

        // A mode change passed false leaves the session REVERTED; ending it gives INACTIVE, with
        // the confirmed mode reset to UNKNOWN.
        session.applyMode(TouchpadMode.CENTER_RETURN, false);
        assertEquals(SwipeSessionState.REVERTED, session.snapshot().getState());
        session.endSession(false);
        assertEquals(SwipeSessionState.INACTIVE, session.snapshot().getState());
        assertEquals(TouchpadMode.UNKNOWN, session.snapshot().getConfirmedMode());
    }
}
