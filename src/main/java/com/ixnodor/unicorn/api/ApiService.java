/*
 * Declares the Retrofit endpoints that ApiClient.getService builds. Four form-encoded posts send a
 * flat field map, usually from RequestParams.toMap, and expect a BaseResponse. One multipart post
 * sends four parts to BaseAPI. fetchUrl returns a raw body as a String, read through the scalars
 * converter that ApiClient adds.
 */
package com.ixnodor.unicorn.api;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

import java.util.Map;

import okhttp3.MultipartBody;

public interface ApiService {

    /**
     * Each form post encodes every map entry as one form field, so the keys c, t and d from
     * RequestParams become the request body.
     */
    @POST("BaseAPI")
    @FormUrlEncoded
    Call<BaseResponse> postBaseApi(@FieldMap Map<String, String> map);

    @POST("AppApi")
    @FormUrlEncoded
    Call<BaseResponse> postAppApi(@FieldMap Map<String, String> map);

    @POST("CollectApi")
    @FormUrlEncoded
    Call<BaseResponse> postCollectApi(@FieldMap Map<String, String> map);

    @POST("BackApi")
    @FormUrlEncoded
    Call<BaseResponse> postBackApi(@FieldMap Map<String, String> map);

    @Multipart
    @POST("BaseAPI")
    Call<BaseResponse> uploadFiles(@Part MultipartBody.Part type,
                                   @Part MultipartBody.Part command,
                                   @Part MultipartBody.Part params,
                                   @Part MultipartBody.Part file);

    @GET
    Call<String> fetchUrl(@Url String url);
}
