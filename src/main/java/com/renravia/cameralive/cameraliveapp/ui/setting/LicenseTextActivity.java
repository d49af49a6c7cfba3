/*
 * Shows the agent's agreement through AboutActivity.showAgentText. When the intent asks for it, it
 * also shows an accept button that records acceptance in UIEventManager and may reopen the live
 * screen.
 */
package com.renravia.cameralive.cameraliveapp.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renravia.cameralive.cameraliveapp.R;
import com.renravia.cameralive.cameraliveapp.bizcontroller.UIEventManager;
import com.renravia.cameralive.cameraliveapp.ui.LiveActivity;

/**
 * The agent's licence agreement. With the extra "needAccept" it offers accept, which stores
 * "accepted_license"; with "fromLive" it then returns to the live screen.
 */
public class LicenseTextActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_text);

        AboutActivity.showAgentText(this, (TextView) findViewById(R.id.licenseText), false);

        final boolean fromLive = getIntent().getBooleanExtra("fromLive", false);
        View accept = findViewById(R.id.accept_btn);
        // Without needAccept the button is gone, so the listener below can't fire when the
        // agreement is only being read.
        accept.setVisibility(getIntent().getBooleanExtra("needAccept", false) ? View.VISIBLE : View.GONE);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIEventManager.sharedInstance().set("accepted_license", true);
                // The live screen is started only when this screen was opened from it; finish then
                // removes the agreement from the back stack in both cases.
                if (fromLive)
                    startActivity(new Intent(LicenseTextActivity.this, LiveActivity.class));
                finish();
            }
        });
    }
}
