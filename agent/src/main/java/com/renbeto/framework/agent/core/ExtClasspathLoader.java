package com.renbeto.framework.agent.core;

import java.lang.instrument.Instrumentation;
import java.util.jar.JarFile;

/**
 * Adds jars to the system class loader's search. The launcher hands over the Instrumentation
 * before main, since the agent jar names this class as its Launcher-Agent-Class. Only JDK classes
 * are used here: it runs before the logging jars are loaded.
 */
public class ExtClasspathLoader {

    private static volatile Instrumentation instrumentation;

    public static void agentmain(String agentArgs, Instrumentation inst) {
        instrumentation = inst;
    }

    public static void loadClasspath(String jarPath) throws Exception {
        instrumentation.appendToSystemClassLoaderSearch(new JarFile(jarPath));
    }
}
