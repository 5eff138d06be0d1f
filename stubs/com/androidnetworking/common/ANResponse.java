package com.androidnetworking.common;

/** Replacement for Fast Android Networking's synchronous response: success and the parsed body. */
public class ANResponse<T> {
    private final T result;
    private final boolean success;

    ANResponse(T result, boolean success) {
        this.result = result;
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getResult() {
        return result;
    }
}
