/*
 * Builds Retrofit instances for API and download requests. API instances share one lazily created
 * OkHttpClient with ApiLogInterceptor, each copied with its own connect timeout in seconds, and an
 * empty base URL falls back to a default. Download instances use a fresh client without the
 * logging interceptor and trim their URL to a base.
 */
package com.dorratec.gimbal.net;

import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitConfig {

    private static OkHttpClient mOkHttpClient;

    private static CallAdapter.Factory rxJavaCallAdapterFactory = RxJavaCallAdapterFactory.create();

    public static Retrofit getRetrofit(String url, int timeOut, Converter.Factory converterFactory) {
        return new Retrofit.Builder()
                .baseUrl(initUrl(url))
                .client(initConfig(timeOut))
                .addConverterFactory(converterFactory)
                .addCallAdapterFactory(rxJavaCallAdapterFactory)
                .build();
    }

    public static Retrofit getDownloadRetrofit(String url,int timeOut){
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeOut, TimeUnit.SECONDS)
                .build();
        return new Retrofit.Builder()
                .client(client)
                .baseUrl(getBasUrl(url))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(rxJavaCallAdapterFactory)
                .build();
    }
    private static String getBasUrl(String url){
        String prefix = "" ;
        int next = url.indexOf("://");
        if(next!=-1){
            //有协议头
            prefix = url.substring(0,next+3);
            url = url.substring(next+3);
        }
        next = url.indexOf("/");
        if(next!=-1){
            url = url.substring(0,next+1) ;
        }
        return prefix+url ;
    }
    /**
     * 获取retrofit标准配置
     */
    private static OkHttpClient initConfig(int timeOut) {
        if (mOkHttpClient == null) {
            mOkHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(new ApiLogInterceptor())
                    .build();
        }

        // newBuilder keeps the shared client's interceptors and connection pool, so every timeout
        // variant still logs.
        return mOkHttpClient.newBuilder().connectTimeout(timeOut, TimeUnit.SECONDS).build();
    }

    /**
     * 初始化URL
     */
    private static String initUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            url = "http://api.example:3000/v1/";
        }
        return url;
    }

}
