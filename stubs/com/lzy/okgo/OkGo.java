// Stand-in for OkGo 3 (com.lzy.okgo), which no registry reached here serves: only the calls
// UpdateActivity makes, handing the HTTP work on to OkHttp.
package com.lzy.okgo;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

public class OkGo {
    private static final String TAG = "OkGo";
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static <T> Request<T> post(String url) {
        return new Request<>(url, true);
    }

    public static <T> Request<T> get(String url) {
        return new Request<>(url, false);
    }

    public static class Request<T> {
        private final okhttp3.Request.Builder mBuilder;

        Request(String url, boolean post) {
            mBuilder = new okhttp3.Request.Builder().url(url);
            if (post) {
                mBuilder.post(RequestBody.create(null, new byte[0]));
            }
        }

        public Request<T> tag(Object tag) {
            mBuilder.tag(tag);
            return this;
        }

        // runs off the main thread; onSuccess comes on the main thread, and only for a successful answer
        public void execute(final Callback<T> callback) {
            CLIENT.newCall(mBuilder.build()).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Here a failed request or an unsuccessful answer is only logged, and the
                    // callback never hears of it, whereas OkGo itself reports errors through the
                    // callback's onError.
                    Log.e(TAG, "request failed: " + call.request().url(), e);
                }

                @Override
                public void onResponse(Call call, okhttp3.Response answer) {
                    try {
                        if (!answer.isSuccessful()) {
                            Log.e(TAG, "HTTP " + answer.code() + ": " + call.request().url());
                            return;
                        }
                        final Response<T> response = new Response<>(callback.convertResponse(answer), answer.message());
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(response);
                            }
                        });
                    } catch (IOException e) {
                        Log.e(TAG, "reading the answer failed: " + call.request().url(), e);
                    } finally {
                        answer.close();
                    }
                }
            });
        }
    }
}
