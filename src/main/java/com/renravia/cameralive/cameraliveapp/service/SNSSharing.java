/*
 * Opens the social share panel for a live room, with content prepared for QZone, Sina Weibo,
 * WeChat, WeChat Moments and QQ through the Umeng social SDK. umengShareInit registers the QQ and
 * QZone single sign-on handlers once per process behind a static flag, and share calls it before
 * building content, so callers need not call it themselves.
 */
package com.renravia.cameralive.cameraliveapp.service;

import android.app.Activity;

import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;
import com.renravia.cameralive.cameraliveapp.R;
import com.renravia.cameralive.service.model.server.LiveRoomEntity;

public class SNSSharing {
    /**
     * Static, so the handlers are registered at most once while the class stays loaded; it is set
     * before registration begins.
     */
    static boolean hasUmengShareInited;

    public static void umengShareInit(Activity activity) {
        if (hasUmengShareInited)
            return;

        hasUmengShareInited = true;

        String appId = "YOUR_QQ_APP_ID";
        String appKey = "YOUR_QQ_APP_KEY";
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(activity, appId, appKey);
        qqSsoHandler.addToSocialSDK();

        QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(activity, appId, appKey);
        qZoneSsoHandler.addToSocialSDK();
    }

    /**
     * Builds one content object per platform from detail, the room and its full URI, registers
     * each with the shared controller, then opens the panel. A non-empty room description replaces
     * detail as the body for every platform except Sina Weibo. Each image is the room picture URL,
     * or the bundled logo when no picture is set.
     */
    public static void share(Activity activity, String detail, String roomFullUri, LiveRoomEntity room) {
        umengShareInit(activity);

        final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

        // Example: with no detail, a room titled "Demo" and URI "u" share the text "Demo u".
        if (detail == null || detail.isEmpty())
            detail = room.roomTitle + " " + roomFullUri;
        mController.setShareContent(detail);

        // qq空间
        QZoneShareContent qzone = new QZoneShareContent(detail);
        boolean hasRoomDesc = room.roomDescription != null && room.roomDescription.length() > 0;
        if (hasRoomDesc)
            qzone.setShareContent(room.roomDescription);
        qzone.setTitle(room.roomTitle);
        qzone.setShareImage(room.roomPic != null && !room.roomPic.isEmpty() ? new UMImage(activity, room.roomPic) : new UMImage(activity, R.drawable.logo));
        qzone.setTargetUrl(roomFullUri);
        mController.setShareMedia(qzone);

        // 设置新浪微博分享内容, 添加图片
        SinaShareContent sinaContent = new SinaShareContent(detail);
        // Sina content keeps detail as its text and gets no title or target URL, unlike the other
        // platforms.
        sinaContent.setShareContent(detail);
        sinaContent.setShareImage(room.roomPic != null && !room.roomPic.isEmpty() ? new UMImage(activity, room.roomPic) : new UMImage(activity, R.drawable.logo));
        mController.setShareMedia(sinaContent);

        // 微信
        WeiXinShareContent weixin = new WeiXinShareContent(detail);
        if (hasRoomDesc)
            weixin.setShareContent(room.roomDescription);
        weixin.setTitle(room.roomTitle);
        weixin.setShareImage(room.roomPic != null && !room.roomPic.isEmpty() ? new UMImage(activity, room.roomPic) : new UMImage(activity, R.drawable.logo));
        weixin.setTargetUrl(roomFullUri);
        mController.setShareMedia(weixin);

        // 朋友圈
        CircleShareContent circleMedia = new CircleShareContent(detail);
        if (hasRoomDesc)
            circleMedia.setShareContent(room.roomDescription);
        circleMedia.setTitle(room.roomTitle);
        circleMedia.setShareImage(room.roomPic != null && !room.roomPic.isEmpty() ? new UMImage(activity, room.roomPic) : new UMImage(activity, R.drawable.logo));
        circleMedia.setTargetUrl(roomFullUri);
        mController.setShareMedia(circleMedia);

        // QQ
        QQShareContent qqShareContent = new QQShareContent(detail);
        qqShareContent.setTargetUrl(roomFullUri);
        if (hasRoomDesc)
            qqShareContent.setShareContent(room.roomDescription);
        // 设置标题
        qqShareContent.setTitle(room.roomTitle);
        //设置分享图片
        qqShareContent.setShareImage(room.roomPic != null && !room.roomPic.isEmpty() ? new UMImage(activity, room.roomPic) : new UMImage(activity, R.drawable.logo));
        mController.setShareMedia(qqShareContent);

        mController.openShare(activity, false);
    }

}
