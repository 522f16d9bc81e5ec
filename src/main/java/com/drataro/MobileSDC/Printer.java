/*
 * Device record; Network's search fills MODEL and IP, and getFWInfo adds VERSION and VSTATUS.
 */
package com.drataro.MobileSDC;

class Printer {
	String MODEL;
	String IP;
	String VERSION;
	String VSTATUS;
}
