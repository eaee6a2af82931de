/*
 * FileDownloader reports a completed or failed download through these two methods.
 */
package com.nortedor.nortedor_prod.listener;

public interface DownloadCallback {
    void onFileDownloaded(String fileName);

    void onDownloadError(String response, String fileName);
}
