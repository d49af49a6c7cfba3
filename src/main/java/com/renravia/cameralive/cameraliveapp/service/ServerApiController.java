/*
 * Wraps the app's server calls. Each public method builds a request model and passes it to the
 * inherited invokeService, together with a name from ServerAPI.Service, the response class and a
 * ServerAPICallback. Many methods wrap the caller's callback in their own. When a non-null
 * result's code equals the ordinal of Const.ServiceResult.Succed, the wrapper first writes data
 * into LocalCache and then forwards result and status to the caller, who may pass null.
 * sharedInstance lazily builds one controller from the server address saved in the LocalCache
 * settings. Login state is shared between the controller's userCode, userPasswd and validcode and
 * the copies in LocalCache. login(cb) only sends a request while LocalCache records the Login
 * state.
 */
package com.renravia.cameralive.cameraliveapp.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.renravia.cameralive.cameraliveapp.AppApplication;
import com.renravia.cameralive.cameraliveapp.model.server.CheckShareTextTemplateRequest;
import com.renravia.cameralive.cameraliveapp.model.server.CheckShareTextTemplateResponse;
import com.renravia.cameralive.cameraliveapp.model.server.PricePackageBuyRequest;
import com.renravia.cameralive.cameraliveapp.model.server.PricePackageBuyResponse;
import com.renravia.cameralive.cameraliveapp.model.server.PricePackageRequest;
import com.renravia.cameralive.cameraliveapp.model.server.PricePackageResponse;
import com.renravia.cameralive.cameraliveapp.model.server.RegisterRequest;
import com.renravia.cameralive.cameraliveapp.model.server.RegisterResponse;
import com.renravia.cameralive.cameraliveapp.model.server.RegisterValidateCodeRequest;
import com.renravia.cameralive.cameraliveapp.model.server.RegisterValidateCodeResponse;
import com.renravia.cameralive.cameraliveapp.model.server.TerminalVersionRequest;
import com.renravia.cameralive.cameraliveapp.model.server.TerminalVersionResponse;
import com.renravia.cameralive.cameraliveapp.model.server.ThirdPartyConnectRequest;
import com.renravia.cameralive.cameraliveapp.model.server.ThirdPartyConnectResponse;
import com.renravia.utility.Util;
import com.renravia.cameralive.service.IServerAPI;
import com.renravia.cameralive.service.ServerAPI;
import com.renravia.cameralive.service.ServerAPIService;
import com.renravia.cameralive.service.model.server.AgentInfoResponse;
import com.renravia.cameralive.service.model.server.DeleteLiveRequest;
import com.renravia.cameralive.service.model.server.DeleteLiveResponse;
import com.renravia.cameralive.service.model.server.EncoderResultResponse;
import com.renravia.cameralive.service.model.server.LiveRoomCreateRequest;
import com.renravia.cameralive.service.model.server.LiveRoomCreateResponse;
import com.renravia.cameralive.service.model.server.LiveRoomDeleteRequest;
import com.renravia.cameralive.service.model.server.LiveRoomDeleteResponse;
import com.renravia.cameralive.service.model.server.LiveRoomDiscussCreateRequest;
import com.renravia.cameralive.service.model.server.LiveRoomDiscussCreateResponse;
import com.renravia.cameralive.service.model.server.LiveRoomDiscussDeleteRequest;
import com.renravia.cameralive.service.model.server.LiveRoomDiscussListRequest;
import com.renravia.cameralive.service.model.server.LiveRoomDiscussListResponse;
import com.renravia.cameralive.service.model.server.LiveRoomEntity;
import com.renravia.cameralive.service.model.server.LiveRoomGetRequest;
import com.renravia.cameralive.service.model.server.LiveRoomGetResponse;
import com.renravia.cameralive.service.model.server.LiveRoomListRequest;
import com.renravia.cameralive.service.model.server.LiveRoomListResponse;
import com.renravia.cameralive.service.model.server.LiveRoomUpdateRequest;
import com.renravia.cameralive.service.model.server.LiveRoomUpdateResponse;
import com.renravia.cameralive.service.model.server.LoginRequest;
import com.renravia.cameralive.service.model.server.LoginResponse;
import com.renravia.cameralive.service.model.server.LogoutRequest;
import com.renravia.cameralive.service.model.server.LogoutResponse;
import com.renravia.cameralive.service.model.server.NoticeResponse;
import com.renravia.cameralive.service.model.server.PlayAddressRequest;
import com.renravia.cameralive.service.model.server.PlayAddressResponse;
import com.renravia.cameralive.service.model.server.RecordUpdateRequest;
import com.renravia.cameralive.service.model.server.RoomIDRequest;
import com.renravia.cameralive.service.model.server.RoomStatusRequest;
import com.renravia.cameralive.service.model.server.RoomStatusResponse;
import com.renravia.cameralive.service.model.server.StreamTransferRequest;
import com.renravia.cameralive.service.model.server.StreamTransferResponse;
import com.renravia.cameralive.service.model.server.TerminalUserInfoRequest;
import com.renravia.cameralive.service.model.server.TerminalUserInfoResponse;
import com.renravia.cameralive.service.model.server.base.Const;
import com.renravia.cameralive.service.model.server.base.RequestEntity;
import com.renravia.cameralive.service.model.server.base.ResponseEntity;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

/**
 * 服务端API控制器
 *
 */
public final class ServerApiController extends ServerAPIService {

	/**
	 * Lazily created instance returned by sharedInstance. It is null until the first call, and
	 * nothing in this class sets it back to null.
	 */
	static ServerApiController _this = null;

	/**
	 * Lock object for the creation of _this, so two concurrent first calls still build only one
	 * controller.
	 */
	static Object _synThis = new Object();

	/**
	 * 获取共享实例
	 * 
	 * @return 共享实例
	 */
	public static ServerApiController sharedInstance() {
		// The null check and the construction happen under the same lock, so two threads can never
		// both see null and each build a controller. The server address is read from the saved
		// settings only at this moment. A later change to the settings does not reach an instance
		// that already exists.
		synchronized (_synThis) {
			if (_this == null)
				_this = new ServerApiController(AppApplication.getContext(),
						new ServerAPI(new LocalCache(
								AppApplication.getContext()).getSettings().serverAddress));
		}
		// The returned value is assigned inside the lock and never cleared afterwards, so after
		// the first call every caller gets the same object.
		return _this;
	}
	
	/**
	 * Kept alongside the copy passed to the superclass so that getPlayPageUrl can call getApiUrl
	 * on it.
	 */
	IServerAPI api;

	/**
	 * Used to open LocalCache and to read the package version. The shared instance receives the
	 * application context from AppApplication.
	 */
	Context context;

	/**
	 * 创建实例
	 * 
	 * @param context
	 *            Context
	 */
	public ServerApiController(Context context, IServerAPI api) {
		// The API object goes to ServerAPIService first, because invokeService and sendNotify,
		// which every method here relies on, belong to that superclass.
		super(api);
		this.api = api;
		this.context = context;
		// Restores the credentials saved by an earlier login, register, third-party connect or
		// logout. This lets login(cb) log in again without user input. After a logout both values
		// are empty strings.
		LocalCache lc = new LocalCache(context);
		this.userCode = lc.getUserCode();
		this.userPasswd = lc.getUserPasswd();
	}

	/**
	 * 获取代理商信息
	 * 
	 * @param cb
	 *            回调
	 */
	public void agentInfo(
			final ServerAPICallback<AgentInfoResponse> cb) {
		// Sends an empty RequestEntity, since this service takes no parameters.
		invokeService(com.renravia.cameralive.service.ServerAPI.Service.agentInfo.toString(), new RequestEntity(),
				AgentInfoResponse.class,
				new ServerAPICallback<AgentInfoResponse>() {
					// The wrapper updates the cache before calling the caller. A caller that reads
					// LocalCache inside its own callback therefore already sees the new agent
					// info.
					@Override
					public void complete(AgentInfoResponse result,
							ServerAPICallback.CallbackStatus status,
							String msg) {
						// On failure or a null result the cache is left alone, so agent text
						// stored earlier remains available.
						if (result != null
								&& result.getResult() == Const.ServiceResult.Succed
										.ordinal()) {
							LocalCache lc = new LocalCache(context);
							// Stores the contact content as agent info and the protocol text as
							// the agent agreement, each overwriting the previous value.
							lc.setAgentInfo(result
									.getContactContent());
							lc.setAgentAgreement(result
									.getProtocal());
						}
						// The original msg is forwarded here, unlike the login and logout methods,
						// which pass null.
						if (cb != null)
							cb.complete(result, status, msg);
					}
				});
	}

	/**
	 * 读取公告记录
	 * 
	 * @param cb
	 *            回调
	 */
	public void notice(final ServerAPICallback<NoticeResponse> cb) {
		// Uses an empty RequestEntity, like agentInfo.
		invokeService(com.renravia.cameralive.service.ServerAPI.Service.notice.toString(), new RequestEntity(),
				NoticeResponse.class,
				new ServerAPICallback<NoticeResponse>() {
					@Override
					public void complete(NoticeResponse result,
							ServerAPICallback.CallbackStatus status, String msg) {
						// Only a successful result replaces the cached notice list. A failure
						// keeps the list stored earlier.
						if (result != null
								&& result.getResult() == Const.ServiceResult.Succed
										.ordinal())
							new LocalCache(context)
									.setNoticeList(result.getNoticeList());
						if (cb != null)
							cb.complete(result, status, msg);
					}
				});
	}

	/**
	 * 获取转码服务器
	 * 
	 * @param callback
	 *            接口回调
	 */
	public void getStreamTransfer(
			ServerAPICallback<StreamTransferResponse> callback) {
		// The caller's callback goes straight to invokeService. No cache is touched and no wrapper
		// adds behaviour.
		invokeService(com.renravia.cameralive.service.ServerAPI.Service.getStreamTransfers.toString(),
				new StreamTransferRequest(), StreamTransferResponse.class,
				callback);
	}

	/**
	 * 第三方授权用户登录服务
	 * 
	 * @param code
	 *            Authorization Temporary Code
	 * @param cb
	 *            接口回调
	 */
	public void thirdPartyConnect(String code, String inviteCode,
			int userType, final ServerAPICallback<ThirdPartyConnectResponse> cb) {
		// Carries the temporary authorization code, an invite code and the user type to the
		// third-party connect service.
		ThirdPartyConnectRequest req = new ThirdPartyConnectRequest();
		req.setCode(code);
		req.setInviteCode(inviteCode);
		req.setUserType(userType);
		invokeService(
				ServerAPI.Service.thirdPartyConnect.toString(),
				req,
				ThirdPartyConnectResponse.class,
				new ServerAPICallback<ThirdPartyConnectResponse>() {
					@Override
					public void complete(ThirdPartyConnectResponse result,
							ServerAPICallback.CallbackStatus status, String msg) {
						// On success the server issues a user code and password for the linked
						// account. These are stored in the fields and in LocalCache before the
						// login is started, so later re-logins can use them.
						if (result != null
								&& result.getResult() == Const.ServiceResult.Succed
										.ordinal()) {
							userCode = result.getUserCode();
							userPasswd = result.getPasswd();
							LocalCache lc = new LocalCache(context);
							lc.setUserCode(userCode);
							lc.setUserPasswd(userPasswd);
							// The login runs with a null callback, so its outcome never reaches
							// cb. The login's own callback later sets Login or NoLogin in
							// LocalCache depending on the result. The next line writes Login right
							// after the login is started.
							login(userCode, userPasswd, null);
							lc.setLoginState(com.renravia.cameralive.cameraliveapp.model.Const.LoginState.Login.ordinal());
						}
						// The caller gets the connect result, not the login result, and msg is
						// replaced by null.
						if (cb != null)
							cb.complete(result, status, null);
					}
				});
	}

	/**
	 * 使用已保存的账号重新登录
	 */
	@Override
	public void login(final ServerAPICallback<LoginResponse> cb) {
		// Re-login with the credentials held in userCode and userPasswd, which come from the
		// constructor or a previous successful call.
		final LocalCache lc = new LocalCache(context);
		// Without a saved Login state no request is sent. The callback receives LoginFailed with a
		// null result immediately. For example, after logout has stored NoLogin, this path is
		// taken.
		if (lc.getLoginState() == null
				|| lc.getLoginState() != com.renravia.cameralive.cameraliveapp.model.Const.LoginState.Login.ordinal()) {
			if (cb != null)
				cb.complete(null, ServerAPICallback.CallbackStatus.LoginFailed, null);
			return;
		}
		LoginRequest request = new LoginRequest();
		request.setUserCode(userCode);
		request.setUserPasswd(userPasswd);
		// The app's versionCode is sent as decimal text. If the package lookup throws
		// NameNotFoundException, the version is left unset and the login is still sent.
		try {
			request.setAppVersion(Integer.toString(context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Produces text such as "android 28" when the device runs SDK level 28.
		request.setOs("android " + android.os.Build.VERSION.SDK_INT);
		// The mobile ID comes from the device token saved in LocalCache.
		request.setMobileID(lc.getDeviceToken());
		// Hardware ID, IMSI, MAC and validcode are sent as empty strings and the network type as
		// 0. No device identifiers other than the installation ID and device token are collected.
		request.setHardwareID("");
		// Util.Installation.id supplies the device code for this install.
		request.setDeviceCode(Util.Installation.id(context));
		request.setImsi("");
		request.setMac("");
		request.setNetType(0);
		request.setValidcode("");

		// Calls invokeService without super, unlike most methods here. Because the class is final,
		// both forms reach the inherited method.
		invokeService(ServerAPI.Service.login.toString(), request,
				LoginResponse.class,
				new ServerAPICallback<LoginResponse>() {
					@Override
					public void complete(LoginResponse result,
							ServerAPICallback.CallbackStatus status, String msg) {
						// On success the server's validcode is stored. sysVersion is used as an
						// index into LoginResponse.SysVersion.values(), so 1 selects the second
						// constant. A value outside the enum's range throws
						// ArrayIndexOutOfBoundsException.
						if (result != null
								&& result.getResult() == Const.ServiceResult.Succed
										.ordinal()) {
							validcode = result.getValidcode();
							lc.setSysVersion(LoginResponse.SysVersion
									.values()[result.getSysVersion()]);
							// When agentNameDisplay is 0, the response's agent name is replaced
							// with an empty string before caching, so the cache holds "" rather
							// than the name.
							if (result.getAgentNameDisplay() == 0)
								result.setAgentName("");
							lc.setAgentName(result
									.getAgentName());
							// Passes true here, while the explicit-credential login passes false,
							// so listeners of the login notification can tell the two paths apart.
							sendNotify(ServerAPI.Service.login.toString(), true);
						} else if (result != null
								&& result.getResult() == Const.ServiceResult.DataNotFound
										.ordinal()) {
							// DataNotFound clears the in-memory credentials and validcode and
							// marks the state NoLogin, so later login(cb) calls stop at the guard
							// above. The user code and password stored in LocalCache are not
							// cleared. Any other failure changes nothing, so a later call retries.
							userCode = "";
							userPasswd = "";
							validcode = "";
							lc.setLoginState(com.renravia.cameralive.cameraliveapp.model.Const.LoginState.NoLogin
									.ordinal());
						}
						if (cb != null)
							cb.complete(result, status, null);
					}
				});
	}

	/**
	 * 用户登录服务
	 * 
	 * @param userCode
	 *            会员号
	 * @param userPasswd
	 *            密码
	 * @param cb
	 *            回调
	 */
	public void login(final String userCode, final String userPasswd,
			final ServerAPICallback<LoginResponse> cb) {
		// Unlike login(cb), this version sends the arguments instead of the fields and has no
		// login-state guard. The fields are replaced only after the server accepts the
		// credentials.
		final LocalCache lc = new LocalCache(this.context);
		LoginRequest request = new LoginRequest();
		request.setUserCode(userCode);
		request.setUserPasswd(userPasswd);
		try {
			request.setAppVersion(Integer.toString(context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		request.setOs("android " + android.os.Build.VERSION.SDK_INT);
		request.setMobileID(lc.getDeviceToken());
		request.setHardwareID("");
		request.setDeviceCode(Util.Installation.id(context));
		request.setImsi("");
		request.setMac("");
		request.setNetType(0);
		request.setValidcode("");

		super.invokeService(ServerAPI.Service.login.toString(), request,
				LoginResponse.class,
				new ServerAPICallback<LoginResponse>() {
					@Override
					public void complete(LoginResponse result,
							ServerAPICallback.CallbackStatus status, String msg) {
						// Every result other than success, including a null result, sets NoLogin,
						// whereas login(cb) clears state only on DataNotFound.
						if (result != null
								&& result.getResult() == Const.ServiceResult.Succed
										.ordinal()) {
							validcode = result.getValidcode();
							// The parameters shadow the fields of the same name, so the qualified
							// form is needed to store them on the controller.
							ServerApiController.this.userCode = userCode;
							ServerApiController.this.userPasswd = userPasswd;
							lc.setUserCode(userCode);
							lc.setUserPasswd(userPasswd);
							// Login state is written before sysVersion and agent name, so the
							// state is already Login if the enum lookup below throws.
							lc.setLoginState(com.renravia.cameralive.cameraliveapp.model.Const.LoginState.Login.ordinal());
							lc.setSysVersion(LoginResponse.SysVersion
									.values()[result.getSysVersion()]);
							if (result.getAgentNameDisplay() == 0)
								result.setAgentName("");
							lc.setAgentName(result
									.getAgentName());
							sendNotify(ServerAPI.Service.login.toString(),
									false);
						} else
							lc.setLoginState(com.renravia.cameralive.cameraliveapp.model.Const.LoginState.NoLogin.ordinal());
						if (cb != null)
							cb.complete(result, status, null);
					}
				});
	}

	/**
	 * 用户登出服务
	 * 
	 * @param cb
	 *            回调
	 */
	public void logout(final ServerAPICallback<LogoutResponse> cb) {
		// Local logout does not depend on the server: the wrapper clears everything whatever
		// result or status arrives.
		super.invokeService(ServerAPI.Service.logout.toString(),
				new LogoutRequest(), LogoutResponse.class,
				new ServerAPICallback<LogoutResponse>() {
					@Override
					public void complete(LogoutResponse result,
							ServerAPICallback.CallbackStatus status, String msg) {
						// Clearing also happens when the request failed or the result is null. The
						// device therefore always ends up logged out, and the next login(cb) stops
						// at its guard.
						validcode = "";
						userCode = "";
						userPasswd = "";

						LocalCache lc = new LocalCache(context);
						lc.setUserCode("");
						lc.setUserPasswd("");
						lc.setLoginState(com.renravia.cameralive.cameraliveapp.model.Const.LoginState.NoLogin.ordinal());
						if (cb != null)
							cb.complete(result, status, null);
					}
				});
	}

	/**
	 * 获取会员信息
	 * 
	 * @param cb
	 *            回调
	 */
	public void getUserInfo(final ServerAPICallback<TerminalUserInfoResponse> cb) {
		// On success the whole response object is handed to LocalCache as the user info.
		super.invokeService(ServerAPI.Service.getTerminalUserInfo.toString(),
				new TerminalUserInfoRequest(), TerminalUserInfoResponse.class,
				new ServerAPICallback<TerminalUserInfoResponse>() {
					@Override
					public void complete(TerminalUserInfoResponse result,
							ServerAPICallback.CallbackStatus status, String msg) {
						if (result != null
								&& result.getResult() == Const.ServiceResult.Succed
										.ordinal())
							new LocalCache(context).setUserInfo(result);
						if (cb != null)
							cb.complete(result, status, null);
					}
				});
	}

	/**
	 * 获取app版本信息
	 * 
	 * @param cb
	 *            回调
	 */
	public void getTerminalVersion(final ServerAPICallback<TerminalVersionResponse> cb) {
		// The version check always asks with OS type 0. The wrapper forwards the result unchanged,
		// except that msg becomes null.
		TerminalVersionRequest request = new TerminalVersionRequest();
		request.setOsType(0);
		super.invokeService(ServerAPI.Service.checkVersion.toString(),
				request, TerminalVersionResponse.class,
				new ServerAPICallback<TerminalVersionResponse>() {
					@Override
					public void complete(TerminalVersionResponse result,
							ServerAPICallback.CallbackStatus status, String msg) {
						if (cb != null)
							cb.complete(result, status, null);
					}
				});
	}

	// ---------- 注册服务

	/**
	 * 获取注册验证码
	 * 
	 * @param request
	 *            请求
	 * @param cb
	 *            回调
	 */
	public void registerValidateCode(
			final RegisterValidateCodeRequest request,
			final ServerAPICallback<RegisterValidateCodeResponse> cb) {
		// The caller builds the request. Result and status are forwarded with msg set to null, and
		// nothing is cached.
		super.invokeService(ServerAPI.Service.registerValidateCode.toString(),
				request, RegisterValidateCodeResponse.class,
				new ServerAPICallback<RegisterValidateCodeResponse>() {
					@Override
					public void complete(RegisterValidateCodeResponse result,
							ServerAPICallback.CallbackStatus status, String msg) {
						if (cb != null)
							cb.complete(result, status, null);
					}
				});
	}

	// ---------- 注册服务
	/**
	 * 注册服务
	 * 
	 * @param request
	 *            请求
	 * @param cb
	 *            回调
	 */
	public void register(final RegisterRequest request,
			final ServerAPICallback<RegisterResponse> cb) {
		// The wrapper uses the request object captured from the outer call, so the user code and
		// password come from what was submitted, not from the response.
		super.invokeService(ServerAPI.Service.register.toString(), request,
				RegisterResponse.class,
				new ServerAPICallback<RegisterResponse>() {
					@Override
					public void complete(RegisterResponse result,
							ServerAPICallback.CallbackStatus status, String msg) {
						if (result != null
								&& result.getResult() == Const.ServiceResult.Succed
										.ordinal()) {
							// These assignments and the login call mirror thirdPartyConnect: store
							// the credentials, start a login with a null callback, then set the
							// Login state.
							userCode = request.getUserCode();
							userPasswd = request.getPasswd();
							LocalCache lc = new LocalCache(context);
							lc.setUserCode(userCode);
							lc.setUserPasswd(userPasswd);
							login(userCode, userPasswd, null);
							lc.setLoginState(com.renravia.cameralive.cameraliveapp.model.Const.LoginState.Login.ordinal());
						}
						if (cb != null)
							cb.complete(result, status, null);
					}
				});
	}

	/**
	 * 获取验证码
	 * 
	 * @param cb
	 *            回调
	 */
	public void getCapcha(final ServerAPICallback<Bitmap> cb) {
		// Fetches the image through the raw invoke of apiExcutor instead of invokeService, because
		// the reply is image bytes, not a JSON entity. The work sits in the run method of an
		// ApiTask.
		new ApiTask() {
			@Override
			public void run() {
				Bitmap b = null;
				try {
					byte[] buf = apiExcutor.invoke(ServerAPI.Service.capcha.toString());
					// BitmapFactory.decodeByteArray returns null for bytes that are not a
					// decodable image.
					b = BitmapFactory.decodeByteArray(buf, 0, buf.length);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The status is Success even when an exception was caught or decoding failed.
				// Callers must check the bitmap for null rather than rely on the status.
				if (cb != null)
					cb.complete(b, ServerAPICallback.CallbackStatus.Success, null);
			}
		};
	}

	// ---------- 视频服务
	/**
	 * 获取视频地址服务
	 * 
	 * @param roomID
	 *            房间ID
	 * @param liveID
	 *            直播ID
	 * @param playType
	 *            播放类型
	 * @param callback
	 *            接口回调
	 */
	public void playAddress(long roomID,
			long liveID, int playType,
			ServerAPICallback<PlayAddressResponse> callback) {
		// Room ID, live ID and play type are copied into the request, and the caller's callback
		// gets the play address response directly.
		PlayAddressRequest req = new PlayAddressRequest();
		req.setLiveID(liveID);
		req.setRoomID(roomID);
		req.setPlayType(playType);
		invokeService(ServerAPI.Service.playAddress.toString(), req,
				PlayAddressResponse.class, callback);
	}

	/**
	 * 开始编码
	 * 
	 * @param roomID
	 *            房间ID
	 * @param callback
	 *            接口回调
	 */
	public void startEncoder(long roomID,
			ServerAPICallback<EncoderResultResponse> callback) {
		// Both encoder calls send only the room ID and share EncoderResultResponse. They differ
		// only in the service name.
		RoomIDRequest req = new RoomIDRequest();
		req.setRoomID(roomID);
		invokeService(com.renravia.cameralive.service.ServerAPI.Service.startEncoder.toString(), req,
				EncoderResultResponse.class, callback);
	}

	/**
	 * 停止编码
	 * 
	 * @param roomID
	 *            房间ID
	 * @param callback
	 *            接口回调
	 */
	public void stopEncoder(long roomID,
			ServerAPICallback<EncoderResultResponse> callback) {
		// Same request shape as startEncoder, sent to the stop service.
		RoomIDRequest req = new RoomIDRequest();
		req.setRoomID(roomID);
		invokeService(com.renravia.cameralive.service.ServerAPI.Service.stopEncoder.toString(), req,
				EncoderResultResponse.class, callback);
	}

	// ---------- 直播房间服务
	/**
	 * 创建直播间
	 * 
	 * @param request
	 *            请求
	 * @param cb
	 *            回调
	 */
	public void createLiveRoom(final LiveRoomCreateRequest request,
			final ServerAPICallback<LiveRoomCreateResponse> cb) {
		// On success the new room is added to the cached room list without a fresh list request.
		super.invokeService(ServerAPI.Service.createLiveRoom.toString(),
				request, LiveRoomCreateResponse.class,
				new ServerAPICallback<LiveRoomCreateResponse>() {
					@Override
					public void complete(LiveRoomCreateResponse result,
							ServerAPICallback.CallbackStatus status, String msg) {
						if (result != null
								&& result.getResult() == Const.ServiceResult.Succed
										.ordinal()) {
							// The room ID comes from the response, because the server assigns it.
							// Title, description, public flag and record flag are copied from the
							// request that was sent.
							LiveRoomEntity r = new LiveRoomEntity();
							r.roomID = result.getRoomID();
							r.roomTitle = request.getRoomTitle();
							r.roomDescription = request.getRoomDescription();
							r.setIsPublic(request
									.getIsPublic());
							r.setIsRecord(request
									.getIsRecord());
							new LocalCache(context)
									.updateMyRoomListItem(r);
						}
						if (cb != null)
							cb.complete(result, status, msg);
					}
				});
	}

	// ---------- 直播房间服务
	/**
	 * 更新直播间
	 * 
	 * @param request
	 *            请求
	 * @param cb
	 *            回调
	 */
	public void updateLiveRoom(final LiveRoomUpdateRequest request,
			final ServerAPICallback<LiveRoomUpdateResponse> cb) {
		// Keeps the cached room list in step with a successful update in the same way
		// createLiveRoom does.
		super.invokeService(ServerAPI.Service.updateLiveRoom.toString(),
				request, LiveRoomUpdateResponse.class,
				new ServerAPICallback<LiveRoomUpdateResponse>() {
					@Override
					public void complete(LiveRoomUpdateResponse result,
							ServerAPICallback.CallbackStatus status, String msg) {
						if (result != null
								&& result.getResult() == Const.ServiceResult.Succed
										.ordinal()) {
							LiveRoomEntity r = new LiveRoomEntity();
							// Here the ID comes from the request, since the room already exists.
							// The entity is rebuilt from the request fields and passed to
							// updateMyRoomListItem.
							r.roomID = request.getRoomID();
							r.roomTitle = request.getRoomTitle();
							r.roomDescription = request.getRoomDescription();
							r.setIsPublic(request
									.getIsPublic());
							r.setIsRecord(request
									.getIsRecord());
							new LocalCache(context)
									.updateMyRoomListItem(r);
						}
						if (cb != null)
							cb.complete(result, status, msg);
					}
				});
	}

	// ---------- 直播房间服务
	/**
	 * 删除直播间
	 * 
	 * @param roomID
	 *            房间ID
	 * @param cb
	 *            回调
	 */
	public void deleteLiveRoom(long roomID,
			final ServerAPICallback<LiveRoomDeleteResponse> cb) {
		// Only the room ID is sent.
		LiveRoomDeleteRequest request = new LiveRoomDeleteRequest();
		request.setRoomID(roomID);
		super.invokeService(ServerAPI.Service.deleteLiveRoom.toString(),
				request, LiveRoomDeleteResponse.class,
				new ServerAPICallback<LiveRoomDeleteResponse>() {
					@Override
					public void complete(LiveRoomDeleteResponse result,
							ServerAPICallback.CallbackStatus status, String msg) {
						if (result != null
								&& result.getResult() == Const.ServiceResult.Succed
										.ordinal()) {
							// The cache entry removed is the one whose ID the server returns in
							// the response, not the roomID argument.
							new LocalCache(context)
									.deleteMyRoomListItem(result.getRoomID());
						}
						if (cb != null)
							cb.complete(result, status, msg);
					}
				});
	}

	/**
	 * 读取房间详细信息
	 * 
	 * @param roomID
	 *            房间ID
	 * @param callback
	 *            接口回调
	 */
	public void getLiveRoom(long roomID,
			ServerAPICallback<LiveRoomGetResponse> callback) {
		// Plain pass-through: the room detail response goes to the caller's callback without
		// caching.
		LiveRoomGetRequest req = new LiveRoomGetRequest();
		req.setRoomID(roomID);
		invokeService(ServerAPI.Service.getLiveRoom.toString(), req,
				LiveRoomGetResponse.class, callback);
	}

	// ---------- 直播房间服务
	/**
	 * 读取直播间列表
	 * 
	 * @param pageNum
	 *            页码
	 * @param pageSize
	 *            每页条数
	 * @param cb
	 *            回调
	 */
	public void listLiveRoom(int pageNum, int pageSize,
			final ServerAPICallback<LiveRoomListResponse> cb) {
		LiveRoomListRequest request = new LiveRoomListRequest();
		request.setPagenum(pageNum);
		request.setPagesize(pageSize);
		// The list type is always 1.
		request.setType(1);
		super.invokeService(ServerAPI.Service.listLiveRoom.toString(),
				request, LiveRoomListResponse.class,
				new ServerAPICallback<LiveRoomListResponse>() {
					@Override
					public void complete(LiveRoomListResponse result,
							ServerAPICallback.CallbackStatus status, String msg) {
						// The cached room list is replaced by the rooms of whichever page was
						// fetched last. For example, requesting page 2 leaves only page 2's rooms
						// in the cache.
						if (result != null
								&& result.getResult() == Const.ServiceResult.Succed
										.ordinal())
							new LocalCache(context).setMyRoomList(result
									.getLiveRooms());
						if (cb != null)
							cb.complete(result, status, msg);
					}
				});
	}

	/**
	 * 获取共享信息
	 * 
	 * @param cb
	 *            回调
	 */
	public void getShareTextTemplage(
			final ServerAPICallback<CheckShareTextTemplateResponse> cb) {
		// withContent is set to true, so the template content is requested along with the check.
		CheckShareTextTemplateRequest request = new CheckShareTextTemplateRequest();
		request.setWithContent(true);
		super.invokeService(ServerAPI.Service.checkShareTextTemplate.toString(),
				request, CheckShareTextTemplateResponse.class,
				new ServerAPICallback<CheckShareTextTemplateResponse>() {
					@Override
					public void complete(CheckShareTextTemplateResponse result,
							ServerAPICallback.CallbackStatus status, String msg) {
						// On success the returned share text template overwrites the cached one.
						if (result != null
								&& result.getResult() == Const.ServiceResult.Succed
										.ordinal())
							new LocalCache(context)
									.setShareTextTemplate(result
											.getShareTextTemplate());
						if (cb != null)
							cb.complete(result, status, msg);
					}
				});
	}

	// ---------- 回放服务
	/**
	 * 删除回放
	 * 
	 * @param liveID
	 *            直播ID
	 * @param cb
	 *            回调
	 */
	public void deleteLive(long liveID, 
			final ServerAPICallback<DeleteLiveResponse> cb) {
		// Only the live ID is sent. Success changes no local state.
		DeleteLiveRequest request = new DeleteLiveRequest();
		request.setLiveID(liveID);
		super.invokeService(ServerAPI.Service.deleteLive.toString(),
				request, DeleteLiveResponse.class,
				new ServerAPICallback<DeleteLiveResponse>() {
					@Override
					public void complete(DeleteLiveResponse result,
							ServerAPICallback.CallbackStatus status, String msg) {
						if (result != null
								&& result.getResult() == Const.ServiceResult.Succed
										.ordinal()) {
						}
						if (cb != null)
							cb.complete(result, status, msg);
					}
				});
	}

	// ---------- 讨论区服务
	/**
	 * 创建讨论区
	 * 
	 * @param roomID
	 *            房间ID
	 * @param discussContent
	 *            讨论内容
	 * @param discussLevel
	 *            讨论级别
	 * @param cb
	 *            回调
	 */
	public void createLiveRoomDiscuss(long roomID,
			String discussContent, Integer discussLevel,
			final ServerAPICallback<LiveRoomDiscussCreateResponse> cb) {
		LiveRoomDiscussCreateRequest request = new LiveRoomDiscussCreateRequest();
		request.setRoomID(roomID);
		request.setDiscussContent(discussContent);
		// A null discussion level is sent as 0.
		request.setDiscussLevel(discussLevel == null ? 0 : discussLevel);
		super.invokeService(ServerAPI.Service.createLiveRoomDiscuss.toString(),
				request, LiveRoomDiscussCreateResponse.class,
				new ServerAPICallback<LiveRoomDiscussCreateResponse>() {
					@Override
					public void complete(LiveRoomDiscussCreateResponse result,
							ServerAPICallback.CallbackStatus status, String msg) {
						if (result != null
								&& result.getResult() == Const.ServiceResult.Succed
										.ordinal()) {
						}
						if (cb != null)
							cb.complete(result, status, msg);
					}
				});
	}

	/**
	 * 读取讨论区列表
	 * 
	 * @param roomID
	 *            房间ID
	 * @param pageNum
	 *            页码
	 * @param pageSize
	 *            每页条数
	 * @param cb
	 *            回调
	 */
	public void listLiveRoomDiscuss(long roomID,
			int pageNum, int pageSize,
			final ServerAPICallback<LiveRoomDiscussListResponse> cb) {
		// Room ID, page number and page size go to the server. The wrapper forwards the result
		// without caching.
		LiveRoomDiscussListRequest request = new LiveRoomDiscussListRequest();
		request.setRoomID(roomID);
		request.setPagenum(pageNum);
		request.setPagesize(pageSize);
		super.invokeService(ServerAPI.Service.listLiveRoomDiscuss.toString(),
				request, LiveRoomDiscussListResponse.class,
				new ServerAPICallback<LiveRoomDiscussListResponse>() {
					@Override
					public void complete(LiveRoomDiscussListResponse result,
							ServerAPICallback.CallbackStatus status, String msg) {
						if (result != null
								&& result.getResult() == Const.ServiceResult.Succed
										.ordinal()) {
						}
						if (cb != null)
							cb.complete(result, status, msg);
					}
				});
	}

	/**
	 * 删除讨论
	 * 
	 * @param discussID
	 *            讨论ID
	 * @param callback
	 *            回调
	 */
	public void deleteLiveRoomDiscuss(long discussID,
			ServerAPICallback<ResponseEntity> callback) {
		// The generic ResponseEntity is enough here, since only the result code is read from a
		// delete.
		LiveRoomDiscussDeleteRequest req = new LiveRoomDiscussDeleteRequest();
		req.setDiscussID(discussID);
		invokeService(ServerAPI.Service.deleteLiveRoomDiscuss.toString(), req,
				ResponseEntity.class, callback);
	}

	// ---------- 回放服务
	/**
	 * 更新回放
	 * 
	 * @param recordID
	 *            回放ID
	 * @param recordName
	 *            回放名称
	 * @param sort
	 *            排序
	 * @param callback
	 *            回调
	 */
	public void updateRecord(long recordID,
			String recordName, int sort,
			ServerAPICallback<ResponseEntity> callback) {
		// Sends ID, name and sort to updateRecord.
		RecordUpdateRequest req = new RecordUpdateRequest();
		req.setRecordID(recordID);
		req.setRecordName(recordName);
		req.setSort(sort);
		invokeService(ServerAPI.Service.updateRecord.toString(), req,
				ResponseEntity.class, callback);
	}

	// ---------- 回放服务
	/**
	 * 更新回放排序
	 * 
	 * @param recordID
	 *            回放ID
	 * @param sort
	 *            排序
	 * @param callback
	 *            回调
	 */
	public void updateRecordSort(long recordID, int sort,
			ServerAPICallback<ResponseEntity> callback) {
		// Builds the same request type as updateRecord but leaves recordName unset and sends it to
		// updateRecordSort.
		RecordUpdateRequest req = new RecordUpdateRequest();
		req.setRecordID(recordID);
		req.setSort(sort);
		invokeService(ServerAPI.Service.updateRecordSort.toString(), req,
				ResponseEntity.class, callback);
	}

	/**
	 * Start time sent by getStatusSign. It is set to the current time on the first call, then
	 * advanced to the server's activity time after each successful reply. It is one field shared
	 * by all room IDs.
	 */
	Date getStatusSignStartTime = null;

	/**
	 * 获取状态信息
	 * 
	 * @param roomID
	 *            房间ID
	 * @param cb
	 *            回调
	 */
	public void getStatusSign(long roomID,
			final ServerAPICallback<RoomStatusResponse> cb) {
		RoomStatusRequest request = new RoomStatusRequest();
		request.setRoomID(roomID);
		// Pattern with millisecond precision. The same formatter both writes the start time and
		// parses the reply's activity time, so both must use this layout.
		final SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSS");
		// Only the very first call uses the local clock. Every later call reuses the last stored
		// value.
		if (getStatusSignStartTime == null)
			getStatusSignStartTime = new Date();
		request.setStartTime(sdf.format(getStatusSignStartTime));
		super.invokeService(ServerAPI.Service.getStatusSign.toString(),
				request, RoomStatusResponse.class,
				new ServerAPICallback<RoomStatusResponse>() {
					@Override
					public void complete(final RoomStatusResponse result,
							ServerAPICallback.CallbackStatus status, String msg) {
						if (result != null
								&& result.getResult() == Const.ServiceResult.Succed
										.ordinal())
							try {
								// If parsing fails, the previous start time is kept, so the next
								// poll sends the same start time again.
								getStatusSignStartTime = sdf.parse(result
										.getActivityTime());
							} catch (ParseException e) {
								e.printStackTrace();
							}
						if (cb != null)
							cb.complete(result, status, msg);
					}
				});
	}

	// ---------- 图片上传
	/**
	 * 上传图片服务
	 * 
	 * @param roomID
	 *            直播间ID
	 * @param liveID
	 *            直播ID
	 * @param picFile
	 *            图片文件
	 * @param cb
	 *            回调
	 */
	public void uploadPic(Integer roomID, Integer liveID,
			byte[] picFile, final ServerAPICallback<ResponseEntity> cb) {
		// The upload sends a map instead of a request entity so that the picture bytes can go next
		// to plain text fields.
		Map<String, Object> map = new HashMap<String, Object>();
		// Room and live IDs are sent as decimal strings and are left out of the map when null. The
		// picFile entry is always added.
		if (roomID != null)
			map.put("roomID", roomID.toString());
		if (liveID != null)
			map.put("liveID", liveID.toString());
		map.put("picFile", picFile);
		super.invokeService(ServerAPI.Service.uploadPic.toString(),
				map, ResponseEntity.class,
				new ServerAPICallback<ResponseEntity>() {
					@Override
					public void complete(ResponseEntity result,
							ServerAPICallback.CallbackStatus status, String msg) {
						if (result != null
								&& result.getResult() == Const.ServiceResult.Succed
										.ordinal()) {
						}
						if (cb != null)
							cb.complete(result, status, msg);
					}
				});
	}

	/**
	 * 读取套餐
	 * 
	 * @param cb
	 *            回调
	 */
	public void listPricePackage(final ServerAPICallback<PricePackageResponse> cb) {
		// An empty package request is sent, and the list reaches the caller without caching.
		PricePackageRequest request = new PricePackageRequest();
		super.invokeService(ServerAPI.Service.listPricePackage.toString(),
				request, PricePackageResponse.class,
				new ServerAPICallback<PricePackageResponse>() {
					@Override
					public void complete(PricePackageResponse result,
							ServerAPICallback.CallbackStatus status, String msg) {
						if (result != null
								&& result.getResult() == Const.ServiceResult.Succed
										.ordinal()) {
						}
						if (cb != null)
							cb.complete(result, status, msg);
					}
				});
	}

	/**
	 * 购买套餐
	 * 
	 * @param packageID
	 *            套餐ID
	 * @param cb
	 *            回调
	 */
	public void buyPricePackage(long packageID,
			final ServerAPICallback<PricePackageBuyResponse> cb) {
		// Only the chosen package ID is sent. The purchase result is forwarded without any local
		// change.
		PricePackageBuyRequest request = new PricePackageBuyRequest();
		request.setPricePackageID(packageID);
		super.invokeService(ServerAPI.Service.buyPricePackage.toString(),
				request, PricePackageBuyResponse.class,
				new ServerAPICallback<PricePackageBuyResponse>() {
					@Override
					public void complete(PricePackageBuyResponse result,
							ServerAPICallback.CallbackStatus status, String msg) {
						if (result != null
								&& result.getResult() == Const.ServiceResult.Succed
										.ordinal()) {
						}
						if (cb != null)
							cb.complete(result, status, msg);
					}
				});
	}
	
	/**
	 * 播放页
	 * @param roomID
	 */
	public String getPlayPageUrl(Long roomID) {
		// roomID must not be null, because toString() is called on it. The ID's decimal text is
		// Base64-encoded and appended after a slash. For example, 12 gives "12", which encodes to
		// "MTI=".
		return api.getApiUrl(ServerAPI.Service.p.toString()) + "/" + Base64.encodeToString(roomID.toString().getBytes(), Base64.NO_WRAP);
	}
	
}
