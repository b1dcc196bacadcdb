/*
 * Callbacks from ResourceDownloader: initDownload once, then for each resource a begin call,
 * status updates carrying overall progress ticks, and an end call; finally downloadFinished, or
 * downloadError when run catches an exception.
 */
package com.jaltatia.webCollab.desktopSharing.loader.download;

import com.jaltatia.webCollab.desktopSharing.loader.meta.AppResource;

import java.io.File;
import java.util.Collection;

public interface ResourceDownloadListener
{
    public void initDownload(Collection<AppResource> resourcesToLoad);

    public void beginResourceDownload(String resName);

    public void resourceDownloadStatus(String resName, int value);

    public void endResourceDownload(File resourceFile);

    public void downloadFinished();

    public void downloadError(Exception e);
}
