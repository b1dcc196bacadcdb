package com.jaltatia.webCollab.desktopSharing.loader;

import java.security.AllPermission;
import java.security.Policy;

/**
 * Test helper: starts the loader as an application, then prints whether the policy it sets for the
 * downloaded application grants all permissions to that application and to other code.
 */
public class PolicyProbe {

    public static void main(String[] args) throws Exception {
        Policy before = Policy.getPolicy();
        VPresentLoaderApplet.main(args);
        while (Policy.getPolicy() == before) {
            Thread.sleep(50);
        }
        Class<?> downloaded = Class.forName("com.grapesoftware.vnc2flash.VPresent", false, ClassLoader.getSystemClassLoader());
        for (Class<?> code : new Class<?>[]{downloaded, PolicyProbe.class}) {
            boolean all = Policy.getPolicy().getPermissions(code.getProtectionDomain().getCodeSource()).implies(new AllPermission());
            System.out.println("AllPermission for " + code.getSimpleName() + ": " + all);
        }
    }
}
