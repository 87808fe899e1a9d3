/*
 * Turns a JSON response into a list of page or image entries with org.json rather than Gson.
 * parseList reads the ret array and, when it reports success, reads the images and pages arrays
 * from the data object. Each entry carries one of the two URLs and leaves the other as an empty
 * string, never null, because both fields start empty.
 */
package com.ixnodor.unicorn.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * @desc：图片实体类
 */
public class PageImage {
    private String pageUrl = "";
    private String imageUrl = "";

    /**
     * 将json解析成List
     *
     * @param json
     * @return
     * @throws JSONException
     */
    public static List<PageImage> parseList(String json) throws JSONException {
        List<PageImage> pageImageList = new ArrayList<>();
        JSONObject jsonObject = new JSONObject(json);
        JSONArray retArray = jsonObject.getJSONArray("ret");
        // Only the first ret element is checked, and a substring match on SUCCESS is enough; any
        // other status returns an empty list instead of throwing.
        String ret = retArray.getString(0);
        if (ret.contains("SUCCESS")) {
            JSONObject dataObject = jsonObject.getJSONObject("data");
            JSONArray imageArray = dataObject.getJSONArray("images");
            JSONArray pageArray = dataObject.getJSONArray("pages");
            // Images take priority, and pages are read only when the images array is empty, so a
            // response with 2 images and 3 pages yields 2 image entries. Both arrays must exist
            // even though only one is used, or getJSONArray throws JSONException.
            if (imageArray.length() > 0) {
                for (int i = 0; i < imageArray.length(); i++) {
                    PageImage item = new PageImage();
                    item.setImageUrl(imageArray.getString(i));
                    pageImageList.add(item);
                }
            } else if (pageArray.length() > 0) {
                for (int i = 0; i < pageArray.length(); i++) {
                    PageImage item = new PageImage();
                    item.setPageUrl(pageArray.getString(i));
                    pageImageList.add(item);
                }
            }
        }
        return pageImageList;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
