/*
 * Resolves one writable cache directory when the class loads and hands out the files kept in it:
 * the cached application descriptor, the lock file and resource files named by their href. The
 * descriptor is read back through AppDescriptorLoader, compared with a newer one to find changed
 * resources, and overwritten as UTF-8 XML. invalidate clears the directory but keeps the lock file
 * and, unless asked otherwise, the descriptor. If neither the preferred location nor the temp-dir
 * fallback passes the write test, the constructor throws, so class initialization itself fails.
 */
package com.jaltatia.webCollab.desktopSharing.loader.cache;

import com.jaltatia.webCollab.desktopSharing.loader.exception.AppDescriptorException;
import com.jaltatia.webCollab.desktopSharing.loader.meta.AppDescriptorLoader;
import com.jaltatia.webCollab.desktopSharing.loader.meta.AppResource;
import com.jaltatia.webCollab.desktopSharing.loader.meta.ApplicationDescriptor;
import com.jaltatia.webCollab.desktopSharing.loader.meta.XmlApplicationDescriptor;
import com.jaltatia.webCollab.desktopSharing.loader.util.IoUtils;
import com.jaltatia.webCollab.desktopSharing.loader.util.OSHelper;
import com.jaltatia.webCollab.desktopSharing.loader.util.VLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collection;

public class ApplicationCache
{
    /**
     * Created eagerly in the static initializer, so the cache directory is chosen and checked on
     * first use of the class and is never resolved again.
     */
    private static ApplicationCache ourInstance = new ApplicationCache();
    private File cacheDir;

    /**
     * Within the shown code only ALWAYS has an effect: ResourceDownloader.run clears the whole
     * cache for it, while ON_UPDATE and NEVER cause no clearing there.
     */
    public static enum ClearPolicy
    {
        ALWAYS, ON_UPDATE, NEVER
    }

    public static ApplicationCache getInstance()
    {
        return ourInstance;
    }

    private ApplicationCache()
    {
        this.cacheDir = findCacheDir();
    }

    public File getAppDescriptor()
    {
        return new File(this.cacheDir, "application-desc.jnlp");
    }

    public File getCacheDir()
    {
        return this.cacheDir;
    }

    public File getLock()
    {
        // The lock file holds a millisecond timestamp written by ResourceDownloader; invalidate
        // compares files against this path so the lock survives a purge.
        return new File(this.cacheDir, ".lock");
    }

    private File findCacheDir()
    {
        // the cache dir is placed as follows:
        // - aac.temp.dir if that property is set
        // - otherwise under user.home/AppData/Local (Windows), user.home/Library (Mac) or user.home
        // - java.io.tmpdir as a fallback if the chosen dir is not writable

        File cacheDir;

        String aacTempDir = System.getProperty("aac.temp.dir");

        if (aacTempDir != null) {
            // Unlike the home-based case, .wcc_cache sits directly under the given directory,
            // without the two extra levels that buildCachePath adds.
            cacheDir = new File(aacTempDir, ".wcc_cache");
        }
        else {
            String baseDirPath = System.getProperty("user.home");

            File localDir;
            if (OSHelper.isWindows()) {
                // If the platform subfolder does not exist, the home directory itself is used, so
                // mkdirs never has to create AppData/Local or Library.
                localDir = new File(baseDirPath + "/AppData/Local");
                if (!localDir.exists()) {
                    localDir = new File(baseDirPath);
                }
            }
            else if (OSHelper.isMac()) {
                localDir = new File(baseDirPath + "/Library");
                if (!localDir.exists()) {
                    localDir = new File(baseDirPath);
                }
            }
            else {
                localDir = new File(baseDirPath);
            }

            cacheDir = this.buildCachePath(localDir.getAbsolutePath());
        }

        // Read as (missing and cannot be created) or not writable, so an existing directory still
        // falls back when the write test fails. The temp fallback uses the same three-level path
        // as the home case.
        if (!cacheDir.exists() && !cacheDir.mkdirs() || !canWriteTo(cacheDir)) {
            VLog.log("Could not create default app cache dir: " + cacheDir.getAbsolutePath());
            File tmpCacheDir = this.buildCachePath(System.getProperty("java.io.tmpdir"));
            VLog.log("Trying tmp cache dir: " + tmpCacheDir.getAbsolutePath());
            if ((tmpCacheDir.exists() || tmpCacheDir.mkdirs()) && canWriteTo(tmpCacheDir)) {
                cacheDir = tmpCacheDir;
            }
            else {
                // Thrown from the constructor during static initialization, this surfaces as an
                // ExceptionInInitializerError on first use of the class.
                throw new RuntimeException("Could not create TMP cache dir: " + tmpCacheDir.getAbsolutePath());
            }
        }

        VLog.log("Cache dir: " + cacheDir.getAbsolutePath());

        return cacheDir;
    }

    private static boolean canWriteTo(File dir)
    {
        // writes a test file and reads it back to verify access
        VLog.log("Checking write access to the cache dir: " + dir.getAbsolutePath());

        File testFile = new File(dir, ".test_write_" + System.currentTimeMillis());

        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            fos = new FileOutputStream(testFile);

            String testString = "Test" + System.currentTimeMillis();
            byte[] testBytes = testString.getBytes();

            fos.write(testBytes);
            fos.close();

            fis = new FileInputStream(testFile);
            byte[] readBytes = new byte[testBytes.length];
            int read = fis.read(readBytes);
            fis.close();

            String readString = new String(readBytes);

            // A short read and differing content both count as failure; read is -1 if the file
            // came back empty.
            if (!(readString.equals(testString) && read > 0)) {
                VLog.log("Test write failed: " + "testString: " + testString + "," + "readString: " + readString + ", " +
                         "bytesRead: " + read);
                return false;
            }

            // A test file that cannot be deleted now is scheduled for removal at JVM exit, and the
            // directory still counts as writable.
            if (!testFile.delete()) {
                testFile.deleteOnExit();
            }

            return true;
        }
        catch (Exception e) {
            return false;
        }
        finally {
            IoUtils.closeQuietly(fos);
            IoUtils.closeQuietly(fis);
        }
    }

    /**
     * For example, base "/home/u" gives "/home/u/Jaltatia/AAC/.wcc_cache".
     */
    private File buildCachePath(String baseDir)
    {
        return new File(new File(new File(baseDir, "Jaltatia"), "AAC"), ".wcc_cache");
    }

    public ApplicationDescriptor getCachedDescriptor() throws AppDescriptorException
    {
        // Re-reads and parses the descriptor file on each call; no parsed copy is kept in memory.
        return AppDescriptorLoader.loadDescriptor(this.getAppDescriptor());
    }

    public Collection<AppResource> getModifiedResources(ApplicationDescriptor desc) throws AppDescriptorException
    {
        // Fails with the loader's exception if the cached descriptor cannot be loaded, which is
        // why ResourceDownloader checks parsability before taking this path.
        ApplicationDescriptor cached = this.getCachedDescriptor();
        return cached.getDiffResources(desc);
    }

    public void saveApplicationDescriptor(XmlApplicationDescriptor desc) throws IOException
    {
        OutputStreamWriter writer = null;
        FileOutputStream fos = null;

        try {
            File cached = this.getAppDescriptor();
            fos = new FileOutputStream(cached);
            writer = new OutputStreamWriter(fos, "UTF-8");
            writer.write(desc.getXml());
            writer.flush();
        }
        finally {
            // The writer is closed first so its buffer reaches fos; closing fos afterwards covers
            // the case where the writer was never created.
            IoUtils.closeQuietly(writer);
            IoUtils.closeQuietly(fos);
        }
    }

    public boolean contains(AppResource res)
    {
        // Checks only that the file exists, not its length or whether the download completed.
        return new File(this.getCacheDir(), res.getHref()).exists();
    }

    /**
     * Empties the cache dir but keeps the descriptor unless deleteDescriptor is true. The lock
     * file stays, so a download under way keeps its lock.
     */
    public void invalidate(boolean deleteDescriptor)
    {
        VLog.log("Invalidating cache (deleteDescriptor=" + deleteDescriptor + ")...");

        try {
            File cache = this.getCacheDir();
            for (File file : cache.listFiles()) {
                if (file.getName().equals("application-desc.jnlp")) {
                    if (deleteDescriptor) {
                        this.delete(file);
                    }
                }
                else if (!file.equals(this.getLock())) {
                    this.delete(file);
                }
            }
        }
        catch (IOException e) {
            // delete declares IOException, which is wrapped here so invalidate needs no throws
            // clause.
            throw new RuntimeException("Could not purge resources cache", e);
        }
    }

    private void delete(File f) throws IOException
    {
        // Children are removed first because File.delete removes a directory only when it is
        // empty.
        if (f.isDirectory()) {
            for (File c : f.listFiles()) {
                this.delete(c);
            }
        }
        f.delete();
    }

    public static File getTempLocation(File targetLoc)
    {
        // For example, .../lib/a.jar gives .../lib/a.jar.download; ResourceDownloader looks for
        // this name to find partial downloads.
        return new File(targetLoc.getAbsolutePath() + ".download");
    }
}
