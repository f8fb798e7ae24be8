/*
 * Turns text into UTF-8 bytes and then into Base64 with no line breaks, so the result always stays
 * on a single line.
 */
package com.zalvinor.android.client;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes the login and register data that the client posts to the server.
 */
public class ZalvinorCoder {

    /**
     * For example, "ab" gives "YWI=" and empty text gives an empty string. Null text throws at
     * getBytes.
     */
    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

}
