/*
 * Manages one BLE GATT link to a gamepad and the request/response protocol carried over a private
 * write/notify characteristic pair. connect opens GATT, discovers the service, enables
 * notifications through the CCCD and requests an MTU, then marks the channel READY. Notifications
 * are reassembled and decoded by the codec, then dispatched on their "c" command to the gPadInfo,
 * gTpInfo, sTpMode and sTpPing handlers. Requests are recorded in per-kind CallbackRequest fields
 * and sent one at a time through the pendingKinds slot, with mode changes and the disconnect-time
 * revert first, while an active swipe session keeps a ping heartbeat and a lease timer running.
 * Session state sits under the instance lock and is shared by caller threads, GATT callbacks and
 * the Handler; the outgoing frame queue has its own lock on outgoingFrames.
 */
package com.transsion.gamepad.sdk.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.transsion.gamepad.sdk.ConnectionState;
import com.transsion.gamepad.sdk.GamepadCallback;
import com.transsion.gamepad.sdk.GamepadController;
import com.transsion.gamepad.sdk.GamepadError;
import com.transsion.gamepad.sdk.GamepadErrorCode;
import com.transsion.gamepad.sdk.GamepadInfo;
import com.transsion.gamepad.sdk.GamepadRequest;
import com.transsion.gamepad.sdk.GamepadSdkConfig;
import com.transsion.gamepad.sdk.SwipeSessionSnapshot;
import com.transsion.gamepad.sdk.SwipeSessionState;
import com.transsion.gamepad.sdk.TouchpadMode;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public final class GamepadSession {

    private static final String LOG_TAG = "GamepadSdk.Session";
    /**
     * MTU asked for once notifications are enabled; if the request cannot even be started, the
     * channel is declared ready without waiting for onMtuChanged.
     */
    private static final int MAX_MTU_REQUEST = 67;
    /**
     * Upper bound on waiting for onMtuChanged after the CCCD write; channelReadyTask marks the
     * channel ready when it elapses.
     */
    private static final long CHANNEL_READY_TIMEOUT_MS = 1_500L;
    /**
     * Gap between the end of one ping exchange, successful or not, and the next ping while a swipe
     * session is active.
     */
    private static final long HEARTBEAT_INTERVAL_MS = 3_000L;
    /**
     * Measured from the moment the ping frame has been written, not from when it was queued;
     * onPingTimeout counts a failure when it elapses.
     */
    private static final long PING_TIMEOUT_MS = 1_500L;
    /**
     * Cap on re-sending gTpInfo when the reply carries error code 8, which the code logs as
     * firmware busy; two retries means at most three attempts.
     */
    private static final int MAX_FIRMWARE_BUSY_RETRIES = 2;
    /**
     * Pause before a busy retry of sTpMode, gTpInfo or sTpPing, and before the next ping after a
     * ping error 6.
     */
    private static final long RETRY_DELAY_MS = 100L;
    /**
     * Busy-retry cap shared by sTpMode and sTpPing; gTpInfo uses MAX_FIRMWARE_BUSY_RETRIES
     * instead.
     */
    private static final int MAX_BUSY_RETRY_COUNT = 2;
    /**
     * Private service holding the write and notify characteristics; discovery fails with
     * PRIVATE_SERVICE_NOT_FOUND if it or either characteristic is absent.
     */
    private static final UUID GAMEPAD_SERVICE_UUID =
            UUID.fromString("0000ae40-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_CHARACTERISTIC_UUID =
            UUID.fromString("0000ae41-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_CHARACTERISTIC_UUID =
            UUID.fromString("0000ae42-0000-1000-8000-00805f9b34fb");
    /**
     * Client Characteristic Configuration descriptor; only a completed write to it moves the
     * connection on in onDescriptorWrite.
     */
    private static final UUID CCCD_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothDevice device;
    private final String deviceId;
    private final String deviceName;
    private final GamepadSdkConfig config;
    private final Handler handler;
    private final SessionListener listener;
    /**
     * Turns request maps into frame lists for the write queue, reassembles notification chunks
     * into whole frames and decodes them into maps keyed by short fields such as c, e and d.
     */
    private final MessagePackCodec codec = new MessagePackCodec();

    /**
     * Frames of the write currently being sent, one per successful onCharacteristicWrite; this
     * queue's monitor also guards pendingWrites, writeCompletion and writeErrorCallback.
     */
    private final Queue<byte[]> outgoingFrames = new ArrayDeque<>();
    /**
     * Whole writes waiting until the current write's frames are exhausted, each keeping its own
     * completion and error callback.
     */
    private final Queue<PendingWrite> pendingWrites = new ArrayDeque<>();
    /**
     * Set by the first onChannelReady after each connect, so the MTU callback and the fallback
     * channelReadyTask cannot both complete the connection.
     */
    private final AtomicBoolean readyFlag = new AtomicBoolean();
    /**
     * Tracks the swipe session lifecycle and produces the snapshots and states published to the
     * listener.
     */
    private final SwipeSession swipeTracker = new SwipeSession();
    /**
     * Holds the kind of the one request or ping in flight; replies are accepted only for the kind
     * it holds, and the completion paths release it before scheduling the next request.
     */
    private final RequestSlot pendingKinds = new RequestSlot();
    /**
     * Shared source for session ids; see nextSessionId.
     */
    private static final SecureRandom RANDOM = new SecureRandom();


    /**
     * Volatile because it is read outside the instance lock by GATT callbacks, the Handler and
     * callers.
     */
    private volatile ConnectionPhase phase = ConnectionPhase.IDLE;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * notificationsReady turns true once the CCCD write succeeds, and mtuPending while the MTU
     * exchange it starts is outstanding; onMtuChanged and channelReadyTask act only when these
     * allow.
     */
    private boolean notificationsReady;
    private boolean mtuPending;
    /**
     * Callbacks of the write whose frames are in outgoingFrames; a non-null writeCompletion also
     * marks the queue busy for enqueue.
     */
    private Runnable writeCompletion;
    private ErrorCallback writeErrorCallback;
    private Runnable connectTimeoutTask;
    private Runnable gPadInfoTimeoutTask;
    private Runnable gTpInfoTimeoutTask;
    private Runnable modeTimeoutTask;
    private CallbackRequest<GamepadController> connectRequest;
    private CallbackRequest<GamepadInfo> gamepadInfoRequest;
    private CallbackRequest<TouchpadMode> touchpadInfoRequest;
    /**
     * Busy retries already spent on the current gTpInfo request.
     */
    private int touchpadInfoRetries;
    private CallbackRequest<GamepadInfo> modeRequest;

    /**
     * Last GamepadInfo, refreshed by gPadInfo replies and restamped with the touchpad mode by mode
     * replies; requestGamepadInfo returns it directly unless a refresh is forced.
     */
    private GamepadInfo cachedInfo;
    /**
     * Target mode and session id of the sTpMode exchange in flight; pendingModeSid is 0 when
     * nothing is pending, and a successful reply must echo both.
     */
    private TouchpadMode pendingMode;
    private long pendingModeSid;
    /**
     * elapsedRealtime when the mode request was made, used only in elapsed-time logs; 0 means
     * unset.
     */
    private long pendingModeStartMs;
    private int modeRetries;
    /**
     * True from sending a ping until its reply, write failure, protocol error or timeout; late
     * replies and timeouts return early once it is false.
     */
    private boolean heartbeatPending;
    /**
     * Set by disconnect while the CENTER_RETURN revert is in flight; it blocks heartbeats, gives
     * the revert priority in scheduleNextRequest and makes the next mode reply or failure close
     * the channel.
     */
    private boolean disconnecting;
    /**
     * pendingHeartbeatSeq is the seq of the ping awaiting a reply and nextHeartbeatSeq the one the
     * next ping will use; resetSession sets both back to 0.
     */
    private long pendingHeartbeatSeq;
    private long nextHeartbeatSeq;
    private int pingRetries;
    /**
     * Id of the confirmed swipe session; 0 means none, a value nextSessionId never returns, and
     * the heartbeat and lease code stop when they see it.
     */
    private long activeSessionId;
    /**
     * Lease length taken from the last sTpMode or gTpInfo reply for the session.
     */
    private int leaseMs = TouchpadProtocol.LEASE_MS_DEFAULT;
    /**
     * elapsedRealtime deadline set by renewLease; connect and the failure paths keep a session
     * only while this lies in the future.
     */
    private long leaseExpiresAt;
    /**
     * Method references are stored once so removeCallbacks receives the same Runnable instance
     * that postDelayed was given; a fresh this::sendHeartbeat would not match.
     */
    private final Runnable heartbeatTask = this::sendHeartbeat;
    private final Runnable pingTimeoutTask = this::onPingTimeout;
    private final Runnable leaseTask = this::onLeaseExpired;
    private final Runnable disconnectTask = this::teardownChannel;

    public GamepadSession(
            Context context,
            BluetoothDevice device,
            String deviceId,
            String deviceName,
            GamepadSdkConfig config,
            Handler handler,
            SessionListener listener
    ) {
        this.context = context;
        this.device = device;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.config = config;
        this.handler = handler;
        this.listener = listener;
    }

    public boolean isReady() {
        return phase == ConnectionPhase.READY;
    }

    /**
     * With a live swipe session the gamepad is first asked to revert to CENTER_RETURN under the
     * current session id, and the link closes when that reply or failure arrives or when
     * disconnectTask fires 2 s later; otherwise it closes at once. A repeat call during the
     * revert, or after CLOSED, does nothing.
     */
    public void disconnect() {
        synchronized (this) {
            if (disconnecting || phase == ConnectionPhase.CLOSED) {
                return;
            }
            if (isReady() && activeSessionId != 0L) {
                log("disconnect: restore CENTER_RETURN before closing GATT");
                disconnecting = true;
                cancelHeartbeatTask();
                // No modeRequest is created, so scheduleNextRequest sends the revert through its
                // disconnecting branch and no caller callback is completed for it.
                pendingMode = TouchpadMode.CENTER_RETURN;
                pendingModeSid = activeSessionId;
                modeRetries = 0;
                handler.postDelayed(disconnectTask, 2_000L); // Fallback timeout for firmware revert
                // If another request holds the slot the revert waits; the handlers that release
                // the slot go through scheduleNextRequest, which then picks it up.
                scheduleNextRequest();
                return;
            }
        }
        log("disconnect: close GATT without active swipe session");
        // Runs outside the instance lock; teardownChannel takes the lock itself for the session
        // reset.
        teardownChannel();
    }

    public GamepadInfo getCachedInfo() {
        return cachedInfo;
    }

    public synchronized SwipeSessionSnapshot getSwipeSessionSnapshot() {
        return swipeTracker.snapshot();
    }

    /**
     * Serves the cache unless forceRefresh is set, fails at once when not READY or while a
     * gPadInfo request is still open, and otherwise records the request, arms its timeout and lets
     * scheduleNextRequest send it when the slot is free. The immediate paths return an already
     * completed request built with a zero timeout.
     */
    public synchronized GamepadRequest requestGamepadInfo(
            boolean forceRefresh,
            long timeoutMs,
            GamepadCallback<GamepadInfo> callback
    ) {
        if (!forceRefresh && cachedInfo != null) {
            CallbackRequest<GamepadInfo> request = new CallbackRequest<>(
                    handler, callback, 0L, GamepadErrorCode.REQUEST_TIMEOUT, ""
            );
            request.succeed(cachedInfo);
            return request;
        }
        if (!isReady()) {
            CallbackRequest<GamepadInfo> request = new CallbackRequest<>(
                    handler, callback, 0L, GamepadErrorCode.REQUEST_TIMEOUT, ""
            );
            request.fail(GamepadErrorCode.DEVICE_NOT_CONNECTED, "Gamepad GATT channel is not ready");
            return request;
        }
        if (gamepadInfoRequest != null && !gamepadInfoRequest.isCompleted()) {
            CallbackRequest<GamepadInfo> request = new CallbackRequest<>(
                    handler, callback, 0L, GamepadErrorCode.REQUEST_TIMEOUT, ""
            );
            request.fail(GamepadErrorCode.WRITE_FAILED, "Another gPadInfo request is running");
            return request;
        }
        gamepadInfoRequest = new CallbackRequest<>(
                handler, callback, timeoutMs, GamepadErrorCode.REQUEST_TIMEOUT,
                "Timed out waiting for gPadInfo response"
        );
        scheduleGPadInfoTimeout(timeoutMs);
        // The heartbeat is paused while a request is open; scheduleHeartbeatIfIdle re-arms it once
        // all requests have finished.
        cancelHeartbeatTask();
        scheduleNextRequest();
        return gamepadInfoRequest;
    }

    /**
     * Same flow as requestGamepadInfo, but the cached value is the tracker's confirmed mode, which
     * counts only when it is not UNKNOWN, and the busy-retry counter starts over for each new
     * request.
     */
    public synchronized GamepadRequest requestTouchpadInfo(
            boolean forceRefresh,
            long timeoutMs,
            GamepadCallback<TouchpadMode> callback
    ) {
        TouchpadMode confirmed = swipeTracker.snapshot().getConfirmedMode();
        if (!forceRefresh && confirmed != TouchpadMode.UNKNOWN) {
            CallbackRequest<TouchpadMode> request = new CallbackRequest<>(
                    handler, callback, 0L, GamepadErrorCode.REQUEST_TIMEOUT, ""
            );
            request.succeed(confirmed);
            return request;
        }
        if (!isReady()) {
            CallbackRequest<TouchpadMode> request = new CallbackRequest<>(
                    handler, callback, 0L, GamepadErrorCode.REQUEST_TIMEOUT, ""
            );
            request.fail(GamepadErrorCode.DEVICE_NOT_CONNECTED, "Gamepad GATT channel is not ready");
            return request;
        }
        if (touchpadInfoRequest != null && !touchpadInfoRequest.isCompleted()) {
            CallbackRequest<TouchpadMode> request = new CallbackRequest<>(
                    handler, callback, 0L, GamepadErrorCode.REQUEST_TIMEOUT, ""
            );
            request.fail(GamepadErrorCode.WRITE_FAILED, "Another gTpInfo request is running");
            return request;
        }
        touchpadInfoRequest = new CallbackRequest<>(
                handler, callback, timeoutMs, GamepadErrorCode.REQUEST_TIMEOUT,
                "Timed out waiting for gTpInfo response"
        );
        touchpadInfoRetries = 0;
        scheduleGTpInfoTimeout(timeoutMs);
        cancelHeartbeatTask();
        scheduleNextRequest();
        return touchpadInfoRequest;
    }

    /**
     * Only CENTER_RETURN and the swipe mode are accepted; UNKNOWN or any other value fails with
     * INVALID_ARGUMENT before the READY check.
     */
    public synchronized GamepadRequest requestTouchpadMode(
            TouchpadMode targetMode,
            long timeoutMs,
            GamepadCallback<GamepadInfo> callback
    ) {
        if (targetMode != TouchpadMode.CENTER_RETURN && targetMode != TouchpadMode.NETEASE_SWIPE) {
            CallbackRequest<GamepadInfo> request = new CallbackRequest<>(
                    handler, callback, 0L, GamepadErrorCode.REQUEST_TIMEOUT, ""
            );
            request.fail(GamepadErrorCode.INVALID_ARGUMENT, "A concrete target mode is required");
            return request;
        }
        if (!isReady()) {
            CallbackRequest<GamepadInfo> request = new CallbackRequest<>(
                    handler, callback, 0L, GamepadErrorCode.REQUEST_TIMEOUT, ""
            );
            request.fail(GamepadErrorCode.DEVICE_NOT_CONNECTED, "Gamepad GATT channel is not ready");
            return request;
        }
        if (modeRequest != null && !modeRequest.isCompleted()) {
            CallbackRequest<GamepadInfo> request = new CallbackRequest<>(
                    handler, callback, 0L, GamepadErrorCode.REQUEST_TIMEOUT, ""
            );
            request.fail(GamepadErrorCode.WRITE_FAILED, "Another touchpad mode request is running");
            return request;
        }
        pendingMode = targetMode;
        // 如果当前有会话，续用 SID 尝试优雅接管
        // 如果没会话，生成新 SID 进行建立握手
        pendingModeSid = (activeSessionId != 0L) ? activeSessionId : nextSessionId();
        pendingModeStartMs = SystemClock.elapsedRealtime();
        modeRetries = 0;
        modeRequest = new CallbackRequest<>(
                handler,
                callback,
                timeoutMs,
                GamepadErrorCode.REQUEST_TIMEOUT,
                "Timed out waiting for sTpMode response"
        );
        // Entering swipe puts the tracker into activation before the reply, so listeners see the
        // attempt; onModeFailure returns it to idle if no session existed.
        if (targetMode == TouchpadMode.NETEASE_SWIPE) {
            swipeTracker.beginActivation();
            publishSwipeState();
        }
        scheduleModeTimeout(timeoutMs);
        cancelHeartbeatTask();
        scheduleNextRequest();
        return modeRequest;
    }

    /**
     * Priority is the mode exchange, including the disconnect revert, then gPadInfo, then gTpInfo;
     * pings are not sent from here but by heartbeatTask. Example: with a mode request and a
     * gPadInfo request both open, mode goes first, and gPadInfo is sent only after the mode reply
     * releases the slot and its handler calls back in here.
     */
    private synchronized void scheduleNextRequest() {
        // 仅在会话就绪且请求槽空闲时调度下一个请求
        if (!isReady() || !pendingKinds.isIdle()) {
            return;
        }

        // If pendingMode is null or its sid is 0 here, control falls through to the info requests.
        if (disconnecting || (modeRequest != null && !modeRequest.isCompleted())) {
            if (pendingMode != null && pendingModeSid != 0L) {
                if (pendingKinds.tryAcquire(RequestSlot.RequestKind.MODE)) {
                    sendModeRequest();
                }
                return;
            }
        }
        if (gamepadInfoRequest != null && !gamepadInfoRequest.isCompleted()) {
            if (pendingKinds.tryAcquire(RequestSlot.RequestKind.GAMEPAD_INFO)) {
                sendGPadInfoRequest();
                return;
            }
        } else if (touchpadInfoRequest != null && !touchpadInfoRequest.isCompleted()) {
            if (pendingKinds.tryAcquire(RequestSlot.RequestKind.TOUCHPAD_INFO)) {
                sendTouchpadInfoRequest();
            }
        }
    }

    /**
     * Runs with the GAMEPAD_INFO slot held; an encode failure goes through onGamepadInfoFailure,
     * which frees the slot and fails the caller with WRITE_FAILED.
     */
    private void sendGPadInfoRequest() {
        try {
            enqueue(
                    codec.encode(Collections.singletonMap("c", "gPadInfo")),
                    () -> log("gPadInfo request sent"),
                    this::onGamepadInfoFailure
            );
        } catch (IOException | RuntimeException exception) {
            onGamepadInfoFailure(new GamepadError(
                    GamepadErrorCode.WRITE_FAILED, "Unable to encode gPadInfo request"
            ));
        }
    }

    /**
     * Also the target of the busy-retry post, so it rereads pendingMode and pendingModeSid when it
     * runs and does nothing if the exchange was cleared in the meantime.
     */
    private void sendModeRequest() {
        final TouchpadMode targetMode = pendingMode;
        final long sessionId = pendingModeSid;
        if (targetMode == null || sessionId == 0L) {
            return;
        }

        try {
            enqueue(
                    codec.encode(TouchpadProtocol.buildModeRequest(targetMode, sessionId)),
                    () -> log("sTpMode request sent: target=" + targetMode
                            + " sid=" + maskSessionId(sessionId)
                            + " attempt=" + (modeRetries + 1)),
                    this::onModeFailure
            );
        } catch (IOException | RuntimeException exception) {
            onModeFailure(new GamepadError(
                    GamepadErrorCode.WRITE_FAILED, "Unable to encode sTpMode request"
            ));
        }
    }

    /**
     * Also reposted on busy gTpInfo replies while the TOUCHPAD_INFO slot stays held; an encode
     * failure ends the request through onTouchpadInfoFailure.
     */
    private void sendTouchpadInfoRequest() {
        try {
            enqueue(
                    codec.encode(TouchpadProtocol.buildInfoRequest()),
                    () -> log("gTpInfo request sent"),
                    this::onTouchpadInfoFailure
            );
        } catch (IOException | RuntimeException exception) {
            onTouchpadInfoFailure(new GamepadError(
                    GamepadErrorCode.WRITE_FAILED, "Unable to encode gTpInfo request"
            ));
        }
    }

    /**
     * Snapshot passed to callbacks; deviceName fills both name arguments and the last flag
     * reflects READY at the moment of the call.
     */
    public GamepadController buildController() {
        return new GamepadController(deviceId, deviceName, deviceName, isReady());
    }

    /**
     * API 33 added writeDescriptor(descriptor, value) returning a status code, while older
     * releases take the value on the descriptor and return a boolean. A SecurityException reads as
     * false, which the caller turns into NOTIFICATION_ENABLE_FAILED.
     */
    private boolean enableNotifications(
            BluetoothGatt bluetoothGatt,
            BluetoothGattDescriptor cccd
    ) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return bluetoothGatt.writeDescriptor(
                        cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                ) == BluetoothGatt.GATT_SUCCESS;
            }
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            return bluetoothGatt.writeDescriptor(cccd);
        } catch (SecurityException exception) {
            return false;
        }
    }

    /**
     * Handles the sTpMode reply while the MODE slot is held. A busy reply is retried with the slot
     * kept; any other error ends the exchange through onModeFailure, or closes the channel during
     * disconnect. A success must echo the pending mode and session id, and a mismatch throws an
     * IOException that onNotification routes to onModeFailure.
     */
    private synchronized void onModeResponse(Map<String, Object> response) throws IOException {
        if (!pendingKinds.isCurrent(RequestSlot.RequestKind.MODE)) {
            log("Ignoring stale sTpMode response");
            return;
        }
        TouchpadProtocol.ProtocolResponse parsed = TouchpadProtocol.parseResponse(response, "sTpMode");
        if (!parsed.isSuccess()) {
            log("sTpMode response: e=" + parsed.errorCode
                    + " target=" + pendingMode
                    + " sid=" + maskSessionId(pendingModeSid)
                    + " elapsedMs=" + getModeElapsedMs());

            // 断开流程中或模式请求仍在进行时，固件忙可以重试
            boolean requestStillActive = disconnecting || (modeRequest != null && !modeRequest.isCompleted());
            // Example: three busy replies in a row give attempts 1, 2 and 3; the third finds
            // modeRetries at 2 and falls through to the error path.
            if (parsed.errorCode == 8 && requestStillActive && modeRetries < MAX_BUSY_RETRY_COUNT) {
                modeRetries++;
                log("sTpMode firmware busy: retry=" + modeRetries + "/" + MAX_BUSY_RETRY_COUNT);
                handler.postDelayed(this::sendModeRequest, RETRY_DELAY_MS);
                return;
            }
            GamepadError error = TouchpadProtocol.toGamepadError(parsed.errorCode);
            if (disconnecting) {
                teardownChannel();
                return;
            }
            onModeFailure(error);
            return;
        }
        if (pendingMode == null || parsed.session.mode != pendingMode
                || parsed.session.sessionId != pendingModeSid) {
            throw new IOException("sTpMode response does not match the pending request");
        }
        log("sTpMode response: e=0 target=" + pendingMode
                + " sid=" + maskSessionId(pendingModeSid)
                + " elapsedMs=" + getModeElapsedMs());
        cancelModeTimeout();
        long now = SystemClock.elapsedRealtime();
        // Entering swipe adopts the echoed id and lease, starts the lease clock and the heartbeat;
        // returning to CENTER_RETURN drops the session state.
        if (parsed.session.mode == TouchpadMode.NETEASE_SWIPE) {
            activeSessionId = parsed.session.sessionId;
            leaseMs = parsed.session.leaseMs;
            if (nextHeartbeatSeq < 0L) nextHeartbeatSeq = 0L; // Ensure it's >= 0
            renewLease(now);
            swipeTracker.begin(TouchpadMode.NETEASE_SWIPE, now);
            scheduleHeartbeat(HEARTBEAT_INTERVAL_MS);
        } else {
            resetSession(false);
            swipeTracker.begin(TouchpadMode.CENTER_RETURN, now);
        }
        cachedInfo = GamepadInfoParser.withTouchpadMode(cachedInfo, parsed.session.mode);
        publishSwipeState();
        CallbackRequest<GamepadInfo> request = modeRequest;
        modeRequest = null;
        pendingMode = null;
        pendingModeSid = 0L;
        pendingModeStartMs = 0L;
        modeRetries = 0;
        // The slot is freed before the follow-up scheduling at the end; on the disconnect path
        // teardownChannel runs instead of it.
        pendingKinds.release(RequestSlot.RequestKind.MODE);
        if (request != null) {
            request.succeed(resolveGamepadInfo());
        }
        if (disconnecting) {
            teardownChannel();
            return;
        }
        scheduleHeartbeatIfIdle();
    }

    /**
     * Time since the mode request was made, for logs; 0 when nothing is recorded, which includes
     * the disconnect revert because it never sets pendingModeStartMs.
     */
    private long getModeElapsedMs() {
        if (pendingModeStartMs == 0L) {
            return 0L;
        }
        return SystemClock.elapsedRealtime() - pendingModeStartMs;
    }

    /**
     * Builds a placeholder from an empty map when no gPadInfo reply has been cached yet, then
     * stamps the tracker's confirmed mode into the cache and returns it.
     */
    private GamepadInfo resolveGamepadInfo() {
        if (cachedInfo == null) {
            cachedInfo = GamepadInfoParser.parse(buildController(), Collections.emptyMap());
        }
        TouchpadMode confirmedMode = swipeTracker.snapshot().getConfirmedMode();
        return cachedInfo = GamepadInfoParser.withTouchpadMode(cachedInfo, confirmedMode);
    }

    /**
     * Called after each request finishes: queued requests get the slot first, and only if none
     * took it and none is open is the heartbeat re-armed for HEARTBEAT_INTERVAL_MS.
     */
    private synchronized void scheduleHeartbeatIfIdle() {
        // 触发任务排队，把实际的互斥管理交给 scheduleNextRequest
        scheduleNextRequest();
        // 请求结束后，如果队列内无其他任务且会话就绪，安排下一次心跳
        if (pendingKinds.isIdle() && !hasPendingRequest()
                && activeSessionId != 0L && isReady()) {
            scheduleHeartbeat(HEARTBEAT_INTERVAL_MS);
        }
    }

    /**
     * Used after a reconnect that kept a session id, to learn whether the gamepad still holds it;
     * the reply goes through applyModeReply, which reverts, degrades or resumes the session. The
     * timeout is the configured one with a floor of 1000 ms, so 600 becomes 1000, and forceRefresh
     * makes sure a confirmed local mode does not skip the exchange.
     */
    private void recheckTouchpadMode() {
        requestTouchpadInfo(
                true,
                Math.max(1_000L, config.getRequestTimeoutMs()),
                new GamepadCallback<TouchpadMode>() {
                    @Override
                    public void onSuccess(TouchpadMode mode) {
                        log("Touchpad session checked after reconnect: " + mode);
                    }

                    @Override
                    public void onFailure(GamepadError error) {
                        // A failed check feeds the tracker the same step value 2 that ping
                        // failures use; the error then reaches the listener outside the lock.
                        synchronized (GamepadSession.this) {
                            long generation = swipeTracker.currentGeneration();
                            swipeTracker.registerStep(generation, 2);
                            publishSwipeState();
                        }
                        listener.onError(error);
                    }
                }
        );
    }

    /**
     * Forgets the swipe session: heartbeat and lease timers stop, the id returns to 0, the
     * sequence to 0 and the lease to its default. With enterCenter the tracker is also reset to
     * center return.
     */
    private synchronized void resetSession(boolean enterCenter) {
        resetHeartbeat();
        handler.removeCallbacks(leaseTask);
        activeSessionId = 0L;
        nextHeartbeatSeq = 0L;
        leaseMs = TouchpadProtocol.LEASE_MS_DEFAULT;
        leaseExpiresAt = 0L;
        if (enterCenter) {
            swipeTracker.resetCenterReturn();
        }
    }

    /**
     * Any earlier post is removed first, so at most one heartbeatTask is queued; nothing is posted
     * during disconnect, without a session or when not READY. A negative delay is clamped to 0.
     */
    private synchronized void scheduleHeartbeat(long delayMs) {
        handler.removeCallbacks(heartbeatTask);
        if (disconnecting || activeSessionId == 0L || !isReady()) {
            return;
        }
        handler.postDelayed(heartbeatTask, Math.max(0L, delayMs));
    }

    /**
     * Runs on the Handler and sends nothing while a request is open or the slot is held; those
     * paths re-arm the heartbeat when they finish. A ping already in flight only pushes the next
     * attempt one interval later.
     */
    private synchronized void sendHeartbeat() {
        if (disconnecting || activeSessionId == 0L || !isReady() || hasPendingRequest()
                || !pendingKinds.isIdle()) {
            return;
        }
        if (heartbeatPending) {
            scheduleHeartbeat(HEARTBEAT_INTERVAL_MS);
            return;
        }
        // The seq is taken before the increment: nextHeartbeatSeq 41 sends seq 41, leaves 42 for
        // the next ping, and the reply must echo 41.
        pendingHeartbeatSeq = nextHeartbeatSeq;
        // Long.MAX_VALUE is never sent because incrementing it would wrap to a negative seq; the
        // session is dropped and marked reverted instead, and the caller has to start a new one.
        if (nextHeartbeatSeq == Long.MAX_VALUE) {
            resetSession(false);
            swipeTracker.markReverted();
            publishSwipeState();
            listener.onError(new GamepadError(
                    GamepadErrorCode.HEARTBEAT_UNHEALTHY,
                    "Heartbeat sequence exhausted; start a new session"
            ));
            return;
        }
        nextHeartbeatSeq++;
        pingRetries = 0;
        heartbeatPending = true;
        // The slot was idle above, so this normally succeeds; on failure the flag is rolled back
        // so later heartbeats are not blocked behind it.
        if (!pendingKinds.tryAcquire(RequestSlot.RequestKind.HEARTBEAT)) {
            heartbeatPending = false;
            return;
        }
        sendPing(pendingHeartbeatSeq);
    }

    /**
     * Also used by the busy retry with the same seq. The ping timeout is armed only from the write
     * completion, so time spent in the write queue does not count against PING_TIMEOUT_MS.
     */
    private void sendPing(long seq) {
        try {
            enqueue(
                    codec.encode(TouchpadProtocol.buildPingRequest(activeSessionId, seq)),
                    () -> {
                        log("sTpPing sent: seq=" + seq);
                        handler.removeCallbacks(pingTimeoutTask);
                        handler.postDelayed(
                                pingTimeoutTask, PING_TIMEOUT_MS
                        );
                    },
                    this::onPingWriteFailure
            );
        } catch (IOException | RuntimeException exception) {
            // An encode failure ends the ping through onPingWriteFailure and is also reported to
            // the listener.
            GamepadError error = new GamepadError(
                    GamepadErrorCode.WRITE_FAILED, "Unable to encode sTpPing request"
            );
            onPingWriteFailure(error);
            listener.onError(error);
        }
    }

    /**
     * Also the path for an sTpPing reply that fails to decode. It ends the outstanding ping, feeds
     * step 2 to the tracker and re-arms the heartbeat one interval later, keeping the session id;
     * with no ping outstanding it does nothing.
     */
    private synchronized void onPingWriteFailure(GamepadError error) {
        if (!heartbeatPending) {
            return;
        }
        log("sTpPing write failure: seq=" + pendingHeartbeatSeq + ", code=" + error.getCode());
        heartbeatPending = false;
        handler.removeCallbacks(pingTimeoutTask);
        pendingKinds.release(RequestSlot.RequestKind.HEARTBEAT);
        long generation = swipeTracker.currentGeneration();
        if (swipeTracker.registerStep(generation, 2)) {
            publishSwipeState();
        }
        scheduleRetryAfterFailure();
    }

    /**
     * A successful reply must echo the active session id and the pending seq; a mismatch throws,
     * which onNotification turns into onPingWriteFailure. On a match the lease is renewed from
     * now, the tracker records the acknowledgement and the next ping follows HEARTBEAT_INTERVAL_MS
     * later.
     */
    private synchronized void onPingResponse(Map<String, Object> response) throws IOException {
        if (!pendingKinds.isCurrent(RequestSlot.RequestKind.HEARTBEAT)) {
            log("Ignoring stale sTpPing response");
            return;
        }
        TouchpadProtocol.ProtocolResponse parsed = TouchpadProtocol.parseResponse(response, "sTpPing");
        // A reply arriving after a timeout or failure already cleared heartbeatPending is dropped
        // here.
        if (!heartbeatPending) {
            return;
        }
        if (!parsed.isSuccess()) {
            onPingProtocolError(parsed.errorCode);
            return;
        }
        if (parsed.session.sessionId != activeSessionId || parsed.seq != pendingHeartbeatSeq) {
            throw new IOException("sTpPing response does not match the pending heartbeat");
        }
        handler.removeCallbacks(pingTimeoutTask);
        heartbeatPending = false;
        pingRetries = 0;
        pendingKinds.release(RequestSlot.RequestKind.HEARTBEAT);
        long now = SystemClock.elapsedRealtime();
        renewLease(now);
        log("sTpPing acknowledgement: seq=" + parsed.seq + ", mode="
                + parsed.session.mode);
        long generation = swipeTracker.currentGeneration();
        if (swipeTracker.acknowledge(generation, now)) {
            publishSwipeState();
        }
        scheduleRetryAfterFailure();
    }

    /**
     * A busy reply re-sends the same seq after RETRY_DELAY_MS up to MAX_BUSY_RETRY_COUNT times,
     * keeping heartbeatPending and the slot; the ping timeout removed above is re-armed by the
     * resend's write completion. Other codes end the ping: 4 drops the session and starts the
     * tracker degraded, 5 drops it and marks it reverted, and the rest feed step 2 while the
     * session stays.
     */
    private synchronized void onPingProtocolError(int errorCode) {
        handler.removeCallbacks(pingTimeoutTask);
        // pingRetries returns to 0 only when a new ping is sent or a reply succeeds, so the cap
        // applies to one seq.
        if (errorCode == 8 && pingRetries < MAX_BUSY_RETRY_COUNT) {
            pingRetries++;
            log("sTpPing firmware busy: retry=" + pingRetries + "/" + MAX_BUSY_RETRY_COUNT
                    + ", seq=" + pendingHeartbeatSeq);
            handler.postDelayed(() -> {
                sendPing(pendingHeartbeatSeq);
            }, RETRY_DELAY_MS);
            return;
        }
        heartbeatPending = false;
        pendingKinds.release(RequestSlot.RequestKind.HEARTBEAT);
        GamepadError error = TouchpadProtocol.toGamepadError(errorCode);
        log("sTpPing protocol failure: e=" + errorCode + ", seq=" + pendingHeartbeatSeq);
        if (errorCode == 4) {
            resetSession(false);
            swipeTracker.startDegraded();
            publishSwipeState();
        } else if (errorCode == 5) {
            resetSession(false);
            swipeTracker.markReverted();
            publishSwipeState();
        } else {
            long generation = swipeTracker.currentGeneration();
            if (swipeTracker.registerStep(generation, 2)) {
                publishSwipeState();
            }
        }
        listener.onError(error);
        // If the session survived, the next ping follows after RETRY_DELAY_MS for error 6 and
        // after HEARTBEAT_INTERVAL_MS otherwise. If the session is gone, queued requests get the
        // slot instead.
        if (activeSessionId != 0L) {
            scheduleHeartbeatDelayed(errorCode == 6 ? RETRY_DELAY_MS : HEARTBEAT_INTERVAL_MS);
        } else {
            scheduleNextRequest();
        }
    }

    /**
     * Same as scheduleHeartbeatIfIdle but with a caller-chosen delay.
     */
    private synchronized void scheduleHeartbeatDelayed(long delayMs) {
        scheduleNextRequest();
        if (pendingKinds.isIdle() && !hasPendingRequest()
                && activeSessionId != 0L && isReady()) {
            scheduleHeartbeat(delayMs);
        }
    }

    /**
     * Fires when no reply came within PING_TIMEOUT_MS of the ping being written. It frees the slot
     * so queued requests can run, feeds step 2 to the tracker, reports HEARTBEAT_UNHEALTHY and
     * keeps the session id, so the next ping still uses it.
     */
    private synchronized void onPingTimeout() {
        if (!heartbeatPending) {
            return;
        }
        log("sTpPing timeout: seq=" + pendingHeartbeatSeq);
        heartbeatPending = false;
        pendingKinds.release(RequestSlot.RequestKind.HEARTBEAT);
        long generation = swipeTracker.currentGeneration();
        if (swipeTracker.registerStep(generation, 2)) {
            publishSwipeState();
        }
        listener.onError(new GamepadError(
                GamepadErrorCode.HEARTBEAT_UNHEALTHY, "Timed out waiting for sTpPing response"
        ));
        scheduleRetryAfterFailure();
    }

    /**
     * Runs after successful acknowledgements as well as after failures; both wait a full
     * HEARTBEAT_INTERVAL_MS before the next ping.
     */
    private synchronized void scheduleRetryAfterFailure() {
        scheduleHeartbeatDelayed(HEARTBEAT_INTERVAL_MS);
    }

    /**
     * Example: now 10_000 and leaseMs 5_000 set the deadline to 15_000 and post leaseTask 5_001 ms
     * later, so when it runs the deadline has strictly passed. Each renewal removes the previous
     * post first.
     */
    private synchronized void renewLease(long now) {
        leaseExpiresAt = now + leaseMs;
        handler.removeCallbacks(leaseTask);
        handler.postDelayed(leaseTask, leaseMs + 1L);
    }

    /**
     * If the task runs before the deadline it re-posts itself for the remaining time plus 1 ms.
     * Past the deadline the tracker takes step 1, while the session id, sequence and heartbeat are
     * left running.
     */
    private synchronized void onLeaseExpired() {
        if (activeSessionId == 0L) {
            return;
        }
        long remaining = leaseExpiresAt - SystemClock.elapsedRealtime();
        if (remaining > 0L) {
            handler.postDelayed(leaseTask, remaining + 1L);
            return;
        }
        long generation = swipeTracker.currentGeneration();
        // 到达租约后只进入 DEGRADED，会话身份和序列号保持不变。
        if (swipeTracker.registerStep(generation, 1)) {
            publishSwipeState();
        }
        log("Heartbeat acknowledgement lease expired; keeping session DEGRADED until confirmed");
    }

    /**
     * Ends the mode exchange for encode or write failures, error replies other than a retried busy
     * one, decode failures and timeouts. A failed attempt to enter swipe without an existing
     * session puts the tracker back to idle, undoing beginActivation; with a session already
     * active the tracker is left as it is.
     */
    private synchronized void onModeFailure(GamepadError error) {
        cancelModeTimeout();
        CallbackRequest<GamepadInfo> request = modeRequest;
        TouchpadMode targetMode = pendingMode;
        log("sTpMode failed: target=" + targetMode
                + " sid=" + maskSessionId(pendingModeSid)
                + " elapsedMs=" + getModeElapsedMs()
                + " error=" + error);
        modeRequest = null;
        pendingMode = null;
        pendingModeSid = 0L;
        pendingModeStartMs = 0L;
        modeRetries = 0;
        pendingKinds.release(RequestSlot.RequestKind.MODE);
        if (targetMode == TouchpadMode.NETEASE_SWIPE && activeSessionId == 0L) {
            swipeTracker.resetToIdle();
            publishSwipeState();
        }
        if (request != null) {
            request.failWith(error);
        }

        // During disconnect a failed revert still closes the channel right away instead of waiting
        // for disconnectTask.
        if (disconnecting) {
            teardownChannel();
            return;
        }
        scheduleHeartbeatIfIdle();
    }

    /**
     * Reads the status from "e" and the info map from "d"; a nonzero status fails the request with
     * INVALID_RESPONSE, and a missing map throws so onNotification fails it through
     * onDecodeFailure. The parsed info keeps the locally confirmed touchpad mode when there is
     * one, then is cached, given to the caller and pushed to the listener.
     */
    private synchronized void onGamepadInfoResponse(Map<String, Object> response) throws IOException {
        if (!pendingKinds.isCurrent(RequestSlot.RequestKind.GAMEPAD_INFO)) {
            log("Ignoring stale gPadInfo response");
            return;
        }
        int errorCode = readStatusCode(response);
        if (errorCode != TouchpadProtocol.STATUS_OK) {
            onGamepadInfoFailure(new GamepadError(
                    GamepadErrorCode.INVALID_RESPONSE, "Gamepad returned protocol error: " + errorCode
            ));
            return;
        }
        Object data = response.get("d");
        if (!(data instanceof Map<?, ?>)) {
            throw new IOException("gPadInfo data is missing");
        }
        GamepadInfo info = GamepadInfoParser.parse(buildController(), (Map<?, ?>) data);
        // 保留本地已确认的 Touchpad 模式
        TouchpadMode currentMode = swipeTracker.snapshot().getConfirmedMode();
        if (currentMode != TouchpadMode.UNKNOWN) {
            info = GamepadInfoParser.withTouchpadMode(info, currentMode);
        }
        cachedInfo = info;
        log("gPadInfo success: gt=" + info.isGTController()
                + ", firmwareCount=" + info.getFirmwareVersions().size());
        CallbackRequest<GamepadInfo> request = gamepadInfoRequest;
        gamepadInfoRequest = null;
        cancelGPadInfoTimeout();
        pendingKinds.release(RequestSlot.RequestKind.GAMEPAD_INFO);
        if (request != null) {
            request.succeed(info);
        }
        listener.onGamepadInfo(info);
        scheduleHeartbeatIfIdle();
    }

    /**
     * Shared by encode, write, decode, protocol-error and timeout failures; it clears the request,
     * its timer and the slot before notifying, then lets queued work run.
     */
    private synchronized void onGamepadInfoFailure(GamepadError error) {
        log("gPadInfo failed: code=" + error.getCode() + ", message=" + error.getMessage());
        CallbackRequest<GamepadInfo> request = gamepadInfoRequest;
        gamepadInfoRequest = null;
        cancelGPadInfoTimeout();
        pendingKinds.release(RequestSlot.RequestKind.GAMEPAD_INFO);
        if (request != null) {
            request.failWith(error);
        }
        scheduleHeartbeatIfIdle();
    }

    /**
     * Busy replies are re-sent up to MAX_FIRMWARE_BUSY_RETRIES times with the slot kept; other
     * errors fail the request. A success updates session state through applyModeReply before the
     * caller learns the mode.
     */
    private synchronized void onTouchpadInfoResponse(Map<String, Object> response) throws IOException {
        if (!pendingKinds.isCurrent(RequestSlot.RequestKind.TOUCHPAD_INFO)) {
            log("Ignoring stale gTpInfo response");
            return;
        }
        TouchpadProtocol.ProtocolResponse parsed = TouchpadProtocol.parseResponse(response, "gTpInfo");
        CallbackRequest<TouchpadMode> request = touchpadInfoRequest;
        if (!parsed.isSuccess()) {
            if (parsed.errorCode == 8
                    && request != null
                    && !request.isCompleted()
                    && touchpadInfoRetries < MAX_FIRMWARE_BUSY_RETRIES) {
                touchpadInfoRetries++;
                log("gTpInfo firmware busy: retry=" + touchpadInfoRetries + "/"
                        + MAX_FIRMWARE_BUSY_RETRIES);
                // The retry keeps the TOUCHPAD_INFO slot, so no other request or ping can be sent
                // in between.
                handler.postDelayed(this::sendTouchpadInfoRequest, RETRY_DELAY_MS);
                return;
            }
            onTouchpadInfoFailure(TouchpadProtocol.toGamepadError(parsed.errorCode));
            return;
        }
        touchpadInfoRetries = 0;
        log("gTpInfo success: mode=" + parsed.session.mode
                + ", session=" + maskSessionId(parsed.session.sessionId));
        applyModeReply(parsed.session);
        touchpadInfoRequest = null;
        cancelGTpInfoTimeout();
        pendingKinds.release(RequestSlot.RequestKind.TOUCHPAD_INFO);
        if (request != null) {
            request.succeed(parsed.session.mode);
        }
        scheduleHeartbeatIfIdle();
    }

    /**
     * Ends the gTpInfo request and resets its retry count, so the next request starts with the
     * full busy budget.
     */
    private synchronized void onTouchpadInfoFailure(GamepadError error) {
        log("gTpInfo failed: code=" + error.getCode() + ", message=" + error.getMessage());
        CallbackRequest<TouchpadMode> request = touchpadInfoRequest;
        touchpadInfoRequest = null;
        touchpadInfoRetries = 0;
        cancelGTpInfoTimeout();
        pendingKinds.release(RequestSlot.RequestKind.TOUCHPAD_INFO);
        if (request != null) {
            request.failWith(error);
        }
        scheduleHeartbeatIfIdle();
    }

    /**
     * True while any caller request is open or the disconnect revert is running; the heartbeat
     * yields to all of these.
     */
    private synchronized boolean hasPendingRequest() {
        return disconnecting
                || (modeRequest != null && !modeRequest.isCompleted())
                || (gamepadInfoRequest != null && !gamepadInfoRequest.isCompleted())
                || (touchpadInfoRequest != null && !touchpadInfoRequest.isCompleted());
    }

    /**
     * Replaces any earlier gPadInfo timer with one posted timeoutMs + 1 ms out;
     * cancelGPadInfoTimeout removes it when the request completes or the channel goes down.
     */
    private void scheduleGPadInfoTimeout(long timeoutMs) {
        cancelGPadInfoTimeout();
        gPadInfoTimeoutTask = () -> {
            synchronized (this) {
                if (gamepadInfoRequest != null && gamepadInfoRequest.isCompleted()) {
                    onGamepadInfoFailure(new GamepadError(
                            GamepadErrorCode.REQUEST_TIMEOUT,
                            "Timed out waiting for gPadInfo response"
                    ));
                }
            }
        };
        handler.postDelayed(gPadInfoTimeoutTask, timeoutMs + 1L);
    }

    /**
     * Counterpart of scheduleGPadInfoTimeout for gTpInfo, removed through cancelGTpInfoTimeout.
     */
    private void scheduleGTpInfoTimeout(long timeoutMs) {
        cancelGTpInfoTimeout();
        gTpInfoTimeoutTask = () -> {
            synchronized (this) {
                if (touchpadInfoRequest != null && touchpadInfoRequest.isCompleted()) {
                    onTouchpadInfoFailure(new GamepadError(
                            GamepadErrorCode.REQUEST_TIMEOUT,
                            "Timed out waiting for gTpInfo response"
                    ));
                }
            }
        };
        handler.postDelayed(gTpInfoTimeoutTask, timeoutMs + 1L);
    }

    /**
     * Counterpart of scheduleGPadInfoTimeout for sTpMode, removed through cancelModeTimeout.
     */
    private void scheduleModeTimeout(long timeoutMs) {
        cancelModeTimeout();
        modeTimeoutTask = () -> {
            synchronized (this) {
                if (modeRequest != null && modeRequest.isCompleted()) {
                    onModeFailure(new GamepadError(
                            GamepadErrorCode.REQUEST_TIMEOUT, "Timed out waiting for sTpMode response"
                    ));
                }
            }
        };
        handler.postDelayed(modeTimeoutTask, timeoutMs + 1L);
    }

    /**
     * A missing or non-numeric "e" throws, which onNotification reports as INVALID_RESPONSE; a
     * numeric value is narrowed with intValue.
     */
    private static int readStatusCode(Map<String, Object> response) throws IOException {
        Object errorCode = response.get("e");
        if (!(errorCode instanceof Number)) {
            throw new IOException("Response error code is missing");
        }
        return ((Number) errorCode).intValue();
    }

    /**
     * Reconciles a gTpInfo reply with local state. CENTER_RETURN drops any session and marks it
     * reverted if one was active. Since pings carry activeSessionId, a swipe reply under another
     * id, or while none is held, resets the session and starts the tracker degraded. A matching id
     * adopts the reported lease and pings at once with delay 0.
     */
    private synchronized void applyModeReply(TouchpadProtocol.TouchpadSession session) {
        cachedInfo = GamepadInfoParser.withTouchpadMode(cachedInfo, session.mode);
        if (session.mode == TouchpadMode.CENTER_RETURN) {
            boolean teardown = activeSessionId != 0L;
            resetSession(false);
            if (teardown) {
                swipeTracker.markReverted();
            } else {
                swipeTracker.applyMode(TouchpadMode.CENTER_RETURN, false);
            }
            publishSwipeState();
            return;
        }
        if (activeSessionId == 0L || activeSessionId != session.sessionId) {
            resetSession(false);
            swipeTracker.startDegraded();
            publishSwipeState();
            return;
        }
        leaseMs = session.leaseMs;
        swipeTracker.applyMode(TouchpadMode.NETEASE_SWIPE, true);
        publishSwipeState();
        scheduleHeartbeat(0L);
    }

    /**
     * Masking with Long.MAX_VALUE clears the sign bit, so ids fall in 1 to 2^63 - 1; for example a
     * draw of -5 becomes 2^63 - 5. 0 is redrawn because it means no session.
     */
    private static long nextSessionId() {
        long value;
        do {
            value = RANDOM.nextLong() & Long.MAX_VALUE;
        } while (value == 0L);
        return value;
    }

    /**
     * Shows only the last four hex digits: 0x1a2b3c4d logs as ***3c4d, 0xab as ***ab, and 0 or a
     * negative value as none.
     */
    private static String maskSessionId(long sessionId) {
        if (sessionId <= 0L) return "none";
        String hex = Long.toHexString(sessionId);
        return "***" + hex.substring(Math.max(0, hex.length() - 4));
    }

    /**
     * Every caller holds the instance lock, so the listener's onSwipeStateChanged runs under it.
     */
    private void publishSwipeState() {
        SwipeSessionSnapshot snapshot = swipeTracker.snapshot();
        log("Swipe session state: state=" + snapshot.getState()
                + ", mode=" + snapshot.getConfirmedMode()
                + ", failures=" + snapshot.getConsecutiveHeartbeatFailures());
        listener.onSwipeStateChanged(buildController(), snapshot.getState());
    }

    private synchronized void cancelHeartbeatTask() {
        handler.removeCallbacks(heartbeatTask);
    }

    /**
     * Each cancel helper removes its stored task and nulls the field, so a second cancel does
     * nothing.
     */
    private void cancelConnectTimeout() {
        if (connectTimeoutTask != null) {
            handler.removeCallbacks(connectTimeoutTask);
        }
        connectTimeoutTask = null;
    }

    private void cancelGPadInfoTimeout() {
        if (gPadInfoTimeoutTask != null) {
            handler.removeCallbacks(gPadInfoTimeoutTask);
        }
        gPadInfoTimeoutTask = null;
    }

    private void cancelGTpInfoTimeout() {
        if (gTpInfoTimeoutTask != null) {
            handler.removeCallbacks(gTpInfoTimeoutTask);
        }
        gTpInfoTimeoutTask = null;
    }

    private void cancelModeTimeout() {
        if (modeTimeoutTask != null) {
            handler.removeCallbacks(modeTimeoutTask);
        }
        modeTimeoutTask = null;
    }

    /**
     * Each line carries the masked device id and is written only when logging is enabled in the
     * config.
     */
    private void log(String message) {
        if (config.isLogEnabled()) {
            Log.d(LOG_TAG, "device=" + maskDeviceId(deviceId) + " " + message);
        }
    }

    /**
     * Keeps the last four characters: gamepad-0042 logs as ***0042, and a value shorter than four
     * is kept whole after the stars.
     */
    private static String maskDeviceId(String value) {
        if (value == null || value.isEmpty()) {
            return "none";
        }
        return "***" + value.substring(Math.max(0, value.length() - 4));
    }

    /**
     * Each callback first checks that the BluetoothGatt is the current one, so events from an
     * earlier, closed handle are ignored; most also ignore events once the phase is CLOSED.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            if (bluetoothGatt != gatt || phase == ConnectionPhase.CLOSED) {
                return;
            }
            log("GATT state callback: status=" + status + ", newState=" + newState);
            // A failure status with any state other than DISCONNECTED counts as a connect failure;
            // a DISCONNECTED report, whatever its status, goes to onUnexpectedDisconnect.
            if (status != BluetoothGatt.GATT_SUCCESS && newState != BluetoothProfile.STATE_DISCONNECTED) {
                onConnectFailure(GamepadErrorCode.GATT_ERROR, "GATT connection failed: " + status);
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED
                    && status == BluetoothGatt.GATT_SUCCESS) {
                log("GATT connected; discovering services");
                if (!bluetoothGatt.discoverServices()) {
                    onConnectFailure(
                            GamepadErrorCode.GATT_ERROR, "Unable to start service discovery"
                    );
                }
                return;
            }
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                onUnexpectedDisconnect(status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            if (bluetoothGatt != gatt || phase == ConnectionPhase.CLOSED) {
                return;
            }
            log("GATT services discovered: status=" + status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                onConnectFailure(
                        GamepadErrorCode.GATT_ERROR,
                        "GATT service discovery failed: " + status
                );
                return;
            }
            // Both characteristics must be present; a missing service or characteristic fails the
            // connect with PRIVATE_SERVICE_NOT_FOUND.
            BluetoothGattService privateService = bluetoothGatt.getService(GAMEPAD_SERVICE_UUID);
            BluetoothGattCharacteristic notifyCharacteristic = privateService == null
                    ? null : privateService.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID);
            writeCharacteristic = privateService == null
                    ? null : privateService.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
            if (notifyCharacteristic == null || writeCharacteristic == null) {
                log("Private GATT profile incomplete: service=" + (privateService != null)
                        + ", notify=" + (notifyCharacteristic != null)
                        + ", write=" + (writeCharacteristic != null));
                onConnectFailure(
                        GamepadErrorCode.PRIVATE_SERVICE_NOT_FOUND,
                        "Required gamepad GATT service was not found"
                );
                return;
            }
            // Local registration routes notifications to this callback; the CCCD write below asks
            // the gamepad to send them, and the connection continues in onDescriptorWrite.
            if (!bluetoothGatt.setCharacteristicNotification(notifyCharacteristic, true)) {
                onConnectFailure(
                        GamepadErrorCode.NOTIFICATION_ENABLE_FAILED,
                        "Unable to enable local notifications"
                );
                return;
            }
            BluetoothGattDescriptor cccd = notifyCharacteristic.getDescriptor(CCCD_UUID);
            if (cccd == null || !enableNotifications(bluetoothGatt, cccd)) {
                onConnectFailure(
                        GamepadErrorCode.NOTIFICATION_ENABLE_FAILED,
                        "Unable to enable gamepad notifications"
                );
            }
        }

        @Override
        public void onDescriptorWrite(
                BluetoothGatt bluetoothGatt,
                BluetoothGattDescriptor descriptor,
                int status
        ) {
            if (bluetoothGatt != gatt || phase == ConnectionPhase.CLOSED
                    || !CCCD_UUID.equals(descriptor.getUuid())) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                onConnectFailure(
                        GamepadErrorCode.NOTIFICATION_ENABLE_FAILED,
                        "CCCD write failed: " + status
                );
                return;
            }
            log("GATT notification channel enabled");
            notificationsReady = true;
            mtuPending = true;
            // The fallback is posted before requestMtu so readiness cannot hang if onMtuChanged
            // never arrives; whichever runs first wins through readyFlag.
            handler.postDelayed(channelReadyTask, CHANNEL_READY_TIMEOUT_MS);
            // If the MTU request cannot be started, the channel is declared ready immediately.
            if (!bluetoothGatt.requestMtu(MAX_MTU_REQUEST)) {
                mtuPending = false;
                onChannelReady();
            }
        }

        // Older overload that reads the value from the characteristic; the newer one below
        // receives it as an argument, and both end in onNotification.
        @Override
        public void onCharacteristicChanged(
                BluetoothGatt bluetoothGatt,
                BluetoothGattCharacteristic characteristic
        ) {
            onNotification(bluetoothGatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(
                BluetoothGatt bluetoothGatt,
                BluetoothGattCharacteristic characteristic,
                byte[] value
        ) {
            onNotification(bluetoothGatt, characteristic, value);
        }

        @Override
        public void onCharacteristicWrite(
                BluetoothGatt bluetoothGatt,
                BluetoothGattCharacteristic characteristic,
                int status
        ) {
            // Only completions for the write characteristic advance the queue; a failure status
            // fails the queued writes and is then handled like a disconnect.
            if (bluetoothGatt != gatt || !WRITE_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                onWriteFailure(
                        new GamepadError(
                                GamepadErrorCode.WRITE_FAILED,
                                "GATT characteristic write failed: " + status
                        ),
                        status
                );
                return;
            }
            // Success sends the next frame, or finishes the current write and starts the next one.
            drainWriteQueue();
        }

        @Override
        public void onMtuChanged(BluetoothGatt bluetoothGatt, int mtu, int status) {
            if (bluetoothGatt != gatt || phase == ConnectionPhase.CLOSED) {
                return;
            }
            log("MTU callback: " + mtu + ", status=" + status);
            // An MTU callback with no exchange outstanding, such as one arriving after
            // channelReadyTask already fired, is ignored.
            if (!notificationsReady || !mtuPending) {
                log("Ignoring MTU callback before notification channel is ready");
                return;
            }
            mtuPending = false;
            onChannelReady();
        }
    };

    /**
     * Fallback after CHANNEL_READY_TIMEOUT_MS that declares the channel ready without an MTU
     * callback, provided the CCCD write succeeded.
     */
    private final Runnable channelReadyTask = () -> {
        if (!notificationsReady) {
            return;
        }
        mtuPending = false;
        onChannelReady();
    };

    /**
     * Chunks go to codec.reassemble, which yields null until a whole frame is available. The frame
     * is decoded to a map and dispatched on its "c" string; unknown commands are logged and
     * dropped. Any decode or handler exception fails the named request through onDecodeFailure and
     * is also reported to the listener as INVALID_RESPONSE.
     */
    private void onNotification(
            BluetoothGatt bluetoothGatt,
            BluetoothGattCharacteristic characteristic,
            byte[] value
    ) {
        if (bluetoothGatt != gatt || value == null || value.length == 0
                || !NOTIFY_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
            return;
        }

        byte[] frame = codec.reassemble(value, deviceId);
        if (frame == null) {
            return;
        }

        // Declared outside the try so the catch can tell which request the bad reply belonged to.
        String command = null;
        try {
            Map<String, Object> response = codec.decode(frame);
            Object responseCommand = response.get("c");
            if (!(responseCommand instanceof String)) {
                throw new IOException("Response command is missing");
            }
            command = (String) responseCommand;
            log("Protocol response received: command=" + command);
            if ("gPadInfo".equals(command)) {
                onGamepadInfoResponse(response);
            } else if ("gTpInfo".equals(command)) {
                onTouchpadInfoResponse(response);
            } else if ("sTpMode".equals(command)) {
                onModeResponse(response);
            } else if ("sTpPing".equals(command)) {
                onPingResponse(response);
            } else {
                log("Protocol response ignored: unsupported command=" + command);
            }
        } catch (IOException | RuntimeException exception) {
            log("Protocol response invalid: command="
                    + (command == null ? "unknown" : command)
                    + ", reason=" + describeError(exception));
            onDecodeFailure(command, exception);
            listener.onError(new GamepadError(
                    GamepadErrorCode.INVALID_RESPONSE,
                    "Unable to decode gamepad response: " + describeError(exception)
            ));
        }
    }

    /**
     * Routes a decode failure to the request named by "c" through its usual failure handler, which
     * also frees the request slot. A missing or unknown command only reaches the listener.
     */
    private void onDecodeFailure(String command, Throwable exception) {
        log("Protocol decode failure: command="
                + (command == null ? "unknown" : command)
                + ", reason=" + describeError(exception));
        // 根据已解析出的 Command 类型失败对应的请求，避免请求超时
        GamepadError error = new GamepadError(
                GamepadErrorCode.INVALID_RESPONSE,
                "Unable to decode " + (command == null ? "protocol" : command)
                        + " response: " + describeError(exception)
        );
        if ("gPadInfo".equals(command)) {
            onGamepadInfoFailure(error);
        } else if ("gTpInfo".equals(command)) {
            onTouchpadInfoFailure(error);
        } else if ("sTpMode".equals(command)) {
            onModeFailure(error);
        } else if ("sTpPing".equals(command)) {
            onPingWriteFailure(error);
        }
    }

    /**
     * readyFlag lets this run once per connect; it switches to READY, stops the connect timer,
     * completes the connect request and announces CONNECTED. If connect kept a session id, the
     * gamepad is then asked whether it still holds it.
     */
    private void onChannelReady() {
        if (phase == ConnectionPhase.CLOSED || !readyFlag.compareAndSet(false, true)) {
            return;
        }
        handler.removeCallbacks(channelReadyTask);
        phase = ConnectionPhase.READY;
        cancelConnectTimeout();
        GamepadController controller = buildController();
        CallbackRequest<GamepadController> request = connectRequest;
        if (request != null) {
            request.succeed(controller);
        }
        listener.onConnectionStateChanged(controller, ConnectionState.CONNECTED);
        log("Private GATT channel ready");
        synchronized (this) {
            if (activeSessionId != 0L) {
                recheckTouchpadMode();
            }
        }
    }

    /**
     * Returns an already completed success when READY and a failure while a connect is running.
     * Otherwise the swipe session survives only if an id exists and its lease is still running:
     * leaseExpiresAt 20_000 at now 18_500 keeps it, at now 21_000 it is reset. The timeout is
     * posted, per-connection flags are cleared and connectGatt starts over LE without
     * auto-connect.
     */
    public GamepadRequest connect(
            long timeoutMs,
            GamepadCallback<GamepadController> callback
    ) {
        if (isReady()) {
            log("connect reused ready GATT channel");
            CallbackRequest<GamepadController> request = new CallbackRequest<>(
                    handler, callback, 0L, GamepadErrorCode.CONNECT_TIMEOUT, ""
            );
            request.succeed(buildController());
            return request;
        }
        if (phase == ConnectionPhase.CONNECTING && connectRequest != null) {
            log("connect rejected: request already running");
            CallbackRequest<GamepadController> request = new CallbackRequest<>(
                    handler, callback, 0L, GamepadErrorCode.UNKNOWN, ""
            );
            request.fail(GamepadErrorCode.GATT_ERROR, "A connection request is already running");
            return request;
        }

        boolean hasSession;
        synchronized (this) {
            hasSession = activeSessionId != 0L
                    && leaseExpiresAt > SystemClock.elapsedRealtime();
            if (!hasSession) {
                resetSession(false);
            }
            // The tracker is told whether the session was kept before the new link exists.
            swipeTracker.endSession(hasSession);
        }

        connectRequest = new CallbackRequest<>(
                handler, callback, timeoutMs, GamepadErrorCode.CONNECT_TIMEOUT,
                "Timed out while opening the gamepad GATT channel"
        );
        // Posted timeoutMs + 1 ms out and removed by onChannelReady and by the failure and close
        // paths through cancelConnectTimeout.
        connectTimeoutTask = () -> {
            CallbackRequest<GamepadController> request = connectRequest;
            if (phase == ConnectionPhase.CONNECTING && request != null && request.isCompleted()) {
                onConnectFailure(
                        GamepadErrorCode.CONNECT_TIMEOUT,
                        "Timed out while opening the gamepad GATT channel"
                );
            }
        };
        handler.postDelayed(connectTimeoutTask, timeoutMs + 1L);
        phase = ConnectionPhase.CONNECTING;
        readyFlag.set(false);
        notificationsReady = false;
        mtuPending = false;
        log("connectGatt start: timeoutMs=" + timeoutMs
                + ", preserveSession=" + hasSession);
        listener.onConnectionStateChanged(buildController(), ConnectionState.CONNECTING);
        try {
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            // A null handle counts as a connect failure, which returns the phase to IDLE and fails
            // connectRequest.
            if (gatt == null) {
                onConnectFailure(GamepadErrorCode.GATT_ERROR, "connectGatt returned null");
            }
        } catch (SecurityException exception) {
            onConnectFailure(
                    GamepadErrorCode.PERMISSION_DENIED, "Bluetooth permission was revoked"
            );
        } catch (RuntimeException exception) {
            onConnectFailure(GamepadErrorCode.GATT_ERROR, "Unable to open GATT channel");
        }
        return connectRequest;
    }

    /**
     * Keeps a session id only while its lease runs, marking it expired in the tracker so a later
     * connect still sees the id; otherwise it clears it. Then it resets the ready flags and
     * timers, fails the connect request, reports the error, closes the GATT handle and announces
     * DISCONNECTED.
     */
    private void onConnectFailure(GamepadErrorCode code, String message) {
        log("Connection failed: code=" + code + ", message=" + message);
        phase = ConnectionPhase.IDLE;
        synchronized (this) {
            boolean hasSession = activeSessionId != 0L
                    && leaseExpiresAt > SystemClock.elapsedRealtime();
            if (hasSession) {
                swipeTracker.expire();
            } else {
                resetSession(false);
                swipeTracker.clearSession();
            }
        }
        readyFlag.set(false);
        notificationsReady = false;
        mtuPending = false;
        handler.removeCallbacks(channelReadyTask);
        cancelConnectTimeout();
        CallbackRequest<GamepadController> request = connectRequest;
        if (request != null) {
            request.fail(code, message);
        }
        listener.onError(new GamepadError(code, message));
        BluetoothGatt current = gatt;
        gatt = null;
        if (current != null) {
            try {
                current.close();
            } catch (SecurityException ignored) {
            }
        }
        listener.onConnectionStateChanged(buildController(), ConnectionState.DISCONNECTED);
    }

    /**
     * Handles link drops and failed writes. Pings stop at once and the session survives only while
     * its lease runs. Open requests fail with GATT_ERROR when the drop came during CONNECTING and
     * DEVICE_NOT_CONNECTED otherwise, and failPendingRequests also clears the slot and the write
     * queue.
     */
    private void onUnexpectedDisconnect(int status) {
        if (phase == ConnectionPhase.CLOSED) {
            return;
        }
        ConnectionPhase previous = phase;
        log("Unexpected GATT disconnect: status=" + status + ", previous=" + previous);
        phase = ConnectionPhase.IDLE;
        synchronized (this) {
            resetHeartbeat();
            boolean hasSession = activeSessionId != 0L
                    && leaseExpiresAt > SystemClock.elapsedRealtime();
            if (hasSession) {
                swipeTracker.expire();
            } else {
                resetSession(false);
                swipeTracker.markReverted();
            }
            publishSwipeState();
        }
        readyFlag.set(false);
        notificationsReady = false;
        mtuPending = false;
        handler.removeCallbacks(channelReadyTask);
        cancelConnectTimeout();
        BluetoothGatt current = gatt;
        gatt = null;
        if (current != null) {
            try {
                current.close();
            } catch (SecurityException ignored) {
            }
        }
        GamepadErrorCode code = previous == ConnectionPhase.CONNECTING
                ? GamepadErrorCode.GATT_ERROR : GamepadErrorCode.DEVICE_NOT_CONNECTED;
        failPendingRequests(code, "Gamepad GATT disconnected (status=" + status + ")");
        listener.onConnectionStateChanged(buildController(), ConnectionState.DISCONNECTED);
    }

    /**
     * Stops the ping cycle but leaves activeSessionId and nextHeartbeatSeq alone, so a kept
     * session continues its sequence after reconnecting.
     */
    private synchronized void resetHeartbeat() {
        handler.removeCallbacks(heartbeatTask);
        handler.removeCallbacks(pingTimeoutTask);
        heartbeatPending = false;
        pendingHeartbeatSeq = 0L;
        pingRetries = 0;
    }

    /**
     * Close path for disconnect, the revert's outcome and disconnectTask. It sets CLOSED so GATT
     * callbacks ignore later events, drops the session, resets the tracker to center return, fails
     * open requests and queued writes, then disconnects and closes GATT and announces
     * DISCONNECTED.
     */
    private void teardownChannel() {
        log("GATT channel closing");
        // Removes the 2 s fallback so it does not run teardown a second time after the revert has
        // finished.
        handler.removeCallbacks(disconnectTask);
        phase = ConnectionPhase.CLOSED;
        synchronized (this) {
            disconnecting = false;
            resetSession(true);
            swipeTracker.resetCenterReturn();
        }
        readyFlag.set(false);
        notificationsReady = false;
        mtuPending = false;
        handler.removeCallbacks(channelReadyTask);
        cancelConnectTimeout();
        cancelGPadInfoTimeout();
        cancelGTpInfoTimeout();
        cancelModeTimeout();
        failPendingRequests(GamepadErrorCode.DEVICE_NOT_CONNECTED, "Gamepad disconnected");
        synchronized (outgoingFrames) {
            outgoingFrames.clear();
            pendingWrites.clear();
            writeCompletion = null;
            writeErrorCallback = null;
        }
        BluetoothGatt current = gatt;
        gatt = null;
        if (current != null) {
            try {
                current.disconnect();
            } catch (SecurityException ignored) {
                // Local close below is the authoritative cleanup.
            }
            current.close();
        }
        listener.onConnectionStateChanged(buildController(), ConnectionState.DISCONNECTED);
    }

    /**
     * Fails every open request field with one code and message, stops their timers and the ping
     * timer, and clears the slot so nothing is left holding it.
     */
    private void failPendingRequests(GamepadErrorCode code, String message) {
        log("Fail pending requests: code=" + code + ", message=" + message);
        if (connectRequest != null) {
            connectRequest.fail(code, message);
        }
        if (gamepadInfoRequest != null) {
            gamepadInfoRequest.fail(code, message);
        }
        if (touchpadInfoRequest != null) {
            touchpadInfoRequest.fail(code, message);
        }
        if (modeRequest != null) {
            modeRequest.fail(code, message);
        }
        cancelGPadInfoTimeout();
        cancelGTpInfoTimeout();
        cancelModeTimeout();
        handler.removeCallbacks(pingTimeoutTask);
        heartbeatPending = false;
        pendingKinds.clear();
        failQueuedWrites(new GamepadError(code, message));
    }

    /**
     * Empties the current and queued writes under the queue lock, then calls their error callbacks
     * outside it; those callbacks take the instance lock, and elsewhere that lock is taken first
     * and the queue lock second. The listener is told only if some write was actually queued.
     */
    private void failQueuedWrites(GamepadError error) {
        ArrayList<ErrorCallback> callbacks = new ArrayList<>();
        boolean hadQueuedWrite;
        ErrorCallback completionCallback;
        synchronized (outgoingFrames) {
            hadQueuedWrite = !outgoingFrames.isEmpty()
                    || writeCompletion != null
                    || writeErrorCallback != null
                    || !pendingWrites.isEmpty();
            outgoingFrames.clear();
            completionCallback = writeErrorCallback;
            writeCompletion = null;
            writeErrorCallback = null;
            PendingWrite pending;
            while ((pending = pendingWrites.poll()) != null) {
                callbacks.add(pending.errorCallback);
            }
        }
        if (completionCallback != null) {
            completionCallback.onError(error);
        }
        for (ErrorCallback callback : callbacks) {
            if (callback != null) {
                callback.onError(error);
            }
        }
        if (hadQueuedWrite) {
            listener.onError(error);
        }
    }

    /**
     * Failure hook for one queued write; the request handlers pass their failure methods here.
     */
    private interface ErrorCallback {
        void onError(GamepadError error);
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank, so a bare
     * NullPointerException is described as NullPointerException.
     */
    private static String describeError(Throwable error) {
        String message = error.getMessage();
        return message == null || message.trim().isEmpty() ? error.getClass().getSimpleName() : message;
    }

    /**
     * Sending starts at once only when no write is active, meaning outgoingFrames is empty and
     * writeCompletion is null; otherwise the write waits in pendingWrites. Draining runs outside
     * the lock because it calls into GATT and may run callbacks.
     */
    private void enqueue(List<byte[]> frames, Runnable onWritten, ErrorCallback errorCallback) {
        boolean shouldDrain;
        synchronized (outgoingFrames) {
            PendingWrite write = new PendingWrite(frames, onWritten, errorCallback);
            shouldDrain = outgoingFrames.isEmpty() && writeCompletion == null;
            if (shouldDrain) {
                loadPendingWrite(write);
            } else {
                pendingWrites.add(write);
            }
        }
        if (shouldDrain) {
            drainWriteQueue();
        }
    }

    /**
     * Caller must hold the outgoingFrames lock.
     */
    private void loadPendingWrite(PendingWrite write) {
        outgoingFrames.addAll(write.frames);
        writeCompletion = write.onWritten;
        writeErrorCallback = write.errorCallback;
    }

    /**
     * Sends one frame per call; the next call comes from onCharacteristicWrite. When the current
     * write has no frames left, its completion runs outside the lock and the next pending write,
     * if any, is loaded and started by a recursive call. Example: a two-frame write followed by
     * one queued write takes three GATT writes, and the first completion runs after the write
     * callback of the second frame.
     */
    private void drainWriteQueue() {
        byte[] frame;
        boolean loadedNextWrite = false;
        Runnable completedWrite = null;
        synchronized (outgoingFrames) {
            frame = outgoingFrames.poll();
            if (frame == null) {
                completedWrite = writeCompletion;
                writeCompletion = null;
                writeErrorCallback = null;
                PendingWrite pending = pendingWrites.poll();
                if (pending != null) {
                    loadPendingWrite(pending);
                    loadedNextWrite = true;
                }
            }
        }
        if (frame == null) {
            if (completedWrite != null) {
                completedWrite.run();
            }
            if (loadedNextWrite) {
                drainWriteQueue();
            }
            return;
        }
        BluetoothGatt currentGatt = gatt;
        BluetoothGattCharacteristic characteristic = writeCharacteristic;
        // A write attempted after the link dropped or before READY fails all queued writes instead
        // of waiting.
        if (currentGatt == null || characteristic == null || !isReady()) {
            failQueuedWrites(
                    new GamepadError(
                            GamepadErrorCode.DEVICE_NOT_CONNECTED,
                            "Gamepad GATT channel is not ready"
                    )
            );
            return;
        }
        try {
            int writeType = selectWriteType(characteristic);
            if (writeType == -1) {
                onWriteFailure(
                        new GamepadError(
                                GamepadErrorCode.WRITE_FAILED,
                                "Gamepad characteristic does not expose a writable property"
                        ),
                        BluetoothGatt.GATT_FAILURE
                );
                return;
            }
            log("Writing private characteristic: properties=0x"
                    + Integer.toHexString(characteristic.getProperties())
                    + ", writeType=" + writeType);
            boolean accepted;
            // API 33 passes the value and write type with the call and returns a status code;
            // older releases set both on the characteristic and return a boolean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                accepted = currentGatt.writeCharacteristic(characteristic, frame, writeType)
                        == BluetoothGatt.GATT_SUCCESS;
            } else {
                characteristic.setWriteType(writeType);
                characteristic.setValue(frame);
                accepted = currentGatt.writeCharacteristic(characteristic);
            }
            // A write refused before it starts fails the queue and is handled like a disconnect
            // through onWriteFailure.
            if (!accepted) {
                onWriteFailure(
                        new GamepadError(
                                GamepadErrorCode.WRITE_FAILED,
                                "Unable to start GATT characteristic write"
                        ),
                        BluetoothGatt.GATT_FAILURE
                );
            }
        } catch (SecurityException exception) {
            onWriteFailure(
                    new GamepadError(GamepadErrorCode.PERMISSION_DENIED, "Bluetooth permission was revoked"),
                    BluetoothGatt.GATT_FAILURE
            );
        } catch (RuntimeException exception) {
            onWriteFailure(
                    new GamepadError(
                            GamepadErrorCode.WRITE_FAILED,
                            "Bluetooth transport rejected the GATT write: "
                                    + describeError(exception)
                    ),
                    BluetoothGatt.GATT_FAILURE
            );
        }
    }

    /**
     * Prefers write without response when the characteristic offers both; -1 means it has neither
     * write property.
     */
    private int selectWriteType(BluetoothGattCharacteristic characteristic) {
        int properties = characteristic.getProperties();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            return BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
            return BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        }
        return -1;
    }

    /**
     * Queued writes fail first, then onUnexpectedDisconnect closes GATT and fails open requests,
     * unless the phase is already CLOSED.
     */
    private void onWriteFailure(GamepadError error, int status) {
        log("GATT write failure: status=" + status + ", code=" + error.getCode());
        failQueuedWrites(error);
        if (phase != ConnectionPhase.CLOSED) {
            onUnexpectedDisconnect(status);
        }
    }

    /**
     * IDLE before connect or after a failure, CONNECTING until the channel is ready, READY for
     * traffic, and CLOSED after teardownChannel, in which most GATT callbacks ignore events.
     */
    private enum ConnectionPhase {
        IDLE, CONNECTING, READY, CLOSED
    }

    /**
     * One encoded request: its frames are sent in order, onWritten runs after the last one, and
     * errorCallback runs if the queue is failed first.
     */
    private static final class PendingWrite {
        final List<byte[]> frames;
        final Runnable onWritten;
        final ErrorCallback errorCallback;

        PendingWrite(List<byte[]> frames, Runnable onWritten, ErrorCallback errorCallback) {
            this.frames = frames;
            this.onWritten = onWritten;
            this.errorCallback = errorCallback;
        }
    }

    /**
     * Receives session events from GATT callbacks, the Handler and caller threads;
     * onSwipeStateChanged in particular is called while the session's instance lock is held.
     */
    public interface SessionListener {
        void onConnectionStateChanged(GamepadController controller, ConnectionState state);

        void onGamepadInfo(GamepadInfo info);

        void onSwipeStateChanged(GamepadController controller, SwipeSessionState state);

        void onError(GamepadError error);
    }
}
