/*
 * Plain data holder for print-job settings with no methods, so code that fills or reads it sets
 * the fields directly. Each byte[] field starts as a new four-byte zero array, and each numeric
 * field starts at zero.
 */
package com.drataro.MobileSDC;

class PMXJobInfo 
{
	byte[] trackid = new byte[4];
	byte[] jobname = new byte[4];
	byte[] auth_username = new byte[4];
	byte[] auth_password = new byte[4];
	byte[] auth_encryptkey = new byte[4];
	
	int auth_username_charset;
	int auth_password_charset;
	int jobtype;
	long bandsize;
	long copies;
	int color;
	int nup;
	long size;
	int mediatype;
	
	long auth_encrypt_method;
	long auth_encrypt_setting;
	
	byte[] user_id = new byte[4];
	byte[] job_password = new byte[4];
	byte[] host_name = new byte[4];
	byte[] host_login_name = new byte[4];
	byte[] host_printer_name = new byte[4];
	int hostcharset2;
	
	int nuporder;
	int usercode_type;
	byte[] usercode = new byte[4];
	
	int imagebanding;
	
	long resolution;
	long job_page_count;
	
	long qty;
	
	int duplex;
	int binding;
	int authentication;
	int tray;
	
}
