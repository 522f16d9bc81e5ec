/*
 * Field-only holder for page settings; papersizestring starts as four zero bytes and the numbers
 * start at zero.
 */
package com.drataro.MobileSDC;

class PMXPageInfo 
{
	byte[] papersizestring = new byte[4];
	
	long size;
	
	int orientation;
	int papersize;
	int color_profile;
	int color_profile_type;
	int dither;
	int papersizetype;
	int papersizeoem;
	int color_profile_oem;
}
