/*
 * Bridges a JSON command channel to the gamepad SDK: each command object carries an "op", the
 * result goes back as one response on the same channel, and SDK listener callbacks go out as
 * numbered events. Only one command may be in flight at a time, tracked by pending; every async
 * SDK call is wrapped in a RequestCallback that reports through finish, which drops results for
 * commands that are no longer pending. A generation counter, bumped on each successful initialize
 * and on each release, tags every response and event so stale listeners stay silent. destroy ends
 * the instance for good, and later commands and callbacks are ignored.
 */
package com.netease.messiah;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.transsion.gamepad.sdk.ConnectionState;
import com.transsion.gamepad.sdk.FirmwareVersion;
import com.transsion.gamepad.sdk.GamepadCallback;
import com.transsion.gamepad.sdk.GamepadController;
import com.transsion.gamepad.sdk.GamepadDetectionResult;
import com.transsion.gamepad.sdk.GamepadError;
import com.transsion.gamepad.sdk.GamepadInfo;
import com.transsion.gamepad.sdk.GamepadListener;
import com.transsion.gamepad.sdk.GamepadRequest;
import com.transsion.gamepad.sdk.GamepadResult;
import com.transsion.gamepad.sdk.GamepadSdk;
import com.transsion.gamepad.sdk.GamepadSdkConfig;
import com.transsion.gamepad.sdk.HandleState;
import com.transsion.gamepad.sdk.SwipeSessionSnapshot;
import com.transsion.gamepad.sdk.SwipeSessionState;
import com.transsion.gamepad.sdk.TouchpadMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns one request at a time and forwards every SDK listener event through the
 * bridge event channel.
 */
final class TranssionGamepad {
    /**
     * methodId stamped on command responses; listener events use EVENT_METHOD instead, so the
     * receiver can tell the two streams apart.
     */
    static final String METHOD = "native_TranssionGamepad";
    static final String EVENT_METHOD = "native_TranssionGamepadEvent";
    /**
     * Request code passed to requestPermissions; onPermissionResult ignores any result carrying a
     * different code.
     */
    static final int REQUEST_PERMISSION = 4107;

    private final Channel channel;
    private final Activity activity;
    /**
     * True only between a successful initialize and the next release or destroy; getSession and
     * releaseSdk depend on it.
     */
    private boolean initialized;
    private boolean destroyed;
    /**
     * Bumped on each successful initialize and on each release. A SessionListener only emits while
     * its captured value still matches.
     */
    private long generation;
    /**
     * Reset to 0 on initialize and pre-incremented per event, so the first event of a session
     * carries 1.
     */
    private long eventSeq;
    private GamepadListener listener;
    /**
     * The single in-flight command; finish only completes a command that is still this exact
     * object, compared by identity.
     */
    private JSONObject pending;
    /**
     * The command waiting for the system permission dialog; it is also held in pending until
     * onPermissionResult finishes it.
     */
    private JSONObject permissionCommand;
    /**
     * Handle of the async SDK call for pending, kept so cancelPending can cancel it.
     */
    private GamepadRequest request;

    TranssionGamepad(Activity activity, Channel channel) {
        this.activity = activity;
        this.channel = channel;
    }

    /**
     * Every path either answers through finish/emit or leaves the command pending until an SDK
     * callback or the permission result completes it.
     */
    void execute(JSONObject command) {
        if (destroyed) return;
        final String op = command.optString("op", "");
        // Release skips the busy check so it can always interrupt. The pending command is answered
        // with CANCELLED first, then "released".
        if ("release".equals(op)) {
            cancelPending();
            releaseSdk();
            emit(command, true, json("released", true));
            return;
        }
        // Rejected without touching pending, so the command already in flight is unaffected.
        if (pending != null) {
            emit(command, false, json("code", "BRIDGE_BUSY",
                    "message", "请等待上一项操作完成"));
            return;
        }
        // Set before dispatch so that finish, which requires pending == command, accepts the
        // synchronous answers below.
        pending = command;
        try {
            if ("initialize".equals(op)) {
                // Repeated initialize answers success without reinitializing or creating a new
                // listener.
                if (initialized) {
                    finish(command, true, json(
                            "sdkVersion", GamepadSdk.getSdkVersion(),
                            "supportsDetection", true));
                    return;
                }
                final GamepadSdkConfig config = GamepadSdkConfig.builder()
                        .setConnectTimeoutMs(12_000L)
                        .setRequestTimeoutMs(4_000L)
                        .setEnableLog(false)
                        .build();
                final GamepadResult<Void> result = GamepadSdk.initialize(
                        activity.getApplicationContext(), config);
                if (result.isSuccess()) {
                    initialized = true;
                    // Incrementing before the listener is created gives it the new number.
                    // Example: init gives 1, release gives 2, re-init gives 3, and only the
                    // listener holding 3 emits.
                    generation++;
                    eventSeq = 0L;
                    listener = new SessionListener(generation);
                    GamepadSdk.registerListener(listener);
                    finish(command, true, json(
                            "sdkVersion", GamepadSdk.getSdkVersion(),
                            "supportsDetection", true));
                } else {
                    fail(command, result.getError());
                }
            } else if ("getPermissionState".equals(op)) {
                finish(command, true, json("granted", hasBluetoothPermission()));
            } else if ("requestPermission".equals(op)) {
                // A second request while the dialog is open is refused; the first request stays
                // pending.
                if (permissionCommand != null) {
                    finish(command, false, json("code", "BRIDGE_BUSY",
                            "message", "权限弹窗尚未返回"));
                } else if (hasBluetoothPermission()) {
                    finish(command, true, json("granted", true));
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    finish(command, false, json("code", "PERMISSION_DENIED",
                            "message", "安装包未授予蓝牙管理权限"));
                } else {
                    // No finish here: the command stays in pending and permissionCommand until
                    // onPermissionResult answers it.
                    permissionCommand = command;
                    activity.requestPermissions(new String[] {
                            Manifest.permission.BLUETOOTH_CONNECT
                    }, REQUEST_PERMISSION);
                }
            } else if ("listPaired".equals(op)) {
                final GamepadResult<List<GamepadController>> result =
                        GamepadSdk.getPairedControllers();
                if (result.isSuccess()) {
                    final JSONArray controllers = new JSONArray();
                    for (GamepadController controller : result.getData()) {
                        controllers.put(controllerJson(controller));
                    }
                    finish(command, true, json("controllers", controllers));
                } else {
                    fail(command, result.getError());
                }
            } else if ("connect".equals(op) || "getInfo".equals(op)
                    || "disconnect".equals(op) || "isSwipeSupported".equals(op)) {
                // opt returns the raw value, so a number or empty string is rejected rather than
                // coerced.
                final Object id = command.opt("deviceId");
                if (!(id instanceof String) || ((String) id).isEmpty()) {
                    finish(command, false, json("code",
                            "BRIDGE_INVALID_ARGUMENT", "message", "缺少有效 deviceId"));
                } else if ("connect".equals(op)) {
                    final GamepadRequest next = GamepadSdk.connect((String) id, 12_000L,
                            new RequestCallback<GamepadController>(command) {
                                @Override JSONObject encode(GamepadController value) {
                                    return controllerJson(value);
                                }
                            });
                    // The callback may already have finished the command before the SDK call
                    // returned. In that case the handle is not stored, so a later cancelPending
                    // does not cancel a completed request.
                    if (pending == command) request = next;
                } else if ("getInfo".equals(op)) {
                    final GamepadRequest next = GamepadSdk.getControllerInfo((String) id,
                            true, 4_000L, new RequestCallback<GamepadInfo>(command) {
                                @Override JSONObject encode(GamepadInfo value) {
                                    return infoJson(value);
                                }
                            });
                    if (pending == command) request = next;
                } else if ("isSwipeSupported".equals(op)) {
                    final GamepadRequest next = GamepadSdk.isNeteaseSwipeModeSupported((String) id,
                            true, new RequestCallback<Boolean>(command) {
                                @Override JSONObject encode(Boolean value) {
                                    return json("supported", value);
                                }
                            });
                    if (pending == command) request = next;
                } else {
                    // Disconnect is synchronous, so it answers immediately and keeps no request
                    // handle.
                    final GamepadResult<Void> result = GamepadSdk.disconnect((String) id);
                    if (result.isSuccess()) finish(command, true, json("deviceId", id));
                    else fail(command, result.getError());
                }
            } else if ("detectController".equals(op)) {
                final GamepadRequest next = GamepadSdk.detectController(12_000L,
                        new RequestCallback<GamepadDetectionResult>(command) {
                            @Override JSONObject encode(GamepadDetectionResult value) {
                                // The swipe-session snapshot is attached only when the detected
                                // controller reports isGTController; otherwise "session" is JSON
                                // null.
                                return json(
                                        "info", infoJson(value.getControllerInfo()),
                                        "isGTController", value.isGTController(),
                                        "supported", value.isNeteaseSwipeModeSupported(),
                                        "mode", value.getCurrentTouchpadMode().name(),
                                        "session", value.isGTController()
                                                ? sessionJson(GamepadSdk.getSwipeSessionSnapshot())
                                                : null);
                            }
                        });
                if (pending == command) request = next;
            } else if ("getMode".equals(op)) {
                final GamepadRequest next = GamepadSdk.getCurrentTouchpadMode(true,
                        new RequestCallback<TouchpadMode>(command) {
                            @Override JSONObject encode(TouchpadMode value) {
                                return json("mode", value.name());
                            }
                        });
                if (pending == command) request = next;
            } else if ("switchMode".equals(op)) {
                // Only these two exact names are accepted; anything else, including a missing
                // targetMode, is answered as an invalid argument.
                final String targetName = command.optString("targetMode", "");
                final TouchpadMode target;
                if ("CENTER_RETURN".equals(targetName)) {
                    target = TouchpadMode.CENTER_RETURN;
                } else if ("NETEASE_SWIPE".equals(targetName)) {
                    target = TouchpadMode.NETEASE_SWIPE;
                } else {
                    finish(command, false, json("code", "BRIDGE_INVALID_ARGUMENT",
                            "message", "targetMode 必须为 CENTER_RETURN 或 NETEASE_SWIPE"));
                    return;
                }
                final GamepadRequest next = GamepadSdk.switchTouchpadMode(target, 3_000L,
                        new RequestCallback<GamepadInfo>(command) {
                            @Override JSONObject encode(GamepadInfo value) {
                                return json("info", infoJson(value),
                                        "session", sessionJson(GamepadSdk.getSwipeSessionSnapshot()));
                            }
                        });
                if (pending == command) request = next;
            } else if ("getSession".equals(op)) {
                // Checked here because this path reads a snapshot directly rather than going
                // through an SDK call that reports errors.
                if (!initialized) {
                    finish(command, false, json("code", "NOT_INITIALIZED",
                            "message", "手柄 SDK 尚未初始化"));
                } else {
                    finish(command, true, sessionJson(GamepadSdk.getSwipeSessionSnapshot()));
                }
            } else {
                finish(command, false, json("code", "BRIDGE_INVALID_ARGUMENT",
                        "message", "未知 op"));
            }
        } catch (SecurityException security) {
            // Clearing this lets a later requestPermission proceed after requestPermissions itself
            // threw.
            if (permissionCommand == command) permissionCommand = null;
            finish(command, false, json("code", "PERMISSION_DENIED",
                    "message", "系统拒绝蓝牙权限操作"));
        }
    }

    /**
     * Below API level S both legacy permissions must be granted; from S on only BLUETOOTH_CONNECT
     * counts.
     */
    private boolean hasBluetoothPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return activity.checkSelfPermission(Manifest.permission.BLUETOOTH)
                    == PackageManager.PERMISSION_GRANTED
                    && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only when the result belonged to the waiting permission command and was
     * consumed; otherwise the caller can pass it on.
     */
    boolean onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (destroyed || requestCode != REQUEST_PERMISSION || permissionCommand == null) {
            return false;
        }
        // Both arrays empty means the request was interrupted; it counts as denied.
        if (permissions.length == 0) {
            // An empty permissions array with non-empty grants does not match the interrupted
            // case, so it is not taken as this request's result.
            if (grantResults.length != 0) return false;
        } else if (permissions.length != 1
                || !Manifest.permission.BLUETOOTH_CONNECT.equals(permissions[0])) {
            return false;
        }
        // Cleared before finish, so a new requestPermission can start even if finish drops the
        // answer because a release cleared pending.
        final JSONObject command = permissionCommand;
        permissionCommand = null;
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            finish(command, true, json("granted", true));
        } else {
            finish(command, false, json("code", "PERMISSION_DENIED",
                    "message", "附近设备权限未授予"));
        }
        return true;
    }

    /**
     * destroyed is set before cancelPending, so no CANCELLED response is emitted during teardown.
     */
    void destroy() {
        if (destroyed) return;
        destroyed = true;
        cancelPending();
        permissionCommand = null;
        releaseSdk();
    }

    /**
     * initialized is cleared and generation bumped before unregistering, so any listener callback
     * arriving meanwhile fails isCurrent and emits nothing.
     */
    private void releaseSdk() {
        final boolean releaseInitialized = initialized;
        initialized = false;
        generation++;
        if (listener != null) {
            GamepadSdk.unregisterListener(listener);
            listener = null;
        }
        // SDK release is called only if initialize had succeeded, so releasing twice, or releasing
        // without initializing, does not call it.
        if (releaseInitialized) GamepadSdk.release();
    }

    /**
     * Fields are cleared before cancel(), so a callback triggered by the cancellation sees pending
     * == null and is dropped by finish.
     */
    private void cancelPending() {
        final JSONObject command = pending;
        final GamepadRequest oldRequest = request;
        pending = null;
        request = null;
        if (oldRequest != null) oldRequest.cancel();
        if (command != null && !destroyed) {
            emit(command, false, json("code", "CANCELLED", "message", "手柄 SDK 已释放"));
        }
    }

    /**
     * Binds an async SDK call to the command that started it. Subclasses supply encode to turn the
     * SDK value into the response data.
     */
    private abstract class RequestCallback<T> implements GamepadCallback<T> {
        private final JSONObject command;

        RequestCallback(JSONObject command) {
            this.command = command;
        }

        @Override public void onSuccess(final T value) {
            activity.runOnUiThread(() -> {
                // Checked before encode so that stale results never call into the SDK. Some
                // encoders read a live session snapshot.
                if (!destroyed && pending == command) {
                    finish(command, true, encode(value));
                }
            });
        }

        @Override public void onFailure(final GamepadError error) {
            // Not checked here; fail goes through finish, which drops the error if the command is
            // no longer pending or the instance is destroyed.
            activity.runOnUiThread(() -> fail(command, error));
        }

        abstract JSONObject encode(T value);
    }

    /**
     * Forwards SDK listener callbacks as events; each instance is tied to the generation that was
     * current when it was registered.
     */
    private final class SessionListener implements GamepadListener {
        private final long listenerGeneration;

        SessionListener(long listenerGeneration) {
            this.listenerGeneration = listenerGeneration;
        }

        /**
         * All three conditions are needed. After release, initialized is false; after re-init, the
         * generation has moved past this listener's value.
         */
        private boolean isCurrent() {
            return !destroyed && initialized && generation == listenerGeneration;
        }

        @Override public void onConnectionStateChanged(
                GamepadController controller, ConnectionState state) {
            if (isCurrent()) emitEvent("connectionStateChanged", json(
                    "controller", controllerJson(controller), "state", state.name()));
        }

        @Override public void onControllerInfoChanged(GamepadInfo info) {
            if (isCurrent()) emitEvent("controllerInfoChanged", infoJson(info));
        }

        @Override public void onSwipeSessionStateChanged(
                GamepadController controller, SwipeSessionState state) {
            if (isCurrent()) emitEvent("swipeSessionStateChanged", json(
                    "controller", controllerJson(controller), "state", state.name(),
                    "session", sessionJson(GamepadSdk.getSwipeSessionSnapshot(
                            controller.getDeviceId()))));
        }

        @Override public void onError(GamepadError error) {
            if (isCurrent()) emitEvent("sdkError", json("scope", "sdk",
                    "code", error.getCode().name(), "message", error.getMessage()));
        }
    }

    /**
     * Events carry the current generation and an increasing eventSeq, so a receiver can order them
     * and discard events from an earlier session.
     */
    private void emitEvent(String event, JSONObject data) {
        channel.onExtendFuncCall(json("methodId", EVENT_METHOD, "event", event,
                "generation", generation, "eventSeq", ++eventSeq, "data", data).toString());
    }

    private void fail(JSONObject command, GamepadError error) {
        finish(command, false, json("code", error.getCode().name(),
                "message", error.getMessage()));
    }

    /**
     * Sole completion path for pending commands. Duplicate or late callbacks for the same command
     * are ignored, because pending is cleared on the first call.
     */
    private void finish(JSONObject command, boolean ok, JSONObject data) {
        if (destroyed || pending != command) return;
        pending = null;
        request = null;
        emit(command, ok, data);
    }

    /**
     * Echoes op, requestId and deviceId from the command. The payload is keyed "data" on success
     * and "error" on failure.
     */
    private void emit(JSONObject command, boolean ok, JSONObject data) {
        channel.onExtendFuncCall(json(
                "methodId", METHOD, "op", command.optString("op"),
                "requestId", command.opt("requestId"), "deviceId", command.opt("deviceId"),
                "generation", generation, "ok", ok,
                ok ? "data" : "error", data).toString());
    }

    /**
     * Expects alternating key/value arguments, and an odd count throws. A null value is written as
     * JSONObject.NULL, so the key appears as JSON null.
     */
    private static JSONObject json(Object... values) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < values.length; i += 2) {
            Object value = values[i + 1];
            map.put((String) values[i], value == null ? JSONObject.NULL : value);
        }
        return new JSONObject(map);
    }

    private static JSONObject controllerJson(GamepadController value) {
        return json("deviceId", value.getDeviceId(),
                "displayName", value.getDisplayName(),
                "model", value.getModel(), "connected", value.isConnected());
    }

    private static JSONObject firmwareJson(FirmwareVersion value) {
        // A null input yields null, which json turns into JSON null for the field.
        if (value == null) return null;
        return json("componentId", value.getComponentId(),
                "componentName", value.getComponentName(),
                "componentType", value.getComponentType(),
                "versionCode", value.getVersionCode(),
                "versionName", value.getVersionName());
    }

    private static JSONObject handleJson(HandleState value) {
        if (value == null) return null;
        return json("connected", value.isConnected(),
                "batteryLevel", value.getBatteryLevel(),
                "charging", value.isCharging());
    }

    private static JSONObject infoJson(GamepadInfo value) {
        if (value == null) return null;
        final JSONArray firmware = new JSONArray();
        // Each firmware entry is converted in the SDK's list order.
        for (FirmwareVersion item : value.getFirmwareVersions()) firmware.put(firmwareJson(item));
        return json("controller", controllerJson(value.getController()),
                "primaryFirmware", firmwareJson(value.getPrimaryFirmwareVersion()),
                "firmwareVersions", firmware,
                "leftHandle", handleJson(value.getLeftHandle()),
                "rightHandle", handleJson(value.getRightHandle()),
                "isGTController", value.isGTController(),
                "touchpadMode", value.getTouchpadMode().name());
    }

    /**
     * Reads the snapshot's state, confirmed mode and heartbeat fields, writing each enum by its
     * name().
     */
    private static JSONObject sessionJson(SwipeSessionSnapshot value) {
        return json("state", value.getState().name(),
                "confirmedMode", value.getConfirmedMode().name(),
                "lastHeartbeatAckElapsedRealtime", value.getLastHeartbeatAckElapsedRealtime(),
                "consecutiveHeartbeatFailures", value.getConsecutiveHeartbeatFailures());
    }
}
