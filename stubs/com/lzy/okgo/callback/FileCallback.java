// Stand-in for OkGo 3's FileCallback: writes the answer's body into destFileDir/destFileName.
package com.lzy.okgo.callback;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;

public abstract class FileCallback extends Callback<File> {
    private final String mDestFileDir;
    private final String mDestFileName;

    public FileCallback(String destFileDir, String destFileName) {
        mDestFileDir = destFileDir;
        mDestFileName = destFileName;
    }

    /**
     * Unlike OkGo 3, this stub fills no default dir or name and reports no progress.
     */
    @Override
    public File convertResponse(okhttp3.Response answer) throws IOException {
        File dir = new File(mDestFileDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, mDestFileName);
        try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
            sink.writeAll(answer.body().source());
        }
        return file;
    }
}
