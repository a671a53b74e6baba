package com.netease.messiah;

/**
 * Carries a bridge JSON string from the Java side to the engine.
 */
public interface Channel {
    void onExtendFuncCall(String json);
}
