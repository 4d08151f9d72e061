/*
 * Retrofit service that fetches any URL as a raw response body; @Streaming lets callers read large
 * downloads as they arrive instead of buffering them whole.
 */
package com.dorratec.gimbal.net.download;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface DownloadApi {
    @Streaming
    @GET
    Call<ResponseBody> download(@Url String url);
}
