/*
 * Drives the info screens under Robolectric against the backend from AppTestSupport and checks
 * what each one shows before and after a user logs in. Each test first brings the app to a state
 * through the inherited helpers. Loading is asynchronous, so it then uses waitFor until the value
 * a screen depends on reaches the UIEventManager cache or a view. Only then does it build the
 * activity and assert on its views.
 */
package com.renravia.cameralive.cameraliveapp.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renravia.cameralive.cameraliveapp.AppTestSupport;
import com.renravia.cameralive.cameraliveapp.R;
import com.renravia.cameralive.cameraliveapp.bizcontroller.UIEventManager;
import com.renravia.cameralive.cameraliveapp.ui.LiveActivity;
import com.renravia.pay.PickPricePackageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest extends AppTestSupport {

    /**
     * Casts without a check, so any view that is not a TextView fails with ClassCastException.
     */
    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void noticesShowNewestFirst() throws Exception {
        // Added before login, so the notice list fetched after login can already hold it.
        backend.addNotice("Second notice", "<b>two</b>");
        registerAndLogin("pass1");
        // The screen is built only once the cache holds the notice list, so its rows come from
        // that list.
        waitFor(() -> UIEventManager.sharedInstance().get("cache.notice.list") != null);
        NoticeListActivity screen = Robolectric.buildActivity(NoticeListActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.listView);
        // Newest first: the notice added in this test is row 0, and the item text carries its body
        // as well, so the text of the bold markup is found.
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("Second notice"));
        assertTrue(list.getAdapter().getItem(0).toString().contains("two"));
        // The last row is the oldest notice, the one already present before this test added its
        // own.
        assertTrue(list.getAdapter().getItem(list.getAdapter().getCount() - 1).toString().startsWith("欢迎使用"));
    }

    @Test
    public void licenceTextIsReadOrAcceptedOnTheWayBackToTheLiveScreen() throws Exception {
        startApp(); // a new user, not logged in: the screen gets the agreement itself
        LicenseTextActivity read = Robolectric.buildActivity(LicenseTextActivity.class).setup().get();
        // The agreement is loaded after the screen is created, so the test waits for its heading
        // instead of asserting at once.
        waitFor(() -> text(read.findViewById(R.id.licenseText)).startsWith("手机直播软件使用许可协议"));
        // Without the needAccept extra the accept button stays hidden.
        assertEquals(View.GONE, read.findViewById(R.id.accept_btn).getVisibility());

        registerAndLogin("pass1"); // the acceptance is kept per user
        // needAccept shows the accept button, and fromLive makes accepting go on to LiveActivity,
        // as checked below.
        Intent fromLive = new Intent(RuntimeEnvironment.getApplication(), LicenseTextActivity.class)
                .putExtra("needAccept", true).putExtra("fromLive", true);
        LicenseTextActivity accept = Robolectric.buildActivity(LicenseTextActivity.class, fromLive).setup().get();
        accept.findViewById(R.id.accept_btn).performClick();
        // Accepting records TRUE under accepted_license in UIEventManager.
        assertEquals(Boolean.TRUE, UIEventManager.sharedInstance().get("accepted_license"));
        assertEquals(LiveActivity.class.getName(), shadowOf(accept).getNextStartedActivity().getComponent().getClassName());
        // The screen finishes itself after starting LiveActivity, so Back does not return to it.
        assertTrue(accept.isFinishing());
    }

    @Test
    public void helpAndAboutShowTheirTexts() throws Exception {
        startApp();
        AboutActivity loggedOut = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Even before login the support address is shown; waitFor covers its being filled in after
        // creation.
        waitFor(() -> "客服邮箱：support@localhost".equals(text(loggedOut.findViewById(R.id.textView2))));
        registerAndLogin("pass1");
        // The About and Help screens are built only after the agent info is cached.
        waitFor(() -> UIEventManager.sharedInstance().get("cache.agent.info") != null);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // The help text is read as the first child of the content view, not found by id.
        TextView shown = (TextView) ((android.view.ViewGroup) shadowOf(help).getContentView()).getChildAt(0);
        assertEquals(help.getString(R.string.help_text), text(shown));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(text(about.findViewById(R.id.version)).startsWith("版本：1.0"));
        assertEquals("直播服务", text(about.findViewById(R.id.title)));
        // Built from the port the backend reports, so the expected URL follows whatever port it
        // listens on.
        assertEquals("http://127.0.0.1:" + backend.httpPort() + "/", text(about.findViewById(R.id.textView1)));
        assertEquals("客服邮箱：support@localhost", text(about.findViewById(R.id.textView2)));
    }

    @Test
    public void networkTestNeedsACurrentRoomThenMeasures() throws Exception {
        startApp();
        NetworkTest noRoom = Robolectric.buildActivity(NetworkTest.class).setup().get();
        // With no current room cached, the screen shows a prompt to set one.
        waitFor(() -> "请先设置当前直播间".equals(text(noRoom.findViewById(R.id.message))));

        registerAndLogin("pass1");
        // After login a current room is cached, and the measuring screen is built only once it is
        // there.
        waitFor(() -> UIEventManager.sharedInstance().get("cache.current_room") != null);
        NetworkTest test = Robolectric.buildActivity(NetworkTest.class).setup().get();
        // The result message starts with recommended encode parameters; the measured speed is in
        // the latest popup window, read through the application's shadow.
        waitFor(() -> text(test.findViewById(R.id.message)).startsWith("推荐编码参数："));
        TextView popup = (TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.message);
        assertTrue(text(popup).startsWith("网速："));
    }

    @Test
    public void aPickedPackageGetsAnOrderThatStaysUnpaid() throws Exception {
        registerAndLogin("pass1");
        PickPricePackageActivity screen = Robolectric.buildActivity(PickPricePackageActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.listView);
        // The package list arrives asynchronously; exactly two packages are expected.
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Row 0 is made directly through the adapter so its fields can be read without a layout
        // pass.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("包月套餐", text(row.findViewById(R.id.product_subject)));
        assertEquals("￥30.00", text(row.findViewById(R.id.product_price)));
        // Clicking the row orders that package; no payment is made, so the message ends with the
        // unpaid status.
        list.performItemClick(row, 0, 0);
        TextView message = (TextView) screen.findViewById(R.id.message);
        waitFor(() -> text(message).endsWith("未支付"));
    }
}
