package netscape.javascript;

import java.applet.Applet;

/**
 * Stand-in for the browser plug-in's page window. Only what the applets call: the window of an
 * applet's page, and eval, which prints the script the page would be told to run.
 */
public class JSObject {

    private final Applet applet;

    private JSObject(Applet applet) {
        this.applet = applet;
    }

    public static JSObject getWindow(Applet applet) {
        return new JSObject(applet);
    }

    public Object eval(String script) {
        System.out.println("JS eval (" + applet.getClass().getSimpleName() + "): " + script);
        return null;
    }
}
