package net.zendezo;

/**
 * Callbacks that FileDownloadTask invokes from its worker thread: progress percentages, then
 * completion or failure.
 */
public interface DownloadListener {
    void onProgress(int progress);
    void onComplete();
    void onError(Exception e);
}
