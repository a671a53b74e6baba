/*
 * Acts as the "ngbilling_assistant" relay channel on top of SdkBase and hands almost all real work
 * to the ExtendFuncManager singleton. The constructor sets the second-channel and no-pay
 * properties, and init registers this object with the manager before reporting success. Login
 * succeeds at once with fixed identity values. Both extendFunc variants parse a JSON request, drop
 * requests addressed to another channel and pass the rest to the manager. Failures there are
 * echoed back through extendFuncCall with an UNKNOWN_ERROR code. Resume and activity-result events
 * are forwarded to the manager with this object and myCtx.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.ngbillingassistant.ExtendCode;
import com.netease.ntunisdk.ngbillingassistant.ExtendFuncManager;

import java.util.Arrays;

import org.json.JSONObject;

public class SdkNgBillingAssistant extends SdkBase {
    private static final String TAG = "SdkNgBillingAssistant";
    private static final String SDK_VERSION = "1.1.0";
    private static final String CHANNEL = "ngbilling_assistant";
    /** * 使用ngbilling_assistant中转渠道 */
    public SdkNgBillingAssistant(Context context) {
        super(context);
        setPropInt("INNER_MODE_SECOND_CHANNEL",1);
        setPropInt("INNER_MODE_NO_PAY", 1);
    }

    @Override
    public void init(final OnFinishInitListener listener) {
        setFeature("FEATURE_HAS_SHARE",true);
        UniSdkUtils.d(TAG, "init...");
        // The manager is initialized before finishInit(0), so extendFunc calls made after init
        // completes find it set up.
        ExtendFuncManager.getInstance().init(this);
        listener.finishInit(0);
    }

    @Override
    public void login(){
        // No user interaction happens: fixed UIN and SESSION strings are stored, LOGIN_STAT is set
        // to 1, and loginDone(0) reports success right away.
        setPropStr("UIN","SdkNgBillingAssistantUid");
        setPropStr("SESSION","SdkNgBillingAssistantSession");
        setPropInt("LOGIN_STAT", 1);

        loginDone(0);
    }

    @Override
    public String getLoginSession() {
        // Before login this returns "not_login", while getLoginUid returns an empty string in the
        // same state.
        if( hasLogin() ){
            return getPropStr("SESSION");
        }else{
            return "not_login";
        }
    }

    @Override
    public String getLoginUid() {
        if (hasLogin()) {
            return getPropStr("UIN");
        } else {
            return "";
        }
    }

    @Override
    public void sdkOnResume() {
        ExtendFuncManager.getInstance().onResume(this, myCtx);
    }

    @Override
    protected String getUniSDKVersion() {
        // Concatenating with an empty string turns the version into a plain String, here "1.1.0".
        return "" + getSDKVersion();
    }

    @Override
    public void extendFunc(String jsonStr) {
        UniSdkUtils.i(TAG, "extendFunc: " + jsonStr);
        String channel = "";
        try {
            JSONObject data = new JSONObject(jsonStr);
            String methodId = data.optString("methodId");
            channel = data.optString("channel");
            // 如果是中转渠道，channel需要和业务渠道保持一致
            if (!TextUtils.isEmpty(channel) && !getChannel().equalsIgnoreCase(channel)) {
                return;
            }
            ExtendFuncManager.getInstance().extendFunc(methodId, data, this, myCtx);
        } catch (Exception e) {
            e.printStackTrace();
            UniSdkUtils.d(TAG, "extendFunc JSONException:" + e.getMessage());
            if (!TextUtils.isEmpty(channel)) {
                try {
                    // The original request is parsed again so the reply carries every field the
                    // caller sent, plus respCode and respMsg.
                    JSONObject data = new JSONObject(jsonStr);
                    data.put("respCode", ExtendCode.UNKNOWN_ERROR.getCode());
                    data.put("respMsg", ExtendCode.UNKNOWN_ERROR.getDescribe());
                    extendFuncCall(data.toString());
                } catch (Exception exception) {
                    UniSdkUtils.e(TAG, "extendFuncCall UNKNOWN_ERROR error: " + exception.getMessage());
                }
            }
        }
    }

    @Override
    public void extendFunc(String jsonStr, Object... objects) {
        UniSdkUtils.i(TAG, "extendFunc: " + jsonStr + ", " + Arrays.toString(objects));
        String channel = "";
        try {
            JSONObject data = new JSONObject(jsonStr);
            String methodId = data.optString("methodId");
            channel = data.optString("channel");
            // 如果是中转渠道，channel需要和业务渠道保持一致
            if (!TextUtils.isEmpty(channel) && !getChannel().equalsIgnoreCase(channel)) {
                return;
            }
            ExtendFuncManager.getInstance().extendFunc(methodId, data, this, myCtx, objects);
        } catch (Exception e) {
            e.printStackTrace();
            UniSdkUtils.d(TAG, "extendFunc JSONException:" + e.getMessage());
            if (!TextUtils.isEmpty(channel)) {
                try {
                    JSONObject data = new JSONObject(jsonStr);
                    data.put("respCode", ExtendCode.UNKNOWN_ERROR.getCode());
                    data.put("respMsg", ExtendCode.UNKNOWN_ERROR.getDescribe());
                    extendFuncCall(data.toString());
                } catch (Exception exception) {
                    UniSdkUtils.e(TAG, "extendFuncCall UNKNOWN_ERROR error: " + exception.getMessage());
                }
            }
        }
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    public void checkOrder(OrderInfo info) {}

    @Override
    public void logout() {}

    @Override
    public void share(ShareInfo shareInfo) {
    }

    @Override
    public void openManager() {}

    @Override
    protected String specialShareChannel(ShareInfo shareInfo) {
        // Share channel 308 is mapped to this SDK's own channel name; every other value yields "".
        if (shareInfo.getShareChannel() == 308) {
            return getChannel();
        }
        return "";
    }

    @Override
    public void upLoadUserInfo() {}

    @Override
    public void sdkOnRestart() {}

    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results are passed on untouched so the manager can match its own request codes.
        ExtendFuncManager.getInstance().onActivityResult(requestCode, resultCode, data, this, myCtx);
    }
}
