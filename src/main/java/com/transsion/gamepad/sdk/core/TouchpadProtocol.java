/*
 * Builds the request maps for the three touchpad commands and checks the firmware's reply maps. A
 * caller builds a request, sends it elsewhere, and then passes the reply together with the same
 * command string to parseResponse. parseResponse checks "c", reads the status "e" and sends a
 * successful reply to the parser for that command, and each of those parsers produces a
 * TouchpadSession through parseSession. A nonzero status becomes an error ProtocolResponse, which
 * toGamepadError can turn into an SDK error. Builders throw IllegalArgumentException for bad
 * caller arguments, while parsers throw IOException for malformed replies.
 */
package com.transsion.gamepad.sdk.core;

import com.transsion.gamepad.sdk.GamepadError;
import com.transsion.gamepad.sdk.GamepadErrorCode;
import com.transsion.gamepad.sdk.TouchpadMode;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Request builders and strict response parsers for touchpad protocol version 1. */
final class TouchpadProtocol {
    static final String CMD_GET_INFO = "gTpInfo";
    static final String CMD_SET_MODE = "sTpMode";
    static final String CMD_PING = "sTpPing";
    static final int PROTOCOL_VERSION = 1;
    static final int STATE_INACTIVE = 0;
    static final int STATE_ACTIVE = 1;
    static final int STATUS_OK = 0;
    static final int ERROR_UNSUPPORTED_VERSION = 1;
    /**
     * parseSession accepts only this exact leaseMs value when a reply carries one, and it also
     * uses this value when the key is absent but not required.
     */
    static final int LEASE_MS_DEFAULT = 15_000;

    private TouchpadProtocol() {}

    /**
     * The info request has no "d" map, only the command key.
     */
    static Map<String, Object> buildInfoRequest() {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("c", CMD_GET_INFO);
        return request;
    }
    /**
     * Only the two known modes are accepted, and "tm" is encoded as 1 for the swipe mode and 0 for
     * center-return. A sid of 0 or below throws before any map is built.
     */
    static Map<String, Object> buildModeRequest(TouchpadMode mode, long sid) {
        if (mode != TouchpadMode.CENTER_RETURN && mode != TouchpadMode.NETEASE_SWIPE) {
            throw new IllegalArgumentException("Unsupported target touchpad mode"); }
        requirePositive("sid", sid);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("tm", mode == TouchpadMode.NETEASE_SWIPE ? 1 : 0);
        data.put("sid", sid);
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("c", CMD_SET_MODE);
        request.put("d", data);
        return request;
    }
    /**
     * seq may be 0, but sid must be at least 1, so buildPingRequest(5, 0) is valid and
     * buildPingRequest(0, 0) throws.
     */
    static Map<String, Object> buildPingRequest(long sid, long seq) {
        requirePositive("sid", sid); requireNonNegative("seq", seq);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("sid", sid);
        data.put("seq", seq);
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("c", CMD_PING);
        request.put("d", data);
        return request;
    }
    /**
     * The reply's "c" must equal the command that was sent, so a reply to a different command is
     * rejected rather than parsed with the wrong rules.
     */
    static ProtocolResponse parseResponse(Map<String, Object> response, String command) throws IOException {
        if (response == null) {
            throw new IOException("Protocol response is missing");
        }
        Object c = response.get("c");
        if (!(c instanceof String) || !command.equals(c)) {
            throw new IOException("Unexpected protocol command");
        }
        // The status is read before the data check, so an error reply may omit "d", but it must
        // still carry an integer "e" or readInt throws.
        int e = readInt(response, "e");
        Map<?, ?> data = asMap(response.get("d"));
        // On a nonzero status no payload is parsed, and the result has a null session and seq 0.
        if (e != STATUS_OK) {
            return ProtocolResponse.ofError(e, data);
        }
        if (data == null) {
            throw new IOException(command + " data is missing");
        }
        if (CMD_GET_INFO.equals(command)) {
            return parseInfoResponse(data);
        }
        if (CMD_SET_MODE.equals(command)) {
            return parseModeResponse(data);
        }
        if (CMD_PING.equals(command)) {
            return parsePingResponse(data);
        }
        // This is reached only when the command matched "c" but is none of the three command
        // constants.
        throw new IOException("Unsupported protocol command");
    }
    /**
     * Status codes 1 to 8 map to specific SDK errors, and any other value, including 0, becomes
     * INVALID_RESPONSE with the number in the message. Code 1 also covers the version mismatch
     * that parseInfoResponse produces itself.
     */
    static GamepadError toGamepadError(int e) {
        switch (e) {
            case 1: return new GamepadError(GamepadErrorCode.TOUCHPAD_MODE_NOT_SUPPORTED, "Controller does not support touchpad protocol version 1");
            case 2: return new GamepadError(GamepadErrorCode.INVALID_ARGUMENT, "Firmware rejected command parameters");
            case 3: return new GamepadError(GamepadErrorCode.CONTROLLER_MODE_UNSUPPORTED, "Controller is not in native XInput mode");
            case 4: return new GamepadError(GamepadErrorCode.SESSION_CONFLICT, "Touchpad session id does not match");
            case 5: return new GamepadError(GamepadErrorCode.SESSION_NOT_FOUND, "Touchpad session does not exist or expired");
            case 6: return new GamepadError(GamepadErrorCode.HEARTBEAT_SEQUENCE_REJECTED, "Heartbeat sequence was rejected");
            case 7: return new GamepadError(GamepadErrorCode.TOUCHPAD_MODE_SWITCH_FAILED, "Firmware could not switch touchpad mode");
            case 8: return new GamepadError(GamepadErrorCode.FIRMWARE_BUSY, "Firmware is busy and did not execute the command");
            default: return new GamepadError(GamepadErrorCode.INVALID_RESPONSE, "Unknown firmware error: " + e);
        }
    }

    /**
     * A null value passes through so that error replies may lack "d", but a "d" that is present
     * and not a map is rejected even on an error reply.
     */
    private static Map<?, ?> asMap(Object value) throws IOException {
        if (value == null) {
            return null;
        }
        if (!(value instanceof Map)) {
            throw new IOException("d is not a map");
        }
        return (Map<?, ?>) value;
    }

    private static void requirePositive(String name, long value) {
        if (value <= 0) {
            throw new IllegalArgumentException(name + " must be positive");
        }
    }

    private static void requireNonNegative(String name, long value) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " must be non-negative");
        }
    }

    /**
     * Any Number is accepted and narrowed with longValue, so 1.9 reads as 1, and 3000000000 fails
     * the int range check.
     */
    private static int readInt(Map<?, ?> values, String key) throws IOException {
        Object value = values.get(key);
        if (!(value instanceof Number)) {
            throw new IOException(key + " is missing or not an integer");
        }
        long longValue = ((Number) value).longValue();
        if (longValue < Integer.MIN_VALUE || longValue > Integer.MAX_VALUE) {
            throw new IOException(key + " is outside int range");
        }
        return (int) longValue;
    }

    private static long readPositiveLong(Map<?, ?> values, String key) throws IOException {
        Object value = values.get(key);
        if (!(value instanceof Number)) {
            throw new IOException(key + " is missing or not an integer");
        }
        long longValue = ((Number) value).longValue();
        if (longValue <= 0) {
            throw new IOException(key + " must be positive");
        }
        return longValue;
    }

    private static long readNonNegativeLong(Map<?, ?> values, String key) throws IOException {
        Object value = values.get(key);
        if (!(value instanceof Number)) {
            throw new IOException(key + " is missing or not an integer");
        }
        long longValue = ((Number) value).longValue();
        if (longValue < 0) {
            throw new IOException(key + " must be non-negative");
        }
        return longValue;
    }

    /**
     * Only 0 and 1 pass, so a "tm" of 2 throws "Invalid tm: 2".
     */
    private static int readBit(Map<?, ?> values, String key) throws IOException {
        int value = readInt(values, key);
        if (value != 0 && value != 1) {
            throw new IOException("Invalid " + key + ": " + value);
        }
        return value;
    }

    /**
     * A version other than 1 is returned as status 1 instead of being thrown, so the caller
     * handles it like a firmware error. Info replies must always include leaseMs, because
     * requireLease is true.
     */
    private static ProtocolResponse parseInfoResponse(Map<?, ?> data) throws IOException {
        if (readInt(data, "pv") != PROTOCOL_VERSION) {
            return ProtocolResponse.ofError(ERROR_UNSUPPORTED_VERSION, data);
        }
        return ProtocolResponse.ofSuccess(parseSession(data, false, true), 0);
    }

    /**
     * A mode reply must carry a positive sid even when the session is inactive, and it needs
     * leaseMs only when ss is 1.
     */
    private static ProtocolResponse parseModeResponse(Map<?, ?> data) throws IOException {
        boolean active = readBit(data, "ss") == STATE_ACTIVE;
        return ProtocolResponse.ofSuccess(parseSession(data, true, active), 0);
    }

    /**
     * A successful ping must describe an active swipe session, so parseSession has already
     * required its sid. The echoed seq must also be non-negative.
     */
    private static ProtocolResponse parsePingResponse(Map<?, ?> data) throws IOException {
        TouchpadSession session = parseSession(data, false, false);
        if (session.mode != TouchpadMode.NETEASE_SWIPE || !session.active) {
            throw new IOException("Successful ping returned an inactive session");
        }
        return ProtocolResponse.ofSuccess(session, readNonNegativeLong(data, "seq"));
    }

    /** Reads tm/ss/sid/leaseMs; an active session always needs a positive sid. */
    private static TouchpadSession parseSession(
            Map<?, ?> data, boolean requireSid, boolean requireLease) throws IOException {
        int tm = readBit(data, "tm");
        int ss = readBit(data, "ss");
        TouchpadMode mode = tm == STATE_INACTIVE ? TouchpadMode.CENTER_RETURN : TouchpadMode.NETEASE_SWIPE;
        boolean active = ss == STATE_ACTIVE;
        // The mode and the state must agree, so tm 1 with ss 0, or tm 0 with ss 1, throws.
        if ((mode == TouchpadMode.NETEASE_SWIPE) != active) {
            throw new IOException("Invalid tm/ss state combination");
        }
        // The sid stays 0 for an inactive session unless requireSid is set, so an info reply with
        // tm 0 and ss 0 and no sid yields sessionId 0.
        long sid = 0;
        if (active || requireSid) {
            sid = readPositiveLong(data, "sid");
        }
        // leaseMs is optional unless requireLease is set. When present it must be exactly 15000,
        // so 10000 throws.
        int leaseMs = LEASE_MS_DEFAULT;
        if (data.containsKey("leaseMs")) {
            leaseMs = readInt(data, "leaseMs");
            if (leaseMs != LEASE_MS_DEFAULT) {
                throw new IOException("Unexpected leaseMs: " + leaseMs);
            }
        } else if (requireLease) {
            throw new IOException("Active session leaseMs is missing");
        }
        return new TouchpadSession(mode, active, sid, leaseMs);
    }

    /**
     * A response is either a success, with status 0, a session and a seq that only ping fills, or
     * an error with a null session and seq 0.
     */
    static final class ProtocolResponse {
        final int errorCode;
        final TouchpadSession session;
        final long seq;
        private ProtocolResponse(int errorCode, TouchpadSession session, long seq) {
            this.errorCode = errorCode; this.session = session; this.seq = seq;
        }
        static ProtocolResponse ofSuccess(TouchpadSession session, long seq) {
            return new ProtocolResponse(STATUS_OK, session, seq);
        }
        /**
         * The data argument is not stored, so error replies keep only their code.
         */
        static ProtocolResponse ofError(int e, Map<?, ?> data) {
            return new ProtocolResponse(e, null, 0);
        }
        /**
         * Callers should check this before reading session, which is null on error.
         */
        boolean isSuccess() { return errorCode == STATUS_OK; }
    }

    /**
     * Holds the parsed reply state in final fields. A sessionId of 0 means no sid was read, which
     * happens only for inactive sessions that did not require one.
     */
    static final class TouchpadSession {
        final TouchpadMode mode;
        final boolean active;
        final long sessionId;
        final int leaseMs;
        TouchpadSession(TouchpadMode mode, boolean active, long sessionId, int leaseMs) {
            this.mode = mode; this.active = active; this.sessionId = sessionId; this.leaseMs = leaseMs;
        }
    }
}
