/*
 * Sends credentials, or a WeChatSignIn authorization code, to UIEventManager as async events. The
 * results come back to onEvent as data.user.login or data.user.wxconnect events. The receiver is
 * registered in onCreate and removed in onDestroy, so replies are handled only while this screen
 * exists. A success clears the task and opens the room list; a failed or missing reply is reported
 * on this screen.
 */
package com.renravia.cameralive.cameraliveapp.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.renravia.cameralive.cameraliveapp.R;
import com.renravia.cameralive.cameraliveapp.bizcontroller.UIEventManager;
import com.renravia.cameralive.cameraliveapp.ui.RoomListActivity.RoomListActivity;
import com.renravia.cameralive.service.model.server.base.Const;
import com.renravia.cameralive.service.model.server.base.ResponseEntity;

import java.util.Arrays;

import wechat.WeChatSignIn;

/**
 * Signs in with user code and password ("ui.user.login"), or with a WeChat authorization code
 * ("ui.user.wxconnect"); on success the room list opens.
 */
public class LoginActivity extends Activity implements UIEventManager.IUIEventReceiver {
    EditText mUserCodeView;
    EditText mPasswordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering first puts the receiver in place before any button can send a request.
        UIEventManager.sharedInstance().registerEventReceiver(new String[]{"data.user.login", "data.user.wxconnect"}, this);
        setContentView(R.layout.activity_login);

        mUserCodeView = (EditText) findViewById(R.id.userCode);
        mPasswordView = (EditText) findViewById(R.id.password);

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        findViewById(R.id.to_sign_up_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });
        findViewById(R.id.weixin_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null code means no authorization was obtained; only a real code is sent as
                // ui.user.wxconnect.
                String code = WeChatSignIn.requestAuthCode();
                if (code == null)
                    Toast.makeText(LoginActivity.this, "未能获得微信授权", Toast.LENGTH_SHORT).show();
                else
                    UIEventManager.sharedInstance().sendEventAsyn("ui.user.wxconnect", code);
            }
        });
    }

    @Override
    protected void onDestroy() {
        UIEventManager.sharedInstance().unregisterEventReceiver(this);
        super.onDestroy();
    }

    void attemptLogin() {
        // Only the user code is trimmed, so spaces around the password are kept and sent as typed.
        String userCode = mUserCodeView.getText().toString().trim();
        String passwd = mPasswordView.getText().toString();
        // Validation stops at the first empty field, marking it with an error and giving it focus.
        // Nothing is sent until both fields are filled.
        if (userCode.isEmpty()) {
            mUserCodeView.setError("请输入用户名");
            mUserCodeView.requestFocus();
            return;
        }
        if (passwd.isEmpty()) {
            mPasswordView.setError("请输入密码");
            mPasswordView.requestFocus();
            return;
        }
        // Sent as a two-element list, with the user code first and the password second.
        UIEventManager.sharedInstance().sendEventAsyn("ui.user.login", Arrays.asList(userCode, passwd));
    }

    @Override
    public Boolean onEvent(UIEventManager manager, String name, final Object param) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both subscribed events are handled the same way: the param is cast to
                // ResponseEntity, and null is reported as a failure to reach the server.
                ResponseEntity response = (ResponseEntity) param;
                if (response == null) {
                    Toast.makeText(LoginActivity.this, "未能连接服务器，请检查网络", Toast.LENGTH_LONG).show();
                } else if (response.getResult() == Const.ServiceResult.Succed.ordinal()) {
                    Intent intent = new Intent(LoginActivity.this, RoomListActivity.class);
                    // NEW_TASK with CLEAR_TASK removes this screen and everything under it, so
                    // Back from the room list does not return here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    // Every non-success result, whatever its code, gets the same error on the
                    // password field.
                    mPasswordView.setError("用户名或密码错误");
                    mPasswordView.requestFocus();
                }
            }
        });
        return true;
    }

    @Override
    public Object onGet(UIEventManager manager, String getter) {
        // This screen supplies no values or settings to UIEventManager, so both queries answer
        // null.
        return null;
    }

    @Override
    public Boolean onSet(UIEventManager manager, String setter, Object value) {
        return null;
    }
}
