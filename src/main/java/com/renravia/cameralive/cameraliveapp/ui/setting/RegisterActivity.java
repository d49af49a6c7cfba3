/*
 * Runs the account registration screen: it collects the form, validates it locally and hands a
 * RegisterRequest to the shared UIEventManager as an asynchronous event. Results come back through
 * onEvent: "data.user.register" carries the server response and "data.user.register.get_capcha"
 * carries the captcha image. A separate button asks for an SMS verification code for the mobile
 * number, then locks itself for a 60-second countdown. The visibility of the status view doubles
 * as a busy flag, so a second submit is ignored while a request is in flight.
 */
package com.renravia.cameralive.cameraliveapp.ui.setting;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renravia.cameralive.cameraliveapp.R;
import com.renravia.cameralive.cameraliveapp._BuildConfig;
import com.renravia.cameralive.cameraliveapp.bizcontroller.UIEventManager;
import com.renravia.cameralive.cameraliveapp.model.server.RegisterRequest;
import com.renravia.cameralive.cameraliveapp.ui.RoomListActivity.RoomListActivity;
import com.renravia.cameralive.service.model.server.base.Const;
import com.renravia.cameralive.service.model.server.base.ResponseEntity;

/**
 * A registration screen for creating an account with a mobile number and password.
 */
public class RegisterActivity extends Activity implements UIEventManager.IUIEventReceiver{

    /**
     * The default email to populate the email field with.
     */
    public static final String EXTRA_EMAIL = "com.example.android.authenticatordemo.extra.EMAIL";

    /**
     * A dummy authentication store containing known user names and passwords.
     */
    private static final String[] DUMMY_CREDENTIALS = new String[]{
            "foo@example.com:hello", "bar@example.com:world"
    };

    // Values of the form fields at the time of the registration attempt.
    private String mEmail;
    /**
     * Filled from the user-code field in attemptLogin, but the request's user code is taken from
     * mMobile, not from this value.
     */
    private String mUserCode;
    private String mPassword;
    private String mPassword2;
    private String mValidCode;
    private String mInviteCode;
    private String mNickName;
    private String mQQ;
    private String mMobile;

    // UI references.
    private EditText mUserCodeView;
    private EditText mNicknameView;
    private EditText mEmailView;
    private EditText mQQView;
    private EditText mMobileView;
    private EditText mPasswordView;
    private EditText mPasswordView2;
    private EditText mValidView;
    private EditText mInviteView;
    private ImageView mValidCodeImg;

    private CheckBox        mLicenseChk;

    /**
     * showProgress cross-fades this form with the status view below; while the status view is
     * visible, attemptLogin treats a registration as already running.
     */
    private View mLoginFormView;
    private View mLoginStatusView;
    private TextView mLoginStatusMessageView;
    private Button mSendValidateCodeBtn;

    /**
     * Calls getActionBar only when the runtime SDK is strictly newer than Honeycomb; on Honeycomb
     * and earlier the up affordance is simply not set.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void setDisplayHomeAsUpEnabled(Boolean visibility)
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
            getActionBar().setDisplayHomeAsUpEnabled(visibility);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back clears the whole task and makes LoginActivity its new root instead of returning to
        // the previous screen; returning true consumes the key so the default finish does not also
        // run.
        if (keyCode ==KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return  true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering before the captcha request at the end of onCreate ensures the image reply is
        // delivered here. onEvent acts on only two of these names;
        // "data.user.register_validatecode" reaches it but falls through to the null return.
        UIEventManager.sharedInstance().registerEventReceiver(new String[]{"data.user.register", "data.user.register_validatecode",
                "data.user.register.get_capcha"}, this);

        setContentView(R.layout.activity_register);
        setDisplayHomeAsUpEnabled(true);

        Button btn = (Button) findViewById(R.id.to_sign_in_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the back key, this opens LoginActivity on top of the current task without
                // clearing it.
                startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
            }
        });


        // Set up the registration form.
        mUserCodeView = (EditText)findViewById(R.id.userCode);
        mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordView2= (EditText)findViewById(R.id.password2);
        mValidView = (EditText)findViewById(R.id.validCode);
        mInviteView= (EditText)findViewById(R.id.inviteCode);
        // A non-empty build-time invite code prefills the field and hides it. attemptLogin still
        // reads the hidden field, so the code is sent with the request.
        if (_BuildConfig.InviteCode!=null && _BuildConfig.InviteCode.length()>0){
            mInviteView.setText(_BuildConfig.InviteCode);
            mInviteView.setVisibility(View.GONE);
        }
        mNicknameView = (EditText)findViewById(R.id.nickName);
        mEmailView = (EditText)findViewById(R.id.email);
        mQQView = (EditText)findViewById(R.id.qq);
        mMobileView = (EditText)findViewById(R.id.mobile);
        mValidCodeImg=(ImageView)findViewById(R.id.validCodeImg);

        mLicenseChk=(CheckBox)findViewById(R.id.licenseChk);
        findViewById(R.id.licenseName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterActivity.this.startActivity(new Intent(RegisterActivity.this,LicenseTextActivity.class));
            }
        });

        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);
        mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);
        // Asks for the first captcha image as soon as the layout is ready. Tapping the image asks
        // for a new one, and each reply replaces the bitmap in onEvent.
        UIEventManager.sharedInstance().sendEventAsyn("ui.user.register.get_capcha",null);
        mValidCodeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIEventManager.sharedInstance().sendEventAsyn("ui.user.register.get_capcha",null);
            }
        });

        mSendValidateCodeBtn=(Button)findViewById(R.id.send_validatecode_btn);
        mSendValidateCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled for the whole countdown, so taps during that time do
                // nothing.
                if (!mSendValidateCodeBtn.isEnabled())
                    return;

                // String.matches must match the entire text, so only exactly 11 digits pass;
                // "1380013800" (10 digits) or a number containing spaces is rejected.
                if (!mMobileView.getText().toString().matches("\\d{11}"))//正则表达式
                {
                    mMobileView.setError("请填写11位手机号码");
                    mMobileView.requestFocus();
                    return;
                }
                // The button is disabled before the request is sent, and only the final runnable
                // after the loop enables it again.
                mSendValidateCodeBtn.setEnabled(false);
                UIEventManager.sharedInstance().sendEventAsyn("ui.user.register_validatecode",mMobileView.getText().toString());
                // 60-second countdown before another code can be requested
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Each pass sleeps about one second and then posts a new label. j runs
                        // from 0 to 59, so the label counts 60, 59 … 1, and the reset follows
                        // about 60 seconds after the tap. An interrupt only shortens that one
                        // tick; the loop keeps going.
                        for (int i = 0; i < 60; i++) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Copied into a final local because the anonymous Runnable cannot
                            // capture the changing loop variable.
                            final int j=i;
                        runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mSendValidateCodeBtn.setText("等待(" + Integer.toString(60 - j) + "秒)");
                                }
                            });

                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSendValidateCodeBtn.setText("发送验证码");
                                mSendValidateCodeBtn.setEnabled(true);
                            }
                        });
                        return null;
                    }
                }.execute((Void[]) null);
            }
        });

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
    }



    /**
     * Attempts to register the account specified by the form.
     * If there are form errors (invalid mobile number, missing fields, etc.), the
     * errors are presented and no actual registration attempt is made.
     */
    public void attemptLogin() {
        // showProgress(true) makes the status view visible until onEvent calls
        // showProgress(false). During the hiding fade the view is still VISIBLE, so submits stay
        // blocked until the animation ends.
        if (mLoginStatusView.getVisibility()== View.VISIBLE)
            return;

        // Reset errors.
        mUserCodeView.setError(null);
        mPasswordView.setError(null);
        mPasswordView2.setError(null);
        mValidView.setError(null);
        mInviteView.setError(null);
        mNicknameView.setError(null);
        mEmailView.setError(null);
        mQQView.setError(null);
        mMobileView.setError(null);
        mLicenseChk.setError(null);

        // Store values at the time of the registration attempt.
        mUserCode = mUserCodeView.getText().toString();
        mPassword = mPasswordView.getText().toString();
        mPassword2 = mPasswordView2.getText().toString();
        mValidCode = mValidView.getText().toString();
        mInviteCode = mInviteView.getText().toString();
        mNickName = mNicknameView.getText().toString();
        mEmail = mEmailView.getText().toString();
        mQQ = mQQView.getText().toString();
        mMobile = mMobileView.getText().toString();

        // Every failing check sets its own error, but each one overwrites focusView. Focus
        // therefore lands on the last failure: an unchecked license plus a bad email focuses the
        // email field.
        boolean cancel = false;
        View focusView = null;

        // The license check runs on its own, so its error shows alongside any field error from the
        // chain below.
        if(!mLicenseChk.isChecked()){
            mLicenseChk.setError("必须同意《示例直播软件使用许可协议》");
            focusView = mLicenseChk;
            cancel = true;
        }

        // Check the required fields; only the first invalid one is reported.
        if (TextUtils.isEmpty(mMobile)) {
            mMobileView.setError("必须填写");
            focusView = mMobileView;
            cancel = true;
        } else if (!mMobile.matches("\\d{11}"))//正则表达式
        {
            mMobileView.setError("请填写11位手机号码");
            focusView = mMobileView;
            cancel = true;
        } else if (TextUtils.isEmpty(mPassword)) {
            mPasswordView.setError("必须填写");
            focusView = mPasswordView;
            cancel = true;
        } else if (mPassword.length() < 4) {
            mPasswordView.setError("必须超过3个字符");
            focusView = mPasswordView;
            cancel = true;
        } else if (! mPassword.matches("[a-zA-Z0-9\\~\\!\\@\\#\\$\\%\\^\\&\\*\\(\\)\\_\\+\\{\\}\\:\\\"\\<\\>\\?\\`\\-\\=\\[\\]\\;\\'\\,\\.\\/\\']{4,12}")) {
            mPasswordView.setError("长度必须为4-12个字符");
            focusView = mPasswordView;
            cancel = true;
        } else if (! mPassword.equals(mPassword2)) {
            mPasswordView2.setError("两次输入的密码不一致");
            focusView = mPasswordView2;
            cancel = true;
        } else if (TextUtils.isEmpty(mValidCode)) {
            mValidView.setError("必须填写");
            focusView = mValidView;
            cancel = true;
        }

        // Check for a valid email address.
        if (!TextUtils.isEmpty(mEmail) && !mEmail.contains("@")) {
            mEmailView.setError("邮箱格式错误（例子：mail@domain.com");
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt registration and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner and send the registration request.
            mLoginStatusMessageView.setText("注册中...");
            showProgress(true);


            // Both the user code and the cell phone are set from the validated mobile number.
            RegisterRequest  request=new RegisterRequest();
            request.setUserCode(mMobile);
            request.setPasswd(mPassword);
            request.setValidateCode(mValidCode);
            request.setInviteCode(mInviteCode);
            request.setUserName(mNickName);
            request.setEmail(mEmail);
            request.setQq(mQQ);
            request.setCellPhone(mMobile);
            request.setIsValidateCode(0);

            // Sent asynchronously. The outcome comes back as "data.user.register" in onEvent,
            // which also hides the progress view.
            UIEventManager.sharedInstance().sendEventAsyn("ui.user.register",request);
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Uses the platform's short animation duration for both fades so they finish together.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Made visible before animating so a view that is currently GONE can fade in. The end
            // listener then sets the final visibility, and calling again replaces the earlier
            // listener.
            mLoginStatusView.setVisibility(View.VISIBLE);
            mLoginStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            // The form gets the opposite alpha and visibility of the status view, giving a
            // cross-fade in either direction.
            mLoginFormView.setVisibility(View.VISIBLE);
            mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            // Without ViewPropertyAnimator, the two views are swapped at once with no fade.
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * All view changes are posted with runOnUiThread, so this handler works whichever thread the
     * manager delivers events on.
     */
    @Override
    public Boolean onEvent(UIEventManager _sender, String _event, Object _data) {
        if (_event.equalsIgnoreCase("data.user.register")) {
            // A null response is treated as no server reply and shows the connection toast. The
            // progress view is hidden first in every outcome.
            final ResponseEntity response=(ResponseEntity)_data;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgress(false);
                    if (response == null) {
                        Toast.makeText(RegisterActivity.this, "未能连接服务器，请检查网络", Toast.LENGTH_LONG).show();
                    } else if (response.getResult() == Const.ServiceResult.Succed.ordinal()) {
                        Intent intent = new Intent(RegisterActivity.this, RoomListActivity.class);
                        RegisterActivity.this.startActivity(intent);
                    } else {
                        String msg =response.getResultMsg();
                        // Maps the server's result message to a field error. The first three codes
                        // must match exactly (case ignored). "error_validatecode" only needs to be
                        // a prefix, so "error_validatecode_expired" also matches. Both captcha and
                        // SMS-code errors land on the same validation-code field, and any other
                        // message shows a generic failure on the mobile field.
                        if (msg.equalsIgnoreCase("error_usercode")){
                            mMobileView.setError("手机已被注册");
                            mMobileView.requestFocus();
                        }else if (msg.equalsIgnoreCase("error_email")){
                            mEmailView.setError("邮箱已被使用");
                            mEmailView.requestFocus();
                        }else if (msg.equalsIgnoreCase("error_captcha")){
                            mValidView.setError("验证码错误");
                            mValidView.requestFocus();
                        }else if (msg.indexOf("error_validatecode")==0) {
                            mValidView.setError("验证码错误");
                            mValidView.requestFocus();
                        }else  {
                            mMobileView.setError("注册失败，请重试");
                            mMobileView.requestFocus();
                        }

                    }
                }
            });
        }else if (_event.equalsIgnoreCase("data.user.register.get_capcha")) {
            // The captcha payload is cast straight to a Bitmap and shown on the clickable image
            // that requests refreshes.
            final Bitmap   bitmap=(Bitmap)_data;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mValidCodeImg.setImageBitmap(bitmap);
                }
            });
        }

        // Returns null for every event, including the two it handles.
        return null;
    }

    /**
     * Supplies no values to the event manager; every key yields null.
     */
    @Override
    public Object onGet(UIEventManager _sender, String _key) {
        return null;
    }

    /**
     * Accepts no values from the event manager; every set returns null.
     */
    @Override
    public Boolean onSet(UIEventManager _sender, String _key, Object _value) {
        return null;
    }
}
