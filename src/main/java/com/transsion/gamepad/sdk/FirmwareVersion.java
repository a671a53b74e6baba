/*
 * Holds immutable version data for one firmware component, as a numeric code and a display name,
 * along with the component's id, name and type.
 */
package com.transsion.gamepad.sdk;

public final class FirmwareVersion {
    private final int componentId;
    private final String componentName;
    private final int componentType;
    private final int versionCode;
    private final String versionName;

    public FirmwareVersion(int componentId, String componentName, int componentType, int versionCode, String versionName) {
        this.componentId = componentId;
        this.componentName = componentName;
        this.componentType = componentType;
        this.versionCode = versionCode;
        this.versionName = versionName;
    }

    public int getComponentId() {
        return componentId;
    }

    public String getComponentName() {
        return componentName;
    }

    public int getComponentType() {
        return componentType;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    @Override
    public String toString() {
        // Formats as name=versionName (versionCode); for example, "main", "1.0.3" and 103 give
        // "main=1.0.3 (103)".
        return componentName + "=" + versionName + " (" + versionCode + ")";
    }
}
