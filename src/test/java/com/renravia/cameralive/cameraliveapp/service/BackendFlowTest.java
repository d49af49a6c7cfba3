/*
 * Runs the app's ServerApiController end to end against the backend that AppTestSupport provides.
 * Each request gets a Reply, or a lambda that completes one, as its callback, and the test reads
 * the decoded response from await. Results are compared as Const.ServiceResult ordinals. Effects
 * the controller writes locally are read back through a new LocalCache on the Robolectric
 * application and polled with waitFor where they appear later. Most tests first call startApp or
 * registerAndLogin, so the shared controller singleton has an app and, where needed, a logged-in
 * session.
 */
package com.renravia.cameralive.cameraliveapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renravia.cameralive.cameraliveapp.AppTestSupport;
import com.renravia.cameralive.cameraliveapp.bizcontroller.UIEventManager;
import com.renravia.cameralive.cameraliveapp.model.server.RegisterRequest;
import com.renravia.cameralive.cameraliveapp.model.server.RegisterResponse;
import com.renravia.cameralive.cameraliveapp.model.server.RegisterValidateCodeRequest;
import com.renravia.cameralive.service.ServerAPI;
import com.renravia.cameralive.service.model.server.LiveRoomCreateRequest;
import com.renravia.cameralive.service.model.server.LiveRoomCreateResponse;
import com.renravia.cameralive.service.model.server.LiveRoomDeleteResponse;
import com.renravia.cameralive.service.model.server.LiveRoomDiscussListResponse;
import com.renravia.cameralive.service.model.server.LiveRoomEntity;
import com.renravia.cameralive.service.model.server.LiveRoomGetResponse;
import com.renravia.cameralive.service.model.server.LiveRoomListResponse;
import com.renravia.cameralive.service.model.server.LiveRoomUpdateRequest;
import com.renravia.cameralive.service.model.server.LoginResponse;
import com.renravia.cameralive.service.model.server.StartLiveRequest;
import com.renravia.cameralive.service.model.server.StartLiveResponse;
import com.renravia.cameralive.service.model.server.StreamingLiveRequest;
import com.renravia.cameralive.service.model.server.base.Const;
import com.renravia.cameralive.service.model.server.base.ResponseEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BackendFlowTest extends AppTestSupport {

    /**
     * Ordinal of the success result, which getResult carries for a call that worked.
     */
    static int ok() {
        return Const.ServiceResult.Succed.ordinal();
    }

    @Test
    public void registerChecksCaptchaThenSmsCodeAndLogsIn() throws Exception {
        startApp();
        ServerApiController api = ServerApiController.sharedInstance();
        RegisterRequest request = new RegisterRequest();
        request.setUserCode("13812345678");
        request.setCellPhone("13812345678");
        request.setPasswd("pass1");
        // Before any SMS code has been asked for, this code is refused as a captcha with
        // "error_captcha". After registerValidateCode the same request is refused as a wrong SMS
        // code instead, which is the order of checks the test name states.
        request.setValidateCode("0000x");
        Reply<RegisterResponse> wrongCaptcha = new Reply<RegisterResponse>();
        api.register(request, wrongCaptcha);
        assertEquals("error_captcha", wrongCaptcha.await().getResultMsg());

        RegisterValidateCodeRequest sms = new RegisterValidateCodeRequest();
        sms.setCellPhone("13812345678");
        Reply<ResponseEntity> sent = new Reply<ResponseEntity>();
        // registerValidateCode takes a three-argument callback, so a lambda passes it on to the
        // Reply. The await that follows only makes sure the SMS step has finished before the next
        // register.
        api.registerValidateCode(sms, (d, s, m) -> sent.complete(d, s, m));
        sent.await();
        Reply<RegisterResponse> wrongSms = new Reply<RegisterResponse>();
        api.register(request, wrongSms);
        assertEquals("error_validatecode", wrongSms.await().getResultMsg());

        // The backend helper gives out the SMS code it issued for this phone, and that code lets
        // the third register through.
        request.setValidateCode(backend.smsCode("13812345678"));
        Reply<RegisterResponse> registered = new Reply<RegisterResponse>();
        api.register(request, registered);
        assertEquals(ok(), registered.await().getResult());
        // The user code reaches LocalCache only after the reply, so the condition builds a new
        // cache each time it is checked until the phone number shows.
        waitFor(() -> "13812345678".equals(new LocalCache(RuntimeEnvironment.getApplication()).getUserCode()));

        // Registering the same user code a second time is refused with "error_usercode".
        Reply<RegisterResponse> again = new Reply<RegisterResponse>();
        api.register(request, again);
        assertEquals("error_usercode", again.await().getResultMsg());

        // A wrong password for a known user gives Error, while an unknown user gives DataNotFound,
        // so the two failures can be told apart.
        Reply<LoginResponse> wrongPassword = new Reply<LoginResponse>();
        api.login("13812345678", "nope", wrongPassword);
        assertEquals(Const.ServiceResult.Error.ordinal(), wrongPassword.await().getResult());
        Reply<LoginResponse> unknown = new Reply<LoginResponse>();
        api.login("13800000000", "nope", unknown);
        assertEquals(Const.ServiceResult.DataNotFound.ordinal(), unknown.await().getResult());
    }

    @Test
    public void roomsAreCreatedListedUpdatedAndDeleted() throws Exception {
        // The list below is asserted to hold two rooms after this single create, so the account is
        // expected to hold one room already after registerAndLogin.
        registerAndLogin("pass1");
        ServerApiController api = ServerApiController.sharedInstance();
        LiveRoomCreateRequest create = new LiveRoomCreateRequest();
        create.setRoomTitle("Second room");
        create.setIsPublic(1);
        Reply<LiveRoomCreateResponse> created = new Reply<LiveRoomCreateResponse>();
        api.createLiveRoom(create, created);
        long roomID = created.await().getRoomID();

        Reply<LiveRoomListResponse> list = new Reply<LiveRoomListResponse>();
        // Offset 0 with Integer.MAX_VALUE as the count fetches every room. The room just created
        // is expected first.
        api.listLiveRoom(0, Integer.MAX_VALUE, list);
        List<LiveRoomEntity> rooms = list.await().getLiveRooms();
        assertEquals(2, rooms.size());
        assertEquals("Second room", rooms.get(0).roomTitle);

        LiveRoomUpdateRequest update = new LiveRoomUpdateRequest();
        update.setRoomID(roomID);
        update.setRoomTitle("Renamed");
        update.setIsRecord(0);
        Reply<ResponseEntity> updated = new Reply<ResponseEntity>();
        api.updateLiveRoom(update, (d, s, m) -> updated.complete(d, s, m));
        updated.await();
        // The update also rewrites the cached room list, so the new title shows in the first entry
        // LocalCache reads.
        assertEquals("Renamed", new LocalCache(RuntimeEnvironment.getApplication()).getMyRoomList().get(0).roomTitle);

        // the current room, first in the list, is deleted: the one after it becomes current
        UIEventManager.sharedInstance().set("cache.current_room", rooms.get(0));
        // The delete reply repeats the deleted room's ID, and the cached list falls from two rooms
        // to one.
        Reply<LiveRoomDeleteResponse> deleted = new Reply<LiveRoomDeleteResponse>();
        api.deleteLiveRoom(roomID, deleted);
        assertEquals(Long.valueOf(roomID), deleted.await().getRoomID());
        assertEquals(1, new LocalCache(RuntimeEnvironment.getApplication()).getMyRoomList().size());
        assertEquals(rooms.get(1).roomID, new LocalCache(RuntimeEnvironment.getApplication()).getCurrentRoom().roomID);
    }

    @Test
    public void theCommentCheckAnswersEachPollWithTheCheckedRoomsComments() throws Exception {
        registerAndLogin("pass1");
        ServerApiController api = ServerApiController.sharedInstance();
        LiveRoomCreateRequest create = new LiveRoomCreateRequest();
        create.setRoomTitle("Second room");
        Reply<LiveRoomCreateResponse> created = new Reply<LiveRoomCreateResponse>();
        api.createLiveRoom(create, created);
        created.await();
        Reply<LiveRoomListResponse> list = new Reply<LiveRoomListResponse>();
        api.listLiveRoom(0, Integer.MAX_VALUE, list);
        List<LiveRoomEntity> rooms = list.await().getLiveRooms();
        // Each room gets one comment whose text names its own room ID, so every reply can be
        // matched to the room it came from.
        for (LiveRoomEntity room : rooms) {
            Reply<ResponseEntity> posted = new Reply<ResponseEntity>();
            api.createLiveRoomDiscuss(room.roomID, "in " + room.roomID, null, (d, s, m) -> posted.complete(d, s, m));
            assertEquals(ok(), posted.await().getResult());
        }
        // the same room twice, the second time with its total unchanged, then another room
        for (LiveRoomEntity room : new LiveRoomEntity[]{rooms.get(0), rooms.get(0), rooms.get(1)}) {
            // CopyOnWriteArrayList lets the reply callback add entries while the waitFor condition
            // reads the list, with no extra locking.
            List<Object> replies = new CopyOnWriteArrayList<Object>();
            // The request is sent as "ui.room.comment.list@check" with the room ID and answered
            // under "data.room.comment". Its first reply must hold the comment of that same room,
            // also on the repeated poll whose total has not changed.
            new UIEventManager.EventRequest("ui.room.comment.list@check", room.roomID, "data.room.comment",
                    (manager, name, param) -> replies.add(param));
            waitFor(() -> !replies.isEmpty());
            assertEquals("in " + room.roomID, ((LiveRoomDiscussListResponse) replies.get(0)).getLiveRoomDiscuss().get(0).getDiscussContent());
        }
    }

    @Test
    public void aStreamTransferListRefusedToALoggedOutUserStillAnswers() throws Exception {
        startApp();
        List<Object> replies = new CopyOnWriteArrayList<Object>();
        // startApp alone leaves no login, so the server refuses this request, yet a reply must
        // still arrive under "data.stream_transfer". Any reply name is enough to end the wait.
        new UIEventManager.EventRequest("ui.stream_transfer", null, "data.stream_transfer",
                (manager, name, param) -> replies.add(name));
        waitFor(() -> !replies.isEmpty());
    }

    @Test
    public void cacheReadsCloseTheirFiles() throws Exception {
        LocalCache cache = new LocalCache(RuntimeEnvironment.getApplication());
        cache.set("settings", new com.renravia.cameralive.cameraliveapp.model.Settings());
        // /proc/self/fd has one entry per open file descriptor of this process, so its length
        // counts open files.
        File descriptors = new File("/proc/self/fd");
        int open = descriptors.list().length;
        // A thousand reads that each left a file open would raise the count by about a thousand.
        // The margin of 20 allows for descriptors opened by other code.
        for (int i = 0; i < 1000; i++)
            assertNotNull(cache.getSettings());
        assertTrue(descriptors.list().length < open + 20);
    }

    @Test
    public void commentsAndALiveGoThroughTheServer() throws Exception {
        registerAndLogin("pass1");
        ServerApiController api = ServerApiController.sharedInstance();
        Reply<LiveRoomListResponse> list = new Reply<LiveRoomListResponse>();
        api.listLiveRoom(0, Integer.MAX_VALUE, list);
        long roomID = list.await().getLiveRooms().get(0).roomID;

        for (String text : new String[]{"first", "second", "third"}) {
            Reply<ResponseEntity> posted = new Reply<ResponseEntity>();
            api.createLiveRoomDiscuss(roomID, text, null, (d, s, m) -> posted.complete(d, s, m));
            assertEquals(ok(), posted.await().getResult());
        }
        Reply<LiveRoomDiscussListResponse> page = new Reply<LiveRoomDiscussListResponse>();
        // With three comments and a page size of 2, the second page holds one item. That item is
        // "first", which fits a newest-first order in which third and second fill page 1, while
        // getDatatotal still counts all 3.
        api.listLiveRoomDiscuss(roomID, 2, 2, page);
        assertEquals(3, page.await().getDatatotal());
        assertEquals("first", page.data.getLiveRoomDiscuss().get(0).getDiscussContent());
        Reply<ResponseEntity> removed = new Reply<ResponseEntity>();
        // Deletes that oldest comment by its discussID.
        api.deleteLiveRoomDiscuss(page.data.getLiveRoomDiscuss().get(0).discussID, removed);
        assertEquals(ok(), removed.await().getResult());

        StartLiveRequest start = new StartLiveRequest();
        start.setRoomID(roomID);
        start.setTryFlag(Const.TryFlag.Public.ordinal());
        Reply<StartLiveResponse> started = new Reply<StartLiveResponse>();
        // startLive is reached through invokeService, which takes the service name as a string,
        // the request, the response class and the callback.
        api.invokeService(ServerAPI.Service.startLive.toString(), start, StartLiveResponse.class, started);
        StartLiveResponse live = started.await();
        // The RTMP address ends in "/live/" followed by the live ID, the same path the backend
        // counts ingested bytes under in the live screen's tests. The record ID equals the live
        // ID.
        assertTrue(live.getRtmpAddress().endsWith("/live/" + live.getLiveID()));
        assertEquals(live.getLiveID(), live.getRecordID());

        StreamingLiveRequest streaming = new StreamingLiveRequest();
        streaming.setLiveID(live.getLiveID());
        Reply<ResponseEntity> tick = new Reply<ResponseEntity>();
        // One streamingLive tick is enough for the room to report Live, its first live to be in
        // Streaming and an MQ server to be given.
        api.invokeService(ServerAPI.Service.streamingLive.toString(), streaming, ResponseEntity.class, tick);
        assertEquals(ok(), tick.await().getResult());

        Reply<LiveRoomGetResponse> room = new Reply<LiveRoomGetResponse>();
        api.getLiveRoom(roomID, room);
        assertEquals(Const.RoomStatus.Live.ordinal(), room.await().getStatus());
        assertEquals(Const.LiveTaskState.Streaming.ordinal(), room.data.getLives().get(0).getLiveStatus());
        assertNotNull(room.data.getMqServer());
    }

    @Test
    public void aNewerLoginElsewhereTakesTheSessionAway() throws Exception {
        String user = registerAndLogin("pass1");
        // A second controller with its own ServerAPI on the backend's HTTP port logs in as the
        // same user. That login takes the session away from the shared controller.
        ServerApiController other = new ServerApiController(RuntimeEnvironment.getApplication(),
                new ServerAPI("http://127.0.0.1:" + backend.httpPort()));
        Reply<LoginResponse> elsewhere = new Reply<LoginResponse>();
        other.login(user, "pass1", elsewhere);
        elsewhere.await();

        final String[] notified = new String[1];
        // The callback records "name=value". The shared controller's next request answers
        // LoginOffline, and the controller then sends "logout" with true.
        ServerApiController.sharedInstance().setNotifyCallback((name, value) -> notified[0] = name + "=" + value);
        Reply<LiveRoomListResponse> list = new Reply<LiveRoomListResponse>();
        ServerApiController.sharedInstance().listLiveRoom(0, 10, list);
        assertEquals(Const.ServiceResult.LoginOffline.ordinal(), list.await().getResult());
        waitFor(() -> notified[0] != null);
        assertEquals("logout=true", notified[0]);
    }
}
