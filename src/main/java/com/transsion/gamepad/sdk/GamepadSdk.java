/*
 * Static facade that finds paired Bluetooth controllers, keeps one session per derived device id,
 * and routes connect, info, firmware and touchpad requests to a ready session. initialize must run
 * first: the request methods check readiness and fail with NOT_INITIALIZED until then and after
 * release. State is shared through static maps. PAIRED_DEVICES is filled by getPairedControllers
 * and read by connect, SESSIONS holds the sessions that connect creates, and activeDeviceId names
 * the controller used by the id-less overloads. Session events and failures rejected here are both
 * posted to the main thread.
 */
package com.transsion.gamepad.sdk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.InputDevice;

import com.transsion.gamepad.sdk.core.GamepadSession;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public final class GamepadSdk {
    public static final String SDK_VERSION = "0.2.0-alpha05";

    /**
     * Compared with a bonded device's advertised UUIDs in isSupportedGamepad when the device name
     * matches no keyword.
     */
    private static final UUID GATT_SERVICE_UUID = UUID.fromString("00001812-0000-1000-8000-00805f9b34fb");
    /**
     * Matched as case-insensitive substrings of the device name, so a name with extra text around
     * a keyword still qualifies.
     */
    private static final String[] SUPPORTED_NAME_KEYWORDS = {
            "Infinix Controller",
            "GT NS Controller",
            "GT NX Controller"
    };
    /**
     * Guards only initialize and release; the request methods read the static fields without
     * taking it.
     */
    private static final Object LOCK = new Object();
    /**
     * Every listener fan-out and every rejected-request callback is posted here, so callers
     * receive them on the main thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Filled by getPairedControllers and read by connect(id), so an id never listed there cannot
     * be connected; release clears it.
     */
    private static final ConcurrentHashMap<String, BluetoothDevice> PAIRED_DEVICES = new ConcurrentHashMap<>();
    /**
     * Keyed by the derived pad id. An entry is added on the first connect and removed by
     * disconnect(id) or release, and an entry that is present may not be ready.
     */
    private static final ConcurrentHashMap<String, GamepadSession> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so the fan-out loops iterate a snapshot and are unaffected by listeners
     * registered or removed during a callback.
     */
    private static final Set<GamepadListener> LISTENERS = new CopyOnWriteArraySet<>();
    /**
     * Receives events from every session. Each event is re-posted to the main thread and sent to
     * every registered listener.
     */
    private static final GamepadSession.SessionListener SESSION_LISTENER = new GamepadSession.SessionListener() {
        @Override
        public void onConnectionStateChanged(final GamepadController controller, final ConnectionState state) {
            // A newly connected controller becomes active only if no ready session is active
            // already. For example, with A active and ready, B connecting leaves A active; if A's
            // session is gone or not ready, B takes over.
            if (state == ConnectionState.CONNECTED) {
                final String currentDeviceId = activeDeviceId;
                final GamepadSession activeSession = currentDeviceId == null
                        ? null
                        : SESSIONS.get(currentDeviceId);
                if (activeSession == null || !activeSession.isReady()) {
                    activeDeviceId = controller.getDeviceId();
                }
            }
            // Listeners see the new state only after activeDeviceId has been updated above,
            // because delivery is posted.
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    for (GamepadListener listener : LISTENERS) {
                        listener.onConnectionStateChanged(controller, state);
                    }
                }
            });
        }

        @Override
        public void onGamepadInfo(final GamepadInfo info) {
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    for (GamepadListener listener : LISTENERS) {
                        listener.onControllerInfoChanged(info);
                    }
                }
            });
        }

        @Override
        public void onSwipeStateChanged(final GamepadController controller, final SwipeSessionState state) {
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    for (GamepadListener listener : LISTENERS) {
                        listener.onSwipeSessionStateChanged(controller, state);
                    }
                }
            });
        }

        @Override
        public void onError(final GamepadError error) {
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    for (GamepadListener listener : LISTENERS) {
                        listener.onError(error);
                    }
                }
            });
        }
    };

    private static Context appContext;
    private static BluetoothManager bluetoothManager;
    private static BluetoothAdapter bluetoothAdapter;
    /**
     * Package-visible so the detection callbacks can read the request timeout. It is null before
     * initialize and after release, which is why readers fall back to 3000 ms.
     */
    static GamepadSdkConfig config;
    /**
     * Volatile so that writes from the session listener and from resolveCurrentDeviceId are seen
     * by other threads; null means no controller has been chosen.
     */
    private static volatile String activeDeviceId;

    public static GamepadResult<Void> initialize(Context context) {
        return initialize(context, GamepadSdkConfig.builder().build());
    }

    /**
     * While already initialized, a second call returns success and keeps the first context and
     * config, ignoring initConfig.
     */
    public static GamepadResult<Void> initialize(Context context, GamepadSdkConfig initConfig) {
        if (context == null) {
            return GamepadResult.failure(GamepadErrorCode.NOT_INITIALIZED, "Context is required");
        }
        synchronized (LOCK) {
            if (appContext != null) {
                logDebug("initialize reused existing SDK instance");
                return GamepadResult.success(null);
            }
            // Keeps the application context rather than the caller's, so a short-lived context
            // passed in is not retained.
            Context application = context.getApplicationContext();
            BluetoothManager manager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
            // Nothing is stored on this failure, so a later initialize can try again.
            if (manager == null || manager.getAdapter() == null) {
                return GamepadResult.failure(
                        GamepadErrorCode.BLUETOOTH_NOT_SUPPORTED,
                        "Bluetooth is not supported on this device"
                );
            }
            appContext = application;
            bluetoothManager = manager;
            bluetoothAdapter = manager.getAdapter();
            config = initConfig == null ? GamepadSdkConfig.builder().build() : initConfig;
            logDebug("initialize success: sdk=" + SDK_VERSION
                    + ", api=" + Build.VERSION.SDK_INT
                    + ", connectTimeoutMs=" + config.getConnectTimeoutMs()
                    + ", requestTimeoutMs=" + config.getRequestTimeoutMs());
        }
        return GamepadResult.success(null);
    }

    /**
     * Must run before connect(id), because it records each supported bonded device in
     * PAIRED_DEVICES under its derived id.
     */
    public static GamepadResult<List<GamepadController>> getPairedControllers() {
        GamepadResult<Void> bluetoothReady = checkBluetoothReady();
        if (!bluetoothReady.isSuccess()) {
            return GamepadResult.failure(bluetoothReady.getError().getCode(), bluetoothReady.getError().getMessage());
        }
        try {
            Set<BluetoothDevice> bonded = bluetoothAdapter.getBondedDevices();
            List<GamepadController> result = new ArrayList<>();
            for (BluetoothDevice device : bonded) {
                if (!isSupportedGamepad(device)) {
                    continue;
                }
                // The derived id, not the raw address, is what appears in every result this class
                // returns.
                String stableDeviceId = toPadDeviceId(device.getAddress());
                PAIRED_DEVICES.put(stableDeviceId, device);
                GamepadSession session = SESSIONS.get(stableDeviceId);
                // The display name fills both name fields, and the connected flag reflects whether
                // a ready session exists at this moment.
                result.add(new GamepadController(
                        stableDeviceId,
                        deviceDisplayName(device),
                        deviceDisplayName(device),
                        session != null && session.isReady()
                ));
            }
            // Sorted by display name, with null treated as empty. compareTo is case-sensitive, so
            // "B" sorts before "a".
            Collections.sort(result, new Comparator<GamepadController>() {
                @Override
                public int compare(GamepadController left, GamepadController right) {
                    String leftName = left.getDisplayName() == null ? "" : left.getDisplayName();
                    String rightName = right.getDisplayName() == null ? "" : right.getDisplayName();
                    return leftName.compareTo(rightName);
                }
            });
            logDebug("paired controller candidates=" + result.size());
            return GamepadResult.success(Collections.unmodifiableList(result));
        } catch (SecurityException exception) {
            logDebug("paired controller query failed: PERMISSION_DENIED");
            return GamepadResult.failure(
                    GamepadErrorCode.PERMISSION_DENIED,
                    "Nearby devices permission is required"
            );
        }
    }

    /**
     * Id-less connect. It picks one controller through resolveSingleController, which also
     * refreshes the paired list, and then continues as connect(id).
     */
    public static GamepadRequest connect(
            final long timeoutMs,
            final GamepadCallback<GamepadController> callback
    ) {
        // Only a null callback throws; every other failure reaches the callback asynchronously
        // through rejectRequest.
        if (callback == null) {
            throw new IllegalArgumentException("callback is required");
        }
        GamepadResult<Void> bluetoothReady = checkBluetoothReady();
        if (!bluetoothReady.isSuccess()) {
            return rejectRequest(callback, bluetoothReady.getError());
        }
        GamepadResult<String> resolved = resolveSingleController();
        if (!resolved.isSuccess()) {
            return rejectRequest(callback, resolved.getError());
        }
        return connect(resolved.getData(), timeoutMs, callback);
    }

    public static GamepadRequest connect(
            final String controllerId,
            final long timeoutMs,
            final GamepadCallback<GamepadController> callback
    ) {
        if (callback == null) {
            throw new IllegalArgumentException("callback is required");
        }
        GamepadResult<Void> bluetoothReady = checkBluetoothReady();
        if (!bluetoothReady.isSuccess()) {
            return rejectRequest(callback, bluetoothReady.getError());
        }
        // Fails with DEVICE_NOT_FOUND unless getPairedControllers has listed this id since
        // initialize.
        BluetoothDevice device = PAIRED_DEVICES.get(controllerId);
        if (device == null) {
            return rejectRequest(callback, new GamepadError(
                    GamepadErrorCode.DEVICE_NOT_FOUND,
                    "Refresh paired controllers before connecting"
            ));
        }
        String displayName = deviceDisplayName(device);
        // Reuses an existing session for this id, whether or not it is ready.
        GamepadSession session = SESSIONS.get(controllerId);
        if (session == null) {
            session = new GamepadSession(
                    appContext,
                    device,
                    controllerId,
                    displayName,
                    config,
                    MAIN_HANDLER,
                    SESSION_LISTENER
            );
            // putIfAbsent settles a race between two connects for the same id: the loser drops its
            // new session and uses the stored one.
            GamepadSession previous = SESSIONS.putIfAbsent(controllerId, session);
            if (previous != null) {
                session = previous;
            }
        }
        // A zero or negative timeout means the configured connect timeout. For example,
        // connect(id, 0, cb) uses config.getConnectTimeoutMs(), while 5000 is used as given.
        long effectiveTimeoutMs = timeoutMs <= 0 ? config.getConnectTimeoutMs() : timeoutMs;
        logDebug("connect requested: device=" + maskDeviceId(controllerId)
                + ", timeoutMs=" + effectiveTimeoutMs);
        return session.connect(effectiveTimeoutMs, callback);
    }

    /**
     * Chains connect, controller info and touchpad mode through the three detection callbacks. The
     * returned request is the shared one, and each step attaches its inner request to it.
     */
    public static GamepadRequest detectController(
            final long timeoutMs,
            final GamepadCallback<GamepadDetectionResult> callback
    ) {
        if (callback == null) {
            throw new IllegalArgumentException("callback is required");
        }
        final CancellableRequest request = new CancellableRequest();
        // If connect has already completed the shared request before this attach, attachRequest
        // cancels the returned step instead of keeping it.
        GamepadRequest connectRequest = connect(timeoutMs, new ControllerDetectionCallback(request, callback));
        request.attachRequest(connectRequest);
        return request;
    }

    /**
     * Checks Bluetooth readiness first and then requires a ready session for the id; only then
     * does the session handle the request.
     */
    public static GamepadRequest getControllerInfo(
            String controllerId,
            boolean forceRefresh,
            long timeoutMs,
            GamepadCallback<GamepadInfo> callback
    ) {
        if (callback == null) {
            throw new IllegalArgumentException("callback is required");
        }
        GamepadResult<Void> bluetoothReady = checkBluetoothReady();
        if (!bluetoothReady.isSuccess()) {
            return rejectRequest(callback, bluetoothReady.getError());
        }
        GamepadSession session = SESSIONS.get(controllerId);
        if (session == null || !session.isReady()) {
            return rejectRequest(callback, new GamepadError(
                    GamepadErrorCode.DEVICE_NOT_CONNECTED,
                    "Connect the gamepad business channel first"
            ));
        }
        // A zero or negative timeout falls back to the configured request timeout.
        long effectiveTimeoutMs = timeoutMs <= 0 ? config.getRequestTimeoutMs() : timeoutMs;
        return session.requestGamepadInfo(forceRefresh, effectiveTimeoutMs, callback);
    }

    /**
     * Maps the info reply to its firmware version list; errors pass through unchanged.
     */
    public static GamepadRequest getFirmwareVersions(
            String controllerId,
            boolean forceRefresh,
            final GamepadCallback<List<FirmwareVersion>> callback
    ) {
        if (callback == null) {
            throw new IllegalArgumentException("callback is required");
        }
        // Always uses the configured request timeout, or 3000 ms when there is no config.
        long timeout = config == null ? 3_000L : config.getRequestTimeoutMs();
        return getControllerInfo(controllerId, forceRefresh, timeout, new GamepadCallback<GamepadInfo>() {
            @Override
            public void onSuccess(GamepadInfo value) {
                callback.onSuccess(value.getFirmwareVersions());
            }

            @Override
            public void onFailure(GamepadError error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Succeeds only when the info carries a primary firmware version; otherwise the callback gets
     * FIRMWARE_VERSION_NOT_FOUND.
     */
    public static GamepadRequest getPrimaryFirmwareVersion(
            String controllerId,
            boolean forceRefresh,
            final GamepadCallback<FirmwareVersion> callback
    ) {
        if (callback == null) {
            throw new IllegalArgumentException("callback is required");
        }
        long timeout = config == null ? 3_000L : config.getRequestTimeoutMs();
        return getControllerInfo(controllerId, forceRefresh, timeout, new GamepadCallback<GamepadInfo>() {
            @Override
            public void onSuccess(GamepadInfo value) {
                FirmwareVersion primary = value.getPrimaryFirmwareVersion();
                if (primary == null) {
                    callback.onFailure(new GamepadError(
                            GamepadErrorCode.FIRMWARE_VERSION_NOT_FOUND,
                            "Primary GTM firmware version is missing"
                    ));
                    return;
                }
                callback.onSuccess(primary);
            }

            @Override
            public void onFailure(GamepadError error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Takes no timeout argument; the session receives the configured request timeout, or 3000 ms
     * when there is no config.
     */
    public static GamepadRequest getCurrentTouchpadMode(
            String controllerId,
            boolean forceRefresh,
            GamepadCallback<TouchpadMode> callback
    ) {
        if (callback == null) {
            throw new IllegalArgumentException("callback is required");
        }
        GamepadResult<Void> bluetoothReady = checkBluetoothReady();
        if (!bluetoothReady.isSuccess()) {
            return rejectRequest(callback, bluetoothReady.getError());
        }
        GamepadSession session = SESSIONS.get(controllerId);
        if (session == null || !session.isReady()) {
            return rejectRequest(callback, new GamepadError(
                    GamepadErrorCode.DEVICE_NOT_CONNECTED,
                    "Connect the gamepad business channel first"
            ));
        }
        long defaultTimeout = config == null ? 3_000L : config.getRequestTimeoutMs();
        return session.requestTouchpadInfo(forceRefresh, defaultTimeout, callback);
    }

    /**
     * Answers through the touchpad-mode query. Any mode reply gives TRUE,
     * TOUCHPAD_MODE_NOT_SUPPORTED gives FALSE, and other errors stay failures.
     */
    public static GamepadRequest isNeteaseSwipeModeSupported(
            String controllerId,
            boolean forceRefresh,
            final GamepadCallback<Boolean> callback
    ) {
        if (callback == null) {
            throw new IllegalArgumentException("callback is required");
        }
        return getCurrentTouchpadMode(controllerId, forceRefresh, new GamepadCallback<TouchpadMode>() {
            @Override
            public void onSuccess(TouchpadMode value) {
                callback.onSuccess(Boolean.TRUE);
            }

            @Override
            public void onFailure(GamepadError error) {
                if (error != null
                        && error.getCode() == GamepadErrorCode.TOUCHPAD_MODE_NOT_SUPPORTED) {
                    callback.onSuccess(Boolean.FALSE);
                    return;
                }
                callback.onFailure(error);
            }
        });
    }

    /**
     * Checks run in this order: Bluetooth readiness, target mode, then session. So when Bluetooth
     * is ready, an UNKNOWN mode on a disconnected controller reports INVALID_ARGUMENT.
     */
    public static GamepadRequest switchTouchpadMode(
            String controllerId,
            TouchpadMode mode,
            long timeoutMs,
            GamepadCallback<GamepadInfo> callback
    ) {
        if (callback == null) {
            throw new IllegalArgumentException("callback is required");
        }
        GamepadResult<Void> bluetoothReady = checkBluetoothReady();
        if (!bluetoothReady.isSuccess()) {
            return rejectRequest(callback, bluetoothReady.getError());
        }
        if (mode == null || mode == TouchpadMode.UNKNOWN) {
            return rejectRequest(callback, new GamepadError(
                    GamepadErrorCode.INVALID_ARGUMENT,
                    "A concrete target touchpad mode is required"
            ));
        }
        GamepadSession session = SESSIONS.get(controllerId);
        if (session == null || !session.isReady()) {
            return rejectRequest(callback, new GamepadError(
                    GamepadErrorCode.DEVICE_NOT_CONNECTED,
                    "Connect the gamepad business channel first"
            ));
        }
        // A non-positive timeout means the configured request timeout, or 3000 ms when there is no
        // config.
        long effectiveTimeoutMs = timeoutMs <= 0
                ? (config == null ? 3_000L : config.getRequestTimeoutMs())
                : timeoutMs;
        return session.requestTouchpadMode(mode, effectiveTimeoutMs, callback);
    }

    /**
     * Removes the session before disconnecting it, so later calls for this id find no session.
     * Once initialized, an unknown or null id still returns success.
     */
    public static GamepadResult<Void> disconnect(String controllerId) {
        if (appContext == null) {
            return GamepadResult.failure(
                    GamepadErrorCode.NOT_INITIALIZED,
                    "SDK is not initialized"
            );
        }
        GamepadSession session = controllerId == null ? null : SESSIONS.remove(controllerId);
        logDebug("disconnect requested: device=" + maskDeviceId(controllerId)
                + ", sessionPresent=" + (session != null));
        if (session != null) {
            session.disconnect();
        }
        // Clears the active id only when it names this controller, so the id-less calls then
        // resolve again from the ready sessions.
        if (controllerId != null && controllerId.equals(activeDeviceId)) {
            activeDeviceId = null;
        }
        return GamepadResult.success(null);
    }

    /**
     * Disconnects the active controller if one is set; otherwise the single session present, ready
     * or not. With no sessions it succeeds once initialized, and with two or more it refuses
     * because it cannot choose.
     */
    public static GamepadResult<Void> disconnect() {
        String cachedDeviceId = activeDeviceId;
        if (cachedDeviceId != null) {
            return disconnect(cachedDeviceId);
        }
        List<String> deviceIds = new ArrayList<>(SESSIONS.keySet());
        if (deviceIds.isEmpty()) {
            return appContext == null
                    ? GamepadResult.failure(GamepadErrorCode.NOT_INITIALIZED, "SDK is not initialized")
                    : GamepadResult.success(null);
        }
        if (deviceIds.size() > 1) {
            return GamepadResult.failure(
                    GamepadErrorCode.MULTIPLE_ACTIVE_CONTROLLERS,
                    "Multiple controller sessions exist; use disconnect(deviceId)"
            );
        }
        return disconnect(deviceIds.get(0));
    }

    /**
     * Does not check initialization; after release the map is empty, so the result is false.
     */
    public static boolean isConnected(String controllerId) {
        GamepadSession session = SESSIONS.get(controllerId);
        return session != null && session.isReady();
    }

    public static GamepadResult<GamepadController> getCurrentController() {
        if (appContext == null) {
            return GamepadResult.failure(GamepadErrorCode.NOT_INITIALIZED, "SDK is not initialized");
        }
        GamepadResult<String> resolved = resolveCurrentDeviceId();
        if (!resolved.isSuccess()) {
            return GamepadResult.failure(resolved.getError().getCode(), resolved.getError().getMessage());
        }
        GamepadSession session = SESSIONS.get(resolved.getData());
        if (session == null || !session.isReady()) {
            return GamepadResult.failure(
                    GamepadErrorCode.DEVICE_NOT_CONNECTED,
                    "Connect the gamepad business channel first"
            );
        }
        return GamepadResult.success(session.buildController());
    }

    /**
     * Lists the ready sessions in map iteration order, unsorted; the list is empty before
     * initialize.
     */
    public static List<GamepadController> getConnectedControllers() {
        if (appContext == null) {
            return Collections.emptyList();
        }
        List<GamepadController> result = new ArrayList<>();
        for (GamepadSession session : SESSIONS.values()) {
            if (session.isReady()) {
                result.add(session.buildController());
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * As a side effect, resolveCurrentDeviceId may cache a controller as active when exactly one
     * session is ready.
     */
    public static boolean isConnected() {
        return resolveCurrentDeviceId().isSuccess();
    }

    /**
     * This and the id-less overloads below resolve the current controller first, and reject
     * through the callback when none, or more than one, is ready.
     */
    public static GamepadRequest getControllerInfo(
            boolean forceRefresh,
            long timeoutMs,
            GamepadCallback<GamepadInfo> callback
    ) {
        if (callback == null) {
            throw new IllegalArgumentException("callback is required");
        }
        GamepadResult<String> resolved = resolveCurrentDeviceId();
        if (!resolved.isSuccess()) {
            return rejectRequest(callback, resolved.getError());
        }
        return getControllerInfo(resolved.getData(), forceRefresh, timeoutMs, callback);
    }

    public static GamepadRequest getFirmwareVersions(
            boolean forceRefresh,
            GamepadCallback<List<FirmwareVersion>> callback
    ) {
        if (callback == null) {
            throw new IllegalArgumentException("callback is required");
        }
        GamepadResult<String> resolved = resolveCurrentDeviceId();
        return resolved.isSuccess()
                ? getFirmwareVersions(resolved.getData(), forceRefresh, callback)
                : rejectRequest(callback, resolved.getError());
    }

    public static GamepadRequest getPrimaryFirmwareVersion(
            boolean forceRefresh,
            GamepadCallback<FirmwareVersion> callback
    ) {
        if (callback == null) {
            throw new IllegalArgumentException("callback is required");
        }
        GamepadResult<String> resolved = resolveCurrentDeviceId();
        return resolved.isSuccess()
                ? getPrimaryFirmwareVersion(resolved.getData(), forceRefresh, callback)
                : rejectRequest(callback, resolved.getError());
    }

    public static GamepadRequest getCurrentTouchpadMode(
            boolean forceRefresh,
            GamepadCallback<TouchpadMode> callback
    ) {
        if (callback == null) {
            throw new IllegalArgumentException("callback is required");
        }
        GamepadResult<String> resolved = resolveCurrentDeviceId();
        return resolved.isSuccess()
                ? getCurrentTouchpadMode(resolved.getData(), forceRefresh, callback)
                : rejectRequest(callback, resolved.getError());
    }

    public static GamepadRequest isNeteaseSwipeModeSupported(
            boolean forceRefresh,
            GamepadCallback<Boolean> callback
    ) {
        if (callback == null) {
            throw new IllegalArgumentException("callback is required");
        }
        GamepadResult<String> resolved = resolveCurrentDeviceId();
        return resolved.isSuccess()
                ? isNeteaseSwipeModeSupported(resolved.getData(), forceRefresh, callback)
                : rejectRequest(callback, resolved.getError());
    }

    public static GamepadRequest switchTouchpadMode(
            TouchpadMode mode,
            long timeoutMs,
            GamepadCallback<GamepadInfo> callback
    ) {
        if (callback == null) {
            throw new IllegalArgumentException("callback is required");
        }
        GamepadResult<String> resolved = resolveCurrentDeviceId();
        return resolved.isSuccess()
                ? switchTouchpadMode(resolved.getData(), mode, timeoutMs, callback)
                : rejectRequest(callback, resolved.getError());
    }

    /**
     * A session that exists but is not ready still reports its own snapshot; an unknown id gets an
     * inactive snapshot.
     */
    public static SwipeSessionSnapshot getSwipeSessionSnapshot(String controllerId) {
        GamepadSession session = SESSIONS.get(controllerId);
        if (session != null) {
            return session.getSwipeSessionSnapshot();
        }
        return new SwipeSessionSnapshot(SwipeSessionState.INACTIVE, TouchpadMode.UNKNOWN, 0, 0);
    }

    public static SwipeSessionSnapshot getSwipeSessionSnapshot() {
        GamepadResult<String> resolved = resolveCurrentDeviceId();
        return resolved.isSuccess()
                ? getSwipeSessionSnapshot(resolved.getData())
                : inactiveSwipeSnapshot();
    }

    /**
     * Null is ignored, and adding the same listener twice keeps a single entry in the set.
     */
    public static void registerListener(GamepadListener listener) {
        if (listener != null) {
            LISTENERS.add(listener);
        }
    }

    public static void unregisterListener(GamepadListener listener) {
        if (listener != null) {
            LISTENERS.remove(listener);
        }
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * Disconnects over a copy of the sessions, then clears all state, including listeners. Callers
     * must call initialize and register their listeners again afterwards.
     */
    public static void release() {
        synchronized (LOCK) {
            logDebug("release: activeSessions=" + SESSIONS.size());
            for (GamepadSession session : new ArrayList<>(SESSIONS.values())) {
                session.disconnect();
            }
            SESSIONS.clear();
            PAIRED_DEVICES.clear();
            LISTENERS.clear();
            activeDeviceId = null;
            appContext = null;
            bluetoothManager = null;
            bluetoothAdapter = null;
            config = null;
        }
    }

    /**
     * Checks in this order: initialized, then the runtime permission from API level S, then the
     * adapter being enabled. The first check that fails decides the error code.
     */
    private static GamepadResult<Void> checkBluetoothReady() {
        if (appContext == null || bluetoothAdapter == null) {
            return GamepadResult.failure(
                    GamepadErrorCode.NOT_INITIALIZED,
                    "SDK is not initialized"
            );
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            return GamepadResult.failure(
                    GamepadErrorCode.PERMISSION_DENIED,
                    "Nearby devices permission is required"
            );
        }
        // A SecurityException from isEnabled is also mapped to PERMISSION_DENIED.
        try {
            if (!bluetoothAdapter.isEnabled()) {
                return GamepadResult.failure(
                        GamepadErrorCode.BLUETOOTH_DISABLED,
                        "Bluetooth is disabled"
                );
            }
        } catch (SecurityException exception) {
            return GamepadResult.failure(
                    GamepadErrorCode.PERMISSION_DENIED,
                    "Nearby devices permission is required"
            );
        }
        return GamepadResult.success(null);
    }

    /**
     * Gathers four id lists — GATT-connected, input-attached, paired and ready-session — and
     * leaves the choice to ControllerResolver. The paired query also refreshes PAIRED_DEVICES,
     * which connect(id) needs next.
     */
    private static GamepadResult<String> resolveSingleController() {
        List<String> activeSessionIds = connectedSessionIds();
        GamepadResult<List<GamepadController>> paired = getPairedControllers();
        if (!paired.isSuccess()) {
            return GamepadResult.failure(paired.getError().getCode(), paired.getError().getMessage());
        }
        List<GamepadController> candidates = paired.getData();
        if (candidates == null || candidates.isEmpty()) {
            return GamepadResult.failure(
                    GamepadErrorCode.DEVICE_NOT_FOUND,
                    "No paired supported controller candidate was found"
            );
        }
        // Failures inside these two lookups only shorten their lists; they never fail the
        // resolution.
        List<String> physicalConnectedIds = findConnectedGattCandidates(candidates);
        List<GamepadController> inputAttachedControllers = findAttachedInputCandidates(candidates);
        List<String> inputAttachedIds = new ArrayList<>();
        for (GamepadController controller : inputAttachedControllers) {
            inputAttachedIds.add(controller.getDeviceId());
        }
        List<String> pairedIds = new ArrayList<>();
        for (GamepadController controller : candidates) {
            pairedIds.add(controller.getDeviceId());
        }
        return ControllerResolver.resolveController(
                physicalConnectedIds,
                inputAttachedIds,
                pairedIds,
                activeSessionIds
        );
    }

    /**
     * A cached active id takes priority: if its session is not ready, the result is
     * DEVICE_NOT_CONNECTED even when another session is ready. Without a cache, one ready session
     * is cached and returned, two give MULTIPLE_ACTIVE_CONTROLLERS, and none gives
     * DEVICE_NOT_CONNECTED.
     */
    private static GamepadResult<String> resolveCurrentDeviceId() {
        if (appContext == null || bluetoothAdapter == null) {
            return GamepadResult.failure(GamepadErrorCode.NOT_INITIALIZED, "SDK is not initialized");
        }
        String cachedDeviceId = activeDeviceId;
        if (cachedDeviceId != null) {
            GamepadSession session = SESSIONS.get(cachedDeviceId);
            if (session != null && session.isReady()) {
                return GamepadResult.success(cachedDeviceId);
            }
            return GamepadResult.failure(
                    GamepadErrorCode.DEVICE_NOT_CONNECTED,
                    "Connect the gamepad business channel first"
            );
        }
        List<String> connectedIds = connectedSessionIds();
        if (connectedIds.size() == 1) {
            activeDeviceId = connectedIds.get(0);
            return GamepadResult.success(connectedIds.get(0));
        }
        if (connectedIds.size() > 1) {
            return multipleControllersError();
        }
        return GamepadResult.failure(
                GamepadErrorCode.DEVICE_NOT_CONNECTED,
                "Connect the gamepad business channel first"
        );
    }

    private static GamepadResult<String> multipleControllersError() {
        return GamepadResult.failure(
                GamepadErrorCode.MULTIPLE_ACTIVE_CONTROLLERS,
                "Multiple supported controller candidates were found; use a deviceId-based API"
        );
    }

    /**
     * Ids of ready sessions, sorted ascending so repeated calls list them in the same order.
     */
    private static List<String> connectedSessionIds() {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, GamepadSession> entry : SESSIONS.entrySet()) {
            if (entry.getValue().isReady()) {
                result.add(entry.getKey());
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Keeps the candidates whose derived id matches a device currently connected over GATT. On a
     * permission or runtime failure it returns the list as built so far instead of failing.
     */
    private static List<String> findConnectedGattCandidates(List<GamepadController> candidates) {
        List<String> connectedIds = new ArrayList<>();
        BluetoothManager manager = bluetoothManager;
        if (manager == null || candidates == null || candidates.isEmpty()) {
            return connectedIds;
        }
        try {
            List<BluetoothDevice> devices = manager.getConnectedDevices(BluetoothProfile.GATT);
            if (devices == null || devices.isEmpty()) {
                return connectedIds;
            }
            for (BluetoothDevice device : devices) {
                String deviceId = toPadDeviceId(device.getAddress());
                for (GamepadController candidate : candidates) {
                    if (deviceId.equals(candidate.getDeviceId())) {
                        connectedIds.add(deviceId);
                        break;
                    }
                }
            }
            Collections.sort(connectedIds);
            logDebug("currently connected GATT candidates=" + connectedIds.size());
            return connectedIds;
        } catch (SecurityException exception) {
            logDebug("current GATT candidate query failed: PERMISSION_DENIED");
            return connectedIds;
        } catch (RuntimeException exception) {
            logDebug("current GATT candidate query unavailable: "
                    + exception.getClass().getSimpleName());
            return connectedIds;
        }
    }

    private static List<GamepadController> findAttachedInputCandidates(
            List<GamepadController> candidates
    ) {
        List<GamepadController> attached = new ArrayList<>();
        Context context = appContext;
        if (context == null || candidates == null || candidates.isEmpty()) {
            return attached;
        }
        try {
            InputManager inputManager =
                    (InputManager) context.getSystemService(Context.INPUT_SERVICE);
            if (inputManager == null) {
                return attached;
            }
            List<String> inputNames = new ArrayList<>();
            for (int id : inputManager.getInputDeviceIds()) {
                InputDevice device = inputManager.getInputDevice(id);
                if (device == null || device.isVirtual()) {
                    continue;
                }
                int sources = device.getSources();
                // Each source constant includes class bits, so the mask test requires all of its
                // bits rather than any overlap.
                boolean gamepadSource =
                        (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                                || (sources & InputDevice.SOURCE_JOYSTICK)
                                == InputDevice.SOURCE_JOYSTICK;
                if (!gamepadSource) {
                    continue;
                }
                String name = device.getName();
                // Names are deduplicated, so two input devices that share a name count once.
                if (name != null && !inputNames.contains(name)) {
                    inputNames.add(name);
                }
            }
            // Candidates keep their paired-list order, and the break adds each one at most once.
            for (GamepadController candidate : candidates) {
                for (String inputName : inputNames) {
                    if (namesMatch(candidate.getDisplayName(), inputName)) {
                        attached.add(candidate);
                        break;
                    }
                }
            }
            logDebug("currently attached input candidates=" + attached.size());
            return attached;
        } catch (RuntimeException exception) {
            logDebug("current input candidate query unavailable: "
                    + exception.getClass().getSimpleName());
            return attached;
        }
    }

    private static SwipeSessionSnapshot inactiveSwipeSnapshot() {
        return new SwipeSessionSnapshot(SwipeSessionState.INACTIVE, TouchpadMode.UNKNOWN, 0, 0);
    }

    /**
     * Trimmed and case-insensitive: " Pad X " matches "pad x", and null never matches.
     */
    private static boolean namesMatch(String left, String right) {
        if (left == null || right == null) {
            return false;
        }
        return left.trim().equalsIgnoreCase(right.trim());
    }

    /**
     * Tries the name keywords first, then the advertised service UUIDs. A device that matches
     * neither, or whose UUIDs cannot be read without permission, is not supported.
     */
    private static boolean isSupportedGamepad(BluetoothDevice device) {
        String name = deviceDisplayName(device);
        if (name != null) {
            String normalized = name.toLowerCase(Locale.US);
            for (String keyword : SUPPORTED_NAME_KEYWORDS) {
                if (normalized.contains(keyword.toLowerCase(Locale.US))) {
                    return true;
                }
            }
        }
        try {
            ParcelUuid[] uuids = device.getUuids();
            if (uuids != null) {
                for (ParcelUuid uuid : uuids) {
                    if (GATT_SERVICE_UUID.equals(uuid.getUuid())) {
                        return true;
                    }
                }
            }
        } catch (SecurityException ignored) {
            // Without permission the UUIDs cannot be read; treat the device as unsupported.
        }
        return false;
    }

    /**
     * Never returns null. A null, blank or unreadable name becomes the fixed label, which contains
     * no keyword, so such devices qualify only through their UUIDs.
     */
    private static String deviceDisplayName(BluetoothDevice device) {
        try {
            String name = device.getName();
            if (name != null && !name.trim().isEmpty()) {
                return name;
            }
        } catch (SecurityException ignored) {
            // Fall back to a generic display name if the permission disappears.
        }
        return "Supported gamepad";
    }

    /**
     * The failure is posted rather than called inline, so the caller holds the returned request
     * first and can cancel it to suppress the callback.
     */
    private static GamepadRequest rejectRequest(
            final GamepadCallback<?> callback,
            final GamepadError error
    ) {
        logDebug("request rejected: code=" + (error == null ? "UNKNOWN" : error.getCode()));
        final CancelFlagRequest request = new CancelFlagRequest();
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (!request.isCancelled()) {
                    callback.onFailure(error);
                }
            }
        });
        return request;
    }

    private static void logDebug(String message) {
        // Copies config to a local so that release setting it to null between the check and the
        // use cannot cause a null dereference.
        GamepadSdkConfig activeConfig = config;
        if (activeConfig != null && activeConfig.isLogEnabled()) {
            Log.d("GamepadSdk", message);
        }
    }

    /**
     * Keeps only the last four characters. For example, "pad-1234abcd" becomes "***abcd" and "ab"
     * becomes "***ab".
     */
    private static String maskDeviceId(String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) {
            return "none";
        }
        int start = Math.max(0, deviceId.length() - 4);
        return "***" + deviceId.substring(start);
    }

    // Derives a stable id from the Bluetooth address without exposing the address itself.
    private static String toPadDeviceId(String bluetoothAddress) {
        // Upper-casing first makes "aa:bb" and "AA:BB" give the same id. nameUUIDFromBytes is
        // name-based, so the same address always yields the same "pad-" plus 36 characters.
        String key = bluetoothAddress.toUpperCase(Locale.US);
        return "pad-" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Shared request for multi-step operations. It holds the step in flight as its delegate, and
     * its flags make cancel and delivery mutually exclusive and one-shot.
     */
    static final class CancellableRequest implements GamepadRequest {
        private GamepadRequest delegate;
        private boolean cancelled;
        private boolean completed;

        private CancellableRequest() {
        }

        /**
         * A step attached after cancel or completion is cancelled at once, so it cannot outlive
         * the operation.
         */
        synchronized void attachRequest(GamepadRequest request) {
            if (request == null) {
                return;
            }
            if (cancelled || completed) {
                request.cancel();
                return;
            }
            delegate = request;
        }

        @Override
        public void cancel() {
            // The delegate is taken under the lock but cancelled outside it, so the inner cancel
            // runs without this monitor held.
            GamepadRequest request;
            synchronized (this) {
                if (cancelled || completed) {
                    return;
                }
                cancelled = true;
                request = delegate;
                delegate = null;
            }
            if (request != null) {
                request.cancel();
            }
        }

        @Override
        public synchronized boolean isCancelled() {
            return cancelled;
        }

        <T> void deliverSuccess(final GamepadCallback<T> callback, final T value) {
            // The callback runs only for the first delivery, and never after cancel.
            if (markCompleted()) {
                callback.onSuccess(value);
            }
        }

        void deliverFailure(
                final GamepadCallback<?> callback,
                final GamepadError error
        ) {
            if (markCompleted()) {
                callback.onFailure(error);
            }
        }

        /**
         * Returns true once: after a success, a late failure from another step gets false and is
         * dropped.
         */
        private synchronized boolean markCompleted() {
            if (cancelled || completed) {
                return false;
            }
            completed = true;
            delegate = null;
            return true;
        }
    }

    /**
     * Returned by rejectRequest; cancel only sets the flag that the posted failure checks before
     * calling back.
     */
    private static final class CancelFlagRequest implements GamepadRequest {
        private volatile boolean cancelled;

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }
}
