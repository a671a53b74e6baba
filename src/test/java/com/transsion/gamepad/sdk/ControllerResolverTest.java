/*
 * Checks how ControllerResolver.resolveController picks one entry from four lists (active, paired,
 * connectedPaired, sessions), and which GamepadErrorCode it reports when it can't; resolve reduces
 * each result to the chosen entry or the error code, so one assertEquals covers both outcomes.
 */
package com.transsion.gamepad.sdk;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class ControllerResolverTest {
    private static Object resolve(List<String> active, List<String> paired,
                                  List<String> connectedPaired, List<String> sessions) {
        GamepadResult<String> result =
                ControllerResolver.resolveController(active, paired, connectedPaired, sessions);
        return result.isSuccess() ? result.getData() : result.getError().getCode();
    }

    @Test
    public void oneActiveControllerWinsAndSeveralAreAmbiguous() {
        // "a" is in both active and sessions, so it counts once and wins over the connected
        // candidates; the next case has two different entries across active and sessions, which is
        // ambiguous.
        assertEquals("a", resolve(List.of("a"), List.of("b"), List.of("b", "c"), List.of("a")));
        assertEquals(GamepadErrorCode.MULTIPLE_ACTIVE_CONTROLLERS,
                resolve(List.of("a"), List.of(), List.of(), List.of("b")));
    }

    @Test
    public void withoutAnActiveOneASingleCandidateIsChosen() {
        // With nothing active, only "b" is both connected and paired, so it is chosen over "c";
        // null active and sessions lists are accepted, and a lone connected entry wins even when
        // paired is empty.
        assertEquals("b", resolve(List.of(), List.of("b"), List.of("b", "c"), List.of()));
        assertEquals("c", resolve(null, List.of(), List.of("c"), null));
        // Two connected entries with none paired give DEVICE_NOT_CONNECTED; nothing at all gives
        // DEVICE_NOT_FOUND.
        assertEquals(GamepadErrorCode.DEVICE_NOT_CONNECTED,
                resolve(List.of(), List.of(), List.of("b", "c"), List.of()));
        assertEquals(GamepadErrorCode.DEVICE_NOT_FOUND, resolve(List.of(), List.of(), List.of(), List.of()));
    }
}
