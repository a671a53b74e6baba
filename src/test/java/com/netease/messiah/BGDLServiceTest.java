/*
 * Drives BGDLService through its static start and finish calls and through Robolectric's service
 * controller. Each test watches three things: the service intents the context records, the
 * notifications that are posted, and the JSON events the service publishes on its shared LiveData.
 * Each event is a JSON object with action, result and reason, and the tests compare the exact
 * strings in arrival order. Timing is controlled only through the paused main looper, so one test
 * can see the foreground timeout fire and another see it cancelled.
 */
package com.netease.messiah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BGDLServiceTest {
    private final List<String> events = new ArrayList<>();
    private final androidx.lifecycle.Observer<String> observer = events::add;
    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        BGDLService.getServiceLiveData().observeForever(observer);
        // observeForever hands the observer the LiveData's current value at once, and that may be
        // a value left by an earlier test, so the looper runs and the list is cleared before any
        // test records events.
        idle();
        events.clear();
    }

    @After
    public void tearDown() {
        // The LiveData is static and outlives each test, so without removing the observer its list
        // would keep filling during later tests.
        BGDLService.getServiceLiveData().removeObserver(observer);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheForegroundNotificationWithTheText() {
        BGDLService.start(context, "Download", "42%");
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(new ComponentName(context, BGDLService.class), started.getComponent());

        // Robolectric records the started intent but does not run the service, so the intent is
        // replayed into a service instance through create and startCommand.
        BGDLService service = Robolectric.buildService(BGDLService.class, started).create()
                .startCommand(0, 1).get();
        idle();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(1000, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("BGDLServiceChannel", notification.getChannelId());
        assertEquals("42%", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(BGDLService.isRunning());
        // The start event comes before onCreate because the service is only created afterwards, by
        // buildService.
        assertEquals(List.of("{\"action\":\"start\",\"result\":true,\"reason\":\"\"}",
                "{\"action\":\"onCreate\",\"result\":true,\"reason\":\"\"}"), events);

        // The timeout that forces the foreground was cancelled by onStartCommand.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void finishStopsAndPostsAnAutoCancellingNotification() {
        BGDLService.finish(context, "Download", "done");
        idle();
        assertEquals(new ComponentName(context, BGDLService.class),
                shadowOf(context).getNextStoppedService().getComponent());
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(1000);
        assertEquals("done", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // FLAG_AUTO_CANCEL is checked as a bit, since other flags may be set alongside it.
        assertNotEquals(0, notification.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals(List.of("{\"action\":\"stop\",\"result\":true,\"reason\":\"\"}",
                "{\"action\":\"finish\",\"result\":true,\"reason\":\"\"}"), events);
    }

    @Test
    public void aRefusedStartIsReportedWithItsReason() {
        // Both starts throw from startForegroundService. ForegroundServiceStartNotAllowedException
        // is reported as not_allow and the plain IllegalStateException as fail, each with result
        // false.
        BGDLService.start(refusing(new ForegroundServiceStartNotAllowedException("background")), "D", "x");
        BGDLService.start(refusing(new IllegalStateException("other")), "D", "x");
        idle();
        assertEquals(List.of("{\"action\":\"start\",\"result\":false,\"reason\":\"not_allow\"}",
                "{\"action\":\"start\",\"result\":false,\"reason\":\"fail\"}"), events);
    }

    /**
     * Wraps the application so that startForegroundService throws the given exception, letting a
     * test see how start handles a refused start.
     */
    private ContextWrapper refusing(RuntimeException refusal) {
        return new ContextWrapper(context) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw refusal;
            }
        };
    }

    @Test
    public void aServiceNeverStartedEntersTheForegroundOnTimeoutThenStops() {
        BGDLService service = Robolectric.buildService(BGDLService.class).create().get();
        // Once one second passes, a service that was created but never started enters the
        // foreground with notification id 1000, then leaves the foreground and stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1000, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
