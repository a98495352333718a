/*
 * Builds WeChat SDK share requests and hands them to the supplied IWXAPI: one sends a webpage link
 * with title, description and a thumbnail made from a bitmap, the other sends plain text. Both
 * pick the timeline or a single chat session from the boolean flag and stamp the request with the
 * current time as its transaction id.
 */
package com.bravelin.pp.share;

import android.graphics.Bitmap;

import com.bravelin.pp.common.DabaLog;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.ByteArrayOutputStream;

public class ShareUtil {

    private static final String TAG = ShareUtil.class.getSimpleName();

    /**
     * Edge length in pixels of the square thumbnail; the source bitmap is stretched to 150x150
     * whatever its aspect ratio.
     */
    private static final int WEIXIN_THUMB_SIZE = 150;

    /**
     * 分享图片和文字消息给微信
     * 
     * @param isShareTimeline
     * @param mWeixinApi
     * @param temp
     * @param shareUrl
     * @param content
     * @param title
     */
    public static void sharePicWithText2Weixin(boolean isShareTimeline, IWXAPI mWeixinApi, Bitmap temp,
            String shareUrl, String content, String title) {

        DabaLog.d(TAG, "shareUrl : " + shareUrl + "title : " + title);

        WXWebpageObject webObj = new WXWebpageObject();
        webObj.webpageUrl = shareUrl;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = webObj;

        Bitmap thumbBmp = Bitmap.createScaledBitmap(temp, WEIXIN_THUMB_SIZE, WEIXIN_THUMB_SIZE, true);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        byte[] picBytes = bos.toByteArray();
        // If the quality-100 JPEG is over 32 KB (32768 bytes), it is encoded once more at quality
        // 95, and that second result is used without checking its size again.
        if (picBytes.length > 32 * 1024) {
            bos = new ByteArrayOutputStream();
            thumbBmp.compress(Bitmap.CompressFormat.JPEG, 95, bos);
            picBytes = bos.toByteArray();
        }

        msg.title = title;
        msg.description = content;
        msg.thumbData = picBytes;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A millisecond timestamp serves as the transaction id, so two requests built in the same
        // millisecond carry the same id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;

        req.scene = isShareTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

        mWeixinApi.sendReq(req);
    }

    /**
     * 分享文字消息给微信
     * 
     * @param isShareTimeline
     * @param mWeixinApi
     * @param content
     */
    public static void shareText2Weixin(boolean isShareTimeline, IWXAPI mWeixinApi, String content) {

        WXMediaMessage msg = new WXMediaMessage();
        WXTextObject textObj = new WXTextObject();
        textObj.text = content;
        msg.mediaObject = textObj;

        // The same text is set both on the text object and as the message description.
        msg.description = content;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;

        req.scene = isShareTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

        mWeixinApi.sendReq(req);
    }
}
