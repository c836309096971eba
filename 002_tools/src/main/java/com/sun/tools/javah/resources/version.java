/*
 * Provides version text as a resource bundle mapping the keys full, jdk and release to constant
 * strings.
 */
package com.sun.tools.javah.resources;

import java.util.ListResourceBundle;

/**
 * Define the java version.
 */

public final class version extends ListResourceBundle {

    @Override
    protected final Object[][] getContents() {
        // ListResourceBundle reads these key and value pairs to build its lookup table.
        return new Object[][] {
            { "full"   , "1.7.0-builder_2012_03_22_11_09-b00" },
            { "jdk"    , "1.7.0" },
            { "release", "1.7.0-internal" },
        };
    }
}
