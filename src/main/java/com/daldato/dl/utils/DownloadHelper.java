/*
 * Fetches a video url once and caches it as a file named by the MD5 of the url. init must run
 * first, because it sets the context and the cache folder that enqueueDownload uses. A url whose
 * file already exists completes at once with cached=true. Otherwise a GET runs through
 * NetworkThreadHelper, progress is reported from the Content-Length header, and the body is
 * written to a ".part" file that is then renamed to the final name. Each request ends in exactly
 * one onCompletion or onError call, unless the network call never reports an end.
 */
package com.daldato.dl.utils;

import android.content.Context;

import com.daldato.library.dnet.INetworkProgressListener;
import com.daldato.library.dnet.NetWorkTaskInfo;
import com.daldato.library.dnet.NetworkThreadHelper;
import com.daldato.library.dxbase.DXBHashUtils;
import com.daldato.library.dxbase.DXFileUtils;
import com.duapps.ad.base.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads ad videos through the network library into a cache folder, one file per url.
 */
public class DownloadHelper {
    private static final String TAG = "DownloadHelper";
    /**
     * A single shared instance, created with the class.
     */
    private static final DownloadHelper INSTANCE = new DownloadHelper();
    private Context context;
    private File cacheDir;

    public interface DownloadCallback {
        /** @param cached whether the file was already in the cache */
        void onCompletion(String url, String key, int length, boolean cached);

        void onError(Object error);

        void onProgress(String url, int percent);
    }

    public static DownloadHelper getInstance() {
        return INSTANCE;
    }

    /** Sets the cache folder: dirName under the app's external cache, or its internal one. */
    public synchronized void init(Context context, String dirName) {
        // Keeps the application context, so an Activity passed in is not held.
        this.context = context.getApplicationContext();
        File base = this.context.getExternalCacheDir();
        // When external storage is unavailable, getExternalCacheDir returns null and the internal
        // cache is used instead.
        cacheDir = new File(base != null ? base : this.context.getCacheDir(), dirName);
        DXFileUtils.ensureDirectory(cacheDir);
    }

    public String getCacheKey(String url) {
        // For a non-empty url, the key is 32 lower-case hex characters, and the same url always
        // maps to the same file.
        return url == null || url.isEmpty() ? null : DXBHashUtils.getStringMD5(url);
    }

    public File getCachedFile(String key) {
        return new File(cacheDir, key);
    }

    public void enqueueDownload(final String url, final DownloadCallback callback) {
        final String key = getCacheKey(url);
        final File file = getCachedFile(key);
        // Completes synchronously on the caller's thread, with the file's current length and
        // cached=true.
        if (file.exists()) {
            callback.onCompletion(url, key, (int) file.length(), true);
            return;
        }
        // Given to commonGet together with the Content-Length header name; onUpdateProgress reads
        // the header back from this map.
        final Map<String, List<String>> headers = new HashMap<String, List<String>>();
        NetworkThreadHelper.getInstance().commonGet(context, 3, url, Collections.singletonList("Content-Length"),
                headers, null, new INetworkProgressListener() {
                    @Override
                    public void onTaskStart(Context context, NetWorkTaskInfo info, long totalSize) {
                    }

                    @Override
                    public void onUpdateProgress(Context context, NetWorkTaskInfo info, long progress) {
                        List<String> length = headers.get("Content-Length");
                        // Example: Content-Length 2000000 with 500000 bytes received gives
                        // 500000*100/2000000 = 25 percent. A missing header reports 0.
                        long total = length == null ? 0 : Long.parseLong(length.get(0));
                        callback.onProgress(url, total > 0 ? (int) (progress * 100 / total) : 0);
                    }

                    @Override
                    public void onTaskEnd(Context context, NetWorkTaskInfo info, byte[] data) {
                        // Any status other than 200, or a missing body, ends with onError and
                        // writes nothing.
                        if (info.status != 200 || data == null) {
                            callback.onError("download failed, status " + info.status);
                            return;
                        }
                        // Writing to a side file keeps a partial file from ever having the final
                        // name, which the exists check above would take as a complete cache hit.
                        File part = new File(cacheDir, key + ".part");
                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(part);
                            out.write(data);
                            out.close();
                            out = null;
                            if (!part.renameTo(file)) {
                                throw new IOException("cannot move " + part);
                            }
                            callback.onCompletion(url, key, data.length, false);
                        } catch (IOException e) {
                            LogHelper.e(TAG, "cache write failed", e);
                            // Removes the partial file, so a failed write leaves no leftover
                            // before the next attempt.
                            part.delete();
                            callback.onError(e);
                        } finally {
                            // Closes the stream only when write or close threw before out was set
                            // to null.
                            DXFileUtils.silentlyClose(out);
                        }
                    }
                });
    }
}
