/*
 * Builds the form fields for an ApiService post. The command and type become c and t, and every
 * value passed to put goes into one JSON object, which toMap serialises into d.
 */
package com.ixnodor.unicorn.api;

import android.util.Log;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求参数
 */
public class RequestParams {

    //请求命令
    private String command;
    /**
     * Used as t unless the two-argument constructor sets a different type.
     */
    private String type = "tlq";
    //请求参数
    private JSONObject params;

    /**
     * Leaves params null; only the constructors that take a command create the JSON object.
     */
    public RequestParams(){
    }

    public RequestParams(String command){
        this.command = command;
        params = new JSONObject();
    }

    public RequestParams(String type, String command){
        this.type = type;
        this.command = command;
        params = new JSONObject();
    }

    public void put(String name, Object value){
        try {
            // putOpt skips the entry when the name or the value is null, so nulls never reach d.
            params.putOpt(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Map<String, String> toMap(){
        Map<String, String> map = new HashMap<>();
        map.put("c", command);
        map.put("t", type);
        // An empty object serialises as "{}", which is two characters, so d is sent only when at
        // least one parameter was put.
        if (params.toString().length() > 2){
            map.put("d", params.toString());
        }
        Log.d(String.format("请求参数[%s]  ", command), new Gson().toJson(map));
        return map;
    }
}
