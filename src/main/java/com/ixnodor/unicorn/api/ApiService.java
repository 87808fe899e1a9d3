package com.ixnodor.unicorn.api;

import b.b.d;
import b.b.e;
import b.b.f;
import b.b.l;
import b.b.o;
import b.b.q;
import b.b.x;

import java.util.Map;

import okhttp3.MultipartBody;

/**
 * Each map argument is the one built by RequestParams.toMap(). The four post methods differ only
 * in path and all answer with the BaseResponse envelope.
 */
public interface ApiService {

    @o(a = "BaseAPI")
    @e
    b.b_2<BaseResponse> postBaseApi(@d Map<String, String> map);

    @o(a = "AppApi")
    @e
    b.b_2<BaseResponse> postAppApi(@d Map<String, String> map);

    @o(a = "CollectApi")
    @e
    b.b_2<BaseResponse> postCollectApi(@d Map<String, String> map);

    @o(a = "BackApi")
    @e
    b.b_2<BaseResponse> postBackApi(@d Map<String, String> map);

    /**
     * Posts four parts to the same "BaseAPI" path that postBaseApi uses.
     */
    @l
    @o(a = "BaseAPI")
    b.b_2<BaseResponse> uploadFiles(@q MultipartBody.Part part,
                                   @q MultipartBody.Part part1,
                                   @q MultipartBody.Part part2,
                                   @q MultipartBody.Part part3);

    /**
     * Returns the raw body as a String, not a BaseResponse.
     */
    @f
    b.b_2<String> fetchUrl(@x String url);
}
