package com.garrerel.cbis;

import java.io.InputStream;
import java.util.Properties;

/**
 * Version of the engine, written by the build in version.properties.
 */
public enum Version {

    /**
     * Singleton.
     */
    INSTANCE;

    /**
     * Get the version of the build.
     *
     * @return the version, or "unknown" when the build wrote none.
     */
    public String getVersion() {
        final Properties properties = new Properties();
        try (InputStream in = Version.class.getResourceAsStream("/version.properties")) {
            properties.load(in);
        } catch (final Exception e) {
            return "unknown";
        }
        return properties.getProperty("version", "unknown");
    }
}
