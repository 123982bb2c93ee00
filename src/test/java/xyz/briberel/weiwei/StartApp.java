/*
 * Launches the app once against a live, seeded StubServer and prints the visible text of the first
 * screen. The server is seeded and started, and its URL is put in the weiwei.server system
 * property, before the launcher activity is built. The server is stopped at the end.
 */
package xyz.briberel.weiwei;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Starts the app (README: mvn -q test -Dtest=StartApp): the server stand-in on a free local port with
 * stubs/server/seed.json, then the manifest's launcher activity with the real App pointed at it,
 * and prints what the screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        // Port 0 asks the OS for any free port; url() reports the port actually chosen once the
        // server has started.
        StubServer server = new StubServer(0);
        server.loadSeed(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), "UTF-8")));
        server.start();
        System.setProperty("weiwei.server", server.url());
        System.out.println("server stand-in at " + server.url());
        App app = App.get();
        Intent it = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = Robolectric.buildActivity(Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class), it).setup().get();
        // Runs the queued main-thread work before the view tree is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("screen: " + a.getClass().getSimpleName());
        print(a.getWindow().getDecorView(), "  ");
        server.stop();
    }

    /**
     * Prints visible TextViews that have text or a hint, in depth-first order. A hidden view is
     * skipped together with its whole subtree. The same indent is passed to children, so the
     * output is flat.
     */
    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // A hint is shown only for an EditText, in brackets after the text.
            String hint = v instanceof EditText && t.getHint() != null ? " [" + t.getHint() + "]" : "";
            if (t.getText().length() > 0 || !hint.isEmpty()) System.out.println(indent + v.getClass().getSimpleName() + ": " + t.getText() + hint);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent);
        }
    }
}
