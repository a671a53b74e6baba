/*
 * Holds immutable SDK settings, built through Builder: connect and request timeouts in
 * milliseconds and a logging flag.
 */
package com.transsion.gamepad.sdk;

public final class GamepadSdkConfig {
    private final long connectTimeoutMs;
    private final long requestTimeoutMs;
    private final boolean logEnabled;

    /**
     * Copies the builder's values, so later setter calls on the same builder do not change a
     * config that was already built.
     */
    private GamepadSdkConfig(Builder builder) {
        this.connectTimeoutMs = builder.connectTimeoutMs;
        this.requestTimeoutMs = builder.requestTimeoutMs;
        this.logEnabled = builder.enableLog;
    }

    public static Builder builder() {
        return new Builder();
    }

    public long getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    public long getRequestTimeoutMs() {
        return requestTimeoutMs;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public static final class Builder {
        /**
         * Defaults to a 10-second connect timeout when the setter is not called.
         */
        private long connectTimeoutMs = 10_000L;
        /**
         * Defaults to a 3-second request timeout.
         */
        private long requestTimeoutMs = 3_000L;
        /**
         * Logging stays off unless setEnableLog(true) is called.
         */
        private boolean enableLog;

        public Builder setConnectTimeoutMs(long timeoutMs) {
            // Zero and negative values throw, and the previous value is kept.
            if (timeoutMs <= 0) {
                throw new IllegalArgumentException("timeoutMs must be > 0");
            }
            connectTimeoutMs = timeoutMs;
            return this;
        }

        public Builder setRequestTimeoutMs(long timeoutMs) {
            if (timeoutMs <= 0) {
                throw new IllegalArgumentException("timeoutMs must be > 0");
            }
            requestTimeoutMs = timeoutMs;
            return this;
        }

        public Builder setEnableLog(boolean enableLog) {
            this.enableLog = enableLog;
            return this;
        }

        /**
         * Each call returns a new config built from the builder's current values.
         */
        public GamepadSdkConfig build() {
            return new GamepadSdkConfig(this);
        }
    }
}
