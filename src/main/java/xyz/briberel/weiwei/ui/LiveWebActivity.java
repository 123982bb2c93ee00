/*
 * Hosts the live page in a WebView that needs camera and microphone access, asking for both
 * runtime permissions before the first load. liveOrigin, taken from Api.base() in loadLive,
 * decides which pages get WebView media access, which get the session token written to
 * localStorage after loading, and whether the token goes into the first URL's query. A page's
 * media request that arrives while Android permissions are missing is parked in pendingRequest
 * until onRequestPermissionsResult answers it.
 */
package xyz.briberel.weiwei.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.json.JSONObject;

import java.util.Locale;

import xyz.briberel.weiwei.Api;
import xyz.briberel.weiwei.App;

/** In-app WebView for the IM H5 live page. */
public class LiveWebActivity extends Activity {
    private static final int REQ_AV = 9101;
    private WebView web;
    private PermissionRequest pendingRequest;
    /**
     * Null until loadLive runs, so before then every page permission request is denied and no
     * token is injected.
     */
    private String liveOrigin;
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        web = new WebView(this); setContentView(web);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false); s.setJavaScriptCanOpenWindowsAutomatically(true);
        // No file access, no HTTP content inside HTTPS pages, and no cache for page loads.
        s.setAllowFileAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                runOnUiThread(() -> {
                    // Camera and microphone go only to the app's own server, not to a site the page navigated to
                    if (liveOrigin == null || !liveOrigin.equals(originOf(String.valueOf(request.getOrigin())))) { request.deny(); return; }
                    if (hasAv()) {
                        try { request.grant(request.getResources()); } catch (Exception ignored) {}
                    } else {
                        // Only one request is parked; a newer one replaces it.
                        pendingRequest = request;
                        requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA }, REQ_AV);
                    }
                });
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                try {
                    if (liveOrigin == null || !liveOrigin.equals(originOf(url))) return;
                    String token = App.get().session == null ? "" : App.get().session.token();
                    if (token == null || token.isEmpty()) return;
                    // Quote the token as a JS string literal so it cannot break out of the script
                    String js = "try{localStorage.setItem('imchat_token'," + JSONObject.quote(token) + ");}catch(e){}";
                    view.evaluateJavascript(js, null);
                } catch (Exception ignored) {}
            }
        });
        if (hasAv()) loadLive();
        else requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA }, REQ_AV);
    }
    private boolean hasAv() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_AV) return;
        if (hasAv()) {
            if (pendingRequest != null) { try { pendingRequest.grant(pendingRequest.getResources()); } catch (Exception ignored) {} pendingRequest = null; }
            // A null URL means loadLive never ran because the first permission prompt came before
            // any load; otherwise the page is reloaded.
            if (web != null && web.getUrl() == null) loadLive(); else if (web != null) web.reload();
        } else {
            pendingRequest = null;
            Toast.makeText(this, "需要相机和麦克风权限才能开播", Toast.LENGTH_LONG).show();
        }
    }
    private void loadLive() {
        String url = getIntent().getStringExtra("url");
        if (url == null || url.isEmpty()) url = Api.base() + "/live.html";
        liveOrigin = originOf(Api.base());
        // The token is sent only when the target URL has the server's origin; any other URL gets
        // an empty im_token.
        String token = App.get().session == null || !liveOrigin.equals(originOf(url)) ? "" : App.get().session.token();
        String sep = url.contains("?") ? "&" : "?";
        // The v timestamp makes each load URL different.
        web.loadUrl(url + sep + "im_token=" + Uri.encode(token == null ? "" : token) + "&v=" + System.currentTimeMillis());
    }
    static String originOf(String url) {
        if (url == null) return null;
        Uri u = Uri.parse(url);
        String scheme = u.getScheme(), host = u.getHost();
        if (scheme == null || host == null) return null;
        return scheme.toLowerCase(Locale.ROOT) + "://" + host.toLowerCase(Locale.ROOT) + ":" + u.getPort();
    }
    @Override public void onBackPressed() { if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed(); }
    /**
     * Unloads the page before destroying the WebView.
     */
    @Override protected void onDestroy() { if (web != null) { web.loadUrl("about:blank"); web.destroy(); } super.onDestroy(); }
}
