/*
 * A TextInputCallback whose own class lets a handler recognize the cache-path prompt; the answer
 * is set as text.
 */
package com.ibm.security.auth.callback;

import javax.security.auth.callback.TextInputCallback;

/**
 * Asks the user for the path of a credentials cache file.
 */
public class CcacheFileTextInputCallback extends TextInputCallback {

    public CcacheFileTextInputCallback(String prompt) {
        super(prompt);
    }
}
