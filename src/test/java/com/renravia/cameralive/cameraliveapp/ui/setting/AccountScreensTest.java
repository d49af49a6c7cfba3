/*
 * Robolectric tests cover the login, register and user screens against the test backend. Login
 * must flag an empty user code at once and a wrong password after the server replies. The weixin
 * button must sign in only once WeChatSignIn has an auth code. Registration must reject a short
 * password, a wrong code and a mobile number it has already registered, while the send button
 * counts down. The user screen must show the account and log out. next waits for the next started
 * activity, takes it off the queue and returns its class name.
 */
package com.renravia.cameralive.cameraliveapp.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renravia.cameralive.cameraliveapp.AppTestSupport;
import com.renravia.cameralive.cameraliveapp.R;
import com.renravia.cameralive.cameraliveapp.bizcontroller.UIEventManager;
import com.renravia.cameralive.cameraliveapp.ui.RoomListActivity.RoomListActivity;
import com.renravia.pay.PickPricePackageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import wechat.WeChatSignIn;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends AppTestSupport {

    /**
     * Taking the intent off the queue means a second call waits for a new one.
     */
    static String next(Activity activity) throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Sets the text of the EditText with that id on the activity.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPasswordsAndOpensTheRoomList() throws Exception {
        String user = registerAndLogin("pass1");
        // The logout event is sent synchronously, so the session is cleared before the login
        // screen is built.
        UIEventManager.sharedInstance().sendEventSyn("ui.user.logout", null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.sign_in_button).performClick();
        // An empty user code is flagged on the click itself, without waiting for a server call.
        assertNotNull(((EditText) login.findViewById(R.id.userCode)).getError());

        type(login, R.id.userCode, user);
        type(login, R.id.password, "wrong");
        login.findViewById(R.id.sign_in_button).performClick();
        EditText password = (EditText) login.findViewById(R.id.password);
        // The wrong-password error comes back after a server reply, so it is polled.
        waitFor(() -> password.getError() != null);

        type(login, R.id.password, "pass1");
        login.findViewById(R.id.sign_in_button).performClick();
        assertEquals(RoomListActivity.class.getName(), next(login));
        // A successful login stores the user code under user_code.
        assertEquals(user, UIEventManager.sharedInstance().get("user_code"));
    }

    @Test
    public void weChatSignInUsesTheCodeTheServiceGrants() throws Exception {
        // Only startApp is called here, so no account is logged in.
        startApp();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.weixin_sign_in_button).performClick();
        // With no auth code set, the button starts nothing.
        assertNull(shadowOf(login).getNextStartedActivity());

        WeChatSignIn.setAuthCode("granted-code");
        try {
            login.findViewById(R.id.weixin_sign_in_button).performClick();
            assertEquals(RoomListActivity.class.getName(), next(login));
            // Accounts made through this sign-in get user codes starting with wx_.
            assertTrue(((String) UIEventManager.sharedInstance().get("user_code")).startsWith("wx_"));
        } finally {
            // The auth code is cleared in finally so that it does not carry into other tests.
            WeChatSignIn.setAuthCode(null);
        }
    }

    @Test
    public void registerChecksFieldsShowsServerErrorsAndRegisters() throws Exception {
        startApp();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ImageView captcha = (ImageView) register.findViewById(R.id.validCodeImg);
        // The validation-code image loads after setup, so it is polled.
        waitFor(() -> captcha.getDrawable() != null);

        type(register, R.id.mobile, "13711112222");
        type(register, R.id.password, "abc");
        type(register, R.id.password2, "abc");
        type(register, R.id.validCode, "1234");
        ((CheckBox) register.findViewById(R.id.licenseChk)).setChecked(true);
        register.findViewById(R.id.sign_in_button).performClick();
        // The three-character password is rejected with the expected error text right on the
        // click.
        assertEquals("必须超过3个字符", ((EditText) register.findViewById(R.id.password)).getError().toString());

        type(register, R.id.password, "abcd1");
        type(register, R.id.password2, "abcd1");
        type(register, R.id.validCode, "x");
        // With the five-character password accepted, the code "x" goes to the server, which sets
        // the expected error on the code field.
        register.findViewById(R.id.sign_in_button).performClick();
        EditText code = (EditText) register.findViewById(R.id.validCode);
        waitFor(() -> code.getError() != null);
        assertEquals("验证码错误", code.getError().toString());

        // the countdown runs on a thread of the test's own, so that it can be sped up
        List<Thread> countdown = new CopyOnWriteArrayList<Thread>();
        // From here, each AsyncTask runs on a new thread recorded in countdown, so the test can
        // reach the countdown's thread.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread thread = new Thread(task);
            countdown.add(thread);
            thread.start();
        });
        Button send = (Button) register.findViewById(R.id.send_validatecode_btn);
        send.performClick();
        // The send button is disabled as soon as it is clicked.
        assertTrue(!send.isEnabled());
        // The backend records the SMS code for the number, and the button text switches to its
        // counting prefix.
        waitFor(() -> backend.smsCode("13711112222") != null && send.getText().toString().startsWith("等待("));
        // Each interrupt ends one wait. The 1 ms sleep lets the thread reach its next wait, and
        // the loop runs until the thread has ended.
        while (countdown.get(0).isAlive()) {
            countdown.get(0).interrupt(); // ends the current second of the 60
            Thread.sleep(1);
        }
        waitFor(() -> send.isEnabled() && "发送验证码".equals(send.getText().toString()));
        // reset puts back the default executor for tasks started later.
        ShadowPausedAsyncTask.reset();
        // The SMS code the backend recorded is the one that lets the registration through.
        type(register, R.id.validCode, backend.smsCode("13711112222"));
        register.findViewById(R.id.sign_in_button).performClick();
        assertEquals(RoomListActivity.class.getName(), next(register));

        // The number was just registered above, so a second attempt must come back with the
        // expected error on the mobile field.
        RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(again, R.id.mobile, "13711112222");
        type(again, R.id.password, "abcd1");
        type(again, R.id.password2, "abcd1");
        type(again, R.id.validCode, "x");
        ((CheckBox) again.findViewById(R.id.licenseChk)).setChecked(true);
        again.findViewById(R.id.sign_in_button).performClick();
        EditText mobile = (EditText) again.findViewById(R.id.mobile);
        waitFor(() -> mobile.getError() != null);
        assertEquals("手机已被注册", mobile.getError().toString());
    }

    @Test
    public void userScreenShowsTheAccountAndLogsOut() throws Exception {
        String user = registerAndLogin("pass1");
        ActivityController<UserActivity> controller = Robolectric.buildActivity(UserActivity.class).setup();
        UserActivity screen = controller.get();
        TextView concurrency = (TextView) screen.findViewById(R.id.liveConcurrency);
        // The concurrency field fills after a server reply; the other fields are then checked
        // against the account and the expected bill text.
        waitFor(() -> "1".equals(concurrency.getText().toString()));
        assertEquals(user, ((TextView) screen.findViewById(R.id.userCode)).getText().toString());
        assertEquals("1时0分0秒", ((TextView) screen.findViewById(R.id.liveBillNum)).getText().toString());

        screen.findViewById(R.id.buy_btn).performClick();
        assertEquals(PickPricePackageActivity.class.getName(), next(screen));

        // Logging out starts the login screen, clears user_code to null or empty and leaves
        // user_psw null.
        screen.findViewById(R.id.logout_btn).performClick();
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        String userCode = (String) UIEventManager.sharedInstance().get("user_code");
        assertTrue(userCode == null || userCode.isEmpty());
        assertNull(UIEventManager.sharedInstance().get("user_psw"));
        controller.pause().stop().destroy();
        // After the screen is torn down, listening must report false.
        assertFalse(listening(screen));
    }
}
