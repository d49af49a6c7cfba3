/*
 * Fills PlayerActivity's drawer with one row per live in the room and keeps the highlighted row in
 * step with playback. It reads and writes the activity's room, currentLive and playlist fields
 * directly. reloadRecords inflates rows tagged with each live ID. A click looks up the live by
 * that tag, makes it current, calls play(), closes the drawer and repaints the highlight.
 * updateSeletedBackground repaints rows by comparing their tags with the current live's ID.
 */
package com.renravia.cameralive.cameraliveapp.ui.room;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renravia.cameralive.cameraliveapp.R;
import com.renravia.cameralive.service.model.server.LiveTaskEntity;
import com.renravia.cameralive.service.model.server.base.Const;

import java.util.List;

public class PlayerDetailActivityController implements View.OnClickListener {
    private PlayerActivity context;
    /**
     * Created in onCreate while room is still null, so this first reload does nothing.
     */
    public PlayerDetailActivityController(PlayerActivity context){
        this.context=context;
        this.reloadRecords();
    }
    public void updateSeletedBackground(){
        if(this.context.currentLive==null){
            return;
        }
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each row's tag holds a live ID; a row matches either by the same reference
                // (covering null) or by equal value.
                ViewGroup box = (ViewGroup) context.findViewById(R.id.recordBox);
                Long liveID = context.currentLive.getLiveID();
                for(int i=0;i<box.getChildCount();i++){
                    View v=box.getChildAt(i);
                    if((Long)v.getTag()==liveID || liveID != null && liveID.equals(v.getTag())){
                        // The current row gets a pale yellow background and every other row is
                        // reset to white.
                        v.setBackgroundColor(0xffffffcc);
                    }
                    else{
                        v.setBackgroundResource(android.R.color.white);
                    }
                }
            }
        });
    }
    public void reloadRecords(){
        if(this.context.room==null){
            return;
        }
        this.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The finished check runs inside the posted task because the screen may stop
                // between posting and running.
                if(context.finished)return;
                ViewGroup box=(ViewGroup) context.findViewById(R.id.recordBox);
                LayoutInflater infalInflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                TextView tvTitle= (TextView) context.findViewById(R.id.title);
                tvTitle.setText(context.room.getRoomTitle());
                TextView tvDesc= (TextView) context.findViewById(R.id.description);
                tvDesc.setText(context.room.getRoomDescription());
                List<LiveTaskEntity> items = context.room.getLives();
                // With no current live the ID stays 0, so a row is highlighted only if one of the
                // lives has ID 0.
                Long currentID=Long.valueOf(0);
                if(context.currentLive!=null)
                    currentID = context.currentLive.getLiveID();
                if(items!=null) {
                    for(int i=0;i<items.size();i++) {
                        LiveTaskEntity live=items.get(i);
                        View reuseView = infalInflater.inflate(R.layout.item_room_list, null);
                        TextView title=(TextView) reuseView.findViewById(R.id.title);
                        // Rows are numbered from 1, the same numbering PlayerActivity.setTitle
                        // uses.
                        title.setText("片段"+Integer.toString(i+1));
                        TextView description = (TextView) reuseView.findViewById(R.id.description);
                        description.setText(live.getBeginTime());
                        ImageView status_ico = (ImageView) reuseView.findViewById(R.id.statusIco);
                        TextView status_txt = (TextView) reuseView.findViewById(R.id.statusTxt);
                        ImageView thumb= (ImageView) reuseView.findViewById(R.id.thumb);
                        // Start and Streaming get the play icon and the "直播中" label; every other
                        // status gets the playback icon and "回放".
                        if (live.getLiveStatus() == Const.LiveTaskState.Start.ordinal() ||
                                live.getLiveStatus() == Const.LiveTaskState.Streaming.ordinal()) {
                            thumb.setImageResource(R.drawable.play_gray);
                            status_ico.setImageResource(R.drawable.play_gray);
                            status_txt.setText("直播中");
                        } else {
                            thumb.setImageResource(R.drawable.playback_gray);
                            status_ico.setImageResource(R.drawable.playback_gray);
                            status_txt.setText("回放");
                        }
                        // The live ID in the tag is what onClick and updateSeletedBackground match
                        // against.
                        reuseView.setTag(items.get(i).getLiveID());
                        if ((Long) reuseView.getTag()==currentID
                                || currentID != null && currentID.equals(reuseView.getTag())) {
                            reuseView.setBackgroundColor(0xffffffcc);
                        }
                        box.addView(reuseView);
                        // Read after addView because a row inflated with a null parent has no
                        // layout params until the box assigns them; the cast assumes the box is a
                        // LinearLayout. The margin is 10 pixels.
                        LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)reuseView.getLayoutParams();
                        lp.bottomMargin=10;
                        reuseView.setLayoutParams(lp);
                        reuseView.setOnClickListener(PlayerDetailActivityController.this);
                    }
                }
            }
        });
    }

    /**
     * Linear search over the room's lives that returns null when no ID matches; room must be
     * non-null.
     */
    LiveTaskEntity findLive(Long liveID){
        for(LiveTaskEntity live:this.context.room.getLives()){
            if(live.getLiveID()==liveID || live.getLiveID() != null && live.getLiveID().equals(liveID)){
                return live;
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        LiveTaskEntity live=findLive((Long) v.getTag());
        if(live !=null){
            this.context.currentLive=live;
            // With currentLive set, play() goes straight to requesting that live's play address.
            this.context.play();
            this.context.playlist.closeMenu();
            updateSeletedBackground();
        }
    }
}
