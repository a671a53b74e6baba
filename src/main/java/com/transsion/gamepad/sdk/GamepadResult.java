/*
 * Holds either data or an error from an operation, built only through the two static factories.
 */
package com.transsion.gamepad.sdk;

public final class GamepadResult<T> {
    private final T data;
    private final GamepadError error;

    private GamepadResult(T data, GamepadError error) {
        this.data = data;
        this.error = error;
    }

    public static <T> GamepadResult<T> success(T data) {
        return new GamepadResult<>(data, null);
    }

    public static <T> GamepadResult<T> failure(GamepadErrorCode code, String message) {
        // A failure always carries a GamepadError, even when code or message is null.
        return new GamepadResult<>(null, new GamepadError(code, message));
    }

    /**
     * Success depends only on the error being absent, so success(null) still counts as success
     * with null data.
     */
    public boolean isSuccess() {
        return error == null;
    }

    public T getData() {
        return data;
    }

    public GamepadError getError() {
        return error;
    }
}
