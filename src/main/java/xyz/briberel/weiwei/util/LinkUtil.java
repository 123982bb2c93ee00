/*
 * Turns web addresses in a TextView's text into clickable links.
 */
package xyz.briberel.weiwei.util;

import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

/** 文本中的网址可点击。 */
public final class LinkUtil {
    private LinkUtil() {}

    /** 识别 http(s)/www 网址；有链接时才接管点击，纯文本不受影响 */
    public static void apply(TextView tv) {
        if (Linkify.addLinks(tv, Linkify.WEB_URLS)) tv.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
