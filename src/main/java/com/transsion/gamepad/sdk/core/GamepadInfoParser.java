/*
 * Turns the loosely typed map decoded from the controller into a GamepadInfo. The numeric "stute"
 * code decides which handles are connected. The "lb"/"lc" and "rb"/"rc" keys fill per-handle
 * values that stay null when absent or non-numeric. The "devVer" list becomes firmware versions,
 * and the first one whose component name is "GTM" becomes the primary version. Touchpad mode
 * always starts as UNKNOWN; withTouchpadMode later copies an existing info with a different mode.
 */
package com.transsion.gamepad.sdk.core;

import com.transsion.gamepad.sdk.FirmwareVersion;
import com.transsion.gamepad.sdk.GamepadController;
import com.transsion.gamepad.sdk.GamepadInfo;
import com.transsion.gamepad.sdk.HandleState;
import com.transsion.gamepad.sdk.TouchpadMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Projects the protocol's loosely typed controller metadata into the SDK's
 * model; malformed optional fields become null or defaults.
 */
final class GamepadInfoParser {

    private static final int LEFT_STATE = 0;
    private static final int BOTH_STATE = 1;
    private static final int RIGHT_STATE = 4;
    private static final String PRIMARY_COMPONENT = "GTM";

    private GamepadInfoParser() {
    }

    static GamepadInfo parse(GamepadController controller, Map<?, ?> raw) {
        Integer stute = asInteger(raw.get("stute"));
        // Code 1 connects both handles, 0 only the left and 4 only the right; any other number, or
        // a missing or non-numeric code, leaves both disconnected. For example, stute 4 gives left
        // false and right true.
        boolean leftConnected = stute != null && (stute == LEFT_STATE || stute == BOTH_STATE);
        boolean rightConnected = stute != null && (stute == RIGHT_STATE || stute == BOTH_STATE);
        // Null means "unknown"; never collapse an absent optional value to false.
        HandleState leftHandle = new HandleState(
                leftConnected,
                asInteger(raw.get("lb")),
                toBooleanOrNull(raw.get("lc"))
        );
        HandleState rightHandle = new HandleState(
                rightConnected,
                asInteger(raw.get("rb")),
                toBooleanOrNull(raw.get("rc"))
        );
        List<FirmwareVersion> versions = parseFirmwareVersions(raw.get("devVer"));

        // Stays null when no entry is named "GTM"; if several match, the earliest in list order
        // wins.
        FirmwareVersion primary = null;
        for (FirmwareVersion version : versions) {
            if (PRIMARY_COMPONENT.equals(version.getComponentName())) {
                primary = version;
                break;
            }
        }

        return new GamepadInfo(
                controller,
                versions,
                primary,
                leftHandle,
                rightHandle,
                // Always reported as a GT controller.
                true,
                TouchpadMode.UNKNOWN
        );
    }

    private static Integer asInteger(Object value) {
        // Only Number instances count, so a numeric string gives null; fractional numbers are
        // truncated by intValue, e.g. 2.9 becomes 2.
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    private static List<FirmwareVersion> parseFirmwareVersions(Object raw) {
        // Anything other than a list yields an empty list. Non-map items are skipped, so the
        // result can be shorter than the input.
        if (!(raw instanceof List)) {
            return Collections.emptyList();
        }
        List<FirmwareVersion> result = new ArrayList<>();
        for (Object item : (List<?>) raw) {
            if (!(item instanceof Map)) {
                continue;
            }
            Map<?, ?> version = (Map<?, ?>) item;
            // Missing or non-numeric id, tp and ver fields default to 0, and a missing mode
            // defaults to an empty string.
            int encoded = intOrDefault(version.get("ver"), 0);
            result.add(new FirmwareVersion(
                    intOrDefault(version.get("id"), 0),
                    stringOrEmpty(version.get("mode")),
                    intOrDefault(version.get("tp"), 0),
                    encoded,
                    formatVersion(encoded)
            ));
        }
        return result;
    }

    private static String stringOrEmpty(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * A null info passes through as null; every other field is carried over unchanged, and only
     * the touchpad mode is replaced.
     */
    static GamepadInfo withTouchpadMode(
            GamepadInfo info,
            TouchpadMode mode
    ) {
        if (info == null) {
            return null;
        }
        return new GamepadInfo(
                info.getController(),
                info.getFirmwareVersions(),
                info.getPrimaryFirmwareVersion(),
                info.getLeftHandle(),
                info.getRightHandle(),
                info.isGTController(),
                mode
        );
    }

    /**
     * Adds 10000, splits the sum into base-100 groups with the most significant first, and
     * left-pads with zeros to at least three groups. For example, 203 becomes 10203, which gives
     * groups 1, 2, 3 and "1.2.3". Likewise 0 becomes 10000 and "1.0.0". Sums of 1000000 or more
     * give four groups, and sums of zero or less give "0.0.0".
     */
    private static String formatVersion(int encoded) {
        int value = encoded + 10000;
        List<Integer> groups = new ArrayList<>();
        while (value > 0) {
            groups.add(0, value % 100);
            value /= 100;
        }
        while (groups.size() < 3) {
            groups.add(0, 0);
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < groups.size(); i++) {
            if (i > 0) {
                text.append('.');
            }
            text.append(groups.get(i));
        }
        return text.toString();
    }

    private static int intOrDefault(Object value, int defaultValue) {
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    private static Boolean toBooleanOrNull(Object value) {
        Integer number = asInteger(value);
        // Any non-zero number maps to true, zero maps to false, and a missing or non-numeric value
        // maps to null so it stays "unknown".
        return number == null ? null : number != 0;
    }
}
