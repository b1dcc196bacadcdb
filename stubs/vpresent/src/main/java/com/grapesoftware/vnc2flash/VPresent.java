package com.grapesoftware.vnc2flash;

import java.util.Arrays;

import javax.swing.JApplet;

/**
 * Stand-in for the desktop sharing application that the loader downloads and starts. It prints what
 * it was given: its arguments as an application, its parameters as an applet.
 */
public class VPresent extends JApplet {

    private volatile boolean alive = false;

    public static void main(String[] args) {
        System.out.println("VPresent.main " + Arrays.asList(args));
    }

    @Override
    public void init() {
        System.out.println("VPresent.init mode=" + getParameter("mode") + " sessionId=" + getParameter("sessionId"));
    }

    @Override
    public void start() {
        alive = true;
        System.out.println("VPresent.start");
    }

    @Override
    public void stop() {
        alive = false;
        System.out.println("VPresent.stop");
    }

    public boolean isAlive() {
        return alive;
    }

    public void exit() {
        alive = false;
        System.out.println("VPresent.exit");
    }
}
