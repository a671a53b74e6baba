package com.transsion.gamepad.sdk;

public final class R {
    private R() {
    }
}
