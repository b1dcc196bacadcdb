/*
 * Mutable holder for one GET request passed to HttpHelper.performGet: the source URL, the worker
 * that consumes the body and fixes the result type T, an optional status listener and the retry
 * count. The shorter constructors default the listener to null and the retry count to 0.
 */
package com.jaltatia.webCollab.desktopSharing.loader.transport;

import com.jaltatia.webCollab.desktopSharing.loader.download.DownloadStatusListener;

public class HttpRequestVO<T> {

    private String srcUrl;
    private InputStreamWorker<T> worker;
    /**
     * May be null, in which case performGet and the workers skip progress updates.
     */
    private DownloadStatusListener statusListener;
    /**
     * Read by performGet to scale the timeout: each retry adds DEFAULT_TIMEOUT, so 0 gives 5000 ms
     * and 2 gives 15000 ms.
     */
    private int retryCount;
    
    public HttpRequestVO(String srcUrl, InputStreamWorker<T> worker) {
        this(srcUrl, worker, null, 0);
    }
    
    public HttpRequestVO(String srcUrl, InputStreamWorker<T> worker, DownloadStatusListener statusListener) {
        this(srcUrl, worker, statusListener, 0);
    }
    
    public HttpRequestVO(String srcUrl, InputStreamWorker<T> worker, DownloadStatusListener statusListener, int retryCount) {
        this.srcUrl = srcUrl;
        this.worker = worker;
        this.statusListener = statusListener;
        this.retryCount = retryCount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public String getSrcUrl() {
        return srcUrl;
    }

    public InputStreamWorker<T> getWorker() {
        return worker;
    }

    public DownloadStatusListener getStatusListener() {
        return statusListener;
    }
    
    public void setSrcUrl(String srcUrl) {
        this.srcUrl = srcUrl;
    }

    public void setWorker(InputStreamWorker<T> worker) {
        this.worker = worker;
    }

    public void setStatusListener(DownloadStatusListener statusListener) {
        this.statusListener = statusListener;
    }
    
}
