package com.jaltatia.webCollab.desktopSharing.loader;

import java.awt.Window;

import javax.swing.JDialog;

/**
 * Test helper: starts the loader as an application, and prints and closes each dialog it shows, as
 * a user would.
 */
public class ErrorDialogCloser {

    public static void main(String[] args) throws Exception {
        Thread closer = new Thread() {
            @Override
            public void run() {
                while (true) {
                    for (Window window : Window.getWindows()) {
                        if (window instanceof JDialog && window.isShowing()) {
                            System.out.println("Dialog: " + ((JDialog) window).getTitle());
                            window.dispose();
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        closer.setDaemon(true);
        closer.start();
        VPresentLoaderApplet.main(args);
    }
}
