/*
 * Lets a caller cancel a running network task.
 */
package com.daldato.library.dnet;

public interface IDownloadController {
    void cancelTask();
}
