package com.jaltatia.webCollab.desktopSharing.loader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The system class loader that downloaded jars are added to. The JVM installs it when started with
 * {@code -Djava.system.class.loader=com.jaltatia.webCollab.desktopSharing.loader.ClassPathLoader}.
 */
public class ClassPathLoader extends URLClassLoader {

    public ClassPathLoader(ClassLoader parent) {
        super(new URL[0], parent);
    }

    /**
     * Puts the jar on the system class path, so that ClassLoader.getSystemClassLoader() finds its classes.
     */
    public static void addFile(File file) throws IOException {
        ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
        if (!(systemClassLoader instanceof ClassPathLoader)) {
            throw new IOException("Cannot add " + file.getAbsolutePath() + " to the class path: the JVM was not started with -Djava.system.class.loader=" +
                    ClassPathLoader.class.getName());
        }
        ((ClassPathLoader) systemClassLoader).addURL(file.toURI().toURL());
    }
}
