/*
 * Plays the recorded or live segments of one room in a full-screen player, with a right-side
 * drawer that lists them. onCreate reads roomID from the intent and calls play(), which takes one
 * step per call. Without room data it requests "ui.room.get". With room data but no current live
 * it picks the first live and calls itself again. With a current live it requests
 * "ui.playaddress.get". Replies reach onEvent(UIEventManager, ...) and are handled on the UI
 * thread, where they feed back into play(). Stop events from the player advance to the next live
 * unless skipStopEventOnce marks them as caused by starting a new URL.
 */
package com.renravia.cameralive.cameraliveapp.ui.room;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.renravia.VideoPlayer;
import com.renravia.cameralive.cameraliveapp.R;
import com.renravia.cameralive.cameraliveapp.bizcontroller.UIEventManager;
import com.renravia.cameralive.service.model.server.LiveRoomGetResponse;
import com.renravia.cameralive.service.model.server.LiveTaskEntity;
import com.renravia.cameralive.service.model.server.PlayAddressResponse;
import com.renravia.cameralive.service.model.server.base.Const;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

public class PlayerActivity extends Activity implements UIEventManager.IUIEventCallback, VideoPlayer.EventListener{
    VideoPlayer player;
    SurfaceView sv;
    PlayerDetailActivityController detailController;

    /**
     * Zero means no room; play() finishes the activity when roomID is not positive.
     */
    protected Long roomID = 0l;
    protected LiveRoomGetResponse room = null;
    protected LiveTaskEntity currentLive = null;
    /**
     * Set in onStop; both onEvent methods and the detail controller check it, so callbacks that
     * arrive after the screen stops do nothing.
     */
    public boolean finished=false;
    protected MenuDrawer playlist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The drawer wraps the activity content; its menu view holds the detail layout whose views
        // PlayerDetailActivityController looks up with findViewById.
        playlist = MenuDrawer.attach(this, Position.RIGHT);
        playlist.setContentView(R.layout.activity_player);
        playlist.setMenuView(R.layout.activity_player_detail);
        if(Build.VERSION.SDK_INT<11){
            playlist.setTouchMode(MenuDrawer.TOUCH_MODE_FULLSCREEN);
        }

        // Built after both layouts are set so its view lookups resolve. Room is still null here,
        // so its reloadRecords call returns at once; it runs again after room data arrives.
        detailController=new PlayerDetailActivityController(this);

        sv = (SurfaceView) this.findViewById(R.id.surfaceView);

        player = VideoPlayer.getInstance();
        player.setDisplay(sv.getHolder());
        player.addEventListener(this);

        VideoPlayerControlbar vcb = (VideoPlayerControlbar) this.findViewById(R.id.videoPlayerControlbar1);
        vcb.setPlayer(player);

        Intent intent = this.getIntent();
        if (intent != null) {
            // A missing extra leaves 0, which makes the first play() call finish the activity.
            this.roomID = intent.getLongExtra("roomID", 0l);
        }

        play();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The item gets id Menu.NONE (0), which is the id onOptionsItemSelected matches to open
        // the drawer.
        MenuItem item = menu.add(Menu.NONE, Menu.NONE, 0, "播放列表");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    /**
     * Called whenever an item in your options menu is selected.
     * The default implementation simply returns false to have the normal processing happen.
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The selection still goes on to super, so the returned value is the Activity default.
        if (item.getItemId() == Menu.NONE) {
            playlist.openMenu();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        // Leaving the screen always stops playback, detaches both listeners and finishes the
        // activity, so coming back needs a fresh start with a roomID.
        player.stop();
        super.onStop();

        VideoPlayerControlbar vcb = (VideoPlayerControlbar) this.findViewById(R.id.videoPlayerControlbar1);
        vcb.setPlayer(null);
        player.removeEventListener(this);

        // Raised before finish() so event callbacks still queued are ignored.
        this.finished=true;
        this.finish();
    }

    /**
     * Perform any final cleanup before an activity is destroyed.  This can happen either because the activity is finishing (someone called finish() on it), or because the system is temporarily destroying this instance of the activity to  save space.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The branches are checked in order: current live, then missing room, then first live, then
     * empty room.
     */
    public void play(){
        if(this.currentLive!=null){
            // Start or Streaming selects the Live play type; any other status selects Vod. The
            // type is sent as the enum ordinal in a Long.
            Long playType=currentLive.getLiveStatus() == Const.LiveTaskState.Start.ordinal() ||
                    currentLive.getLiveStatus() == Const.LiveTaskState.Streaming.ordinal() ?
                    Long.valueOf(Const.PlayType.Live.ordinal()):Long.valueOf(Const.PlayType.Vod.ordinal());
            // Parameter order is roomID, live ID, play type.
            Long params[]=new Long[]{this.roomID,this.currentLive.getLiveID(),playType};
            UIEventManager.sharedInstance().sendEventAsynCallback("ui.playaddress.get", params, this);
        }
        else if(this.room ==null){
            if(this.roomID >0){
                this.showMessage("正在获取房间信息...");
                UIEventManager.sharedInstance().sendEventAsynCallback("ui.room.get", this.roomID, this);
            }
            else{
                finish();
            }
        }
        else if(this.room.getLives().size()>0){
            // Picks the first live by default; the recursive call then takes the current-live
            // branch and requests its address.
            this.currentLive=this.room.getLives().get(0);
            play();
        }
        else{
            // A room with no lives hides the control bar and shows a message instead of playing.
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    PlayerActivity.this.findViewById(R.id.videoPlayerControlbar1).setVisibility(View.GONE);
                    showMessage("当前房间未开始直播，无录像播放");
                }
            });
        }
    }

    /**
     * Titles the screen "片段n", where n is the 1-based position of currentLive in the room's lives;
     * for the third live it reads "片段3". The subtraction unboxes both IDs, so equal values match
     * even in distinct Long objects.
     */
    void setTitle(){
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                int i=1;
                for(LiveTaskEntity lt: room.getLives()){
                    if(lt.getLiveID()- currentLive.getLiveID()==0){
                        setTitle("片段"+i);
                    }
                    i++;
                }
            }
        });
    }
    // Starting a new URL stops the previous stream; that stop event must not advance the playlist.
    boolean skipStopEventOnce=false;
    /**
     * The flag is raised before player.play so that the stop event from the previous stream is
     * swallowed once.
     */
    public void play(String url){
        this.skipStopEventOnce=true;
        setTitle();
        player.play(url);
    }

    /**
     * Uses the same status test as play(): live tasks play the RTMP address and all others play
     * the HLS address.
     */
    public void play(PlayAddressResponse playResponse){
        if(this.currentLive==null){
            finish();
            return;
        }
        if(currentLive.getLiveStatus() == Const.LiveTaskState.Start.ordinal() ||
                currentLive.getLiveStatus() == Const.LiveTaskState.Streaming.ordinal()){
            //live: rtmp
            play(playResponse.getRtmp());

        }
        else{
            //playback: HLS
            play(playResponse.getHls());
        }
    }

    /**
     * Finds currentLive in the room's lives and plays the entry after it. If the current live is
     * the last entry or is not found, nothing is played.
     */
    public void playNext(){
        if(this.room==null)return;
        if(this.room.getLives().size()>0){
            boolean playNext=false;
            for(LiveTaskEntity l:this.room.getLives()){
                if(playNext){
                    this.currentLive=l;
                    this.play();
                    return;
                }
                // The == test matches two null IDs, and equals matches equal values held in
                // separate Long objects.
                if(l.getLiveID() == this.currentLive.getLiveID()
                        || l.getLiveID() != null && l.getLiveID().equals(this.currentLive.getLiveID())){
                    playNext=true;
                }
            }
        }
    }
    void showMessage(String txt){
        TextView tv=(TextView)findViewById(R.id.message);
        // A null or empty text hides the message view.
        if(txt==null || txt.length()==0){
            tv.setVisibility(View.GONE);
        }
        else{
            tv.setText(txt);
            tv.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public Boolean onEvent(UIEventManager eventManager, final String event, final Object param) {
        // After the screen stops it returns false; otherwise it posts the work and returns null.
        if(finished){
            return false;
        }
        this.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if(finished)return;
                if(event.equalsIgnoreCase("data.room.get")){
                    room=(LiveRoomGetResponse)param;
                    // A null response is treated like a failed request.
                    if(room !=null) {
                        showMessage(null);
                        // The drawer list is rebuilt first, then play() picks the first live.
                        detailController.reloadRecords();
                        play();
                    }
                    else
                        showMessage("无法获取房间信息，请重试");
                }
                else if(event.equalsIgnoreCase("error.room.get")){
                    showMessage("无法获取房间信息，请重试");

                }
                else if(event.equalsIgnoreCase("data.playaddress.get")){
                    PlayAddressResponse playResponse=(PlayAddressResponse)param;
                    PlayerActivity.this.play(playResponse);
                }
                else if(event.equalsIgnoreCase("error.playaddress.get")){
                    showMessage("无法获取播放地址，请重试");
                }
            }

        });
        return null;
    }
    @Override
    public void onEvent(VideoPlayer.Event status) {
        if(this.finished){
            return;
        }

        if (status ==VideoPlayer.Event.play) {
            // A real start clears the flag, so a later stop at the natural end of a stream
            // advances the playlist.
            skipStopEventOnce=false;
        }
        if (status ==VideoPlayer.Event.stop) {
            // Consumes the one stop event caused by play(url). Any other stop moves to the next
            // live and moves the drawer highlight.
            if(skipStopEventOnce){
                skipStopEventOnce=false;
                return;
            }
            playNext();
            detailController.updateSeletedBackground();
        }
    }
}
