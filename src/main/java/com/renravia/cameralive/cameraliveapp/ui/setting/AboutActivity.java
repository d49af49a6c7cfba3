package com.renravia.cameralive.cameraliveapp.ui.setting;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.renravia.cameralive.cameraliveapp.R;
import com.renravia.cameralive.cameraliveapp.bizcontroller.UIEventManager;

/**
 * Version, agent name, system version, home url and the agent's contact text.
 */
public class AboutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        UIEventManager events = UIEventManager.sharedInstance();
        Object sysVersion = events.get("sys_version");
        ((TextView) findViewById(R.id.version)).setText("版本：" + version + (sysVersion == null ? "" : " " + sysVersion));
        ((TextView) findViewById(R.id.title)).setText(text(events.get("agent_name")));
        ((TextView) findViewById(R.id.textView1)).setText(text(events.get("home_url")));
        ((TextView) findViewById(R.id.textView2)).setText(text(events.get("cache.agent.info")));
    }

    static String text(Object value) {
        return value == null ? "" : value.toString();
    }
}
