/*
 * Subclasses supply method(), which turns a Retrofit into their Call. This class holds the base
 * URL, a timeout defaulting to 20 seconds and a Gson converter factory. The first enqueue, cancel
 * or excute lazily creates one APIManager from these settings, so setters only count if called
 * before it. That manager runs its call once, so a second enqueue or excute throws.
 */
package com.dorratec.gimbal.net.api.base;

import com.dorratec.gimbal.net.APIManager;
import com.dorratec.gimbal.net.OnRequestAdapter;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 请求参数基类
 */
public abstract class APIParam<T> {
    private int timeOut;
    private String baseUrl;
    private OnRequestAdapter<T> adapter;
    private APIManager apiManager;

    private Converter.Factory  converterFactory = GsonConverterFactory.create();
    public APIParam() {
        timeOut = 20;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public final OnRequestAdapter<T> getOnRequestAdapter() {
        return adapter;
    }

    public Converter.Factory getConverterFactory(){
        return converterFactory ;
    }

    public void setConverterFactory(Converter.Factory factory){
        converterFactory = factory ;
    }

    public final void enqueue() {
        initApimanager();
        apiManager.enqueue(this);
    }

    /**
     * The adapter is stored before the manager is created because APIManager copies it only in its
     * constructor; passing a different adapter after the first call has no effect.
     */
    public final void enqueue(OnRequestAdapter<T> adapter) {
        this.adapter = adapter;
        initApimanager();
        apiManager.enqueue(this);
    }

    public final void cancel() {
        initApimanager();
        apiManager.cancel();;
    }


    public final T excute() throws IOException {
        initApimanager();
        return (T) apiManager.execute();
    }

    private void initApimanager() {
        if (apiManager == null) {
            apiManager = new APIManager(this);
        }
    }

    public abstract Call<T> method(Retrofit retrofit);
}
