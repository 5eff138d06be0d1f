package com.chaquo.python.android;

import android.app.Application;

import com.chaquo.python.Python;

/** Replacement for Chaquopy's application class: starts Python when the application is created. */
public class PyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        if (!Python.isStarted()) Python.start(new AndroidPlatform(this));
    }
}
