package com.jaltatia.webCollab.desktopSharing.loader;

import com.jaltatia.webCollab.desktopSharing.loader.cache.ApplicationCache;
import com.jaltatia.webCollab.desktopSharing.loader.download.ResourceDownloadAdapter;
import com.jaltatia.webCollab.desktopSharing.loader.download.ResourceDownloadListener;
import com.jaltatia.webCollab.desktopSharing.loader.download.ResourceDownloader;
import com.jaltatia.webCollab.desktopSharing.loader.meta.AppResource;
import com.jaltatia.webCollab.desktopSharing.loader.meta.ApplicationDescriptor;
import com.jaltatia.webCollab.desktopSharing.loader.progress.ProgressWindow;
import com.jaltatia.webCollab.desktopSharing.loader.util.I18NUtil;
import com.jaltatia.webCollab.desktopSharing.loader.util.JsEventQueue;
import com.jaltatia.webCollab.desktopSharing.loader.util.Language;
import com.jaltatia.webCollab.desktopSharing.loader.util.MessageHelper;
import com.jaltatia.webCollab.desktopSharing.loader.util.ResourceHelper;
import com.jaltatia.webCollab.desktopSharing.loader.util.VLog;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

/**
 * Main launcher for the Desktop Sharing JNLP Applet.
 */
public class VPresentLoaderApplet extends JApplet implements AppletStub, ResourceDownloadListener {

    /* this is only done to set the menu bar name on OS X (the menu for this application) */
    static {
        System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Desktop Sharing");
    }

    private Applet mainApplet;
    private ResourceDownloader downloader;
    private ProgressWindow progress;
    private boolean sandboxMode = false;

    public static void main(String[] args) throws IOException {
        VLog.log("Starting Desktop sharing application with args: " + Arrays.asList(args));

        VPresentLoaderApplet applet = new VPresentLoaderApplet();

        final Map<String, String> appletParams = new HashMap<String, String>();
        String jnlpUrlString = args[0];
        appletParams.put(Constants.PARAM_JNLP_URL, jnlpUrlString);
        final String langParam = retrieveLang(jnlpUrlString);
        appletParams.put(Constants.PARAM_COMMUNICATION_FILE, args.length >= 2 && args[1] != null ? args[1] : null);
        appletParams.put(Constants.PARAM_APPLET_MODE, args.length >= 3 && args[2] != null ? args[2] : "false");
        appletParams.put(Constants.PARAM_LANG, args.length >= 4 && args[3] != null ? args[3] : langParam);
        appletParams.put(Constants.PARAM_PRELOAD, args.length >= 5 && args[4] != null ? args[4] : "false");

        // setting up the stub is for running the applet in application mode with the correct language.
        applet.setStub(new AppletStub() {
            @Override
            public boolean isActive() {
                return false;
            }

            @Override
            public URL getDocumentBase() {
                return null;
            }

            @Override
            public URL getCodeBase() {
                return null;
            }

            @Override
            public String getParameter(String name) {
                return appletParams.get(name);
            }

            @Override
            public AppletContext getAppletContext() {
                return null;
            }

            @Override
            public void appletResize(int width, int height) {
            }
        });

        String commFilePath = applet.getParameter(Constants.PARAM_COMMUNICATION_FILE);
        if (commFilePath != null) {
            System.setProperty("VPresentLoaderApplet.commFile", commFilePath);
        }

        removeOldLogs();

        applet.init();
        applet.start();
    }

    private static String retrieveLang(String jnlpUrlString) {
        String langParam = "en_US";
        try {
            langParam = ResourceHelper.getParameter(new URL(jnlpUrlString), Constants.PARAM_LANG);
        } catch (Exception e) {
            VLog.warn("Could not process jnlp url string to retrieve lang param: " + jnlpUrlString, e);
        }

        VLog.log("Target language to use: " + langParam);
        return langParam;
    }

    private static void removeOldLogs() {
        // deleting log files
        try {
            int LOG_VALIDITY_DAYS = 5;
            String aacTempDir = System.getProperty("aac.temp.dir");

            if (aacTempDir != null) {
                File logsDir = new File(aacTempDir);
                if (logsDir.exists()) {
                    String[] files = logsDir.list(new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            return name.startsWith("aac_jre_plugin.log") ||
                                    name.startsWith("loader.log") ||
                                    name.startsWith("tunnel.log");
                        }
                    });

                    long now = System.currentTimeMillis();

                    for (String fileName : files) {
                        File logFile = new File(logsDir, fileName);
                        int validityIntervalInMillis = LOG_VALIDITY_DAYS * 24 * 60 * 60 * 1000;
                        if ((logFile.lastModified() + validityIntervalInMillis) < now) {
                            VLog.log("Detected log file older than " + LOG_VALIDITY_DAYS +
                                    " days, deleting: " + logFile.getAbsolutePath());
                            boolean deleted = logFile.delete();
                            if (!deleted) {
                                // just schedule it for deletion on exit, if it cannot be deleted now.
                                logFile.deleteOnExit();
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {
            VLog.log("WARN: problems with deleting old log files", e);
        }


    }

    @Override
    public void init() {
        VLog.log("init()");
        JsEventQueue.getInstance().init();

        try {
            Thread.setDefaultUncaughtExceptionHandler(new VLoaderExceptionHandler());
        } catch (SecurityException se) {
            VLog.log("Running in sandbox mode!");
            sandboxMode = true;
            doExit(Constants.JS_FUNCTION_DELAYED_EXIT);
            return;
        }

        final AppLoaderContext ctx = AppLoaderContext.getInstance();
        final String jnlpUrl = getParameter(Constants.PARAM_JNLP_URL);

        if (jnlpUrl == null) {
            throw new IllegalStateException("Missing " + Constants.PARAM_JNLP_URL + " parameter in applet params");
        }

        ctx.setJnlpURL(jnlpUrl);

        String clearCachePolicy = getParameter(Constants.PARAM_CLEAR_CACHE_POLICY);
        if (clearCachePolicy != null) {
            try {
                ctx.setCachePolicy(ApplicationCache.ClearPolicy.valueOf(clearCachePolicy.trim().toUpperCase()));
            } catch (IllegalArgumentException e) {
                // just keep the default value
                ctx.setCachePolicy(ApplicationCache.ClearPolicy.NEVER);
                VLog.log("WARN: Skipping invalid cache clear policy value: " + clearCachePolicy +
                        ", using default: " + ctx.getCachePolicy());
            }
        }

        String preload = getParameter(Constants.PARAM_PRELOAD);
        if (preload != null && Boolean.parseBoolean(preload)) {
            ctx.setPreloadMode(true);
        }

        String appletMode = getParameter(Constants.PARAM_APPLET_MODE);
        if (appletMode != null) {
            ctx.setAppletMode(Boolean.parseBoolean(appletMode));
        }

        String langCode = getParameter(Constants.PARAM_LANG);
        if (langCode == null) {
            langCode = Language.EN.getCode();
        }
        ctx.setLang(langCode);
        I18NUtil.init(Language.parseLanguageStr(langCode).getLocale());

        VLog.log("AppLoaderCtx: " + ctx);

        initComponents();
    }

    private void initComponents() {
        progress = new ProgressWindow();
        downloader = new ResourceDownloader();
        downloader.addDownloadListener(this);

    }

    private void doExit(String function) {
        evalJavascriptFunction(function);
    }

    private void evalJavascriptFunction(final String function) {
        JsEventQueue.getInstance().add(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e1) {
                }
                JSObject.getWindow(VPresentLoaderApplet.this).eval(function);
            }
        });
    }

    @Override
    public void start() {
        VLog.log("start()");

        if (!sandboxMode) {
            downloader.start();
        }
    }

    @Override
    public void initDownload(Collection<AppResource> resourcesToLoad) {
    }

    @Override
    public void beginResourceDownload(String name) {
        if (!AppLoaderContext.getInstance().isPreloadMode()) {
            progress.setVisible(true);
        }
    }

    @Override
    public void resourceDownloadStatus(String name, int progressStatus) {
        progress.updateProgress("Downloading: " + name, progressStatus);
    }

    @Override
    public void endResourceDownload(File downloaded) {
        progress.updateProgress("Finished download: " + downloaded.getName());
    }

    @Override
    public void downloadFinished() {
        VLog.log("Download finished, initializing application...");

        progress.updateProgress("Initializing", 99);
        initClassPath();
        progress.updateProgress("Launching", 100);

        try {
            if (!AppLoaderContext.getInstance().isPreloadMode()) {

                if (AppLoaderContext.getInstance().isAppletMode()) {
                    doRunApplet(AppLoaderContext.getInstance().getAppDescriptor().getParams().get(Constants.VPRESENT_INIT_PARAM_MODE));
                } else {
                    runApplication();
                }
            } else {
                evalJavascriptFunction(Constants.JS_FUNCTION_APPLET_PRELOADED);
                VLog.log("Applet successfully preloaded");
            }
        } finally {
            progress.setVisible(false);
        }
    }

    private void runApplication() {
        VLog.log("Starting webstart application ...");
        try {
            grantAllPermissionsToCachedCode();

            AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                @Override
                public Object run() throws Exception {
                    ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
                    Class vpresentClass = systemClassLoader.loadClass("com.grapesoftware.vnc2flash.VPresent");
                    Method mainMethod = vpresentClass.getMethod("main", String[].class);

                    Map<String, String> params = AppLoaderContext.getInstance().getAppDescriptor().getParams();

                    // map params into String[]
                    String[] args = new String[params.size() * 2];
                    int i = 0;
                    for (String paramName : params.keySet()) {
                        args[i] = paramName;
                        args[i + 1] = params.get(paramName);
                        i = i + 2;
                    }

                    mainMethod.invoke(null, new Object[]{args});
                    return null;
                }
            }); // end of PrivilegedExceptionAction
        } catch (Exception e) {
            VLog.log("Error while starting WebStart app from generated JNLP file", e);
            MessageHelper.showErrorDialog(null, I18NUtil.getMessage("error.msg.unexpected"), e);
            stop();
        }
    }

    @Override
    public void downloadError(Exception e) {
        VLog.log("Error while downloading application resources: " + e.getMessage(), e);
        progress.setVisible(false);
        if (!AppLoaderContext.getInstance().isPreloadMode()) {
            MessageHelper.showErrorDialog(null, "Error while downloading application resources", e);
        }
        stop();
    }

    private void initClassPath() {
        ApplicationDescriptor descriptor = AppLoaderContext.getInstance().getAppDescriptor();
        for (AppResource resource : descriptor.getResources()) {
            addToClassPath(new File(ApplicationCache.getInstance().getCacheDir(), resource.getHref()));
        }
    }

    private void addToClassPath(File downloaded) {
        try {
            ClassPathLoader.addFile(downloaded);
        } catch (IOException e) {
            // need to quit if we cannot initialize the classpath
            throw new RuntimeException("Could not initialize classpath for resource: " + downloaded.getAbsolutePath());
        }
    }

    private void initMainApplet(final String mainClass) {

        try {
            mainApplet = createMainAppletInstance(mainClass);
            mainApplet.setStub(new JNLPAppletStub(VPresentLoaderApplet.this));

            grantAllPermissionsToCachedCode();

            AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                @Override
                public Object run() throws Exception {
                    startMainApplet(mainApplet);
                    return null;
                }
            }); // end of PrivilegedExceptionAction

        } catch (Exception e) {
            VLog.log("Error while initializing Sharing application Applet: " + e.getMessage(), e);
            stop();
        }
    }

    /**
     * Sets a policy that grants all permissions to the downloaded application alone.
     */
    private static void grantAllPermissionsToCachedCode() {
        final Policy previous = Policy.getPolicy();
        final String cacheUrl = ApplicationCache.getInstance().getCacheDir().toURI().toString();
        Policy.setPolicy(new Policy() {
            public PermissionCollection getPermissions(CodeSource codesource) {
                if (!isCached(codesource, cacheUrl)) {
                    return previous.getPermissions(codesource);
                }
                Permissions result = new Permissions();
                result.add(new AllPermission());
                return result;
            }

            public void refresh() {
            }
        });
    }

    /**
     * @return true for code from the jars in the cache, the downloaded application, which alone the
     * loader's policy grants all permissions; other code keeps what the policy before it gave
     */
    private static boolean isCached(CodeSource codesource, String cacheUrl) {
        return codesource != null && codesource.getLocation() != null &&
                codesource.getLocation().toString().startsWith(cacheUrl);
    }

    private Applet createMainAppletInstance(final String mainClass) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
        Class appletClass = systemClassLoader.loadClass(mainClass);
        return (Applet) appletClass.newInstance();
    }

    void startMainApplet(final Applet mainApplet) throws InvocationTargetException, InterruptedException {
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                VPresentLoaderApplet.this.add(mainApplet);
            }
        });

        mainApplet.init();
        mainApplet.start();

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                VPresentLoaderApplet.this.validate();
            }
        });
    }

    @Override
    public void stop() {
        VLog.log("stop()");
        if (mainApplet != null) {
            if (AppLoaderContext.getInstance().isAppletMode()) {
                if (!sandboxMode) {
                    AccessController.doPrivileged(new PrivilegedAction<Object>() {
                        @Override
                        public Object run() {
                            JsEventQueue.getInstance().setRunning(false);
                            mainApplet.stop();
                            return null;
                        }
                    });
                }
            }
        } else {
            System.exit(1);
        }
    }

    @Override
    public void destroy() {
        VLog.log("destroy()");
        if (AppLoaderContext.getInstance().isAppletMode() && mainApplet != null) {
            AccessController.doPrivileged(new PrivilegedAction<Object>() {
                @Override
                public Object run() {
                    mainApplet.destroy();
                    return null;
                }
            });
        } else {
            System.exit(0);
        }
    }

    @Override
    public void appletResize(int width, int height) {
        resize(width, height);
    }

    private class VLoaderExceptionHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            VLog.log("Uncaught exception: ", e);
            if (!AppLoaderContext.getInstance().isPreloadMode()) {
                MessageHelper.showErrorDialog(null, I18NUtil.getMessage("error.msg.unexpected"), e);
            }
            stop();
        }
    }

    private void doRunApplet(String mode) {
        VLog.log("Starting applet in mode=" + mode + " ...");

        AppLoaderContext.getInstance().getAppDescriptor().getParams().put(Constants.VPRESENT_INIT_PARAM_MODE, mode);

        // run in separate thread to not block the browser caller...
        // to do that lets queue a task to the JsEventQueue to run as soon as possible...

        JsEventQueue.getInstance().add(new Runnable() {
            @Override
            public void run() {
                initMainApplet(AppLoaderContext.getInstance().getAppDescriptor().getMainClass());
            }
        });
    }

    /* -------------------------------- JavaScript Callback functions -------------------------- */
    // these should be called only from JavaScript.
    // special consideration is needed for browser caller:
    //
    // - The request to run applet should be immediate - not blocking the caller!!!
    //    - e.g. runApplet() should return quickly
    // - The stop request should NOT block the main applet or the JRE
    //   - e.g. the browser caller must be able to continue it's flow without getting blocked.
    // - All exceptions should be handled properly.

    /**
     * !!! DO NOT !!! call any of these methods from java unless you know what you are doing...  probably just  JavaScript should call this methods!
     *
     * This method is called from JavaScript during applet preload phase.
     * It is needed to start the applet execution.
     * This call is non-blocking in the sense that the actual applet startup is run on another thread.
     * If the loading has not finished yet, the applet is started once the download completes.
     *
     * @param mode Mode in which to run the applet.
     */

    public void runApplet(final String mode) {
        VLog.log("JS CALL: runApplet(" + mode + ")");
        // the downloader fires downloadFinished holding its lock, so the listener is either added in
        // time or the download is complete
        synchronized (downloader) {
            if (!progress.isComplete()) {
                progress.setVisible(true);
                downloader.addDownloadListener(new ResourceDownloadAdapter() {
                    @Override
                    public void downloadFinished() {
                        progress.setVisible(false);
                        doRunApplet(mode);
                    }

                    @Override
                    public void downloadError(Exception e) {
                        progress.setVisible(false);
                        MessageHelper.showErrorDialog(null, "Error while downloading application resources", e);
                        stop();
                    }
                });

            } else {
                doRunApplet(mode);
            }
        }
    }

    /**
     * !!! DO NOT !!! call any of these methods from java unless you know what you are doing...  probably just  JavaScript should call this methods!
     *
     * This method can be called by the hosting JavaScript to check if the applet is preloaded or not.
     * @return true if running in preload mode and the main applet has not been started yet, false otherwise
     */
    public boolean isPreloaded() {
        VLog.log("JS CALL: isPreloaded()");
        return AppLoaderContext.getInstance().isPreloadMode() && mainApplet == null;
    }

    /**
     * !!! DO NOT !!! call any of these methods from java unless you know what you are doing...  probably just  JavaScript should call this methods!
     *
     * Calls isAlive() on the main applet through reflection
     *
     * @return true if applet is alive or false in case of any problems.
     */
    public boolean isAlive() {
        VLog.log("JS CALL: isAlive()");
        if (AppLoaderContext.getInstance().isAppletMode() && mainApplet != null) {
            return (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {

                    try {
                        Method isAliveMethod = mainApplet.getClass().getDeclaredMethod("isAlive");
                        Object alive = isAliveMethod.invoke(mainApplet);
                        return (Boolean) alive;
                    } catch (Exception e) {
                        VLog.log("Problems with calling isAlive() on main applet", e);
                        // just assume it's not alive at all...
                        return false;
                    }
                }
            });
        }
        return false;
    }

    /**
     * !!! DO NOT !!! call any of these methods from java unless you know what you are doing...  probably just  JavaScript should call this methods!
     *
     * Calls exit() on the main applet through reflection
     */
    public void exit() {
        VLog.log("JS CALL: exit()");
        if (AppLoaderContext.getInstance().isAppletMode()) {
            AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    try {
                        Method exitMethod = mainApplet.getClass().getDeclaredMethod("exit");
                        exitMethod.invoke(mainApplet);
                        return null;
                    } catch (Exception e) {
                        VLog.log("Problems with calling exit() on main applet", e);
                        // just shutdown the applet if having problems with calling exit()...
                        stop();
                        return null;
                    }
                }
            });
        }
    }
}
