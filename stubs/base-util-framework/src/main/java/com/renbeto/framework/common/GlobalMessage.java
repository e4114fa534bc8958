/*
 * Stand-in for the maker's base-util-framework jar: the project name the framework runs under.
 */
package com.renbeto.framework.common;

public class GlobalMessage {
    public static String getProjectNameNew() {
        return System.getProperty("sz.framework.projectName");
    }
}
