/*
 * Stand-in for the Umeng push service's PushAgent (the push service can't be had here): it keeps
 * no connection and receives nothing; getRegistrationId() is an id made once for this install and
 * kept in the app's preferences, which the app sends at login as its mobile id.
 */
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushAgent {
    static PushAgent instance;
    final Context context;

    PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null)
            instance = new PushAgent(context);
        return instance;
    }

    public void onAppStart() {
    }

    public void setAppkeyAndSecret(String appKey, String appSecret) {
    }

    public void enable() {
    }

    public String getRegistrationId() {
        SharedPreferences sp = context.getSharedPreferences("push_agent", Context.MODE_PRIVATE);
        String id = sp.getString("registration_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("registration_id", id).commit();
        }
        return id;
    }
}
