/*
 * Sends images and web pages to WeChat through the open SDK. Each instance creates and registers
 * its own API object in the constructor. The public share methods build a media object and pass it
 * to sendMessage. sendMessage attaches an optional title, description and thumbnail, then sends
 * one request to the chosen scene.
 */
package com.ixnodor.unicorn.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信分享工具类
 */
public class WeChatShare {

    /**
     * Static and public, so a change made before constructing an instance affects the registration
     * that initApi performs.
     */
    public static String appId = "YOUR_WECHAT_APP_ID";

    private IWXAPI api;

    private void initApi(Context context) {
        api = WXAPIFactory.createWXAPI(context, appId);
        api.registerApp(appId);
    }

    public WeChatShare(Context context) {
        if (api != null) {
            api.unregisterApp(); // 注销api
        }
        initApi(context);
    }

    private boolean sendMedia(WXMediaMessage.IMediaObject mediaObjec, Bitmap bitmap, int WXSceneType) {
        // Passes null title and description, so only the media object and the optional thumbnail
        // are sent.
        return sendMessage(mediaObjec, null, bitmap, null, WXSceneType);
    }

    private boolean sendMessage(WXMediaMessage.IMediaObject mediaObjec, String title, Bitmap bitmap, String description, int WXSceneType) {
        WXMediaMessage message = new WXMediaMessage(mediaObjec);
        if (title != null) {
            message.title = title;
        }
        if (description != null) {
            message.description = description;
        }
        if (bitmap != null) {
            // The thumbnail is forced to 60x60 whatever the source aspect ratio. The caller's
            // bitmap is recycled right after scaling (or after compressing, when it is already
            // 60x60 and comes back as the thumbnail), so the caller must not draw or reuse it.
            Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 60, 60, true);
            if (thumb != bitmap) {
                bitmap.recycle();
            }
            message.thumbData = BitmapUtils.toPngBytes(thumb, true);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is the current time in milliseconds, so two sends in the same
        // millisecond share one value.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = message;
        req.scene = WXSceneType;
        // Returns the SDK's result for submitting the request.
        return api.sendReq(req);
    }

    public boolean shareImage(Bitmap bitmap, final int WXSceneType) {
        WXImageObject imageObject = new WXImageObject(bitmap);
        // The bitmap becomes the image payload and null is passed as the thumbnail, so this bitmap
        // is not recycled here.
        return sendMedia(imageObject, null, WXSceneType);
    }

    public void shareImageFromPath(String imagePath, int WXSceneType) {
        WXImageObject imageObject = new WXImageObject();
        imageObject.setImagePath(imagePath);
        // The send result is dropped, so callers get no indication whether the request went out.
        sendMedia(imageObject, null, WXSceneType);
    }

    public boolean shareWebpage(String webpageUrl, String webTitle, Bitmap bitmap, String webText, final int WXSceneType) {
        WXWebpageObject pageObject = new WXWebpageObject();
        pageObject.webpageUrl = webpageUrl;
        return sendMessage(pageObject, webTitle, bitmap, webText, WXSceneType);
    }


}
