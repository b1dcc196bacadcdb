/*
 * Runs on its own thread to bring the local cache up to date: it claims a timestamped lock file in
 * the cache directory, optionally clears the cache, decides which resources are missing or stale,
 * downloads each one with retries and reports progress to listeners. Another process's lock is
 * respected only while its timestamp is under 20 seconds old, so this thread rewrites the lock
 * before every resource and at most every 3 seconds during transfers. Progress is counted in
 * ticks: 100 is split evenly among the resources, and each resource's byte progress advances a
 * running total.
 */
package com.jaltatia.webCollab.desktopSharing.loader.download;

import com.jaltatia.webCollab.desktopSharing.loader.AppLoaderContext;
import com.jaltatia.webCollab.desktopSharing.loader.cache.ApplicationCache;
import com.jaltatia.webCollab.desktopSharing.loader.exception.AppDescriptorException;
import com.jaltatia.webCollab.desktopSharing.loader.meta.AppDescriptorLoader;
import com.jaltatia.webCollab.desktopSharing.loader.meta.AppResource;
import com.jaltatia.webCollab.desktopSharing.loader.meta.ApplicationDescriptor;
import com.jaltatia.webCollab.desktopSharing.loader.meta.XmlApplicationDescriptor;
import com.jaltatia.webCollab.desktopSharing.loader.transport.DownloadException;
import com.jaltatia.webCollab.desktopSharing.loader.transport.FileDownloadInputStreamWorker;
import com.jaltatia.webCollab.desktopSharing.loader.transport.HttpHelper;
import com.jaltatia.webCollab.desktopSharing.loader.transport.HttpRequestVO;
import com.jaltatia.webCollab.desktopSharing.loader.transport.InputStreamWorker;
import com.jaltatia.webCollab.desktopSharing.loader.util.IoUtils;
import com.jaltatia.webCollab.desktopSharing.loader.util.ResourceHelper;
import com.jaltatia.webCollab.desktopSharing.loader.util.VLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ResourceDownloader extends Thread
{
    /**
     * Total attempts per resource, counting the first: retryCount takes the values 0, 1 and 2
     * before the error is rethrown.
     */
    private static final int DOWNLOAD_RETRIES = 3;
    /**
     * Copy-on-write, so the fire methods iterate over a snapshot, and a listener added from
     * another thread mid-run cannot cause a ConcurrentModificationException.
     */
    private List<ResourceDownloadListener> listeners;
    /**
     * Per-instance lock that serializes this downloader's reads, writes and deletes of the lock
     * file; other processes are kept apart only by the file's timestamp.
     */
    private Lock lock;
    /**
     * Time in milliseconds of the last successful lock-file write, used by fireDownloadStatus to
     * limit how often the lock is renewed.
     */
    private long lastLockTouch;

    public ResourceDownloader()
    {
        this.listeners = new CopyOnWriteArrayList<ResourceDownloadListener>();
        this.lock = new ReentrantLock();
    }

    /**
     * May be called while the download runs. fireDownloadFinished holds this downloader's lock, so
     * a caller holding it too either adds its listener in time or finds the download finished.
     */
    public void addDownloadListener(ResourceDownloadListener listener)
    {
        this.listeners.add(listener);
    }

    public void run()
    {
        try {
            // The lock is taken before the ALWAYS purge, so the cache is not cleared while a
            // holder of a fresh lock may still be downloading.
            this.lockCacheDir();
            ApplicationCache.ClearPolicy cachePolicy = AppLoaderContext.getInstance().getCachePolicy();
            // ALWAYS also deletes the descriptor, forcing the full-download path; the lock file
            // written just before stays.
            if (cachePolicy == ApplicationCache.ClearPolicy.ALWAYS) {
                ApplicationCache.getInstance().invalidate(true);
            }

            Collection<AppResource> resourcesToLoad = this.findResourcesToLoad();
            // Listeners get initDownload even for an empty set; skipping startDownload when the
            // set is empty also keeps 100 / size from dividing by zero.
            this.fireInitDownload(resourcesToLoad);

            if (resourcesToLoad.size() > 0) {
                this.startDownload(resourcesToLoad);
            }

            // Reached only when every step succeeded; any exception skips this and goes to
            // downloadError, and the finally block removes the lock file either way.
            this.fireDownloadFinished();
        }
        catch (Exception e) {
            this.fireDownloadError(e);
        }
        finally {
            this.unlockCacheDir();
        }
    }

    private void lockCacheDir() throws InterruptedException, IOException
    {
        File lock = ApplicationCache.getInstance().getLock();

        // A lock that is missing, unreadable or older than 20 seconds is deleted right away; a
        // fresh one is waited on.
        if (this.isLockValid(lock)) {
            VLog.log("Concurrent download (or incomplete previous download) detected, waiting for lock release (or " +
                     "timeout)...");
        }
        else {
            // delete potentially obsolete lock
            this.unlockCacheDir();
        }

        // Polls once per second. A holder that keeps renewing every 3 seconds stays valid, so this
        // waits until it unlocks or stops renewing for 20 seconds. An interrupt during sleep
        // propagates and ends the run through downloadError.
        while (this.isLockValid(lock)) {
            sleep(1000);
            VLog.log("Waiting for lock release (or timeout)...");
        }

        // delete potentially obsolete lock
        this.unlockCacheDir();

        // LOCK
        this.touchLock();
    }

    /**
     * Valid means the file exists and holds a millisecond timestamp from the last 20 seconds. For
     * example, a lock written at 10,000 and checked at 25,000 gives 15,000 and is still valid;
     * checked at 31,000 it gives 21,000 and counts as stale. Content that cannot be read or parsed
     * as a long counts as no lock.
     */
    private boolean isLockValid(File fileLock)
    {
        this.lock.lock();

        try {
            if (!fileLock.exists()) {
                return false;
            }

            try {
                String lockContent = ResourceHelper.readFileAsString(fileLock);

                long lockCreated = Long.parseLong(lockContent);

                // older than 20 seconds -> treat as non-existent
                return System.currentTimeMillis() - lockCreated < 20000L;
            }
            catch (Exception e) {
                // treat invalid
            }

            return false;
        }
        finally {
            this.lock.unlock();
        }
    }

    /**
     * Overwrites the lock file with the current time in milliseconds as decimal text, the format
     * isLockValid parses. lastLockTouch is updated only after the write succeeded; an IOException
     * propagates to the caller.
     */
    private void touchLock() throws IOException
    {
        this.lock.lock();

        try {
            File lock = ApplicationCache.getInstance().getLock();

            FileOutputStream lockOs = null;

            try {
                lockOs = new FileOutputStream(lock);
                long time = System.currentTimeMillis();

                lockOs.write(Long.toString(time).getBytes());
                lockOs.flush();

                this.lastLockTouch = time;
            }
            finally {
                IoUtils.closeQuietly(lockOs);
            }
        }
        finally {
            this.lock.unlock();
        }
    }

    /**
     * Deletes the lock file if present. If that fails, the file is scheduled for deletion at exit,
     * and in the meantime other processes treat it as stale 20 seconds after its last renewal.
     */
    private void unlockCacheDir()
    {
        this.lock.lock();

        try {
            File lock = ApplicationCache.getInstance().getLock();
            if (lock.exists()) {
                VLog.log("Unlocking download...");
                boolean deleted = lock.delete();
                if (!deleted) {
                    lock.deleteOnExit();
                }
            }
        }
        finally {
            this.lock.unlock();
        }
    }

    private void startDownload(Collection<AppResource> resourcesToLoad) throws IOException
    {
        int resourcesToDownload = resourcesToLoad.size();
        // Integer division: with 3 resources each gets 33 ticks, so a full run ends at 99 rather
        // than 100.
        int ticksPerResource = 100 / resourcesToDownload;

        int currentTicks = 0;
        for (AppResource lib : resourcesToLoad) {
            String libHref = lib.getHref();

            this.fireBeginDownload(libHref);

            // RENEW lock
            this.touchLock();

            // currentTicks is reassigned only on success, so a retry restarts this resource's
            // progress from the tick it began at. After the third failed attempt the IOException
            // is rethrown, which aborts the remaining resources.
            int retryCount = 0;
            while (retryCount < DOWNLOAD_RETRIES) {
                if (retryCount > 0) {
                    VLog.log("Download retry: " + retryCount + " of " + DOWNLOAD_RETRIES);
                }

                try {
                    currentTicks = this.doDownload(ticksPerResource, currentTicks, libHref, retryCount);
                    break;
                }
                catch (IOException e) {
                    VLog.log("Download error occurred for resource: " + libHref, e);
                    retryCount++;

                    // wait between retries
                    try {
                        // An interrupt during the one-second pause is swallowed, and the next
                        // attempt starts at once.
                        Thread.sleep(1000L);
                    }
                    catch (InterruptedException e1) {
                        // ignored
                    }

                    if (retryCount >= DOWNLOAD_RETRIES) {
                        VLog.log("Failed to download resource after " + DOWNLOAD_RETRIES +
                                 " attempts: " + libHref, e);
                        throw e;
                    }
                }
            }

            // done
            this.fireEndDownload(resolveCacheFile(libHref));
        }
    }

    /**
     * Each attempt gets a fresh DownloadProgressStatus starting at currentTicks. Its result is the
     * last tick it reported; if the transfer never called setDownloadStatus, the result is 0 and
     * the next resource counts from 0.
     */
    private int doDownload(int ticksPerResource, int currentTicks, String libHref, int currentRetry) throws IOException
    {
        DownloadProgressStatus status = new DownloadProgressStatus(libHref, currentTicks, ticksPerResource);
        this.downloadLib(libHref, status, currentRetry);
        return status.getResultTicks();
    }

    private void fireInitDownload(Collection<AppResource> resourcesToLoad)
    {
        for (ResourceDownloadListener listener : this.listeners) {
            listener.initDownload(resourcesToLoad);
        }
    }

    private void fireBeginDownload(String resName)
    {
        for (ResourceDownloadListener listener : this.listeners) {
            listener.beginResourceDownload(resName);
        }
    }

    private void fireDownloadStatus(String resName, int count)
    {
        // renew the lock at most every 3 seconds while downloading
        if ((System.currentTimeMillis() - this.lastLockTouch) > 3000L) {
            // A failed renewal is only logged, so the transfer goes on; renewing every 3 seconds
            // keeps the lock well inside the 20-second staleness window.
            try {
                this.touchLock();
            }
            catch (IOException e) {
                VLog.error(e);
            }
        }

        for (ResourceDownloadListener listener : this.listeners) {
            listener.resourceDownloadStatus(resName, count);
        }
    }

    private void fireEndDownload(File res)
    {
        for (ResourceDownloadListener listener : this.listeners) {
            listener.endResourceDownload(res);
        }
    }

    private synchronized void fireDownloadFinished()
    {
        for (ResourceDownloadListener listener : this.listeners) {
            listener.downloadFinished();
        }
    }

    private void fireDownloadError(Exception e)
    {
        for (ResourceDownloadListener listener : this.listeners) {
            listener.downloadError(e);
        }
    }

    /**
     * Any exception while loading the cached descriptor gives false, which sends
     * findResourcesToLoad down the full-download branch.
     */
    private boolean isCachedDescriptorParsable()
    {
        try {
            ApplicationCache.getInstance().getCachedDescriptor();
            return true;
        }
        catch (Exception e) {
            VLog.log("WARN: Cached descriptor cannot be read/parsed", e);
            return false;
        }
    }

    /**
     * Works in two passes. The first pass picks a starting set from the descriptors: with a usable
     * cached descriptor it loads the server's descriptor and, only if the two differ, takes the
     * modified resources and overwrites the cached copy; without one it takes every resource of
     * the downloaded descriptor. The second pass checks every resource of the context's descriptor
     * against the files on disk, so it can drop entries from the first pass and also add resources
     * the descriptors agreed on. The result is a HashSet, so add and remove depend on AppResource
     * equality.
     */
    private Collection<AppResource> findResourcesToLoad() throws AppDescriptorException, IOException
    {
        VLog.log("Looking for resources to load...");

        String appDescUrl = AppLoaderContext.getInstance().getJnlpURL();
        VLog.log("Loading: " + appDescUrl);

        Collection<AppResource> resourcesToLoad = new HashSet<AppResource>();

        if (ApplicationCache.getInstance().getAppDescriptor().exists() &&
            ApplicationCache.getInstance().getAppDescriptor().length() != 0 &&
            this.isCachedDescriptorParsable()) {
            // cache exists, load only the diff
            XmlApplicationDescriptor desc = AppDescriptorLoader.loadDescriptor(appDescUrl);
            // The context descriptor is set here so that getResourceAbsoluteUrl, used in the
            // second pass, can build URLs.
            AppLoaderContext.getInstance().setAppDescriptor(desc);

            // getCachedDescriptor parses the file again here, before saveApplicationDescriptor
            // below replaces it.
            if (!ApplicationCache.getInstance().getCachedDescriptor().equals(desc)) {
                resourcesToLoad = ApplicationCache.getInstance().getModifiedResources(desc);
                ApplicationCache.getInstance().saveApplicationDescriptor(desc);
                VLog.log("Cache present, loading diff libs: " + resourcesToLoad);
            }
            else {
                VLog.log("Cache is up to date.");
            }
        }
        else {
            // no cache, load all
            ApplicationDescriptor desc = AppDescriptorLoader.downloadDescriptor(appDescUrl);
            VLog.log("Cache empty, loading all libs: " + desc.getResources());
            resourcesToLoad = new HashSet<AppResource>(desc.getResources());
            AppLoaderContext.getInstance().setAppDescriptor(desc);
        }

        VLog.log("AppDesc loaded: \n" + ResourceHelper.readFileAsString(ApplicationCache.getInstance().getAppDescriptor()));

        ApplicationDescriptor appDescriptor = AppLoaderContext.getInstance().getAppDescriptor();
        VLog.log("AppDesc parsed: " + appDescriptor);

        // 2nd choke point - evaluate if really needs to be loaded
        Collection<AppResource> resources = new HashSet<AppResource>(appDescriptor.getResources());

        for (AppResource resource : resources) {
            File resourceLocation = resolveCacheFile(resource.getHref());

            // NOT RELIABLE since server might not provide content-length
            int targetLength = HttpHelper.tryGetFileSize(this.getResourceAbsoluteUrl(resource.getHref()));
            VLog.log("Target resource length: " + targetLength + ", resource: " + resource);
            // Example: the server reports 10,000 bytes. A cached file of 10,000 bytes is skipped,
            // and so is any non-empty file when the size is unknown; an 8,000-byte file is deleted
            // and the resource is queued.
            if (resourceLocation.exists() &&
                resourceLocation.length() != 0 &&
                (targetLength <= 0 || resourceLocation.length() == targetLength)) {
                if (resourceLocation.exists() && resourceLocation.length() > 0) {
                    VLog.log("Skipping resource (already in cache): " + resource);
                    resourcesToLoad.remove(resource);
                }
                continue;
            }

            // resource file exists and is invalid
            if (resourceLocation.exists()) {
                // A failed delete is only logged; the resource is still queued below.
                boolean delete = resourceLocation.delete();
                if (!delete) {
                    VLog.log("WARN: Could not delete: " + resourceLocation.getAbsolutePath() + ", probably other " +
                             "instance already running...");
                }
            }

            // cheking for temp/unfinished download
            File partialDownload = ApplicationCache.getTempLocation(resourceLocation);
            // A partial file of exactly the known length is taken as complete, and the resource
            // leaves the set whether or not the rename succeeds. With an unknown length the
            // partial file is deleted; with a known length and a different size it is left in
            // place for the download worker.
            if (partialDownload.exists()) {
                // it's possible that other instance downloaded this resource just now
                if (targetLength > 0 && partialDownload.length() == targetLength) {
                    boolean ok = partialDownload.renameTo(resourceLocation);

                    if (!ok) {
                        VLog.log("WARN: could not rename complete download of temp resource into target name: " +
                                 partialDownload.getAbsolutePath());
                    }
                    else {
                        VLog.log("Partial download found and is complete, renamed to target: " +
                                 resourceLocation.getAbsolutePath());
                    }

                    resourcesToLoad.remove(resource);
                    continue;
                }

                // cannot resume if length is unknown (we cannot verify if other side length is different (eg.
                // updated)
                if (targetLength <= 0) {
                    VLog.log("Deleting incomplete partial download, targetSize is unknown hence cannot resume: " +
                             partialDownload.getAbsolutePath());
                    partialDownload.delete();
                }
            }

            VLog.log("Adding dff resource to download: " + resource);
            // Adding to a HashSet does nothing if the first pass already queued this resource.
            resourcesToLoad.add(resource);
        }

        return resourcesToLoad;
    }

    private String getResourceAbsoluteUrl(String libName)
    {
        // Joins the context descriptor's base URL and the href with a slash, e.g. base B and
        // lib/a.jar give B/lib/a.jar. The context descriptor must already be set.
        return AppLoaderContext.getInstance().getAppDescriptor().getResourceBaseUrl() + "/" + libName;
    }

    /**
     * Rejects an href whose canonical path leaves the cache directory, e.g. ../x.jar. The trailing
     * separator stops a sibling directory that shares the prefix, such as .wcc_cache2, from
     * passing. Because downloadLib calls this inside the retry loop, the IOException it throws is
     * retried like a transfer error.
     */
    private static File resolveCacheFile(String href) throws IOException
    {
        File cacheDir = ApplicationCache.getInstance().getCacheDir();
        File target = new File(cacheDir, href);
        String basePath = cacheDir.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Resource path is outside of the cache dir: " + href);
        }
        return target;
    }

    private void downloadLib(String libName, DownloadStatusListener listener, int currentRetry) throws IOException
    {
        File targetLocation = resolveCacheFile(libName);

        downloadFile(this.getResourceAbsoluteUrl(libName), targetLocation, listener, currentRetry);
    }

    private void downloadFile(String srcUrl, File targetLocation, DownloadStatusListener listener,
                              int currentRetry) throws IOException
    {
        try {
            InputStreamWorker<Long> worker = new FileDownloadInputStreamWorker(targetLocation);
            HttpRequestVO<Long> vo = new HttpRequestVO<Long>(srcUrl, worker, listener, currentRetry);
            HttpHelper.performGet(vo);
        }
        catch (DownloadException e) {
            // A 416 answer triggers one immediate extra request with resume disabled, and that
            // request's errors propagate to the retry loop in startDownload. Every other
            // DownloadException is rethrown unchanged.
            VLog.log("ERROR: problem with downloading resource: " + srcUrl, e);

            // 416: requested range not satisfiable
            if (e.getHttpResponseCode() == 416) {
                VLog.log("Will re-retry from scratch (resume=false)...");

                // retry from scratch now
                InputStreamWorker<Long> worker = new FileDownloadInputStreamWorker(targetLocation, false);
                HttpRequestVO<Long> vo = new HttpRequestVO<Long>(srcUrl, worker, listener, currentRetry);
                HttpHelper.performGet(vo);
            }
            else {
                throw e;
            }
        }
    }

    /**
     * Maps one resource's byte progress onto its share of the overall ticks. E.g. 5,000 of 10,000
     * bytes over 33 ticks from a start of 33 reports 33 + 16 = 49.
     */
    private class DownloadProgressStatus implements DownloadStatusListener
    {
        private int ticksPerResource;
        private String resName;
        /**
         * Bytes reported by the latest callback; not updated while the length is -1.
         */
        private long totalBytes;
        private int currentTicks;
        /**
         * Last overall tick value reported, read by doDownload after the transfer; stays 0 if no
         * status arrived.
         */
        private int resultTicks;
        /**
         * Content length from setContentLength; -1 marks an unknown size.
         */
        private long totalLength;

        private DownloadProgressStatus(String resName, int currentTicks, int ticksPerResource)
        {
            this.resName = resName;
            this.currentTicks = currentTicks;
            this.ticksPerResource = ticksPerResource;
        }

        @Override
        public void setContentLength(long contentLength)
        {
            this.totalLength = contentLength;
        }

        public long getContentLength()
        {
            return this.totalLength;
        }

        public void setDownloadStatus(long downloadedBytes)
        {
            int deltaTicks;
            // With an unknown length the first callback already reports this resource's whole
            // share, e.g. 33 ticks from a start of 33 gives 66, and later callbacks repeat that
            // value.
            if (this.totalLength == -1) {
                // unknown size -> just say that we downloaded the entire file
                deltaTicks = this.ticksPerResource;
            }
            else {
                this.totalBytes = downloadedBytes;
                // The product is computed as a long before dividing, so large byte counts do not
                // overflow an int; only the result is cast.
                deltaTicks = (int)(this.totalBytes * this.ticksPerResource / this.totalLength);
            }

            int ticks = this.currentTicks + deltaTicks;
            ResourceDownloader.this.fireDownloadStatus(this.resName, ticks);

            this.resultTicks = ticks;
        }

        public int getResultTicks()
        {
            return resultTicks;
        }
    }
}
