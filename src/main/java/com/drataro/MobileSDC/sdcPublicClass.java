/*
 * Public class with no members or behaviour; it only declares its name.
 */
package com.drataro.MobileSDC;

public class sdcPublicClass
{
}
