/*
 * Runs a camera live session against a business server, using one shared instance that registers
 * itself as CameraLive's event listener. Starting a live checks watermarks and the license, asks
 * the server to start, applies the returned RTMP address and watermarks to the live parameters,
 * then starts CameraLive. When CameraLive reports "streaming", a background loop sends encoder
 * statistics every two seconds, either to the business server or to a streaming URL from the start
 * response, and stops the live when the server answers with a failure result. Events from
 * CameraLive and from the server calls are rewritten where needed and passed to one app listener
 * through sendLiveEvent. setup must run before prepare or startLive, because it stores the API
 * service and context those calls use.
 */
package com.renravia.cameralive;

import android.content.Context;
import android.util.Log;

import com.renravia.cameralive.CameraLive.ILiveEventListener;
import com.renravia.cameralive.CameraLive.ISetupResultCallback;
import com.renravia.cameralive.biz.LiveParametersGenerator;
import com.renravia.cameralive.biz.LiveParametersGenerator.IEncodeParametersResultCallback;
import com.renravia.cameralive.biz.LiveParametersGenerator.IPerformenceResultCallback;
import com.renravia.cameralive.biz.ServerWatermarkHelper;
import com.renravia.cameralive.core.Config;
import com.renravia.cameralive.core.License;
import com.renravia.cameralive.entity.CameraParameters;
import com.renravia.cameralive.entity.EncodeInfo;
import com.renravia.cameralive.entity.EncodeParameters;
import com.renravia.cameralive.entity.LiveParameters;
import com.renravia.cameralive.entity.LiveParameters.Watermark;
import com.renravia.cameralive.service.IServerAPI;
import com.renravia.cameralive.service.ServerAPI;
import com.renravia.cameralive.service.ServerAPIService;
import com.renravia.cameralive.service.ServerAPIService.ServerAPICallback;
import com.renravia.cameralive.service.ServerAPIService.ServerAPICallback.CallbackStatus;
import com.renravia.cameralive.service.model.server.AppWatermark;
import com.renravia.cameralive.service.model.server.CheckWatermarkResponse;
import com.renravia.cameralive.service.model.server.EndLiveRequest;
import com.renravia.cameralive.service.model.server.EndLiveResponse;
import com.renravia.cameralive.service.model.server.StartLiveRequest;
import com.renravia.cameralive.service.model.server.StartLiveResponse;
import com.renravia.cameralive.service.model.server.StreamingLiveRequest;
import com.renravia.cameralive.service.model.server.StreamingLiveResponse;
import com.renravia.cameralive.service.model.server.base.Const;
import com.renravia.cameralive.service.model.server.base.ResponseEntity;
import com.renravia.utility.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 视频直播控制器。
 * 
 * 该控制器为业务层中心控制器，封装了所有的直播相关操作。
 * 除了startLive，其余API为CameraLive基础类的操作，只是在外面封装了一下，额外增加了部分方便的操作。
 * 
 * 直播流程：
 * <b>
 * 1，使用CameraLive的setup方法初始化相机，启动系统运行；
 * 2，使用SLiveController的prepare方法准备直播环境，此时，开始预览；
 * 3，使用SLiveController的startLive方法为直播做准备，SLiveController会检测相关条件，之后调用CameraLive的startLive开启直播；
 * 4，使用SLiveController的stopLive方法结束直播，SLiveController会调用CameraLive的stopLive关闭直播；
 * 5，使用CameraLive的unset方法结束直播系统的运行；
 * </b>
 */

public class SLiveController implements CameraLive.ILiveEventListener  {
	public static String VERSION = Config.VERSION;
	public static String BUILD = Config.BUILD;
	
	// 是否兼容旧版本开关
	protected static Boolean COMPAT_OLD_VERSION = false;

	// API服务，用于从业务服务器获得相关业务指导
	ServerAPIService apiService;
	/**
	 * Sets a static flag. When true, startLive skips the server watermark check and startLive_do
	 * does not fetch watermarks.
	 */
	public void compatOldVersion(boolean compat){
		SLiveController.COMPAT_OLD_VERSION = compat;
	}
	
	// 单例对象
	static SLiveController _this;

	/**
	 * Lock that sharedInstance holds while it creates _this.
	 */
	static Object _synThis = new Object();

	// 当前直播ID
	Long currentLiveID = null;
	/**
	 * Set by startLive_do before the start request. It is read for the thumbnail upload on
	 * "streaming" and for the watermark fetch.
	 */
	Long currentRoomID = null;
	
	
	/**
	 * Stored by setup and null before it. It is used by prepare, for the device code and by the
	 * watermark helper.
	 */
	Context context;
	
	/**
	 * A non-null value keeps the sync loop in StreamingTask.run going. on_event sets it on
	 * "streaming" and clears it on "didstop" or "error", and the loop then exits at its next
	 * check.
	 */
	Thread streamingThread = null;

	// 推流同步间隔，单位秒
	final static int StreamingApiDurationSec = 2;
	/**
	 * Built from the streaming URL in a successful start response. When it is null, streamingLive
	 * reports to the business server through apiService instead.
	 */
	ServerAPIService streamingService;
	/**
	 * Generation counter for sync loops. Each run takes the next value and keeps going only while
	 * it is still the latest. For example, the first task gets 1; a second "streaming" event
	 * starts task 2, and task 1 then sees 2 != 1 and exits.
	 */
	int taskID = 0;
	
	/**
	 * Streaming异步任务,执行每2秒一次的Streaming同步
	 */
	class StreamingTask implements ServerAPICallback<StreamingLiveResponse>, Runnable {
		

		/**
		 * Calls streamingLive, then sleeps 2 × 1000 = 2000 ms, and repeats. An interrupted sleep
		 * is only printed, and the loop goes back to its condition check.
		 */
		@Override
		public void run() {
			int myID = ++taskID;
			while(streamingThread!=null && taskID == myID){
				streamingLive(this);
				try {
					Thread.sleep(StreamingApiDurationSec * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}

		/**
		 * Null data does nothing, which is what arrives when there is no live ID, so the loop
		 * keeps running. The PricePackageTimeout check must come first, because that code is also
		 * a non-success result and would otherwise produce "needstop" instead of "needrecharge".
		 */
		@Override
		public void complete(StreamingLiveResponse data, CallbackStatus status, String msg) {
			if( data!= null && data.getResult() == Const.ServiceResult.PricePackageTimeout.ordinal() ) {
					Log.d("SLiveController", "Streaming msg:"+msg);
					sendLiveEvent("needrecharge", null);
					stopLive();
			} else if(data!= null && data.getResult() != Const.ServiceResult.Succed.ordinal()) {
				sendLiveEvent("needstop", null);
				stopLive();
			}
			
		}
	}
	
	/**
	 * 事件处理器
	 * 
	 * 在该回调中处理一些跟访问业务服务器有关的事情
	 */
	@Override
	public int on_event(int eventType, String event, Object msg) {

		// Each branch below only does side work. Every event, matched or not, is then passed on by
		// sendLiveEvent, with msg possibly rewritten.
		if(event.equalsIgnoreCase("streaming")){

			// 启动推流同步任务，定时上传实时数据
			streamingThread = new Thread(new StreamingTask());
			streamingThread.start();
			
			// Uploads a thumbnail for the room set in startLive_do. uploadThumbnail returns early
			// while no live ID is stored.
			uploadThumbnail(currentRoomID);
		} else if(event.equalsIgnoreCase("didstart")){

			// 直播开始
			

		
		} else if(event.equalsIgnoreCase("didstop")) {

			// 直播结束
			streamingThread = null;
			
		} else if(event.equalsIgnoreCase("error")) {
			// Clearing the field ends the sync loop at its next condition check.
			streamingThread = null;
			
			// String errors become user-facing text. "timed out" is tested before "failed", so a
			// message containing both gets the timeout text. Any other string gets the generic
			// retry text, and a non-String msg is passed on unchanged.
			if(msg!=null && msg instanceof String){
				String errMsg = (String) msg;
				if(errMsg.toLowerCase().contains("timed out"))
					msg = "超时,请重试";
				else if(errMsg.toLowerCase().contains("failed"))
					msg = "服务器连接失败,请重试";
				else
					msg = "未能直播，请重试";
			}
		}

		sendLiveEvent(event, msg);		
		return 0;
	}

	/**
	 * Captures a thumbnail from CameraLive and posts it, with the live and room IDs as strings, to
	 * the uploadPic service. Only a failure is logged, and nothing else depends on the result.
	 */
	void uploadThumbnail(long roomID) {
		if(currentLiveID == null)
			return;
		
		byte[] buff = CameraLive.sharedInstance().thumbnailCapture(100);
		
		final String service = ServerAPI.Service.uploadPic.toString();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("liveID", currentLiveID.toString());
		params.put("roomID", Long.toString(roomID));
		params.put("picFile", buff);
		
		apiService.invokeService(service, params, ResponseEntity.class, new ServerAPICallback<ResponseEntity>() {
			@Override
			public void complete(ResponseEntity data, CallbackStatus status, String msg) {
				if( (data!= null && data.getResult() == Const.ServiceResult.Succed.ordinal()) ) {

				} else {
					Log.e("SLiveController", "uploadPic failed." + msg);
				}
			}
		});
	}
	
	/**
	 * Registering here routes every CameraLive event through on_event. sharedInstance runs this
	 * constructor once.
	 */
	private SLiveController() {
		CameraLive.sharedInstance().setLiveEventListener(this);
	}

	/**
	 * 获取单例对象
	 */
	public static SLiveController sharedInstance() {
		// Creation happens under the _synThis lock, so concurrent first calls still build a single
		// instance.
		synchronized (_synThis) {
			if (_this == null) {
				_this = new SLiveController();
			}
		}
		return _this;
	}

	/**
	 * 初始化直播系统
	 * <b>注意：</b>初始化的同时，开始本地预览
	 * @param apiService 业务服务器服务接口
	 * @param context 程序上下文
	 * @param liveAddress 直播地址
	 * @param resultCallback 异步回调函数，结果通过ISetupResultCallback返回
	 */
	public boolean setup(ServerAPIService apiService, Context context, 
			String liveAddress, ISetupResultCallback resultCallback) {
		// The service and context are stored before delegating. The method returns
		// CameraLive.setup's own result.
		this.apiService = apiService;
		this.context = context;
		return CameraLive.sharedInstance().setup(context, liveAddress, resultCallback);
	}

	/**
	 * 当前场景的直播事件通知处理器。直播事件的结果通过ILiveEvent回调进行通知。
	 */
	ILiveEventListener eventListener;

	/**
	 * Only one listener is kept: a new one replaces the old, and null silences all events.
	 */
	public void setLiveEventListener(ILiveEventListener eventListener) {
		this.eventListener = eventListener;
	}

	/**
	 * Gates "error" events only. startLive_do sets it to true. It becomes false after a start
	 * failure has been reported and when stopLive begins, so later errors from CameraLive are
	 * dropped.
	 */
	boolean sendErrorEvent = true;
	/**
	 * 发送直播事件
	 * 
	 * @param eventType
	 * @param notify
	 */
	void sendLiveEvent(final String eventType, final Object notify) {
		// With no listener nothing happens, not even logging. A String payload is logged at error
		// level whatever the event type. Non-"error" events always pass, and every event is sent
		// with type 0.
		if (eventListener != null)
		{
			if(notify instanceof String){
				final String errMsg = (String) notify;
				Log.e("SLiveController", "LiveError:" + errMsg);
			}
			
			if( !eventType.equalsIgnoreCase("error") || sendErrorEvent )
				this.eventListener.on_event(0, eventType, notify); 
		}
			
	}

	/**
	 * 开始直播
	 * @param request
	 * @param callback
	 */
	private void startLive(final StartLiveRequest request, final ServerAPICallback<StartLiveResponse> callback){
		// On success, stores the live ID and picks the sync target: a non-empty streaming URL gets
		// its own ServerAPIService, while a null or empty one sets streamingService to null. The
		// caller's callback then runs with the same arguments, whether the call succeeded or not.
		final String service = ServerAPI.Service.startLive.toString();
		apiService.invokeService(service, request, StartLiveResponse.class, new ServerAPICallback<StartLiveResponse>() {
			@Override
			public void complete(StartLiveResponse data, CallbackStatus status, String msg) {

				if( data!= null && data.getResult() == Const.ServiceResult.Succed.ordinal() ) {

					// 设置直播ID
					SLiveController.this.currentLiveID = data.getLiveID();

					// 设置服务推流地址
					String url = data.getStreamingUrl();
					if(url!=null && !url.isEmpty()){
						streamingService = new ServerAPIService(new StreamingServerAPI(url));							
					} else {
						streamingService = null;
					}

				}
				if(callback!=null)
					callback.complete(data, status, msg);
			}
		});
	}

	/**
	 * 推流服务器API
	 */
	class StreamingServerAPI implements IServerAPI{
		private String url;
		
		public StreamingServerAPI(String url) {
			this.url = url;
		}
		
		/**
		 * Ignores the service name and always returns the fixed URL. This is why streamingLive
		 * passes "" as the service.
		 */
		@Override
		public String getApiUrl(String service) {
			return url;
		}
	}

	/**
	 * 直播中实时服务同步
	 * @param callback
	 */
	private void streamingLive(final ServerAPICallback<StreamingLiveResponse> callback){
		
		// 若未开始直播返回错误
		if(currentLiveID == null || currentLiveID == 0){
			// Null data goes back to the caller, so StreamingTask.complete ignores this tick.
			if(callback!=null)
				callback.complete(null, CallbackStatus.ErrorWithMsg, "未开始直播");
			return;
		}
		
		// 如果没有专门的推流地址,则调用业务服务器接口,否则调用推流服务器接口
		if(streamingService == null){
			// Business-server branch: the timestamp is epoch milliseconds as a string.
			final StreamingLiveRequest request = new StreamingLiveRequest();
			request.setLiveID(currentLiveID);
	
			EncodeInfo info = CameraLive.sharedInstance().getEncodeInfo();
			request.media_bitrate = info.media_bitrate;
			request.network_bitrate = info.network_avg_bitrate;
			// Scales media_bitrate by video_encode_fps / encode_fps, and the cast truncates the
			// result to int. For example, equal frame rates leave media_bitrate unchanged.
			request.media_encode_avg_bitrate = (int)(info.video_encode_fps / info.encode_fps * info.media_bitrate);
	
			request.ts = "" + new Date().getTime();
			
			final String service = ServerAPI.Service.streamingLive.toString();
			apiService.invokeService(service, request, StreamingLiveResponse.class, callback);
		} else {
			// 调用streamingAPI
			final StreamingLiveRequest request = new StreamingLiveRequest();
			request.setLiveID(currentLiveID);

			EncodeInfo info = CameraLive.sharedInstance().getEncodeInfo();
			if(info!= null) {
				request.media_bitrate = info.media_bitrate;
				request.network_bitrate = info.network_avg_bitrate;
				request.media_encode_avg_bitrate = (int)(info.video_encode_fps / info.encode_fps * info.media_bitrate);
			}
			
			// The streaming-server branch sends a formatted local time instead. "SSSS" pads
			// milliseconds to four digits, so 45 ms becomes "0045".
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS");
			request.ts = sdf.format(new Date());
			streamingService.invokeService("", request, StreamingLiveResponse.class, callback);
		}
	}
	
	/**
	 * 结束直播
	 * @param callback
	 */
	private void endLive(final Long liveID, final ServerAPICallback<EndLiveResponse> callback){
		
		// 若未开始直播返回错误
		if(liveID == null || liveID == 0){
			// A null or zero ID completes at once with null data. In stopLive's retry chain, each
			// of the three attempts then returns immediately.
			if(callback!=null)
				callback.complete(null, CallbackStatus.ErrorWithMsg, "未开始直播");
			return;
		}

		final EndLiveRequest request = new EndLiveRequest();
		request.setLiveID(liveID);
		
		final String service = ServerAPI.Service.endLive.toString();
		apiService.invokeService(service, request, EndLiveResponse.class, new ServerAPICallback<EndLiveResponse>() {
			@Override
			public void complete(EndLiveResponse data, CallbackStatus status, String msg) {

				// The live ID is cleared on every completion, whether it succeeded or failed.
				SLiveController.this.currentLiveID = null;
				if(callback!=null){
					callback.complete(data, status, msg);
				}
			}
		});

	}

	/**
	 * 准备开始直播。在直播之前一定需要phase操作
	 * <b>注意：</b>调用prepare将导致相机重新启动以便应用相应的参数
	 * @see ILiveEventListener
	 */
	public boolean prepare(){
		// Uses the context stored by setup.
		return CameraLive.sharedInstance().prepare(context);
	}

	/**
	 * 取消直播准备。
	 */
	public void unprepare(){
		CameraLive.sharedInstance().unprepare();
	}
	
	/**
	 * 重置
	 * 
	 * <b>操作后，应该调用prepare方法重新准备直播</b>
	 * 
	 */
	public void reset()
	{
		CameraLive.sharedInstance().reset();
	}
	
	/**
	 * 设置直播参数
	 * @param parameters
	 */
	public void setLiveParameters(LiveParameters parameters){
		CameraLive.sharedInstance().setLiveParameters(parameters);
	}
	
	/**
	 * 获取直播配置信息
	 * @return
	 */
	public LiveParameters getLiveParameters(){
		return CameraLive.sharedInstance().getLiveParameters();
	}

	/**
	 * 设置相机参数
	 * @param parameters
	 */
	public void setCameraParameters(CameraParameters parameters){
		CameraLive.sharedInstance().setCameraParameters(parameters);
	}
	
	/**
	 * 获取相机配置信息
	 * @return
	 */
	public CameraParameters getCameraParameters(){
		return CameraLive.sharedInstance().getCameraParameters();
	}
	
	// 直播参数生成回调
	public interface IOnGetEncodeParametersHandler {
		/**
		 * 获取编码参数回调
		 * @param networkKBps 网络上行带宽，单位KB
		 * @param performencePixelPerMs 硬编码性能（编码一像素所需时间），单位 ms
		 * @return 编码参数
		 */
		EncodeParameters getEncodeParametersBySpeed(long networkKBps, long performencePixelPerMs);
	}
	
	/**
	 * 开始直播
	 * @param roomID 房间号
	 * @param isTry 资费方式
	 * @param isTestMode 是否是测试模式
	 */
	public void startLive(final long roomID, final boolean isTry, boolean isTestMode) {
		startLive(roomID, isTry, isTestMode, null);
	}

	/**
	 * 开始直播
	 * @param roomID 房间号
	 * @param isTry 资费方式
	 * @param isTestMode 是否是测试模式
	 * @param handler 根据测速结果生成编码参数回调方法
	 */
	public void startLive(final long roomID, final boolean isTry, boolean isTestMode, final IOnGetEncodeParametersHandler handler){
		// Non-test mode skips the "preparing" event and the speed test.
		if( !isTestMode ){
			// 开始直播
			startLive(roomID, isTry);
			return;
		}

		// 开始网络速度检测
		sendLiveEvent("preparing", null);
		
		// The two callbacks divide the work by handler. Without a handler, the generator's own
		// parameters are used, and null becomes an "error" event. With a handler, only the
		// performance result counts, and the handler builds the parameters. If the probe request
		// fails, the handler receives -1 and -1.
		getEncodeParametersByTesting(roomID, new IEncodeParametersResultCallback(){
			@Override
			public void onEncodeParameters(EncodeParameters parameters) {
				if(handler != null)
					return;

				if( parameters == null ){
					sendLiveEvent("error", "未能自动生成编码参数");
				} else { 
					sendLiveEvent("checkperfcomplete", parameters);
					startLive(roomID, isTry, parameters);
				}
			}
		}, new IPerformenceResultCallback(){

			@Override
			public void onPerformenceResult(long networkBytesPerSec, long pixelPerMs) {
				if(handler == null)
					return;
				
				EncodeParameters encodeParameters = handler.getEncodeParametersBySpeed(networkBytesPerSec, pixelPerMs);
				startLive(roomID, isTry, encodeParameters);
			}
			
		});
	}
	
	/**
	 * Copies the eight encode fields into the current live parameters; parameters must not be
	 * null. unprepare then prepare restarts the camera so the new values take effect, then "ready"
	 * is sent before the watermark and license path.
	 */
	public void startLive(final long roomID, final boolean isTry, EncodeParameters parameters) {
		LiveParameters liveParameters = getLiveParameters();

		liveParameters.video_bitrate = parameters.video_bitrate;
		liveParameters.video_format = parameters.video_format;
		liveParameters.video_fps = parameters.video_fps;
		liveParameters.video_resolution = parameters.video_resolution;
		liveParameters.video_resolution_1 = parameters.video_resolution_1;
		liveParameters.audio_bitrate = parameters.audio_bitrate;
		liveParameters.audio_samplerate = parameters.audio_samplerate;
		liveParameters.audio_channel = parameters.audio_channel;

		this.setLiveParameters(liveParameters);
		
		// 重新准备以使新参数生效
		this.unprepare();
		this.prepare();
		
		this.sendLiveEvent("ready", null);
		
		// 开始真正直播
		startLive(roomID, isTry);
	}
	
	public void startLive(final long roomID, final boolean isTry) {
		
		// In compatibility mode the watermark check is skipped. Otherwise Downloading only reports
		// progress, and each of the four finishing states sends the completed event and starts the
		// live, so a failed or canceled download does not block it.
		if( COMPAT_OLD_VERSION ){
			startLive_do(roomID, isTry);
		} else {
			new ServerWatermarkHelper(apiService, context).checkAndUpdate(roomID, false, new ServerWatermarkHelper.CheckAndUpdateWatermarkCallback(){
				@Override
				public void onCallback(Status status, CheckWatermarkResponse response) {
					switch(status){
					case Downloading:
						sendLiveEvent("downloading_watermark", null);
						break;
					case Canceled:
					case UpdateFailed:
					case UpdateCompleted:
					case IsUpdated:
						sendLiveEvent("downloading_watermark_completed", null);
						startLive_do(roomID, isTry);
						break;
					}
				}
			});
		}

	}

	
	public void startLive_do(final long roomID, final boolean isTry) {
		
		// 检查授权
		new License().checkLicenseExpired(true, null);
		// An expired license is tested before an invalid one. Either result sends its event and
		// returns without calling the server.
		if( License.expired() ){
			sendLiveEvent("licenseexpired", null);
			return;
		} else if( !License.valid() ){
			sendLiveEvent("licenseinvalid", null);
			return;
		}
		
		// 设置直播房间
		currentRoomID = roomID;
		// Re-enabled so errors during this attempt reach the listener.
		sendErrorEvent = true;
		
		// 创建请求对象
		final StartLiveRequest request = new StartLiveRequest();
		final LiveParameters liveParameters = CameraLive.sharedInstance().getLiveParameters();
		// Camera index 0 uses video_resolution; any other index uses video_resolution_1.
		final EncodeParameters.Size videoSize = liveParameters.camera_index == 0 ? liveParameters.video_resolution 
				: liveParameters.video_resolution_1;
		
		request.setDeviceCode(Util.Installation.id(context));
		request.setRoomID(currentRoomID);
		// The speed test below sends 2.
		request.setTryFlag(isTry? Const.TryFlag.Try.ordinal() : Const.TryFlag.Public.ordinal());
		request.setVideoBitrate(""+liveParameters.video_bitrate);
		request.setVideoDimension(videoSize.toString());
		// A "-" prefix marks hardware encoding; for example, format F with hardware encoding on is
		// sent as "-F".
		request.setVideoFormat(""+ (liveParameters.video_hardware_encode?"-":"") + liveParameters.video_format+"");
		request.setVideoFPS(""+liveParameters.video_fps);
		request.setAudioBitrate(""+liveParameters.audio_bitrate);
		request.setAudioChannelCount(""+liveParameters.audio_channel);
		request.setAudioFormat("s16");
		request.setAudioSampleRate(""+liveParameters.audio_samplerate);

		// Sent before the asynchronous request, so the listener sees "askstart" before any result
		// event.
		sendLiveEvent("askstart", null);

		// 发起调用，向业务服务器请求开始直播
		startLive(request, new ServerAPICallback<StartLiveResponse>() {
			@Override
			public void complete(StartLiveResponse data, CallbackStatus status, String msg) {
				// "recordid" is sent only for a positive record ID, while "liveid" is always sent.
				// live_address then becomes the RTMP address from the server.
				if( (data!= null && data.getResult() == Const.ServiceResult.Succed.ordinal()) ) {
					
					if(data.getRecordID()!=null && data.getRecordID()>0)
						sendLiveEvent("recordid", data.getRecordID());
					sendLiveEvent("liveid", data.getLiveID());
					
					// 设置直播ID
					SLiveController.this.currentLiveID = data.getLiveID();
					
					// 开始直播
					liveParameters.live_id = "";
					liveParameters.live_address = data.getRtmpAddress();

					// get watermark
					if(!COMPAT_OLD_VERSION){
						ServerWatermarkHelper watermarkHelper = new ServerWatermarkHelper(apiService, context);
						List<AppWatermark> receivedWatermarks = watermarkHelper.getWatermarks(apiService.getUserCode(), SLiveController.this.currentRoomID);
						// The list replaces liveParameters.watermarks only when it is non-empty;
						// null or empty keeps the existing list. Each AppWatermark is copied into
						// a Watermark field by field.
						if( receivedWatermarks != null && receivedWatermarks.size()>0 ){
							liveParameters.watermarks = new ArrayList<LiveParameters.Watermark>();
							
							for(AppWatermark am : receivedWatermarks ){
								Watermark wm = new Watermark();
								wm.type = am.getType();
								wm.xcoordinate = am.getXcoordinate();
								wm.ycoordinate = am.getYcoordinate();
								wm.width = am.getWidth();
								wm.height = am.getHeight();
								wm.id = am.id;
								wm.position = am.getPosition();
								wm.status = am.getStatus();
								wm.content = am.getContent(); 
								liveParameters.watermarks.add(wm); 
							}
							
						}

					}

					// 启动直播
					CameraLive.sharedInstance().setLiveParameters(liveParameters);
					// The parameters are applied before starting, so CameraLive starts with the
					// server address and the watermarks.
					CameraLive.sharedInstance().startLive();

				} else {
					
					// With a server result, the server's message is used unless the code is one of
					// four known ones, which get fixed text. Without data, only a "Connection
					// timed out" message gets its own text; "refused" and everything else share
					// the connection text. In both cases, further errors are then suppressed.
					if( data != null ){
						String errMsg = data.getResultMsg();
						if( data.getResult() == Const.ServiceResult.NoLogin.ordinal() )
							errMsg = "请先登录";
						if( data.getResult() == Const.ServiceResult.PricePackageTimeout.ordinal() )
							errMsg = "套餐已用完";
						if( data.getResult() == Const.ServiceResult.LoginOffline.ordinal() )
							errMsg = "已下线，请重新登录";			
						if( data.getResult() == Const.ServiceResult.Busy.ordinal() )
							errMsg = "服务器忙，请稍后重试";			
						
						sendLiveEvent("error", errMsg);
						sendErrorEvent = false;
					} else {
						String errMsg;
						if( msg!=null && msg.indexOf("refused") >=0 ){
							errMsg = "无法连接服务器，请检查网络";						
						} else if( msg!=null && msg.contains("Connection timed out") ){
							errMsg = "连接服务器超时，请检查网络";						
						} else {
							errMsg = "无法连接服务器，请检查网络";						
						}
						sendLiveEvent("error", errMsg);
						sendErrorEvent = false;
					}
				}
			}
		});
	}

	/**
	 * 结束直播
	 */
	public void stopLive(){
		// Errors are suppressed first, so failures during teardown are not reported. endLive is
		// tried up to three times in total, each time with the saved ID.
		sendLiveEvent("askstop", null);
		sendErrorEvent = false;
		final Long liveID = currentLiveID;
		endLive(liveID, new ServerAPICallback<EndLiveResponse>() {
			@Override
			public void complete(EndLiveResponse data, CallbackStatus status, String msg) {
				// 结束失败时重试
				if( data!= null && data.getResult() == Const.ServiceResult.Succed.ordinal() ) {
				} else {
					endLive(liveID, new ServerAPICallback<EndLiveResponse>() {
						@Override
						public void complete(EndLiveResponse data, CallbackStatus status, String msg) {

							if( data!= null && data.getResult() == Const.ServiceResult.Succed.ordinal() ) {
							} else {
								endLive(liveID, null);
							}
						}
					});
				}
			}
		});
		// endLive and its retries take the live ID kept above, so clearing it here still ends the
		// right live. Later sync ticks then complete with null data and do nothing.
		currentLiveID = null;
		// CameraLive stops right away, without waiting for the server to confirm the end.
		CameraLive.sharedInstance().stopLive();
	}
	
	/**
	 * 获取编码参数
	 * @param roomID 房间号
	 * @param callback 最终结果回调接口
	 */
	public void getEncodeParametersByTesting(long roomID, final IEncodeParametersResultCallback callback){
		// Same test without a performance callback.
		getEncodeParametersByTesting(roomID, callback, null);
	}

	/**
	 * 获取编码参数
	 * @param roomID  房间号
	 * @param callback 最终结果回调接口
	 * @param performanceCallback 性能测试结果回调接口
	 */
	public void getEncodeParametersByTesting(long roomID, final IEncodeParametersResultCallback callback, final IPerformenceResultCallback performanceCallback){

		// A probe start request: only the room ID and try flag 2 are set, and the other fields are
		// empty strings. On success, the returned RTMP address goes to LiveParametersGenerator,
		// which reports through both callbacks.
		final StartLiveRequest request = new StartLiveRequest();
		
		request.setRoomID(roomID);
		request.setTryFlag(2);
		request.setVideoBitrate("");
		request.setVideoDimension("");
		request.setVideoFormat("");
		request.setVideoFPS("");
		request.setAudioBitrate("");
		request.setAudioChannelCount("");
		request.setAudioFormat("");
		request.setAudioSampleRate("");
		
		apiService.invokeService(ServerAPI.Service.startLive.toString(), request, StartLiveResponse.class, new  ServerAPICallback<StartLiveResponse>() {
			Double network_KBps = null;
			Long performence_pixelPerMs = null;
			
			@Override
			public void complete(StartLiveResponse data, CallbackStatus status, String msg) {
				if(data!= null && data.getResult() == Const.ServiceResult.Succed.ordinal() )
				{
					LiveParametersGenerator generator = new LiveParametersGenerator();
					generator.getEncodeParametersByTesting(data.getRtmpAddress(), callback, performanceCallback);
					return;
				}

				// On failure, the performance callback gets -1 and -1 first, then the encode
				// callback gets null.
				if(performanceCallback != null){
					performanceCallback.onPerformenceResult(-1, -1);
				}
				if(callback != null)
					callback.onEncodeParameters(null);
			}

		});
	}
	
}
