/*
 * Downloads a URL into a file and relays progress, success or failure to the caller's callback on
 * the main thread. Each startDownLoad call starts its own thread. That thread runs the request
 * synchronously and then copies the body to filePath/fileName in 8 KB chunks. Progress is posted
 * only when the whole percentage differs from the last one posted. Each call ends with exactly one
 * downloadSuccess or one downloadFailed.
 */
package com.dorratec.gimbal.net.download;

import android.os.Handler;
import android.os.Looper;

import com.dorratec.gimbal.net.RetrofitConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Downloads a file through DownloadApi on a worker thread and reports progress (percent), the
 * saved file or the failure on the main thread.
 */
public class DownLoadHelper {
    /**
     * Shared instance; the helper keeps no per-download state, so concurrent downloads each run on
     * their own thread.
     */
    private static final DownLoadHelper instance = new DownLoadHelper();

    /**
     * Bound to the main looper, so every callback method runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface OnDownloadCallback {
        void downloadProgress(int progress);

        void downloadSuccess(String filePath);

        void downloadFailed(Throwable t);
    }

    public static DownLoadHelper getInstance() {
        return instance;
    }

    public void startDownLoad(final String filePath, final String url, final String fileName, final OnDownloadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // execute blocks until the response headers arrive, which is why the whole
                    // body of this method runs off the main thread.
                    Response<ResponseBody> response = RetrofitConfig.getDownloadRetrofit(url, 30)
                            .create(DownloadApi.class).download(url).execute();
                    // A non-2xx reply is reported through downloadFailed with the status code in
                    // the message; no file is written for it.
                    if (!response.isSuccessful()) {
                        throw new java.io.IOException("HTTP " + response.code());
                    }
                    File file = new File(filePath, fileName);
                    // Creates missing parent folders so that the FileOutputStream below can open
                    // the file.
                    file.getParentFile().mkdirs();
                    ResponseBody body = response.body();
                    // contentLength is -1 when the server sends no length; progress then stays 0
                    // until success is reported.
                    long total = body.contentLength();
                    long done = 0;
                    int last = -1;
                    InputStream in = body.byteStream();
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // For example, 8192 of 20480 bytes done gives 8192 * 100 / 20480 = 40.
                        final int progress = total > 0 ? (int) (done * 100 / total) : 0;
                        if (progress != last) {
                            last = progress;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.downloadProgress(progress);
                                }
                            });
                        }
                    }
                    out.close();
                    in.close();
                    final String path = file.getAbsolutePath();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.downloadSuccess(path);
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.downloadFailed(e);
                        }
                    });
                }
            }
        }).start();
    }
}
