/*
 * Pairs an error code with an optional message, for failed results and listener error callbacks.
 */
package com.transsion.gamepad.sdk;

public final class GamepadError {
    private final GamepadErrorCode code;
    private final String message;

    public GamepadError(GamepadErrorCode code, String message) {
        // A null code becomes UNKNOWN, so getCode never returns null.
        this.code = code == null ? GamepadErrorCode.UNKNOWN : code;
        this.message = message;
    }

    public GamepadErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Prints "CODE: message", or just the code when the message is null or empty.
        return code + (message == null || message.isEmpty() ? "" : ": " + message);
    }
}
