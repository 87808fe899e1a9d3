/*
 * Image helpers: a blocking download that decodes the response body, PNG encoding to a byte array,
 * and decoding of Base64 image text.
 */
package com.ixnodor.unicorn.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.ixnodor.unicorn.api.ApiClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * 图片工具类
 */
public class BitmapUtils {

    /**
     * 同步下载图片，须在子线程调用；失败返回 null
     */
    public static Bitmap loadBitmapFromUrl(String url) {
        // try-with-resources closes the response, and its body with it, once decoding is done.
        try (Response response = ApiClient.createHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            // A non-2xx status gives null, and so does a body the decoder cannot read.
            return response.isSuccessful() ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] toPngBytes(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (recycle) {
            // Recycling happens only after compress has written every byte; with recycle true, the
            // caller must not use the bitmap afterwards.
            bitmap.recycle();
        }
        return output.toByteArray();
    }

    /**
     * 解码 Base64 图片，可带 "data:image/...;base64," 前缀
     */
    public static Bitmap decodeBase64(String base64) {
        // With no comma, indexOf gives -1 and the whole string is decoded; with a data-URL prefix,
        // only the text after the first comma is decoded.
        byte[] bytes = Base64.decode(base64.substring(base64.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
