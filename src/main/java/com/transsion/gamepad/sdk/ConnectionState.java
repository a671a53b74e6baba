/*
 * The connection states passed with a controller to GamepadListener.onConnectionStateChanged.
 */
package com.transsion.gamepad.sdk;

public enum ConnectionState {
    CONNECTING,
    CONNECTED,
    DISCONNECTED
}
