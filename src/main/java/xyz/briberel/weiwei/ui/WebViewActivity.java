/*
 * Shows a full-screen WebView for the url passed in the intent extra, with JavaScript and DOM
 * storage enabled and mixed content blocked. For pages on the same origin as Api.base(), the
 * session token and uid are sent two ways. They are appended as query parameters on the first
 * load, and written into localStorage, plus a page-side setToken when present, after each page
 * finishes. Pages on any other origin load unchanged and receive neither. Back walks the page
 * history before leaving, and destruction blanks the view and then frees it.
 */
package xyz.briberel.weiwei.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import xyz.briberel.weiwei.Api;
import xyz.briberel.weiwei.App;

/** 通用全屏 WebView：加载 intent 传入的 url。 */
public class WebViewActivity extends Activity {
    private WebView web;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        web = new WebView(this);
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets pages start media playback without a user tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView v, String url) {
                // 把当前 IM 的 token / uid 注入本服务器页面的 localStorage，别的站点不注入
                try {
                    // The origin is checked on every finished page, because navigation can leave
                    // the own origin after the first load.
                    if (!ownPage(url)) return;
                    App app = App.get();
                    String token = (app.session == null) ? "" : app.session.token();
                    if (token != null && !token.isEmpty()) {
                        // Backslashes are doubled before quotes are escaped, so the backslash
                        // added for a quote is not doubled again. For example, a'b becomes a\'b
                        // inside the single-quoted JS strings.
                        String quoted = token.replace("\\", "\\\\").replace("'", "\\'");
                        // The whole script is wrapped in try/catch, so a page without localStorage
                        // fails silently. setToken is called only when window.IM.api.setToken
                        // exists.
                        String js = "try{localStorage.setItem('imchat_token','" + quoted + "');"
                                + "localStorage.setItem('imchat_uid','" + app.session.uid() + "');"
                                + "if(window.IM&&IM.api&&IM.api.setToken){IM.api.setToken('" + quoted + "');}"
                                + "}catch(e){}";
                        v.evaluateJavascript(js, null);
                    }
                } catch (Exception ignore) {}
            }
        });

        String url = getIntent().getStringExtra("url");
        // 本服务器的页面同时把 token 与 uid 作为查询参数带上
        String token = App.get().session == null ? "" : App.get().session.token();
        if (url != null) {
            // The separator depends on whether a query already exists. A url ending in /page gets
            // ?im_token=…, while one ending in /page?a=1 gets &im_token=…. The token is
            // URL-encoded, and a missing session sends an empty token and uid 0.
            String sep = url.contains("?") ? "&" : "?";
            String full = url + sep + "im_token=" + Uri.encode(token != null ? token : "") + "&im_uid=" + (App.get().session == null ? 0L : App.get().session.uid());
            // full is built for every url but used only for own-origin pages. Any other url loads
            // exactly as given, and a null extra loads nothing.
            web.loadUrl(ownPage(url) ? full : url);
        }
    }

    /** 与 Api.base() 同源（scheme、host、port）的页面 */
    private static boolean ownPage(String url) {
        String origin = LiveWebActivity.originOf(url);
        return origin != null && origin.equals(LiveWebActivity.originOf(Api.base()));
    }

    @Override public void onBackPressed() {
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override protected void onDestroy() {
        // Loading about:blank first stops the current page before destroy() frees the WebView.
        if (web != null) { web.loadUrl("about:blank"); web.destroy(); }
        super.onDestroy();
    }
}
