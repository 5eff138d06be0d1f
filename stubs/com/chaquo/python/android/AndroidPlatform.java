package com.chaquo.python.android;

import android.content.Context;

/** Replacement for Chaquopy's Android platform: the context Python is started for. */
public class AndroidPlatform {
    final Context context;

    public AndroidPlatform(Context context) {
        this.context = context;
    }
}
