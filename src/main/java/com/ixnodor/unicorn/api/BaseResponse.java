/*
 * Holds the common reply envelope that Gson fills from the keys S, M, D and H.
 */
package com.ixnodor.unicorn.api;

import com.google.gson.annotations.SerializedName;
import com.ixnodor.unicorn.common.GsonHelper;

public class BaseResponse {

    //返回状态
    @SerializedName("S")
    private int status;
    //状态描述
    @SerializedName("M")
    private String message;
    //查询具体结果Json，注意进行解析
    @SerializedName("D")
    private Object data;
    /**
     * Read from the key H and exposed through isMore.
     */
    @SerializedName("H")
    private boolean more;

    public String toJson(BaseResponse response){
        return GsonHelper.createGson().toJson(response);
    }

    /**
     * 是否成功
     * @return 是否成功
     */
    public boolean isSuccess() {
        // Only a positive status counts as success, so zero and negative codes fail.
        return status > 0;
    }

    public String getMessage() {
        return message;
    }

    public String getDataString() {
        // Works only when D was a JSON string, since Gson then stores a String; any other shape
        // throws ClassCastException.
        return (String)data;
    }

    public String getDataJson() {
        // Re-serialises the untyped D back to JSON so that callers can parse it a second time into
        // a concrete type.
        return GsonHelper.createGson().toJson(data);
    }

    public int getStatus() {
        return status;
    }

    public Object getData() {
        return data;
    }

    public boolean isMore() {
        return more;
    }
}
