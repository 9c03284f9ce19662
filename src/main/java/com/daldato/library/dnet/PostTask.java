/*
 * Sends an HTTP request with a fixed byte body on a worker thread and hands the response body to a
 * listener. execute loops over doPost, which checks the network, connects through the base class,
 * writes the body and maps the HTTP reply to internal codes: 1 done, 7 retry, 8 or 9 give up. A 7
 * becomes RetryDownload, which execute answers with a random sleep and another attempt, counted in
 * storage under nf. Any other failure becomes an HttpStatusException whose code is copied into
 * info.status before onTaskEnd. Redirect hops are counted under rc, and het is cleared on some
 * range and precondition errors.
 */
package com.daldato.library.dnet;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.daldato.library.dxbase.DXBConfig;
import com.daldato.library.dxbase.DXBHashUtils;
import com.daldato.library.dxbase.DXBLOG;
import com.daldato.library.dxbase.DXBNetworkState;
import com.daldato.library.dxbase.DXFileUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Post 主要用来做数据上传功能
 */
public class PostTask extends NetworkTaskImpl {
    private final byte[] bytes;
    private final INetworkProgressListener listener;


    /**
     * info.length is overwritten with the body size (1024 for a 1 KiB body), whatever the caller
     * set.
     */
    PostTask(@NonNull Context context, @NonNull byte[] bytes, @NonNull NetWorkTaskInfo info, @NonNull INetworkProgressListener listener) {
        super(context, info);
        this.info.length = bytes.length;
        this.listener = listener;
        this.bytes = bytes;
    }

    /**
     * 9 is final: doPost turns it into an HttpStatusException and execute ends the task without
     * retrying.
     */
    private int handleUnexpectedCode(int responseCode) {
        if (DXBConfig.DEBUG) {
            DXBLOG.logD("Download failed for other responses:" + responseCode);
        }

        return 9;
    }

    /**
     * Stores an empty het value and returns 7, so the post is retried without it.
     */
    private int resetHetFlag(@NonNull NetWorkTaskInfo info) {
        storage.putString("het", "");
        return 7;
    }

    /**
     * 503 is treated as transient: 7 sends the post through execute's retry loop and its random
     * back-off.
     */
    private int handleServiceUnavailable(@NonNull HttpURLConnection conn) {
        if (DXBConfig.DEBUG) {
            DXBLOG.logD("Got HTTP response code 503");
        }
        return 7;
    }

    /**
     * Once the stored hop count rc reaches 5, returns 8 to stop. Otherwise it keeps the resolved
     * Location in info.redirectUrl and returns 7 so the post is retried; a missing Location header
     * also retries.
     */
    private int handleRedirect(@NonNull HttpURLConnection conn, @NonNull NetWorkTaskInfo info) {
        int count = storage.getInt("rc", 5);
        if (count >= 5) {
            return 8;
        }
        String location = conn.getHeaderField("Location");
        if (location == null) {
            return 7;
        }

        if (DXBConfig.VERBOSE) {
            DXBLOG.logD("Location :" + location);
        }

        try {
            // resolved against the previous hop, if any
            URI uri = new URI(info.redirectUrl != null ? info.redirectUrl : info.url);
            location = uri.resolve(new URI(location)).toString();
            info.redirectUrl = location;
        } catch (URISyntaxException ex) {
            if (DXBConfig.VERBOSE) {
                DXBLOG.logE("Couldn't resolve redirect URI " + location + " for " + info.url);
            }
            // An unparsable target drops any stored redirect and fails the post with 9.
            info.redirectUrl = null;
            return 9;
        }
        // Only resolved hops are counted, so after five of them the next redirect gives 8.
        storage.putInt("rc", ++count);
        return 7;
    }

    private int readResponse(@NonNull final HttpURLConnection conn, @NonNull final NetWorkTaskInfo info, @NonNull final INetworkProgressListener listener) {
        InputStream entityStream = null;
        // Response headers are copied only when both header collections were supplied; either one
        // null skips the copy.
        boolean needCopyHeaders = info.headerKeys != null && info.headerKeysWithMultiValue != null;
        if (needCopyHeaders) {
            copyHeaders(conn, info.headerKeys, info.headerKeysWithMultiValue);
        }
        String contentEncoding = conn.getContentEncoding();
        try {
            entityStream = conn.getInputStream();
            if (entityStream == null) {
                return 7;
            }
            // Content-Encoding is matched by substring, so the body is unzipped or inflated before
            // it is read.
            if (contentEncoding != null && contentEncoding.contains("gzip")) {
                entityStream = new GZIPInputStream(entityStream);
            } else if (contentEncoding != null && contentEncoding.contains("deflate")) {
                entityStream = new InflaterInputStream(entityStream);
            }

            // The whole body is read into memory before the listener sees it.
            byte[] result = DXFileUtils.readAllBytes(entityStream);
            DXFileUtils.silentlyClose(entityStream);

            // 200 is reported even when the reply was 206.
            info.status = 200;
            listener.onTaskEnd(context, info, result);

            // clear the stored task state
            storage.deleteData(DXBHashUtils.getStringMD5(info.url));
            // 1 tells doPost the post succeeded and onTaskEnd has already been called.
            return 1;
        } catch (IOException ioe) {
            // the post is retried
        } finally {
            DXFileUtils.silentlyClose(entityStream);
        }
        // Reached after an IOException or a null stream; 7 sends the post back into the retry
        // loop.
        return 7;
    }

    private void doPost(@NonNull final NetWorkTaskInfo info, @NonNull final byte[] bytes, @NonNull final INetworkProgressListener listener) throws HttpStatusException, RetryDownload {
        if (DXBConfig.DEBUG) {
            DXBLOG.logD("start post " + info.url);
        }
        // Checked before connecting; 195 is thrown as a status error, so no network ends the task
        // at once without retries.
        if (!DXBNetworkState.isNetworkAvailable()) {
            throw new HttpStatusException(195, "no allow network");
        }

        HttpURLConnection connection = null;
        int status = 9;
        try {
            connection = connect(context, info, true);
            writeBody(connection, bytes);
            status = handleResponse(connection, info, listener);
            // Throwing from inside the try lets the finally disconnect before execute sleeps.
            if (status == 7) {
                throw new RetryDownload();
            }
        } catch (IOException ioe) {
            if (DXBConfig.DEBUG) {
                DXBLOG.logE("HttpURLConnection connect failed", ioe);
            }
            // A connection or read IOException is treated as transient and retried.
            throw new RetryDownload();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Any code other than 1 and 7 that reaches this point is 8 or 9.
        if (status != 1) {
            throw new HttpStatusException(status, "post error");
        }
    }

    /**
     * Any failure while opening or writing the output stream, not only IOException, becomes 9;
     * since that is not a retry signal, a failed write ends the task.
     */
    private void writeBody(@NonNull final HttpURLConnection conn, byte[] body) throws HttpStatusException {
        DataOutputStream wr = null;
        try {
            wr = new DataOutputStream(conn.getOutputStream());
            wr.write(body);
            wr.flush();
        } catch (Throwable t) {
            if (DXBConfig.DEBUG) {
                DXBLOG.logE("HttpURLConnection sendPost failed", t);
            }
            throw new HttpStatusException(9, "sendPost error");
        } finally {
            DXFileUtils.silentlyClose(wr);
        }

    }

    /**
     * Maps the HTTP code to 1, 7, 8 or 9. Last-Modified is stored under tln before any branch, and
     * it is 0 when the header is absent.
     */
    private int handleResponse(@NonNull final HttpURLConnection conn, @NonNull final NetWorkTaskInfo info, @NonNull final INetworkProgressListener listener) throws  IOException {
        final int statusCode = conn.getResponseCode();
        if (DXBConfig.DEBUG) {
            int numFailed = storage.getInt("nf", 3);
            DXBLOG.logD("received response for " + conn.getURL() + " statusCode=" + statusCode + " retryTime=" + numFailed);
        }
        storage.putLong("tln", conn.getLastModified());

        switch (statusCode) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_PARTIAL:
                return readResponse(conn, info, listener);

            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_SEE_OTHER:
            case 307:
                // Keep the redirect url and retry the post.
                return handleRedirect(conn, info);

            case HttpURLConnection.HTTP_PRECON_FAILED:
                // 412 is retried only when a het value is stored, which is cleared first; with
                // none stored it is a final 9.
                if (!TextUtils.isEmpty(storage.getString("het"))) {
                    return resetHetFlag(info);
                }
                return handleUnexpectedCode(statusCode);

            // 416 always clears het and retries.
            case 416:
                return resetHetFlag(info);

            case HttpURLConnection.HTTP_UNAVAILABLE:
                return handleServiceUnavailable(conn);

            default:
                return handleUnexpectedCode(statusCode);
        }
    }

    /**
     * Executed on network task.
     */
    @Override
    protected void execute() {
        // nf restarts at 0 on each execution. Failures seen at nf 0, 1 and 2 sleep and retry, and
        // the fourth failure sees 3 and ends the task.
        int numFailed = 0;
        storage.putInt("nf", numFailed);
        while (true) {
            try {
                doPost(info, bytes, listener);
                return;
            } catch (RetryDownload rdExp) {
                numFailed = storage.getInt("nf", 3);
                // Up to three retries follow the first attempt; when they run out the task ends
                // with 497, as a download does.
                if (numFailed >= 3) {
                    info.status = 497;
                    listener.onTaskEnd(context, info, null);
                    return;
                }

                // The counter is stored before sleeping so the next failure reads the new value.
                int retryTime = rdExp.getRandomRetryTime();
                storage.putInt("nf", numFailed + 1);
                if (DXBConfig.DEBUG) {
                    DXBLOG.logE("Retry post " + numFailed + " times", rdExp);
                }
                try {
                    // An interrupt cuts the back-off short and the next attempt starts at once.
                    Thread.sleep(retryTime);
                } catch (InterruptedException ie) {
                    // Nothing to do
                }
            } catch (HttpStatusException hse) {
                if (DXBConfig.DEBUG) {
                    DXBLOG.logE("post Failed " + hse.getMsg(), hse);
                }
                // The exception's code becomes the final status, for example 195 for no network or
                // 8 for too many redirects.
                info.status = hse.getStatusCode();
                listener.onTaskEnd(context, info, null);
                return;
            }
        }
    }
}
