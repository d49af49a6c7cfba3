/*
 * Starts the app process. onCreate keeps this object in a static field and writes default settings
 * holding the build's server address when the cache has none. It then builds three controllers and
 * holds them in fields. checkVersion asks the server for the latest terminal version and compares
 * its versionCode with the installed one. If the server's is newer, it shows a dialog on the main
 * thread over the context in activityContext. getContext and checkVersion both read the static
 * instance, so they need onCreate to have run first.
 */
package com.renravia.cameralive.cameraliveapp;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.renravia.cameralive.cameraliveapp.bizcontroller.LiveBizController;
import com.renravia.cameralive.cameraliveapp.bizcontroller.ServerBizController;
import com.renravia.cameralive.cameraliveapp.bizcontroller.SettingBizController;
import com.renravia.cameralive.cameraliveapp.model.Settings;
import com.renravia.cameralive.cameraliveapp.model.server.TerminalVersionResponse;
import com.renravia.cameralive.cameraliveapp.service.LocalCache;
import com.renravia.cameralive.cameraliveapp.service.ServerApiController;
import com.renravia.cameralive.service.ServerAPIService;
import com.renravia.cameralive.service.model.server.base.Const;

public class AppApplication extends Application {
    // 当前显示的Activity，用于弹出对话框
    public static Context activityContext;

    /**
     * Null until onCreate runs; after that it is the process's single Application object.
     */
    static AppApplication instance;

    // UIEventManager 只持有弱引用，由这里持有各控制器
    SettingBizController settingBizController;
    ServerBizController serverBizController;
    LiveBizController liveBizController;

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the controllers below are built, so code running after this line can already
        // use getContext.
        instance = this;

        LocalCache cache = new LocalCache(this);
        // Defaults are written only when no settings are stored, so a stored server address is
        // kept even if ServerAddress later differs.
        if (cache.getSettings() == null) {
            Settings settings = new Settings();
            settings.serverAddress = _BuildConfig.ServerAddress;
            cache.setSettings(settings);
        }

        settingBizController = new SettingBizController(this);
        serverBizController = new ServerBizController(this);
        liveBizController = new LiveBizController(this);
    }

    /**
     * 检查新版本，有新版本时提示用户下载
     */
    public static void checkVersion() {
        ServerApiController.sharedInstance().getTerminalVersion(new ServerAPIService.ServerAPICallback<TerminalVersionResponse>() {
            @Override
            public void complete(final TerminalVersionResponse result, CallbackStatus status, String msg) {
                // A null result, or any result code other than Succed, ends the check silently.
                if (result == null || result.getResult() != Const.ServiceResult.Succed.ordinal())
                    return;
                int current;
                try {
                    current = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    return;
                }
                // Only a strictly higher server code prompts: 12 against an installed 12 does
                // nothing, while 13 against 12 shows the dialog.
                if (result.getVersionCode() <= current)
                    return;
                // No particular thread is assumed for the server callback, so the dialog is built
                // on the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Read at run time on the main thread; if no activity is recorded, no
                        // dialog appears, and the captured context also starts the download
                        // intent.
                        final Context context = activityContext;
                        if (context == null)
                            return;
                        new AlertDialog.Builder(context).setTitle("发现新版本 " + result.getVersionName())
                                .setMessage(result.getDescription())
                                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(result.getDownloadUrl())));
                                    }
                                })
                                .setNegativeButton("取消", null).create().show();
                    }
                });
            }
        });
    }
}
