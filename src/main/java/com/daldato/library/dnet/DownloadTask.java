/*
 * Runs one GET download through a fixed chain: execute loops over performDownload, which checks
 * cancellation and network, sizes up any partial target file with prepareTargetFile, connects, and
 * hands the response to handleResponse. A 200 or 206 goes to downloadBody, which checks the
 * headers, opens an appending file stream or an in-memory buffer, and copies bytes in transferData
 * until end of stream. Integer statuses flow back up: 7 becomes RetryDownload and other failures
 * become an HttpStatusException, which execute retries or records as info.status. The ETag,
 * Content-Length and Last-Modified live in the shared storage row and bytesDownloaded in a field,
 * so later attempts can send conditional and Range requests.
 */
package com.daldato.library.dnet;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.daldato.library.dxbase.DXBConfig;
import com.daldato.library.dxbase.DXBHashUtils;
import com.daldato.library.dxbase.DXBLOG;
import com.daldato.library.dxbase.DXBNetworkState;
import com.daldato.library.dxbase.DXFileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Downloads one task, into info.targetFile when it is set or into memory otherwise, resuming
 * from an existing partial file. Internal status codes are 1 for success, 7 for retry, 10 for an
 * already complete file; any other code ends the task with that status.
 */
public class DownloadTask extends NetworkTaskImpl implements IDownloadController {
    /**
     * Receives the start, progress and end callbacks for this task.
     */
    private final INetworkProgressListener listener;

    DownloadTask(@NonNull Context context, @NonNull NetWorkTaskInfo info,
                 @NonNull INetworkProgressListener listener) {
        super(context, info);
        this.listener = listener;
    }

    /**
     * Logs an unexpected HTTP response code and returns the generic failure status.
     *
     * @param statusCode The HTTP response code.
     * @return the failure status.
     */
    private int handleOtherResponse(int statusCode) {
        if (DXBConfig.DEBUG) {
            DXBLOG.logD("Download failed for other responses:" + statusCode);
        }
        return 9;
    }

    /**
     * Discards a partial file the server no longer accepts (a 416, or a 412 while an ETag is
     * stored) and clears the stored ETag, so the retry sends neither Range nor If-Match:
     * prepareTargetFile then finds no file and restarts from byte zero.
     */
    private int handleObsoleteFile(@NonNull NetWorkTaskInfo info) {
        if (info.targetFile != null) {
            boolean deleted;
            deleted = info.targetFile.delete();
            if (DXBConfig.VERBOSE) {
                DXBLOG.logD("Obsoleted file deleted, start a new file, removed:" + deleted);
            }
        }
        storage.putString("het", "");
        return 7;
    }

    /**
     * Copies in 4 KB chunks until end of stream, updating bytesDownloaded (the running total,
     * including bytes resumed from disk) and perRead (bytes from this connection only), which are
     * checked separately at the end. Returns 1 on a verified end, 7 on a read or write error worth
     * retrying, 600 on cancellation, or 492.
     */
    private int transferData(@NonNull NetWorkTaskInfo info, @NonNull INetworkProgressListener listener,
                             @NonNull InputStream in, @NonNull OutputStream out) {
        byte data[] = new byte[4096];
        int bytesRead;
        long perRead = 0;

        while (true) {
            // The size is checked before each read, so at most one extra 4 KB chunk lands on disk
            // before the task fails. Memory downloads (targetFile == null) are never capped.
            if (info.length > 0 && bytesDownloaded > info.length && info.targetFile != null) {
                // downloaded more than the expected total size
                if (DXBConfig.VERBOSE) {
                    DXBLOG.logD("File size exceeds");
                }
                return 492;
            }
            try {
                bytesRead = in.read(data);
            } catch (IOException ex) {
                // A read failure mid-stream is retried; bytes already written stay in the file,
                // and the next attempt resumes after them.
                return 7;
            }
            if (bytesRead == -1) { // success, end of stream already reached
                if (!checkEndOfStream(info, perRead)) {
                    return 492;
                } else {
                    // The final progress report uses the expected total info.length rather than
                    // bytesDownloaded.
                    listener.onUpdateProgress(context, info, this.info.length);
                    return 1;
                }
            }

            bytesDownloaded += bytesRead;
            perRead += bytesRead;
            try {
                // Flushing each chunk keeps the file length, which a retry resumes from, in step
                // with the bytes counted.
                out.write(data, 0, bytesRead);
                out.flush();
            } catch (IOException ex) {
                // A file write failure gives 492 when the filesystem holding the target has less
                // free space than the chunk just read, and 7 otherwise; a target outside the
                // download cache and external storage makes getFilesystemRoot throw, which
                // performDownload catches as 491. Memory downloads always retry.
                if (this.info.targetFile != null)  {
                    File filesystemRoot = getFilesystemRoot(this.info.targetFile.getAbsolutePath());
                    if (DXFileUtils.getAvailableBytes(filesystemRoot) < bytesRead) {
                        return 492;
                    }
                }
                return 7;
            }
            // Cancellation is polled after each chunk, so a cancel takes effect within one chunk,
            // and that chunk stays written.
            listener.onUpdateProgress(context, info, bytesDownloaded);
            if (isCancelled()) {
                return 600;
            }
        }
    }

    /**
     * Saves the response ETag unconditionally, then compares it with the one the previous response
     * for this URL left. Only when both are non-empty and differ is the partial file deleted and 7
     * returned; for example, a stored A and a new B force a fresh download that sends If-Match B,
     * while an absent value on either side lets the resume go on.
     */
    private int checkEtag(@NonNull NetWorkTaskInfo info, @Nullable String headerETag) {
        int status = 1;
        String prevEtag = storage.getString("het");
        storage.putString("het", headerETag);
        if (TextUtils.isEmpty(headerETag)) {
            return status;
        }
        if (TextUtils.isEmpty(prevEtag)) {
            return status;
        }

        if (!prevEtag.equals(headerETag)) {
            if (DXBConfig.DEBUG) {
                DXBLOG.logD("header=" + headerETag);
            }
            if (DXBConfig.VERBOSE) {
                DXBLOG.logD("Service resouce has changed, download cannot be resumed");
            }
            if (info.targetFile != null) {
                info.targetFile.delete();
            }
            status = 7;
        }

        return status;
    }

    /**
     * The returned 7 becomes a no-argument RetryDownload, whose delay is the 3000 ms default.
     */
    private int handleServiceUnavailable(@NonNull HttpURLConnection conn) {
        // Service unavailable: ask for a retry.
        if (DXBConfig.DEBUG) {
            DXBLOG.logD("Got HTTP response code 503");
        }
        return 7;
    }

    /**
     * Runs only for 200 and 206, before any body byte is read: it applies the ETag check, stores
     * Content-Length in "hcl", then returns 492 for a response with neither a length nor chunked
     * Transfer-Encoding. For example, chunked with no length passes, while a response with neither
     * header fails.
     */
    private int readResponseHeaders(@NonNull HttpURLConnection conn, @NonNull NetWorkTaskInfo task) {
        if (DXBConfig.DEBUG) {
            DXBLOG.logD("readResponseHeaders");
        }
        // Missing headers become empty strings, so checkEtag treats an absent ETag like an empty
        // one.
        final String contentDisposition = conn.getHeaderField("Content-Disposition") == null ? "" : conn.getHeaderField("Content-Disposition");
        final String contentLocation = conn.getHeaderField("Content-Location") == null ? "" : conn.getHeaderField("Content-Location");
        final String eTag = conn.getHeaderField("ETag") == null ? "" : conn.getHeaderField("ETag");

        int error = checkEtag(task, eTag);
        if (error != 1) {
            return error;
        }

        String transferEncoding = conn.getHeaderField("Transfer-Encoding");
        // Content-Length is stored only without Transfer-Encoding. Otherwise "hcl" is emptied, so
        // a length stored by an earlier response is not compared with this one.
        if (transferEncoding == null) {
            storage.putString("hcl", conn.getHeaderField("Content-Length") == null ? "" : conn.getHeaderField("Content-Length"));
        } else {
            storage.putString("hcl", "");
            if (DXBConfig.VERBOSE) {
                DXBLOG.logD("ignoring content-length because of xfer-encoding");
            }
        }

        if (DXBConfig.VERBOSE) {
            DXBLOG.logD("Content-Disposition: " + contentDisposition);
            DXBLOG.logD("Content-Length: " + storage.getString("hcl"));
            DXBLOG.logD("Content-Location: " + contentLocation);
            DXBLOG.logD("Target File: " + task.targetFile);
            DXBLOG.logD("ETag: " + storage.getString("het"));
            DXBLOG.logD("Transfer-Encoding: " + transferEncoding);
        }

        boolean noSizeInfo = TextUtils.isEmpty(storage.getString("hcl")) && (transferEncoding == null || !transferEncoding.equalsIgnoreCase("chunked"));

        if (noSizeInfo) {
            return 492;
        }
        return 1;
    }

    /**
     * 200 and 206 read the body, 301, 302, 303 and 307 retry against the redirect target, 416
     * restarts the file and 503 retries; any other code ends the task with 9.
     */
    private int handleResponse(@NonNull HttpURLConnection conn, @NonNull NetWorkTaskInfo task, @NonNull INetworkProgressListener listener) throws IOException {
        final int statusCode = conn.getResponseCode();

        if (DXBConfig.DEBUG) {
            final int retryTime = storage.getInt("nf", 3);
            DXBLOG.logD("received response for " + conn.getURL() + " statusCode=" + statusCode
                    + " retryTime=" + retryTime);
        }
        // The Last-Modified value is stored before the status is examined, so even a failed or
        // redirect response updates the If-Unmodified-Since used on the next attempt.
        storage.putLong("tln", conn.getLastModified());

        switch (statusCode) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_PARTIAL: // file resume
                return downloadBody(conn, task, listener);
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_SEE_OTHER:
            case 307:
                return handleRedirect(conn, task);
            case 416:
                return handleObsoleteFile(task);
            // A 412 restarts the file only when an ETag is stored, and so may have been sent as
            // If-Match; without one it ends the task with 9.
            case HttpURLConnection.HTTP_PRECON_FAILED: // etag failure, we have eTag, then etag no match
                if (!TextUtils.isEmpty(storage.getString("het"))) {
                    return handleObsoleteFile(task);
                }
                return handleOtherResponse(statusCode);
            case HttpURLConnection.HTTP_UNAVAILABLE:
                return handleServiceUnavailable(conn);

            default:
                return handleOtherResponse(statusCode);
        }
    }

    /**
     * Runs one attempt: 7 turns into RetryDownload and any other non-success status into
     * HttpStatusException, while a normal return means downloadBody already reported success.
     * Cancellation and network come first, then prepareTargetFile sets bytesDownloaded, which
     * connect uses for the Range header.
     */
    private void performDownload(@NonNull NetWorkTaskInfo task, @NonNull INetworkProgressListener listener) throws HttpStatusException, RetryDownload {
        if (isCancelled()) {
            info.status = 600;
            throw new HttpStatusException(info.status, " task stop");
        }

        if (DXBConfig.DEBUG) {
            DXBLOG.logD("start download " + task.toString());
        }

        if (!DXBNetworkState.isNetworkAvailable()) {
            throw new HttpStatusException(195, "no allow network");
        }

        // 10 means the file already has the full length; it leaves as status 200 through the
        // exception path, so execute reports it with a null body.
        int result = prepareTargetFile(task);
        if (result == 10) { // file already finished.
            throw new HttpStatusException(200, "Download already finished");
        } else if (result == 1) {
            // prepare success, then connect to server.
            HttpURLConnection conn = null;
            try {
                conn = connect(context, task, false);
                conn.connect();
                result = handleResponse(conn, task, listener);
            } catch (IOException ex) {
                if (DXBConfig.DEBUG) {
                    DXBLOG.logE("HttpURLConnection connect failed", ex);
                }
                throw new RetryDownload();
            } catch (Throwable e) {
                if (DXBConfig.DEBUG) {
                    DXBLOG.logE("HttpURLConnection connect failed", e);
                }
                result = 491;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        if (result == 1) {
            // download already success.
        } else if (result == 7) {
            // need to retry.
            throw new RetryDownload();
        } else {
            throw new HttpStatusException(result, "target file error");
        }
    }

    /**
     * Compares two counts: perReadLen against the Content-Length of this response, and
     * bytesDownloaded against the expected total task.length. Resuming a 5000-byte file from 1000,
     * a 206 with Content-Length 4000 passes when 4000 bytes arrive, while 3999 fails both checks.
     * Memory downloads pass regardless.
     */
    private boolean checkEndOfStream(@NonNull NetWorkTaskInfo task, long perReadLen) {
        String contentLength = storage.getString("hcl");
        boolean lengthMismatched = !TextUtils.isEmpty(contentLength) &&
                (perReadLen != Integer.parseInt(contentLength));
        if (task.length > 0 && task.length != bytesDownloaded) {
            lengthMismatched = true;
        }
        if (DXBConfig.VERBOSE) {
            DXBLOG.logD("handle end of stream, excepted size:" + contentLength
                    + ", byte transferred this time:" + perReadLen
                    + ", totalBytes:" + task.length
                    + ", bytesSoFar:" + bytesDownloaded
                    + ", matches:" + !lengthMismatched);
        }

        if (!lengthMismatched || task.targetFile == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Chooses where a file download starts; with no target it returns 1 at once and leaves
     * bytesDownloaded untouched. Otherwise it needs a positive expected length and an allowed path
     * (else 492), deletes an empty existing file, returns 10 when the file already has the
     * expected length, resumes from the size of any other non-empty file, and creates missing
     * parent directories.
     */
    private int prepareTargetFile(@NonNull NetWorkTaskInfo task) {
        int error = 1;
        if (task.targetFile == null) {
            return error;
        }
        // A missing or deleted file restarts from byte zero.
        bytesDownloaded = 0;

        if (task.length <= 0) { // total size unknown.
            error = 492;

            return error;
        }

        if (!isAllowedPath(task.targetFile.getAbsolutePath())) {
            error = 492;
            return error;
        }

        if (task.targetFile.exists()) {
            long fileLen = task.targetFile.length();
            if (fileLen == 0) { // empty file.
                if (DXBConfig.VERBOSE) {
                    DXBLOG.logD("Obsoleted file deleted");
                }
                task.targetFile.delete();
            } else {
                if (DXBConfig.VERBOSE) {
                    DXBLOG.logD("Download resumed from:" + fileLen);
                }

                if (fileLen == info.length) {
                    // the file already download success.
                    error = 10;
                } else {
                    // download resume.
                    bytesDownloaded = fileLen;
                }
            }
        } else { // target file does not exist.
            File parentFile = task.targetFile.getParentFile();
            if (parentFile != null && !DXFileUtils.ensureDirectory(parentFile)) {
                error = 492;
            }
        }
        return error;
    }

    /**
     * Ends with 8 once the stored count in "rc" reaches 5. Otherwise it resolves Location, saves
     * the result in task.redirectUrl and increments the count, and the returned 7 makes
     * performDownload retry against the new URL. A missing Location retries the same URL; an
     * unresolvable one ends with 9.
     */
    private int handleRedirect(@NonNull HttpURLConnection conn, @NonNull NetWorkTaskInfo task) {
        int redirectCount = storage.getInt("rc", 5);
        if (redirectCount >= 5) {
            return 8;
        }

        String location = conn.getHeaderField("Location");
        // Location Header not found.
        if (location == null) {
            return 7;
        }

        if (DXBConfig.VERBOSE) {
            DXBLOG.logD("Location :" + location);
        }

        try {
            String origUri = task.redirectUrl != null ? task.redirectUrl : info.url;
            // The redirect is resolved against the previous hop, or the original URL info.url on
            // the first. The result goes in task.redirectUrl, which connect prefers on the next
            // attempt.
            task.redirectUrl = new URI(origUri).resolve(new URI(location)).toString();
        } catch (URISyntaxException ex) {
            if (DXBConfig.VERBOSE) {
                DXBLOG.logE("Couldn't resolve redirect URI " + location + " for " + info.url);
            }
            task.redirectUrl = null;
            return 9;
        }
        // The count is kept in storage rather than a field, so it accumulates across the retries
        // of execute.
        storage.putInt("rc", ++redirectCount);
        return 7;
    }

    /**
     * Once the headers pass, it copies the requested response headers, reports onTaskStart with
     * the resume offset and streams the body. On success it sets task.status to 200, marks the
     * state 2 through cancelTask, delivers onTaskEnd with null for a file or the buffered bytes
     * for memory, and deletes this URL's storage row so its stored ETag and counters are not
     * reused.
     */
    private int downloadBody(@NonNull HttpURLConnection conn, @NonNull NetWorkTaskInfo task, @NonNull INetworkProgressListener listener) {
        int status = readResponseHeaders(conn, task);
        if (status != 1) {
            return status;
        }

        if (task.headerKeys != null && task.headerKeysWithMultiValue != null) {
            copyHeaders(conn, task.headerKeys, task.headerKeysWithMultiValue);
        }

        if (isCancelled()) {
            status = 600;
            return status;
        }
        listener.onTaskStart(context, task, bytesDownloaded);

        OutputStream os = null;
        if (task.targetFile != null) { // save file
            try {
                // Append mode keeps the bytes already on disk, so a 206 body continues the partial
                // file at bytesDownloaded.
                os = new FileOutputStream(task.targetFile, true);
            } catch (FileNotFoundException ex) {
                if (DXBConfig.VERBOSE) {
                    ex.printStackTrace();
                }
                status = 492;
                return status;
            }
        } else { // save data to memory
            os = new ByteArrayOutputStream();
        }

        final String transEncoding = conn.getContentEncoding();
        InputStream is = null;

        try {
            is = conn.getInputStream();
            if (is != null) {
                // Content-Encoding picks the decoder, and gzip wins when both names appear; any
                // other encoding is read as is.
                if (transEncoding != null && transEncoding.contains("gzip")) {
                    is = new GZIPInputStream(is);
                } else if (transEncoding != null && transEncoding.contains("deflate")) {
                    is = new InflaterInputStream(is);
                }
                // Content-Length counts the encoded bytes, which cannot be compared with the decoded.
                if (is instanceof InflaterInputStream) {
                    // With "hcl" empty, checkEndOfStream skips the per-connection check and relies
                    // on the total against task.length alone.
                    storage.putString("hcl", "");
                }
                status = transferData(task, listener, is, os);

                // Closed before onTaskEnd so the listener sees a closed file; the finally closes
                // again for the failure paths.
                DXFileUtils.silentlyClose(os);
                DXFileUtils.silentlyClose(is);

                if (status == 1) {
                    task.status = 200;
                    // 下载成功
                    cancelTask();
                    if (task.targetFile != null) { // save file
                        listener.onTaskEnd(context, task, null);
                    } else {
                        byte data[] = ((ByteArrayOutputStream) os).toByteArray();
                        listener.onTaskEnd(context, task, data);
                    }
                    // This key equals the constructor's storage key, the MD5 of the task URL.
                    storage.deleteData(DXBHashUtils.getStringMD5(task.url));
                }
            } else {
                // A null stream is treated as retryable.
                status = 7;
            }
        } catch (IOException ex) {
            status = 7;
        } finally {
            DXFileUtils.silentlyClose(os);
            DXFileUtils.silentlyClose(is);
        }

        return status;
    }

    /**
     * Picks the mount whose path prefixes the target so its free space can be measured; the throw
     * reaches performDownload as status 491.
     */
    private File getFilesystemRoot(@NonNull String path) {
        File cache = Environment.getDownloadCacheDirectory();

        if (path.startsWith(cache.getPath())) {
            return cache;
        }

        File external = Environment.getExternalStorageDirectory();
        if (path.startsWith(external.getPath())) {
            return external;
        }

        throw new IllegalArgumentException("Cannot determine filesystem root for " + path);
    }

    /**
     * Reads state under the lock on info, the same lock cancelTask takes, so a cancel from another
     * thread is seen by the next check.
     */
    private boolean isCancelled() {
        synchronized (info) {
            return info.state == 2;
        }
    }

    @Override
    protected void execute() {
        // Resetting the counter gives each execute its full retry budget even if the stored row
        // still holds a count.
        storage.putInt("nf", 0);

        // 开始下载
        boolean finish = false;
        while (!finish) {
            try {
                performDownload(info, listener);
                // A normal return is a success that downloadBody has already ended with onTaskEnd.
                return;
            } catch (RetryDownload ex) { // retry
                // Counts 0, 1 and 2 each allow another attempt after the delay; a RetryDownload at
                // count 3 ends the task with 497, so at most four attempts run.
                int retryTime = storage.getInt("nf", 3);
                if (retryTime < 3) {
                    int randomRetryTime = ex.getRandomRetryTime();
                    storage.putInt("nf", retryTime + 1);
                    if (DXBConfig.DEBUG) {
                        DXBLOG.logE("Retry Download " + retryTime + " times", ex);
                    }
                    // sleep some radom time retry
                    try {
                        // An interruption only cuts the wait short; the loop then tries again.
                        Thread.sleep(randomRetryTime);
                    } catch (InterruptedException e) {
                    }
                } else {
                    finish = true;
                    info.status = 497;
                }
            } catch (HttpStatusException ex) { // http status error
                finish = true;
                if (DXBConfig.DEBUG) {
                    DXBLOG.logE("Download Failed " + ex.getMsg(), ex);
                }
                info.status = ex.getStatusCode();
                // A 492 deletes the partial file so the next download starts from zero rather than
                // resuming from it.
                if (ex.getStatusCode() == 492) {
                    if (info.targetFile != null) {
                        info.targetFile.delete();
                    }
                }
            }
        }

        // cancel task
        cancelTask();
        // Every outcome but a downloaded body ends here, with a null body.
        listener.onTaskEnd(context, info, null);
    }

    /**
     * Marks the state 2 under the lock on info; transferData, downloadBody and performDownload
     * poll it and stop with 600.
     */
    @Override
    public void cancelTask() {
        synchronized (info) {
            info.state = 2;
        }
    }
}
