/*
 * Checks the app's entry path: the manifest's launcher intent opens the login screen, and logging
 * in with phone and password finishes it, starts MainActivity, stores the session user and
 * connects the socket.
 */
package xyz.briberel.weiwei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;

import xyz.briberel.weiwei.ui.LoginActivity;
import xyz.briberel.weiwei.ui.MainActivity;

public class LaunchTest extends AppTestBase {

    @SuppressWarnings("unchecked")
    private Activity launch() throws Exception {
        Intent it = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("manifest has a launcher", it);
        // Starts whatever class the launcher intent names, so the test follows the manifest rather
        // than a fixed class.
        return start((Class<Activity>) Class.forName(it.getComponent().getClassName()), it);
    }

    @Test public void launcherShowsLoginScreen() throws Exception {
        Activity a = launch();
        assertTrue(a instanceof LoginActivity);
        assertNotNull(a.findViewById(R.id.btn_login));
    }

    @Test public void loginReachesConversationList() throws Exception {
        LoginActivity a = (LoginActivity) launch();
        ((EditText) a.findViewById(R.id.phone)).setText("13800000001");
        ((EditText) a.findViewById(R.id.password)).setText("passw0rd1");
        a.findViewById(R.id.btn_login).performClick();
        // Login finishes the login page once it succeeds, so the test polls isFinishing.
        waitFor("login", a::isFinishing);
        MainActivity main = next(a, MainActivity.class);
        assertEquals("13800000001", app.session.user().optString("phone"));
        // The socket connects after MainActivity starts, so it is polled too.
        waitFor("ws", app.ws::isConnected);
        assertNotNull(main.findViewById(R.id.conv_list));
    }
}
