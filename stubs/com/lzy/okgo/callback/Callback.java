// Stand-in for OkGo 3's callback type: turns an OkHttp answer into T, then hands it to onSuccess.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

import java.io.IOException;

public abstract class Callback<T> {
    public abstract T convertResponse(okhttp3.Response answer) throws IOException;

    public abstract void onSuccess(Response<T> response);
}
