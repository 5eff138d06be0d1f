package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * Replacement for Fast Android Networking's entry point (no registry serves that library): the requests
 * the app builds run synchronously through OkHttp, see {@link ANRequest}.
 */
public class AndroidNetworking {
    /** Start-up: the requests' client gets a 10 MB disk cache ("cache_an" in the cache directory) and 60 s timeouts. */
    public static void initialize(Context context) {
        ANRequest.defaultClient = new OkHttpClient.Builder()
                .cache(new Cache(new File(context.getCacheDir(), "cache_an"), 10L * 1024 * 1024))
                .connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }
}
