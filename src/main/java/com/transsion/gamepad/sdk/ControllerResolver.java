/*
 * Chooses one device id from several candidate lists and returns it, or an error code, in a
 * GamepadResult. Active and session ids are merged first; the paired lists are only looked at when
 * that merged set is empty.
 */
package com.transsion.gamepad.sdk;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

abstract class ControllerResolver {
    /**
     * Picks a single device id: a unique id from the active and session lists wins,
     * then a single paired candidate, then a single connected paired candidate.
     */
    static GamepadResult<String> resolveController(List<String> active,
                                                   List<String> paired,
                                                   List<String> connectedPaired,
                                                   List<String> sessionDevices) {
        // A LinkedHashSet removes duplicates, so the same id in both lists counts once: active
        // ["A"] with session ["A"] gives {"A"} and resolves to A.
        Set<String> unique = new LinkedHashSet<>();
        if (active != null) {
            unique.addAll(active);
        }
        if (sessionDevices != null) {
            unique.addAll(sessionDevices);
        }
        // Drops a null entry so it is not counted as a separate candidate; active ["A", null]
        // still resolves to A.
        unique.remove(null);
        if (unique.size() == 1) {
            return GamepadResult.success(unique.iterator().next());
        }
        // Two distinct ids, such as active ["A"] with session ["B"], are ambiguous and fail
        // without consulting the paired lists.
        if (unique.size() > 1) {
            return GamepadResult.failure(
                    GamepadErrorCode.MULTIPLE_ACTIVE_CONTROLLERS,
                    "Multiple currently connected supported controllers were found");
        }
        // With no active or session ids, a single paired entry wins even if connectedPaired has
        // several entries.
        if (paired != null && paired.size() == 1) {
            return GamepadResult.success(paired.get(0));
        }
        if (connectedPaired != null && connectedPaired.size() == 1) {
            return GamepadResult.success(connectedPaired.get(0));
        }
        // Reached when paired does not hold exactly one entry and connectedPaired holds two or
        // more.
        if (connectedPaired != null && !connectedPaired.isEmpty()) {
            return GamepadResult.failure(
                    GamepadErrorCode.DEVICE_NOT_CONNECTED,
                    "No unique currently connected supported controller was found");
        }
        // Covers paired with zero or several entries together with an empty or null
        // connectedPaired.
        return GamepadResult.failure(
                GamepadErrorCode.DEVICE_NOT_FOUND,
                "No paired supported controller candidate was found");
    }
}
