/*
 * Wraps the server's service calls in typed methods. Each public method builds the matching
 * request object or parameter map from its arguments. It passes that, with a service name from
 * ServerAPI.Service and the expected response class, to invokeService inherited from
 * ServerAPIService, and the result comes back through the caller's ServerAPICallback. The
 * controller is its own service base, so apiService and this are the same object, and the account
 * and notify callback set here live in that base. Only getStatusSignStartTime changes after
 * construction, and getPlayPageUrl builds its URL locally with no request.
 */
package com.renravia.cameralive;

import android.content.Context;
import android.util.Base64;

import com.renravia.cameralive.service.IServerAPI;
import com.renravia.cameralive.service.ServerAPI;
import com.renravia.cameralive.service.ServerAPIService;
import com.renravia.cameralive.service.model.server.AgentInfoResponse;
import com.renravia.cameralive.service.model.server.DeleteLiveRequest;
import com.renravia.cameralive.service.model.server.DeleteLiveResponse;
import com.renravia.cameralive.service.model.server.EncoderResultResponse;
import com.renravia.cameralive.service.model.server.LiveRoomCreateRequest;
import com.renravia.cameralive.service.model.server.LiveRoomCreateResponse;
import com.renravia.cameralive.service.model.server.LiveRoomDeleteRequest;
import com.renravia.cameralive.service.model.server.LiveRoomDeleteResponse;
import com.renravia.cameralive.service.model.server.LiveRoomDiscussCreateRequest;
import com.renravia.cameralive.service.model.server.LiveRoomDiscussCreateResponse;
import com.renravia.cameralive.service.model.server.LiveRoomDiscussDeleteRequest;
import com.renravia.cameralive.service.model.server.LiveRoomDiscussListRequest;
import com.renravia.cameralive.service.model.server.LiveRoomDiscussListResponse;
import com.renravia.cameralive.service.model.server.LiveRoomGetRequest;
import com.renravia.cameralive.service.model.server.LiveRoomGetResponse;
import com.renravia.cameralive.service.model.server.LiveRoomListRequest;
import com.renravia.cameralive.service.model.server.LiveRoomListResponse;
import com.renravia.cameralive.service.model.server.LiveRoomUpdateRequest;
import com.renravia.cameralive.service.model.server.LiveRoomUpdateResponse;
import com.renravia.cameralive.service.model.server.LogoutRequest;
import com.renravia.cameralive.service.model.server.LogoutResponse;
import com.renravia.cameralive.service.model.server.NoticeResponse;
import com.renravia.cameralive.service.model.server.PlayAddressRequest;
import com.renravia.cameralive.service.model.server.PlayAddressResponse;
import com.renravia.cameralive.service.model.server.RecordUpdateRequest;
import com.renravia.cameralive.service.model.server.RoomConnectionRequest;
import com.renravia.cameralive.service.model.server.RoomConnectionResponse;
import com.renravia.cameralive.service.model.server.RoomIDRequest;
import com.renravia.cameralive.service.model.server.RoomStatusRequest;
import com.renravia.cameralive.service.model.server.RoomStatusResponse;
import com.renravia.cameralive.service.model.server.StreamTransferRequest;
import com.renravia.cameralive.service.model.server.StreamTransferResponse;
import com.renravia.cameralive.service.model.server.TerminalUserInfoRequest;
import com.renravia.cameralive.service.model.server.TerminalUserInfoResponse;
import com.renravia.cameralive.service.model.server.base.Const;
import com.renravia.cameralive.service.model.server.base.RequestEntity;
import com.renravia.cameralive.service.model.server.base.ResponseEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 对服务器提供的api异步方法进行重新封装
 */
public final class ServerApiController extends ServerAPIService {

    /**
     * Kept to build URLs directly in getPlayPageUrl; requests go through invokeService instead.
     */
    IServerAPI api;
    /**
     * Always refers to this object, so calling this.apiService.invokeService and
     * this.invokeService, as updateRecordSort and getStatusSign do, reaches the same method.
     */
    ServerAPIService apiService;

    /**
     * One start time shared by every getStatusSign call, whatever the room. It is null until the
     * first call, then set to the current time, and afterwards only a successful reply moves it.
     */
    Date getStatusSignStartTime = null;

    /**
     * The base is built with api before the account is stored. apiService must be assigned to this
     * before setAccount is called through it, or that call would hit a null field.
     */
    public ServerApiController(IServerAPI api, String userName, String passwd, Context context) {
        super(api);
        this.api = api;
        this.apiService = this;
        this.apiService.setAccount(context, userName, passwd);
    }

    /**
     * The callback is held by the base service, not by this controller.
     */
    public void setOnNotifyCallback(IOnNotifyCallback callback) {
        this.apiService.setNotifyCallback(callback);
    }

    /**
     * The argument-free services send an empty RequestEntity. The class argument types the
     * response handed to the callback.
     */
    public void agentInfo(ServerAPICallback<AgentInfoResponse> _callback) {
        this.apiService.invokeService(ServerAPI.Service.agentInfo.toString(), new RequestEntity(), AgentInfoResponse.class, _callback);
    }

    public void notice(ServerAPICallback<NoticeResponse> _callback) {
        this.apiService.invokeService(ServerAPI.Service.notice.toString(), new RequestEntity(), NoticeResponse.class, _callback);
    }

    public void getStreamTransfer(ServerAPICallback<StreamTransferResponse> _callback) {
        this.apiService.invokeService(ServerAPI.Service.getStreamTransfers.toString(), new StreamTransferRequest(), StreamTransferResponse.class, _callback);
    }

    public void logout(ServerAPICallback<LogoutResponse> _callback) {
        this.apiService.invokeService(ServerAPI.Service.logout.toString(), new LogoutRequest(), LogoutResponse.class, _callback);
    }

    public void getUserInfo(ServerAPICallback<TerminalUserInfoResponse> _callback) {
        this.apiService.invokeService(ServerAPI.Service.getTerminalUserInfo.toString(), new TerminalUserInfoRequest(), TerminalUserInfoResponse.class, _callback);
    }

    /**
     * playType is sent as its enum ordinal, so reordering Const.PlayType changes the number the
     * server receives.
     */
    public void playAddress(long roomId, long liveId, Const.PlayType playType, ServerAPICallback<PlayAddressResponse> _callback) {
        PlayAddressRequest request = new PlayAddressRequest();
        request.setLiveID(liveId);
        request.setRoomID(roomId);
        request.setPlayType(playType.ordinal());
        this.apiService.invokeService(ServerAPI.Service.playAddress.toString(), request, PlayAddressResponse.class, _callback);
    }

    /**
     * startEncoder and stopEncoder send the same RoomIDRequest shape and differ only in the
     * service name.
     */
    public void startEncoder(long roomId, ServerAPICallback<EncoderResultResponse> _callback) {
        RoomIDRequest request = new RoomIDRequest();
        request.setRoomID(roomId);
        this.apiService.invokeService(ServerAPI.Service.startEncoder.toString(), request, EncoderResultResponse.class, _callback);
    }

    public void stopEncoder(long roomId, ServerAPICallback<EncoderResultResponse> _callback) {
        RoomIDRequest request = new RoomIDRequest();
        request.setRoomID(roomId);
        this.apiService.invokeService(ServerAPI.Service.stopEncoder.toString(), request, EncoderResultResponse.class, _callback);
    }

    public void createLiveRoom(LiveRoomCreateRequest request, ServerAPICallback<LiveRoomCreateResponse> _callback) {
        this.apiService.invokeService(ServerAPI.Service.createLiveRoom.toString(), request, LiveRoomCreateResponse.class, _callback);
    }

    public void updateLiveRoom(LiveRoomUpdateRequest request, ServerAPICallback<LiveRoomUpdateResponse> _callback) {
        this.apiService.invokeService(ServerAPI.Service.updateLiveRoom.toString(), request, LiveRoomUpdateResponse.class, _callback);
    }

    /**
     * Deletes by room id. deleteLive below takes a live id and calls a different service.
     */
    public void deleteLiveRoom(long roomId, ServerAPICallback<LiveRoomDeleteResponse> _callback) {
        LiveRoomDeleteRequest request = new LiveRoomDeleteRequest();
        request.setRoomID(roomId);
        this.apiService.invokeService(ServerAPI.Service.deleteLiveRoom.toString(), request, LiveRoomDeleteResponse.class, _callback);
    }

    public void getLiveRoom(long roomId, ServerAPICallback<LiveRoomGetResponse> _callback) {
        LiveRoomGetRequest request = new LiveRoomGetRequest();
        request.setRoomID(roomId);
        this.apiService.invokeService(ServerAPI.Service.getLiveRoom.toString(), request, LiveRoomGetResponse.class, _callback);
    }

    public void listLiveRoom(int pageNum, int pageSize, ServerAPICallback<LiveRoomListResponse> _callback) {
        LiveRoomListRequest request = new LiveRoomListRequest();
        request.setPagenum(pageNum);
        request.setPagesize(pageSize);
        request.setType(1);//TODO:type意义待定
        this.apiService.invokeService(ServerAPI.Service.listLiveRoom.toString(), request, LiveRoomListResponse.class, _callback);
    }

    /**
     * Wraps the single id in a one-element list, so it takes the same path as the list overload.
     */
    public void getRoomConnection(long roomId, ServerAPICallback<RoomConnectionResponse> _callback) {
        List<Long> li = new ArrayList<Long>();
        li.add(roomId);
        getRoomConnection(li, _callback);
    }

    /**
     * With a null or empty list no request is made, and the callback completes at once with an
     * error.
     */
    public void getRoomConnection(List<Long> list, ServerAPICallback<RoomConnectionResponse> _callback) {
        if (list == null || list.size() <= 0) {
            if (_callback != null)
                _callback.complete(null, ServerAPICallback.CallbackStatus.ErrorWithMsg, "没有直播间");
            return;
        }

        RoomConnectionRequest request = new RoomConnectionRequest();
        // Each id is followed by '|'. For [5, 12] the loop builds "5|12|", and the substring below
        // drops the last character to give "5|12". The early return above guarantees at least one
        // id, so the string is never empty when cut.
        String roomIDs = "";
        for (Long item : list) {
            roomIDs += item + "|";
        }

        request.setRoomID(roomIDs.substring(0, roomIDs.length() - 1));

        this.apiService.invokeService(ServerAPI.Service.getRoomConnection.toString(), request, RoomConnectionResponse.class, _callback);
    }

    public void deleteLive(long liveId, ServerAPICallback<DeleteLiveResponse> _callback) {
        DeleteLiveRequest request = new DeleteLiveRequest();
        request.setLiveID(liveId);
        this.apiService.invokeService(ServerAPI.Service.deleteLive.toString(), request, DeleteLiveResponse.class, _callback);
    }

    public void createLiveRoomDiscuss(long roomId, String msg, Integer msgLevel, ServerAPICallback<LiveRoomDiscussCreateResponse> _callback) {
        LiveRoomDiscussCreateRequest request = new LiveRoomDiscussCreateRequest();
        request.setRoomID(roomId);
        request.setDiscussContent(msg);
        // A null level is sent as 0. The same default is used in the overload below.
        request.setDiscussLevel(msgLevel == null ? 0 : msgLevel);
        this.apiService.invokeService(ServerAPI.Service.createLiveRoomDiscuss.toString(), request, LiveRoomDiscussCreateResponse.class, _callback);
    }

    /**
     * Same as the overload above, but also ties the message to a record and a timestamp.
     */
    public void createLiveRoomDiscuss(long roomId, String msg, Integer msgLevel, long recordId, long timeStamp, ServerAPICallback<LiveRoomDiscussCreateResponse> _callback)
    {
        LiveRoomDiscussCreateRequest request = new LiveRoomDiscussCreateRequest();
        request.setRoomID(roomId);
        request.setDiscussContent(msg);
        request.setDiscussLevel(msgLevel == null ? 0 : msgLevel);
        request.setRecordID(recordId);
        request.setTimestamp(timeStamp);
        this.apiService.invokeService(ServerAPI.Service.createLiveRoomDiscuss.toString(), request, LiveRoomDiscussCreateResponse.class, _callback);
    }

    /**
     * Only room and paging are set here. The overloads below add a record id, a start time and
     * ordering.
     */
    public void listLiveRoomDiscuss(long roomId, int pageNum, int pageSize, ServerAPICallback<LiveRoomDiscussListResponse> _callback) {
        LiveRoomDiscussListRequest request = new LiveRoomDiscussListRequest();
        request.setRoomID(roomId);
        request.setPagenum(pageNum);
        request.setPagesize(pageSize);
        this.apiService.invokeService(ServerAPI.Service.listLiveRoomDiscuss.toString(), request, LiveRoomDiscussListResponse.class, _callback);
    }

    /**
     * 获取指定活动记录的弹幕列表-开始时间模式
     */
    public void listLiveRoomDiscuss(long roomId, long recordId, int pageNum, int pageSize, String startTime, ServerAPICallback<LiveRoomDiscussListResponse> _callback){
        LiveRoomDiscussListRequest request = new LiveRoomDiscussListRequest();
        request.setRoomID(roomId);
        request.setRecordID(recordId);
        request.setPagenum(pageNum);
        request.setPagesize(pageSize);
        request.setStartTime(startTime);

        this.apiService.invokeService(ServerAPI.Service.listLiveRoomDiscuss.toString(), request, LiveRoomDiscussListResponse.class, _callback);
    }

    /**
     * isAsc must be non-null, because the if below unboxes it. sort is passed through unchanged,
     * and the direction is sent as the text ASC or DESC.
     */
    public void listLiveRoomDiscuss(long roomId, long recordId, int pageNum, int pageSize, String startTime, String sort, Boolean isAsc, ServerAPICallback<LiveRoomDiscussListResponse> _callback)
    {
        LiveRoomDiscussListRequest request = new LiveRoomDiscussListRequest();
        request.setRoomID(roomId);
        request.setRecordID(recordId);
        request.setPagenum(pageNum);
        request.setPagesize(pageSize);
        request.setStartTime(startTime);
        request.setSort(sort);
        if (isAsc)
            request.setOrderBy("ASC");
        else
            request.setOrderBy("DESC");
        this.apiService.invokeService(ServerAPI.Service.listLiveRoomDiscuss.toString(), request, LiveRoomDiscussListResponse.class, _callback);
    }

    /**
     * The reply is read as a plain ResponseEntity, since this service returns no specific payload.
     */
    public void deleteLiveRoomDiscuss(long discussId, ServerAPICallback<ResponseEntity> _callback) {
        LiveRoomDiscussDeleteRequest request = new LiveRoomDiscussDeleteRequest();
        request.setDiscussID(discussId);
        this.apiService.invokeService(ServerAPI.Service.deleteLiveRoomDiscuss.toString(), request, ResponseEntity.class, _callback);
    }

    /**
     * Sets name and sort on the record in one updateRecord call.
     */
    public  void updateRecord(long recordId,String recordName,int sort,ServerAPICallback<ResponseEntity> _callback)
    {
        RecordUpdateRequest request = new RecordUpdateRequest();
        request.setRecordID(recordId);
        request.setRecordName(recordName);
        request.setSort(sort);
        this.apiService.invokeService(ServerAPI.Service.updateRecord.toString(),request,ResponseEntity.class,_callback);
    }

    /**
     * Uses the same updateRecord service but leaves the record name unset, so only the sort value
     * is supplied.
     */
    public void updateRecordSort(long recordId,int sort,ServerAPICallback<ResponseEntity> _callback)
    {
        RecordUpdateRequest request = new RecordUpdateRequest();
        request.setRecordID(recordId);
        request.setSort(sort);
        this.invokeService(ServerAPI.Service.updateRecord.toString(),request,ResponseEntity.class,_callback);
    }

    /**
     * 向服务器端请求状态标志，起始时间取自上次成功返回的活动时间
     */
    public void getStatusSign(long roomId,ServerAPICallback<RoomStatusResponse> _callback){
        RoomStatusRequest request = new RoomStatusRequest();
        request.setRoomID(roomId);
        // Created per call and kept final so the callback parses the reply with the same
        // millisecond pattern it used to format the request. For example, the start time is sent
        // as text like 2000-01-01 08:00:00.000.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        if(getStatusSignStartTime == null) {
            getStatusSignStartTime = new Date();
        }
        request.setStartTime(sdf.format(getStatusSignStartTime));
        this.invokeService(ServerAPI.Service.getStatusSign.toString(),request,RoomStatusResponse.class,new ServerAPICallback<RoomStatusResponse>() {
            @Override
            public void complete(RoomStatusResponse resp, CallbackStatus status, String errMsg) {
                // Only a reply whose result equals the Succed ordinal advances the start time. On
                // error or a null reply, the next call resends the previous start time.
                if(resp != null && resp.getResult() == Const.ServiceResult.Succed.ordinal()) {
                    try {
                        // The activity time must match the pattern above. If parsing fails, the
                        // old start time stays and the reply is still forwarded below.
                        getStatusSignStartTime = sdf.parse(resp.getActivityTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // The caller's callback gets the unchanged response, status and message whether or
                // not the start time moved.
                if(_callback != null) {
                    _callback.complete(resp,status,errMsg);
                }
            }
        });
    }

    /**
     * 上传直播封面图
     */
    public void uploadPic(Integer roomId, Integer liveId, byte[] picFile, ServerAPICallback<ResponseEntity> _callback) {
        // Ids are sent as decimal strings and left out of the map when null. picFile is always
        // put, even when null, and the map goes through the parameter-map form of invokeService
        // instead of a request entity.
        Map<String, Object> params = new HashMap<String, Object>();
        if (roomId != null)
            params.put("roomID", roomId.toString());
        if (liveId != null)
            params.put("liveID", liveId.toString());
        params.put("picFile", picFile);

        this.apiService.invokeService(ServerAPI.Service.uploadPic.toString(), params, ResponseEntity.class, _callback);
    }

    /**
     * 获取活动回放页
     */
    public String getPlayPageUrl(Long roomId){
        // roomId must not be null. Its decimal text is Base64-encoded and appended as a path
        // segment, e.g. 12 becomes "MTI=".
        return api.getApiUrl(ServerAPI.Service.p.toString()) + "/" + Base64.encodeToString(roomId.toString().getBytes(), Base64.NO_WRAP);
    }
}
