/*
 * The app's host here (stand-in for an Android device): starts Robolectric's sandbox through its
 * JUnit runner and, in it, the given activity (default: the launcher, RoomListActivity) through the
 * app's own Application and manifest; it follows the screen that activity opens, lets the app run
 * against the backend, prints the texts of the visible views and writes a PNG of the screen.
 * Usage: java host.HostLauncher [activity class] [png path]
 */
package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class HostLauncher {
    public static void main(String[] args) {
        System.setProperty("host.activity", args.length > 0 ? args[0]
                : "com.renravia.cameralive.cameraliveapp.ui.RoomListActivity.RoomListActivity");
        System.setProperty("host.png", args.length > 1 ? args[1] : "target/screen.png");
        Result result = new JUnitCore().run(HostRun.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
