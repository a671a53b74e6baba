/*
 * The start's host: stands in for Android (through Robolectric) and for the engine's calls. It
 * starts MainActivity, passes each line of the command file (-Dcommands, one bridge JSON object
 * a line) to the activity's bridge method, lets the main looper's time pass so that replies,
 * heartbeats and timeouts run, answers a permission request as a user who grants it, then
 * finishes the activity. What reaches the engine stand-in (stubs/engine) is printed by it.
 */
package com.netease.messiah.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import com.netease.messiah.MainActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class Host {
    /** Virtual time each command is given: longer than the bridge's longest timeout (12 s). */
    private static final Duration STEP = Duration.ofSeconds(13);

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = controller.setup().get();
        ShadowActivity.PermissionsRequest answered = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("[host] " + line);
            activity.extendFuncCall(line);
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            }
            shadowOf(Looper.getMainLooper()).idleFor(STEP);
        }
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
