/*
 * Runs each built request on the caller's thread through OkHttp, after mapping its host.
 */
package com.androidnetworking.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.HostMap;

/**
 * Replacement for Fast Android Networking's request and its builders (no registry serves that library).
 * The request runs on the calling thread through OkHttp; every URL goes through {@link HostMap} first.
 * A failed connection, a status other than 2xx or a body that does not parse gives an unsuccessful response.
 */
public class ANRequest {
    public static OkHttpClient defaultClient = new OkHttpClient();

    private final Builder<?> builder;

    private ANRequest(Builder<?> builder) {
        this.builder = builder;
    }

    private interface Parser<T> {
        T parse(String body) throws JSONException;
    }

    public ANResponse<JSONObject> executeForJSONObject() {
        return execute(JSONObject::new);
    }

    public ANResponse<JSONArray> executeForJSONArray() {
        return execute(JSONArray::new);
    }

    public ANResponse<String> executeForString() {
        return execute(body -> body);
    }

    private <T> ANResponse<T> execute(Parser<T> parser) {
        HttpUrl url = HttpUrl.parse(HostMap.map(builder.url));
        if (url == null) return new ANResponse<>(null, false);
        HttpUrl.Builder urlBuilder = url.newBuilder();
        if (builder instanceof GetRequestBuilder) {
            for (String[] parameter : ((GetRequestBuilder) builder).queryParameters)
                urlBuilder.addQueryParameter(parameter[0], parameter[1]);
        }
        Request.Builder request = new Request.Builder().url(urlBuilder.build());
        for (String[] header : builder.headers) request.addHeader(header[0], header[1]);
        if (builder instanceof PostRequestBuilder) {
            String type = null;
            for (String[] header : builder.headers) if (header[0].equalsIgnoreCase("Content-Type")) type = header[1];
            byte[] body = ((PostRequestBuilder) builder).body;
            request.post(RequestBody.create(body == null ? new byte[0] : body, type == null ? null : MediaType.parse(type)));
        }
        OkHttpClient client = builder.client != null ? builder.client : defaultClient;
        try (Response response = client.newCall(request.build()).execute()) {
            ResponseBody body = response.body();
            // Every failure, including a non-2xx status, gives a null result with no error
            // details; the library's response carries an ANError with the status and body.
            if (!response.isSuccessful() || body == null) return new ANResponse<>(null, false);
            return new ANResponse<>(parser.parse(body.string()), true);
        } catch (IOException | JSONException e) {
            return new ANResponse<>(null, false);
        }
    }

    @SuppressWarnings("unchecked")
    abstract static class Builder<B extends Builder<B>> {
        final String url;
        final List<String[]> headers = new ArrayList<>();
        OkHttpClient client;

        Builder(String url) {
            this.url = url;
        }

        public B addHeaders(String name, String value) {
            headers.add(new String[]{name, value});
            return (B) this;
        }

        public B setPriority(Priority priority) {
            return (B) this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }

    public static class GetRequestBuilder extends Builder<GetRequestBuilder> {
        final List<String[]> queryParameters = new ArrayList<>();

        public GetRequestBuilder(String url) {
            super(url);
        }

        public GetRequestBuilder addQueryParameter(String name, String value) {
            queryParameters.add(new String[]{name, value});
            return this;
        }
    }

    public static class PostRequestBuilder extends Builder<PostRequestBuilder> {
        byte[] body;

        public PostRequestBuilder(String url) {
            super(url);
        }

        public PostRequestBuilder addByteBody(byte[] bytes) {
            body = bytes;
            return this;
        }

        public PostRequestBuilder setOkHttpClient(OkHttpClient okHttpClient) {
            client = okHttpClient;
            return this;
        }
    }
}
