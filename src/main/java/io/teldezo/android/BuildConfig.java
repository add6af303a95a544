package io.teldezo.android;

/**
 * Written by hand: the Maven build has no Gradle to generate it. TeldeZoApplication reads
 * BUILD_TYPE ("debug" picks the local server base URL).
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "io.teldezo.android";
    public static final String BUILD_TYPE = "debug";
}
