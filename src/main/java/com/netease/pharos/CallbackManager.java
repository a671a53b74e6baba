/*
 * Keeps one shared list of result callbacks and routes each incoming result message to the right
 * ones. Callers register a Callback with a mode and an optional request id. dispatchCallback reads
 * the message's "requestId" field and picks the callbacks bound to that id; when none match, or
 * the message has no id, it picks those registered without an id. It invokes them outside the lock
 * and then drops the MODE_ONCE ones. A read-write lock guards the list, so lookups share access
 * while registration, removal and clearing are exclusive. A separate client-log callback is held
 * apart from the list and invoked by onDiagnoseClientLog.
 */
package com.netease.pharos;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

public class CallbackManager {
    public static final int MODE_ALWAYS = 1;
    public static final int MODE_ONCE = 0;
    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile CallbackManager sInstance;
    /**
     * Not guarded by the lock; onDiagnoseClientLog copies it to a local so the null check and the
     * call use the same reference.
     */
    private ClientLogCallback mClientLogCallback;
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Insertion order is kept, so dispatch notifies matching callbacks in registration order.
     * Nothing stops the same callback from being added more than once.
     */
    private final List<CallbackWrapper> callbacks = new ArrayList<>();
    private ConcurrentHashMap<String, JSONObject> mTasks = new ConcurrentHashMap<>();

    private static class CallbackWrapper {
        final Callback callback;
        final int mode;
        /**
         * Null or empty marks a generic callback, which receives messages that have no id or whose
         * id matches no bound callback.
         */
        final String requestId;

        CallbackWrapper(Callback callback, int mode, String requestId) {
            this.callback = callback;
            this.mode = mode;
            this.requestId = requestId;
        }

        boolean hasRequestId() {
            return !TextUtils.isEmpty(this.requestId);
        }

        /**
         * Only MODE_ONCE is dropped after dispatch; any other mode value stays registered.
         */
        boolean shouldRemoveAfterDispatch() {
            return this.mode == MODE_ONCE;
        }
    }

    private CallbackManager() {
    }

    public static CallbackManager getInstance() {
        if (sInstance == null) {
            synchronized (CallbackManager.class) {
                if (sInstance == null) {
                    sInstance = new CallbackManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * A null argument is ignored, so once set the client-log callback can be replaced but not
     * cleared through this method.
     */
    void setDiagnoseClientLogCallback(ClientLogCallback callback) {
        if (callback != null) {
            this.mClientLogCallback = callback;
        }
    }

    public void onDiagnoseClientLog(String str, String str2) {
        ClientLogCallback callback = this.mClientLogCallback;
        if (callback != null) {
            callback.onClientLog(str, str2);
        }
    }

    /**
     * params is only logged; the wrapper keeps just the callback, mode and requestId. A null
     * callback is ignored.
     */
    public void registerCallback(Callback callback, int mode, String requestId, JSONObject params) {
        if (callback == null) {
            return;
        }
        this.lock.writeLock().lock();
        try {
            LogUtil.d("registerCallback", "requestId:" + requestId + ", JSONObject:" + params);
            this.callbacks.add(new CallbackWrapper(callback, mode, requestId));
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Matches by reference and removes only the first matching wrapper, so later duplicates of the
     * same callback stay registered.
     */
    public void unregisterCallback(Callback callback) {
        if (callback == null) {
            return;
        }
        this.lock.writeLock().lock();
        try {
            Iterator<CallbackWrapper> it = this.callbacks.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                } else if (it.next().callback == callback) {
                    it.remove();
                    break;
                }
            }
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Example: with wrappers A(id "r1"), B(no id) and C(id "r2"), a message {"requestId":"r1"}
     * notifies only A. A message {"requestId":"r9"} and a message without an id both notify only
     * B.
     */
    public void dispatchCallback(String message) {
        String msgRequestId = extractRequestId(message);
        boolean hasMsgRequestId = !TextUtils.isEmpty(msgRequestId);
        LogUtil.d("dispatchCallback", "msgRequestId:" + msgRequestId + ", hasMsgRequestId:" + hasMsgRequestId + ",callbacks:" + this.callbacks.size());
        List<CallbackWrapper> toNotify = new ArrayList<>();
        List<CallbackWrapper> toRemove = new ArrayList<>();
        // The read lock is held only while targets are chosen. Callbacks run after it is released,
        // so they can register or unregister without blocking on the write lock.
        this.lock.readLock().lock();
        try {
            if (hasMsgRequestId) {
                for (int i = 0; i < this.callbacks.size(); i++) {
                    CallbackWrapper callbackWrapper = this.callbacks.get(i);
                    if (msgRequestId.equals(callbackWrapper.requestId)) {
                        toNotify.add(callbackWrapper);
                    }
                }
                // No callback bound to this request id: fall back to the generic ones
                if (toNotify.isEmpty()) {
                    for (int i = 0; i < this.callbacks.size(); i++) {
                        CallbackWrapper callbackWrapper = this.callbacks.get(i);
                        if (!callbackWrapper.hasRequestId()) {
                            toNotify.add(callbackWrapper);
                        }
                    }
                }
            } else {
                for (int i = 0; i < this.callbacks.size(); i++) {
                    CallbackWrapper callbackWrapper = this.callbacks.get(i);
                    if (!callbackWrapper.hasRequestId()) {
                        toNotify.add(callbackWrapper);
                    }
                }
            }
            // Chosen while the lock still holds; the actual removal waits until the callbacks have
            // run.
            for (int i = 0; i < toNotify.size(); i++) {
                CallbackWrapper callbackWrapper = toNotify.get(i);
                if (callbackWrapper.shouldRemoveAfterDispatch()) {
                    toRemove.add(callbackWrapper);
                }
            }
        } finally {
            this.lock.readLock().unlock();
        }
        LogUtil.d("toNotify", "toNotify.size:" + toNotify.size());
        for (int i = 0; i < toNotify.size(); i++) {
            try {
                // An exception from one callback is swallowed so the remaining callbacks are still
                // notified.
                toNotify.get(i).callback.onFinish(message);
            } catch (Exception unused) {
            }
        }
        if (!toRemove.isEmpty()) {
            this.lock.writeLock().lock();
            try {
                // CallbackWrapper does not override equals, so removeAll matches by reference and
                // drops only the exact wrappers dispatched. One already removed by
                // unregisterCallback in the meantime is simply absent.
                this.callbacks.removeAll(toRemove);
            } finally {
                this.lock.writeLock().unlock();
            }
        }
    }

    public void clearAll() {
        this.lock.writeLock().lock();
        try {
            this.callbacks.clear();
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    public int getCallbackCount() {
        this.lock.readLock().lock();
        try {
            return this.callbacks.size();
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * Returns null for empty text, text that is not a JSON object, a missing key or an empty
     * value. Otherwise it returns the "requestId" value as text; optString turns a number into its
     * string form.
     */
    private String extractRequestId(String message) {
        if (TextUtils.isEmpty(message)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(message);
            if (!json.has("requestId")) {
                return null;
            }
            String requestId = json.optString("requestId", null);
            if (TextUtils.isEmpty(requestId)) {
                return null;
            }
            return requestId;
        } catch (Exception unused) {
            return null;
        }
    }
}
