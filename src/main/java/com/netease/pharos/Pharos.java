/*
 * Java front end to the native "pharos" library, which is loaded with the class; most operations
 * are native methods. The Java side feeds the native layer string key/value properties describing
 * the device, network, account and foreground state. init runs internalInit and sets the channel
 * and cache directory. It re-sends network properties when the network-info result arrives and
 * tracks background changes through AppLifecycleListener. Starting QoS and harbor both refresh
 * network properties before calling native code. Diagnose results reach per-request callbacks
 * through CallbackManager once registerDefaultCallbacks has routed the native result callback
 * there.
 */
package com.netease.pharos;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.netease.ntunisdk.modules.api.ModulesCallback;
import com.netease.pharos.network.NetworkStatus;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class Pharos {
    private static volatile Pharos sInstance;
    private final CallbackManager callbackManager;
    private boolean hasRegisterDefaultCallback;
    /**
     * Set by startQos and cleared by stopQos. The network-info callback in init reads it to decide
     * whether to call reqQos again.
     */
    private AtomicBoolean hasQos = new AtomicBoolean(false);
    /**
     * Stays empty until updateAccountInfo receives a non-empty value, and reaches native code only
     * when setAccountProperty is called.
     */
    private String roleId = "";
    private String aid = "";

    public native void cancelNetlag();

    public native void cancelNetlags(String str);

    public native void diagnose(String str);

    public native void getSpeedTestConfig(String str);

    public native String getVersion();

    /**
     * A fixed Java-side number, separate from the string returned by the native getVersion.
     */
    public int getVersionCode() {
        return 3200;
    }

    public native void harbor(String str);

    public native void nativeInit();

    public native void netlag(String str);

    public native void netlags(String str);

    public native void onNetWorkChanged(String str);

    public native void queryQos(String str);

    public native void reqQos();

    public native void setCallback(Callback callback);

    public native void setClientLogCallback(ClientLogCallback clientLogCallback);

    public native void setHarborCallback(HarborCallback harborCallback);

    public native void setLogCallback(Callback callback);

    public native void setNetWorkChangedCallback(NetworkChangedCallback networkChangedCallback);

    public native void setNetlagCallback(NetLagCallback netLagCallback);

    public native void setNetlagsCallback(Callback callback);

    public native void setProperty(String key, String value);

    public native void setQosCallback(Callback callback);

    public native void startQos(String str);

    public native void stopQos(String str);

    public native int traceroute(String[] strArr);

    static {
        // Runs once at class initialisation, before any native method here can be called; if
        // loading throws, the class cannot be initialised.
        System.loadLibrary("pharos");
    }

    private Pharos() {
        this.callbackManager = CallbackManager.getInstance();
        this.hasRegisterDefaultCallback = false;
    }

    public static Pharos getInstance() {
        if (sInstance == null) {
            synchronized (Pharos.class) {
                if (sInstance == null) {
                    sInstance = new Pharos();
                }
            }
        }
        return sInstance;
    }

    /**
     * synchronized so that concurrent calls do not interleave their property writes.
     */
    public synchronized void init(final Context context, String appChannel) {
        internalInit(context);
        setProperty("app_channel", appChannel);
        try {
            // Prefers the canonical path; if resolving it throws, it falls back to the absolute
            // path, and if that also fails cache_dir is left unset.
            setProperty("cache_dir", context.getFilesDir().getCanonicalPath());
        } catch (Exception unused) {
            try {
                setProperty("cache_dir", context.getFilesDir().getAbsolutePath());
            } catch (Throwable unused2) {
            }
        }
        // The result arrives through the callback, not inline. When it does, the network status is
        // refreshed and the network properties are re-sent, and reqQos runs only while hasQos is
        // true.
        Utils.getNetworkInfoJson(new ModulesCallback() {
            @Override
            public void extendFuncCallback(String str2, String str3, String result) {
                Log.i("Pharos", "result:" + result);
                NetworkStatus.getInstance().onChanged();
                Pharos.this.setNetworkProperty(context);
                if (Pharos.this.hasQos.get()) {
                    Pharos.this.reqQos();
                }
            }
        });
        // Seeded with the current state so native code has a value before any change. The callback
        // below rewrites it as "1" or "0" whenever AppLifecycleListener invokes it.
        setProperty("in_background", AppLifecycleListener.getInstance().isBackground() ? "1" : "0");
        AppLifecycleListener.getInstance().addCallback(new Callback() {
            @Override
            public void onFinish(String result) {
                Log.i("Pharos", "result:" + result);
                boolean isBackground = AppLifecycleListener.getInstance().isBackground();
                Log.i("Pharos", "isBackground:" + isBackground);
                Pharos.this.setProperty("in_background", isBackground ? "1" : "0");
            }
        });
    }

    /**
     * Order matters: NetworkStatus is initialised before setNetworkProperty reads it, and
     * nativeInit runs before the first setProperty call.
     */
    public void internalInit(Context context) {
        NetworkStatus.getInstance().init();
        nativeInit();
        setNetworkProperty(context);
        setProperty("country_code", Utils.getCountryCode());
        setProperty("timezone", Utils.getTimeZone());
        setProperty("areazone", Utils.getAreaZone());
        setProperty("udid", Utils.getUnisdkDeviceId());
        setProperty("transid", Utils.getTransId());
        setProperty("os_name", "android");
        setProperty("os_ver", String.valueOf(Build.VERSION.SDK_INT));
        setProperty("mobile_type", Build.MODEL);
        setProperty("unisdk_ver", "3.27.0");
    }

    /**
     * Context may be null; then is_vpn and mcc_code are skipped. Local addresses are read from a
     * four-slot array by network type: wifi uses slot 0 for ip_local and slot 1 for ip_local_v6,
     * cellular types use slot 3 and slot 2, and any other type sends empty strings.
     */
    private void setNetworkProperty(Context context) {
        String[] localIpAddress = Utils.getLocalIpAddress();
        LogUtil.d("ips", "ips:" + Arrays.toString(localIpAddress));
        String network = NetworkStatus.getInstance().getNetwork();
        setProperty("network", network);
        setProperty("network_type", NetworkStatus.getInstance().getNetworkType());
        if (context != null) {
            setProperty("is_vpn", NetworkStatus.getInstance().getVPNStatus(context));
        }
        if ("wifi".equalsIgnoreCase(network)) {
            setProperty("ip_local_v6", localIpAddress[1]);
            setProperty("ip_local", localIpAddress[0]);
        } else if ("mobile".equalsIgnoreCase(network) || "2G".equalsIgnoreCase(network) || "3G".equalsIgnoreCase(network) || "4G".equalsIgnoreCase(network) || "5G".equalsIgnoreCase(network)) {
            setProperty("ip_local_v6", localIpAddress[2]);
            setProperty("ip_local", localIpAddress[3]);
        } else {
            setProperty("ip_local_v6", "");
            setProperty("ip_local", "");
        }
        if (context != null) {
            setProperty("mcc_code", Utils.getMCC(context));
        }
    }

    /**
     * hasQos is set before the native start, so a network-info result that arrives meanwhile
     * already triggers reqQos.
     */
    public synchronized void startQos(Context context, String str) {
        this.hasQos.set(true);
        setNetworkProperty(context);
        startQos(str);
    }

    public synchronized void startQos(Context context, String str, Callback callback) {
        setQosCallback(callback);
        startQos(context, str);
    }

    public synchronized void queryQos(String str, Callback callback) {
        setQosCallback(callback);
        queryQos(str);
    }

    /**
     * hasQos is cleared after the native stop, so later network-info results no longer trigger
     * reqQos.
     */
    public synchronized void stopQos(Context context, String str) {
        stopQos(str);
        this.hasQos.set(false);
    }

    /**
     * A null context or an empty request string is rejected with an error log. A null callback
     * leaves in place whatever harbor callback was set before.
     */
    public void startHarbor(Context context, String str, HarborCallback harborCallback) {
        if (context == null || TextUtils.isEmpty(str)) {
            Log.e("Pharos", "params error!!!");
            return;
        }
        if (harborCallback != null) {
            setHarborCallback(harborCallback);
        }
        setNetworkProperty(context);
        harbor(str);
    }

    /**
     * Silently ignores a null callback, an empty id or null parameters. The callback is registered
     * as MODE_ONCE under requestId. Results reach it through dispatchCallback, which the callback
     * installed by registerDefaultCallbacks calls.
     */
    public void diagnose(String requestId, JSONObject params, Callback callback) {
        if (callback == null || TextUtils.isEmpty(requestId) || params == null) {
            return;
        }
        CallbackManager.getInstance().registerCallback(callback, CallbackManager.MODE_ONCE, requestId, params);
        getInstance().diagnose(params.toString());
    }

    /**
     * Empty arguments are ignored, so a stored id is never overwritten with a blank one.
     */
    public void updateAccountInfo(String roleId, String aid) {
        if (!TextUtils.isEmpty(roleId)) {
            this.roleId = roleId;
        }
        if (!TextUtils.isEmpty(aid)) {
            this.aid = aid;
        }
    }

    public void setAccountProperty() {
        setProperty("role_id", this.roleId);
        setProperty("aid", this.aid);
    }

    /**
     * Entries with an empty key or an empty value are skipped rather than sent as blanks.
     */
    public synchronized void setExtraProperty(Map<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                setProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Delegates to the shared CallbackManager, where params is used only for logging.
     */
    public void registerCallback(Callback callback, int mode, String requestId, JSONObject params) {
        this.callbackManager.registerCallback(callback, mode, requestId, params);
    }

    /**
     * The first call installs one native result callback that forwards each result string to
     * CallbackManager.dispatchCallback, and later calls return at once. This forwarding is how
     * native results reach the callbacks registered by diagnose.
     */
    public synchronized void registerDefaultCallbacks() {
        if (this.hasRegisterDefaultCallback) {
            return;
        }
        this.hasRegisterDefaultCallback = true;
        setCallback(new Callback() {
            @Override
            public void onFinish(String result) {
                LogUtil.d("PharosDefaultCallback", "onFinish:" + result);
                Pharos.this.callbackManager.dispatchCallback(result);
            }
        });
    }

    /**
     * Goes to CallbackManager, not to the native setClientLogCallback; CallbackManager ignores a
     * null argument.
     */
    public void setDiagnoseClientLogCallback(ClientLogCallback clientLogCallback) {
        CallbackManager.getInstance().setDiagnoseClientLogCallback(clientLogCallback);
    }
}
