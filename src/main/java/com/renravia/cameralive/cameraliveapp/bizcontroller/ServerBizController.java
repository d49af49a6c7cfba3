/*
 * Translates named UI requests received through UIEventManager into ServerApiController calls,
 * then republishes each server reply as another named event, usually "data.*", "notify.*" or
 * "error.*" with the same suffix. onEvent handles the asynchronous requests. onGet and onSet
 * answer synchronous reads and writes backed by LocalCache, and onNotify reacts to login and
 * logout notifications raised by the server layer. LocalCache is re-created from the stored
 * context at each use rather than held in a field. The only state kept between events is
 * commentStatic, which lets the comment-polling path skip refetching unchanged comment lists.
 */
package com.renravia.cameralive.cameraliveapp.bizcontroller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.renravia.cameralive.cameraliveapp.AppApplication;
import com.renravia.cameralive.cameraliveapp._BuildConfig;
import com.renravia.cameralive.cameraliveapp.model.Const;
import com.renravia.cameralive.cameraliveapp.model.server.PricePackageBuyResponse;
import com.renravia.cameralive.cameraliveapp.model.server.PricePackageResponse;
import com.renravia.cameralive.cameraliveapp.model.server.RegisterRequest;
import com.renravia.cameralive.cameraliveapp.model.server.RegisterResponse;
import com.renravia.cameralive.cameraliveapp.model.server.RegisterValidateCodeRequest;
import com.renravia.cameralive.cameraliveapp.model.server.RegisterValidateCodeResponse;
import com.renravia.cameralive.cameraliveapp.model.server.ThirdPartyConnectResponse;
import com.renravia.cameralive.cameraliveapp.service.LocalCache;
import com.renravia.cameralive.service.ServerAPI;
import com.renravia.cameralive.cameraliveapp.service.ServerApiController;
import com.renravia.cameralive.cameraliveapp.ui.setting.LoginActivity;
import com.renravia.cameralive.cameraliveapp.ui.setting.NoticeListActivity;
import com.renravia.cameralive.service.ServerAPIService;
import com.renravia.cameralive.service.model.server.DeleteLiveResponse;
import com.renravia.cameralive.service.model.server.EncoderResultResponse;
import com.renravia.cameralive.service.model.server.LiveRoomCreateRequest;
import com.renravia.cameralive.service.model.server.LiveRoomCreateResponse;
import com.renravia.cameralive.service.model.server.LiveRoomDeleteResponse;
import com.renravia.cameralive.service.model.server.LiveRoomDiscussCreateResponse;
import com.renravia.cameralive.service.model.server.LiveRoomDiscussListResponse;
import com.renravia.cameralive.service.model.server.LiveRoomEntity;
import com.renravia.cameralive.service.model.server.LiveRoomGetResponse;
import com.renravia.cameralive.service.model.server.LiveRoomListResponse;
import com.renravia.cameralive.service.model.server.LiveRoomUpdateRequest;
import com.renravia.cameralive.service.model.server.LiveRoomUpdateResponse;
import com.renravia.cameralive.service.model.server.LoginResponse;
import com.renravia.cameralive.service.model.server.LogoutResponse;
import com.renravia.cameralive.service.model.server.NoticeEntity;
import com.renravia.cameralive.service.model.server.NoticeResponse;
import com.renravia.cameralive.service.model.server.PlayAddressResponse;
import com.renravia.cameralive.service.model.server.RecordUpdateRequest;
import com.renravia.cameralive.service.model.server.RoomStatusResponse;
import com.renravia.cameralive.service.model.server.StreamTransferEntity;
import com.renravia.cameralive.service.model.server.StreamTransferResponse;
import com.renravia.cameralive.service.model.server.base.ResponseEntity;

import java.util.List;
import java.util.Map;

/**
 * Acts both as an event receiver for the UI bus and as the notification callback of the server
 * layer, so each instance is wired into two singletons at once.
 */
public class ServerBizController  implements UIEventManager.IUIEventReceiver, ServerAPIService.IOnNotifyCallback {
    /**
     * Used to build LocalCache instances, to show the forced-offline toast and to start the login
     * screen. onNotify's logout branch uses it with FLAG_ACTIVITY_NEW_TASK, so it need not be an
     * Activity.
     */
    Context context;
    /**
     * Per-instance memory of the last polled room, its comment total and its last fetched list.
     * Only the "ui.room.comment.list@check" branch reads or writes it.
     */
    staticForCommentCheck commentStatic = new staticForCommentCheck();

    public ServerBizController(Context c) {
        this.context = c;
        // Registration happens in the constructor, so events sent before an instance exists are
        // not seen by this class. Every request branch below depends on this call.
        UIEventManager.sharedInstance().registerEventReceiver(this);
        // Hands this object to the server layer so that onNotify is called for its login and
        // logout notifications.
        ServerApiController.sharedInstance().setNotifyCallback(this);
    }

    /**
     * Dispatches on the event name using case-insensitive comparison. The first matching branch
     * starts one request and returns at once, and the reply arrives later in a callback. Handled
     * branches fall through to return null. Only the room-delete refusal returns true, and only
     * the comment-list branch with an unusable parameter returns false.
     */
    @Override
    public Boolean onEvent(UIEventManager manager, String eventName, Object eventParam) {
        if (eventName.equalsIgnoreCase("ui.user.login")) {
            // The parameter must be a List with the user code at index 0 and the password at index
            // 1. A shorter list throws before any request is made.
            List<String> userCodePasswd = (List<String>)eventParam;
            ServerApiController.sharedInstance().login(userCodePasswd.get(0), userCodePasswd.get(1),
                    new ServerAPIService.ServerAPICallback<LoginResponse>() {
                @Override
                public void complete(LoginResponse data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err) {
                    // The response is forwarded as is, so listeners get null data on a transport
                    // failure and must check the result code themselves. ret and err are dropped.
                    UIEventManager.sharedInstance().sendEventAsyn("data.user.login",data);
                }
            });
        }
        else if (eventName.equalsIgnoreCase("ui.user.register_validatecode")) {
            // The parameter is the bare phone number string. It is wrapped in a request object
            // before sending.
            String phone = (String)eventParam;
            RegisterValidateCodeRequest req = new RegisterValidateCodeRequest();
            req.setCellPhone(phone);
            ServerApiController.sharedInstance().registerValidateCode(req, new ServerAPIService.ServerAPICallback<RegisterValidateCodeResponse>() {
                @Override
                public void complete(RegisterValidateCodeResponse data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err) {
                    UIEventManager.sharedInstance().sendEventAsyn("data.user.register_validatecode", data);
                }
            });
        }
        else if (eventName.equalsIgnoreCase("ui.user.register")) {
            RegisterRequest data = (RegisterRequest)eventParam;
            ServerApiController.sharedInstance().register(data, new ServerAPIService.ServerAPICallback<RegisterResponse>() {
                @Override
                public void complete(RegisterResponse data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err) {
                    UIEventManager.sharedInstance().sendEventAsyn("data.user.register", data);
                }
            });
        }
        else if (eventName.equalsIgnoreCase("ui.user.wxconnect")) {
            String authCode = (String)eventParam;
            // The auth code comes from the event, the invite code from _BuildConfig, and the third
            // argument is passed as the literal 0.
            ServerApiController.sharedInstance().thirdPartyConnect(authCode, _BuildConfig.InviteCode, 0, new ServerAPIService.ServerAPICallback<ThirdPartyConnectResponse>() {
                @Override
                public void complete(ThirdPartyConnectResponse data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err) {
                    UIEventManager.sharedInstance().sendEventAsyn("data.user.wxconnect", data);
                }
            });
        }
        else if (eventName.equalsIgnoreCase("ui.user.register.get_capcha")) {
            // The captcha arrives as a Bitmap and is republished without checking whether it is
            // null.
            ServerApiController.sharedInstance().getCapcha(new ServerAPIService.ServerAPICallback<android.graphics.Bitmap>() {
                @Override
                public void complete(android.graphics.Bitmap data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err) {
                    UIEventManager.sharedInstance().sendEventAsyn("data.user.register.get_capcha", data);
                }
            });
        }
        else if (eventName.equalsIgnoreCase("ui.user.logout")) {
            ServerApiController.sharedInstance().logout(new ServerAPIService.ServerAPICallback<LogoutResponse>() {
                @Override
                public void complete(LogoutResponse data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err) {
                    UIEventManager.sharedInstance().sendEventAsyn("data.user.logout", data);
                }
            });

            // The local credentials and login state are cleared right after the request starts,
            // without waiting for the server reply. The app is therefore logged out locally even
            // if the logout call fails.
            LocalCache cache = new LocalCache(this.context);
            cache.setUserCode("");
            cache.setUserPasswd("");
            cache.setLoginState(Const.LoginState.NoLogin.ordinal());
        }
        else if (eventName.equalsIgnoreCase("ui.room.get")) {
            // Two parameter shapes are accepted: a bare Long room id, or a ProcessEventTask whose
            // getParam() holds that Long. In the bare case task is null, and that null is what
            // tryEventCallbackOrAsyn receives.
            boolean isSaveCb = eventParam instanceof UIEventManager.ProcessEventTask;
            UIEventManager.ProcessEventTask task = isSaveCb ? (UIEventManager.ProcessEventTask)eventParam : null;
            Long roomId = isSaveCb ? (Long)(task.getParam()) : (Long)eventParam;
            ServerApiController.sharedInstance().getLiveRoom(roomId, new ServerAPIService.ServerAPICallback<LiveRoomGetResponse>() {
                @Override
                public void complete(LiveRoomGetResponse data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err) {
                    if (data != null) {
                        if (data.getResult() == com.renravia.cameralive.service.model.server.base.Const.ServiceResult.Succed.ordinal()) {
                            UIEventManager.tryEventCallbackOrAsyn(task, "data.room.get", data);
                        } else {
                            // On a failed result two events follow: first a null "data.room.get",
                            // then "error.room.get" with the server message. On a null response
                            // the same pair is sent, carrying the transport error instead.
                            UIEventManager.tryEventCallbackOrAsyn(task, "data.room.get", null);
                            UIEventManager.tryEventCallbackOrAsyn(task,"error.room.get", data.getResultMsg());
                        }
                    }
                    else {
                        UIEventManager.tryEventCallbackOrAsyn(task, "data.room.get", null);
                        UIEventManager.tryEventCallbackOrAsyn(task, "error.room.get", err);
                    }
                }
            });
        }
        else if (eventName.equalsIgnoreCase("ui.room.delete")) {
            LocalCache cache = new LocalCache(this.context);
            List<LiveRoomEntity> list = cache.getMyRoomList();
            // A room is only deleted when the cached own-room list holds at least two rooms. For
            // example, with 2 cached rooms the request goes out, while with 1 room or a missing
            // cache the refusal below is sent. The cache itself is not updated here.
            if (list != null && list.size() > 1) {
                Long roomId = (Long)eventParam;
                ServerApiController.sharedInstance().deleteLiveRoom(roomId, new ServerAPIService.ServerAPICallback<LiveRoomDeleteResponse>() {
                    @Override
                    public void complete(LiveRoomDeleteResponse data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err) {
                        if (data != null) {
                            // Only the numeric result code is published, not the whole response,
                            // so listeners compare it against the service result ordinals.
                            UIEventManager.sharedInstance().sendEventAsyn("notify.room.delete", data.getResult());
                        } else {
                            UIEventManager.sharedInstance().sendEventAsyn("error.room.delete", err);
                        }
                    }
                });
            }
            else {
                UIEventManager.sharedInstance().sendEventAsyn("error.room.delete", "必须保留一个直播间");
                // Returning true here sets this refusal apart from the other branches, which
                // return null.
                return true;
            }
        }
        else if (eventName.equalsIgnoreCase("ui.playaddress.get")) {
            boolean isSaveCb = eventParam instanceof UIEventManager.ProcessEventTask;
            UIEventManager.ProcessEventTask task = isSaveCb ? (UIEventManager.ProcessEventTask)eventParam : null;
            // The parameter is a Long array of at least three entries in the order room id, live
            // id, play type. For example, {12L, 34L, 1L} asks for play type 1 of live 34 in room
            // 12. It may also arrive wrapped in a ProcessEventTask, as in "ui.room.get".
            Long[] param = isSaveCb ? (Long[])(task.getParam()) : (Long[])eventParam;
            Long roomId = param[0];
            Long liveId = param[1];
            // The play type is carried as a Long inside the array and narrowed to int here.
            int playType = param[2].intValue();

            ServerApiController.sharedInstance().playAddress(roomId, liveId, playType, new ServerAPIService.ServerAPICallback<PlayAddressResponse>() {
                @Override
                public void complete(PlayAddressResponse data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err) {
                    if (data != null) {
                        // Unlike "ui.room.get", a failure here sends only the error event, with no
                        // null data event first.
                        if (data.getResult() == com.renravia.cameralive.service.model.server.base.Const.ServiceResult.Succed.ordinal())
                            UIEventManager.tryEventCallbackOrAsyn(task, "data.playaddress.get", data);
                        else
                            UIEventManager.tryEventCallbackOrAsyn(task, "error.playaddress.get", data.getResultMsg());
                    } else {
                        UIEventManager.tryEventCallbackOrAsyn(task, "error.playaddress.get", err);
                    }
                }
            });
        }
        else if (eventName.equalsIgnoreCase("ui.myroom.save")) {
            LiveRoomUpdateRequest req = (LiveRoomUpdateRequest) eventParam;
            ServerApiController.sharedInstance().updateLiveRoom(req, new ServerAPIService.ServerAPICallback<LiveRoomUpdateResponse>() {
                @Override
                public void complete(LiveRoomUpdateResponse data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err) {
                    if (data != null && data.getResult() == com.renravia.cameralive.service.model.server.base.Const.ServiceResult.Succed.ordinal()) {
                        UIEventManager.sharedInstance().sendEventAsyn("notify.myroom.save", data);
                    } else if (data != null) {
                        // The hardware-encoder-not-found result is replaced by a fixed local
                        // message. Any other failed result passes the server's own message
                        // through, and a null response passes the transport error.
                        if (data.getResult() == com.renravia.cameralive.service.model.server.base.Const.ServiceResult.HardEncoderNotFound.ordinal()) {
                            UIEventManager.sharedInstance().sendEventAsyn("error.myroom.save", "设备不存在");
                        }
                        else
                            UIEventManager.sharedInstance().sendEventAsyn("error.myroom.save", data.getResultMsg());
                    } else {
                        UIEventManager.sharedInstance().sendEventAsyn("error.myroom.save", err);
                    }
                }
            });
        }
        else if (eventName.equalsIgnoreCase("ui.myroom.create")) {
            LiveRoomCreateRequest req = (LiveRoomCreateRequest) eventParam;
            ServerApiController.sharedInstance().createLiveRoom(req, new ServerAPIService.ServerAPICallback<LiveRoomCreateResponse>() {
                @Override
                public void complete(LiveRoomCreateResponse data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err) {
                    if (data != null && data.getResult() == com.renravia.cameralive.service.model.server.base.Const.ServiceResult.Succed.ordinal()) {
                        UIEventManager.sharedInstance().sendEventAsyn("notify.myroom.create", data);
                    }
                    else if (data != null) {
                        UIEventManager.sharedInstance().sendEventAsyn("error.myroom.create", data.getResultMsg());
                    }
                    else {
                        UIEventManager.sharedInstance().sendEventAsyn("error.myroom.create", err);
                    }
                }
            });
        }
        else if (eventName.equalsIgnoreCase("ui.myroom.list")) {
            Log.d("RoomList", "ui.myroom.list");
            // Page 0 with Integer.MAX_VALUE items asks for the whole list in one page. The same
            // request also serves "ui.grouproom.list" below, which differs only in the event name
            // it publishes.
            ServerApiController.sharedInstance().listLiveRoom(0, Integer.MAX_VALUE, new ServerAPIService.ServerAPICallback<LiveRoomListResponse>() {
                @Override
                public void complete(LiveRoomListResponse data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err) {
                    UIEventManager.sharedInstance().sendEventAsyn("data.myroom.list", data);
                }
            });
        }
        else if (eventName.equalsIgnoreCase("ui.grouproom.list")) {
            ServerApiController.sharedInstance().listLiveRoom(0, Integer.MAX_VALUE,new ServerAPIService.ServerAPICallback<LiveRoomListResponse>() {
                @Override
                public void complete(LiveRoomListResponse data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err) {
                    UIEventManager.sharedInstance().sendEventAsyn("data.grouproom.list", data);
                }
            });
        }
        else if (eventName.equalsIgnoreCase("ui.record.update_sort")) {
            RecordUpdateRequest req = (RecordUpdateRequest) eventParam;
            ServerApiController.sharedInstance().updateRecordSort(req.getRecordID(), req.getSort(), new ServerAPIService.ServerAPICallback<ResponseEntity>() {
                @Override
                public void complete(ResponseEntity data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err) {
                    // Record and comment updates publish only a Boolean. It is true when a
                    // response arrived and its result is the success ordinal, and false in every
                    // other case, including a null response.
                    UIEventManager.sharedInstance().sendEventAsyn("notify.record.update_sort",
                            (data != null && data.getResult() == com.renravia.cameralive.service.model.server.base.Const.ServiceResult.Succed.ordinal()));
                }
            });
        }
        else if (eventName.equalsIgnoreCase("ui.record.update")) {
            RecordUpdateRequest req = (RecordUpdateRequest) eventParam;
            ServerApiController.sharedInstance().updateRecord(req.getRecordID(), req.getRecordName(), req.getSort(), new ServerAPIService.ServerAPICallback<ResponseEntity>() {
                @Override
                public void complete(ResponseEntity data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err) {
                    UIEventManager.sharedInstance().sendEventAsyn("notify.record.update",
                            (data != null && data.getResult() == com.renravia.cameralive.service.model.server.base.Const.ServiceResult.Succed.ordinal()));
                }
            });
        }
        else if (eventName.equalsIgnoreCase("ui.record.delete"))
        {
            // A null record id is ignored silently, so no "notify.record.delete" follows and
            // listeners waiting for it get nothing.
            Long recordID = (Long)eventParam;
            if (recordID != null)
            {
                ServerApiController.sharedInstance().deleteLive(recordID, new ServerAPIService.ServerAPICallback<DeleteLiveResponse>() {
                    @Override
                    public void complete(DeleteLiveResponse data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err) {
                        UIEventManager.sharedInstance().sendEventAsyn("notify.record.delete",
                                (data != null && data.getResult() == com.renravia.cameralive.service.model.server.base.Const.ServiceResult.Succed.ordinal()));
                    }
                });
            }
        }
        else if (eventName.equalsIgnoreCase("ui.room.post_image.update")) {
            // The map must hold "liveID" and "roomID" as Integer and "picFile" as a byte array. A
            // Long under either id key fails the cast.
            Map map = (Map)eventParam;
            Integer liveID = (Integer)map.get("liveID");
            Integer roomID = (Integer)map.get("roomID");
            byte[] imageBytes = (byte[]) map.get("picFile");
            ServerApiController.sharedInstance().uploadPic(roomID, liveID, imageBytes, new ServerAPIService.ServerAPICallback<ResponseEntity>() {
                @Override
                public void complete(ResponseEntity data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err) {
                    UIEventManager.sharedInstance().sendEventAsyn("notify.room.post_image.update",
                            (data != null && data.getResult() == com.renravia.cameralive.service.model.server.base.Const.ServiceResult.Succed.ordinal()));
                }
            });
        }
        else if (eventName.equalsIgnoreCase("ui.record.thumbnail.update")) {
            // Same map layout and same upload call as "ui.room.post_image.update". Its completion
            // is also published under "notify.room.post_image.update", so a listener cannot tell
            // the two apart by event name.
            Map map = (Map)eventParam;
            Integer liveID = (Integer)map.get("liveID");
            Integer roomID = (Integer)map.get("roomID");
            byte[] imageBytes = (byte[]) map.get("picFile");
            ServerApiController.sharedInstance().uploadPic(roomID, liveID, imageBytes, new ServerAPIService.ServerAPICallback<ResponseEntity>() {
                @Override
                public void complete(ResponseEntity data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err) {
                    UIEventManager.sharedInstance().sendEventAsyn("notify.room.post_image.update",
                            (data != null && data.getResult() == com.renravia.cameralive.service.model.server.base.Const.ServiceResult.Succed.ordinal()));
                }
            });
        }
        else if (eventName.equalsIgnoreCase("ui.room.comment.delete"))
        {
            Long discussID = (Long) eventParam;
            ServerApiController.sharedInstance().deleteLiveRoomDiscuss(discussID, new ServerAPIService.ServerAPICallback<ResponseEntity>() {
                @Override
                public void complete(ResponseEntity data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err)
                {
                    UIEventManager.sharedInstance().sendEventAsyn("notify.room.comment.delete", (data != null && data.getResult() == com.renravia.cameralive.service.model.server.base.Const.ServiceResult.Succed.ordinal()));
                }
            });
        }
        else if (eventName.equalsIgnoreCase("ui.room.comment.post")) {
            // A null map sends nothing. Within the map each key is optional, and a missing
            // "roomID", "msg" or "level" is passed on as null. "roomID" must be a Long here,
            // unlike the Integer ids used by the image upload branches.
            Map map = (Map)eventParam;
            if (map != null) {
                Long roomID = map.containsKey("roomID") ? (Long)map.get("roomID") : null;
                String msg = map.containsKey("msg") ? (String)map.get("msg") : null;
                Integer level = map.containsKey("level") ? (Integer)map.get("level") : null;
                ServerApiController.sharedInstance().createLiveRoomDiscuss(roomID, msg, level, new ServerAPIService.ServerAPICallback<LiveRoomDiscussCreateResponse>() {
                    @Override
                    public void complete(LiveRoomDiscussCreateResponse data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err) {
                        UIEventManager.sharedInstance().sendEventAsyn("notify.room.comment.post", (data != null && data.getResult() == com.renravia.cameralive.service.model.server.base.Const.ServiceResult.Succed.ordinal()));
                    }
                });
            }
        }
        else if (eventName.equalsIgnoreCase("ui.room.comment.list@check")) {
            final Long roomID = (Long)eventParam;
            // Switching to a different room drops the remembered total and list, so the first
            // check of a new room always triggers a full fetch. A null room id leaves the state
            // unchanged and sends nothing.
            if (roomID != null && !roomID.equals(commentStatic.last_roomID))
            {
                commentStatic.last_roomID = roomID;
                commentStatic.last_data = null;
                commentStatic.last_datatotal = null;
            }

            if (roomID != null)
            {
                // Ask for the total first; the full list is only fetched when the total changed
                ServerApiController.sharedInstance().listLiveRoomDiscuss(roomID,1, 1, new ServerAPIService.ServerAPICallback<LiveRoomDiscussListResponse>() {
                    @Override
                    public void complete(LiveRoomDiscussListResponse data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err) {
                        // Only the total from this one-item page is used; its single entry is
                        // discarded.
                        if (data != null && data.getResult() == com.renravia.cameralive.service.model.server.base.Const.ServiceResult.Succed.ordinal()) {
                            LiveRoomDiscussListResponse resp = null;
                            // The full list is fetched when no total is known yet, the total
                            // changed or no fetched list is kept. It asks for page 1 with 50 items,
                            // so later comments are not part of the result.
                            if (commentStatic.last_datatotal == null || commentStatic.last_datatotal.intValue() != data.getDatatotal() || commentStatic.last_data == null) {
                                ServerApiController.sharedInstance().listLiveRoomDiscuss(roomID, 1, 50, new ServerAPIService.ServerAPICallback<LiveRoomDiscussListResponse>() {
                                    @Override
                                    public void complete(LiveRoomDiscussListResponse data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err) {
                                        if (data != null && data.getResult() == com.renravia.cameralive.service.model.server.base.Const.ServiceResult.Succed.ordinal()) {
                                            commentStatic.last_data = data;
                                            UIEventManager.sharedInstance().sendEventAsyn("data.room.comment", data);
                                        } else {
                                            commentStatic.last_data = null;
                                            UIEventManager.sharedInstance().sendEventAsyn("error.room.comment", err);
                                        }
                                    }
                                });
                            } else {
                                // Cached path example: the last check saw 7 comments and kept a
                                // list, and this check again reports 7, so the kept list is resent
                                // without a second request. If the check reports 8, the branch
                                // above refetches instead.
                                resp = commentStatic.last_data;
                            }

                            // The total is recorded as soon as it is known, before the full fetch
                            // finishes. If that fetch fails it clears last_data, so the next check
                            // refetches even though the total then matches.
                            commentStatic.last_datatotal = data.getDatatotal();
                            // resp stays null on the refetch path, where the fresh list is
                            // published from the inner callback instead. This line therefore only
                            // fires on the cached path.
                            if (resp != null)
                                UIEventManager.sharedInstance().sendEventAsyn("data.room.comment", resp);
                        } else {
                            UIEventManager.sharedInstance().sendEventAsyn("error.room.comment", err);
                        }
                    }
                });
            }
        }
        else if (eventName.equalsIgnoreCase("ui.room.comment.list"))
        {
            // The defaults ask for the first page with Integer.MAX_VALUE items, which is
            // everything in one page. An Object[] can override them by position: {5L, 2, 20} asks
            // for page 2 of 20 comments in room 5, and {5L} keeps both defaults.
            Integer pageIndex = 1;
            Integer pageSize = Integer.MAX_VALUE;
            Long roomID = null;
            if (eventParam instanceof Long) {
                roomID = (Long)eventParam;
            }
            else if (eventParam instanceof Object[]) {
                Object[] objs = (Object[])eventParam;
                roomID = (Long)objs[0];
                if (objs.length > 1) pageIndex = (Integer)objs[1];
                if (objs.length > 2) pageSize = (Integer)objs[2];
            }
            else
                return false;
            // A null room id, whether passed bare or as the array's first entry, sends no request
            // and no event.
            if (roomID != null)
            {
                ServerApiController.sharedInstance().listLiveRoomDiscuss(roomID,pageIndex, pageSize, new ServerAPIService.ServerAPICallback<LiveRoomDiscussListResponse>() {
                    @Override
                    public void complete(LiveRoomDiscussListResponse data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err) {
                        if (data != null && data.getResult() == com.renravia.cameralive.service.model.server.base.Const.ServiceResult.Succed.ordinal()) {
                            UIEventManager.sharedInstance().sendEventAsyn("data.room.comment", data);
                        } else {
                            UIEventManager.sharedInstance().sendEventAsyn("error.room.comment", err);
                        }
                    }
                });
            }
        }
        else if (eventName.equalsIgnoreCase("ui.room.check"))
        {
            // This branch and the two device-live branches below forward the raw response, which
            // can be null, so listeners must check it themselves.
            final Long roomId = (Long)eventParam;
            ServerApiController.sharedInstance().getStatusSign(roomId, new ServerAPIService.ServerAPICallback<RoomStatusResponse>() {
                @Override
                public void complete(RoomStatusResponse data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err) {
                    UIEventManager.sharedInstance().sendEventAsyn("data.room.check", data);
                }
            });
        }
        else if (eventName.equalsIgnoreCase("ui.devicelive.start"))
        {
            final Long liveId = (Long)eventParam;
            ServerApiController.sharedInstance().startEncoder(liveId, new ServerAPIService.ServerAPICallback<EncoderResultResponse>() {
                @Override
                public void complete(EncoderResultResponse data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err) {
                    UIEventManager.sharedInstance().sendEventAsyn("data.devicelive.start", data);
                }
            });
        }
        else if (eventName.equalsIgnoreCase("ui.devicelive.stop"))
        {
            final Long liveId = (Long)eventParam;
            ServerApiController.sharedInstance().stopEncoder(liveId, new ServerAPIService.ServerAPICallback<EncoderResultResponse>() {
                @Override
                public void complete(EncoderResultResponse data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err) {
                    UIEventManager.sharedInstance().sendEventAsyn("data.devicelive.stop", data);
                }
            });
        }
        else if (eventName.equalsIgnoreCase("ui.pay.list_package"))
        {
            ServerApiController.sharedInstance().listPricePackage(new ServerAPIService.ServerAPICallback<PricePackageResponse>() {
                @Override
                public void complete(PricePackageResponse data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err) {
                    if (data != null && data.getResult() == com.renravia.cameralive.service.model.server.base.Const.ServiceResult.Succed.ordinal()) {
                        // On success only the package payload is published, not the wrapping
                        // response.
                        UIEventManager.sharedInstance().sendEventAsyn("data.pay.list_package", data.getPricePackage());
                    } else {
                        UIEventManager.sharedInstance().sendEventAsyn("error.pay.list_package", err);
                    }
                }
            });
        }
        else if (eventName.equalsIgnoreCase("ui.pay.create_order"))
        {
            Long packageId = (Long) eventParam;
            ServerApiController.sharedInstance().buyPricePackage(packageId, new ServerAPIService.ServerAPICallback<PricePackageBuyResponse>() {
                @Override
                public void complete(PricePackageBuyResponse data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err) {
                    if (data != null && data.getResult() == com.renravia.cameralive.service.model.server.base.Const.ServiceResult.Succed.ordinal()) {
                        UIEventManager.sharedInstance().sendEventAsyn("data.pay.create_order", data);
                    } else {
                        // When the server answers with a failed result, err is published rather
                        // than the response's result message, so the listener may receive a null
                        // error text.
                        UIEventManager.sharedInstance().sendEventAsyn("error.pay.create_order", err);
                    }
                }
            });
        }
        else if (eventName.equalsIgnoreCase("ui.stream_transfer")) {
            // Routed through getStreamTransfer so the chosen entry is cached before the UI hears
            // about it. On failure the UI gets null data.
            getStreamTransfer(new ServerAPIService.ServerAPICallback<StreamTransferResponse>() {
                @Override
                public void complete(StreamTransferResponse data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err) {
                    UIEventManager.sharedInstance().sendEventAsyn("data.stream_transfer", data);
                }
            });
        }
        // null is returned both for every handled branch that reaches this point and for unknown
        // event names.
        return null;
    }

    /**
     * Picks which stream transfer entry to keep in LocalCache when the server reports success. On
     * a null or failed response nothing is cached and cb gets null data.
     */
    public void getStreamTransfer(final ServerAPIService.ServerAPICallback<StreamTransferResponse> cb)
    {
        ServerApiController.sharedInstance().getStreamTransfer(new ServerAPIService.ServerAPICallback<StreamTransferResponse>() {
            @Override
            public void complete(StreamTransferResponse data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err) {
                if (data != null && data.getResult() == com.renravia.cameralive.service.model.server.base.Const.ServiceResult.Succed.ordinal()) {
                    LocalCache cache = new LocalCache(context);
                    StreamTransferEntity curr = null;
                    StreamTransferEntity cached = cache.getStreamTransfer();
                    // The first entry whose defaultFlag is 0 is picked, and any entry whose server
                    // key matches the cached one, ignoring case, then replaces it; if several
                    // match, the last one wins. Example: entries A(flag 1, key "x") and B(flag 0,
                    // key "y") with cached key "X" give A. Without a cached entry they give B.
                    for (StreamTransferEntity item : data.getStreamTransfers()) {
                        if (curr == null && item.getDefaultFlag() == 0) curr = item;
                        if (cached != null && item.getServerKey().equalsIgnoreCase(cached.getServerKey())) curr = item;
                    }
                    // Fallback when no entry has flag 0 and none matches the cache: the first
                    // entry is used. An empty list leaves curr null and the cache untouched.
                    if (curr == null && data.getStreamTransfers().size() > 0) curr = data.getStreamTransfers().get(0);
                    if (curr != null) cache.setStreamTransfer(curr);
                    // The callback gets the full response, not just the chosen entry. Callers read
                    // the choice back from LocalCache.
                    if (cb != null) cb.complete(data, ret, err);
                } else if (cb != null) {
                    cb.complete(null, ret, err);
                }
            }
        });
    }

    /**
     * Answers synchronous reads. The "cache.*" and "tryflag" keys return what LocalCache holds
     * without any server call, while "sharetext" and "sharelink" derive text from the current
     * room. Unknown names return null.
     */
    @Override
    public Object onGet(UIEventManager manager, String eventName) {
        if (eventName.equalsIgnoreCase("cache.myroom_list")) {
            LocalCache cache = new LocalCache(this.context);
            return cache.getMyRoomList();
        }
        else if (eventName.equalsIgnoreCase("cache.agent.info")) {
            LocalCache cache = new LocalCache(this.context);
            return cache.getAgentInfo();
        }
        else if (eventName.equalsIgnoreCase("cache.agent.agreement")) {
            LocalCache cache = new LocalCache(this.context);
            return cache.getAgentAgreement();
        }
        else if (eventName.equalsIgnoreCase("cache.notice.list")) {
            LocalCache cache = new LocalCache(this.context);
            return cache.getNoticeList();
        }
        else if (eventName.equalsIgnoreCase("cache.grouproom_list")) {
            LocalCache cache = new LocalCache(this.context);
            return cache.getGroupRoomList();
        }
        else if (eventName.equalsIgnoreCase("cache.current_room")) {
            LocalCache cache = new LocalCache(this.context);
            return cache.getCurrentRoom();
        }
        else if (eventName.equalsIgnoreCase("tryflag")) {
            LocalCache cache = new LocalCache(this.context);
            return cache.getTryFlag();
        }
        else if (eventName.equalsIgnoreCase("sharetext"))
        {
            LocalCache cache = new LocalCache(this.context);
            LiveRoomEntity room = cache.getCurrentRoom();
            String templage = cache.getShareTextTemplate();
            // A null or empty stored template falls back to "{title} {url}".
            if (templage == null || templage.isEmpty()) {
                templage = "{title} {url}";
            }

            // Without a current room, both share keys return null, even when a template is stored.
            if (room == null)
                return null;
            String url = ServerApiController.sharedInstance().getPlayPageUrl(room.roomID);
            // Each placeholder is replaced wherever it appears. For example, template "{title}
            // {url}" with room title "Demo" and play page url u gives "Demo u". A template without
            // placeholders is returned unchanged.
            return templage.replace("{title}", room.roomTitle).replace("{url}", url);
        }
        else if (eventName.equalsIgnoreCase("sharelink")) {
            LocalCache cache = new LocalCache(this.context);
            LiveRoomEntity room = cache.getCurrentRoom();
            if (room == null)
                return null;
            return ServerApiController.sharedInstance().getPlayPageUrl(room.roomID);
        }
        return null;
    }

    /**
     * Writes the two settable keys through to LocalCache and returns the setter's Boolean; any
     * other name returns null without writing. The parameter must be a LiveRoomEntity for
     * "cache.current_room" and an Integer for "tryflag".
     */
    @Override
    public Boolean onSet(UIEventManager manager, String eventName, Object eventParam) {
        if (eventName.equalsIgnoreCase("cache.current_room")) {
            LiveRoomEntity entity = (LiveRoomEntity)eventParam;
            LocalCache cache = new LocalCache(this.context);
            return cache.setCurrentRoom(entity);
        }
        else if (eventName.equalsIgnoreCase("tryflag")) {
            Integer tryflag = (Integer)eventParam;
            LocalCache cache = new LocalCache(this.context);
            return cache.setTryFlag(tryflag);
        }
        return null;
    }

    /**
     * Called by the server layer. On login it refreshes cached data and checks for a new notice.
     * On logout it acts only when the Boolean parameter is true, sending the user back to the
     * login screen.
     */
    @Override
    public void onNotify(String eventName, Object param) {
        if (ServerAPI.Service.login.toString().equalsIgnoreCase(eventName)) {
            LocalCache cache = new LocalCache(context);
            List<LiveRoomEntity> cacheRoomList = cache.getMyRoomList();

            // After login, the room list is requested only when nothing is cached yet. With a
            // cached list, even an empty one, no request is made here.
            if (cacheRoomList == null) {
                ServerApiController.sharedInstance().listLiveRoom(0, Integer.MAX_VALUE, new ServerAPIService.ServerAPICallback<LiveRoomListResponse>() {
                    @Override
                    public void complete(LiveRoomListResponse data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err) {
                        UIEventManager.sharedInstance().sendEventAsyn("data.myroom.list", data);
                    }
                });
            }

            // These three requests pass a null callback, so this class never sees their results.
            ServerApiController.sharedInstance().getShareTextTemplage(null);
            ServerApiController.sharedInstance().getUserInfo(null);
            ServerApiController.sharedInstance().agentInfo(null);

            final List<NoticeEntity> cacheNoticeList = cache.getNoticeList();
            ServerApiController.sharedInstance().notice(new ServerAPIService.ServerAPICallback<NoticeResponse>() {
                @Override
                public void complete(NoticeResponse data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err) {
                    if (data != null && data.getResult() == com.renravia.cameralive.service.model.server.base.Const.ServiceResult.Succed.ordinal()) {
                        if (data.getNoticeList() != null && data.getNoticeList().size() > 0) {
                            // For example, a cached newest id of 10 and a fetched newest id of 11
                            // shows the dialog, while 11 in both shows nothing. An empty fetched
                            // list never shows a dialog.
                            if (cacheNoticeList == null || cacheNoticeList.size() <= 0 || cacheNoticeList.get(0).getNoticeID() != data.getNoticeList().get(0).getNoticeID()){
                                final NoticeEntity entity = data.getNoticeList().get(0);
                                // The dialog is shown only when the newest notice (index 0)
                                // differs from the newest cached one, or no notice is cached. The
                                // cached list is read before the request starts.
                                // callbacks run off the UI thread: the dialog is shown on it
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                // The dialog is built on AppApplication.activityContext, not on
                                // this controller's context. Concatenating the Html result into a
                                // String turns it into plain text, so markup formatting is lost in
                                // the message.
                                new AlertDialog.Builder(AppApplication.activityContext).setTitle("新通知")
                                        .setMessage(entity.getTitle() + "\n\n" + Html.fromHtml(entity.getContent()))
                                        .setPositiveButton("查看", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The positive button opens the notice list screen.
                                                // The negative button's empty handler just lets the
                                                // dialog close.
                                                AppApplication.activityContext.startActivity(new Intent(AppApplication.activityContext, NoticeListActivity.class));
                                            }
                                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).create().show();
                                    }
                                });
                            }
                        }
                    }
                }
            });
        } else if (ServerAPI.Service.logout.toString().equalsIgnoreCase(eventName)) {
            // The param is cast to Boolean and unboxed. A value of false leaves login state and
            // screens untouched.
            if ((Boolean)param) {
                LocalCache cache = new LocalCache(context);
                // Unlike "ui.user.logout", which writes NoLogin and blanks the credentials, this
                // path stores Offline and does not clear the stored user code and password.
                cache.setLoginState(Const.LoginState.Offline.ordinal());

                Toast.makeText(context, "该帐号从其他设备登录，当前已经被迫下线", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(context, LoginActivity.class);
                // Android requires this flag when an activity is started from a context that is
                // not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Holder for the comment-polling state. As an inner class, each controller has its own copy,
     * and every field starts null, which the check branch treats as nothing known yet.
     */
    class staticForCommentCheck {
        /**
         * The room that the remembered total and list belong to.
         */
        public Long last_roomID = null;
        /**
         * Total comment count from the last successful one-item check. The next check compares
         * against it to decide whether to refetch.
         */
        public Integer last_datatotal = null;
        /**
         * Last full list fetched for last_roomID, or null after a failed fetch or a room switch.
         */
        public LiveRoomDiscussListResponse last_data = null;
    }
}
