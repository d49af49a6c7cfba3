/*
 * Tracks a live room's status for a player by polling a server API and turning the responses into
 * Event callbacks. startPooling first fetches room info through getLiveRoom and reports password,
 * room info and live-start events. Then, if polling is still wanted, it schedules a Timer whose
 * StatusSignTimerTask calls getStatusSign with this object as the callback. complete decodes the
 * bit flags of each status reply into events, and may stop polling once the room goes live or
 * restart it when the VOD status becomes Live. The poolingNeedStop flag carries stop requests made
 * while the room-info request is still pending, and play looks up a live or VOD address and hands
 * the chosen URL to a VideoPlayer.
 */
package com.renravia.cameralive;

import com.renravia.VideoPlayer;
import com.renravia.cameralive.service.ServerAPIService.ServerAPICallback;
import com.renravia.cameralive.service.model.server.LiveRoomGetResponse;
import com.renravia.cameralive.service.model.server.PlayAddressResponse;
import com.renravia.cameralive.service.model.server.RoomStatusResponse;
import com.renravia.cameralive.service.model.server.base.Const.PlayType;
import com.renravia.cameralive.service.model.server.base.Const.RoomStatus;
import com.renravia.cameralive.service.model.server.base.Const.ServiceResult;

import java.util.Timer;
import java.util.TimerTask;

public class LiveRoomPlayerHelper implements ServerAPICallback<RoomStatusResponse>{

    /**
     * Default polling period in seconds used by startPooling(); it is turned into milliseconds
     * when scheduled, so 5 becomes 5000 ms.
     */
    final int POOLING_DURATION_SEC = 5;

    public enum Event {
        NeedPassword,
        RoomInfo,
        LiveStart,
        LiveStop,
        PlayCountChange,
        CommendCountChange,
        NewComment,
        VodStatus,
    }

    public enum VodStatus {
        Live,
        VodOn,
        VodOff
    };

    public enum StreamType {
        Rtmp,
        Hls,
        Rtsp,
    }


    public interface EventCallback {
        public void onEvent(Event code, Object obj);
    }

    long roomID = 0;
    ServerApiController api = null;
    EventCallback eventCallback = null;
    Timer poolingTmr = null;
    StatusSignTimerTask poolingTask = null;
    /**
     * When true, a Live status stops polling; it is set from the stopOnLiveStart argument of
     * startPooling.
     */
    boolean stopPoolingOnLiveStart = true;
    /**
     * Set by stopPooling and cleared only by startPooling(). A stop issued before the getLiveRoom
     * reply arrives therefore keeps that reply from creating a timer, and the next status reply
     * cancels any timer.
     */
    boolean poolingNeedStop = false;

    public LiveRoomPlayerHelper(long _roomID, ServerApiController _api) throws Exception {
        roomID = _roomID;
        api = _api;
        // Rejects a room id that is zero or negative, or a null api, with a generic Exception.
        if (roomID <= 0 || api == null) {
            throw new Exception("parameters error.");
        }
    }

    @Override
    public void complete(RoomStatusResponse result, CallbackStatus status, String msg) {

        // Runs before the result check, so even a failed or null reply still honors a pending
        // stop.
        if (poolingNeedStop) {
            //获取RoomInfo时因异步情况下停止了轮询
            stopPooling();
        }

        if (result == null || result.getResult() != ServiceResult.Succed.ordinal()) {
            return;
        }
        // type is a bit mask in which each set bit selects one event: 1 live status, 2 commend
        // count, 4 play count, 8 new comment, 16 VOD status. For example, type 5 (1|4) with live
        // status Live reports LiveStart and then PlayCountChange.
        int type = result.getType();

        if ((type & 1) != 0) {
            // Wait and Vod both report LiveStop; any other status value reports nothing for this
            // bit.
            if (result.getLiveStatus() == RoomStatus.Wait.ordinal()
                    || result.getLiveStatus() == RoomStatus.Vod.ordinal()) {
                sendEvent(Event.LiveStop, null);
            } else if (result.getLiveStatus() == RoomStatus.Live.ordinal()) {
                if (stopPoolingOnLiveStart) {
                    stopPooling();
                }
                sendEvent(Event.LiveStart, null);
            }
        }

        if ((type & 4) != 0) {
            sendEvent(Event.PlayCountChange, result.getPlayCount());
        }

        if ((type & 2) != 0) {
            sendEvent(Event.CommendCountChange, result.getCommendNum());
        }

        if ((type & 8) != 0) {
            sendEvent(Event.NewComment, result.getActivityTime());
        }

        if ((type & 16) != 0) {
            // A VOD status of Live restarts polling through startPooling(), which clears
            // poolingNeedStop and requests room info again; any other VOD status stops polling.
            if (result.getVodStatus() == VodStatus.Live.ordinal()) {
                startPooling();
            } else {
                stopPooling();
            }
            sendEvent(Event.VodStatus, result.getVodStatus());
        }
    }

    public void setEventCallback(EventCallback callback) {
        eventCallback = callback;
    }

    void sendEvent(Event code, Object obj) {
        if (eventCallback != null) {
            eventCallback.onEvent(code, obj);
        }
    }

    public void startPooling(int duration, final boolean stopOnLiveStart) {

        // Cancels any existing timer before asking for room info; a new timer is created only
        // inside the getLiveRoom callback.
        if (poolingTmr != null) {
            poolingTmr.cancel();
            poolingTmr = null;
        }

        stopPoolingOnLiveStart = stopOnLiveStart;
        api.getLiveRoom(roomID, new ServerAPICallback<LiveRoomGetResponse>() {

            public void complete(LiveRoomGetResponse result, ServerAPICallback.CallbackStatus status, String msg) {

                // These defaults apply to a null reply: Error, Wait and VOD Live. With them
                // needPooling stays true, so a failed lookup still starts polling unless a stop is
                // pending, and RoomInfo is sent with null.
                int respResult = ServiceResult.Error.ordinal();
                int liveStatus = RoomStatus.Wait.ordinal();
                int vodStatus = VodStatus.Live.ordinal();

                if (result != null) {
                    respResult = result.getResult();
                    liveStatus = result.getStatus();
                    vodStatus = result.getVodStatus();
                }

                if (respResult == ServiceResult.RoomIsNoPublic.ordinal()) {
                    //该直播间需要输入密码
                    sendEvent(Event.NeedPassword, null);
                }

                sendEvent(Event.RoomInfo, result);

                boolean needPooling = true;
                // If the room is already live, LiveStart is sent, and polling continues only when
                // stopPoolingOnLiveStart is false.
                if (liveStatus == RoomStatus.Live.ordinal()) {
                    needPooling = !stopPoolingOnLiveStart;
                    sendEvent(Event.LiveStart, null);
                }

                // Any VOD status other than Live suppresses polling, even for a room that is not
                // live.
                needPooling = vodStatus == VodStatus.Live.ordinal() ? needPooling : false;

                //用于处理complete函数里未能处理的停止轮询请求
                if (needPooling && !poolingNeedStop) {

                    if (poolingTmr != null) {
                        poolingTmr.cancel();
                        poolingTmr = null;
                    }

                    poolingTmr = new Timer();
                    // The first status request runs at once (delay 0) and then repeats every
                    // duration seconds; duration * 1000 gives milliseconds, so 5 becomes 5000.
                    poolingTmr.schedule(poolingTask = new StatusSignTimerTask(), 0, duration * 1000);
                }
            }
        });
    }

    /**
     * Clears any pending stop and polls every POOLING_DURATION_SEC seconds without stopping on
     * live start.
     */
    public void startPooling() {
        poolingNeedStop = false;
        startPooling(POOLING_DURATION_SEC, false);
    }

    public void stopPooling() {
        // Sets the flag as well as cancelling the timer, because a pending getLiveRoom reply could
        // still create a timer.
        poolingNeedStop = true;
        if (poolingTmr != null) {
            poolingTmr.cancel();
            poolingTmr = null;
        }
    }

    public void getPlayAddress(long roomId, long vodId, final ServerAPICallback<PlayAddressResponse> callback) {
        // A positive vodId requests a VOD address; zero or a negative value requests the live
        // address.
        api.playAddress(roomId, vodId, vodId > 0 ? PlayType.Vod : PlayType.Live, callback);
    }

    public void play(long roomId, long vodId, final VideoPlayer player, final StreamType streamType) {
        api.playAddress(roomId, vodId, vodId > 0 ? PlayType.Vod : PlayType.Live, new ServerAPICallback<PlayAddressResponse>() {
            @Override
            public void complete(PlayAddressResponse result, CallbackStatus status, String msg) {
                // Null or failed replies are ignored, so the player is not started; otherwise the
                // URL is chosen by streamType.
                if (result != null && result.getResult() == ServiceResult.Succed.ordinal()) {
                    switch (streamType) {
                        case Rtmp:
                            player.play(result.getRtmp());
                            break;
                        case Hls:
                            player.play(result.getHls());
                            break;
                        case Rtsp:
                            player.play(result.getRtsp());
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Each run sends one status request, and its reply comes back to this helper's complete
     * method.
     */
    class StatusSignTimerTask extends TimerTask {
        @Override
        public void run() {
            if (api != null) {
                api.getStatusSign(roomID, LiveRoomPlayerHelper.this);
            }
        }
    }
}
