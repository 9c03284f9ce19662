package com.duapps.ad.stats;

import android.content.Context;

import com.daldato.library.dnet.INetworkProgressListener;
import com.daldato.library.dnet.NetWorkTaskInfo;
import com.daldato.library.dnet.NetworkThreadHelper;
import com.duapps.ad.base.LogHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;

/**
 * Sends report events to the stats server, each as one post through the network library. The
 * server's address is the system property dl.stats.url.
 */
public class ToolStatsCore {
    private static final String TAG = "ToolStatsCore";
    private static final String DEFAULT_URL = "https://ads.example/adunion/stats/upload";
    private final Context context;

    private ToolStatsCore(Context context) {
        this.context = context;
    }

    public static ToolStatsCore getInstance(Context context) {
        // A new instance on every call; it keeps only the application context, so no Activity is
        // held by a pending post.
        return new ToolStatsCore(context.getApplicationContext());
    }

    /**
     * @param type     the stats type the event belongs to
     * @param content  the event's JSON
     * @param priority 1 for show, close and install events, 0 for clicks
     */
    public void reportEvent(String type, String content, int priority) {
        byte[] body;
        try {
            // content is parsed back into an object so it nests as JSON rather than as a quoted
            // string, e.g. {"type":"native","priority":1,"content":{"key":"empty",...}}.
            body = new JSONObject().put("type", type).put("priority", priority)
                    .put("content", new JSONObject(content)).toString().getBytes("UTF-8");
        } catch (JSONException | java.io.UnsupportedEncodingException e) {
            LogHelper.e(TAG, "bad report " + content, e);
            return;
        }
        // The address is read on every post, so setting dl.stats.url takes effect from the next
        // report onward.
        NetworkThreadHelper.getInstance().commonPost(context, 2, System.getProperty("dl.stats.url", DEFAULT_URL), body,
                null, null, Collections.singletonMap("Content-Type", "application/json"),
                new INetworkProgressListener() {
                    @Override
                    public void onTaskStart(Context context, NetWorkTaskInfo info, long totalSize) {
                    }

                    @Override
                    public void onUpdateProgress(Context context, NetWorkTaskInfo info, long progress) {
                    }

                    @Override
                    public void onTaskEnd(Context context, NetWorkTaskInfo info, byte[] data) {
                        LogHelper.d(TAG, "report sent, status " + info.status);
                    }
                });
    }
}
