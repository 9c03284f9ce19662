/*
 * Provides the shared machinery of a network task: run wraps execute with a partial wake lock,
 * when the permission is granted, and a traffic-stats tag, both released in a finally. connect
 * builds a GET or POST HttpURLConnection, through the system proxy when one is needed, with
 * timeouts, encoding headers and caller headers, plus If-Match, Range and If-Unmodified-Since for
 * file targets from the storage row and bytesDownloaded. Subclasses supply execute and steer their
 * retry loops with RetryDownload and HttpStatusException.
 */
package com.daldato.library.dnet;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Proxy;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.daldato.library.dxbase.DXBConfig;
import com.daldato.library.dxbase.DXBHashUtils;
import com.daldato.library.dxbase.DXBLOG;
import com.daldato.library.dxbase.DXBNetworkState;
import com.daldato.library.dxbase.DXBTimeUtils;
import com.daldato.library.dxbase.DXBTrafficStatsUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Base for network tasks. Persistent per-task state is kept in a storage row keyed by the MD5 of
 * the task URL info.url, so a later task for the same URL reuses its ETag, length, and counters.
 */
abstract class NetworkTaskImpl implements Runnable {
    protected final NetWorkTaskInfo info;
    protected final Context context;
    /**
     * Per-URL row in "download_table", shared by every attempt of the task.
     */
    protected final INetworkStroage storage;

    /**
     * Bytes of the target already present, including any resumed from disk; configureConnection
     * turns a positive value into a Range header.
     */
    protected long bytesDownloaded = 0;
    /**
     * Seeded from uptime; it only supplies the random spread added to Retry-After delays.
     */
    private final Random random = new Random(SystemClock.uptimeMillis());

    NetworkTaskImpl(@NonNull Context context, @NonNull NetWorkTaskInfo info) {
        this.context = context;
        this.info = info;
        // The key depends on info.url alone, not on any redirect target, so redirects keep the
        // same row.
        final String key =  DXBHashUtils.getStringMD5(this.info.url);
        this.storage = new NetworkProviderHelper(context, "download_table", key);
        storage.initData(key);
    }

    public static class InnerStatus {
    }

    /**
     * Rebuilds headerMap from this response, keeping only names from headerList that have at least
     * one value. When ETag is requested but absent or empty, the values of Custom-ETag are stored
     * under "ETag". Below Honeycomb, null names are skipped.
     */
    protected void copyHeaders(final HttpURLConnection conn, List<String> headerList, Map<String, List<String>> headerMap) {
        headerMap.clear();
        final Map<String, List<String>> newHeaders = conn.getHeaderFields();
        if (newHeaders == null) {
            return;
        }

        for (String headerName : headerList) {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) || (headerName != null)) {
                List<String> values = newHeaders.get(headerName);
                if ("ETag".equals(headerName) && (values == null || (values != null && values.isEmpty()))) {
                    values = newHeaders.get("Custom-ETag");
                    if (DXBConfig.VERBOSE) {
                        DXBLOG.logD("null ETag, then get Custom-ETag");
                    }
                }
                if (values != null && !values.isEmpty()) {
                    headerMap.put(headerName, values);
                }
            }
        }
    }

    /**
     * Only builds and configures the connection; the caller connects and disconnects it.
     */
    protected HttpURLConnection connect(@NonNull Context context, @NonNull NetWorkTaskInfo info, boolean isPost) throws IOException {
        // A resolved redirect target takes priority over the original URL.
        final String url = info.redirectUrl != null ? info.redirectUrl : info.url;

        HttpURLConnection conn = openConnection(context, url);
        return configureConnection(conn, info, isPost);
    }

    protected abstract void execute();

    /**
     * Returns whether the path lies under the download cache, external storage or data directory.
     */
    protected boolean isAllowedPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        // Only the first run of slashes is collapsed before the prefix checks, so "//sdcard/x"
        // becomes "/sdcard/x" while "/a//b" stays unchanged.
        String replacePath = path.replaceFirst("/+", "/");
        return replacePath.startsWith(Environment.getDownloadCacheDirectory().toString())
                || replacePath.startsWith(Environment.getExternalStorageDirectory().toString())
                || replacePath.startsWith(Environment.getDataDirectory().toString());
    }

    @Override
    public void run() {
        // The lock is taken only with WAKE_LOCK permission and is tagged with info.requestType;
        // the finally clears the traffic tag and releases the lock even when execute throws.
        PowerManager.WakeLock wakeLock = null;
        try {
            if (context.checkCallingOrSelfPermission(android.Manifest.permission.WAKE_LOCK)
                    == PackageManager.PERMISSION_GRANTED) {
                PowerManager pm = (PowerManager) context
                        .getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "DXBNetwork_task_" + info.requestType);
                wakeLock.acquire();
            }

            DXBTrafficStatsUtils.setThreadStatsTag(info.requestType);

            execute();
        } finally {
            DXBTrafficStatsUtils.clearThreadStatsTag();
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }
    }

    private String formatHttpDate(long longTime) {
        return DXBTimeUtils.formatDateToGMT(new Date(longTime));
    }

    /**
     * Rejects a URL without a host with MalformedURLException, an IOException that DownloadTask
     * retries. When the platform says a proxy is needed, the default host and port are used if
     * both are set, and an IllegalArgumentException while building the address falls back to a
     * direct connection.
     */
    private HttpURLConnection openConnection(Context context, String url) throws IOException {
        URL u = new URL(url);
        if (TextUtils.isEmpty(u.getHost())) {
            throw new MalformedURLException("Malformed URL: " + url);
        }

        HttpURLConnection conn;
        if (DXBNetworkState.isNeedProxy()) {
            final String host = Proxy.getDefaultHost();
            final int port = Proxy.getDefaultPort();
            try {
                if (host != null && port != -1) {
                    java.net.Proxy p = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(host, port));
                    conn = (HttpURLConnection) u.openConnection(p);
                } else {
                    conn = (HttpURLConnection) u.openConnection();
                }
            } catch (IllegalArgumentException e) {
                if (DXBConfig.DEBUG) {
                    DXBLOG.logE("Unexpected exception: ", e);
                }
                conn = (HttpURLConnection) u.openConnection();
            }
        } else {
            conn = (HttpURLConnection) u.openConnection();
        }
        return conn;
    }

    private HttpURLConnection configureConnection(HttpURLConnection conn, NetWorkTaskInfo info, boolean isPost) throws ProtocolException {
        // Connect and read timeouts are both 20 seconds.
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        conn.setDoInput(true);
        conn.setUseCaches(false); // 防止使用缓存

        if (!TextUtils.isEmpty(info.userAgent)) {
            conn.setRequestProperty("User-Agent", info.userAgent);
        }

        conn.setRequestProperty("accept", "*/*");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Charset", "utf-8");
        conn.setRequestProperty("Accept-Encoding", "gzip,deflate");

        // Conditional and resume headers go only on file downloads: If-Match with the stored ETag,
        // Range from bytesDownloaded (1000 gives "bytes=1000-"), and If-Unmodified-Since from a
        // positive stored Last-Modified; a memory download always asks for the whole body.
        if (info.targetFile != null) {
            final String headerETag = storage.getString("het");
            long lastMod = storage.getLong("tln", -1);
            if (!TextUtils.isEmpty(headerETag)) { // http etag
                conn.setRequestProperty("If-Match", headerETag);
            }
            if (bytesDownloaded > 0) { // resume download 断点续传
                conn.setRequestProperty("Range", "bytes=" + bytesDownloaded + "-");
            }
            if (lastMod > 0) { // http lastModified
                conn.setRequestProperty("If-Unmodified-Since", formatHttpDate(lastMod));
            }
        }

        // Caller headers come after the built-in ones and use addRequestProperty, so they add
        // values rather than replacing those already set.
        if (info.headerKeyValuePairs != null) {
            for (Map.Entry<String, String> element: info.headerKeyValuePairs.entrySet()) {
                conn.addRequestProperty(element.getKey(), element.getValue());
            }
        }

        // Redirect following is set from info.followRedirects only for POST; GET keeps the
        // connection's default.
        if (isPost) {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setInstanceFollowRedirects(info.followRedirects);
        } else {
            conn.setRequestMethod("GET");
        }

        return conn;
    }

    /**
     * Inner rather than static, so getRandomRetryTime can draw from the enclosing task's random.
     */
    public class RetryDownload extends Throwable {
        private static final long serialVersionUID = 1L;

        private String retryAfter = null;

        public RetryDownload() {
            super();
        }

        public RetryDownload(String retryAfter) {
            super();
            this.retryAfter = retryAfter;
        }

        /**
         * Without Retry-After the wait is 3000 ms. A numeric value, in seconds, is clamped to 30
         * through 86400, gets 0 to 30 random seconds added and becomes milliseconds: "10" gives
         * 30000 to 60000 and "45" gives 45000 to 75000. A negative value gives 0, and a
         * non-numeric one keeps 3000.
         */
        public int getRandomRetryTime() {
            int randomRetryTime = 3000;
            if (retryAfter != null) {
                try {
                    int delay = 0;
                    if (DXBConfig.VERBOSE) {
                        DXBLOG.logD("Retry-After :" + retryAfter);
                    }

                    delay = Integer.parseInt(retryAfter);
                    if (delay < 0) {
                        delay = 0;
                    } else {
                        if (delay < 30) {
                            delay = 30;
                        } else if (delay > 86400) {
                            delay = 86400;
                        }
                        delay += NetworkTaskImpl.this.random.nextInt(31);
                        delay *= 1000;
                    }
                    randomRetryTime = delay;
                } catch (NumberFormatException ex) {
                    if (DXBConfig.DEBUG) {
                        DXBLOG.logE(ex.getMessage(), ex);
                    }
                }
            }
            return randomRetryTime;
        }
    }

    /**
     * Carries the final status stored in info.status; this is a Throwable, not an Exception, so only
     * catches of Throwable or this type see it.
     */
    public static class HttpStatusException extends Throwable {
        private static final long serialVersionUID = 1L;

        public HttpStatusException(int statusCode) {
            super("Http status exception-" + statusCode);
            this.statusCode = statusCode;
        }

        public HttpStatusException(int statusCode, String msg) {
            super("Http status exception-" + statusCode + " msg=" + msg);
            this.statusCode = statusCode;
            this.message = msg;
        }

        public String getMsg() {
            if (message == null) {
                return null;
            }
            return message;
        }

        public int getStatusCode() {
            return statusCode;
        }

        private int statusCode = -1;
        private String message = null;
    }
}
