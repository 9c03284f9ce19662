package com.daldato.library.dnet;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface INetworkProgressListener {
    void onTaskStart(@NonNull Context context, @NonNull NetWorkTaskInfo info, long totalSize);

    /**
     * progress is the bytes so far; DownloadHelper divides it by Content-Length to get a percent.
     */
    void onUpdateProgress(@NonNull Context context, @NonNull NetWorkTaskInfo info, long progress);

    /** Called once per task; data is the body of a memory download or a post, else null. */
    void onTaskEnd(@NonNull Context context, @NonNull NetWorkTaskInfo info, @Nullable byte[] data);
}
