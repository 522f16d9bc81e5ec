package com.drataro.scan;

public class ScanJobInfo {
	
	public int paperSource = 0;							/* PAPER_SOURCE_FLATBED or PAPER_SOURCE_ADF or PAPER_SOURCE_ARDF or PAPER_SOURCE_DADF */

	public int scanMode = 0;							/* single or multi */
	
	/**
	 * Unlike the other fields, colorMode starts at 2 and bitPerPixel at 24.
	 */
	public int colorMode = 2;							/* color, gray, line, etc. */
	
	public int resolution = 0;							/* 75, 150, etc. DPI */
	
	public int xPosition = 0;							/* The x position of the left top corner of the scanning area */
	public int yPosition = 0;							/* The y position of the left top corner of the scanning area */
	public int widthPixels = 0;							/* The width of the scanning area */
	public int heightPixels = 0;						/* The height of the scanning area */
	
	public int bitPerPixel = 24;						/* The number of bit per pixel */
	public int sequenceRGB = 0;							/* The RGB sequence is RGB order if true or BGR order */
	
	public int dataFormat = 0;							/* JPEG, TIFF, PDF, PDFA */
	public int duplexOpt = 0;							/* simplex or duplex */
	
	public int save2ImageFormat = 0;					/* JPEG, TIFF, PNG, PDF, PDF_A */
	
	/**
	 * Stays null unless set by the caller.
	 */
	public String saveToPath = null;
}
