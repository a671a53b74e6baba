/*
 * Receives connection, controller info, error and swipe-session change events for controllers.
 */
package com.transsion.gamepad.sdk;

public interface GamepadListener {
    void onConnectionStateChanged(GamepadController controller, ConnectionState state);

    void onControllerInfoChanged(GamepadInfo info);

    void onError(GamepadError error);

    /**
     * An empty default, so implementations only override it if they track swipe sessions.
     */
    default void onSwipeSessionStateChanged(GamepadController controller, SwipeSessionState state) {
    }
}
