/*
 * Keeps the user's scan settings in a private SharedPreferences file, storing each enum choice as
 * its ordinal and the resolution and file counter as plain ints. One shared instance is created on
 * first request, and its constructor hands its handler to the main activity's control thread.
 * Getters read from preferences on every call and correct stored choices that the current printer
 * model or paper source cannot use. The paper source therefore feeds into paper size, two-sided
 * mode and the millimetre dimensions. The nested enums give each setting a display label and a
 * string resource id.
 */
package com.drataro.scan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.drataro.MobileSDC.MainActivity;
import com.drataro.MobileSDC.R;
import com.drataro.MobileSDC.ReverseData;

public class ScanSettingLocalDataModel {
	
	/**
	 * Name of the preferences file; every setting key below lives in it.
	 */
	public static final String ConfigName = "scanSetting";
	private static ScanSettingLocalDataModel mScanSettingLocalDataModel = null;
	/**
	 * Fallback for a stored source the current model does not support; isSupportFlatbed always
	 * returns true, so this fallback is always usable.
	 */
	static final PaperSource defaultPaperSource = PaperSource.FLATBED;
	static final int defaultResolution = 200;
	static final ColorMode defaultColorMode = ColorMode.GRAY;
	static final ImageFormat defaultImageFormat = ImageFormat.JPG;
	static final TwoSidedScan defaultTwoSidedOpt = TwoSidedScan.PortraitTop2Top;
	private static final String LOG_TAG = "ScanSettingLocalDataModel"; 

	
	/**
	 * Context from the first sharedInstance call, used for every preferences lookup afterwards.
	 */
	private Context mContext = null;
	
	private ScanSettingLocalDataModel(Context context) {
		mContext = context;
		
		// mainHandler is an instance field initialised before this constructor body runs, so the
		// handler registered here is never null.
		MainActivity.controlThread.scanSettingActivityHandle = mainHandler;
	}
	
	/**
	 * Creates the instance on the first call under the class lock; later calls ignore their
	 * context argument and return the same object.
	 */
	public static ScanSettingLocalDataModel sharedInstance(Context context){
		synchronized(ScanSettingLocalDataModel.class){
			if( mScanSettingLocalDataModel == null ){
				mScanSettingLocalDataModel = new ScanSettingLocalDataModel( context );
			}
		}
    return mScanSettingLocalDataModel;
}
	
	// get preferences instance
	private SharedPreferences getSettings() {
		return mContext.getSharedPreferences(ConfigName, Context.MODE_PRIVATE);
	}
	
	public PaperSource getPaperSource(){
		// Enum values are persisted by ordinal, so reordering or inserting constants changes the
		// meaning of saved values, and an ordinal outside the enum throws
		// ArrayIndexOutOfBoundsException.
		PaperSource p = PaperSource.values()[ getSettings().getInt("PaperSource", defaultPaperSource.ordinal()) ];
		// A stored source the connected model cannot use falls through to FLATBED; for example,
		// ARDF saved while a model outside the ARDF list is current reads back as FLATBED, and
		// UnknownPaperSource always does.
		switch( p ){
		case ADF:
			if( isSupportADF())	return PaperSource.ADF;
			break;
		case DADF:
			if( isSupportDADF())	return PaperSource.DADF;
			break;
		case ARDF:
			if( isSupportARDF())	return PaperSource.ARDF;
			break;
		case FLATBED:
			if( isSupportFlatbed())	return PaperSource.FLATBED;
			break;
		default:
		}
		return defaultPaperSource;
	}
	
	/**
	 * Returns the ordinal of the checked source, not the raw stored value.
	 */
	public int getPaperSourceIntValue() {
		return getPaperSource().ordinal();
	}
	
	public void setPaperSource( PaperSource p ){
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putInt("PaperSource", p.ordinal());
		// commit writes before returning, so a following getter sees the new value; its success
		// result is not checked.
		editor.commit();
	}
	
	public ColorMode getColorMode(){
		return ColorMode.values()[ getSettings().getInt("ColorMode", defaultColorMode.ordinal()) ];
	}
	
	public int getColorModeIntValue () {
		// Returns the stored ordinal exactly as saved, without converting it to the enum.
		return getSettings().getInt("ColorMode", defaultColorMode.ordinal());
	}
	
	public int getBitPerPixel() {		
		int bpp = 8;
		
		// Only COLOR uses 24 bits per pixel; GRAY and BW both report 8.
		switch(getColorMode()) {
		case COLOR:
			bpp = 24;
			break;
		case GRAY:
			bpp = 8;
			break;
		case BW:
			bpp = 8;
			break;
		default:
			break;
		}
		
		return bpp;
	}
	
	public void setColorMode( ColorMode c ){
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putInt("ColorMode", c.ordinal());
		editor.commit();
	}
	
	public int getResolution(){
		// Stored as given with no range check; 200 dpi when nothing is saved.
		return getSettings().getInt("Resolution", defaultResolution);
	}
	
	public void setResolution( int dpi ){
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putInt("Resolution", dpi);
		editor.commit();
	}
	
	public ImageFormat getImageFormat(){
		return ImageFormat.values()[ getSettings().getInt("ImageFormat", defaultImageFormat.ordinal() ) ];
	}
	
	public int getImageFormatIntValue() {
		return getSettings().getInt("ImageFormat", defaultImageFormat.ordinal() );
	}
	
	public void setImageFormat( ImageFormat i ){
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putInt("ImageFormat", i.ordinal());
		editor.commit();
	}
	
	public ScanPaperSize getScanPaperSize() {
		// The default depends on the market type, so it is computed on each call rather than held
		// in a constant.
		ScanPaperSize p = ScanPaperSize.values()[ getSettings().getInt("ScanPaperSize", defaultScanPaperSize().ordinal() ) ]; 
		
		// check range
		PaperSource source = this.getPaperSource();
		// Legal is rejected on the flatbed and A6 on any feeder; for example, a saved Legal while
		// FLATBED is in use reads as Letter in the NA market and A4 elsewhere. The stored value
		// itself stays unchanged.
		if(source == PaperSource.FLATBED && p == ScanPaperSize.Legal
				|| source != PaperSource.FLATBED && p == ScanPaperSize.A6
				|| p == ScanPaperSize.UnknownScanPaperSize ) {
			p = defaultScanPaperSize();
		}

		return p;
	}
	
	public void setScanPaperSize( ScanPaperSize s ){
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putInt("ScanPaperSize", s.ordinal());
		editor.commit();
	}
	
	public TwoSidedScan getTwoSidedOpt( ){
		PaperSource source = this.getPaperSource();
		// Because getPaperSource never returns UnknownPaperSource and isSupportDADF is false, only
		// ARDF reaches the stored two-sided option; every other source reports None.
		if( source == PaperSource.FLATBED || source == PaperSource.ADF )
			return TwoSidedScan.None;
		else
			return TwoSidedScan.values()[ getSettings().getInt("TwoSidedScan", defaultTwoSidedOpt.ordinal() ) ];
	}
	
	public int getTwoSidedOptIntValue( ){
		return getTwoSidedOpt().ordinal();
	}
	
	public void setTwoSidedOpt( TwoSidedScan s ){
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putInt("TwoSidedScan", s.ordinal());
		editor.commit();
	}

	public int getAndIncrementFileNum(){
		int num = getFileNum();

		// increase value
		SharedPreferences.Editor editor = getSettings().edit();
		// Cycles the counter through 1 to 999: 1 becomes 2, 998 becomes 999 and 999 wraps to 1,
		// while the caller receives the value read before the update.
		editor.putInt("FileNum", num % 999+1);
		editor.commit();
		Log.d(LOG_TAG, "file num = " + String.valueOf(num));
		return num;
	}

	public int getFileNum(){
		// The counter starts at 1 when nothing has been stored.
		return getSettings().getInt("FileNum", 1);
	}
	
	// about paper size
	public int getWidthMM() {
		// Because getScanPaperSize replaces UnknownScanPaperSize with a default, this zero
		// fallback is not reached through that path.
		int width = 0;
		ScanPaperSize scanSize = this.getScanPaperSize();
		
		switch(scanSize){
		case A4:
			width = 210;
			break;
		case A5:
			width = 148;
			break;
		case A6:
			width = 105;
			break;
		case Legal:
		case Letter:
			// Letter and Legal share the 216 mm width and differ only in height.
			width = 216;
			break;			
		default:
			break;
		}
		
		return width;
	}	
	
	public int getHeightMM() {
		int height = 0;	
		ScanPaperSize scanSize = this.getScanPaperSize();
		
		switch(scanSize){
		case A4:
			height = 297;
			break;
		case A5:
			height = 210;			
			break;
		case A6:
			height = 148;
			break;
		case Legal:
			height = 356;
			break;
		case Letter:
			height = 279;
			break;			
		default:
			break;
		}
		
		return height;
	}

	/* feature switch */
	// flat bed & ADF
	public boolean isSupportFlatbed() {
		return true;
	}
	public boolean isSupportADF() {
		// Matches the current model name exactly, ignoring case; every model in the ARDF list
		// below also appears here.
		return MainActivity.getCurrentPrinterModel().compareToIgnoreCase("SP 320SFN") == 0
				|| MainActivity.getCurrentPrinterModel().compareToIgnoreCase("SP 325SNw") == 0 
				|| MainActivity.getCurrentPrinterModel().compareToIgnoreCase("SP 325SFNw") == 0 
				|| MainActivity.getCurrentPrinterModel().compareToIgnoreCase("SP 2200SFL") == 0
				|| MainActivity.getCurrentPrinterModel().compareToIgnoreCase("SP 377SNwX") == 0
				|| MainActivity.getCurrentPrinterModel().compareToIgnoreCase("SP 377SFNwX") == 0;
	}	
	
	public boolean isSupportARDF() {
		return MainActivity.getCurrentPrinterModel().compareToIgnoreCase("SP 325SNw") == 0 
				|| MainActivity.getCurrentPrinterModel().compareToIgnoreCase("SP 325SFNw") == 0 
				|| MainActivity.getCurrentPrinterModel().compareToIgnoreCase("SP 2200SFL") == 0
				|| MainActivity.getCurrentPrinterModel().compareToIgnoreCase("SP 377SNwX") == 0
				|| MainActivity.getCurrentPrinterModel().compareToIgnoreCase("SP 377SFNwX") == 0;				
	}	
	
	public boolean isSupportDADF() {
		// Always false, so getPaperSource never returns DADF.
		return false;
	}
	/* feature switch */

	public enum ScanPaperSize {
		/**
		 * These constants' ordinals are what is saved under the ScanPaperSize key, so their order
		 * is part of the stored format.
		 */
		UnknownScanPaperSize,
		A4,
		Letter,
		A5,
		A6,
		Legal;
		
		@Override
		public String toString() {
			String s = "Unknown";
			switch (this) {
			case UnknownScanPaperSize:
				s = "Unknown";
				break;
			case A4:
				s = "A4";
				break;
			case Letter:
				s = "Letter";
				break;
			case A5:
				s = "A5";
				break;
			case A6:
				s = "A6";
				break;
			case Legal:
				s = "Legal";
				break;
			default:
				s = "Unknown";
				break;
			}
			return s;
		}
		
		/**
		 * Returns 0 for UnknownScanPaperSize, which has no resource.
		 */
		public int getStringRes() {
			int sid = 0;
			switch (this) {		
			case A4:
				sid = R.string.SCAN_SETTING_SIZE_A4;
				break;
			case Letter:
				sid = R.string.SCAN_SETTING_SIZE_LETTER;
				break;
			case A5:
				sid = R.string.SCAN_SETTING_SIZE_A5;
				break;
			case A6:
				sid = R.string.SCAN_SETTING_SIZE_A6;
				break;
			case Legal:
				sid = R.string.SCAN_SETTING_SIZE_LEGAL;
				break;
			default:
				break;
			}
			return sid;
		}

	};
	
	public enum PaperSource {
		UnknownPaperSource,
		FLATBED,
		ADF,
		ARDF,
		DADF;
		
		@Override
		public String toString() {
			String s = "Unknown";
			switch (this) {
			case UnknownPaperSource:
				s = "Unknown";
				break;
			case FLATBED:
				s = "Flatbed";
				break;
			case ADF:
				s = "ADF";
				break;
			case ARDF:
				s = "ARDF";
				break;	
			case DADF:
				s = "DADF";
				break;				
			default:
				s = "Unknown";
				break;
			}
			
			return s;
		}
		
		public int getStringRes() {
			int sid = 0;
			switch (this) {
			case FLATBED:
				sid = R.string.SCAN_SETTING_ORIGINAL_FLATBED;
				break;
			case ADF:
				sid = R.string.SCAN_SETTING_ORIGINAL_ADF;
				break;
			case ARDF:
				// ARDF shows the same label resource as ADF.
				sid = R.string.SCAN_SETTING_ORIGINAL_ADF;
				break;	
			case DADF:
				sid = R.string.SCAN_SETTING_ORIGINAL_DADF;
				break;					
			default:
				break;
			}
			
			return sid;
		}
	};

	public enum ColorMode {
		BW,
		GRAY,
		COLOR;
		
		@Override
		public String toString() {
			String s = "Gray Scale";
			switch (this) {
			case BW:
				s = "BW";
				break;
			case GRAY:
				s = "Gray Scale";
				break;
			case COLOR:
				s = "Full Color";
				break;
			default:
				s = "Gray Scale";
				break;
			}
			
			return s;
		}
		
		public int getStringRes() {
			// BW maps to 0, so callers receive no resource for it.
			int sid = R.string.SCAN_SETTING_MODE_GRAY;
			switch (this) {
			case BW:
				sid = 0;
				break;
			case GRAY:
				break;
			case COLOR:
				sid = R.string.SCAN_SETTING_MODE_COLOR;
				break;			
			}
			
			return sid;
		}
	};
	
	public enum ImageFormat {
		JPG,
		PDF,
		TIFF;
		
		@Override
		public String toString() {
			String s = "JPEG";
			switch (this) {
			case JPG:
				s = "JPEG";
				break;
			case PDF:
				s = "PDF";
				break;
			case TIFF:
				s = "TIFF";
				break;
			default:
				s = "JPEG";
				break;
			}
			return s;
		}
		
		public int getStringRes() {
			int sid = R.string.SCAN_SETTING_FORMAT_JPEG;
			switch (this) {
			case JPG:
				break;
			case PDF:
				sid = R.string.SCAN_SETTING_FORMAT_PDF;
				break;
			case TIFF:
				sid = R.string.SCAN_SETTING_FORMAT_TIFF;
				break;			
			}
			
			return sid;
		}		
	};
	
	public enum TwoSidedScan {
		None,
		PortraitTop2Top, // default value
		PortraitTop2Bottom,
		LandscapeTop2Top,
		LandscapeTop2Bottom;
		
		@Override
		public String toString() {
			String s = "None";
			switch (this) {
			case None:
				s = "None";
				break;
			case PortraitTop2Top:
				s = "Portrait: Top to Top";
				break;
			case PortraitTop2Bottom:
				s = "Portrait: Top to Bottom";
				break;
			case LandscapeTop2Top:
				s = "Landscape: Top to Top";
				break;
			case LandscapeTop2Bottom:
				s = "Landscape: Top to Bottom";
				break;
			}
			
			return s;
		}
		
		public int getStringRes() {
			int sid = 0;
			switch (this) {
			case None:
				// None takes its label from a resource outside the SCAN_SETTING group.
				sid = R.string.ENCRYPTION_TYPE_ITEM_NONE;
				break;
			case PortraitTop2Top:
				sid = R.string.SCAN_SETTING_DUPLEX_P_T2T;
				break;
			case PortraitTop2Bottom:
				sid = R.string.SCAN_SETTING_DUPLEX_P_T2B;
				break;
			case LandscapeTop2Top:
				sid = R.string.SCAN_SETTING_DUPLEX_L_T2T;
				break;
			case LandscapeTop2Bottom:
				sid = R.string.SCAN_SETTING_DUPLEX_L_T2B;
				break;			
			}
			return sid;
		}		
	};	

	// settings default value
	public enum MarketType{
		/**
		 * defaultScanPaperSize compares ReverseData.getMarketType() with these ordinals, so their
		 * order must match the values it returns; only MarketTypeNA, ordinal 1, changes the
		 * default.
		 */
		MarketTypeDOM,
		MarketTypeNA,
		MarketTypeEUROPE,
		MarketTypeASIA,
		MarketTypeCHINA,
		MarketTypeTaiwan,
		MarketTypeLatinAmerica,
		MarketTypeIND,
		MarketTypeDefault,
	};
	
	private ScanPaperSize defaultScanPaperSize() {
		// The NA market gets Letter; every other market value, including one outside this enum,
		// gets A4.
		return (ReverseData.getMarketType() == MarketType.MarketTypeNA.ordinal()) ? ScanPaperSize.Letter : ScanPaperSize.A4;
	}
	
	/* =========================================================== */
	
	// handle msg routine; no message is acted on
	public Handler mainHandler = new Handler() {
		// The no-argument Handler binds to the looper of the thread that builds the instance, so
		// the first sharedInstance call must come from a thread with a Looper or construction
		// throws.
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
		}
	};
}
