package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

/**
 * Replacement for Fast Android Networking's entry point (no registry serves that library): the requests
 * the app builds run synchronously through OkHttp, see {@link ANRequest}.
 */
public class AndroidNetworking {
    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }
}
