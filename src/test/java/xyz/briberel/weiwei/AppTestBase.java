package xyz.briberel.weiwei;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Starts the server stand-in on a free port and points the app at it; helpers to drive screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;
    protected App app;

    /** Users 13800000001 (Alice) and 13800000002 (Bob), friends, password "passw0rd1". */
    protected static JSONObject seed() throws Exception {
        return new JSONObject("{users:[{id:1,phone:'13800000001',password:'passw0rd1',nickname:'Alice'},"
                + "{id:2,phone:'13800000002',password:'passw0rd1',nickname:'Bob'}],"
                + "friendships:[[1,2]]}");
    }

    @Before public void startServer() throws Exception {
        // Robolectric keeps statics between tests in one JVM; each test starts as a new process, with no page in front.
        org.robolectric.util.ReflectionHelpers.setStaticField(App.class, "started", 0);
        server = new StubServer(0);
        server.loadSeed(seed());
        server.start();
        System.setProperty("weiwei.server", server.url());
        app = App.get();
    }

    @After public void stopServer() {
        if (app.ws.isConnected()) app.ws.disconnect();
        server.stop();
    }

    /** Runs the main looper until the condition holds (background work posts its results there). */
    protected static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The activity the given one started last, launched for real. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent it = shadowOf(from).getNextStartedActivity();
        if (it == null || !cls.getName().equals(it.getComponent().getClassName())) {
            fail("expected " + cls.getSimpleName() + " to start, got " + it);
        }
        return start(cls, it);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Logs in through the API as the program does after the login screen. */
    protected void login(String phone) throws Exception {
        JSONObject r = app.api.login(phone, "passw0rd1");
        app.session.setToken(r.optString("token"));
        app.session.setUser(r.optJSONObject("user"));
    }
}
