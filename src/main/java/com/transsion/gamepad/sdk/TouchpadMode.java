/*
 * The touchpad modes, with UNKNOWN used wherever a null mode is normalised.
 */
package com.transsion.gamepad.sdk;

public enum TouchpadMode {
    CENTER_RETURN,
    NETEASE_SWIPE,
    UNKNOWN
}
