/*
 * Runs the network speed test for the current room in a TestNetPopupWindow and shows its
 * recommended encoding parameters in the message view. With no current room, it instead sends
 * ui.setting.network_test and shows the text that comes back in an error.setting.network_test
 * event.
 */
package com.renravia.cameralive.cameraliveapp.ui.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.renravia.cameralive.cameraliveapp.R;
import com.renravia.cameralive.cameraliveapp.bizcontroller.UIEventManager;

/**
 * The network speed test of the current room, run as the live screen runs it (TestNetPopupWindow);
 * with no current room it shows why it can't test.
 */
public class NetworkTest extends Activity implements UIEventManager.IUIEventReceiver {
    TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_test);
        message = (TextView) findViewById(R.id.message);

        // The error event is subscribed to only when there is no room, because only this branch
        // sends the request it answers. Registering before sending puts the receiver in place
        // before any answer can arrive.
        if (UIEventManager.sharedInstance().get("cache.current_room") == null) {
            UIEventManager.sharedInstance().registerEventReceiver(new String[]{"error.setting.network_test"}, this);
            UIEventManager.sharedInstance().sendEventAsyn("ui.setting.network_test", null);
            return;
        }
        final View root = findViewById(R.id.root);
        // The popup is shown from a post on the root view. That runs after the view is attached,
        // and showAtLocation needs the anchor to be in a window.
        root.post(new Runnable() {
            @Override
            public void run() {
                new TestNetPopupWindow(NetworkTest.this, new TestNetPopupWindow.OnTestRecommendListener() {
                    @Override
                    public void getRecommendTxt(final String quality) {
                        // The recommendation is posted to the UI thread, whatever thread the popup
                        // reports it from.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                message.setText("推荐编码参数：" + quality);
                            }
                        });
                    }
                }).showAtLocation(root, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
    }

    @Override
    protected void onDestroy() {
        UIEventManager.sharedInstance().unregisterEventReceiver(this);
        super.onDestroy();
    }

    @Override
    public Boolean onEvent(UIEventManager manager, String name, final Object param) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The param is taken to be the reason text and replaces the message as it is.
                message.setText((String) param);
            }
        });
        return true;
    }

    @Override
    public Object onGet(UIEventManager manager, String getter) {
        return null;
    }

    @Override
    public Boolean onSet(UIEventManager manager, String setter, Object value) {
        return null;
    }
}
