/*
 * Builds server endpoint URLs from a base URL and a service name. getApiUrl maps each service to a
 * path group, looks up the group's segment in ServicePath and appends "<service>.action". The
 * capcha and p services skip the groups and get fixed paths directly under the base.
 */
package com.renravia.cameralive.service;

import android.net.Uri;


import java.util.HashMap;
import java.util.Map;

public class ServerAPI implements IServerAPI {

	/**
	 * Filled once at class load and shared by all instances.
	 */
	static Map<ServicePathName, String> ServicePath = new HashMap<ServicePathName, String>();
	static {
		// 终端用户
		ServicePath.put(ServicePathName.TerminalUser, "api");
		// 直播任务
		ServicePath.put(ServicePathName.LiveTask, "api/liveTask");
		// 直播间
		ServicePath.put(ServicePathName.LiveRoom, "api/liveRoom");
		// 版本检测
		ServicePath.put(ServicePathName.TernimalVersion, "api/terminalVersion");
		// 直播间话题
		ServicePath.put(ServicePathName.LiveRoomDiscuss, "api/liveRoomDiscuss");
		// 套餐
		ServicePath.put(ServicePathName.PricePackage, "api/pricePackage");
	}

	// Service路径段名称
	public enum ServicePathName {
		// 终端用户
		TerminalUser,
		// 直播任务
		LiveTask,
		// 直播间
		LiveRoom,
		// 版本检测
		TernimalVersion,
		// 直播间话题
		LiveRoomDiscuss,
		// 套餐
		PricePackage
	}

	/**
	 * Constant names are used verbatim as the final URL segment, so renaming one changes its
	 * endpoint.
	 */
	public enum Service {
		// 代理商信息
		agentInfo,
		// 公告
		notice,
		// 注册验证码
		registerValidateCode,
		// 注册用户
		register,
		// 第三方登录
		thirdPartyConnect,
		// 登录
		login,
		// 注销
		logout,
		// 验证码图片
		capcha,
		// 获取用户信息
		getTerminalUserInfo,
		// 获取推流地址
		getStreamTransfers,
		// 开始直播
		startLive,
		// 直播中
		streamingLive,
		// 结束直播
		endLive,
		// 删除直播
		deleteLive,
		// 获取播放地址
		playAddress,
		// 获取水印配置信息
		checkWatermark,
		// 我的直播列表
		listLives,
		
		// 创建直播间
		createLiveRoom,
		// 修改直播间信息
		updateLiveRoom,
		// 删除直播间
		deleteLiveRoom,
		// 查询直播间信息
		getLiveRoom,
		// 直播间列表
		listLiveRoom,
		// 变更录像状态
		updateRecord,
		// 变更录像顺序
		updateRecordSort,
		// 获取直播间的拍照签名
		getStatusSign,
		// 直播间绑定录制编码器
		startEncoder,
		// 直播间解除录制编码器
		stopEncoder,
		
		// 分享文本模板
		checkShareTextTemplate,
		// 更新视频缩略图
		updateThumbnailImage,
		
		// 直播间缩略图
		liveThumbnailImage,
		
		// 添加直播间话题
		createLiveRoomDiscuss,
		// 直播间话题列表
		listLiveRoomDiscuss,
		// 删除直播间话题
		deleteLiveRoomDiscuss,
		
		// 版本检测
		checkVersion,
		
		// 简写接口
		p,
		
		// 上传图片
		uploadPic,
		
		
		// 获取套餐列表
		listPricePackage,
		
		// 购买套餐
		buyPricePackage,

		// SDK授权校验
		validSDKLicense,
		// 直播间连接信息
		getRoomConnection
	}

	// service地址
	String ServiceURL;

	/**
	 * Appends a trailing slash when one is missing. An empty URL is left unchanged.
	 */
	public ServerAPI(String ServiceUrl) {
		ServiceURL = ServiceUrl;
		if (ServiceURL.length() > 0 && ServiceURL.charAt(ServiceURL.length() - 1) != '/') {
			ServiceURL += "/";
		}
	}

	@Override
	public String getApiUrl(String serviceCode) {
		// valueOf is case-sensitive and throws IllegalArgumentException for any name that is not a
		// constant.
		Service service = Service.valueOf(serviceCode);
		// This default applies to any service not listed below, such as registerValidateCode,
		// which resolves under the TerminalUser group.
		ServicePathName servicePathName = ServicePathName.TerminalUser;
		switch (service) {
		case capcha:
			// Served at image.jsp under the base, with no group segment and no .action suffix.
			return Uri.withAppendedPath(Uri.parse(ServiceURL), "image.jsp").toString();
		case p:
			// 简写接口
			return Uri.withAppendedPath(Uri.parse(ServiceURL), "p").toString();
		case getTerminalUserInfo:
		case getStreamTransfers:
		case agentInfo:
		case notice:
		case register:
		case login:
		case thirdPartyConnect:
		case logout:
		case validSDKLicense:
			servicePathName = ServicePathName.TerminalUser;
			break;
		case startLive:
		case streamingLive:
		case endLive:
		case deleteLive:
		case playAddress:
		case checkWatermark:
		case listLives:
		case checkShareTextTemplate:
		case updateThumbnailImage:
		case liveThumbnailImage:
			servicePathName = ServicePathName.LiveTask;
			break;
		case createLiveRoom:
		case updateLiveRoom:
		case deleteLiveRoom:
		case getLiveRoom:
		case listLiveRoom:
		case updateRecord:
		case updateRecordSort:
		case getStatusSign:
		case uploadPic:
		case startEncoder:
		case stopEncoder:
		case getRoomConnection:
			servicePathName = ServicePathName.LiveRoom;
			break;
		case checkVersion:
			servicePathName = ServicePathName.TernimalVersion;
			break;
		case createLiveRoomDiscuss:
		case listLiveRoomDiscuss:
		case deleteLiveRoomDiscuss:
			servicePathName = ServicePathName.LiveRoomDiscuss;
			break;
		case listPricePackage:
		case buyPricePackage:
			servicePathName = ServicePathName.PricePackage;
			break;
		}
		String subPath = ServicePath.get(servicePathName);
		Uri tempUri = Uri.withAppendedPath(Uri.parse(ServiceURL), subPath);
		// With base B, listLiveRoom resolves to B/api/liveRoom/listLiveRoom.action and login to
		// B/api/login.action.
		return Uri.withAppendedPath(tempUri, service.toString() + ".action").toString();
	}
}
