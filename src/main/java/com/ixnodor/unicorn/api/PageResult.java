/*
 * Describes one page of a paged result, parsed from BaseResponse.getDataJson, with its Data kept
 * untyped.
 */
package com.ixnodor.unicorn.api;

import com.google.gson.annotations.SerializedName;
import com.ixnodor.unicorn.common.GsonHelper;

public class PageResult {

    @SerializedName("Length")
    private int length;
    @SerializedName("CurrentPage")
    private int currentPage;
    @SerializedName("Count")
    private int count;
    @SerializedName("CountPage")
    private int countPage;
    @SerializedName("Data")
    private Object data;

    /**
     * Expects the JSON object that was taken from the envelope's D field, not the whole reply.
     */
    public static PageResult parse(String json){
        return GsonHelper.createGson().fromJson(json, PageResult.class);
    }

    /**
     * Turns Data back into JSON so that callers such as Coupon.parseList can parse it into their
     * own item type.
     */
    public String getDataJson() {
        return GsonHelper.createGson().toJson(data);
    }

    public int getLength() {
        return length;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getCount() {
        return count;
    }

    public int getCountPage() {
        return countPage;
    }
}
