// Stand-in for OkGo 3's StringCallback: the answer's body as text.
package com.lzy.okgo.callback;

import java.io.IOException;

public abstract class StringCallback extends Callback<String> {
    @Override
    public String convertResponse(okhttp3.Response answer) throws IOException {
        return answer.body().string();
    }
}
