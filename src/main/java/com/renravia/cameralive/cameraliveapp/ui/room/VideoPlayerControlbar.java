/*
 * A RelativeLayout built in code that shows elapsed time, a seek bar, total time and a play/pause
 * button for the VideoPlayer given to setPlayer. A Timer ticks every second and posts to a
 * main-looper handler, which refreshes the time texts and seek position from the player's current
 * and total durations. Player events switch the button icon. The button pauses, resumes or starts
 * playback depending on the player's state, and releasing the seek bar seeks to the chosen
 * fraction of its 0..1000 range. The timer starts in the constructor and is cancelled when the bar
 * leaves its window.
 */
package com.renravia.cameralive.cameraliveapp.ui.room;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renravia.VideoPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayerControlbar extends RelativeLayout implements  VideoPlayer.EventListener{

    /**
     * Null when no player is set; the timer task, the button and the seek bar each check for it.
     */
    VideoPlayer player=null;
    SeekBar sb=null;
    TextView elapsedText=null;
    TextView totalText=null;
    Button btn=null;
    Button fbtn=null;

    public VideoPlayerControlbar(Context context) {
        super(context);
        // initControlBar must run first because initHandler attaches listeners to btn and sb,
        // which it creates.
        this.initControlBar();
        this.initHandler();
    }

    public VideoPlayerControlbar(Context context,AttributeSet attrs) {
        super(context, attrs);
        this.initControlBar();
        this.initHandler();
    }

    @Override
    public void onEvent(final VideoPlayer.Event e) {
        // Each event posts to the main looper, so the views are changed on the UI thread whatever
        // thread raises the event.
        Handler handler=new Handler(getContext().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (e){
                    case play:
                        //no known duration: hide the seek bar and the total time
                        if(player.totalDuration()<=0){
                            sb.setVisibility(INVISIBLE);
                            totalText.setVisibility(INVISIBLE);
                        }
                    case resume:
                        btn.setBackgroundResource(android.R.drawable.ic_media_pause);
                        break;

                    case pause:
                    case stop:
                        btn.setBackgroundResource(android.R.drawable.ic_media_play);
                        break;

                    default:
                        break;
                }
            }
        });
    }

    /**
     * The listener leaves the previous player, whether a new one or null is set.
     */
    public void setPlayer(VideoPlayer player){
        if(this.player!=null)
            this.player.removeEventListener(this);
        this.player=player;
        if(this.player!=null)
            this.player.addEventListener(this);
    }

    /**
     * The Timer runs on its own thread, so all view updates go through timeHandler. initHandler
     * replaces it with a main-looper handler. It ends when the bar leaves its window.
     */
    Timer timeTmr=new Timer();
    /**
     * Replaced in initHandler by a handler bound to the main looper.
     */
    Handler timeHandler=new Handler();

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling ends the timer thread; a cancelled Timer accepts no new tasks.
        timeTmr.cancel();
        super.onDetachedFromWindow();
    }

    protected void initHandler(){
        timeHandler=new Handler(getContext().getMainLooper());
        timeTmr.schedule(new TimerTask() {
            // Formats seconds as mm:ss, adding hh: when hours are non-zero and "Nd " when days
            // are. 3725 gives "01:02:05", 65 gives "01:05" and 90061 gives "1d 01:01:01". 86400
            // gives "1d 00:00" because zero hours are left out.
            String formatTime(long secondTotal){
                long seconds,minutes,hours,days;
                seconds=secondTotal % 60;
                minutes= secondTotal / 60 % 60;
                hours=secondTotal / 60/60 % 24;
                days= secondTotal / 60/60/24;
                String sec=String.valueOf(seconds);
                String min=String.valueOf(minutes);
                String hr=String.valueOf(hours);
                String r="";
                if(seconds<10)sec="0"+seconds;
                if(minutes<10)min="0"+minutes;
                if(hours<10)hr="0"+hours;
                if(days>0){
                    r=days+"d ";
                }
                if(hours>0)
                    r+=hr+":";
                r+=min+":"+sec;
                return r;
            }
            @Override
            public void run() {
                VideoPlayerControlbar.this.timeHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(VideoPlayerControlbar.this.player!=null){
                            double now = VideoPlayerControlbar.this.player.currentDuration();
                            double duration = VideoPlayerControlbar.this.player.totalDuration();
                            // Positions are truncated to whole seconds before formatting.
                            if(elapsedText!=null)elapsedText.setText(formatTime((int)now));
                            if(totalText!=null)totalText.setText(formatTime((int)duration));
                            // The seek bar reappears only once both the duration and the position
                            // are positive. Progress is in thousandths; 30 s of 120 s gives 250.
                            if(sb!=null && duration>0 && now>0){
                                sb.setVisibility(VISIBLE);
                                totalText.setVisibility(VISIBLE);
                                sb.setProgress((int) (1000.0 * now / duration));
                            }
                        }
                    }
                });
            }
        }, 0, 1000);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player == null) return;
                // Playing and not paused pauses; playing but paused resumes; not playing at all
                // calls play().
                boolean playing = player.isPlaying() && !player.isPause();
                if (playing) {
                    player.pause();
                } else if (player.isPlaying()) {
                    player.resume();
                } else {
                    player.play();
                }
            }
        });
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (player == null) return;
                // Seeks only when the user releases the thumb, passing a fraction in 0..1;
                // progress 250 of 1000 sends 0.25.
                float position = ((float) seekBar.getProgress()) / seekBar.getMax();
                player.seek(position);
            }
        });
    }


    /**
     * Children are placed with ids borrowed from android.R. The elapsed text (text1) sits
     * bottom-left and the total text (text2) bottom-right. The seek bar (edit) lies between them,
     * and the button sits above the seek bar on the left.
     */
    protected void initControlBar(){
        sb=new SeekBar(getContext());
        elapsedText=new TextView(getContext());
        totalText=new TextView(getContext());
        btn=new Button(getContext());
        fbtn=new Button(getContext());

        RelativeLayout.LayoutParams params1=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        params1.addRule(RelativeLayout.ALIGN_BOTTOM, android.R.id.edit);
        params1.addRule(RelativeLayout.ALIGN_TOP, android.R.id.edit);
        elapsedText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        elapsedText.setId(android.R.id.text1);
        this.addView(elapsedText, params1);

        RelativeLayout.LayoutParams params2=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        params2.addRule(RelativeLayout.ALIGN_BOTTOM, android.R.id.edit);
        params2.addRule(RelativeLayout.ALIGN_TOP, android.R.id.edit);
        totalText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        totalText.setId(android.R.id.text2);
        this.addView(totalText, params2);


        RelativeLayout.LayoutParams params3=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params3.addRule(RelativeLayout.RIGHT_OF, android.R.id.text1);
        params3.addRule(RelativeLayout.LEFT_OF, android.R.id.text2);
        params3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        sb.setId(android.R.id.edit);
        this.addView(sb, params3);
        // A maximum of 1000 matches the per-thousand scale the timer writes and the seek listener
        // reads.
        sb.setMax(1000);
        sb.setProgress(0);

        RelativeLayout.LayoutParams params5=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params5.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params5.addRule(RelativeLayout.ABOVE, android.R.id.edit);
        this.addView(btn, params5);
        btn.setBackgroundResource(android.R.drawable.ic_media_play);
    }
}
