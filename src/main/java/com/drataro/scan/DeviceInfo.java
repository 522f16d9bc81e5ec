package com.drataro.scan;

/**
 * Every field defaults to zero or false, so a result with successRead false carries no scanner
 * data.
 */
public class DeviceInfo {
	
	/**
	 * The scanner type values are single bits, so scannerType may combine them, e.g. flatbed plus
	 * ADF gives 1 | 2 = 3.
	 */
	public static final int SCANNER_TYPE_FLATBED				= 1;		/* This device have flatbed.	*/
	public static final int SCANNER_TYPE_ADF					= 2;		/* This device have adf.		*/
	public static final int SCANNER_TYPE_ARDF					= 4;		/* This device have ardf.		*/
	public static final int SCANNER_TYPE_DADF					= 8;		/* This device have dadf.		*/
	
	/**
	 * Values 0 to 7 are plain states, while 0x10, 0x20 and 0x40 are separate bits above the low
	 * nibble, so they can be tested with a mask.
	 */
	public static final int DEVICE_CURRENT_STATUS_UNKNOWN		= 0;		/* Unknown status.											*/
	public static final int DEVICE_CURRENT_STATUS_SLEEP			= 1;		/* This device is in the sleep mode or off.					*/
	public static final int DEVICE_CURRENT_STATUS_CALIBRATION	= 2;		/* This device is in the calibration mode.					*/
	public static final int DEVICE_CURRENT_STATUS_SCANNING		= 3;		/* This device is in the scanning mode.						*/
	public static final int DEVICE_CURRENT_STATUS_ADF_OPEN		= 4;		/* ADF hatch is open.										*/
	public static final int DEVICE_CURRENT_STATUS_ADF_JAM		= 5;		/* Paper jam in ADF.										*/
	public static final int DEVICE_CURRENT_STATUS_LOCKED		= 6;		/* This device is being used by other process.				*/
	public static final int DEVICE_CURRENT_STATUS_READY			= 7;		/* This device is ready.									*/
	public static final int DEVICE_CURRENT_STATUS_FLATBED_COVER_OPEN = 0x0010;	/* The cover of the flatbed is open.						*/
	public static final int DEVICE_CURRENT_STATUS_ADF_COVER_OPEN	= 0x0020;	/* The cover of the ADF is open.							*/
	public static final int DEVICE_CURRENT_STATUS_ADF_PAPER_JAM		= 0x0040;	/* Paper jam in ADF or ADF is empty.						*/

	/** Status of read scanner information.												*/
	public boolean successRead = false;
	
	/** This member tells the type(s) of scanning device this is.						*/
	public int scannerType = 0;
	
	/** This member tells the current status of this device.							*/
	public int scannerStatus = 0;
	
	/** This member tells the details status of this device.							*/
	public int deviceCurrentStatus = 0;
}
