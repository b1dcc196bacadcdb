/*
 * Wraps another stub and forwards every call to it. The exception is a parameter the parent
 * returns as null, which is looked up in the shared descriptor's params instead.
 */
package com.jaltatia.webCollab.desktopSharing.loader;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

public class JNLPAppletStub implements AppletStub {

    private AppletStub parentStub;

    public JNLPAppletStub(AppletStub parentStub) {
        this.parentStub = parentStub;
    }

    @Override
    public boolean isActive() {
        return parentStub.isActive();
    }

    @Override
    public URL getDocumentBase() {
        return parentStub.getDocumentBase();
    }

    @Override
    public URL getCodeBase() {
        return parentStub.getCodeBase();
    }

    @Override
    public String getParameter(String name) {
        String parameter = parentStub.getParameter(name);
        // Only null triggers the fallback. For example, when the parent has no mode parameter,
        // this returns the value doRunApplet put into the descriptor params.
        if (parameter == null) {
            parameter = AppLoaderContext.getInstance().getAppDescriptor().getParams().get(name);
        }

        return parameter;
    }

    @Override
    public AppletContext getAppletContext() {
        return parentStub.getAppletContext();
    }

    @Override
    public void appletResize(int width, int height) {
        parentStub.appletResize(width, height);
    }
}
