/*
 * Drives TranssionGamepad only through MainActivity.extendFuncCall, with StandInGamepad paired on
 * the application before the activity is built. Each command is a JSON object carrying methodId,
 * op, a rising requestId and any extra fields. Replies and events come back as
 * NativeOnExtendFuncCall lines in the EngineLog, which sent parses and splits by methodId: replies
 * are found by requestId, and events by name. Timing is driven by the paused main looper, so a
 * test can send several commands before any finishes and see which replies arrive at once and
 * which only after idling.
 */
package com.netease.messiah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.netease.messiah.host.Host;
import com.netease.messiah.host.StandInGamepad;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The gamepad bridge through the activity's bridge method, against the stand-in controller. */
@RunWith(RobolectricTestRunner.class)
public class TranssionGamepadTest {
    /**
     * Engine lines for bridge traffic start with this text and end with a closing parenthesis.
     */
    private static final String CALL = "MainActivity.NativeOnExtendFuncCall(";

    @Rule
    public final EngineLog engine = new EngineLog();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private StandInGamepad pad;
    private String deviceId;
    private int requestId;

    @Before
    public void setUp() {
        // Pairing happens before the activity is built, so the controller is already paired when
        // the bridge is created.
        pad = StandInGamepad.pair(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.setup().get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** Sends one bridge command without letting the main looper run; answers its requestId. */
    private int send(String op, String fields) {
        // fields is appended as raw text, so callers pass it either empty or starting with a
        // comma.
        activity.extendFuncCall("{\"methodId\":\"native_TranssionGamepad\",\"op\":\"" + op
                + "\",\"requestId\":" + (++requestId) + fields + "}");
        return requestId;
    }

    /** Sends one command, lets the looper run, and answers its reply. */
    private JSONObject call(String op, String fields) throws Exception {
        int id = send(op, fields);
        // One second of idling lets the command's posted steps and its reply run.
        idle(Duration.ofSeconds(1));
        return reply(id);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private List<JSONObject> sent(String methodId) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String line : engine.matching(CALL)) {
            // Cuts CALL from the front and the final ')' from the end, leaving the JSON argument.
            JSONObject json = new JSONObject(line.substring(CALL.length(), line.length() - 1));
            if (methodId.equals(json.optString("methodId"))) {
                found.add(json);
            }
        }
        return found;
    }

    private JSONObject reply(int id) throws Exception {
        JSONObject reply = null;
        for (JSONObject json : sent(TranssionGamepad.METHOD)) {
            if (json.optInt("requestId") == id) {
                // A second reply for the same requestId fails the test, so reply also checks that
                // each request is answered exactly once.
                assertEquals("one reply for request " + id, null, reply);
                reply = json;
            }
        }
        assertNotNull("reply to request " + id, reply);
        return reply;
    }

    private List<JSONObject> events(String event) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject json : sent(TranssionGamepad.EVENT_METHOD)) {
            if (event.equals(json.getString("event"))) {
                found.add(json.getJSONObject("data"));
            }
        }
        return found;
    }

    private static String error(JSONObject reply) throws Exception {
        assertFalse(reply.getBoolean("ok"));
        return reply.getJSONObject("error").getString("code");
    }

    private String device() {
        return ",\"deviceId\":\"" + deviceId + "\"";
    }

    private JSONObject connectStandIn() throws Exception {
        assertEquals("0.2.0-alpha05", call("initialize", "").getJSONObject("data").getString("sdkVersion"));
        // listPaired needs BLUETOOTH_CONNECT; without it the bridge answers PERMISSION_DENIED, as
        // a later test shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        JSONObject controllers = call("listPaired", "").getJSONObject("data");
        assertEquals(1, controllers.getJSONArray("controllers").length());
        JSONObject listed = controllers.getJSONArray("controllers").getJSONObject(0);
        assertEquals(StandInGamepad.NAME, listed.getString("displayName"));
        // The deviceId is kept for the device() fields that later commands send.
        deviceId = listed.getString("deviceId");
        return call("connect", device());
    }

    @Test
    public void connectsTheStandInAndReadsItsInfo() throws Exception {
        JSONObject connected = connectStandIn();
        assertTrue(connected.getBoolean("ok"));
        assertTrue(connected.getJSONObject("data").getBoolean("connected"));
        List<String> states = new ArrayList<>();
        for (JSONObject event : events("connectionStateChanged")) {
            states.add(event.getString("state"));
        }
        // Connecting reports CONNECTING and then CONNECTED as connectionStateChanged events;
        // disconnect later adds a third event, DISCONNECTED.
        assertEquals(List.of("CONNECTING", "CONNECTED"), states);

        JSONObject info = call("getInfo", device()).getJSONObject("data");
        JSONObject primary = info.getJSONObject("primaryFirmware");
        assertEquals("GTM", primary.getString("componentName"));
        assertEquals("1.2.3", primary.getString("versionName"));
        assertEquals(80, info.getJSONObject("leftHandle").getInt("batteryLevel"));
        assertFalse(info.getJSONObject("leftHandle").getBoolean("charging"));
        assertTrue(info.getJSONObject("rightHandle").getBoolean("charging"));
        // Reading the info also publishes one controllerInfoChanged event.
        assertEquals(1, events("controllerInfoChanged").size());

        assertTrue(call("isSwipeSupported", device()).getJSONObject("data").getBoolean("supported"));
        assertEquals("CENTER_RETURN", call("getMode", "").getJSONObject("data").getString("mode"));

        JSONObject detected = call("detectController", "").getJSONObject("data");
        assertTrue(detected.getBoolean("isGTController"));
        assertEquals("CENTER_RETURN", detected.getString("mode"));

        assertTrue(call("disconnect", device()).getBoolean("ok"));
        assertEquals("DISCONNECTED", events("connectionStateChanged").get(2).getString("state"));
    }

    @Test
    public void swipeModeStaysActiveOnHeartbeatsUntilSwitchedBack() throws Exception {
        connectStandIn();
        JSONObject swipe = call("switchMode", ",\"targetMode\":\"NETEASE_SWIPE\"").getJSONObject("data");
        assertEquals("ACTIVE", swipe.getJSONObject("session").getString("state"));
        assertEquals("NETEASE_SWIPE", swipe.getJSONObject("info").getString("touchpadMode"));
        List<JSONObject> changes = events("swipeSessionStateChanged");
        assertEquals("ACTIVE", changes.get(changes.size() - 1).getString("state"));

        // Twenty seconds of idling lets the session send heartbeats. A controller sequence number
        // of at least 5 and no failed heartbeats show the session staying ACTIVE.
        idle(Duration.ofSeconds(20));
        assertTrue(pad.lastSeq >= 5);
        JSONObject session = call("getSession", "").getJSONObject("data");
        assertEquals("ACTIVE", session.getString("state"));
        assertEquals(0, session.getInt("consecutiveHeartbeatFailures"));

        JSONObject back = call("switchMode", ",\"targetMode\":\"CENTER_RETURN\"").getJSONObject("data");
        assertEquals("INACTIVE", back.getJSONObject("session").getString("state"));
        // Switching back to CENTER_RETURN ends the session, returning the controller's touchpad
        // mode and session id to 0.
        assertEquals(0, pad.touchpadMode);
        assertEquals(0L, pad.sessionId);
    }

    @Test
    public void disconnectingDuringASwipeSessionRestoresCenterReturnFirst() throws Exception {
        connectStandIn();
        call("switchMode", ",\"targetMode\":\"NETEASE_SWIPE\"");
        assertEquals(1, pad.touchpadMode);
        // Disconnecting while NETEASE_SWIPE is active restores touchpad mode 0, and sTpMode is the
        // last command the controller receives.
        assertTrue(call("disconnect", device()).getBoolean("ok"));
        assertEquals(0, pad.touchpadMode);
        assertEquals("sTpMode", pad.received.get(pad.received.size() - 1));
        List<JSONObject> connection = events("connectionStateChanged");
        assertEquals("DISCONNECTED", connection.get(connection.size() - 1).getString("state"));
    }

    @Test
    public void aReplyWithoutItsDataFailsItsRequestAndFreesTheChannel() throws Exception {
        connectStandIn();
        // withoutData names the controller command whose reply comes back without its data, which
        // the bridge reports as INVALID_RESPONSE.
        pad.withoutData = "gPadInfo";
        assertEquals("INVALID_RESPONSE", error(call("getInfo", device())));
        // With gTpInfo stripped, getInfo still succeeds while getMode fails. Once data comes back,
        // getMode works again, so a failed reply does not leave the channel held.
        pad.withoutData = "gTpInfo";
        assertTrue(call("getInfo", device()).getBoolean("ok"));
        assertEquals("INVALID_RESPONSE", error(call("getMode", "")));
        pad.withoutData = null;
        assertEquals("CENTER_RETURN", call("getMode", "").getJSONObject("data").getString("mode"));
    }

    @Test
    public void theSdkRefusesWithoutPermissionBluetoothOrAPairing() throws Exception {
        call("initialize", "");
        // Without BLUETOOTH_CONNECT granted, listPaired is refused with PERMISSION_DENIED.
        assertEquals("PERMISSION_DENIED", error(call("listPaired", "")));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals("DEVICE_NOT_FOUND", error(call("connect", ",\"deviceId\":\"pad-unknown\"")));
        // With the adapter disabled, listPaired answers BLUETOOTH_DISABLED even though the
        // permission is now granted.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter())
                .setEnabled(false);
        assertEquals("BLUETOOTH_DISABLED", error(call("listPaired", "")));
    }

    @Test
    public void theBridgeRefusesBadCommands() throws Exception {
        assertEquals("NOT_INITIALIZED", error(call("getSession", "")));
        call("initialize", "");
        // A missing deviceId, a numeric deviceId, an unknown targetMode and a calibrate with no
        // fields are each refused with BRIDGE_INVALID_ARGUMENT.
        assertEquals("BRIDGE_INVALID_ARGUMENT", error(call("connect", "")));
        assertEquals("BRIDGE_INVALID_ARGUMENT", error(call("connect", ",\"deviceId\":42")));
        assertEquals("BRIDGE_INVALID_ARGUMENT", error(call("switchMode", ",\"targetMode\":\"TILT\"")));
        assertEquals("BRIDGE_INVALID_ARGUMENT", error(call("calibrate", "")));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        call("listPaired", "");
        int getMode = send("getMode", "");
        // getMode is still pending because the looper has not run, so getSession is refused at
        // once with BRIDGE_BUSY. After idling, getMode fails with DEVICE_NOT_CONNECTED, since
        // nothing was connected.
        assertEquals("BRIDGE_BUSY", error(reply(send("getSession", ""))));
        idle(Duration.ofSeconds(1));
        assertEquals("DEVICE_NOT_CONNECTED", error(reply(getMode)));
    }

    @Test
    public void releaseCancelsThePendingCommandFirst() throws Exception {
        connectStandIn();
        int info = send("getInfo", device());
        int release = send("release", "");
        // Sending release answers the pending getInfo with CANCELLED at once, before the looper
        // runs.
        assertEquals("CANCELLED", error(reply(info)));
        assertTrue(reply(release).getJSONObject("data").getBoolean("released"));
        idle(Duration.ofSeconds(5));
        // After five more seconds, reply still finds exactly one answer for getInfo, so the
        // cancelled command sends no late second reply.
        assertEquals("CANCELLED", error(reply(info)));
    }

    @Test
    public void requestPermissionWaitsForTheUsersAnswer() throws Exception {
        int denied = send("requestPermission", "");
        // requestPermission sends no reply until the permission request is answered.
        assertTrue(sent(TranssionGamepad.METHOD).isEmpty());
        // The denied answer reaches the waiting request as PERMISSION_DENIED.
        assertTrue(Host.answerPermissionRequest(activity, false));
        assertEquals("PERMISSION_DENIED", error(reply(denied)));

        int granted = send("requestPermission", "");
        assertTrue(Host.answerPermissionRequest(activity, true));
        // A granted answer replies granted, and getPermissionState afterwards also reports
        // granted.
        assertTrue(reply(granted).getJSONObject("data").getBoolean("granted"));
        assertTrue(call("getPermissionState", "").getJSONObject("data").getBoolean("granted"));
    }
}
