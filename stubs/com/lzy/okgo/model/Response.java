// Stand-in for OkGo 3's Response: the converted body and the HTTP status message.
package com.lzy.okgo.model;

public class Response<T> {
    private final T mBody;
    private final String mMessage;

    public Response(T body, String message) {
        mBody = body;
        mMessage = message;
    }

    public T body() {
        return mBody;
    }

    public String message() {
        return mMessage;
    }
}
