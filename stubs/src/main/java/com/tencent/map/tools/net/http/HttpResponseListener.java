package com.tencent.map.tools.net.http;

// Stand-in for the Tencent map tools' HttpResponseListener.
public interface HttpResponseListener<T> {
    void onSuccess(int statusCode, T result);

    void onFailure(int statusCode, String message, Throwable throwable);
}
