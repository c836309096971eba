package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * This class implements several debug logging functions.
 */
public
class Krb5Debug {

    private static final String[] levelPrefixes = {
        (charsToString(xorChars(""))), //$NON-NLS-1$
        (charsToString(xorChars(""))), //$NON-NLS-1$
        (charsToString(xorChars(""))), //$NON-NLS-1$
        (charsToString(xorChars(""))), //$NON-NLS-1$
        (charsToString(xorChars(""))), //$NON-NLS-1$
        (charsToString(xorChars(""))), //$NON-NLS-1$
        (charsToString(xorChars(""))), //$NON-NLS-1$
        (charsToString(xorChars(""))), //$NON-NLS-1$
        (charsToString(xorChars(""))), //$NON-NLS-1$
        (charsToString(xorChars(""))), //$NON-NLS-1$
        (charsToString(xorChars(""))), //$NON-NLS-1$
        (charsToString(xorChars(""))), //$NON-NLS-1$
        (charsToString(xorChars(""))), //$NON-NLS-1$
        (charsToString(xorChars(""))) //$NON-NLS-1$
    };

    public static final int ALL     =  1;
    public static final int OFF     =  2;

    public static final int CCACHE    =  3;
    public static final int AS        =  4;
    public static final int CONFIG    =  5;
    public static final int EXCEPTION =  6;
    public static final int CRYPTO    =  7;
    public static final int KTAB      =  8;
    public static final int KDC       =  9;
    public static final int RCACHE    = 10;
    public static final int TGS       = 11;
    public static final int TOOL      = 12;
    public static final int UTIL      = 13;

    public static final int LAST      = 13;

    private HexDumpEncoder hexEncoder = new HexDumpEncoder();

    private String prefix;

    private static final int levelCount = LAST + 1;
    private static BitSet enabledLevels = new BitSet(levelCount);

    private static String debugProperty;

    private static String helpMessage;
    private static String summary;

    // the following strings are stored obfuscated and decoded at class initialization
    private static String strings[] = {
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars("")), //$NON-NLS-1$
       charsToString(xorChars(""))  //$NON-NLS-1$
    };

    static {
        String help = charsToString(xorChars("")); //$NON-NLS-1$
        helpMessage = help;

        try {
            debugProperty = (String) AccessController.doPrivileged(
                new DebugPropertyAction()) ;

            parseDebugProperty();
            updateSummary();
        } catch (Exception e) {
            System.err.println((charsToString(xorChars(""))) + //$NON-NLS-1$
                               e.toString());
            // setting default values
            enabledLevels.set(KDC);
            debugProperty = null;
        }
    }

    public Krb5Debug() {
        this(null);
    }

    public Krb5Debug(String str) {
        if (str != null) {
            prefix = str;
        } else {
            prefix = ""; //$NON-NLS-1$
        }
    }

    public void out(int debugLevel, String message) {
        String threadName = Thread.currentThread().getName();
        if (debugLevel == ALL || debugLevel == OFF) {
            return;
        }
        try {
            String display;
            if (on(debugLevel)) {
                if (prefix != null) {
                    display = levelPrefixes[debugLevel] + prefix + " " //$NON-NLS-1$
                        + (prefix.indexOf(threadName) >= 0 ? "" : threadName)
                        + " " //$NON-NLS-1$
                        + message;
                } else {
                    display = levelPrefixes[debugLevel] + " " //$NON-NLS-1$
                        + (prefix.indexOf(threadName) > 0 ? "" : threadName)
                        + " " //$NON-NLS-1$
                        + message;
                }
                System.out.println(display);
                System.out.flush();
            }
        } catch (Exception e) {
            System.out.println(strings[16] + e.toString());
            // disable all
            enabledLevels = new BitSet(levelCount);
            updateSummary();
        }
    }

    public void out(int debugLevel, byte[] block) {

        String threadName = Thread.currentThread().getName();
        if (debugLevel == ALL || debugLevel == OFF) {
            return;
        }
        try {
            String display;
            if (on(debugLevel)) {
                if (block == null) {
                    if (prefix != null) {
                        display = levelPrefixes[debugLevel] + prefix +
                            strings[37];
                    } else {
                        display = levelPrefixes[debugLevel] + strings[37];
                    }
                } else {
                    String result = hexEncoder.encodeBuffer(block);
                    if (prefix != null) {
                        display = levelPrefixes[debugLevel] + prefix + " " //$NON-NLS-1$
                            + (prefix.indexOf(threadName) >= 0 ? "" : threadName)
                            + " " //$NON-NLS-1$
                            + result;
                    } else {
                        display = levelPrefixes[debugLevel] + " " //$NON-NLS-1$
                            + (prefix.indexOf(threadName) > 0 ? "" : threadName)
                            + " " //$NON-NLS-1$
                            + result;
                    }
                }
                System.out.println(display);
                System.out.flush();
            }
        } catch (Throwable e) {
            // disable all
            enabledLevels = new BitSet(levelCount);
            updateSummary();
        }
    }

    void logBytes(int debugLevel, byte[] block, String prefix) {
        new Krb5Debug(prefix).out(debugLevel, block);
    }

    /**
     * A quick check whether any debug level is set.
     *
     * @return true if any debug level is set, otherwise returns false.
     */
    public static boolean on() {
        return (enabledLevels.get(ALL)        ||
                enabledLevels.get(KDC)        ||
                enabledLevels.get(CCACHE)     ||
                enabledLevels.get(CONFIG)     ||
                enabledLevels.get(EXCEPTION)  ||
                enabledLevels.get(CRYPTO)     ||
                enabledLevels.get(AS)         ||
                enabledLevels.get(TGS)        ||
                enabledLevels.get(KTAB)       ||
                enabledLevels.get(RCACHE)     ||
                enabledLevels.get(UTIL)       ||
                enabledLevels.get(TOOL));
    }

    /**
     * A quick check whether the given level or ALL is set.
     *
     * @return true if the given level or ALL is set, otherwise returns false.
     */
    public static boolean on(int level) {
        return(enabledLevels.get(level) || enabledLevels.get(ALL));
    }

    /**
     * Sets debug level. If OFF is specified, disables all levels. If
     * the debug level is invalid, there is no effect.
     *
     * @param level the debug level. Valid levels are specified in the
     * class; for example, ALL, AS, OFF, etc.;
     */
    public void set(int level) {
        synchronized (Krb5Debug.class) {
            if (level == OFF) {
                // disable all
                enabledLevels = new BitSet(levelCount);
            } else if (isValidLevel(level)) {
                enabledLevels.set(level);
            }
        }
    }

    private boolean isValidLevel(int level) {
        return (level >= ALL && level <= LAST);
    }

    /**
     * Unsets the debug level. OFF is ignored; ALL resets all levels.
     *
     * @param level the level to reset. Valid values are ALL, CCACHE, CONFIG,
     * AS, KDC, etc.
     */
    public void unset(int level) {
        synchronized (Krb5Debug.class) {
            if (level == OFF) return;
            else if (level == ALL)
                enabledLevels = new BitSet(levelCount);
            else if (isValidLevel(level)) {
                enabledLevels.clear(level);
            }
        }
    }

    /**
     * Returns the summary of set debug levels.
     *
     * @return the string representation of the set debug levels.
     */
    public String toString() {
        return summary;
    }

    /**
     * Updates the summary of set debug levels.
     */
    private static synchronized void updateSummary() {
        String header = strings[9];
        if (enabledLevels.get(ALL)) {
            summary = header + strings[12];
        }
        else if (!on()) {
            summary = header + strings[1];
        }
        else {
            StringBuffer buf = new StringBuffer(header);
            if (enabledLevels.get(KDC)        ) buf.append(strings[4] );
            if (enabledLevels.get(CONFIG)     ) buf.append(strings[8] );
            if (enabledLevels.get(EXCEPTION)  ) buf.append(strings[10]);
            if (enabledLevels.get(CCACHE)     ) buf.append(strings[11]);
            if (enabledLevels.get(AS)         ) buf.append(strings[13]);
            if (enabledLevels.get(TGS)        ) buf.append(strings[0] );
            if (enabledLevels.get(CRYPTO)     ) buf.append(strings[2] );
            if (enabledLevels.get(KTAB)       ) buf.append(strings[3] );
            if (enabledLevels.get(RCACHE)     ) buf.append(strings[5] );
            if (enabledLevels.get(UTIL)       ) buf.append(strings[6] );
            if (enabledLevels.get(TOOL)       ) buf.append(strings[7] );

            int len = buf.length();
            if (buf.charAt(len - 1) == ' ')
                buf.setCharAt(len - 1, ']');
            else buf.append("]");

            summary = buf.toString();
        }
    }

    /**
     * Prints an exception if the level is EXCEPTION or the level is set.
     *
     * @param level to print the exception
     * @param e exception to print
     */
    public void out(int level, Exception e) {
        if (e == null) {
            return;
        }
        try {
            if ( (level == EXCEPTION) || on(level)) {
                System.out.println(e.toString());
                System.out.flush();
            }
        } catch (Exception exception) {
            System.out.println(strings[14] + exception.toString());
            enabledLevels = new BitSet(levelCount);
            updateSummary();
            return;
        }
    }

    public void exception(int level, Exception e) {
        if (e == null) {
            return;
        }
        try {
            if ( (level == EXCEPTION) || on(level)) {
                String display;
                if (prefix != null) {
                    display = levelPrefixes[level] + prefix;
                } else {
                    display = levelPrefixes[level];
                }
                System.out.println(display);
                e.printStackTrace();
                System.out.flush();
            }
        } catch (Exception new_e) {
            System.out.println(strings[15] + new_e.toString());
            enabledLevels = new BitSet(levelCount);
            updateSummary();
            return;
        }
    }


    /*
     * Sets enabledLevels BitSet according to the debugProperty.
     *
     *  0. if the 'debugProperty' is null (not set), the OFF bit is set
     *  1. if the 'debugProperty' contains a help token, report the
     *     help message (exit)
     *  2. if the 'debugProperty' contains all, set all debug levels
     */
    private static void parseDebugProperty() {
        if (debugProperty == null) {
            enabledLevels.set(OFF);
            return;
        }
        StringTokenizer st = new StringTokenizer(debugProperty, strings[21]);
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equalsIgnoreCase(strings[34])) {
                enabledLevels = new BitSet(levelCount);
                break;
            }
            if (token.equalsIgnoreCase(strings[20])) {
                enabledLevels.set(ALL);
                break;
            }
            if (token.equalsIgnoreCase(strings[23])) { enabledLevels.set(KDC); continue; }
            if (token.equalsIgnoreCase(strings[25])) { enabledLevels.set(CCACHE); continue; }
            if (token.equalsIgnoreCase(strings[27])) { enabledLevels.set(AS); continue; }
            if (token.equalsIgnoreCase(strings[29])) { enabledLevels.set(TGS); continue; }
            if (token.equalsIgnoreCase(strings[31])) { enabledLevels.set(CRYPTO); continue; }
            if (token.equalsIgnoreCase(strings[33])||
                    token.equalsIgnoreCase(strings[36])) { enabledLevels.set(CONFIG); continue; }
            if (token.equalsIgnoreCase(strings[17])) { enabledLevels.set(KTAB); continue; }
            if (token.equalsIgnoreCase(strings[19])||
                    token.equalsIgnoreCase(strings[22])) { enabledLevels.set(EXCEPTION); continue; }
            if (token.equalsIgnoreCase(strings[24])) { enabledLevels.set(RCACHE); continue; }
            if (token.equalsIgnoreCase(strings[26])) { enabledLevels.set(UTIL); continue; }
            if (token.equalsIgnoreCase(strings[28])||
                    token.equalsIgnoreCase(strings[30])) { enabledLevels.set(TOOL); continue; }
            if (token.equalsIgnoreCase(strings[32]) ||
                    token.equalsIgnoreCase(strings[35]) ||
                    token.equalsIgnoreCase("") ||
                    token.equalsIgnoreCase(strings[18])) {
                // Exit
                System.out.println(helpMessage);
                System.out.flush();
                System.exit(0);
            }
        }
        // default to KDC when no levels are set
        if (enabledLevels.isEmpty()) enabledLevels.set(KDC);
    }


    // first decoding step: single characters are xored, longer strings pass through
    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length >= 2) return chars;
        if (chars.length == 1) {
            chars[0] ^= 61;
        }
        return chars;
    }


    // second decoding step: xors each character with a rotating key
    private static String charsToString (char[] chars) {
        for (int i=0; i<chars.length; i++) {
            switch (i % 5) {
                case 0 :  chars[i] ^=  32; break;
                case 1 :  chars[i] ^= 112; break;
                case 2 :  chars[i] ^=  10; break;
                case 3 :  chars[i] ^= 100; break;
                default:  chars[i] ^=  61; break;
            }
        }
        return (new String(chars)).intern();
    }


}
