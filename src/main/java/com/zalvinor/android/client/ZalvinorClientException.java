/*
 * Checked exception carrying only a message for client failures.
 */
package com.zalvinor.android.client;

public class ZalvinorClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public ZalvinorClientException(String msg) {
        super(msg);
    }

}
