/*
 * Plain field holder for one bitmap's dimensions, pixels and format codes.
 */
package com.drataro.MobileSDC;

class PMXBitmapInfo 
{
	byte[] index = new byte[4];
	
	long size;
	long bitcount;
	long width;
	long height;
	
	int[] image;
	
	int bitmapformat;
	int alignformat;
}
