/*
 * Shows the help screen, whose whole content comes from the activity_help layout; no code fills it
 * in.
 */
package com.renravia.cameralive.cameraliveapp.ui.setting;

import android.app.Activity;
import android.os.Bundle;

import com.renravia.cameralive.cameraliveapp.R;

/**
 * The help text.
 */
public class HelpActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
