package com.netease.messiah;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. Creates the engine-side classes and registers them with the engine, hands the
 * engine's bridge calls to them, and hands every bridge reply and service event back to the
 * engine through NativeOnExtendFuncCall.
 */
public class MainActivity extends Activity implements Channel {
    private static final String TAG = "Messiah MainActivity";

    private CCLive mCCLive;
    private Record mRecord;
    private TranssionGamepad mGamepad;
    private final Observer<String> mServiceObserver = this::onExtendFuncCall;

    static {
        System.loadLibrary("Game");
    }

    public static native void NativeOnExtendFuncCall(String json);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCCLive = new CCLive(this);
        mCCLive.initialize();
        mRecord = new Record(this);
        mRecord.initialize();
        mGamepad = new TranssionGamepad(this, this);
        BGDLService.getServiceLiveData().observeForever(mServiceObserver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCCLive.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCCLive.onResume();
    }

    @Override
    protected void onDestroy() {
        BGDLService.getServiceLiveData().removeObserver(mServiceObserver);
        mGamepad.destroy();
        mCCLive.onDestroy();
        mRecord.releaseRecorder();
        mRecord.releasePlayer();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (!mGamepad.onPermissionResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The engine's bridge calls, one JSON object each. They run on the UI thread, where the
     * gamepad bridge also takes its results.
     */
    public void extendFuncCall(final String json) {
        runOnUiThread(() -> {
            try {
                JSONObject command = new JSONObject(json);
                if (TranssionGamepad.METHOD.equals(command.optString("methodId"))) {
                    mGamepad.execute(command);
                }
            } catch (JSONException e) {
                Log.e(TAG, "bridge call is not a JSON object: " + json);
            }
        });
    }

    @Override
    public void onExtendFuncCall(String json) {
        NativeOnExtendFuncCall(json);
    }
}
