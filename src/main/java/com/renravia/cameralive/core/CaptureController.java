/*
 * Coordinates one live session: an AudioCapturer and a swappable video source both deliver frames
 * to onData, which passes them to a NativeEngineDataReceiver only while isCapturing is true.
 * Preview runs on its own: startPreview and resetPreview arm a one-time "previewready" event.
 * startCapture checks License, then waits for the Bluetooth SCO step before starting audio and the
 * receiver. Engine events arriving through on_event set the canStart and canStop flags, and
 * "streaming" launches a once-per-second thread that reads EncodeInfo, forwards it as "info" and
 * feeds DynamicVideoParamCalculator, whose fps or bitrate decisions go back to the receiver
 * through resetVideoParam.
 */
package com.renravia.cameralive.core;

import android.util.Log;

import com.renravia.cameralive.core.base.DataCapturerBase;
import com.renravia.cameralive.entity.EncodeInfo;
import com.renravia.cameralive.entity.LiveContext;
import com.renravia.cameralive.entity.LiveParameters;
import com.renravia.utility.BluetoothAudioHelper;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public class CaptureController implements DataCapturerBase.IDataCapturerCallback, NativeEngine.IEventListener {

	AudioCapturer ac;

	boolean needSendPreviewReady;
	NativeEngine.IEventListener eventListener = null;
	/**
	 * canStart and canStop gate startCapture and stopCapture; the engine events handled in
	 * on_event move them between states.
	 */
	boolean canStart = true;
	boolean canStop = false;
	VideoCapturer internalVC;
	DataCapturerBase externalVC;
	LiveContext context;
	
	boolean isCapturing;

	/**
	 * Each runner takes a new id at startup; a running runner exits once the id no longer matches
	 * its own.
	 */
	final AtomicInteger calculatorID = new AtomicInteger();
	public CaptureController(LiveContext param) {
		this.context = param;
		ac = new AudioCapturer(this.context);
		internalVC = new VideoCapturer(this.context);
		// The internal camera capturer is the video source until setExternalVideoCapturer replaces
		// it.
		vc = internalVC;
		r = new NativeEngineDataReceiver();
		ac.setDataCallback(this);
		vc.setDataCallback(this);
	}

	@Override
	public int onData(byte[] data, int type) {
		// The first video frame after startPreview or resetPreview raises "previewready" once.
		if(needSendPreviewReady){
		
			if (type == NativeEngineDataReceiver.DATATYPE_VIDEO) {
				needSendPreviewReady=false;
				if (eventListener != null) {

					eventListener.on_event(0, "previewready", null);
				}
			}
		}
		// Frames that arrive while not capturing, such as preview frames, are dropped with a
		// result of 0.
		if (isCapturing)
			return r.writeData(data, type);
		else
			return 0;
	}

	/**
	 * Thumbnails come only from the internal camera capturer; an external source yields null.
	 */
	public byte[] thumbnailCapture(int scale){
		if (vc instanceof VideoCapturer)
		return internalVC.thumbnailCapture(scale);
		return null;
	};
	
	
	DataCapturerBase vc;
	NativeEngineDataReceiver r;

	
	public boolean startPreview() {
		needSendPreviewReady=true;
		return vc.start();
	}
	public boolean resetPreview() {
		// Resetting first and arming afterwards means the event fires on a video frame that
		// arrives after this call has set the flag.
		boolean ret = vc.reset();
		needSendPreviewReady=true;
		return ret;
	}
	
	public void updateParam(){
		if (vc instanceof VideoCapturer)
			internalVC.applyCameraParameters();
	}

	public boolean stopPreview() {
		vc.stop();
		return true;
	}

	public boolean startCapture() {
		if (canStart) {
			if(License.expired())
				{
				if(eventListener!=null)
				{
					eventListener.on_event(0, "licenseexpired", null);
				}
					return false;
				}
			if(!License.valid())
			{
				if(eventListener!=null)
				{
					eventListener.on_event(0, "licenseinvalid", null);
				}
				return false;
			}

			// Set at once, so a second start before the Bluetooth step completes is refused.
			canStart = false;
			// connectBT may call this back synchronously, when Bluetooth is off or unsupported, or
			// later from the helper.
			ac.connectBT(new BluetoothAudioHelper.ScoCallback(){
				// The guard runs the body at most once, even if the helper reports more than once.
				Boolean everCallback=false;
				@Override
				public void onComplete(BluetoothAudioHelper object,
						Boolean success) {
					if(everCallback)return;
					everCallback=true;
					if(success)
					{
		 				// An SCO link forces 8000 Hz mono by changing the shared liveParameters
		 				// that ac.start() reads just below.
		 				context.liveParameters.audio_samplerate=8000;
		 				context.liveParameters.audio_channel=1;
					 }
					
					canStart = false;
					isCapturing = true;
					ac.start();
					r.start(context);
				}});
			
			// true means the start was accepted; audio and the receiver may start only when the
			// Bluetooth callback arrives.
			return true;
		} else {
			return false;
		}
	}

	public boolean stopCapture() {

		// canStop becomes true only after the engine reports "didstart" or "streaming".
		if (canStop) {
			canStop = false;
			r.stop();
			ac.stop();
			isCapturing = false;

			return true;
		} else {
			return false;
		}

	}

	public void resetVideoParam(int fps_change, int vbitrate) {
		r.resetVideoParam(fps_change, vbitrate);
	}

	public void setEngineEventListener(NativeEngine.IEventListener listener) {
		// The controller registers itself with the receiver so it updates its flags before
		// forwarding each event to the caller's listener.
		r.setEventListener(this);
		eventListener = listener;
	}
	
	public EncodeInfo getEncodeInfo()
	{
		// Returns the runner's reused EncodeInfo, which it refills every second, or null before
		// the first "streaming" event.
		if(infoRunner!=null)
		{
		return infoRunner.getEncodeInfo();}
		return null;
	}
	
	public static class DynamicVideoParamCalculatorImpl extends DynamicVideoParamCalculator{
		public DynamicVideoParamCalculatorImpl(LiveParameters liveParam,
				IParamChangeCallback callback) {
			super(liveParam, callback);
		}

		@Override
		int networkTest() {
			// Probes with 300 × 1024 test bytes for at most 3000 ms.
			NativeEngine engine=new NativeEngine();
			int testSize=300*1024;
			int timeoutMs=3000;
			return engine.caculateRtmpNetworkBitrateWhenRunning(testSize, timeoutMs);
		}};
	
	/**
	 * Decides fps or bitrate changes from EncodeInfo once per calculate call; the *WhenZero
	 * counters count down one step per call, which the runner makes about once a second.
	 */
	public static abstract class DynamicVideoParamCalculator
	{
		static final int CHECK_NETWORK_SEPPD_INTERVAL_SEC=6;
		static final int RESET_VIDEO_PARAM_CALULATION_SEC=5;
		static final float VIDEO_BIRATE_DOWN_MAX_RATE=0.2f;
		static final float VIDEO_BITRATE_DOWN_RATE=0.8f;
		static final int VIDEO_BITRATE_UP_DELAY_THRESHOLD=100;
		static final int VIDEO_BITRATE_UP_DURATION_BASE_SEC=10;
		static final int VIDEO_FRAMERATE_CACULATION_SEC=20;
		static final int H264_INIT_TIME=0;
		int resetVideoBitrateWhenZero=CHECK_NETWORK_SEPPD_INTERVAL_SEC;
		int resetVideoFramerateWhenZero=CHECK_NETWORK_SEPPD_INTERVAL_SEC;
		int updateInfoCount=0;
		float lastBufferRemainingRate;
		int Max_bitrate;
		int h264InitFinishWhenZero;
		int Audio_bitrate;
		static final int MIN_VIDEO_BITRATE=40000;
		/**
		 * Field initializers run before the constructor body, so this is 0 until the constructor
		 * assigns Max_bitrate to it.
		 */
		int Cur_bitrate=Max_bitrate;
		int lastLowBitrate;
		int canResetVideoParamWhenZero;
		Semaphore networkTestingSem;
		LiveParameters liveParam;
		boolean enable_video_dynamic_bitrate=true;
		int fps;
		int lastNetworkSpeed;
		int doCheckBitrateUpWhenZero;
		boolean running;
		IParamChangeCallback paramChangingCallback=null;
		
		/**
		 * 测试网络速度，在后台线程中调用
		 * @return 网速
		 */
		abstract int networkTest();
		public DynamicVideoParamCalculator(
				LiveParameters liveParam,
				IParamChangeCallback callback) {
			super();
			resetVideoBitrateWhenZero=RESET_VIDEO_PARAM_CALULATION_SEC;
			resetVideoFramerateWhenZero=RESET_VIDEO_PARAM_CALULATION_SEC;
			updateInfoCount=0;
			
			this.liveParam = liveParam;
			fps=this.liveParam.video_fps;
			Max_bitrate=this.liveParam.video_bitrate*1024;
			Audio_bitrate=this.liveParam.audio_bitrate*1024;
			Cur_bitrate=Max_bitrate;
			enable_video_dynamic_bitrate=this.liveParam.video_dynamic_bitrate;
			lastBufferRemainingRate=1.0f;
			lastLowBitrate=0;
			lastNetworkSpeed=0;
			canResetVideoParamWhenZero=0;
			// -1 means no countdown; checkBitrateUpStep ignores negative values until
			// needCheckBitrateUp arms it.
			doCheckBitrateUpWhenZero=-1;
			h264InitFinishWhenZero=H264_INIT_TIME;
			running=true;
			// The probe thread starts at once but blocks on the semaphore until the first
			// needCheckBitrateUp.
			beginCheckBitrateUpLoop();
			setParamChangeCallback(callback);
		}
		
		public void setParamChangeCallback(IParamChangeCallback callback)
		{
paramChangingCallback=callback;			
		}
		
		void fireOnParamChanging(int fpsChange,int bitrate){
			if(paramChangingCallback!=null)
			{
				paramChangingCallback.onParamChanging(fpsChange, bitrate);
			}
		}
	
		
		void needCheckBitrateUp()
		{
			// Arms a six-step countdown and wakes the probe thread; a probe runs only while
			// Cur_bitrate is below Max_bitrate.
			doCheckBitrateUpWhenZero=CHECK_NETWORK_SEPPD_INTERVAL_SEC;
			if(networkTestingSem!=null)
			{
			networkTestingSem.release();
			}
		}
		
		/**
		 * 检查码率上浮：定时检查网络速度
		 */
		
		void checkBitrateUpStep()
		{
			// After arming to 6, six steps count down to 0 and the seventh step probes, then the
			// countdown rearms to 6.
			if(doCheckBitrateUpWhenZero==0){
				doCheckBitrateUpWhenZero=CHECK_NETWORK_SEPPD_INTERVAL_SEC;
				lastNetworkSpeed=networkTest();
				Log.d("DynamicVideoParam", "network speed:"+lastNetworkSpeed);
				}
			else if(doCheckBitrateUpWhenZero>0)
			doCheckBitrateUpWhenZero--;
		}
		
		public void destory(){
			// Clearing running also stops the inner stepping loop within about a second.
			running=false;
			// wakes a probe thread that waits for its next start signal, so it can leave
			Semaphore sem=networkTestingSem;
			if(sem!=null)
				sem.release();
		}
		
		void beginCheckBitrateUpLoop(){
			networkTestingSem= new Semaphore(0);
			new Thread(){
				public void run(){
					// Each permit starts a round that steps once per second until the bitrate is
					// back at Max_bitrate, then waits for the next permit.
					while(DynamicVideoParamCalculator.this.running){
						try {
							networkTestingSem.acquire(); //开始测试信号
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						while (running&&Cur_bitrate<Max_bitrate){
							try {
								sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						checkBitrateUpStep();
						}
					}
					networkTestingSem=null;
					Log.d("DynamicVideoParam", "beginCheckBitrateUpLoop exit");
				}
			}.start();;
		}
		
		/**
		 * Maps a speed onto one of four levels, never below half of Max_bitrate; e.g. with Max
		 * 1024000, speed 900000 ≥ 870400 (0.85×) gives 819200.
		 */
		int getBestBitrate(int networkSpeedInBytes)
		{
			if(networkSpeedInBytes>=Max_bitrate*0.99)
				return Max_bitrate;
			else if(networkSpeedInBytes>=Max_bitrate*0.85)
				return (int)(Max_bitrate*0.8);
			else if(networkSpeedInBytes>=Max_bitrate*0.65)
				return (int)(Max_bitrate*0.6);
			else 
				return (int)(Max_bitrate*0.5);
		}
		
		/**
		 * Returns a negative value for a new fps (e.g. -14), a positive value for a new video
		 * bitrate, or 0 for no change.
		 */
		int calculate(EncodeInfo ei)
		{
		
			ei.encode_fps=fps;
			int setFps=0;
			int setVBitrate=0;
			// True when the encoder's video output plus MIN_VIDEO_BITRATE stays below the media
			// bitrate left after audio.
			boolean decFps=ei.video_encode_bitrate+MIN_VIDEO_BITRATE<ei.media_bitrate-Audio_bitrate;
			// A drop of more than 0.05 since the last call, or a level under 0.3, asks for a lower
			// bitrate.
			boolean decBitrate=enable_video_dynamic_bitrate&&(lastBufferRemainingRate-ei.buffer_remaining_rate>0.05||ei.buffer_remaining_rate<0.3);
			lastBufferRemainingRate=ei.buffer_remaining_rate;
			// Below 0.1, fps reduction is disabled, which leaves the bitrate path free.
			if(ei.buffer_remaining_rate<0.1){
				decFps=false;
			}
			// With H264_INIT_TIME at 0, h264InitFinishWhenZero stays 0, so that term never blocks
			// here.
			if (enable_video_dynamic_bitrate&&h264InitFinishWhenZero==0&&decFps&&canResetVideoParamWhenZero==0) {
				// The first change needs six consecutive qualifying calls (counter from 5); after
				// a change the counter becomes 20, then 19 after the decrement below.
				if(resetVideoFramerateWhenZero==0){
					resetVideoFramerateWhenZero=VIDEO_FRAMERATE_CACULATION_SEC; //保护
				if(decFps){
				// E.g. fps 25, encode 600000, media-audio 1000000: 25×0.6−1 = 14, truncated toward
				// zero and clamped to at least 2.
				setFps=(int) ((float)fps*((float)ei.video_encode_bitrate/(float)(ei.media_bitrate-Audio_bitrate))-1.0f);
				if(setFps<2){
				setFps=2; //保护一下
				}
				if(setFps!=fps){
				Log.d("DynamicVideoParam", "(dynamicBitrate):Fps down to "+setFps+",previouse fps is "+fps);
				fps=setFps;}
				else
				{
					setFps=0;
				}
				}}
				resetVideoFramerateWhenZero--;
				
			} else {
				resetVideoFramerateWhenZero=VIDEO_FRAMERATE_CACULATION_SEC;
			}
			
			if(setFps!=0)
			{
				// An fps change wins, so fps and bitrate never change in the same call.
				decBitrate=false; //帧率减不了才减码率
			}
			
			if (enable_video_dynamic_bitrate) {
				if(decBitrate&&canResetVideoParamWhenZero==0)
				{
					if(resetVideoBitrateWhenZero==0)
					{
						resetVideoBitrateWhenZero=RESET_VIDEO_PARAM_CALULATION_SEC;
					// A bitrate cut also waits six consecutive qualifying calls and targets the
					// level that network_avg_bitrate supports.
					setVBitrate=getBestBitrate(ei.network_avg_bitrate);
					if(setVBitrate!=Cur_bitrate)
					{
						Log.d("DynamicVideoParam", String.format("(dynamicBitrate):Bitrate down to %.1fKB/s,last low bitrate is %.1fKB/s",setVBitrate/(8.0*1024.0),lastLowBitrate/(8.0*1024.0)));
						
						lastLowBitrate=setVBitrate;
					}
					else
					{
						setVBitrate=0;
					}
					}else
					{
						resetVideoBitrateWhenZero--;
					}
				}
				else
				{
					resetVideoBitrateWhenZero=RESET_VIDEO_PARAM_CALULATION_SEC;
				
				// E.g. Cur 512000, Max 1024000, audio 65536, probe 1200000: 1134464×0.8 ≈ 907571 >
				// 512000, and 1134464 ≥ 1013760, so the target is 1024000.
				if(Cur_bitrate<Max_bitrate&&(lastNetworkSpeed-Audio_bitrate)*VIDEO_BITRATE_DOWN_RATE>Cur_bitrate)
				{
					setVBitrate=getBestBitrate(lastNetworkSpeed-Audio_bitrate);
					if(Cur_bitrate!=setVBitrate)
					{
						Log.d("DynamicVideoParam", String.format("(dynamicBitrate):Bitrate up to %.1fKB/s",setVBitrate/(8.0*1024.0)));
						
					}
					else
					{
						setVBitrate=0;
					}
				}
				}

		}
			
		
			if(setFps!=0||setVBitrate!=0)
			{
				//通知编码器
				if(this.paramChangingCallback!=null)
				{
		
					// Cur_bitrate changes only when a callback is registered.
					if(setVBitrate!=0)Cur_bitrate=setVBitrate;
					this.paramChangingCallback.onParamChanging(setFps, setVBitrate);
				
				//反馈保护
				lastNetworkSpeed=0;
				//开始测试网络速度
				needCheckBitrateUp();
				}
			}
			int ret=setFps!=0?-setFps:setVBitrate;
			if(ret!=0)
			{
				// Ratio of current to maximum bitrate, e.g. 512000/1024000 = 0.5.
				ei.target_video_bitrate_rate=Cur_bitrate/((float)Max_bitrate);
				h264InitFinishWhenZero=H264_INIT_TIME;
			}
			updateInfoCount++;
			
			if(canResetVideoParamWhenZero!=0)
			{
				canResetVideoParamWhenZero--;
			}
			
			if (h264InitFinishWhenZero!=0) {
				
				h264InitFinishWhenZero--;
			} else {
				
				h264InitFinishWhenZero=H264_INIT_TIME;
			}
			return ret;
			
		}
		
		public interface IParamChangeCallback {
			void onParamChanging(int fpsChange,int bitrate);
		}
	}
	/**
	 * Polls encoder stats once a second while capturing and this runner's id is still current,
	 * then destroys its calculator so the probe thread exits.
	 */
	class DynamicVideoParamCaculatorRunner implements Runnable{
		EncodeInfo ei=new EncodeInfo();
		DynamicVideoParamCalculator calculator=null;
public DynamicVideoParamCaculatorRunner(DynamicVideoParamCalculator calculator)
{
	this.calculator=calculator;
}
	public EncodeInfo getEncodeInfo()
	{
		return ei;
	}
	@Override
	public void run() {
		// Taking a new id makes any earlier runner leave its loop.
		int threadId=calculatorID.incrementAndGet();
        
		ei.target_video_bitrate_rate=1;
		while(threadId==calculatorID.get()&&CaptureController.this.isCapturing)
		{
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			r.getEncodeInfo(ei);
			if(eventListener!=null)
			{
				eventListener.on_event(0, "info", ei);
			}
			// Stats are still reported during the first second of encoding, but the calculator is
			// not fed until then.
			if(ei.encoded_pts_ms<CAN_CALCULATE_VIDEO_PARAM_MS_LIMIT)continue;
			
			calculator.calculate(ei);
		}
		calculator.destory();
	}
	}
	 
	DynamicVideoParamCaculatorRunner infoRunner;
	Thread infoThread;
private static final int CAN_CALCULATE_VIDEO_PARAM_MS_LIMIT = 1000;
	@Override
	public int on_event(int code, String message, final Object param) {
		if (message.equalsIgnoreCase("willstart")) {
			canStart = false;
			canStop = false;
		} else if (message.equalsIgnoreCase("didstart")) {
			canStart = false;
			canStop = true;
		}else if (message.equalsIgnoreCase("streaming")) {
			canStart = false;
			canStop = true;
		
			// Each "streaming" event builds a new runner and calculator; calculatorID makes any
			// earlier runner exit.
			infoThread =new Thread( infoRunner=new DynamicVideoParamCaculatorRunner(new DynamicVideoParamCalculatorImpl(this.context.liveParameters, new DynamicVideoParamCalculator.IParamChangeCallback(){
				@Override
				public void onParamChanging(int setFps, int setVBitrate) {
					r.resetVideoParam(setFps, setVBitrate); //降速
					
				}})));
			infoThread.start();
		} else if (message.equalsIgnoreCase("willstop")) {
			canStart = false;
			canStop = false;
		} else if (message.equalsIgnoreCase("didstop")) {
			// Clearing isCapturing stops onData from writing and ends the runner loop.
			isCapturing = false;
			canStart = true;
			canStop = false;

		} else if (message.equalsIgnoreCase("error")) {

			isCapturing = false;
			canStart = true;
			canStop = false;
		}
		
		if (eventListener != null) {
			return eventListener.on_event(code, message, param);
		} else
			return 0;
	}

	/**
	 * null restores the internal camera. The previous source's callback is detached so it no
	 * longer feeds onData; neither source is started or stopped here.
	 */
	public void setExternalVideoCapturer(DataCapturerBase vc)
	{
		if(vc!=null)
		{
		if(this.vc!=null)	
		this.vc.setDataCallback(null);
		this.externalVC=vc;
		this.vc=this.externalVC;
		this.vc.setDataCallback(this);
		}
		else
		{if(this.vc!=null)	
			this.vc.setDataCallback(null);
			this.vc=internalVC;
			this.vc.setDataCallback(this);
		}
	}


	
}
