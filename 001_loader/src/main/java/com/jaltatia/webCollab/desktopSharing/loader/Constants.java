package com.jaltatia.webCollab.desktopSharing.loader;

public final class Constants {

    // applet parameters:
    public static final String PARAM_JNLP_URL = "jnlp_url";
    public static final String PARAM_CLEAR_CACHE_POLICY = "clearCachePolicy";
    public static final String PARAM_PRELOAD = "preload";
    public static final String PARAM_APPLET_MODE = "appletMode";
    public static final String PARAM_LANG = "lang";
    public static final String PARAM_COMMUNICATION_FILE = "commFile";

    // javascript functions that can be called from this applet:
    public static final String JS_FUNCTION_DELAYED_EXIT = "delayedExitOEA()";
    public static final String JS_FUNCTION_DO_EXIT = "doExitOEA()";
    public static final String JS_FUNCTION_APPLET_PRELOADED = "appletPreloaded()";

    // init param names for the VPresent applet
    public static final String VPRESENT_INIT_PARAM_MODE = "mode";

}
