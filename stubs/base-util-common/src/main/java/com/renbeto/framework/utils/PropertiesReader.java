/*
 * Stand-in for the maker's base-util-common jar: reads <name>.properties from the class path, null
 * when it is not there. The agent patches getProperties with javassist by its parameter's name.
 */
package com.renbeto.framework.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class PropertiesReader {
    public static Properties getProperties(String propertiesName) {
        InputStream inputStream = PropertiesReader.class.getClassLoader().getResourceAsStream(propertiesName + ".properties");
        if (inputStream == null) {
            return null;
        }
        try (InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            Properties properties = new Properties();
            properties.load(reader);
            return properties;
        } catch (IOException e) {
            return null;
        }
    }
}
