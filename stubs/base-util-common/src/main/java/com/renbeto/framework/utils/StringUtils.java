/*
 * Stand-in for the maker's base-util-common jar: hands on to commons-lang.
 */
package com.renbeto.framework.utils;

public class StringUtils {
    public static boolean isBlank(String str) {
        return org.apache.commons.lang.StringUtils.isBlank(str);
    }
}
