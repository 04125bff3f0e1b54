package com.talnelix;

/**
 * Receives a FileDownloader's status changes (1 downloading, 2 error, 3 done) and its progress in
 * percent, on the downloader's own thread.
 */
public interface FileDownloaderListener
{
    void onDownloadStatusChange(int state, FileDownloader downloader);

    void onProgressUpdate(int progress, FileDownloader downloader);
}
