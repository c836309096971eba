/*
 * A TextInputCallback whose own class lets a handler recognize the default-cache question; only
 * the prompt is set here.
 */
package com.ibm.security.auth.callback;

import javax.security.auth.callback.TextInputCallback;

/**
 * Asks the user for whether the default credentials cache is used.
 */
public class DefaultCcacheTextInputCallback extends TextInputCallback {

    public DefaultCcacheTextInputCallback(String prompt) {
        super(prompt);
    }
}
