/*
 * Gates printing to standard output on a BitSet of enabled levels; on is the test, and out prints
 * only when it passes.
 */
package com.ibm.security.jgss;

import java.util.BitSet;

/**
 * Debug output of the GSS classes by level. Level 1 turns every level on,
 * level 2 is off; a message is printed only when its level is on.
 */
public class Debug {

    public static final int ALL = 1;
    public static final int OFF = 2;

    private final BitSet levels;

    public Debug() {
        this(new BitSet());
    }

    /**
     * The BitSet is kept, not copied, so later changes to it change what prints.
     */
    public Debug(BitSet levels) {
        this.levels = levels;
    }

    public boolean on(int level) {
        // Level 2 is rejected first, so even a set ALL bit cannot enable it; with bits {1} set,
        // level 5 is on.
        return level != OFF && (levels.get(level) || levels.get(ALL));
    }

    public void out(int level, String message) {
        if (on(level)) {
            System.out.println(message);
        }
    }
}
