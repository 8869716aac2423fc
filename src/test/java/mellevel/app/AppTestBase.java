package mellevel.app;

import android.os.Looper;

import apiserver.ApiServer;

import mellevel.app.api.BaseAPI;
import mellevel.app.api.RegisterAPI;
import mellevel.app.app.EndPoints;
import mellevel.app.app.MyApplication;
import mellevel.app.data.ConfigDbHandler;
import mellevel.app.data.DatabaseHandler;
import mellevel.app.data.OfferDbHandler;
import mellevel.app.data.TaskDbHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test on a fresh app install, against one API server stand-in per JVM on a free
 * loopback port; the base URL setting points at it before EndPoints loads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final ApiServer server;

    static {
        try {
            server = ApiServer.start(0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        System.setProperty("mellevel.base_url", server.baseUrl());
    }

    protected MyApplication app;

    @Before
    public void freshInstall() throws Exception {
        // the handlers' singletons outlive a test and would hold the previous install's context
        for (Class<?> c : new Class<?>[]{DatabaseHandler.class, OfferDbHandler.class, TaskDbHandler.class, ConfigDbHandler.class}) {
            Field f = c.getDeclaredField("singleton");
            f.setAccessible(true);
            f.set(null, null);
        }
        app = MyApplication.getInstance();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /** A new user signs up with this number through the app's own calls; returns the number. */
    protected String signUp(final String mobile) throws Exception {
        app.getPrefManager().setMobileNumber(mobile);
        new BaseAPI(EndPoints.VERIFY_SMS_API) {
            @Override
            protected void putParams(JSONObject body) throws org.json.JSONException {
                body.put("mobile_number", mobile);
            }
        }.call();
        waitFor(() -> server.codeFor(mobile) != null);
        new RegisterAPI(app, server.codeFor(mobile)).call();
        waitFor(() -> app.getAccountUtil().hasAccount());
        return mobile;
    }

    /** A number no other test has used. */
    protected static String newMobile() {
        return String.valueOf(9000000000L + (System.nanoTime() % 999999999L));
    }
}
