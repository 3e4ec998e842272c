/*
 * Retrofit service for a streamed GET of a dynamic URL with a caller-supplied Range header,
 * emitting the raw body.
 */
package com.dalvatra.lib.net;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import rx.Observable;

public interface FileApi {
    @Streaming
    @GET
    Observable<ResponseBody> download(@Header("Range") String range, @Url String url);
}
