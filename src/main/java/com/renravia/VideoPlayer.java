/*
 * Wraps a native ffplay-style player with SDL rendering as a reference-counted singleton for
 * Android. Callers attach a SurfaceHolder with setDisplay, and its callbacks pass surface
 * creation, resize and destruction on to SDLView. play() sends the stop and start work to two
 * HandlerThreads, so the call that starts playback runs on its own thread and stop() can run
 * beside it. Video effects live as separate pieces in the Filter object, and every change rebuilds
 * one filter-graph string, pushes it to the native side, and feeds the -vf option when playback
 * begins. Native messages arrive in onMessage as Event names and go out to the registered
 * listeners.
 */
package com.renravia;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.libsdl.SDLView;

public class VideoPlayer implements SurfaceHolder.Callback,SDLView.OnMessageHandler
{
	public static final String VERSION = "1.8.3";
	public static final int BUILD = 21;

	public static final int REPORT_DISABLE=0;
	public static final int REPORT_ENABLE=1;
	public static final int REPORT_ENABLE_AND_REDIRECT_TO_ERROR=2;

	/**
	 * 事件
	 */
	public enum Event
	{
		play,       //播放事件
		stop,       //停止事件
		pause,      //暂停事件
		resume,     //恢复播放事件
		buffer,     //开始缓冲事件
		buffer_finish,    //缓冲完事件

	}



	public interface EventListener
	{
		void onEvent(Event event);
	}

	/**
	 * 配置
	 */
	class PlayConfig
	{
		private final int AV_SYNC_TYPE_AUDIO = 0;//音频
		private final int AV_SYNC_TYPE_VIDEO = 1;//视频
		private final int AV_SYNC_TYPE_EXTERNAL = 2;

		private final int AV_FFMPEG_SWS_BICUBIC = 0;
		private final int AV_FFMPEG_SWS_BILINEAR = 1;
		private final int AV_FFMPEG_SWS_FAST_BILINEAR = 2;


		private int skipFrames = 0;
		private int skipBidirFrames = 0;
		private int rgb565 = 1;
		private int yuvRgbAsm = 1;

		public int fastMode = 1;
		public int debugMode;
		public int debugVideoMode;
		public int syncType = 2;
		public int seekDuration;

		private int queueSizeMin = 50*1024;
		private int queueSizeMax = 3000*1024;
		private int queueSizeTotal = 25000*1024;

		private int queueSizeAudio = 512*1024;
		private int streamqueueSizeMin = 50*1024;
		private int streamqueueSizeMax = 3000*1024;
		private int streamqueueSizeTotal = 25000*1024;

		private int streamqueueSizeAudio = 512*1024;

		public int ffmpegFlags = 2;

		/**
		 * Set only by destroy(). The play thread reads it in begin() to leave its surface wait,
		 * and surfaceDestroyed() reads it to decide whether to stop the native player too.
		 */
		protected Boolean usergeneratedexitApp = false;

		String fileName = "";
		/**
		 * Non-zero makes begin() add -loop to the command. stop() clears it, and play() sets it
		 * again on the task thread.
		 */
		protected int loopselected = 0;
	}
	
	PlayConfig playConfig = new PlayConfig();
	
	
	private native int native_init();
	private native int native_uninit();
	private native int native_start(String bin);
	private  native double native_getTotalDuration();
	private  native double native_getDuration();
	private native int native_stop() ;
	private native int native_setFilter(String filter);
	private native int native_pause();
	private native int native_play();
	private native int native_seek(int seek);
	private native int native_isPlaying();
	private native int native_isPaused();
	private  static native int native_setLicenseInfo(String license, String company, String app);

	private static native int native_enableReport(int enable);


	/**
	 * Builds a square crop of size by size at (x, y) and replaces any earlier crop. For example,
	 * (200, 10, 20) gives [in]crop=w=200:h=200:x=10:y=20:auto_modify=1, which buildFilter always
	 * puts first in the chain.
	 */
	public int setCropParams(int size,int x,int y) {
		String filter = String.format("[in]crop=w=%d:h=%d:x=%d:y=%d:auto_modify=1",size,size,x,y);
		theFilter.cropFilter = filter;
		theFilter.buildFilter();
		return 0;
	}

	/**
	 * Null scale, crop or enable leaves that option out, and a null pos puts the overlay at 0:0.
	 * The entry is keyed by the normalised picture path, so adding the same picture again replaces
	 * its earlier stage.
	 */
	public int addPicWatermark(String picFile,String scale,String crop,int rotate,String pos,String enable){

		String filter = "movie="+picFile;
		if (scale != null)
			filter += ",scale="+scale;
		if (crop != null)
			filter += ",crop="+crop;
		if (rotate != 0) {//rotate=PI/180* rotate
			// Setting the output width and height to the diagonal hypot(iw,ih) keeps every corner
			// of the rotated picture inside the frame. For example, rotate=90 gives
			// rotate='PI*90/180'.
			filter += ",rotate='PI*"+rotate+"/180':ow='hypot(iw,ih)':oh=ow";
		}

		filter += ",[in]overlay=";
		if (pos != null)
			filter+=pos;
		else
			filter+="0:0";
		if (enable != null) {
			filter += ":enable="+enable;
		}
		theFilter.filters.put((new File(picFile)).getPath(),filter);
		theFilter.buildFilter();
		return 0;
	}

	/**
	 * Uses the same File path normalisation as the add methods, so a path spelled a little
	 * differently still finds its key. Returns 1 and rebuilds nothing when no watermark is stored
	 * under that path.
	 */
	public int removeFilter(String picFile) {
		String key = (new File(picFile)).getPath();
		if (theFilter.filters.containsKey(key)) {
			theFilter.filters.remove(key);
			theFilter.buildFilter();
			return 0;
		}
		return 1;
	}

	//根据灰度视频logo1的灰度值,确定logo2的透明度
	public int addComplexVideoWatermark(String logo2, String logo1, String enable,int x,int y) {
		// Negative offsets are clamped to 0 before they go into the overlay position.
		if (x<0) x = 0;
		if (y<0) y = 0;

		String enableStr = enable!=null?":enable="+enable:"";
		// The {i} in the movie labels is replaced with the stage index in buildFilter, so two
		// video watermarks never share a label in one graph. The entry is keyed by logo1, so
		// removeFilter needs logo1 to remove it.
		String filter = String.format("movie=%s[movie_0_{i}];movie=%s[movie_1_{i}];[in][movie_0_{i}][movie_1_{i}]overlay=%d:%d:maskpad=2%s",logo1,logo2,x,y,enableStr);
		theFilter.filters.put((new File(logo1)).getPath(),filter);
		theFilter.buildFilter();
		return 0;
	}

	//直接根据灰度视频logo1的灰度值 确定透明度
	public int addGrayVideoWatermark(String logo1, String enable,int x,int y) {
		if (x<0) x = 0;
		if (y<0) y = 0;
		String enableStr = enable!=null?":enable="+enable:"";
		String filter = String.format("movie=%s,[in]overlay=%d:%d:maskpad=1%s",logo1,x,y,enableStr);
		theFilter.filters.put((new File(logo1)).getPath(),filter);
		theFilter.buildFilter();
		return 0;
	}

	static String license = "";
	static String company = "";
	static String app = "";

	/**
	 * If the package lookup fails, app keeps whatever value it had before, and the native call
	 * still goes ahead.
	 */
	public static int setLicenseInfo(Context context,String license_,String company_){
		license = license_;
		company = company_;
		try {
			PackageManager manager = context.getPackageManager();
			app = manager.getApplicationInfo(context.getPackageName(), 0).loadLabel(manager).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return native_setLicenseInfo(license,company,app);
	}



	static  int _thisCount = 0;
	static  VideoPlayer _this = null;
	static  Object _synThis = new Object();


	private VideoPlayer(){

		Log.d("Test", "new VideoPlayer");

		SDLView.init();
		SDLView.mute(false);
		native_init();
		SDLView.setOnMessageHandler(this);
	}


	/**
	 * Each call adds one reference, and each caller must pair it with destroy(). A fresh instance
	 * restarts the count, so the native player is torn down only when the last holder releases it.
	 */
	public static VideoPlayer getInstance(){
		synchronized(_synThis) {
			if (_this == null) {
				_this = new VideoPlayer();
				_thisCount = 0;
			}
			_thisCount++;
		}
		return _this;
	}

	/**
	 * usergeneratedexitApp is set before stop() so a begin() still waiting for a surface leaves
	 * its loop without starting playback, and surfaceDestroyed() also stops the native player.
	 * The task and play threads that play() started are quit.
	 */
	public void destroy(){
		// Teardown runs only when the count reaches zero. The instance is cleared first, so a
		// getInstance() after this builds a new player.
		synchronized(_synThis) {
			_thisCount--;
			if (_thisCount == 0) {
				_this = null;
				playConfig.usergeneratedexitApp = true;
				stop();
				native_uninit();
				if (ht != null) ht.quit();
				if (htPlay != null) htPlay.quit();
			}
		}
	}

	private static    int enableReport = REPORT_ENABLE;

	/**
	 * REPORT_DISABLE drops every message, and REPORT_ENABLE_AND_REDIRECT_TO_ERROR sends every
	 * level through Log.e. Unknown levels fall back to debug.
	 */
	static void log(int level,String str ){
		if (enableReport == REPORT_DISABLE) return;

		if (enableReport == REPORT_ENABLE_AND_REDIRECT_TO_ERROR)
			level = Log.ERROR;

		switch (level) {
			case Log.INFO:
				Log.i("VideoPlayer", str);
				break;
			case Log.DEBUG:
				Log.d("VideoPlayer", str);
				break;
			case Log.VERBOSE:
				Log.v("VideoPlayer", str);
				break;
			case Log.WARN:
				Log.w("VideoPlayer", str);
				break;
			case Log.ERROR:
				Log.e("VideoPlayer", str);
				break;
			case Log.ASSERT:
				Log.wtf("VideoPlayer", str);
				break;
			default:
				Log.d("VideoPlayer", str);
		}
	}

	SurfaceHolder currentHolder = null;

	private	int surfaceWidth = 0;
	private	int surfaceHeight = 0;

	private boolean enableScale = true;
	private String flags = "";
	void setScale(int width,int height)
	{
		// Only puts the stage in innerFilters. It takes effect at the next buildFilter, from
		// begin() or any other filter change.
		theFilter.innerFilters.put("scale","[in]scale=w="+width+":h="+height+":force_original_aspect_ratio=decrease");

	}

	public void enableScale(boolean enable) {
		// Acts only when the setting changes. Turning it back on uses the last size saved by
		// surfaceChanged.
		if (enable != enableScale) {
			if (!enable) {
				theFilter.innerFilters.remove("scale");
			} else {
				setScale(surfaceWidth, surfaceHeight);
			}
			theFilter.buildFilter();
		}
		this.enableScale = enable;
	}

	public static void enableLog(int enable)
	{
		enableReport = enable;
		native_enableReport(enable);
		SDLView.enableLog(enable);
			switch(enable){

			}
	}

	public void  mute()
	{
		SDLView.mute(true);
	}

	public void  unmute()
	{
		SDLView.mute(false);
	}

	public void setDisplay(SurfaceHolder view)
	{
		// Passing the holder that is already attached does nothing, which avoids registering the
		// callback twice.
		if (currentHolder==view) return;

		if (currentHolder!=null)	currentHolder.removeCallback(this);

		currentHolder = view;
		view.addCallback(VideoPlayer.this);
		view.setFormat(PixelFormat.RGB_565);

		// Re-acquire the surface in case it changed
		Surface nativeSurface = view.getSurface();

		// With no valid surface yet, the surfaceCreated and surfaceChanged callbacks do the attach
		// later.
		if (nativeSurface==null||(!nativeSurface.isValid())) return;

		// Detaching the old surface before adding the new one makes SDL let go of the previous
		// window before it resizes to this holder's current frame.
		SDLView.theSurface = null;
		SDLView.nativePause();
		SDLView.onNativeSurfaceDestroyed();

		SDLView.theSurface = nativeSurface;

		SDLView.onNativeSurfaceChanged();

		Rect surfaceF = view.getSurfaceFrame();
		int pixelFormat = 0x15151002; // SDL_PIXELFORMAT_RGB565
		SDLView.onNativeResize(surfaceF.width(), surfaceF.height(), pixelFormat);
		SDLView.onNativeSurfaceChanged();
		SDLView.nativeResume();
	}



	@Override
	public void onMessage(String msg) {
		log(Log.DEBUG,"onNativeMessage:"+msg);
		// msg must be exactly the name of an Event constant, or valueOf throws
		// IllegalArgumentException and no listener runs.
		Event event = Event.valueOf(msg);
		switch (event)
		{
			case play:
				break;
			case stop:
				break;
			case pause:
				break;
			case resume:
			case buffer:
			case buffer_finish:
			default:
		}

		// Listeners run while the list is locked. An onEvent that adds or removes a listener from
		// the same thread changes the list during the iteration, which throws
		// ConcurrentModificationException.
		synchronized (eventListeners) {
			Iterator<EventListener> iter = eventListeners.iterator();
			while (iter.hasNext()) {
				EventListener listener = iter.next();
				if (listener != null)
					listener.onEvent(event);
			}
		}
	}

	List<EventListener> eventListeners = new ArrayList<EventListener>();

	public void addEventListener(EventListener listener){
		synchronized (eventListeners) {
			eventListeners.add(listener);
		}
	}

	public void removeEventListener(EventListener listener){
		synchronized (eventListeners) {
			eventListeners.remove(listener);
		}
	}

	public static class FilterType {
		public final static int None = 0;
		public final static int ZoomOut = 1;
		public final static int Fade = 2;
		public final static int Lag = 3;
		public final static int Smooth = 4;
		public final static int Black = 5;
		public final static int ZoomIn = 6;
	}
	
	/**
	 * Holds the pieces of the video filter graph and chains them in a fixed order: crop, then
	 * watermarks, then inner stages such as scale, then the single fixed effect. The concurrent
	 * maps let other threads change entries while buildFilter is reading them.
	 */
	class Filter
	{
		String filter = null;
		Map<String,String> filters = new ConcurrentHashMap<String,String>();
		Map<String,String> innerFilters = new ConcurrentHashMap<String,String>();

		String cropFilter = null;
		String fixFilter = null;

		/**
		 * Each stage's input [in] is renamed to [inN], and [inN]; is added first to label the
		 * output of the stage before it. For example, a crop plus one picture gives
		 * crop…[in1];movie=p.png,[in1]overlay=0:0[out]. An empty chain returns null and sends null
		 * to the native side.
		 */
		public synchronized String buildFilter(){
			filter = "";
			int i = 0;

			if (cropFilter!=null){
				i=1;
				filter = cropFilter;
			}

			// Watermarks come from hash map iteration, so their stage order is not the order they
			// were added.
			for(String key:filters.keySet()){
				String name = i==0?"[in]":"[in"+i+"]";
				if (filter.length()>0)
					filter += name+";";
				filter+=filters.get(key).replace("[in]", name).replace("{i}",""+i);
				++i;
			}
			for(String key:innerFilters.keySet()){
				String name = i==0?"[in]":"[in"+i+"]";

				if (filter.length()>0)
					filter += name+";";
				filter+=innerFilters.get(key).replace("[in]", name).replace("{i}",""+i);
				++i;
			}
			if (fixFilter!=null) {
				String name = i==0?"[in]":"[in"+i+"]";
				if (filter.length()>0)
					filter += name+";";
				// The fixed effect has no [in] of its own, so its input label goes in front. On
				// its own, setFilter(FilterType.Fade) gives [in]fade=in:0:30[out].
				filter+=name+fixFilter;
				filter+="[out]";
			}
			else
				if (filter.length()!=0) filter+="[out]";

			if (filter.length()==0)
				filter = null;
			log(Log.DEBUG,"SET FILTER:"+filter);
			native_setFilter(filter);
			return filter;
		}
	}
	
	 Filter theFilter = new Filter();
	
	 /**
	  * Entries follow FilterType from ZoomOut (1) to ZoomIn (6), and setFilter reads them with
	  * filterType - 1.
	  */
	 String[] fixFilters = 
			{
					"crop=2/3*in_w:2/3*in_h",
					"fade=in:0:30",
					"framestep=8",
					"hqdn3d=20",
					"lutyuv='u=128:v=128'",
					"pad='3/2*iw:3/2*ih:(ow-iw)/2:(oh-ih)/2'"
			};
	
	/**
	 * innerFilters is left as it is, so an active scale stage stays after clearing.
	 */
	public void clearFilter(){
		
		theFilter.filter = null;
		theFilter.cropFilter = null;
		theFilter.fixFilter =  null;
		theFilter.filters.clear();
		theFilter.buildFilter();
	}
	
	//Filter Type
	public int setFilter(int filterType){
		// Values outside 0 to 6 return 1 and leave the current effect unchanged.
		if (filterType < FilterType.None || filterType > FilterType.ZoomIn)
			return 1;
		if (filterType == FilterType.None) {
			theFilter.fixFilter = null;
		}
		else
		{
			theFilter.fixFilter = fixFilters[filterType-1];
	
		}
		theFilter.buildFilter();
		return 0;
	}
	
	
	
	public void play(){
		// Replays the last file given to play(). Before any file is set it does nothing, and it
		// never loops.
		if (playConfig.fileName!=null&&playConfig.fileName.length()>0)
		play(playConfig.fileName,false);
	}
	
	public void play(String fileName){
			play(fileName,false);
		}
	
	HandlerThread ht = null;
	Handler hth = null;

	HandlerThread htPlay = null;
	Handler hPlay = null;

	Runnable beginTask = new Runnable() {
		@Override
		public void run() {
			begin();
		}
	};


	/**
	 * Runs on the task thread after the stop and loop-restore tasks, then moves begin() to the
	 * play thread. Removing a pending beginTask first means repeated play calls start only the
	 * newest request.
	 */
	Runnable playTask = new Runnable() {
		@Override
		public void run() {
			hPlay.removeCallbacks(beginTask);
			hPlay.post(beginTask);
		}
	};


	Runnable stopTask = new Runnable() {
		@Override
		public void run() {
			stop();
		}
	};

	public synchronized void play(String fileName,final boolean loop) {
		playConfig.loopselected = loop?1:0;
		playConfig.fileName = fileName;

		if (ht == null) {
			ht = new HandlerThread("taskThread");
			ht.start();
			hth = new Handler(ht.getLooper());
		}

		if (htPlay == null) {
			htPlay = new HandlerThread("playThread");
			htPlay.start();
			hPlay = new Handler(htPlay.getLooper());
		}

		// Removing pending copies before posting means several quick play() calls queue one stop
		// and one start each, rather than piling up.
		hth.removeCallbacks(stopTask);
		hth.post(stopTask);
		// stop() clears loopselected, so restore it before starting again
		hth.post(new Runnable() {
			@Override
			public void run() {
				playConfig.loopselected = loop?1:0;
			}
		});

		hth.removeCallbacks(playTask);
		hth.post(playTask);
	}


	/**
	 * Calls native_stop again every 50 ms until isPlaying reports false, so it blocks the calling
	 * thread until the native player has stopped.
	 */
	public void stop(){
		playConfig.loopselected = 0;
		log(Log.DEBUG,"nativePlayerStop()");
		native_stop();
		while(isPlaying()){
			log(Log.DEBUG,"wait for stop!!!");
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			native_stop();
			playConfig.loopselected=0;
		}
		log(Log.DEBUG,"wait for stop!!! end");
	}

	public void pause(){
		native_pause();
	}

	public void resume(){
		native_play();
	}

	/**
	 * percent is a fraction scaled to 0 to 10000 and truncated. For example, 0.25 gives 2500, and
	 * 0.12345 gives 1234.
	 */
	public void seek(float percent){
		log(Log.INFO,"Seek :"+percent);
		native_seek((int) (percent*10000));
	}

	public double totalDuration(){
		return native_getTotalDuration();
	}

	public double currentDuration(){
		return native_getDuration();
	}

	public boolean isPlaying(){
		return native_isPlaying()!=0;
	}

	public boolean isPause(){
		return native_isPaused()!=0;
	}

	public void setFlags(String flags){
		this.flags = flags;
	}

	public void setBufferTimeMs(int ms){
		// Replaces any flags set earlier with setFlags. For example, 200 gives " -fflags nobuffer
		// -sync ext -buffer_time_ms 200 ".
		setFlags(String.format(" -fflags nobuffer -sync ext -buffer_time_ms %d ", ms));
	}




	/**
	 * Runs on the play thread. It returns false only when destroy() ends the surface wait;
	 * otherwise it returns true after native_start returns.
	 */
	protected boolean begin(){
		String strLoopSeq = "";

		log(Log.INFO,"Player Filename:"+playConfig.fileName);

			log(Log.DEBUG,"nativePlayerMain(NewPlayer.fileName:"+ playConfig.fileName +", loopselected:"+ playConfig.loopselected +", audioFileType: 0);");
			String vf = theFilter.buildFilter();
			if (vf==null) vf = "";
			else vf = "-vf "+vf+" ";

			// Wait until a native surface is available or the player is shut down
			while (!playConfig.usergeneratedexitApp){
				if (SDLView.getNativeSurface() != null)
					break;
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// destroy() ended the wait: the native side is already uninitialised
			if (playConfig.usergeneratedexitApp)
				return false;

			if(playConfig.loopselected != 0 )
				strLoopSeq = "-loop ";

			// With looping on, no filter, no flags and the file a.mp4, this gives ffplay -autoexit
			// -fast -loop   "a.mp4". The quotes keep paths with spaces as one argument.
			String cmd = "ffplay -autoexit  -fast "+strLoopSeq+vf+" "+flags+" \""+ playConfig.fileName+"\"";

			int ret= native_start(cmd);
			// Any other return value is only logged.
			if (ret==-1){
				log(Log.DEBUG,"VideoPlayer Stop: 授权失败");
			}
			log(Log.DEBUG,"VideoPlayer Stop:"+Integer.toString(ret));


		return true;

	}



	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		log(Log.DEBUG,"surfaceChanged()");
		
		int sdlFormat = 0x15151002; // SDL_PIXELFORMAT_RGB565 by default
		switch (format) {
		case PixelFormat.A_8:
			log(Log.DEBUG,"pixel format A_8");
			break;
		case PixelFormat.LA_88:
			log(Log.DEBUG,"pixel format LA_88");
			break;
		case PixelFormat.L_8:
			log(Log.DEBUG,"pixel format L_8");
			break;
		case PixelFormat.RGBA_4444:
			log(Log.DEBUG,"pixel format RGBA_4444");
			sdlFormat = 0x15421002; // SDL_PIXELFORMAT_RGBA4444
			break;
		case PixelFormat.RGBA_5551:
			log(Log.DEBUG,"pixel format RGBA_5551");
			sdlFormat = 0x15441002; // SDL_PIXELFORMAT_RGBA5551
			break;
		case PixelFormat.RGBA_8888:
			log(Log.DEBUG,"pixel format RGBA_8888");
			sdlFormat = 0x16462004; // SDL_PIXELFORMAT_RGBA8888
			break;
		case PixelFormat.RGBX_8888:
			log(Log.DEBUG,"pixel format RGBX_8888");
			sdlFormat = 0x16261804; // SDL_PIXELFORMAT_RGBX8888
			break;
		case PixelFormat.RGB_332:
			log(Log.DEBUG,"pixel format RGB_332");
			sdlFormat = 0x14110801; // SDL_PIXELFORMAT_RGB332
			break;
		case PixelFormat.RGB_565:
			log(Log.DEBUG,"pixel format RGB_565");
			sdlFormat = 0x15151002; // SDL_PIXELFORMAT_RGB565
			break;
		case PixelFormat.RGB_888:
			log(Log.DEBUG,"pixel format RGB_888");
			sdlFormat = 0x16161804; // SDL_PIXELFORMAT_RGB888
			break;
		default:
			log(Log.DEBUG,"pixel format unknown " + format);
			break;
		}


		// The size is saved so that enableScale(true) can later rebuild the scale stage without a
		// new callback.
		surfaceWidth = width;
		surfaceHeight = height;

		if (enableScale) {
			setScale(width, height);
		}

		SDLView.onNativeResize(width, height, sdlFormat);

		log(Log.DEBUG,"Window size:" + width + "x"+height);


		SDLView.onNativeSurfaceChanged();
		SDLView.nativeResume();


		
		
	}
	

	public void surfaceCreated(SurfaceHolder holder) {
		log(Log.DEBUG,"surfaceCreated()");
		// Besides setType, this only stores the surface for SDLView. Sizing and resuming wait for
		// surfaceChanged.
		holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);

		SDLView.theSurface = holder.getSurface();
	}
	

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Surface will be destroyed when we return
		SDLView.theSurface = null;
		// Pauses SDL and tells it the surface is gone before the method returns, because the
		// surface is no longer usable after that.
		SDLView.nativePause();
		log(Log.DEBUG,"surfaceDestroyed()");
		SDLView.onNativeSurfaceDestroyed();

		if (playConfig.usergeneratedexitApp)
			native_stop();
	}
	

}
