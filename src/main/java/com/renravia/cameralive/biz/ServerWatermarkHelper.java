/*
 * Keeps a per-user, per-room local copy of a room's watermarks in step with the server.
 * checkAndUpdate asks the server for the list. On success, update compares it with the last saved
 * response, downloads image watermarks into the app cache directory, deletes the files of removed
 * ones, saves the new response and reports each stage through the callback. A static task counter
 * gives each download run a number, and a run stops once a newer number has been issued.
 * getWatermarks later reads the saved response and points image entries at their downloaded files.
 */
package com.renravia.cameralive.biz;

import android.content.Context;
import android.util.Log;

import com.renravia.cameralive.cameraliveapp.service.LocalCache;
import com.renravia.cameralive.service.ServerAPI;
import com.renravia.cameralive.service.ServerAPIService;
import com.renravia.cameralive.service.model.server.AppWatermark;
import com.renravia.cameralive.service.model.server.CheckWatermarkRequest;
import com.renravia.cameralive.service.model.server.CheckWatermarkResponse;
import com.renravia.cameralive.service.model.server.base.Const;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class ServerWatermarkHelper {

    /**
     * Serves both as the LocalCache key prefix and as the name of the cache-directory subfolder
     * that holds watermark images.
     */
    final String LocalCachePrefix = "watermark_";
    ServerAPIService api = null;
    Cache cache = new Cache();
    Context context = null;

    public interface CheckAndUpdateWatermarkCallback{
        public enum Status{ServerResponse,NeedUpdate,IsUpdated,Downloading,Canceled,UpdateCompleted,UpdateFailed}
        void onCallback(Status status, CheckWatermarkResponse response);
    }

    public ServerWatermarkHelper(ServerAPIService api, Context c){
        this.api = api;
        this.context = c;
        // Cache keys join the prefix, this user code and the room id, so each user keeps separate
        // data per room.
        this.userCode = api.getUserCode();
    }

    void debugLog(String msg){
        Log.d("ServerWatermarkHelper",msg);
    }

    class Cache{
        public boolean put(long roomID, CheckWatermarkResponse response){
            debugLog("response save to cache");
            return new LocalCache(context).set(LocalCachePrefix+userCode+Long.toString(roomID),response);
        }

        public CheckWatermarkResponse get(long roomID){
            return new LocalCache(context).get(LocalCachePrefix+userCode+Long.toString(roomID), CheckWatermarkResponse.class);
        }

        /**
         * Builds the path only, without checking that the file exists.
         */
        public File getWatermarkFile(long wmID){
            return new File(context.getCacheDir(),LocalCachePrefix+"/"+Long.toString(wmID)+".png");
        }

        public boolean deleteWatermarkFile(long wmID){
            debugLog("delete watermark file");
            return new File(context.getCacheDir(),LocalCachePrefix+"/"+Long.toString(wmID)+".png").delete();
        }

        /**
         * The old file is removed before fetching. Copying stops once a newer task id has been
         * issued, and the download then reports failure.
         */
        public boolean download(long wmID, URL URL, int downTaskID)
        {
            //old file delete
            File oldfile = new File(context.getCacheDir(),LocalCachePrefix+"/"+Long.toString(wmID)+".png");
            if(oldfile.exists()){
                oldfile.delete();
            }
            //download new file
            InputStream is = null;
            OutputStream os = null;
            try {
                URLConnection con = URL.openConnection();
                con.getContentLength();
                is = con.getInputStream();
                byte[] bs = new byte[1024];
                int len;
                File file = oldfile;
                // Only the immediate watermark_ folder is created, so the cache directory itself
                // must already exist.
                file.getParentFile().mkdir();
                os = new FileOutputStream(file);
                debugLog("begin download file:"+file.getAbsolutePath());

                while ((len = is.read(bs)) != -1) {
                    if(downTaskID!=downloadTaskId){
                        debugLog("download cacneled:"+file.getAbsolutePath());
                        break;
                    }
                    os.write(bs, 0, len);
                }
                debugLog("download ended:"+file.getAbsolutePath());
                os.close();
                is.close();

                // A cancelled copy leaves a partial file, which is no success.
                return len == -1;
            } catch (Exception e) {
                e.printStackTrace();
                // By this point the old file is already gone, so a failed fetch leaves no image
                // for this id.
                return false;
            } finally {
                try {
                    if (os != null)
                        os.close();
                    if (is != null)
                        is.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Static, so every helper instance shares it: starting an update in any instance stops
     * downloads in all the others.
     */
    static Integer downloadTaskId = 0;
    String userCode = null;
    void update(long roomID, CheckWatermarkResponse response, boolean onlyLocalCheck, CheckAndUpdateWatermarkCallback cb)
    {
        //old data process
        CheckWatermarkResponse oldData = cache.get(roomID);
        List<AppWatermark> old = null;
        // The last saved response for the room is the baseline; with none, every server watermark
        // counts as new.
        if(oldData==null)
            old = new ArrayList<AppWatermark>();
        else
            old = oldData.getWatermarks();
        List<AppWatermark> serverNew = response.getWatermarks();
        List<AppWatermark> needUpdated = new ArrayList<AppWatermark>();
        List<AppWatermark> needDeleted = new ArrayList<AppWatermark>();
        List<AppWatermark> needAdd = new ArrayList<AppWatermark>();
        needAdd.addAll(serverNew);
        //if found on the server then remove from adding
        boolean updated = false;
        // Matching is by id. A matched entry leaves needAdd and goes to needUpdated only when
        // modifyDatetime differs ignoring case, and an old entry with no match is deleted. For
        // example, saved ids {1,2} against server {2,3} with 2 unchanged gives add {3} and delete
        // {1}.
        for(AppWatermark wm : old)
        {
            boolean existed = false;
            for(AppWatermark sn : serverNew)
                if(sn.id==wm.id)
                {
                    needAdd.remove(sn);
                    existed = true;
                    // The server entry's modifyDatetime is dereferenced here, so it must not be
                    // null.
                    if(!sn.modifyDatetime.equalsIgnoreCase(wm.modifyDatetime)){
                        updated = true;
                        needUpdated.add(sn);
                    }
                    else
                        existed = true;
                }
            if(!existed) {
                needDeleted.add(wm);
                updated = true;
            }
        }
        if(needAdd.size()>0)
            updated = true;
        debugLog("check finished : new"+needAdd.size()+",update"+needUpdated.size()+",delete"+needDeleted.size());
        if(cb!=null) {
            cb.onCallback(updated ? CheckAndUpdateWatermarkCallback.Status.NeedUpdate :CheckAndUpdateWatermarkCallback.Status.IsUpdated,null);
        }
        //if need update then update in local
        boolean needCallbackIsUpdate = true ;
        // With onlyLocalCheck set, nothing is downloaded or saved, and a needed update still ends
        // with UpdateCompleted.
        if(updated) {
            if(!onlyLocalCheck) {
                if(updated && cb!=null)
                    cb.onCallback(CheckAndUpdateWatermarkCallback.Status.Downloading, null);
                int x;
                synchronized (cache) {
                    // Each run takes a fresh number, and earlier runs compare theirs against the
                    // shared counter and stop.
                    x = ++downloadTaskId;
                }
                int downTaskID = x;
                needUpdated.addAll(needAdd);
                for(AppWatermark wm : needUpdated) {
                    // A newer run stops this one between files: it reports Canceled and returns
                    // before deleting files, saving the response or sending a final status.
                    if(downTaskID!=downloadTaskId) {
                        if(cb!=null) {
                            cb.onCallback(CheckAndUpdateWatermarkCallback.Status.Canceled, null);
                        }
                        return;
                    }
                    // Only image watermarks have files; other types keep their content as the
                    // server sent it.
                    if(wm.getType() == Const.WatermarkType.Image.ordinal()){
                        try {
                            if(!cache.download(wm.id, new URL(wm.getContent()),downTaskID))
                            {
                                // Dropping a failed entry from the response keeps it out of the
                                // saved copy, so the next check sees it as new and downloads it
                                // again.
                                response.getWatermarks().remove(wm);
                                needCallbackIsUpdate = false;
                            }
                        } catch (MalformedURLException e) {
                            response.getWatermarks().remove(wm);
                            e.printStackTrace();
                            needCallbackIsUpdate = false;
                        }
                    }
                }

                for(AppWatermark wm : needDeleted) {
                    cache.deleteWatermarkFile(wm.id);
                }
                // The saved response becomes the baseline for the next comparison and the source
                // for getWatermarks.
                cache.put(roomID, response);
            }
            if(cb!=null) {
                cb.onCallback(needCallbackIsUpdate?CheckAndUpdateWatermarkCallback.Status.UpdateCompleted:CheckAndUpdateWatermarkCallback.Status.UpdateFailed,null);
            }
        }
    }

    void updateAsynDo(final long roomID, final CheckWatermarkResponse newResponse, final CheckAndUpdateWatermarkCallback callback)
    {
        new Thread(){
            public void run() {
                debugLog("new thread ready for download");
                // Always downloads, and the callback is called on this new thread.
                update(roomID,newResponse,false,callback);
            }
        }.start();
    }

    public void checkAndUpdate(final long roomID,final boolean onlyLocalCheck, final CheckAndUpdateWatermarkCallback callback)
    {
        CheckWatermarkRequest request = new CheckWatermarkRequest();
        request.setRoomID(roomID);
        api.invokeService(ServerAPI.Service.checkWatermark.toString()
                , request
                , CheckWatermarkResponse.class
                , new ServerAPIService.ServerAPICallback<CheckWatermarkResponse>(){
                    @Override
                    public void complete(CheckWatermarkResponse response, CallbackStatus status, String message) {
                        // A null or unsuccessful reply ends here without any callback.
                        if(response!=null && response.getResult() == Const.ServiceResult.Succed.ordinal()){
                            for(AppWatermark wm : response.getWatermarks()){
                                // The room id is stamped on each entry before the response is
                                // compared and saved.
                                wm.setRoomId(roomID);
                            }
                            if(callback!=null)
                                callback.onCallback(CheckAndUpdateWatermarkCallback.Status.ServerResponse,response);
                            // A local-only check runs on the thread that delivers the server
                            // reply, while a full update moves to its own thread for the
                            // downloads.
                            if(onlyLocalCheck)
                                ServerWatermarkHelper.this.update(roomID, response,onlyLocalCheck,callback);
                            else
                                ServerWatermarkHelper.this.updateAsynDo(roomID, response,callback);
                        }
                    };
                });
    }

    public List<AppWatermark> getWatermarks(String userCode,long roomId)
    {
        // Reads the saved copy under this helper's user code and returns null if the room was
        // never saved.
        CheckWatermarkResponse r = cache.get(roomId);
        if(r!=null) {
            for(AppWatermark wm:r.getWatermarks()){
                if(wm.getType()== Const.WatermarkType.Image.ordinal())
                    wm.setContent(cache.getWatermarkFile(wm.id).getAbsolutePath());
            }
            return r.getWatermarks();
        }
        return null;
    }
}
