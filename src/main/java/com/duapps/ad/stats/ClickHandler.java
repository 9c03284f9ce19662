package com.duapps.ad.stats;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Opens the target of a clicked ad: Google Play for a Play link, the browser otherwise.
 */
public abstract class ClickHandler {
    protected final Context context;
    protected String tag = "ClickHandler";
    /** Set once the click has been handled. */
    protected boolean handled;

    public ClickHandler(Context context) {
        this.context = context;
    }

    static boolean isPlayLink(String url) {
        return url != null && (url.startsWith("market://") || url.startsWith("https://play.google.com/")
                || url.startsWith("http://play.google.com/"));
    }

    /** Shows a short toast. */
    protected void showToast(int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * @param auto whether the program rather than the user made the click; both are handled alike
     */
    public void handleClick(AdStatusData st, boolean auto) {
        // The auto flag is not read; user and program clicks take the same path.
        String url = st.entity.optString("url");
        if (st.isDirectToPlay()) {
            startGooglePlay(st, url);
        } else {
            // An empty url reaches startBrowser as null, so it has a single no-url case to handle.
            startBrowser(st, TextUtils.isEmpty(url) ? null : url);
        }
    }

    /** Opens the url in a browser, or tells why it can't. */
    protected abstract void startBrowser(AdStatusData st, String url);

    public abstract void startGooglePlay(AdStatusData st, String url);

    /** A Play link as the Play app opens it: market://details?id=, the link's id or else the ad's package. */
    public Uri filterUri(String pkg, String url) {
        String id = Uri.parse(url).getQueryParameter("id");
        return Uri.parse("market://details?id=" + Uri.encode(TextUtils.isEmpty(id) ? pkg : id));
    }
}
