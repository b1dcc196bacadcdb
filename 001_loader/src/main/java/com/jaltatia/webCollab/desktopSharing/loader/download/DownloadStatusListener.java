/*
 * Receives a resource's total byte length, then running byte counts, during one transfer.
 */
package com.jaltatia.webCollab.desktopSharing.loader.download;

public interface DownloadStatusListener
{
    public void setContentLength(long totalLength);

    public long getContentLength();

    public void setDownloadStatus(long downloadedBytes);
}
