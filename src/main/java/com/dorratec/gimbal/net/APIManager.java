/*
 * Runs one Retrofit call described by an APIParam. The constructor keeps the param's adapter,
 * builds Retrofit from its base URL, timeout and converter factory, and asks the param for its
 * Call. That call runs once, asynchronously through enqueue with results sent to the adapter, or
 * synchronously through execute. A second run throws IllegalStateException.
 */
package com.dorratec.gimbal.net;

import com.dorratec.gimbal.net.api.base.APIParam;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

public class APIManager {

    private OnRequestAdapter adapter;
    private boolean executed;
    private Call call;

    public APIManager(APIParam param) {
        this.adapter = param.getOnRequestAdapter();
        Retrofit retrofit = RetrofitConfig.getRetrofit(param.getBaseUrl(),
                param.getTimeOut(), param.getConverterFactory());
        call = param.method(retrofit);
    }

    /**
     * 异步请求
     */
    public void enqueue(APIParam param) {
        if (executed) {
            throw new IllegalStateException("Already executed.");
        }
        executed = true;
        call.enqueue((new Callback() {

            @Override
            public void onResponse(Call call, Response response) {
                if (adapter != null) {
                    // A non-2xx response becomes an HttpException passed to onFailed, so onSuccess
                    // only ever receives bodies of successful responses.
                    if (response.isSuccessful()) {
                        adapter.onSuccess(response.body());
                    } else {
                        adapter.onFailed(new HttpException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                if (adapter != null) {
                    adapter.onFailed(t);
                }
            }
        }));
    }

    /**
     * 同步请求
     */
    public Object execute() throws IOException {
        if (executed) {
            throw new IllegalStateException("Already executed.");
        }
        executed = true;
        // Only the body is returned; for a non-2xx response Retrofit's body() is null, so the
        // caller gets null rather than an exception.
        return call.execute().body();
    }

    /**
     * 取消请求
     */
    public void cancel() {
        call.cancel();
    }

}
