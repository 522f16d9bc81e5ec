/*
 * Null-tolerant string checks for input validation: each returns false on null, length bounds are
 * inclusive, and host text allows only ASCII letters, digits, dots and hyphens.
 */
package com.velralio.mobilesdk;

class TextUtil {

    static boolean isLengthInRange(final String text, final int minLength, final int maxLength) {
        return text != null && text.length() >= minLength && text.length() <= maxLength;
    }

    static boolean isASCII(final String text) {
        return text != null && text.matches("\\p{ASCII}*");
    }

    static boolean isHostAddress(final String text) {
        return text != null && text.matches("^[0-9a-zA-Z\\.-]+$");
    }
}
