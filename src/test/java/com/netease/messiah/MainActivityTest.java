/*
 * Checks the launcher's wiring end to end. Setup registers CCLive and Record with the engine once
 * each. A gamepad bridge call gets its reply back through NativeOnExtendFuncCall, and a
 * BGDLService start event reaches the engine through the activity's LiveData observer.
 */
package com.netease.messiah;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final EngineLog engine = new EngineLog();

    @Test
    public void startRegistersWithTheEngineAndHandsBridgeRepliesAndServiceEventsOn() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = controller.setup().get();
        assertEquals(1, engine.matching("CCLive.NativeRegisterClass()").size());
        assertEquals(1, engine.matching("Record.NativeRegisterClass()").size());

        activity.extendFuncCall("{\"methodId\":\"native_TranssionGamepad\",\"op\":\"initialize\",\"requestId\":7}");
        // The main looper runs so that work posted by the bridge, and the LiveData delivery below,
        // finish before the captured lines are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, engine.matching("NativeOnExtendFuncCall(", "\"op\":\"initialize\"",
                "\"requestId\":7", "\"ok\":true", "\"sdkVersion\":\"0.2.0-alpha05\"").size());

        BGDLService.start(activity, "Download", "1%");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, engine.matching("NativeOnExtendFuncCall(", "\"action\":\"start\"").size());
        // Destroying the activity removes its observer from BGDLService's static LiveData.
        controller.pause().stop().destroy();
    }
}
