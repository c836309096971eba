/*
 * A TextInputCallback whose own class lets a handler recognize the key-table question; its reply
 * is plain text set on the callback.
 */
package com.ibm.security.auth.callback;

import javax.security.auth.callback.TextInputCallback;

/**
 * Asks the user for the key table: whether the default one is used, or its path.
 */
public class DefaultKeytabTextInputCallback extends TextInputCallback {

    public DefaultKeytabTextInputCallback(String prompt) {
        super(prompt);
    }
}
