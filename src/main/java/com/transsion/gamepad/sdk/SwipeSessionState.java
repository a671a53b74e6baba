/*
 * The lifecycle states of a swipe session, as reported in snapshots and listener callbacks.
 */
package com.transsion.gamepad.sdk;

public enum SwipeSessionState {
    INACTIVE,
    ACTIVATING,
    ACTIVE,
    DEGRADED,
    REVERTED
}
