/*
 * Checks how the in-app web pages receive the session and how they handle navigation and media.
 * The token goes into the URL and into localStorage only for pages on the server's own origin.
 * Back walks the WebView history before the activity finishes. The live page loads only after
 * camera and microphone are granted, and grants WebView capture requests only to its own origin.
 * Nothing loads under Robolectric, so the tests call the WebView client callbacks by hand and read
 * what ShadowWebView recorded.
 */
package xyz.briberel.weiwei;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import xyz.briberel.weiwei.ui.ChatActivity;
import xyz.briberel.weiwei.ui.LiveWebActivity;
import xyz.briberel.weiwei.ui.WebViewActivity;

/** In-app web pages: the login handed to the app's own pages only, back through the page history, camera/mic for the live page. */
public class WebPagesTest extends AppTestBase {

    @Test public void chatLinkOpensThePageLoggedInAndBackWalksItsHistory() throws Exception {
        login("13800000001");
        long conv = server.directConvId(1, 2);
        // The page is on the server's origin, so it counts as one of the app's own pages.
        String page = server.url() + "/act?id=7";
        // Bob sends a link message; its title makes the bubble text 🔗 活动.
        server.sendAs(2, conv, "link", page, new JSONObject().put("url", page).put("title", "活动"));
        ChatActivity chat = MediaTest.chat(conv);
        MediaTest.play("link bubble", () -> MediaTest.view(chat, "🔗 活动") != null);
        MediaTest.click(chat, "🔗 活动");
        WebViewActivity a = next(chat, WebViewActivity.class);
        ShadowWebView web = shadowOf(web(a));
        // Mixed content must be refused.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web(a).getSettings().getMixedContentMode());
        String token = app.session.token();
        // The existing query gains &im_token (URL-encoded) and &im_uid=1, in that order.
        assertEquals(page + "&im_token=" + Uri.encode(token) + "&im_uid=1", web.getLastLoadedUrl());
        // onPageFinished is called by hand because nothing loads; it is the step that injects the
        // localStorage script.
        web.getWebViewClient().onPageFinished(web(a), web.getLastLoadedUrl());
        assertTrue(web.getLastEvaluatedJavascript().startsWith("try{localStorage.setItem('imchat_token','" + token + "');localStorage.setItem('imchat_uid','1');"));

        // Two history entries: the first Back goes back one page and keeps the activity open.
        // After that there is no earlier entry, so the second Back finishes the activity.
        web.pushEntryToHistory(web.getLastLoadedUrl());
        web.pushEntryToHistory(server.url() + "/act/detail");
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(1, web.getGoBackInvocations());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test public void livePageNeedsCameraAndMicThenLoadsWithTheToken() throws Exception {
        login("13800000001");
        LiveWebActivity a = start(LiveWebActivity.class, new Intent(app, LiveWebActivity.class));
        // The permission request is made at startup, before anything loads.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, asked.requestedPermissions);
        ShadowWebView web = shadowOf(web(a));
        // A denial shows a toast and never loads the page.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("需要相机和麦克风权限才能开播", ShadowToast.getTextOfLatestToast());
        assertNull(web.getLastLoadedUrl());

        // The grants are given in the shadow application as well before the granted result is
        // delivered.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        String token = app.session.token();
        // Here the token is the first query parameter, followed by a v parameter whose value is
        // not checked.
        assertTrue(web.getLastLoadedUrl().startsWith(server.url() + "/live.html?im_token=" + Uri.encode(token) + "&v="));
        web.getWebViewClient().onPageFinished(web(a), web.getLastLoadedUrl());
        // JSONObject.quote turns the token into a quoted, escaped string literal; this page stores
        // only the token, with no uid.
        assertEquals("try{localStorage.setItem('imchat_token'," + JSONObject.quote(token) + ");}catch(e){}", web.getLastEvaluatedJavascript());

        // These one-element arrays let the anonymous request record what grant or deny received,
        // and let the test switch the origin between calls.
        String[][] granted = new String[1][];
        String[] origin = {server.url()};
        PermissionRequest request = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin[0]); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { granted[0] = resources; }
            @Override public void deny() { granted[0] = new String[0]; }
        };
        web.getWebChromeClient().onPermissionRequest(request);
        // Idling the main looper runs the decision in case it is posted rather than made inline.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE}, granted[0]);
        // a site the page went on to gets no camera or microphone
        origin[0] = "https://other.example/";
        web.getWebChromeClient().onPermissionRequest(request);
        shadowOf(Looper.getMainLooper()).idle();
        // An empty array is what deny() records.
        assertArrayEquals(new String[0], granted[0]);
    }

    @Test public void pagesOnOtherSitesGetNoLogin() throws Exception {
        login("13800000001");
        String page = "https://other.example/act?id=7";
        // A page on another origin loads exactly as given, and no script runs after it finishes.
        WebViewActivity a = start(WebViewActivity.class, new Intent(app, WebViewActivity.class).putExtra("url", page));
        ShadowWebView web = shadowOf(web(a));
        assertEquals(page, web.getLastLoadedUrl());
        web.getWebViewClient().onPageFinished(web(a), page);
        assertNull(web.getLastEvaluatedJavascript());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        LiveWebActivity live = start(LiveWebActivity.class, new Intent(app, LiveWebActivity.class).putExtra("url", "https://other.example/live.html"));
        // Even with both permissions granted, a live page on another origin is loaded without the
        // token.
        assertFalse(shadowOf(web(live)).getLastLoadedUrl().contains(Uri.encode(app.session.token())));
    }

    /**
     * Returns the first WebView that MediaTest.find reaches in the decor view tree.
     */
    static WebView web(Activity a) { return MediaTest.find(a.getWindow().getDecorView(), WebView.class::isInstance); }
}
