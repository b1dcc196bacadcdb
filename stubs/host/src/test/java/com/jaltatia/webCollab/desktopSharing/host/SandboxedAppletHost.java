package com.jaltatia.webCollab.desktopSharing.host;

import java.security.Permission;

/**
 * Test helper: the applet host of a page whose applet runs in the browser's sandbox, where an applet
 * may not set the default exception handler. Needs -Djava.security.manager=allow.
 */
public class SandboxedAppletHost {

    public static void main(String[] args) throws Exception {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
                if (perm.getName().equals("setDefaultUncaughtExceptionHandler")) {
                    throw new SecurityException("Sandbox: " + perm);
                }
            }
        });
        AppletHost.main(args);
    }
}
