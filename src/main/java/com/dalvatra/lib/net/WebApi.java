/*
 * Retrofit service whose methods all take a dynamic @Url and return an RxJava Observable. Plain
 * variants emit the body as a String, and Raw variants wrap it in Response<String> so the status
 * and headers stay visible. Map parameters become query parameters for GET and form-encoded fields
 * for POST, and an Object is written as the request body.
 */
package com.dalvatra.lib.net;

import java.util.Map;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

import rx.Observable;

public interface WebApi {
    @GET
    Observable<String> executeGet(@Url String url);

    @GET
    Observable<String> executeGet(@Url String url, @QueryMap Map<String, String> params);

    @POST
    Observable<String> executePost(@Url String url);

    @FormUrlEncoded
    @POST
    Observable<String> executePost(@Url String url, @FieldMap Map<String, String> params);

    @POST
    Observable<String> executePost(@Url String url, @Body Object body);

    @GET
    Observable<Response<String>> executeGetRaw(@Url String url);

    @GET
    Observable<Response<String>> executeGetRaw(@Url String url, @QueryMap Map<String, String> params);

    @POST
    Observable<Response<String>> executePostRaw(@Url String url);

    @FormUrlEncoded
    @POST
    Observable<Response<String>> executePostRaw(@Url String url, @FieldMap Map<String, String> params);

    @POST
    Observable<Response<String>> executePostRaw(@Url String url, @Body Object body);
}
