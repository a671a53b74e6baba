/*
 * Holds an immutable snapshot of a controller's state: its identity, firmware component versions,
 * a primary firmware version, left and right handle states, a GT flag and the touchpad mode. The
 * short constructor delegates to the full one and fills in defaults for the last two fields.
 */
package com.transsion.gamepad.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GamepadInfo {
    private final GamepadController controller;
    private final List<FirmwareVersion> firmwareVersions;
    private final FirmwareVersion primaryFirmwareVersion;
    private final HandleState leftHandle;
    private final HandleState rightHandle;
    private final boolean gtController;
    private final TouchpadMode touchpadMode;

    public GamepadInfo(GamepadController controller,
                       List<FirmwareVersion> firmwareVersions,
                       FirmwareVersion primaryFirmwareVersion,
                       HandleState leftHandle,
                       HandleState rightHandle) {
        // Defaults to a non-GT controller with an UNKNOWN touchpad mode.
        this(controller, firmwareVersions, primaryFirmwareVersion, leftHandle, rightHandle, false, TouchpadMode.UNKNOWN);
    }

    public GamepadInfo(GamepadController controller,
                       List<FirmwareVersion> firmwareVersions,
                       FirmwareVersion primaryFirmwareVersion,
                       HandleState leftHandle,
                       HandleState rightHandle,
                       boolean gtController,
                       TouchpadMode touchpadMode) {
        this.controller = controller;
        // Copies the caller's list so later changes to it do not show here, and wraps the copy so
        // getFirmwareVersions cannot be modified; a null list throws NullPointerException.
        this.firmwareVersions = Collections.unmodifiableList(new ArrayList<>(firmwareVersions));
        // Stored as given; nothing checks that it appears in firmwareVersions or that it is
        // non-null.
        this.primaryFirmwareVersion = primaryFirmwareVersion;
        // Handle states are not checked and may be null.
        this.leftHandle = leftHandle;
        this.rightHandle = rightHandle;
        this.gtController = gtController;
        // A null mode is stored as UNKNOWN, so getTouchpadMode never returns null.
        this.touchpadMode = touchpadMode == null ? TouchpadMode.UNKNOWN : touchpadMode;
    }

    public GamepadController getController() {
        return controller;
    }

    public List<FirmwareVersion> getFirmwareVersions() {
        return firmwareVersions;
    }

    public FirmwareVersion getPrimaryFirmwareVersion() {
        return primaryFirmwareVersion;
    }

    public HandleState getLeftHandle() {
        return leftHandle;
    }

    public HandleState getRightHandle() {
        return rightHandle;
    }

    public boolean isGTController() {
        return gtController;
    }

    public TouchpadMode getTouchpadMode() {
        return touchpadMode;
    }
}
