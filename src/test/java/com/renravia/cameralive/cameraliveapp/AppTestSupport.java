package com.renravia.cameralive.cameraliveapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.renravia.cameralive.CameraLive;
import com.renravia.cameralive.SLiveController;
import com.renravia.cameralive.cameraliveapp.bizcontroller.UIEventManager;
import com.renravia.cameralive.cameraliveapp.model.server.RegisterRequest;
import com.renravia.cameralive.cameraliveapp.model.server.RegisterValidateCodeRequest;
import com.renravia.cameralive.cameraliveapp.service.ServerApiController;
import com.renravia.cameralive.cameraliveapp.ui.RoomListActivity.RoomListActivity;
import com.renravia.cameralive.service.ServerAPIService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import backend.Backend;

/**
 * Base of the app's tests: one backend replacement for the whole run on the port the build
 * reserved (the app's server address points there), two cameras, and the process-wide singletons
 * cleared after each test, as a new process would have them.
 */
public abstract class AppTestSupport {
    protected static Backend backend;
    static Process redis;
    static final AtomicLong phones = new AtomicLong(13900000000L + System.nanoTime() % 1000000 * 100);

    public static synchronized Backend backend() throws Exception {
        if (backend == null) {
            backend = new Backend();
            backend.start(Integer.getInteger("backend.port"));
        }
        return backend;
    }

    /** A Redis server on the reserved port, with the password the backend hands out. */
    public static synchronized void startRedis() throws Exception {
        if (redis != null)
            return;
        System.setProperty("backend.redis.port", System.getProperty("redis.port"));
        redis = new ProcessBuilder("redis-server", "--port", System.getProperty("redis.port"), "--requirepass", "tally",
                "--save", "", "--appendonly", "no").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(redis::destroy));
        Thread.sleep(300);
    }

    @Before
    public void setUpApp() throws Exception {
        backend();
        for (int i = 0; i < 2; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = i;
            ShadowCamera.addCameraInfo(i, info);
        }
        // the app started before the cameras were there: measure again, as the settings screen can
        UIEventManager.sharedInstance().set("refresh_quality", null);
    }

    @After
    public void clearSingletons() throws Exception {
        UIEventManager events = UIEventManager.sharedInstance();
        ((Collection<?>) field(UIEventManager.class, "receiversAll").get(events)).clear();
        ((Map<?, ?>) field(UIEventManager.class, "receiversNameMap").get(events)).clear();
        field(ServerApiController.class, "_this").set(null, null);
        field(SLiveController.class, "_this").set(null, null);
        field(CameraLive.class, "_this").set(null, null);
        AppApplication.activityContext = null;
    }

    /** Whether the app's event manager still holds this receiver. */
    public static boolean listening(Object receiver) throws Exception {
        UIEventManager events = UIEventManager.sharedInstance();
        List<WeakReference<?>> held = new ArrayList<WeakReference<?>>((Collection<WeakReference<?>>) field(UIEventManager.class, "receiversAll").get(events));
        for (Collection<WeakReference<?>> named : ((Map<?, Collection<WeakReference<?>>>) field(UIEventManager.class, "receiversNameMap").get(events)).values())
            held.addAll(named);
        for (WeakReference<?> reference : held)
            if (reference.get() == receiver)
                return true;
        return false;
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Runs the main looper until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    /** Starts the app at its launcher, as a user does (what it opens is left aside). */
    public static void startApp() {
        Robolectric.buildActivity(RoomListActivity.class).setup();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
            ;
    }

    /**
     * Starts the app at its launcher, then registers a new account through the app's own
     * controller (SMS code from the backend's log), which logs it in.
     */
    public static String registerAndLogin(String passwd) throws Exception {
        startApp();
        final String phone = Long.toString(phones.incrementAndGet());
        final ServerApiController api = ServerApiController.sharedInstance();
        final Object[] done = new Object[1];
        RegisterValidateCodeRequest sms = new RegisterValidateCodeRequest();
        sms.setCellPhone(phone);
        api.registerValidateCode(sms, (data, status, msg) -> done[0] = data);
        waitFor(() -> done[0] != null);
        RegisterRequest register = new RegisterRequest();
        register.setUserCode(phone);
        register.setCellPhone(phone);
        register.setPasswd(passwd);
        register.setValidateCode(backend.smsCode(phone));
        done[0] = null;
        api.register(register, (data, status, msg) -> done[0] = data);
        waitFor(() -> done[0] != null);
        // register logs the new account in by itself
        Field validcode = field(ServerAPIService.class, "validcode");
        waitFor(() -> validcode.get(api) != null && !"".equals(validcode.get(api)));
        return phone;
    }

    /** A callback that keeps what it is given. */
    public static class Reply<T> implements ServerAPIService.ServerAPICallback<T> {
        public volatile T data;
        public volatile boolean done;

        @Override
        public void complete(T d, CallbackStatus status, String msg) {
            data = d;
            done = true;
        }

        public T await() throws Exception {
            waitFor(() -> done);
            return data;
        }
    }
}
