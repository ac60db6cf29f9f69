package com.pelvovel.android_sdk;

public final class R {
    private R() {
    }
}
