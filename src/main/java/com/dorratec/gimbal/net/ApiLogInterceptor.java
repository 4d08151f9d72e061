/*
 * OkHttp interceptor that logs each request and its response body through AppLog, then hands back
 * a rebuilt response.
 */
package com.dorratec.gimbal.net;

import com.dorratec.gimbal.util.AppLog;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ApiLogInterceptor implements Interceptor {
    private static final String TAG = "ApiLogInterceptor";

    public ApiLogInterceptor() {
    }


    @Override
    public Response intercept(Chain chain) throws IOException {
        AppLog.log(TAG, "request:"+chain.request().toString());
        Response response = chain.proceed(chain.request());
        MediaType mediaType = response.body().contentType();
        // string() consumes the body stream, so a new ResponseBody with the same content type and
        // text is built below; without it later readers would find the body already read.
        String content = response.body().string();
        AppLog.log(TAG, "response body:"+content);
        if (response.body() != null) { // 输出返回结果中的body
            ResponseBody body = ResponseBody.create(mediaType, content);
            return response.newBuilder().body(body).build();
        }
        return response;
    }
}
