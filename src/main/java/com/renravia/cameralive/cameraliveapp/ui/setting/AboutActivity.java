/*
 * Fills the about screen from the package info and from values held in UIEventManager. It then
 * shows the agent's contact text through showAgentText, which LicenseTextActivity also uses for
 * the agreement. A cached text appears at once. Only a missing one leads to a server request, and
 * the reply is posted back to the UI thread.
 */
package com.renravia.cameralive.cameraliveapp.ui.setting;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.renravia.cameralive.cameraliveapp.R;
import com.renravia.cameralive.cameraliveapp.bizcontroller.UIEventManager;
import com.renravia.cameralive.cameraliveapp.service.ServerApiController;
import com.renravia.cameralive.service.ServerAPIService;
import com.renravia.cameralive.service.model.server.AgentInfoResponse;

/**
 * Version, agent name, system version, home url and the agent's contact text.
 */
public class AboutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Stays empty if the package can't be found, so the version line still shows, only without
        // a number.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        UIEventManager events = UIEventManager.sharedInstance();
        // The system version is appended after a space only when one is present; with none, the
        // line ends at the app version.
        Object sysVersion = events.get("sys_version");
        ((TextView) findViewById(R.id.version)).setText("版本：" + version + (sysVersion == null ? "" : " " + sysVersion));
        ((TextView) findViewById(R.id.title)).setText(text(events.get("agent_name")));
        ((TextView) findViewById(R.id.textView1)).setText(text(events.get("home_url")));
        showAgentText(this, (TextView) findViewById(R.id.textView2), true);
    }

    /**
     * Shows the agent's cached contact text (or agreement); when none is cached, as for a user not
     * logged in, gets the agent's texts from the server, which needs no login, and shows that one.
     */
    static void showAgentText(final Activity activity, final TextView view, final boolean contact) {
        Object cached = UIEventManager.sharedInstance().get(contact ? "cache.agent.info" : "cache.agent.agreement");
        view.setText(text(cached));
        // Any cached value, whatever its content, skips the request. Only null leads to the server
        // call, and the empty text set just above stays until the reply arrives.
        if (cached == null)
            ServerApiController.sharedInstance().agentInfo(new ServerAPIService.ServerAPICallback<AgentInfoResponse>() {
                @Override
                public void complete(final AgentInfoResponse data, ServerAPIService.ServerAPICallback.CallbackStatus ret, String err) {
                    // A null reply leaves the view as it was. runOnUiThread makes the view be
                    // touched on the UI thread, whatever thread the callback arrives on.
                    if (data != null)
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                view.setText(text(contact ? data.getContactContent() : data.getProtocal()));
                            }
                        });
                }
            });
    }

    /**
     * Turns null into an empty string so setText never gets null, and turns any other object into
     * its toString.
     */
    static String text(Object value) {
        return value == null ? "" : value.toString();
    }
}
