/*
 * Decodes two static 64-byte data buffers into status codes, tray paper settings and custom paper
 * dimensions. Getters read bytes at fixed offsets of tagREVERSENORMAL and tagPRINTERINPUT.
 * Four-byte fields go through bytesToInt as little-endian 32-bit values. getPrinterStatusID looks
 * up the status and sub-status bytes in the printerStatus table, returning a string resource and
 * setting two image indices on MainActivity. All fields are static and shared, so the setters and
 * reset methods change what every later getter returns.
 */
package com.drataro.MobileSDC;

import android.util.Log;

public class ReverseData {
	/**
	 * Only getPrinterStatus writes this field, caching the last status byte it read;
	 * getPrinterSubStatus leaves it alone.
	 */
	public static byte status = 0;
	public static byte noResponseCnt = 0;
	/**
	 * Both buffers below are fixed at 64 bytes, and every offset the getters and setters use stays
	 * inside that length, including the last four-byte read at bytes 56 to 59.
	 */
	public static byte[] tagREVERSENORMAL = new byte[64];
	public static byte[] tagPRINTERINPUT = new byte[64];
	public static byte[] tagFWInfo = new byte[64];
	
	public static int imageBase = 7;
	/**
	 * Indices 0 to 6 fill the two image columns of printerStatus; 0 means no image.
	 */
	public static int noneImage = 0;
	public static int point1Image = 1;
	public static int point2Image = 2;
	public static int point3Image = 3;
	public static int point4Image = 4;
	public static int cautionImage = 5;
	public static int serviceImage = 6;
	
	/**
	 * Each row is {status, subStatus, third byte, string resource id, first image index, second
	 * image index}. getPrinterStatusID matches only the first two columns, and the third is 0 in
	 * every row. Status 0x21 is the only row with a second image.
	 */
	public static int[][] printerStatus = 
	{
		{0x00, 0x00, 0x00, R.string.IDS_STSPOWEROFF, cautionImage, noneImage},		
		{0x01, 0x00, 0x00, R.string.IDS_STSREADY, noneImage, noneImage},
		{0x02, 0x00, 0x00, R.string.IDS_STSWARMUP, noneImage, noneImage},		
		{0x02, 0x01, 0x00, R.string.IDS_STSCOOLDOWN, noneImage, noneImage},
		{0x03, 0x00, 0x00, R.string.IDS_STSPROCESSING, noneImage, noneImage},
		{0x04, 0x00, 0x00, R.string.IDS_STSPRINTING, noneImage, noneImage},
		{0x05, 0x00, 0x00, R.string.IDS_STSPOWERSAVE, noneImage, noneImage},
		{0x06, 0x00, 0x00, R.string.IDS_STSWAITING, noneImage, noneImage},
		{0x07, 0x00, 0x00, R.string.IDS_STSNOTREADY, noneImage, noneImage},	
		{0x09, 0x00, 0x00, R.string.IDS_STSRESETJOB, noneImage, noneImage},
		{0x0A, 0x00, 0x00, R.string.IDS_STSRESETDEFAULT, noneImage, noneImage},
		{0x0B, 0x00, 0x00, R.string.IDS_STSRESTART, noneImage, noneImage},
		
		{0x0D, 0x01, 0x00, R.string.IDS_STSCFWDOWNING, noneImage, noneImage},
		{0x0D, 0x02, 0x00, R.string.IDS_STSCFWUPDATING, noneImage, noneImage},
		{0x0D, 0x03, 0x00, R.string.IDS_STSCFWDOWNEND, noneImage, noneImage},	
		
		{0x0F, 0x00, 0x00, R.string.IDS_STSLOWPOWERST, noneImage, noneImage},
		
		{0x11, 0x01, 0x00, R.string.IDS_STSSIZEERRT1, point1Image, noneImage},
		{0x11, 0x02, 0x00, R.string.IDS_STSSIZEERRT2, point2Image, noneImage},
		{0x11, 0x03, 0x00, R.string.IDS_STSSIZEERRMT, point2Image, noneImage},
		{0x12, 0x00, 0x00, R.string.IDS_STSENGSIZEERROR, cautionImage, noneImage},
		{0x13, 0x03, 0x00, R.string.IDS_STSSIZEDUPLEX, point3Image, noneImage},
		{0x14, 0x03, 0x00, R.string.IDS_STSTYPEDUPLEX, cautionImage, noneImage},
		{0x16, 0x00, 0x00, R.string.IDS_STSTRAYNOTINS, point2Image, noneImage},
		
		{0x17, 0x01, 0x00, R.string.IDS_STSTYPEERRT1, point1Image, noneImage},
		{0x17, 0x02, 0x00, R.string.IDS_STSTYPEERRT2, point2Image, noneImage},
		{0x17, 0x03, 0x00, R.string.IDS_STSTYPEERRMT, point2Image, noneImage},
		{0x1D, 0x02, 0x00, R.string.IDS_STSRESETFORMPT, cautionImage, noneImage},
		{0x1D, 0x03, 0x00, R.string.IDS_STSMEMOVERFLOW, cautionImage, noneImage},
		
		{0x21, 0x00, 0x00, R.string.IDS_STSCOVEROPEN, point3Image, point4Image},
		
		{0x22, 0x01, 0x00, R.string.IDS_STSUPJAM, point3Image, noneImage},
		{0x22, 0x02, 0x00, R.string.IDS_STSTRAYJAM, point2Image, noneImage},
		{0x22, 0x03, 0x00, R.string.IDS_STSLOWERJAM, point2Image, noneImage},
		{0x22, 0x04, 0x00, R.string.IDS_STSINNERJAM, point3Image, noneImage},
		{0x22, 0x05, 0x00, R.string.IDS_STSOUTERJAM, point4Image, noneImage},
		{0x22, 0x06, 0x00, R.string.IDS_STSDUPJAM, point1Image, noneImage},
		
		{0x23, 0x01, 0x00, R.string.IDS_STST1EMPTY, point1Image, noneImage},
		{0x23, 0x02, 0x00, R.string.IDS_STST2PEMPTY, point2Image, noneImage},
		{0x23, 0x03, 0x00, R.string.IDS_STSMPPEMPTY, point2Image, noneImage},
		
		
		{0x25, 0x01, 0x00, R.string.IDS_STSTYPEILLT1, point1Image, noneImage},
		{0x25, 0x02, 0x00, R.string.IDS_STSTYPEILLT2, point2Image, noneImage},
		{0x25, 0x03, 0x00, R.string.IDS_STSTYPEILLMP, point2Image, noneImage},
		
		{0x26, 0x01, 0x00, R.string.IDS_STSSIZEILLT1, point1Image, noneImage},
		{0x26, 0x02, 0x00, R.string.IDS_STSSIZEILLT2, point2Image, noneImage},
		{0x26, 0x03, 0x00, R.string.IDS_STSSIZEILLMP, point2Image, noneImage},
		
		{0x27, 0x01, 0x00, R.string.IDS_STSMISINSKTC, point3Image, noneImage},		
		{0x28, 0x00, 0x00, R.string.IDS_STSCFWDOWNERR, cautionImage, noneImage},
		{0x29, 0x00, 0x00, R.string.IDS_STSEFWDOWNERR, cautionImage, noneImage},
		{0x2A, 0x01, 0x00, R.string.IDS_STSLIFEENDTC, point3Image, noneImage},
		{0x2B, 0x01, 0x00, R.string.IDS_STST1OPEN, point1Image, noneImage},
		{0x2B, 0x02, 0x00, R.string.IDS_STST1EMPTY, point1Image, noneImage},
		
		{0x36, 0x01, 0x00, R.string.IDS_STSUSBNETERR, serviceImage, noneImage},
		{0x36, 0x02, 0x00, R.string.IDS_STSUSBNETERR, serviceImage, noneImage},
		{0x37, 0x00, 0x00, R.string.IDS_STSCYCLEPOWER, serviceImage, noneImage},
		{0x38, 0x00, 0x00, R.string.IDS_STSENGCOMERR, serviceImage, noneImage},
		{0x41, 0x01, 0x00, R.string.IDS_STSFUTHERMISTOR, serviceImage, noneImage},
		{0x41, 0x02, 0x00, R.string.IDS_STSFURELOAD, serviceImage, noneImage},
		{0x41, 0x03, 0x00, R.string.IDS_STSFUFULLHEATER, serviceImage, noneImage},
		{0x41, 0x04, 0x00, R.string.IDS_STSFU3TIMESJAM, serviceImage, noneImage},
		{0x42, 0x01, 0x00, R.string.IDS_STSHIGHTEMPRSOFT, serviceImage, noneImage},
		{0x42, 0x02, 0x00, R.string.IDS_STSHIGHTEMPRHARD, serviceImage, noneImage},
		{0x43, 0x01, 0x00, R.string.IDS_STSPOLYONTIMEOUT, serviceImage, noneImage},
		{0x43, 0x02, 0x00, R.string.IDS_STSPOLYOFFTIMEOUT, serviceImage, noneImage},
		{0x43, 0x03, 0x00, R.string.IDS_STSPOLYLOCKSIGNAL, serviceImage, noneImage},
		{0x44, 0x01, 0x00, R.string.IDS_STSBEAMSYNERROR, serviceImage, noneImage},
		{0x44, 0x02, 0x00, R.string.IDS_STSSC268, serviceImage, noneImage},
		{0x44, 0x04, 0x00, R.string.IDS_STSSC669, serviceImage, noneImage},
		{0x45, 0x01, 0x00, R.string.IDS_STSBIASLEAK, serviceImage, noneImage},
		{0x46, 0x01, 0x00, R.string.IDS_STSMAINMOTOR, serviceImage, noneImage},
		{0x47, 0x01, 0x00, R.string.IDS_STSZEROCROSS, serviceImage, noneImage},
		{0x48, 0x01, 0x00, R.string.IDS_STSEXHAUSTFAN, serviceImage, noneImage},
		{0x49, 0x01, 0x00, R.string.IDS_STSPRREQSIGNAL, serviceImage, noneImage},
		{0x50, 0x01, 0x00, R.string.IDS_STSSC560, serviceImage, noneImage},
		
		{0xFF, 0x00, 0x00, R.string.IDS_STSPOWEROFF, cautionImage, noneImage},
	};
	
	
	/**
	 * Zeroes the shared buffer in place, so any reference already held to the array sees the
	 * cleared bytes. Getters then return 0 until new data is written.
	 */
	public static void reset_tagREVERSENORMAL()
	{
		int i;
		for (i=0; i < tagREVERSENORMAL.length; i++)
			tagREVERSENORMAL[i] = 0;
	}
	
	/**
	 * The same in-place clear for the tray dimension buffer, after which every bytesToInt getter
	 * returns 0.
	 */
	public static void reset_tagPRINTERINPUT()
	{
		int i;
		for (i=0; i < tagPRINTERINPUT.length; i++)
			tagPRINTERINPUT[i] = 0;
	}
	
	/**
	 * As a side effect, this stores the byte in the static status field, so code reading that
	 * field sees the last value fetched here.
	 */
	public static byte getPrinterStatus()
	{
		status = tagREVERSENORMAL[36];//0x24
		return status;
	}
	
	public static byte getPrinterSubStatus()
	{
		return tagREVERSENORMAL[37];//0x25
	}
	
	/**
	 * Falls back to row 0's string when nothing matches. On a miss, the MainActivity images keep
	 * whatever they held before. The scan doesn't stop at the first hit, so a later row with the
	 * same key would win. Table values are compared against the unsigned byte, so 0xFF matches
	 * the 0xFF row.
	 */
	public static int getPrinterStatusID(byte status, byte subStatus){
		int str = printerStatus[0][3];
		for (int i=0; i<printerStatus.length; i++)
		{
			if ((printerStatus[i][0] == (status & 0xFF)) && (printerStatus[i][1] == (subStatus & 0xFF)))
			{
				str = printerStatus[i][3];
				// Both image fields are set only when a row matches, so they reflect this lookup
				// only after a hit; read them after the call.
				MainActivity.statusImage1 = printerStatus[i][4];
				MainActivity.statusImage2 = printerStatus[i][5];
			}
		}
		
		return str;
	}
	
	/**
	 * The byte is sign-extended to int, so a stored 0x90 comes back as -112 rather than 144.
	 */
	public static int getModelName()
	{
		return tagREVERSENORMAL[10];//0x0A
	}
	
	public static int getMarketType()
	{
		int result;
		byte temp = tagREVERSENORMAL[9];//Market type in bits [3:5]
		
		// The mask is applied after the byte is widened, which clears the sign-extended bits and
		// keeps the result in 0 to 7. For example, 0x2C (0b00101100) masks to 0x28 and shifts
		// right 3 to give 5.
		result = temp & 0x38;//0x38=0b00111000
		result = result >> 3;
		Log.d("ReverseData", "MarketType Temp=" + temp + ", result=" + result);
		return result;
	}
	
	public static byte getKTonerStatus()
	{
		return tagREVERSENORMAL[52];//0x34
	}
	
	/**
	 * Each tray's paper size and paper type are single raw bytes. The setters below overwrite the
	 * same positions.
	 */
	public static byte getMPTrayPaperSize()
	{
		return tagREVERSENORMAL[44];//0x2C
	}
	
	public static byte getTray1PaperSize()
	{
		return tagREVERSENORMAL[45];//0x2D
	}
	
	public static byte getMPTrayPaperType()
	{
		return tagREVERSENORMAL[48];//0x30
	}
	
	public static byte getTray1PaperType()
	{
		return tagREVERSENORMAL[49];//0x31
	}
	
	
	/**
	 * Writes straight into the shared buffer, so getMPTrayPaperSize returns this value until the
	 * buffer is reset or refilled.
	 */
	public static void setMPTrayPaperSize(byte paperSize)
	{
		tagREVERSENORMAL[44] = paperSize;//0x2C
	}
	
	public static void setTray1PaperSize(byte paperSize)
	{
		tagREVERSENORMAL[45] = paperSize;//0x2D
	}
	
	public static void setMPTrayPaperType(byte paperType)
	{
		tagREVERSENORMAL[48] = paperType;//0x30
	}
	
	public static void setTray1PaperType(byte paperType)
	{
		tagREVERSENORMAL[49] = paperType;//0x31
	}
	
	/**
	 * Tray1 and the MP tray keep their unit bytes at 10 and 11. Their millimetre dimensions are
	 * four-byte values at 12 to 27 and their inch dimensions at 44 to 59.
	 */
	public static byte getTray1CustomUnit()
	{
		return tagPRINTERINPUT[10];
	}
	public static int getTray1LengthMM()
	{
		return bytesToInt(tagPRINTERINPUT, 12);
	}
	public static int getTray1WidthMM()
	{
		return bytesToInt(tagPRINTERINPUT, 16);
	}
	public static int getTray1LengthInch()
	{
		return bytesToInt(tagPRINTERINPUT, 44);
	}
	public static int getTray1WidthInch()
	{
		return bytesToInt(tagPRINTERINPUT, 48);
	}
	public static byte getMPTrayCustomUnit()
	{
		return tagPRINTERINPUT[11];
	}
	public static int getMPTrayLengthMM()
	{
		return bytesToInt(tagPRINTERINPUT, 20);
	}
	public static int getMPTrayWidthMM()
	{
		return bytesToInt(tagPRINTERINPUT, 24);
	}
	public static int getMPTrayLengthInch()
	{
		return bytesToInt(tagPRINTERINPUT, 52);
	}
	public static int getMPTrayWidthInch()
	{
		return bytesToInt(tagPRINTERINPUT, 56);
	}
	
	/**
	 * Assembles four bytes lowest-first into an int, so 0x10 0x27 0x00 0x00 gives 0x2710, which is
	 * 10000. Each byte is masked so its sign can't spread into the higher bits. A top byte of 0x80
	 * or more still yields a negative result. The offset must leave four bytes in src, or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public static int bytesToInt(byte[] src, int offset) {  
        int value;    
        value = ((src[offset]&0xFF)   
                | ((src[offset+1]&0xFF)<<8)   
                | ((src[offset+2]&0xFF)<<16)   
                | ((src[offset+3]&0xFF)<<24));  
        return value;  
	}
	
	/**
	 * Returns raw bytes 53 (0x35) and 54 (0x36) of the status buffer unchanged.
	 */
	public static byte getTonerEndSettingMode()
	{
		return tagREVERSENORMAL[53];
	}
	
	public static byte getRefillModeSetting()
	{
		return tagREVERSENORMAL[54];
	}
}
