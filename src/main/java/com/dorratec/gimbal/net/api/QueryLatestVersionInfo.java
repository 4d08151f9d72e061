/*
 * Request that GETs app/queryLatestVersionInfo with platform and channel query parameters and
 * parses the reply as a VersionInfoEntity.
 */
package com.dorratec.gimbal.net.api;

import com.dorratec.gimbal.net.api.base.APIParam;
import com.dorratec.gimbal.net.api.entity.VersionInfoEntity;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class QueryLatestVersionInfo extends APIParam<VersionInfoEntity> {

    /**
     * Both values are fixed and have no setters, so every request sends the same pair:
     * app/queryLatestVersionInfo?platform=Android&channel=GooglePlay.
     */
    private String platform = "Android";
    private String channel = "GooglePlay";

    public QueryLatestVersionInfo() {

    }

    @Override
    public Call<VersionInfoEntity> method(Retrofit retrofit) {
        return retrofit.create(IQueryLatestVersionInfo.class).queryLatestVersionInfo(platform, channel);
    }

    public interface IQueryLatestVersionInfo {
        @GET("app/queryLatestVersionInfo")
        Call<VersionInfoEntity> queryLatestVersionInfo(@Query("platform") String platform,
                                  @Query("channel")String channel
          );
    }
}
