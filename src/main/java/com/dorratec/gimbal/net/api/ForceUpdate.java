/*
 * Request whose Call is a GET of zyGimbalAssistant/lock.json, parsed into a Response holding one
 * boolean force flag.
 */
package com.dorratec.gimbal.net.api;

import com.dorratec.gimbal.net.api.base.APIParam;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;

public class ForceUpdate  extends APIParam<ForceUpdate.Response> {


    public ForceUpdate() {

    }

    @Override
    public Call<Response> method(Retrofit retrofit) {
        return retrofit.create(IForceUpdate.class).forceUpdate();
    }

    public interface IForceUpdate {
        @GET("zyGimbalAssistant/lock.json")
        Call<Response> forceUpdate();
    }

    public class Response {
        public boolean force;
    }
}
