/*
 * Stands in for the okhttp-utils library's GET request builder, which no registry serves: a
 * replacement written for this project from NetworkService's calls, on okhttp3.
 */
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import okhttp3.Request;

public class GetBuilder {

    private final Request.Builder builder = new Request.Builder().get();

    public GetBuilder url(String url) {
        builder.url(url);
        return this;
    }

    public GetBuilder addHeader(String name, String value) {
        builder.addHeader(name, value);
        return this;
    }

    public GetBuilder tag(Object tag) {
        builder.tag(tag);
        return this;
    }

    public RequestCall build() {
        return new RequestCall(builder.build());
    }
}
