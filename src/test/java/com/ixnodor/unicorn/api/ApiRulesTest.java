/*
 * Checks how RequestParams turns a command and its parameters into form fields, and how
 * BaseResponse and PageResult read a reply. Replies are parsed with the app's own Gson from
 * GsonHelper. The tests run under Robolectric so that the org.json classes behave as they do on a
 * device.
 */
package com.ixnodor.unicorn.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ixnodor.unicorn.common.GsonHelper;

/** The request and reply rules every job rests on. */
@RunWith(RobolectricTestRunner.class)
public class ApiRulesTest {

    @Test
    public void toMapSendsDOnlyWithParametersAndSkipsNulls() throws Exception {
        // With only a command, the map holds it under c, the default token under t, and no d
        // field.
        Map<String, String> map = new RequestParams("GetSysCfgListApp").toMap();
        assertEquals("GetSysCfgListApp", map.get("c"));
        assertEquals("tlq", map.get("t"));
        assertFalse(map.containsKey("d"));

        // With a token given, t carries it. The parameters go into d as one JSON object, and the
        // number page stays numeric.
        RequestParams params = new RequestParams("tok", "Login2");
        params.put("account", "13812345678");
        params.put("code", null);
        params.put("page", 2);
        map = params.toMap();
        assertEquals("tok", map.get("t"));
        JSONObject d = new JSONObject(map.get("d"));
        assertEquals("13812345678", d.getString("account"));
        assertEquals(2, d.getInt("page"));
        assertFalse(d.has("code"));

        // A parameter set with only null values leaves out d entirely, the same as having no
        // parameters.
        RequestParams onlyNull = new RequestParams("Login2");
        onlyNull.put("code", null);
        assertFalse(onlyNull.toMap().containsKey("d"));
    }

    @Test
    public void positiveStatusIsSuccess() {
        // Only a positive S counts as success. Both 0 and -81 fail.
        assertTrue(parse("{\"S\":1,\"M\":\"ok\",\"D\":\"x\",\"H\":true}").isSuccess());
        assertFalse(parse("{\"S\":0,\"M\":\"no\"}").isSuccess());
        BaseResponse expired = parse("{\"S\":-81,\"M\":\"expired\"}");
        assertFalse(expired.isSuccess());
        // The raw status is kept, so callers can tell -81 apart from other failures.
        assertEquals(-81, expired.getStatus());
        assertEquals("x", parse("{\"S\":1,\"D\":\"x\"}").getDataString());
    }

    @Test
    public void pageResultReadsPagingAndData() throws Exception {
        // The paging fields and the Data array are read from the D object.
        BaseResponse response = parse("{\"S\":1,\"D\":{\"Length\":2,\"CurrentPage\":1,\"Count\":5,\"CountPage\":3,"
                + "\"Data\":[{\"Id\":\"1\"},{\"Id\":\"2\"}]},\"H\":true}");
        PageResult page = PageResult.parse(response.getDataJson());
        assertEquals(2, page.getLength());
        assertEquals(1, page.getCurrentPage());
        assertEquals(5, page.getCount());
        assertEquals(3, page.getCountPage());
        assertEquals("2", new org.json.JSONArray(page.getDataJson()).getJSONObject(1).getString("Id"));
        // Missing fields read as 0 rather than failing.
        assertEquals(0, PageResult.parse("{}").getLength());
    }

    private static BaseResponse parse(String json) {
        return GsonHelper.createGson().fromJson(json, BaseResponse.class);
    }
}
