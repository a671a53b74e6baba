/*
 * Decides, for each registered SDK feature, whether to run its canary branch or its default
 * branch, using feature config fetched from a server and cached in SharedPreferences. A single
 * process-wide instance is set up by initialize, which validates params, derives the device seed
 * and fingerprint, loads the last cached response into two config maps and then starts a fetch.
 * Successful full fetches replace the map read by the Sync queries, while the map read by the
 * plain queries is filled from cache at start-up and after that only by single-feature refreshes.
 * Each config change also builds a JSON log entry that uploadLogProxy later hands to a
 * caller-supplied proxy, and listeners hear about fetch outcomes on the main thread.
 */
package com.netease.ntunisdk.modules.canary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.ntunisdk.modules.canary.http.ApiRequest;
import com.netease.ntunisdk.modules.canary.http.ApiResponse;
import com.netease.ntunisdk.modules.canary.http.HttpCallback;
import com.netease.ntunisdk.modules.canary.http.HttpClient;
import com.netease.ntunisdk.modules.canary.http.HttpClientProvider;
import com.netease.ntunisdk.modules.canary.http.HttpMethod;
import com.netease.ntunisdk.modules.canary.http.Response;
import com.netease.ntunisdk.modules.canary.model.Feature;
import com.netease.ntunisdk.modules.canary.model.FeatureContext;
import com.netease.ntunisdk.modules.canary.model.SDKInfo;
import com.netease.ntunisdk.modules.canary.model.ServerFeatureConfig;
import com.netease.ntunisdk.modules.canary.utils.CanaryOverrideResolver;
import com.netease.ntunisdk.modules.canary.utils.FingerprintGenerator;
import com.netease.ntunisdk.modules.canary.utils.LogHelper;
import com.netease.ntunisdk.modules.canary.utils.RegionResolver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Shared state lives in concurrent collections and volatile fields; writers of the two config maps
 * serialize on configLock, while the query methods read without any lock.
 */
public class CanaryControlImpl implements ICanaryControl {
    
    private static final String TAG = "CanaryControl";
    private static final String PREF_NAME = "canary_control_config";
    private static final String KEY_CACHED_CONFIG = "cached_config";
    private static final String KEY_LAST_UPDATE_TIME = "last_update_time";
    
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to threads that skip the synchronized block.
     */
    private volatile static CanaryControlImpl instance = null;

    
    /**
     * Serializes every writer of serverConfig and serverConfigSync, and also collectLocalLogData's
     * read of serverConfig; the query methods read without it.
     */
    private final Object configLock = new Object();

    /**
     * Set to true by the first initialize that wins the compare-and-set, and set back to false if
     * that setup throws, so a later initialize can run the full cold start again.
     */
    private final AtomicBoolean coldStartDone = new AtomicBoolean(false);
    /**
     * Guards the parameter fields while initialize, updateParams and mergeParams write them;
     * getters, URL building and fingerprint generation read them without it.
     */
    private final Object initLock = new Object();

    /**
     * Comes from the override resolver, not from params; while it is empty, the env parameter is
     * left out of the config URL.
     */
    private String envName = "";
    
    /**
     * Keyed by SDK name, so registering a second SDKInfo under the same name replaces the first.
     * Its contents feed the request body, the fingerprint and the feature lookup.
     */
    private final Map<String, SDKInfo> sdkRegistry = new ConcurrentHashMap<>();
    
    /**
     * Read by isFeatureEnabled and getFeatureExtra. Filled from the cached response during the
     * first initialize; after that only single-feature refreshes change it, so full fetches leave
     * it as it was.
     */
    private final Map<String, Map<String, ServerFeatureConfig>> serverConfig = new ConcurrentHashMap<>();
    
    /**
     * Read by the Sync query methods. Filled from cache at start-up, rebuilt by each successful
     * full fetch and patched by single-feature refreshes.
     */
    private final Map<String, Map<String, ServerFeatureConfig>> serverConfigSync = new ConcurrentHashMap<>();
    
    /**
     * Bound to the main looper, so listener callbacks always run on the main thread, whatever
     * thread delivers the HTTP response.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    /**
     * Copy-on-write, so a callback that adds or removes listeners does not disturb the iteration
     * that is already in progress.
     */
    private final Set<ConfigUpdateListener> configUpdateListeners = new CopyOnWriteArraySet<>();
    
    /**
     * One canary_remote entry is offered for each config change coming from the server; entries
     * stay until uploadLogProxy polls them, and the queue has no size bound.
     */
    private final ConcurrentLinkedQueue<JSONObject> remoteLogQueue = new ConcurrentLinkedQueue<>();
    
    /**
     * Holds at most one canary_local entry, which is replaced rather than queued and cleared after
     * an upload pass.
     */
    private volatile JSONObject localLogData;
    
    private CanaryControlImpl() {}
    
    /**
     * Creates the single instance lazily with double-checked locking; the constructor is private,
     * so this is the only way to obtain one.
     */
    protected static CanaryControlImpl getInstance() {
        if (null == CanaryControlImpl.instance) {
            synchronized (CanaryControlImpl.class) {
                if (null == CanaryControlImpl.instance) {
                    CanaryControlImpl.instance = new CanaryControlImpl();
                }
            }
        }

        return CanaryControlImpl.instance;
    }
    
    @Override
    public void initialize(Context context, Map<String, String> params) {
        // Only the call that flips coldStartDone from false to true does the full setup. The
        // compare-and-set runs under initLock, so a concurrent second call waits for it and then
        // takes the merge path with all fields already set.
        boolean firstInit = false;
        synchronized (initLock) {
            firstInit = coldStartDone.compareAndSet(false, true);
            if (firstInit) {
                try {
                    checkAndLoadParams(context, params);
                    // The seed and the fingerprint come first, so that the canary_local log entry
                    // built while loading the cached config records them.
                    deviceSeed = computeDeviceSeed();
                    regenerateFingerprint();
                    loadCachedConfig();
                } catch (Throwable t) {
                    // Clearing the flag before rethrowing lets a corrected call retry the whole
                    // cold start; fields assigned before the failure keep their values until that
                    // retry.
                    coldStartDone.set(false);
                    throw t;
                }
            }
        }

        if (firstInit) {
            // The fetch starts outside initLock, so the request is not issued while the lock is
            // held; its result reaches listeners through notifyConfigUpdated or
            // notifyConfigUpdateFailed.
            updateCanaryConfigAsync();
            LogHelper.i(TAG, "CanaryControl initialized with gameId: " + gameId 
                + ", platform: " + platform 
                + ", packageName: " + packageName
                + ", baseUrl: " + baseUrl
                + ", deviceSeed: " + deviceSeed
                + ", envName: " + envName
                + ", isDebug: " + isDebug);
        } else {
            // Later calls only merge non-empty params, and a server refresh runs only when some
            // value actually changed, for example a new udid, which also changes deviceSeed.
            boolean changed = false;
            synchronized (initLock) {
                changed = mergeParams(params);
            }
            if (changed) {
                updateCanaryConfigAsync();
                LogHelper.i(TAG, "CanaryControl re-initialize() reconciled param changes, gameId: "
                    + gameId + ", udid: " + udid + ", appChannel: " + appChannel
                    + ", deviceSeed: " + deviceSeed);
            } else {
                LogHelper.d(TAG, "CanaryControl re-initialize() called with no param changes, skip refresh");
            }
        }
    }
    
    /**
     * Throws IllegalArgumentException for null params or for an empty gameId, udid or appChannel;
     * clientKey and base_version may be absent. Also stores the application context and the
     * preferences that cacheConfig and loadCachedConfig use.
     */
    private void checkAndLoadParams(Context context, Map<String, String> params) {
        if (params == null) {
            throw new IllegalArgumentException("Initialize params cannot be null");
        }
        
        gameId = params.get("gameId");
        clientKey = params.get("clientKey");
        udid = params.get("udid");
        appChannel = params.get("appChannel");
        
        if (TextUtils.isEmpty(gameId)) {
            throw new IllegalArgumentException("gameId is required");
        }
        if (TextUtils.isEmpty(udid)) {
            throw new IllegalArgumentException("udid is required");
        }
        if (TextUtils.isEmpty(appChannel)) {
            throw new IllegalArgumentException("appChannel is required");
        }
        
        if (params.containsKey("debug")) {
            LogHelper.w(TAG, "'debug' param is ignored; configure via UNISDK_CANARY_CONTROL override file");
        }
        
        baseVersion = params.get("base_version");
        
        // androidContext must be set before the override resolver and buildBaseUrl run, because
        // both read it.
        androidContext = context.getApplicationContext();
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        CanaryOverrideResolver.Result resolved = CanaryOverrideResolver.resolve(androidContext);
        this.envName = resolved.envName;
        // isDebug comes only from the override result; a debug entry in params only triggers the
        // warning above.
        this.isDebug = resolved.isDebug;

        baseUrl = buildBaseUrl();
        
        String platformParam = params.get("platform");
        // A missing or empty platform falls back to Android, and a missing or empty packageName
        // falls back to the application's own package.
        platform = platformParam != null && !platformParam.isEmpty() ? platformParam : "Android";
        String packageNameParam = params.get("packageName");
        packageName = (packageNameParam != null && !packageNameParam.isEmpty())
            ? packageNameParam : androidContext.getPackageName();
    }
    
    private String buildBaseUrl() {
        return "https://" + RegionResolver.resolve(androidContext) + "/" + gameId + "/sdk/";
    }
    
    @Override
    public void registerSDK(SDKInfo sdkInfo) {
        // A null info or a null name is ignored silently. A newly registered SDK appears in the
        // next request and fingerprint, but it has no server config until a fetch answers for it.
        if (sdkInfo != null && sdkInfo.getSdkName() != null) {
            sdkRegistry.put(sdkInfo.getSdkName(), sdkInfo);
            LogHelper.i(TAG, "SDK registered: " + sdkInfo.getSdkName() + " v" + sdkInfo.getVersion());
        }
    }
    
    /**
     * Picks a branch from isFeatureEnabled, which means from serverConfig. Returns null for an
     * unknown SDK or feature key, and also when the lookup, the decision or the branch throws, so
     * a null result cannot tell a branch's own null apart from a failure.
     */
    @Override
    public Object executeFeature(String sdkName, String featureKey, FeatureContext context) {
        SDKInfo sdkInfo = sdkRegistry.get(sdkName);
        if (sdkInfo == null) {
            LogHelper.w(TAG, "SDK not found: " + sdkName);
            return null;
        }
        
        try {
            Feature feature = findFeature(sdkInfo, featureKey);
            if (feature == null) {
                LogHelper.w(TAG, "Feature not found: " + sdkName + ":" + featureKey);
                return null;
            }
            
            boolean shouldExecuteCanary = isFeatureEnabled(sdkName, featureKey, context);
            
            if (shouldExecuteCanary) {
                LogHelper.d(TAG, "Executing canary branch for " + sdkName + ":" + featureKey);
                // Any exception from the branch is caught below and turned into null.
                return feature.getCanaryBranch().execute(context);
            } else {
                LogHelper.d(TAG, "Executing default branch for " + sdkName + ":" + featureKey);
                return feature.getDefaultBranch().execute(context);
            }
            
        } catch (Exception e) {
            LogHelper.e(TAG, "Error executing feature " + sdkName + ":" + featureKey, e);
            return null;
        }
    }
    
    /**
     * Follows the same flow as executeFeature but decides from serverConfigSync, which tracks the
     * latest successful full fetch.
     */
    @Override
    public Object executeFeatureSync(String sdkName, String featureKey, FeatureContext context) {
        SDKInfo sdkInfo = sdkRegistry.get(sdkName);
        if (sdkInfo == null) {
            LogHelper.w(TAG, "SDK not found: " + sdkName);
            return null;
        }
        
        try {
            Feature feature = findFeature(sdkInfo, featureKey);
            if (feature == null) {
                LogHelper.w(TAG, "Feature not found: " + sdkName + ":" + featureKey);
                return null;
            }
            
            boolean shouldExecuteCanary = isFeatureEnabledSync(sdkName, featureKey, context);
            
            if (shouldExecuteCanary) {
                LogHelper.d(TAG, "Executing sync canary branch for " + sdkName + ":" + featureKey);
                return feature.getCanaryBranch().execute(context);
            } else {
                LogHelper.d(TAG, "Executing sync default branch for " + sdkName + ":" + featureKey);
                return feature.getDefaultBranch().execute(context);
            }
            
        } catch (Exception e) {
            LogHelper.e(TAG, "Error executing sync feature " + sdkName + ":" + featureKey, e);
            return null;
        }
    }
    
    /**
     * Reads serverConfig. The context must be non-null, because its product switch is read before
     * anything else.
     */
    @Override
    public boolean isFeatureEnabled(String sdkName, String featureKey, FeatureContext context) {
        return isFeatureEnabledInternal(sdkName, featureKey, context, serverConfig);
    }
    
    @Override
    public boolean isFeatureEnabledSync(String sdkName, String featureKey, FeatureContext context) {
        return isFeatureEnabledInternal(sdkName, featureKey, context, serverConfigSync);
    }
    
    /**
     * Decides in this order. If the feature has no entry, the product switch alone decides, and a
     * missing switch means false. An entry flagged to override the switch decides by itself.
     * Otherwise a set switch wins, and otherwise the entry decides. An entry decides by its
     * explicit enabled value when it has one, and by gray-release selection when it does not. For
     * example, switch 1 with an entry whose override flag is false and whose enabled value is
     * false returns true.
     */
    private boolean isFeatureEnabledInternal(String sdkName, String featureKey, FeatureContext context, 
                                           Map<String, Map<String, ServerFeatureConfig>> configMap) {
        // Null means the caller set no switch; any non-null value takes part in the cases below.
        String productSwitchEnabled = context.getProductSwitchEnabled();
        // An empty map means no cache was loaded and no fetch has been applied yet.
        boolean isConfigEmpty = configMap.isEmpty();
        Map<String, ServerFeatureConfig> sdkConfig = configMap.get(sdkName);
        boolean isSdkConfigExists = (sdkConfig != null);
        ServerFeatureConfig featureConfig = isSdkConfigExists ? sdkConfig.get(featureKey) : null;
        
        if (isConfigEmpty || !isSdkConfigExists || featureConfig == null) {
            if (productSwitchEnabled != null) {
                // Only the exact string 1 counts as on; 0, true or any other non-null value gives
                // false.
                boolean enabled = "1".equals(productSwitchEnabled);
                LogHelper.d(TAG, "No server config found for " + sdkName + ":" + featureKey + 
                          ", using product switch -> " + enabled);
                return enabled;
            } else {
                LogHelper.d(TAG, "No server config and no product switch for " + sdkName + ":" + featureKey + 
                          ", using default branch");
                return false;
            }
        }
        
        if (featureConfig.shouldOverrideProductSwitch()) {
            boolean enabled = featureConfig.hasEnabled()
                    ? featureConfig.isEnabled()
                    : featureConfig.isSelectedForGrayRelease();
            LogHelper.d(TAG, "Server config overrides product switch for " + sdkName + ":" + featureKey + 
                      " -> " + enabled);
            return enabled;
        }
        
        // Reached only for an entry without the override flag, where a set switch outranks the
        // server: switch 0 returns false even for a gray-selected entry.
        if (productSwitchEnabled != null) {
            boolean enabled = "1".equals(productSwitchEnabled);
            LogHelper.d(TAG, "Product switch enabled, server config for " + sdkName + ":" + featureKey + 
                      " -> " + enabled);
            return enabled;
        }
        
        // With no switch set, the entry decides: first by its explicit enabled value, and
        // otherwise by gray-release selection.
        boolean enabled = featureConfig.hasEnabled()
                ? featureConfig.isEnabled()
                : featureConfig.isSelectedForGrayRelease();
        LogHelper.d(TAG, "No product switch set, using server config for " + sdkName + ":" + featureKey + 
                  " -> " + enabled);
        return enabled;
    }
    
    /**
     * Returns the extra of the serverConfig entry, or null when the SDK or the feature has no
     * entry.
     */
    @Override
    public String getFeatureExtra(String sdkName, String featureKey) {
        ServerFeatureConfig config = getServerFeatureConfig(sdkName, featureKey, serverConfig);
        return config != null ? config.getExtra() : null;
    }
    
    @Override
    public String getFeatureExtraSync(String sdkName, String featureKey) {
        // Same lookup, but against serverConfigSync.
        ServerFeatureConfig config = getServerFeatureConfig(sdkName, featureKey, serverConfigSync);
        return config != null ? config.getExtra() : null;
    }
    
    /**
     * Starts a full fetch whose success rebuilds serverConfigSync only; the outcome arrives
     * through the HTTP callback.
     */
    @Override
    public void updateCanaryConfigAsync() {
        fetchCanaryConfigFromServer();
    }
    
    /**
     * Fetches the full config but applies only this feature's entry, to both maps. This is the
     * only path that changes serverConfig after start-up.
     */
    @Override
    public void updateCanaryConfigAsync(String sdkName, String featureKey) {
        fetchCanaryConfigFromServerAndUpdate(sdkName, featureKey);
    }
    
    /**
     * Unlike a repeated initialize, this merges values without starting a refresh, even when they
     * change; the new values reach the server on the next fetch.
     */
    @Override
    public void updateParams(Map<String, String> params) {
        if (params == null) {
            throw new IllegalArgumentException("Reinitialize params cannot be null");
        }

        synchronized (initLock) {
            mergeParams(params);
        }

        LogHelper.i(TAG, "Params updated: gameId=" + gameId + ", udid=" + udid + ", appChannel=" + appChannel);
    }

    /**
     * Merge non-empty params into current fields. Recalculates deviceSeed if udid changed, and
     * baseUrl if gameId changed.
     * Must be called under {@link #initLock}.
     *
     * @return {@code true} if any field value changed
     */
    private boolean mergeParams(Map<String, String> params) {
        // Empty or missing values are skipped, so a field can be replaced but never cleared. A
        // udid change recomputes deviceSeed at once, but the fingerprint keeps its old value until
        // the next buildConfigUrl regenerates it.
        if (params == null) return false;
        boolean changed = false;

        String newGameId = params.get("gameId");
        if (!TextUtils.isEmpty(newGameId) && !TextUtils.equals(newGameId, gameId)) {
            gameId = newGameId;
            // baseUrl embeds gameId, so it is built again once initialize has set the context.
            if (androidContext != null) {
                baseUrl = buildBaseUrl();
            }
            changed = true;
        }
        String newClientKey = params.get("clientKey");
        if (!TextUtils.isEmpty(newClientKey) && !TextUtils.equals(newClientKey, clientKey)) {
            clientKey = newClientKey;
            changed = true;
        }
        String newUdid = params.get("udid");
        if (!TextUtils.isEmpty(newUdid) && !TextUtils.equals(newUdid, udid)) {
            udid = newUdid;
            deviceSeed = computeDeviceSeed();
            changed = true;
        }
        String newAppChannel = params.get("appChannel");
        if (!TextUtils.isEmpty(newAppChannel) && !TextUtils.equals(newAppChannel, appChannel)) {
            appChannel = newAppChannel;
            changed = true;
        }
        String newPlatform = params.get("platform");
        if (!TextUtils.isEmpty(newPlatform) && !TextUtils.equals(newPlatform, platform)) {
            platform = newPlatform;
            changed = true;
        }
        String newPackageName = params.get("packageName");
        if (!TextUtils.isEmpty(newPackageName) && !TextUtils.equals(newPackageName, packageName)) {
            packageName = newPackageName;
            changed = true;
        }
        String newBaseVersion = params.get("base_version");
        if (!TextUtils.isEmpty(newBaseVersion) && !TextUtils.equals(newBaseVersion, baseVersion)) {
            baseVersion = newBaseVersion;
            changed = true;
        }
        return changed;
    }
    
    @Override
    public void addConfigUpdateListener(ConfigUpdateListener listener) {
        if (listener != null) {
            configUpdateListeners.add(listener);
            LogHelper.d(TAG, "Config update listener added, total listeners: " + configUpdateListeners.size());
        }
    }
    
    @Override
    public void removeConfigUpdateListener(ConfigUpdateListener listener) {
        if (listener != null) {
            configUpdateListeners.remove(listener);
            LogHelper.d(TAG, "Config update listener removed, total listeners: " + configUpdateListeners.size());
        }
    }
    
    @Override
    public void removeAllConfigUpdateListeners() {
        configUpdateListeners.clear();
        LogHelper.d(TAG, "All config update listeners removed");
    }
    
    /**
     * Delegates to HttpClientProvider, so a client set through setHttpClient serves every later
     * fetch.
     */
    @Override
    public HttpClient getHttpClient() {
        return HttpClientProvider.getHttpClient();
    }
    
    @Override
    public void setHttpClient(HttpClient httpClient) {
        HttpClientProvider.setCustomHttpClient(httpClient);
        LogHelper.i(TAG, "Custom HttpClient set: " + httpClient.getClass().getSimpleName());
    }
    
    /**
     * Sends the canary_local entry first and then the queued canary_remote entries, oldest first,
     * each as one JSON string through the proxy.
     */
    @Override    
    public void uploadLogProxy(Proxy<Void, String> uploadProxy) {
        if (uploadProxy == null) {
            LogHelper.w(TAG, "Upload proxy is null, cannot upload logs");
            return;
        }
        
        try {
            LogHelper.d(TAG, "Starting log upload process...");
            
            List<JSONObject> allLogs = new ArrayList<>();
            
            if (localLogData != null) {
                allLogs.add(localLogData);
            }
            
            // Each entry leaves the queue as soon as it is polled, whether or not its upload below
            // succeeds; a failing proxy call is logged and the loop moves on to the next entry.
            while (!remoteLogQueue.isEmpty()) {
                JSONObject remoteLog = remoteLogQueue.poll();
                if (remoteLog != null) {
                    allLogs.add(remoteLog);
                }
            }
            
            if (allLogs.isEmpty()) {
                LogHelper.d(TAG, "No pending logs to upload");
                return;
            }
            
            LogHelper.i(TAG, "Uploading " + allLogs.size() + " log entries");
            
            for (JSONObject log : allLogs) {
                try {
                    String step = log.optString("step", "unknown");
                    String logJsonString = log.toString();
                    
                    LogHelper.d(TAG, "Uploading log data: " + step + " -> " + logJsonString);
                    
                    uploadProxy.exec(logJsonString);
                    
                    LogHelper.d(TAG, "Successfully uploaded " + step + " log data");
                    
                } catch (Exception e) {
                    LogHelper.e(TAG, "Failed to upload log data", e);
                }
            }
            
            // Cleared after every entry has been tried, so the next pass sends only entries built
            // after this one.
            localLogData = null;
            
            LogHelper.i(TAG, "Log upload process completed");
            
        } catch (Exception e) {
            LogHelper.e(TAG, "Error during log upload process", e);
        }
    }
    
    @Override
    public String getBaseUrl() {
        return baseUrl;
    }
    
    /**
     * Generated by the first initialize, or lazily on a read before it. Later regenerations happen
     * only when a config URL is built.
     */
    @Override
    public String getFingerprint() {
        if (fingerprint == null) {
            // Before the first initialize runs, the generator receives null identifiers and a zero
            // seed.
            regenerateFingerprint();
        }
        return fingerprint;
    }
    
    @Override
    public int getDeviceSeed() {
        return deviceSeed;
    }
    
    /**
     * These parameter fields are written under initLock and read elsewhere without it.
     */
    private String gameId;
    private String clientKey;
    private String udid;
    private String appChannel;
    /**
     * Taken from the override resolver; it adds debug=true to the config URL and is an input to
     * the fingerprint.
     */
    private boolean isDebug;
    private String baseUrl;
    private String platform;
    private String packageName;
    /**
     * May stay null; it is passed to the request body as given.
     */
    private String baseVersion;
    private String fingerprint;
    /**
     * Lies in 0..99, and is 0 when udid is empty; see computeDeviceSeed.
     */
    private int deviceSeed;
    
    /**
     * Set by checkAndLoadParams; the preferences file holds the last successful raw response and
     * its save time.
     */
    private SharedPreferences preferences;
    private Context androidContext;
    
    /**
     * Builds the request body from the registry and the URL from the current params, then posts
     * the request. On success it rebuilds serverConfigSync, caches the raw body and notifies
     * listeners; every failure path calls notifyConfigUpdateFailed instead.
     */
    private void fetchCanaryConfigFromServer() {
        try {
            LogHelper.d(TAG, "Fetching canary config from server...");
            
            ApiRequest request = buildApiRequest();
            if (request == null) {
                LogHelper.w(TAG, "Failed to build API request");
                notifyConfigUpdateFailed("Failed to build API request");
                return;
            }

            String requestUrl = buildConfigUrl();
            
            HashMap<String, String> headers = new HashMap<String, String>();
            
            String requestBody = request.toJsonString();
            
            // The header map is empty: the JSON body carries the registry, and the URL carries
            // identity and the fingerprint.
            HttpClientProvider.getHttpClient().requestWithBody(HttpMethod.POST, requestUrl, headers, requestBody, new HttpCallback() {
                @Override
                public void onFinish(Response response) {
                    LogHelper.i(TAG, "Response received: " + response);
                    
                    // A null response or a null body is treated as a network failure.
                    if (response != null && response.getBody() != null) {
                        ApiResponse apiResponse = ApiResponse.fromJsonString(response.getBody());
                        
                        // Only a successful status touches the config; an error status leaves both
                        // maps and the cache as they were.
                        if (apiResponse.isSuccess()) {
                            updateServerConfigSyncOnly(apiResponse);
                            
                            // The raw body is cached rather than the parsed maps; the next cold
                            // start parses it again and fills both maps from it.
                            cacheConfig(response.getBody());
                            
                            notifyConfigUpdated();
                            
                            LogHelper.i(TAG, "Canary config cached successfully, serverConfigSync updated immediately");
                        } else {
                            String errorMsg = "Server returned error: code=" + apiResponse.getCode() + 
                                " subcode=" + apiResponse.getSubcode() + 
                                " status=" + apiResponse.getStatus();
                            LogHelper.w(TAG, errorMsg);
                            notifyConfigUpdateFailed(errorMsg);
                        }
                    } else {
                        LogHelper.w(TAG, "Failed to get response from server");
                        LogHelper.e(TAG, "Response is null - possible network timeout or connection failure");
                        notifyConfigUpdateFailed("Network error");
                    }
                }
            });
            
        } catch (Exception e) {
            LogHelper.e(TAG, "Error fetching canary config", e);
            notifyConfigUpdateFailed("Exception: " + e.getMessage());
        }
    }
    
    /**
     * Regenerates the fingerprint first, so that SDKs registered and params changed since the last
     * call are reflected. With platform Android and no env or debug, the URL ends in
     * platform=Android&app_channel=...&packagename=...; env and debug are appended only when set.
     */
    private String buildConfigUrl() {
        regenerateFingerprint();
        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl).append("get_sdk_config_info");
        sb.append("?fingerprint=").append(encode(fingerprint));
        sb.append("&d_s=").append(deviceSeed);
        sb.append("&platform=").append(encode(platform));
        sb.append("&app_channel=").append(encode(appChannel));
        sb.append("&packagename=").append(encode(packageName));
        if (!TextUtils.isEmpty(envName)) {
            sb.append("&env=").append(encode(envName));
        }
        if (isDebug) {
            sb.append("&debug=true");
        }
        return sb.toString();
    }
    
    /**
     * URL-encodes the value as UTF-8; on any exception the value is returned unencoded.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return value;
        }
    }
    
    /**
     * Sends udid, platform, channel, package and base version, plus each registered SDK's version
     * and all of its feature keys. Any exception yields null, which both callers report as a
     * failed update.
     */
    private ApiRequest buildApiRequest() {
        try {
            ApiRequest request = new ApiRequest();
            request.setUdid(udid);
            request.setPlatform(platform);
            request.setApp_channel(appChannel);
            request.setPackageName(packageName);
            request.setBase_version(baseVersion);
            
            Map<String, ApiRequest.SdkConfig> sdkConfigMap = new HashMap<>();
            for (Map.Entry<String, SDKInfo> entry : sdkRegistry.entrySet()) {
                SDKInfo sdkInfo = entry.getValue();
                List<String> featureKeys = new ArrayList<>();
                for (Feature feature : sdkInfo.getFeatures()) {
                    featureKeys.add(feature.getFeatureKey());
                }
                ApiRequest.SdkConfig sdkConfig = new ApiRequest.SdkConfig(
                    sdkInfo.getVersion(),
                    featureKeys
                );
                sdkConfigMap.put(entry.getKey(), sdkConfig);
            }
            request.setSdk_set(sdkConfigMap);
            
            return request;
        } catch (Exception e) {
            LogHelper.e(TAG, "Error building API request", e);
            return null;
        }
    }
    
    /**
     * Used only when the cache is loaded during the first initialize. Clears both maps and fills
     * them from the response. The same ServerFeatureConfig object goes into both maps, but each
     * map gets its own inner map, so later copies made by updateSpecificConfig stay separate. A
     * response without result_set leaves both maps untouched.
     */
    private void updateLocalConfig(ApiResponse response) {
        if (response.getResult_set() == null) {
            return;
        }
        
        synchronized (configLock) {
            serverConfig.clear();
            serverConfigSync.clear();
            
            for (Map.Entry<String, Map<String, ApiResponse.FunctionConfig>> sdkEntry : response.getResult_set().entrySet()) {
                String sdkName = sdkEntry.getKey();
                Map<String, ApiResponse.FunctionConfig> featureConfigs = sdkEntry.getValue();
                
                Map<String, ServerFeatureConfig> featureMap = new HashMap<>();
                Map<String, ServerFeatureConfig> featureMapSync = new HashMap<>();
                
                for (Map.Entry<String, ApiResponse.FunctionConfig> featureEntry : featureConfigs.entrySet()) {
                    String featureKey = featureEntry.getKey();
                    ApiResponse.FunctionConfig config = featureEntry.getValue();
                    
                    ServerFeatureConfig serverConfig = new ServerFeatureConfig(
                        config.getExtra(),
                        config.shouldOverrideProductSwitch(),
                        config.isSelectedForGrayRelease(),
                        config.getEnabled()
                    );
                    featureMap.put(featureKey, serverConfig);
                    featureMapSync.put(featureKey, serverConfig);
                }
                
                serverConfig.put(sdkName, featureMap);
                serverConfigSync.put(sdkName, featureMapSync);
            }
        }
        
        LogHelper.d(TAG, "Local config updated with " + serverConfig.size() + " SDKs (both serverConfig and serverConfigSync)");
    }
    
    /**
     * Rebuilds serverConfigSync from a full response while serverConfig stays unchanged; a missing
     * result_set leaves the map as it is and queues no log entry.
     */
    private void updateServerConfigSyncOnly(ApiResponse response) {
        if (response.getResult_set() == null) {
            return;
        }
        
        synchronized (configLock) {
            // Readers take no lock, so the new config is built aside and then put in place key by
            // key: a reader sees each sdk's old or new entry, never a cleared map.
            Map<String, Map<String, ServerFeatureConfig>> freshConfigSync = new HashMap<>();
            
            for (Map.Entry<String, Map<String, ApiResponse.FunctionConfig>> sdkEntry : response.getResult_set().entrySet()) {
                String sdkName = sdkEntry.getKey();
                Map<String, ApiResponse.FunctionConfig> featureConfigs = sdkEntry.getValue();
                
                Map<String, ServerFeatureConfig> featureMapSync = new HashMap<>();
                
                for (Map.Entry<String, ApiResponse.FunctionConfig> featureEntry : featureConfigs.entrySet()) {
                    String featureKey = featureEntry.getKey();
                    ApiResponse.FunctionConfig config = featureEntry.getValue();
                    
                    ServerFeatureConfig serverConfig = new ServerFeatureConfig(
                        config.getExtra(),
                        config.shouldOverrideProductSwitch(),
                        config.isSelectedForGrayRelease(),
                        config.getEnabled()
                    );
                    featureMapSync.put(featureKey, serverConfig);
                }
                
                freshConfigSync.put(sdkName, featureMapSync);
            }
            // For example, if sdks a and b are held and the response covers b and c, then a is
            // dropped, b is replaced and c is added.
            serverConfigSync.keySet().retainAll(freshConfigSync.keySet());
            serverConfigSync.putAll(freshConfigSync);
            
            // Built while still under configLock, so the entry reflects exactly this update.
            collectRemoteLogData(serverConfigSync);
        }
        
        LogHelper.d(TAG, "ServerConfigSync updated with " + serverConfigSync.size() + " SDKs");
    }
    
    /**
     * apply writes asynchronously. A failure here is only logged: the in-memory config is already
     * updated, and listeners are still notified afterwards.
     */
    private void cacheConfig(String configJson) {
        try {
            preferences.edit()
                .putString(KEY_CACHED_CONFIG, configJson)
                .putLong(KEY_LAST_UPDATE_TIME, System.currentTimeMillis())
                .apply();
            LogHelper.d(TAG, "Config cached locally");
        } catch (Exception e) {
            LogHelper.e(TAG, "Error caching config", e);
        }
    }
    
    /**
     * A missing, unsuccessful or unparsable cache leaves both maps empty, so queries fall back to
     * the product switch until a fetch succeeds. The canary_local entry is built only when a
     * cached config loads.
     */
    private void loadCachedConfig() {
        try {
            String cachedConfig = preferences.getString(KEY_CACHED_CONFIG, null);
            if (cachedConfig != null) {
                ApiResponse response = ApiResponse.fromJsonString(cachedConfig);
                if (response.isSuccess()) {
                    updateLocalConfig(response);
                    collectLocalLogData();
                    LogHelper.i(TAG, "Loaded cached config as fallback");
                } else {
                    LogHelper.w(TAG, "Cached config is invalid");
                }
            } else {
                LogHelper.d(TAG, "No cached config found");
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "Error loading cached config", e);
        }
    }
    
    private ServerFeatureConfig getServerFeatureConfig(String sdkName, String featureKey, Map<String, Map<String, ServerFeatureConfig>> configMap) {
        Map<String, ServerFeatureConfig> featureMap = configMap.get(sdkName);
        return featureMap != null ? featureMap.get(featureKey) : null;
    }
    
    /**
     * Scans linearly by key; a null featureKey throws here, and executeFeature's catch turns that
     * into a null result.
     */
    private Feature findFeature(SDKInfo sdkInfo, String featureKey) {
        for (Feature feature : sdkInfo.getFeatures()) {
            if (featureKey.equals(feature.getFeatureKey())) {
                return feature;
            }
        }
        return null;
    }
    
    /**
     * Skips posting when nobody is listening; otherwise the loop runs on the main thread, and one
     * listener throwing does not stop the others.
     */
    private void notifyConfigUpdated() {
        if (!configUpdateListeners.isEmpty()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ConfigUpdateListener listener : configUpdateListeners) {
                        try {
                            listener.onConfigUpdated();
                        } catch (Exception e) {
                            LogHelper.e(TAG, "Error notifying config update listener", e);
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Uses the same posting pattern as notifyConfigUpdated and passes the error text to each
     * listener.
     */
    private void notifyConfigUpdateFailed(String error) {
        if (!configUpdateListeners.isEmpty()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ConfigUpdateListener listener : configUpdateListeners) {
                        try {
                            listener.onConfigUpdateFailed(error);
                        } catch (Exception e) {
                            LogHelper.e(TAG, "Error notifying config update failure listener", e);
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Sends the same request as a full fetch. On success only the target entry is applied, but the
     * whole body is cached, so a later cold start loads every feature from it.
     */
    private void fetchCanaryConfigFromServerAndUpdate(String targetSdkName, String targetFeatureKey) {
        try {
            LogHelper.d(TAG, "Fetching canary config for " + targetSdkName + ":" + targetFeatureKey + " and updating immediately...");
            
            ApiRequest request = buildApiRequest();
            if (request == null) {
                LogHelper.w(TAG, "Failed to build API request");
                notifyConfigUpdateFailed("Failed to build API request");
                return;
            }

            String requestUrl = buildConfigUrl();
            
            HashMap<String, String> headers = new HashMap<String, String>();
            
            String requestBody = request.toJsonString();
            
            HttpClientProvider.getHttpClient().requestWithBody(HttpMethod.POST, requestUrl, headers, requestBody, new HttpCallback() {
                @Override
                public void onFinish(Response response) {
                    LogHelper.i(TAG, "Response received for " + targetSdkName + ":" + targetFeatureKey + " -> " + response);
                    
                    if (response != null) {
                        ApiResponse apiResponse = ApiResponse.fromJsonString(response.getBody());
                        
                        if (apiResponse.isSuccess()) {
                            updateSpecificConfig(apiResponse, targetSdkName, targetFeatureKey);
                            
                            cacheConfig(response.getBody());
                            
                            notifyConfigUpdated();
                            
                            LogHelper.i(TAG, "Canary config for " + targetSdkName + ":" + targetFeatureKey + " updated immediately");
                        } else {
                            String errorMsg = "Server returned error: code=" + apiResponse.getCode() + 
                                " subcode=" + apiResponse.getSubcode() + 
                                " status=" + apiResponse.getStatus();
                            LogHelper.w(TAG, errorMsg);
                            notifyConfigUpdateFailed(errorMsg);
                        }
                    } else {
                        LogHelper.w(TAG, "Failed to get response from server for " + targetSdkName + ":" + targetFeatureKey);
                        LogHelper.e(TAG, "Response is null - possible network timeout or connection failure");
                        notifyConfigUpdateFailed("Network error");
                    }
                }
            });
            
        } catch (Exception e) {
            LogHelper.e(TAG, "Error fetching canary config for " + targetSdkName + ":" + targetFeatureKey, e);
            notifyConfigUpdateFailed("Exception: " + e.getMessage());
        }
    }
    
    /**
     * A response without the target SDK or feature leaves both maps unchanged, yet a canary_remote
     * entry with the current serverConfigSync is still queued.
     */
    private void updateSpecificConfig(ApiResponse response, String targetSdkName, String targetFeatureKey) {
        if (response.getResult_set() == null) {
            return;
        }
        
        synchronized (configLock) {
            Map<String, ApiResponse.FunctionConfig> sdkConfigs = response.getResult_set().get(targetSdkName);
            if (sdkConfigs != null) {
                ApiResponse.FunctionConfig featureConfig = sdkConfigs.get(targetFeatureKey);
                if (featureConfig != null) {
                    // Built from the same fields as the full rebuilds, explicit enabled value included.
                    ServerFeatureConfig serverConfig = new ServerFeatureConfig(
                        featureConfig.getExtra(),
                        featureConfig.shouldOverrideProductSwitch(),
                        featureConfig.isSelectedForGrayRelease(),
                        featureConfig.getEnabled()
                    );
                    
                    // Readers take no lock, so each inner map is filled as a copy and then put in
                    // place, never changed while it can be read.
                    Map<String, ServerFeatureConfig> featureMap = this.serverConfig.get(targetSdkName);
                    featureMap = featureMap == null ? new HashMap<>() : new HashMap<>(featureMap);
                    featureMap.put(targetFeatureKey, serverConfig);
                    this.serverConfig.put(targetSdkName, featureMap);
                    
                    Map<String, ServerFeatureConfig> featureMapSync = this.serverConfigSync.get(targetSdkName);
                    featureMapSync = featureMapSync == null ? new HashMap<>() : new HashMap<>(featureMapSync);
                    featureMapSync.put(targetFeatureKey, serverConfig);
                    this.serverConfigSync.put(targetSdkName, featureMapSync);
                    
                    LogHelper.i(TAG, "Updated config for " + targetSdkName + ":" + targetFeatureKey + 
                        " - enabled: " + featureConfig.isSelectedForGrayRelease() + 
                        ", override: " + featureConfig.shouldOverrideProductSwitch());
                } else {
                    LogHelper.w(TAG, "No config found for feature " + targetFeatureKey + " in response");
                }
            } else {
                LogHelper.w(TAG, "No config found for SDK " + targetSdkName + " in response");
            }
            
            collectRemoteLogData(this.serverConfigSync);
        }
    }
    
    /**
     * Builds the canary_local entry from serverConfig under configLock. For each feature, enabled
     * records the gray-release selection and overlay records the override flag; the explicit
     * enabled value is not recorded. An SDK whose features all lack config is left out.
     */
    private void collectLocalLogData() {
        try {
            JSONObject localLog = new JSONObject();
            localLog.put("step", "canary_local");
            localLog.put("fingerprint", fingerprint != null ? fingerprint : "");
            localLog.put("d_s", deviceSeed);
            localLog.put("debug", isDebug ? "1" : "0");
            localLog.put("env", envName != null ? envName : "");
            
            JSONObject configJson = new JSONObject();
            synchronized (configLock) {
                for (Map.Entry<String, Map<String, ServerFeatureConfig>> sdkEntry : serverConfig.entrySet()) {
                    String sdkName = sdkEntry.getKey();
                    Map<String, ServerFeatureConfig> featureConfigs = sdkEntry.getValue();
                    
                    if (featureConfigs != null) {
                        JSONObject sdkConfigJson = new JSONObject();
                        for (Map.Entry<String, ServerFeatureConfig> featureEntry : featureConfigs.entrySet()) {
                            String featureKey = featureEntry.getKey();
                            ServerFeatureConfig featureConfig = featureEntry.getValue();
                            if (featureConfig != null) {
                                JSONObject featureConfigJson = new JSONObject();
                                featureConfigJson.put("enabled", featureConfig.isSelectedForGrayRelease());
                                featureConfigJson.put("overlay", featureConfig.shouldOverrideProductSwitch());
                                sdkConfigJson.put(featureKey, featureConfigJson);
                            }
                        }
                        if (sdkConfigJson.length() > 0) {
                            configJson.put(sdkName, sdkConfigJson);
                        }
                    }
                }
            }
            localLog.put("config", configJson);
            
            // The volatile write publishes the complete entry to uploadLogProxy, which may run on
            // another thread.
            localLogData = localLog;
            LogHelper.d(TAG, "Local log data collected for canary_local: " + localLog.toString());
            
        } catch (Exception e) {
            LogHelper.e(TAG, "Error collecting local log data", e);
        }
    }
    
    /**
     * Uses the same layout as the local entry, with step canary_remote, built from the map passed
     * in. Callers hold configLock while this reads the map.
     */
    private void collectRemoteLogData(Map<String, Map<String, ServerFeatureConfig>> serverConfigSync) {
        try {
            JSONObject remoteLog = new JSONObject();
            remoteLog.put("step", "canary_remote");
            remoteLog.put("fingerprint", fingerprint != null ? fingerprint : "");
            remoteLog.put("d_s", deviceSeed);
            remoteLog.put("debug", isDebug ? "1" : "0");
            remoteLog.put("env", envName != null ? envName : "");
            
            JSONObject configJson = new JSONObject();
            for (Map.Entry<String, Map<String, ServerFeatureConfig>> sdkEntry : serverConfigSync.entrySet()) {
                String sdkName = sdkEntry.getKey();
                Map<String, ServerFeatureConfig> featureConfigs = sdkEntry.getValue();
                
                if (featureConfigs != null) {
                    JSONObject sdkConfigJson = new JSONObject();
                    for (Map.Entry<String, ServerFeatureConfig> featureEntry : featureConfigs.entrySet()) {
                        String featureKey = featureEntry.getKey();
                        ServerFeatureConfig featureConfig = featureEntry.getValue();
                        if (featureConfig != null) {
                            JSONObject featureConfigJson = new JSONObject();
                            featureConfigJson.put("enabled", featureConfig.isSelectedForGrayRelease());
                            featureConfigJson.put("overlay", featureConfig.shouldOverrideProductSwitch());
                            sdkConfigJson.put(featureKey, featureConfigJson);
                        }
                    }
                    if (sdkConfigJson.length() > 0) {
                        configJson.put(sdkName, sdkConfigJson);
                    }
                }
            }
            remoteLog.put("config", configJson);
            
            // Each call adds a new entry rather than replacing an earlier one, so several
            // refreshes before an upload produce several entries.
            remoteLogQueue.offer(remoteLog);
            LogHelper.d(TAG, "Remote log data collected for canary_remote: " + remoteLog.toString());
            
        } catch (Exception e) {
            LogHelper.e(TAG, "Error collecting remote log data", e);
        }
    }
    
    /**
     * Combines gameId, platform, package, channel, the debug flag, the seed and each registered
     * SDK's version into the fingerprint.
     */
    private void regenerateFingerprint() {
        Map<String, String> sdkVersions = new HashMap<>();
        for (Map.Entry<String, SDKInfo> entry : sdkRegistry.entrySet()) {
            sdkVersions.put(entry.getKey(), entry.getValue().getVersion());
        }
        this.fingerprint = FingerprintGenerator.generate(
            gameId, platform, packageName, appChannel, isDebug, deviceSeed, sdkVersions
        );
        LogHelper.d(TAG, "Fingerprint regenerated: " + this.fingerprint);
    }
    
    /**
     * Maps udid to a bucket in 0..99 using the unsigned value of its String hash. For udid a, the
     * hashCode is 97, giving 97; a hash of -1 becomes 4294967295 unsigned, giving 95. A null or
     * empty udid gives 0.
     */
    private int computeDeviceSeed() {
        if (udid == null || udid.isEmpty()) {
            return 0;
        }
        long hashCode = Integer.toUnsignedLong(udid.hashCode());
        long seed = hashCode % 100;
        return (int) seed;
    }
}
