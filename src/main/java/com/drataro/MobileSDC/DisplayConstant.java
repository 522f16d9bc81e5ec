/*
 * Screen width and height, shared statically; both start at zero.
 */
package com.drataro.MobileSDC;

class DisplayConstant {
    public static int displayWidth = 0;
    public static int displayHeight = 0;
}
