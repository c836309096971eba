/*
 * Exposes constant version strings under the keys full, jdk and release via ListResourceBundle
 * lookup.
 */
package com.sun.tools.javap.resources;

import java.util.ListResourceBundle;

/**
 * Define the java version.
 */

public final class version extends ListResourceBundle {

    @Override
    protected final Object[][] getContents() {
        // A fresh array is built per call; row order does not affect lookups.
        return new Object[][] {
            { "full"   , "1.7.0-builder_2012_03_22_11_09-b00" },
            { "jdk"    , "1.7.0" },
            { "release", "1.7.0-internal" },
        };
    }
}
