package com.duapps.ad.stats;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Opens the target of a clicked ad: Google Play for a Play link, the browser otherwise.
 */
public abstract class f_2 {
    protected final Context a;
    protected String d = "ClickHandler";
    /** Set once the click has been handled. */
    protected boolean f;

    public f_2(Context context) {
        this.a = context;
    }

    static boolean isPlayLink(String url) {
        return url != null && (url.startsWith("market://") || url.startsWith("https://play.google.com/")
                || url.startsWith("http://play.google.com/"));
    }

    /** Shows a short toast. */
    protected void a(int resId) {
        Toast.makeText(a, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * @param auto whether the program rather than the user made the click; both are handled alike
     */
    public void handleClick(h_2 st, boolean auto) {
        String url = st.a.optString("url");
        if (st.p()) {
            startGooglePlay(st, url);
        } else {
            a(st, TextUtils.isEmpty(url) ? null : url);
        }
    }

    /** Opens the url in a browser, or tells why it can't. */
    protected abstract void a(h_2 st, String url);

    public abstract void startGooglePlay(h_2 st, String url);

    /** A Play link as the Play app opens it: market://details?id=, the link's id or else the ad's package. */
    public Uri filterUri(String pkg, String url) {
        String id = Uri.parse(url).getQueryParameter("id");
        return Uri.parse("market://details?id=" + Uri.encode(TextUtils.isEmpty(id) ? pkg : id));
    }
}
