/*
 * Loads each tool's version bundle through a loader over target/classes and checks three things:
 * that the loader itself supplied the bundle class, and that all three tools report the same full,
 * jdk and release strings.
 */
package com.sun.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

/**
 * Loads the javac, javah and javap version bundles as the example does: through
 * a class loader over this part's classes whose parent is the platform class
 * loader. The JDK's jdk.compiler and jdk.jdeps modules own packages of the same
 * names, so surefire runs this with --limit-modules, which leaves them out.
 */
class VersionBundlesTest {

    @Test
    void eachToolsBundleHoldsTheVersionKeys() throws Exception {
        // This is resolved against the working directory, which must be this part's own directory.
        URL classes = Path.of("target/classes").toUri().toURL();
        try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader())) {
            for (String tool : new String[] { "javac", "javah", "javap" }) {
                ResourceBundle bundle = ResourceBundle.getBundle(
                    "com.sun.tools." + tool + ".resources.version", Locale.ROOT, loader);
                // Matching the loader shows the bundle is a compiled class from target/classes,
                // not one of the JDK's own bundles found through the platform parent.
                assertEquals(loader, bundle.getClass().getClassLoader(), tool);
                // The three tools carry identical values, so a single set of expected strings
                // serves them all.
                assertEquals("1.7.0-builder_2012_03_22_11_09-b00", bundle.getString("full"), tool);
                assertEquals("1.7.0", bundle.getString("jdk"), tool);
                assertEquals("1.7.0-internal", bundle.getString("release"), tool);
            }
        }
    }
}
