/*
 * Keeps the app in a foreground service whose notification text comes from the caller, and reports
 * each step as JSON on a shared LiveData. Static start puts channel and content extras on an
 * intent and calls startForegroundService. onCreate then arms a one-second timeout, and
 * onStartCommand turns the extras into a notification, calls startForeground and disarms the
 * timeout. Static stop and finish call stopService, and finish then posts an auto-cancelling
 * notification under the same id. Every outcome passes through notifyCallback, which hops to the
 * main thread before setting the LiveData.
 */
package com.netease.messiah;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import org.json.JSONObject;

public class BGDLService extends Service {

    private static final String TAG = "MessiahBGDL";
    private static final String CHANNEL_NAME = "Download";
    private static final String CHANNEL_ID = "BGDLServiceChannel";
    private static final int NOTIFICATION_ID = 1000;
    /**
     * On Android Q and later this type is passed to startForeground, so the service starts with
     * the foreground types declared for it in the manifest.
     */
    private static final int FOREGROUND_SERVICE_TYPE = ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST;
    private static final String NOTIFY_CHANNEL = "notification_channel";
    private static final String NOTIFY_CONTENT = "notification_text";
    private static final String NOTIFY_AUTO_CANCEL = "notification_cancel";
    /**
     * Milliseconds after onCreate within which onStartCommand must reach startForeground;
     * otherwise handleTimeout does it with a minimal notification and stops the service.
     */
    private static final long TIMEOUT_DELAY = 1000;
    /**
     * Static and volatile so any thread can read it through isRunning(); true from onCreate until
     * onDestroy.
     */
    private static volatile boolean isRunning = false;
    /**
     * Shared by every instance and by the static helpers; each value is a JSON object with action,
     * result and reason keys, e.g. action start, result false, reason not_allow.
     */
    private static final MutableLiveData<String> mServiceLiveData = new MutableLiveData<>();
    private static final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private Handler mTimeoutHandler;
    private Runnable mTimeoutRunnable;
    /**
     * Set only after startForeground succeeds in onStartCommand; the timeout and error paths check
     * it so they only promote the service while it is not yet foreground.
     */
    private volatile boolean mIsForeground = false;

    public static LiveData<String> getServiceLiveData() {
        return mServiceLiveData;
    }

    /**
     * Builds the JSON on the caller's thread but sets it through the main handler, because
     * LiveData.setValue must run on the main thread; observers that are inactive at that moment
     * receive only the latest value. A JSON failure is logged and nothing is posted.
     */
    private static void notifyCallback(Context context, String action, boolean success, String message) {
        try {
            final JSONObject json = new JSONObject();
            json.put("action", action);
            json.put("result", success);
            json.put("reason", message);

            final String jsonString = json.toString();
            mMainHandler.post(() -> mServiceLiveData.setValue(jsonString));
        } catch (Exception e) {
            Log.d(TAG, "exception notifyCallback", e);
        }
    }

    public static boolean isRunning() {
        return isRunning;
    }

    private static void internalStart(Context context, String channel, String content) {
        try {
            Intent intent = new Intent(context, BGDLService.class);
            intent.putExtra(NOTIFY_CHANNEL, channel);
            intent.putExtra(NOTIFY_CONTENT, content);
            // The notification stays ongoing: auto-cancel remains off until finish posts its own
            // notification.
            intent.putExtra(NOTIFY_AUTO_CANCEL, false);

            // From Android O a background start needs startForegroundService, which obliges the
            // service to call startForeground soon after; onStartCommand and the timeout both do
            // so.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            // Success here only means the start request was accepted; onCreate and onDestroy
            // report the service's actual lifecycle separately.
            notifyCallback(context, "start", true, "");
        } catch (Exception e) {
            handleStartException(context, e);
        }
    }

    private static void handleStartException(Context context, Exception e) {
        // The SDK check comes first, so the exception class, which exists only from Android S, is
        // tested only there; a refused foreground start reports not_allow, and any other exception
        // reports fail.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                e instanceof ForegroundServiceStartNotAllowedException) {
            notifyCallback(context, "start", false, "not_allow");
        } else {
            notifyCallback(context, "start", false, "fail");
        }
    }

    private static void internalStop(Context context) {
        try {
            Intent intent = new Intent(context, BGDLService.class);
            context.stopService(intent);
            notifyCallback(context, "stop", true, "");
        } catch (Exception e) {
            notifyCallback(context, "stop", false, "fail");
        }
    }

    public static void start(Context context, String channel, String content) {
        internalStart(context, channel, content);
    }

    public static void stop(Context context) {
        internalStop(context);
    }

    /**
     * Stops the service first, then reuses NOTIFICATION_ID so the finished notification takes the
     * place of the removed foreground one and disappears when tapped. The channel argument serves
     * only as the channel name passed to createNotificationChannel.
     */
    public static void finish(Context context, String channel, String content) {
        internalStop(context);
        try {
            createNormalNotification(context, CHANNEL_ID, channel, content, true);
            notifyCallback(context, "finish", true, "");
        } catch (Exception e) {
            notifyCallback(context, "finish", false, "fail");
        }
    }

    private static void createNotificationChannel(Context context, String id, String name) {
        // Channels exist only from Android O; earlier versions take priority and defaults from the
        // notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(id);
        // Only a missing channel is created, so once CHANNEL_ID exists, names passed on later
        // calls are ignored.
        if (channel == null) {
            channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(true);
            channel.enableVibration(true);
            channel.setSound(
                    Settings.System.DEFAULT_NOTIFICATION_URI,
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build()
            );
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(channel);
        }
    }

    private Notification createNotificationFromIntent(Intent intent) {
        try {
            if (intent != null) {
                String channel = intent.getStringExtra(NOTIFY_CHANNEL);
                // A null or empty channel extra falls back to CHANNEL_NAME, which then names the
                // channel if it does not exist yet.
                if (channel == null || channel.isEmpty()) channel = CHANNEL_NAME;

                return createNotification(this, CHANNEL_ID,
                        channel,
                        intent.getStringExtra(NOTIFY_CONTENT),
                        intent.getBooleanExtra(NOTIFY_AUTO_CANCEL, false)
                );
            } else {
                // A null intent gets a minimal low-priority notification; the catch below builds
                // the same one when building from the intent throws, so startForeground still has
                // something to show.
                createNotificationChannel(this, CHANNEL_ID, CHANNEL_NAME);
                return new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(CHANNEL_NAME)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .build();
            }
        } catch (Exception e) {
            Log.e(TAG, "Creating minimal notification due to error", e);
            createNotificationChannel(this, CHANNEL_ID, CHANNEL_NAME);
            return new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(CHANNEL_NAME)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .build();
        }
    }

    private static Notification createNotification(Context context,
                                                 String id, String title, String content,
                                                 boolean autoCancel) {
        // The builder below posts to CHANNEL_ID, and every caller passes CHANNEL_ID as id, so this
        // creates the channel the notification uses; title only names the channel and is never set
        // as a content title.
        createNotificationChannel(context, id, title);

        PendingIntent pendingIntent = null;
        // Tapping opens the app's launcher activity; if the package has none, the notification
        // gets no content intent.
        Intent launchIntent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            launchIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
            );

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
            // updates it; FLAG_IMMUTABLE is added from Android M, where it exists, and Android S
            // requires a mutability flag.
            pendingIntent = PendingIntent.getActivity(context, 0, launchIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
                            PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Defaults and PRIORITY_HIGH take effect below Android O; from O the channel's importance
        // and sound apply instead.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentText(content)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        if (pendingIntent != null) builder.setContentIntent(pendingIntent);
        if (autoCancel) builder.setAutoCancel(true);
        return builder.build();
    }

    private static void createNormalNotification(Context context,
                                               String id, String title, String content,
                                               boolean autoCancel) {
        try {
            Notification notification = createNotification(context, id, title, content, autoCancel);
            // The class-based getSystemService overload exists from Android M; earlier versions
            // look the manager up by name.
            NotificationManager manager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                    context.getSystemService(NotificationManager.class) :
                    (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            manager.notify(NOTIFICATION_ID, notification);
        } catch (Exception e) {
            Log.d(TAG, "exception updateNormalNotification", e);
            // finish reports the failure to observers.
            throw e;
        }
    }

    /**
     * Removes the foreground notification, stops the service, and cancels a pending timeout so
     * handleTimeout cannot run afterwards; stopForeground with a flag exists from Android N.
     */
    private void stopSelfService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        stopSelf();
        mIsForeground = false;
        mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
    }

    private void handleTimeout() {
        Log.e(TAG, "handleTimeout");
        // Runs on the main looper TIMEOUT_DELAY after onCreate unless cancelled; a service started
        // with startForegroundService must still call startForeground, so it does that with a
        // minimal notification before stopping.
        if (!mIsForeground) {
            startForeground(NOTIFICATION_ID, createNotificationFromIntent(null));
            stopSelfService();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        mTimeoutHandler = new Handler(Looper.getMainLooper());
        mTimeoutRunnable = this::handleTimeout;
        // Armed before any start command arrives; the success path in onStartCommand and
        // stopSelfService cancel it.
        mTimeoutHandler.postDelayed(mTimeoutRunnable, TIMEOUT_DELAY);
        notifyCallback(this, "onCreate", true, "");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        mIsForeground = false;
        // Cancelling here keeps a timeout queued on the main looper from acting on a destroyed
        // service.
        mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        notifyCallback(this, "onDestroy", true, "");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Notification notification = createNotificationFromIntent(intent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android Q startForeground takes a service type; earlier versions use the
                // two-argument form.
                startForeground(NOTIFICATION_ID, notification, FOREGROUND_SERVICE_TYPE);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            mIsForeground = true;
            // The service is foreground now, so the one-second fallback is no longer needed.
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        } catch (Exception e) {
            // If the failure came before promotion, a second attempt with the same intent meets
            // the startForeground obligation; then the service stops and removes its notification.
            if (!mIsForeground) {
                startForeground(NOTIFICATION_ID, createNotificationFromIntent(intent));
            }
            stopSelfService();
            Log.e(TAG, "exception onStartCommand", e);
        }

        // A null intent is still promoted if needed before stopSelf, so a service started with
        // startForegroundService calls startForeground before it stops.
        if (intent == null) {
            if (!mIsForeground) {
                startForeground(NOTIFICATION_ID, createNotificationFromIntent(null));
            }
            stopSelf();
            Log.e(TAG, "intent is null");
        }
        // START_NOT_STICKY: the system does not recreate the service after killing its process;
        // only a new start request brings it back.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Stops the service, with its notification, when the user removes the app's task.
        stopSelfService();
    }

}
