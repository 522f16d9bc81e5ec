/*
 * Package-wide static status fields, with no methods or logic.
 */
package com.drataro.MobileSDC;

class Status {
	
	static int c;
	static String detailStatus;
	static int imageStatus;
	static int k;
	static int m;
	static int status;
	static int y;

}
