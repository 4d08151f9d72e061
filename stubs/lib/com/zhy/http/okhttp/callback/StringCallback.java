/*
 * Stands in for the okhttp-utils library's StringCallback, which no registry serves: a
 * replacement written for this project from NetworkService's calls. The body arrives as a String.
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Response;

public abstract class StringCallback extends Callback<String> {

    @Override
    public String parseNetworkResponse(Response response, int id) throws Exception {
        return response.body().string();
    }
}
