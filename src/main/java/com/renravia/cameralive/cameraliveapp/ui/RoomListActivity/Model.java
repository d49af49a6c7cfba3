/*
 * Runs the room list screen. begin builds the widget holder View and the Operator, checks the
 * shared login state and then either wires the screen and loads data or opens the login screen.
 * The room list and user info are read from UIEventManager's shared cache keys. A forced load
 * sends an event request, and its reply rebinds the adapter from the cache on the UI thread. Row
 * clicks split two ways: the live button fetches the room and starts a live session, and any other
 * click opens the room editor.
 */
package com.renravia.cameralive.cameraliveapp.ui.RoomListActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.widget.PullRefreshLayout;
import com.renravia.cameralive.cameraliveapp.AppApplication;
import com.renravia.cameralive.cameraliveapp.R;
import com.renravia.cameralive.cameraliveapp._BuildConfig;
import com.renravia.cameralive.cameraliveapp.bizcontroller.UIEventManager;
import com.renravia.cameralive.cameraliveapp.model.Const;
import com.renravia.cameralive.cameraliveapp.model.Convert;
import com.renravia.cameralive.cameraliveapp.ui.LiveActivity;
import com.renravia.cameralive.cameraliveapp.ui.room.RoomDetailActivity;
import com.renravia.cameralive.cameraliveapp.ui.setting.LoginActivity;
import com.renravia.cameralive.cameraliveapp.ui.setting.SettingsActivity;
import com.renravia.cameralive.cameraliveapp.util.AsyncImageLoader;
import com.renravia.cameralive.service.model.server.LiveRoomEntity;
import com.renravia.cameralive.service.model.server.LiveRoomGetResponse;
import com.renravia.cameralive.service.model.server.TerminalUserInfoResponse;

import java.util.List;

class Model {
	Activity context;
	Operator op;
	View view;

	public Model(Activity ctx) {
		this.context = ctx;
	}

	/**
	 * Must run after the activity's content view is set, because View resolves its widgets through
	 * findViewById while it is being constructed. view is created before op because every Operator
	 * method uses it.
	 */
	public void begin() {
		view = new View();
		op = new Operator();
		AppApplication.activityContext = context;

		// 升级检测
		AppApplication.checkVersion();

		// 判断是否已登录
		Integer loginState = (Integer) UIEventManager.sharedInstance()
				.get("login_state");
		// Listeners and data loading happen only for a logged-in user. A network load is forced
		// only when no room list is cached yet.
		if (null != loginState
				&& loginState.intValue() == Const.LoginState.Login.ordinal()) {
			op.setup();
			// 刷新用户信息
			op.refreshUserInfo();

			// 查询直播间列表
			op.loadListData(UIEventManager.sharedInstance().get(
					"cache.myroom_list") == null);
		} else {
			// 进入登录界面
			Intent intent = new Intent(this.context, LoginActivity.class);
			this.context.startActivity(intent);
		}
	}

	public void end() {

	}

	/**
	 * Shadows android.view.View, which is why the platform type is written fully qualified inside
	 * Model.
	 */
	class View {
		/**
		 * Field initializers run in order before the constructor body, so all widget lookups are
		 * done before the adapter is attached.
		 */
		public ListAdapterImpl listAdapter = new ListAdapterImpl(context);

		public ImageButton addBtn = (ImageButton) context
				.findViewById(R.id.add_btn);
		public ImageButton configBtn = (ImageButton) context
				.findViewById(R.id.config_btn);
		public PullRefreshLayout refreshLayout = (PullRefreshLayout) context
				.findViewById(R.id.tab1Box);
		public ListView listView = (ListView) context.findViewById(R.id.listBox);
		public SearchView searchView = (SearchView) context
				.findViewById(R.id.search);

		public View() {
			listView.setAdapter(listAdapter);

			searchView.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(android.view.View v) {
					// A tap anywhere on the collapsed search box expands it.
					if (searchView.isIconified()) {
						searchView.setIconified(false);
					}
					
				}
			});
			
			if (!_BuildConfig.Switch.EnableRoomEdit) {
				addBtn.setVisibility(android.view.View.INVISIBLE);
			}
		}

		// 控制初始化显示的帮助
		void showHelpIfNeed() {
			// The preference key is written on first display, so the help mask appears only while
			// that key is absent. Tapping the mask hides it.
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			if (!prefs.contains("LiveHelp.listHelp")) {
				prefs.edit().putBoolean("LiveHelp.listHelp", true).commit();
				context.findViewById(R.id.helpMask).setVisibility(
						android.view.View.VISIBLE);
				context.findViewById(R.id.helpMask).setOnClickListener(
						new android.view.View.OnClickListener() {

							@Override
							public void onClick(android.view.View helpView) {
								helpView.setVisibility(android.view.View.GONE);
							}
						});
			}
		}
	}

	/**
	 * Owns the screen's behaviour: listeners, user info display, list loading and starting a live
	 * session. It uses the enclosing Model's view and context.
	 */
	class Operator {
		public void setup() {
			view.addBtn
					.setOnClickListener(new android.view.View.OnClickListener() {

						@Override
						public void onClick(android.view.View v) {
							// 开始添加直播间
							Intent intent = new Intent(context,
									RoomDetailActivity.class);
							context.startActivity(intent);
						}
					});

			view.configBtn
					.setOnClickListener(new android.view.View.OnClickListener() {

						@Override
						public void onClick(android.view.View v) {
							// 打开设置
							Intent intent = new Intent(context,
									SettingsActivity.class);
							context.startActivity(intent);
						}
					});

			// Pull-to-refresh always forces a network load.
			view.refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {

				@Override
				public void onRefresh() {
					// 开始刷新数据
					loadListData(true);
				}
			});

			// 列表项，点击事件
			view.listAdapter.setOnClickListener(onItemClick);

			// 搜索框事件
			view.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				
				@Override
				public boolean onQueryTextSubmit(String query) {
					return false;
				}
				
				@Override
				public boolean onQueryTextChange(String newText) {
					// Each keystroke refilters. The explicit notify is required because setKeyword
					// does not notify the list.
					view.listAdapter.setKeyword(newText);
					view.listAdapter.notifyDataSetChanged();
					return false;
				}
			});
		}

		public void refreshUserInfo() {
			TerminalUserInfoResponse userInfo = (TerminalUserInfoResponse) UIEventManager
					.sharedInstance().get("cache.user_info");
			// Shows the cached user name, or the user code when the name is null or empty. Without
			// cached info it shows the plain user_code value.
			if (userInfo != null) {
				((TextView) context.findViewById(R.id.user_info)).setText(
						userInfo.getUserName() != null
								&& userInfo.getUserName().length() != 0
								? userInfo.getUserName() : userInfo.getUserCode());
			} else {
				String userCode = (String) UIEventManager.sharedInstance().get(
						"user_code");
				((TextView) context.findViewById(R.id.user_info)).setText(userCode);
			}
		}

		// 加载列表项数据
		public void loadListData(boolean forceLoad) {
			// A forced load shows the spinner, then sends the request. The reply's UI work is
			// posted with runOnUiThread.
			if (forceLoad) {
				// 模拟手指下拉显示刷新
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						view.refreshLayout.setRefreshing(true);
					}
				});
				new UIEventManager.EventRequest(
						"ui.myroom.list", null,
						"data.myroom.list",
						new UIEventManager.IUIEventCallback() {

							@Override
							public Boolean onEvent(UIEventManager em,
									String event, final Object param) {
								context
										.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												view.refreshLayout
														.setRefreshing(false);
												// A null reply means the load failed and only a
												// toast is shown. On success the list is read from
												// the cache key, not from param.
												if (param == null) {
													Toast.makeText(context,
															"未能加载数据，请检查网络",
															Toast.LENGTH_SHORT)
															.show();
												} else {
													// The image cache is cleared before rebinding.
													new AsyncImageLoader(
															context)
															.clearCache();
													view.listAdapter
															.setData((List<LiveRoomEntity>) UIEventManager
																	.sharedInstance()
																	.get("cache.myroom_list"));
													view.listAdapter
															.notifyDataSetChanged();
												}
											}
										});
								return null;
							}

						});
			} else {
				// A non-forced load just rebinds from the cache. A missing cache entry keeps the
				// adapter's current list, since setData ignores null.
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						view.refreshLayout.setRefreshing(false);
						view.listAdapter.setData((List<LiveRoomEntity>) UIEventManager
								.sharedInstance().get("cache.myroom_list"));
						view.listAdapter.notifyDataSetChanged();
					}
				});
			}
		}

		/**
		 * Fetches the room and stops with a toast when the reply is null or its result is not
		 * Succed. A room with a bound encoder device code gets a dialog instead of a live session.
		 * Otherwise the converted room is stored under cache.current_room before LiveActivity
		 * starts.
		 */
		void beginLive(Long id) {
			// 加载房间信息
			new UIEventManager.EventRequest(
					"ui.room.get", id,
					"data.room.get", new UIEventManager.IUIEventCallback() {

						@Override
						public Boolean onEvent(UIEventManager em,
								String event, Object param) {
							final LiveRoomGetResponse room = (LiveRoomGetResponse) param;
							if (param == null ||
									room.getResult() != com.renravia.cameralive.service.model.server.base.Const.ServiceResult.Succed.ordinal()) {
								Toast.makeText(context, "未能获取房间信息，请重试",
										Toast.LENGTH_LONG).show();
								return null;
							}
							// 如果设置了编码器，则不能进行手机直播
							final boolean hasEncoderBinded = room.getEncoderInfo() != null && 
									(room.getEncoderInfo().getDeviceCode()!=null &&
									!room.getEncoderInfo().getDeviceCode().isEmpty());
							context.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									
									if (hasEncoderBinded) {
										new AlertDialog.Builder(context)
												.setMessage("该直播间绑定了设备，未能进行手机直播。如要进行手机直播，请先解绑设备。")
												.setTitle("未能直播").setPositiveButton("确定", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														
													}
												})
												.create().show();
										
									} else {
										// 保存字典
										UIEventManager.sharedInstance().set("cache.current_room",
												Convert.from(room));
	
										// 跳转到直播页面
										Intent intent = new Intent(context, LiveActivity.class);
										context.startActivity(intent);
									}
								}
								
							});

							return null;
						}
					});
		}

		/**
		 * The live button is the only ImageButton the adapter wires, so the type check separates
		 * it from row clicks. Both kinds of view carry the room ID as a Long tag.
		 */
		android.view.View.OnClickListener onItemClick = new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				// 区分直播房间主页还是编辑页面
				if (v instanceof ImageButton) {
					// 客户端跳转到LIve页面的处理
					Long roomID = (Long) v.getTag();
					// 直播
					beginLive(roomID);

				} else {
					// 跳转到编辑页面
					Intent intent = new Intent(context, RoomDetailActivity.class);
					intent.putExtra("roomID", (Long) v.getTag());
					context.startActivity(intent);
				}
			}
		};
	}
}
