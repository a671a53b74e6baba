/*
 * Checks TouchpadProtocol. It builds sTpMode and sTpPing requests as maps with a "c" command and a
 * "d" data map, and parseResponse checks replies against the command sent. Malformed replies throw
 * IOException, while firmware errors come back as a non-success response whose errorCode
 * toGamepadError maps to a GamepadErrorCode.
 */
package com.transsion.gamepad.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.transsion.gamepad.sdk.GamepadErrorCode;
import com.transsion.gamepad.sdk.TouchpadMode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TouchpadProtocolTest {
    /**
     * Builds a reply with command "c", error number "e" and a data map "d", taken from alternating
     * key/value arguments; each key must be a String, and an odd argument count would index past
     * the array.
     */
    private static Map<String, Object> reply(String command, int e, Object... data) {
        Map<String, Object> d = new HashMap<>();
        for (int i = 0; i < data.length; i += 2) {
            d.put((String) data[i], data[i + 1]);
        }
        Map<String, Object> response = new HashMap<>();
        response.put("c", command);
        response.put("e", e);
        response.put("d", d);
        return response;
    }

    @Test
    public void requestsCarryTheModeSessionAndSequence() {
        // NETEASE_SWIPE is sent as tm 1, and ids go out as longs. UNKNOWN can't be requested,
        // session id 0 is refused even for CENTER_RETURN, and seq 0 is accepted while -1 is not.
        assertEquals(Map.of("c", "sTpMode", "d", Map.of("tm", 1, "sid", 5L)),
                TouchpadProtocol.buildModeRequest(TouchpadMode.NETEASE_SWIPE, 5));
        assertEquals(Map.of("c", "sTpPing", "d", Map.of("sid", 5L, "seq", 0L)),
                TouchpadProtocol.buildPingRequest(5, 0));
        assertThrows(IllegalArgumentException.class,
                () -> TouchpadProtocol.buildModeRequest(TouchpadMode.UNKNOWN, 5));
        assertThrows(IllegalArgumentException.class,
                () -> TouchpadProtocol.buildModeRequest(TouchpadMode.CENTER_RETURN, 0));
        assertThrows(IllegalArgumentException.class, () -> TouchpadProtocol.buildPingRequest(5, -1));
    }

    @Test
    public void successfulRepliesDescribeTheSession() throws Exception {
        // A full sTpMode reply (tm 1, ss 1, sid, leaseMs 15000) yields the session's mode and id;
        // the ping reply also returns its seq.
        TouchpadProtocol.ProtocolResponse mode = TouchpadProtocol.parseResponse(
                reply("sTpMode", 0, "tm", 1, "ss", 1, "sid", 9L, "leaseMs", 15000), "sTpMode");
        assertEquals(TouchpadMode.NETEASE_SWIPE, mode.session.mode);
        assertEquals(9L, mode.session.sessionId);
        TouchpadProtocol.ProtocolResponse ping = TouchpadProtocol.parseResponse(
                reply("sTpPing", 0, "tm", 1, "ss", 1, "sid", 9L, "seq", 4L), "sTpPing");
        assertEquals(4L, ping.seq);
        // A gTpInfo reply with tm 0, ss 0 and no sid parses as CENTER_RETURN.
        TouchpadProtocol.ProtocolResponse info = TouchpadProtocol.parseResponse(
                reply("gTpInfo", 0, "pv", 1, "tm", 0, "ss", 0, "leaseMs", 15000), "gTpInfo");
        assertEquals(TouchpadMode.CENTER_RETURN, info.session.mode);
    }

    @Test
    public void firmwareErrorsComeBackAsCodes() throws Exception {
        Map<String, Object> busy = reply("sTpPing", 8);
        // An error reply needs no data map: it parses as a failed response instead of throwing,
        // unlike a successful reply without "d" below.
        busy.remove("d");
        TouchpadProtocol.ProtocolResponse parsed = TouchpadProtocol.parseResponse(busy, "sTpPing");
        assertFalse(parsed.isSuccess());
        assertEquals(GamepadErrorCode.FIRMWARE_BUSY, TouchpadProtocol.toGamepadError(parsed.errorCode).getCode());
        // Even with e 0, pv 2 in gTpInfo becomes an error code, TOUCHPAD_MODE_NOT_SUPPORTED.
        TouchpadProtocol.ProtocolResponse oldVersion = TouchpadProtocol.parseResponse(
                reply("gTpInfo", 0, "pv", 2, "tm", 0, "ss", 0, "leaseMs", 15000), "gTpInfo");
        assertEquals(GamepadErrorCode.TOUCHPAD_MODE_NOT_SUPPORTED,
                TouchpadProtocol.toGamepadError(oldVersion.errorCode).getCode());
        assertEquals(GamepadErrorCode.SESSION_CONFLICT, TouchpadProtocol.toGamepadError(4).getCode());
        // An error number with no mapping, such as 42, becomes INVALID_RESPONSE.
        assertEquals(GamepadErrorCode.INVALID_RESPONSE, TouchpadProtocol.toGamepadError(42).getCode());
    }

    @Test
    public void malformedRepliesAreRejected() {
        // A ping reply given for a mode request is rejected.
        assertThrows(IOException.class, () -> TouchpadProtocol.parseResponse(
                reply("sTpPing", 0, "tm", 1, "ss", 1, "sid", 9L, "seq", 1L), "sTpMode"));
        // Claims tm 1 but ss 0.
        assertThrows(IOException.class, () -> TouchpadProtocol.parseResponse(
                reply("sTpMode", 0, "tm", 1, "ss", 0, "sid", 9L), "sTpMode"));
        // A lease of 10000 is rejected, where 15000 passes above.
        assertThrows(IOException.class, () -> TouchpadProtocol.parseResponse(
                reply("sTpMode", 0, "tm", 1, "ss", 1, "sid", 9L, "leaseMs", 10000), "sTpMode"));
        // Lacks both pv and leaseMs.
        assertThrows(IOException.class, () -> TouchpadProtocol.parseResponse(
                reply("gTpInfo", 0, "pv", 1, "tm", 1, "ss", 1, "sid", 9L), "gTpInfo"));
        // A ping reply with tm 0, ss 0 and no sid is rejected.
        assertThrows(IOException.class, () -> TouchpadProtocol.parseResponse(
                reply("sTpPing", 0, "tm", 0, "ss", 0, "seq", 1L), "sTpPing"));
        Map<String, Object> noData = reply("sTpMode", 0);
        noData.remove("d");
        assertThrows(IOException.class, () -> TouchpadProtocol.parseResponse(noData, "sTpMode"));
    }
}
