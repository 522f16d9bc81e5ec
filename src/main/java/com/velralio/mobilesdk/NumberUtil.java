/*
 * Converts between int values and their decimal or hexadecimal string forms, and tests whether a
 * string is a dotted IPv4 address. The String-returning converters catch NumberFormatException and
 * return null, while the int-returning ones let it propagate; null or empty strings fail in each.
 */
package com.velralio.mobilesdk;

import android.text.TextUtils;

class NumberUtil {

  static String convertHexStringToDecString(String hexStr) {
    String decStr = null;

    try {
      int number = convertHexStringToNumber(hexStr);
      decStr = String.valueOf(number);
    } catch (NumberFormatException e) {
    }

    return decStr;
  }

  static String convertDecStringToHexString(String decStr) {
    String hexStr = null;

    try {
      int number = Integer.valueOf(decStr);
      hexStr = convertNumberToHexString(number);
    } catch (NumberFormatException e) {
    }

    return hexStr;
  }

  static String convertNumberToHexString(int number) {
    return Integer.toHexString(number);
  }

  static int convertHexStringToNumber(String hexStr) throws NumberFormatException {
    if (TextUtils.isEmpty(hexStr)) {
      throw new NumberFormatException();
    }
    // Radix 16 accepts an optional leading minus; a value past the int range, such as "80000000",
    // throws NumberFormatException.
    return Integer.parseInt(hexStr, 16);
  }

  static int convertDecStringToNumber(String decStr) throws NumberFormatException {
    if (TextUtils.isEmpty(decStr)) {
      throw new NumberFormatException();
    }
    return Integer.parseInt(decStr, 10);
  }

  static boolean isIPv4Address(String hostname) {
    boolean result = false;
    try {
      // Limit -1 keeps trailing empty parts, so "1.2.3." yields four parts and fails on the empty
      // one; a null hostname throws and is caught below as false.
      String[] octet = hostname.split("\\.", -1);
      if (octet.length == 4) {
        for (String str : octet) {
          // each part must be a decimal number from 0 to 255
          if (!str.matches("[0-9]{1,3}") || Integer.parseInt(str) > 255) {
            return false;
          }
        }
        result = true;
      }
    } catch (Exception e) {
    }
    return result;
  }

  private NumberUtil() {
  }
}
