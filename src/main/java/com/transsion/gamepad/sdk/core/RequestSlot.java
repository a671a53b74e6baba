/*
 * A single-slot guard recording which kind of request is in flight. tryAcquire succeeds only when
 * the slot is empty, and release frees it only for the kind currently holding it. clear empties it
 * unconditionally. Every method locks on the instance.
 */
package com.transsion.gamepad.sdk.core;

final class RequestSlot {

    enum RequestKind {
        GAMEPAD_INFO,
        TOUCHPAD_INFO,
        MODE,
        HEARTBEAT
    }

    private RequestKind current;

    boolean isCurrent(RequestKind kind) {
        synchronized (this) {
            return current == kind;
        }
    }

    boolean isIdle() {
        synchronized (this) {
            return current == null;
        }
    }

    synchronized boolean tryAcquire(RequestKind kind) {
        if (current != null) {
            return false;
        }
        current = kind;
        return true;
    }

    synchronized void release(RequestKind kind) {
        if (current == kind) {
            current = null;
        }
    }

    synchronized void clear() {
        current = null;
    }
}
