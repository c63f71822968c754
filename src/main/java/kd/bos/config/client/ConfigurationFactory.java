/*
 * Hands out the JVM's live System properties as the library's settings, so a change made at
 * runtime is seen at once.
 */
package kd.bos.config.client;

import java.util.Properties;

/**
 * The settings of this library are the JVM's System properties.
 */
public class ConfigurationFactory {

    public static Properties getGlobalConfiguration() {
        return System.getProperties();
    }
}
