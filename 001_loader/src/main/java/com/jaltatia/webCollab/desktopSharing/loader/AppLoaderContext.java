/*
 * Holds the loader's shared settings in one process-wide instance. The applet's init reads launch
 * parameters into it, and later steps read them back: download listeners, stop handling and the
 * applet stub. Fields start at defaults, and setters store values without checking them.
 */
package com.jaltatia.webCollab.desktopSharing.loader;

import com.jaltatia.webCollab.desktopSharing.loader.cache.ApplicationCache;
import com.jaltatia.webCollab.desktopSharing.loader.meta.ApplicationDescriptor;

public class AppLoaderContext {

    /**
     * Created eagerly when the class loads. With the private constructor this is the only
     * instance, so each setter call changes the state that every reader sees.
     */
    private static AppLoaderContext instance = new AppLoaderContext();

    private String jnlpURL;
    private String lang;
    /**
     * Stays null until set. JNLPAppletStub.getParameter dereferences it whenever the parent stub
     * lacks a parameter, so it must be set before any such lookup.
     */
    private ApplicationDescriptor appDescriptor;
    /**
     * NEVER is also what init falls back to when the clearCachePolicy parameter names no enum
     * constant.
     */
    private ApplicationCache.ClearPolicy cachePolicy = ApplicationCache.ClearPolicy.NEVER;
    private boolean preloadMode = false;
    private boolean appletMode = true;

    private AppLoaderContext() {
    }

    public static AppLoaderContext getInstance() {
        return instance;
    }

    public ApplicationDescriptor getAppDescriptor() {
        return appDescriptor;
    }

    public void setAppDescriptor(ApplicationDescriptor appDescriptor) {
        this.appDescriptor = appDescriptor;
    }

    public ApplicationCache.ClearPolicy getCachePolicy() {
        return cachePolicy;
    }

    public void setCachePolicy(ApplicationCache.ClearPolicy cachePolicy) {
        this.cachePolicy = cachePolicy;
    }

    public boolean isPreloadMode() {
        return preloadMode;
    }

    public void setPreloadMode(boolean preloadMode) {
        this.preloadMode = preloadMode;
    }

    public boolean isAppletMode() {
        return appletMode;
    }

    public void setAppletMode(boolean appletMode) {
        this.appletMode = appletMode;
    }

    public String getJnlpURL() {
        return jnlpURL;
    }

    public void setJnlpURL(String jnlpURL) {
        this.jnlpURL = jnlpURL;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    @Override
    public String toString() {
        return "AppLoaderContext{" +
                "jnlpURL='" + jnlpURL + '\'' +
                ", lang=" + lang +
                ", appDescriptor=" + appDescriptor +
                ", cachePolicy=" + cachePolicy +
                ", preloadMode=" + preloadMode +
                ", appletMode=" + appletMode +
                '}';
    }
}
