package com.caldalin.android.tracking;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Helper methods shared by the tracking classes.
 */
final class Utility {

    private Utility() {
    }

    /**
     * Encodes a string for use in a URL (UTF-8 form encoding).
     *
     * @param value the string to encode
     * @return the encoded string
     */
    static String urlEncode(final String value) {
        try {
            // Form encoding turns a space into "+", not "%20", and "|" into "%7C", as the tests
            // expect.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Should not happen - UTF-8 is always supported.
            throw new RuntimeException(e);
        }
    }
}
