/*
 * Prints nine lines, one for each tool and key pair, as tool, key and value. The loader is closed
 * once the last bundle has been read.
 */
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Prints full, jdk and release of the javac, javah and javap version bundles.
 * The JDK's own modules hold packages of the same names, so the bundles are
 * loaded through a class loader over 002_tools's classes (the first argument,
 * by default 002_tools/target/classes) whose parent is the platform class loader.
 */
public class PrintVersions {

    public static void main(String[] args) throws Exception {
        // A relative path resolves against the working directory, so the default works only when
        // the program runs from the directory holding 002_tools.
        URL classes = Path.of(args.length > 0 ? args[0] : "002_tools/target/classes").toUri().toURL();
        try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader())) {
            for (String tool : new String[] { "javac", "javah", "javap" }) {
                ResourceBundle bundle = ResourceBundle.getBundle(
                    "com.sun.tools." + tool + ".resources.version", Locale.ROOT, loader);
                for (String key : new String[] { "full", "jdk", "release" }) {
                    // getString throws MissingResourceException if a bundle lacks one of the three
                    // keys.
                    System.out.println(tool + " " + key + ": " + bundle.getString(key));
                }
            }
        }
    }
}
