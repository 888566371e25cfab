package com.milalia.eptt.core.common;

/**
 * Class for build information
 */
public class Build {
    /**
     * Version text and build number should be changed together.
     */
    public static final String VERSION = "3.1.1";
    public static final int BUILD_NUM = 1825;
}
