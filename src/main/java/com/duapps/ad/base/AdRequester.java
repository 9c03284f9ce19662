package com.duapps.ad.base;

import com.daldato.library.dxbase.DXFileUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs an ad request on the calling thread. The request carries the relative time the server gave
 * last ("rt" header); the reply gives the new one the same way.
 */
public class AdRequester {
    public interface Callback {
        void onFail(int errorCode, String errMsg);

        void onSuccess(int statusCode, Response response);
    }

    public static class Response {
        /** The reply's JSON. */
        public JSONObject json;
        /** The server's relative time. */
        public long relativeTime;
    }

    /**
     * Blocks on the calling thread for up to the timeouts. Android does not allow network calls on
     * the main thread, so call this from a background thread.
     */
    public static void request(URL url, Callback callback, long relativeTime) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            // 20 s to connect and 20 s for each read. A slow reply can take longer than that in
            // all.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("rt", String.valueOf(relativeTime));
            int status = conn.getResponseCode();
            // Any status but 200 fails with the status as its code, and the body is not read.
            if (status != HttpURLConnection.HTTP_OK) {
                callback.onFail(status, "http status " + status);
                return;
            }
            in = conn.getInputStream();
            Response response = new Response();
            response.json = new JSONObject(new String(DXFileUtils.readAllBytes(in), "UTF-8"));
            // 0 when the reply has no rt header or the header is not a number.
            response.relativeTime = conn.getHeaderFieldLong("rt", 0);
            callback.onSuccess(status, response);
        } catch (IOException e) {
            // -1 is a connection or read failure, including a timeout.
            callback.onFail(-1, String.valueOf(e));
        } catch (JSONException e) {
            // negative codes are local failures: -101 a reply that is no JSON
            callback.onFail(-101, String.valueOf(e));
        } finally {
            // This runs on every path. On the early return for a bad status, in is still null
            // here.
            DXFileUtils.silentlyClose(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
