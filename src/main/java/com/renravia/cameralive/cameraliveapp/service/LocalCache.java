/*
 * Persists app state as JSON files, one file per key, in a private directory taken from the
 * Context, using Gson in both directions. set and get map a key to a file name, saveToFile and
 * readFromFile do the I/O, and the typed accessors wrap them for each value. Keys in
 * UserDependence get the cached usercode as a suffix, so setUserCode must run first for those keys
 * to be written or read. The room helpers keep currentroom consistent with myroomlist across
 * deletes and updates.
 */
package com.renravia.cameralive.cameraliveapp.service;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.message.PushAgent;
import com.renravia.cameralive.cameraliveapp.model.Settings;
import com.renravia.cameralive.service.model.server.LiveRoomEntity;
import com.renravia.cameralive.service.model.server.LoginResponse;
import com.renravia.cameralive.service.model.server.NoticeEntity;
import com.renravia.cameralive.service.model.server.StreamTransferEntity;
import com.renravia.cameralive.service.model.server.TerminalUserInfoResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

public class LocalCache {
    Context context;
    static final String CacheDir = "LocalCache";
    // keys stored per user: the current usercode is appended to the file name
    static final List<String> UserDependence = Arrays.asList(
            "myroomlist",
            "grouproomlist",
            "currentroom",
            "tryflag",
            "userpasswd",
            "userinfo",
            "sysversion",
            "agentname",
            "acceptlicense",
            "agentinfo",
            "agentlicense",
            "streamtransfer"
            );

    public LocalCache(Context context) {
        this.context = context;
    }

    /**
     * Overwrites the named file, since FileWriter is opened without append; returns true only when
     * write and close succeed, otherwise prints the stack trace and returns false.
     */
    protected Boolean saveToFile(String name, String data) {
        File dir = context.getDir(CacheDir, Context.MODE_PRIVATE);
        File file = new File(dir, name);

        FileWriter writer = null;
        try {
            writer = new FileWriter(file);
            writer.write(data);
            writer.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null)
                    writer.close();
            } catch (IOException e) {
            }
        }
        return false;
    }

    /**
     * Joins the file's lines with no separator, dropping line breaks; returns null when the file
     * is missing, empty or unreadable, and logs only read failures.
     */
    protected String readFromFile(String name) {
        File dir = context.getDir(CacheDir, Context.MODE_PRIVATE);
        File file = new File(dir, name);

        FileReader reader = null;
        try {
            reader = new FileReader(file);
            BufferedReader buffer = new BufferedReader(reader);
            String result = null;

            while (true) {
                String line = buffer.readLine();
                if (line == null)
                    break;

                if (result == null)
                    result = line;
                else
                    result += line;
            }
            return result;
        }catch (FileNotFoundException e) {

        }catch (IOException e) {
            Log.i(CacheDir, "read file io failed : " + file);
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
            }
        }

        return null;
    }

    /**
     * Saves data as JSON under the key's file name; returns false for a null key, for a per-user
     * key while no usercode is cached, or on a failed write. Example: with usercode "u1",
     * "myroomlist" goes to the file myroomlist#u1, while "settings" keeps its plain name.
     */
    public Boolean set(String key, Object data) {
        if (key == null)
            return false;

        if (UserDependence.contains(key)) {
            // usercode is not in UserDependence, so this lookup reads the shared file and does not
            // recurse again.
            String userCode = get("usercode", String.class);
            if (userCode == null || userCode.length() == 0)
                return false;

            key = key + "#" + userCode;
        }

        Gson gson = new Gson();
        // Gson writes a null value as the JSON text null, which get reads back as null.
        String json = gson.toJson(data);
        Log.d(CacheDir, "set " + key);
        return saveToFile(key, json);
    }

    /**
     * Resolves the same file name as set and parses the JSON into the given class; returns null
     * for a null key, for a per-user key with no usercode, or for a missing or empty file, while
     * malformed JSON makes Gson throw JsonSyntaxException.
     */
    public <T> T get(String key, Class<T> type) {
        if (key == null)
            return null;

        if (UserDependence.contains(key)) {
            String userCode = get("usercode", String.class);
            if (userCode == null || userCode.length() == 0)
                return null;

            key = key + "#" + userCode;
        }

        String json = readFromFile(key);
        if (json == null)
            return null;
        Log.d(CacheDir, "get " + key);

        Gson gson = new Gson();
        return gson.fromJson(json, type);
    }

    /**
     * Takes a reflective Type so lists built with TypeToken keep their element type; otherwise it
     * does the same lookup as the Class overload.
     */
    protected <T> T get(String key, Type type) {
        if (key == null)
            return null;

        if (UserDependence.contains(key)) {
            String userCode = get("usercode", String.class);
            if (userCode == null || userCode.length() == 0)
                return null;

            key = key + "#" + userCode;
        }

        String json = readFromFile(key);
        if (json == null)
            return null;
        Log.d(CacheDir, "get " + key);

        Gson gson = new Gson();
        return gson.fromJson(json, type);
    }

    /**
     * settings is not in UserDependence, so one file serves every user on the device.
     */
    public Boolean setSettings(Settings settings) {
        return set("settings", settings);
    }

    public Settings getSettings() {
        return get("settings", Settings.class);
    }

    /**
     * Removes the room with this ID from myroomlist and moves the current room off it; returns
     * false when no list is cached, otherwise the save result. A matching current room is cleared,
     * and the first entry scanned before the match replaces it. Example: with list A,B,C and
     * current B, deleting B picks A; with current A, the loop picks nothing and the fallback below
     * picks B.
     */
    public Boolean deleteMyRoomListItem(Long roomID) {
        // This call may itself save the first list entry as currentroom when none is stored.
        LiveRoomEntity currentRoom = getCurrentRoom();
        if(currentRoom != null && currentRoom.getRoomID().equals(roomID))
            currentRoom = null;

        List<LiveRoomEntity> myRoomList = getMyRoomList();
        if (myRoomList == null)
            return false;

        for (LiveRoomEntity e : myRoomList) {
            if (e.getRoomID().equals(roomID)) {
                // Breaking right after remove keeps the iterator from advancing over the changed
                // list, which would throw ConcurrentModificationException.
                myRoomList.remove(e);
                break;
            }
            else if(currentRoom == null)
                currentRoom = e;
        }
        // The deleted current room was the first entry: the next one takes its place, or none.
        if(currentRoom == null && myRoomList.size() > 0)
            currentRoom = myRoomList.get(0);

        // A null current room is left only when the list is now empty; it is saved as JSON null,
        // so later reads return null until rooms are cached again.
        setCurrentRoom(currentRoom);

        return setMyRoomList(myRoomList);
    }

    /**
     * Copies title, description, public and record flags onto every list entry with this ID, and
     * onto the current room if it has this ID, or inserts the room at the front when absent;
     * returns false when no list is cached, before anything is saved.
     */
    public Boolean updateMyRoomListItem(LiveRoomEntity roomEntity) {
        LiveRoomEntity currentRoom = getCurrentRoom();
        if(currentRoom != null && currentRoom.getRoomID().equals(roomEntity.roomID)){
            currentRoom.roomTitle = roomEntity.roomTitle;
            currentRoom.roomDescription = roomEntity.roomDescription;
            currentRoom.setIsPublic(roomEntity.getIsPublic());
            currentRoom.setIsRecord(roomEntity.getIsRecord());
        }

        List<LiveRoomEntity> myRoomList = getMyRoomList();
        if (myRoomList == null)
            return false;

        boolean found = false;
        for (LiveRoomEntity e : myRoomList) {
            if (e.getRoomID().equals(roomEntity.roomID)) {
                e.roomTitle = roomEntity.roomTitle;
                e.roomDescription = roomEntity.roomDescription;
                e.setIsPublic(roomEntity.getIsPublic());
                e.setIsRecord(roomEntity.getIsRecord());
                found = true;
            }
            else if(currentRoom == null)
                currentRoom = e;
        }

        if (!found)
            myRoomList.add(0, roomEntity);

        if(currentRoom != null)
            setCurrentRoom(currentRoom);

        return setMyRoomList(myRoomList);
    }

    public Boolean setMyRoomList(List<LiveRoomEntity> myRoomList) {
        return set("myroomlist", myRoomList);
    }

    public List<LiveRoomEntity> getMyRoomList() {
        return get("myroomlist", new TypeToken<List<LiveRoomEntity>>(){}.getType());
    }

    public Boolean setGroupRoomList(List<LiveRoomEntity> groupRoomList) {
        return set("grouproomlist", groupRoomList);
    }

    public List<LiveRoomEntity> getGroupRoomList() {
        return get("grouproomlist", new TypeToken<List<LiveRoomEntity>>(){}.getType());
    }

    public Boolean setCurrentRoom(LiveRoomEntity currentRoom) {
        return set("currentroom", currentRoom);
    }

    /**
     * Returns the stored current room, else the first myroomlist entry; returns null when neither
     * exists or no usercode is cached.
     */
    public LiveRoomEntity getCurrentRoom() {
        LiveRoomEntity room = get("currentroom", LiveRoomEntity.class);
        if(room != null)
            return room;

        List<LiveRoomEntity> rooms = getMyRoomList();
        if(rooms != null && rooms.size() > 0){
            room = rooms.get(0);
            setCurrentRoom(room);   //将currentroom与myroomlist同步
        }

        return room;
    }

    public Boolean setTryFlag(Integer tryFlag) {
        return set("tryflag", tryFlag);
    }

    public Integer getTryFlag() {
        return get("tryflag", Integer.class);
    }

    /**
     * Stored under a shared key because every per-user key depends on it; changing it switches
     * which user's files the other accessors reach.
     */
    public Boolean setUserCode(String userCode) {
        return set("usercode", userCode);
    }

    public String getUserCode() {
        return get("usercode", String.class);
    }

    public Boolean setUserPasswd(String userPasswd) {
        return set("userpasswd", userPasswd);
    }

    public String getUserPasswd() {
        return get("userpasswd", String.class);
    }

    public Boolean setUserInfo(TerminalUserInfoResponse userInfo) {
        return set("userinfo", userInfo);
    }

    public TerminalUserInfoResponse getUserInfo() {
        return get("userinfo", TerminalUserInfoResponse.class);
    }

    public Boolean setLoginState(Integer loginState) {
        return set("loginstate", loginState);
    }

    public Integer getLoginState() {
        return get("loginstate", Integer.class);
    }

    public Boolean setShowHelp(Boolean showHelp) {
        return set("showhelp", showHelp);
    }

    public Boolean getShowHelp() {
        return get("showhelp", Boolean.class);
    }

    public Boolean setShareTextTemplate(String shareTextTemplate) {
        return set("sharetexttemplate", shareTextTemplate);
    }

    public String getShareTextTemplate() {
        return get("sharetexttemplate", String.class);
    }
    
    public Boolean setDeviceToken(String deviceToken) {
    	return set("devicetoken",deviceToken);
    }
    
    /**
     * Returns the cached token, or, when there is none, the push agent's registration ID; that ID
     * is cached even if empty, so an empty one is requested again on the next call.
     */
    public String getDeviceToken() {
    	String token =  get("devicetoken",String.class);
    	if(token == null || token.length() == 0){
    		// 获取友盟推送的token
    		PushAgent mPushAgent = PushAgent.getInstance(context);
    		token = mPushAgent.getRegistrationId();
    		setDeviceToken(token);
    	}
    	return token;
    }

    /**
     * Stores the enum's toString text, which getSysVersion parses back with valueOf; text that
     * names no constant makes valueOf throw IllegalArgumentException.
     */
    public  Boolean setSysVersion(LoginResponse.SysVersion sysVersion) {
        return set("sysversion", sysVersion.toString());
    }

    public  LoginResponse.SysVersion getSysVersion() {
        String temp = get("sysversion", String.class);
        if (temp == null || temp.length() <= 0)
            return null;
        return LoginResponse.SysVersion.valueOf(temp);
    }

    public  Boolean setAgentName(String agentName) {
        return set("agentname", agentName);
    }

    public  String getAgentName() {
        return get("agentname", String.class);
    }

    public  Boolean setAcceptLicense(Boolean acceptLicense) {
        return set("acceptlicense", acceptLicense);
    }

    public  Boolean getAcceptLicense() {
        return get("acceptlicense", Boolean.class);
    }

    public  Boolean setAgentInfo(String agentInfo) {
        return set("agentinfo", agentInfo);
    }

    public  String getAgentInfo() {
        return get("agentinfo", String.class);
    }

    /**
     * agentagreement is not in UserDependence, so unlike agentinfo it is shared by all users.
     */
    public  Boolean setAgentAgreement(String agentAgreement) {
        return set("agentagreement", agentAgreement);
    }

    public  String getAgentAgreement() {
        return get("agentagreement", String.class);
    }

    public Boolean setNoticeList(List<NoticeEntity> noticeList) {
        return set("noticelist", noticeList);
    }

    public List<NoticeEntity> getNoticeList() {
        return get("noticelist", new TypeToken<List<NoticeEntity>>(){}.getType());
    }

    public StreamTransferEntity getStreamTransfer(){
        return get("streamtransfer", StreamTransferEntity.class);
    }

    public Boolean  setStreamTransfer(StreamTransferEntity entity){
        return set("streamtransfer", entity);
    }
}
