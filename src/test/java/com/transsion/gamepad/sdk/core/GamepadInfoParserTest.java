/*
 * Checks that GamepadInfoParser.parse builds GamepadInfo from a controller's reply map. The
 * "stute" value decides which handles are connected, "lb" and "lc" fill the left handle's battery
 * and charging flag, and the "devVer" list becomes the firmware versions with one primary entry;
 * withTouchpadMode adds a touchpad mode to a parsed result.
 */
package com.transsion.gamepad.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.transsion.gamepad.sdk.GamepadController;
import com.transsion.gamepad.sdk.GamepadInfo;
import com.transsion.gamepad.sdk.TouchpadMode;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class GamepadInfoParserTest {
    private static final GamepadController PAD = new GamepadController("pad-1", "Pad", "Pad", true);

    private static GamepadInfo handles(int stute) {
        return GamepadInfoParser.parse(PAD, Map.of("stute", stute));
    }

    @Test
    public void theHandleStateTellsWhichHandlesAreConnected() {
        // In these cases 0 means left only, 1 both, 4 right only and 2 neither.
        assertTrue(handles(0).getLeftHandle().isConnected());
        assertFalse(handles(0).getRightHandle().isConnected());
        assertTrue(handles(1).getLeftHandle().isConnected() && handles(1).getRightHandle().isConnected());
        assertTrue(handles(4).getRightHandle().isConnected());
        assertFalse(handles(4).getLeftHandle().isConnected());
        assertFalse(handles(2).getLeftHandle().isConnected() || handles(2).getRightHandle().isConnected());

        // Only left-handle values are given, so the right handle is connected but reports null
        // battery and charging rather than 0 or false.
        GamepadInfo info = GamepadInfoParser.parse(PAD, Map.of("stute", 1, "lb", 55, "lc", 1));
        assertEquals(Integer.valueOf(55), info.getLeftHandle().getBatteryLevel());
        assertEquals(Boolean.TRUE, info.getLeftHandle().isCharging());
        assertNull(info.getRightHandle().getBatteryLevel());
        assertNull(info.getRightHandle().isCharging());
    }

    @Test
    public void theFirstGtmEntryIsThePrimaryFirmware() {
        // The non-map entry is skipped, leaving three versions. The first GTM entry (id 1) becomes
        // primary, even though a later GTM entry (id 3) exists and a BLE entry comes first.
        GamepadInfo info = GamepadInfoParser.parse(PAD, Map.of("devVer", List.of(
                Map.of("id", 2, "mode", "BLE", "ver", 0),
                "not a version",
                Map.of("id", 1, "mode", "GTM", "tp", 3, "ver", 203),
                Map.of("id", 3, "mode", "GTM", "ver", 9999))));
        assertEquals(3, info.getFirmwareVersions().size());
        assertEquals("1.0.0", info.getFirmwareVersions().get(0).getVersionName());
        assertEquals(1, info.getPrimaryFirmwareVersion().getComponentId());
        assertEquals("1.2.3", info.getPrimaryFirmwareVersion().getVersionName());
        assertEquals("1.99.99", info.getFirmwareVersions().get(2).getVersionName());

        // An empty reply still parses: the firmware list is empty and there is no primary entry.
        // withTouchpadMode returns info carrying the given mode and maps null to null.
        GamepadInfo bare = GamepadInfoParser.parse(PAD, Map.of());
        assertTrue(bare.getFirmwareVersions().isEmpty());
        assertNull(bare.getPrimaryFirmwareVersion());
        assertEquals(TouchpadMode.NETEASE_SWIPE,
                GamepadInfoParser.withTouchpadMode(bare, TouchpadMode.NETEASE_SWIPE).getTouchpadMode());
        assertNull(GamepadInfoParser.withTouchpadMode(null, TouchpadMode.NETEASE_SWIPE));
    }
}
