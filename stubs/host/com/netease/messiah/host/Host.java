/*
 * The start's host: stands in for Android (through Robolectric) and for the engine's calls. It
 * starts MainActivity, passes each line of the command file (-Dcommands, one bridge JSON object
 * a line) to the activity's bridge method, lets the main looper's time pass so that replies,
 * heartbeats and timeouts run, answers a permission request as a user who grants it, then
 * finishes the activity. What reaches the engine stand-in (stubs/engine) is printed by it.
 * With -Dgamepad=true the stand-in controller (StandInGamepad) is paired first.
 */
package com.netease.messiah.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

    /**
     * Answers the activity's open permission request as its user would, through the result of
     * the system's permission activity; false when none is open.
     */
    public static boolean answerPermissionRequest(Activity activity, boolean grant) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null
                || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
            return false;
        }
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return true;
    }

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("gamepad")) {
            StandInGamepad.pair(RuntimeEnvironment.getApplication());
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = controller.setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("[host] " + line);
            activity.extendFuncCall(line);
            shadowOf(Looper.getMainLooper()).idle();
            answerPermissionRequest(activity, true);
            shadowOf(Looper.getMainLooper()).idleFor(STEP);
        }
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
