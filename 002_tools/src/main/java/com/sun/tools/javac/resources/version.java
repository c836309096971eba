/*
 * Serves three fixed version strings, keyed full, jdk and release, through the standard resource
 * bundle lookup.
 */
package com.sun.tools.javac.resources;

import java.util.ListResourceBundle;

/**
 * Define the java version.
 */

public final class version extends ListResourceBundle {

    @Override
    protected final Object[][] getContents() {
        // Each row pairs a key with its value; an unlisted key throws on lookup.
        return new Object[][] {
            { "full"   , "1.7.0-builder_2012_03_22_11_09-b00" },
            { "jdk"    , "1.7.0" },
            { "release", "1.7.0-internal" },
        };
    }
}
