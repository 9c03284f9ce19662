package com.daldato.library.dnet;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * What one network task asks for and, once it ends, how it went.
 */
public class NetWorkTaskInfo {
    /** Final status: 200 on success, otherwise the error code the task ended with. */
    public int status;
    public int requestType;
    /** Expected total size of a file download; the body size of a post. */
    public long length;
    /** 2 once the task is cancelled or done. */
    public int state;
    public final String url;
    /** The target file, null for a download into memory. */
    public final File targetFile;
    public String redirectUrl;
    /** User-Agent, sent when not empty. */
    public String userAgent;
    /** Response headers to capture into headerKeysWithMultiValue. */
    public List<String> headerKeys;
    /**
     * Each captured header name maps to all of its values; DownloadHelper reads the first.
     */
    public Map<String, List<String>> headerKeysWithMultiValue;
    /** Extra request headers. */
    public Map<String, String> headerKeyValuePairs;
    /** Whether a post follows redirects by itself. */
    public boolean followRedirects;
    public String netType;
    public boolean isAsync = true;

    /**
     * A download into memory, the same as passing a null path.
     */
    public NetWorkTaskInfo(String url) {
        this(url, null);
    }

    /**
     * A null path means a download into memory, and the body then arrives as onTaskEnd's data.
     */
    public NetWorkTaskInfo(String url, String path) {
        this.url = url;
        this.targetFile = path == null ? null : new File(path);
    }
}
