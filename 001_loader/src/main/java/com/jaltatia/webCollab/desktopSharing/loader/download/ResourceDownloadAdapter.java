/*
 * Implements every ResourceDownloadListener callback with an empty body, so a subclass can
 * override just the events it cares about.
 */
package com.jaltatia.webCollab.desktopSharing.loader.download;

import com.jaltatia.webCollab.desktopSharing.loader.meta.AppResource;

import java.io.File;
import java.util.Collection;

public class ResourceDownloadAdapter implements ResourceDownloadListener
{
    @Override
    public void initDownload(Collection<AppResource> resourcesToLoad)
    {

    }

    @Override
    public void beginResourceDownload(String name)
    {

    }

    @Override
    public void resourceDownloadStatus(String name, int value)
    {

    }

    @Override
    public void endResourceDownload(File resourceFile)
    {

    }

    @Override
    public void downloadFinished()
    {

    }

    /**
     * Errors are dropped unless a subclass overrides this.
     */
    @Override
    public void downloadError(Exception e)
    {

    }
}
