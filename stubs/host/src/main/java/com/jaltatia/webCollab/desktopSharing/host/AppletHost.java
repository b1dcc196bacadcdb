package com.jaltatia.webCollab.desktopSharing.host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the browser page that hosts an applet: usage {@code AppletHost appletClass [name=value ...]}.
 * It creates the applet with the given page parameters, calls init() and start(), then takes the page's
 * calls one per line from standard input ({@code method [argument ...]}), calls that public method and
 * prints its result. At end of input it calls stop() and destroy().
 */
public class AppletHost {

    public static void main(String[] args) throws Exception {
        final Map<String, String> params = new HashMap<String, String>();
        for (String param : Arrays.asList(args).subList(1, args.length)) {
            int separatorIdx = param.indexOf('=');
            params.put(param.substring(0, separatorIdx), param.substring(separatorIdx + 1));
        }

        Applet applet = (Applet) Class.forName(args[0]).newInstance();
        applet.setStub(new AppletStub() {
            public boolean isActive() {return true;}
            public URL getDocumentBase() {return null;}
            public URL getCodeBase() {return null;}
            public String getParameter(String name) {return params.get(name);}
            public AppletContext getAppletContext() {return null;}
            public void appletResize(int width, int height) {}
        });
        applet.init();
        applet.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] call = line.trim().split("\\s+");
            Object[] callArgs = Arrays.copyOfRange(call, 1, call.length);
            for (Method method : applet.getClass().getMethods()) {
                if (method.getName().equals(call[0]) && method.getParameterTypes().length == callArgs.length) {
                    System.out.println(call[0] + " -> " + method.invoke(applet, callArgs));
                }
            }
        }

        applet.stop();
        applet.destroy();
    }
}
