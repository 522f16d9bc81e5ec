/*
 * Builds ASCII byte commands that set one named item to a value. The constants give the item names
 * and the allowed values for the unit and test-page items.
 */
package com.drataro.MobileSDC;

import android.app.Activity;
import android.util.Log;

public class SetCommand extends Activity {

	public static String SETITME_INTRAY1SIZE = "INTRAY1SIZE";
	public static String SETITME_INTRAYMSIZE = "INTRAYMSIZE";
	public static String SETITME_MEDIATYPETRAY1 = "MEDIATYPETRAY1";
	public static String SETITME_MEDIATYPEBP = "MEDIATYPEBP";
	public static String SETITME_TRAY1CUSTOMSIZEUNIT = "TRAY1CUSTOMSIZEUNIT";
	public static String SETITME_BPTRAYCUSTOMSIZEUNIT = "BPTRAYCUSTOMSIZEUNIT";
	public static String SETITME_TRAY1CUSTOMWIDTHMM = "TRAY1CUSTOMWIDTHMM";
	public static String SETITME_TRAY1CUSTOMLENGTHMM = "TRAY1CUSTOMLENGTHMM";
	public static String SETITME_BPTRAYCUSTOMWIDTHMM = "BPTRAYCUSTOMWIDTHMM";
	public static String SETITME_BPTRAYCUSTOMLENGTHMM = "BPTRAYCUSTOMLENGTHMM";
	public static String SETITME_TRAY1CUSTOMWIDTHINCH = "TRAY1CUSTOMWIDTHINCH";
	public static String SETITME_TRAY1CUSTOMLENGTHINCH = "TRAY1CUSTOMLENGTHINCH";
	public static String SETITME_BPTRAYCUSTOMWIDTHINCH = "BPTRAYCUSTOMWIDTHINCH";
	public static String SETITME_BPTRAYCUSTOMLENGTHINCH = "BPTRAYCUSTOMLENGTHINCH";
	public static String [] SETITME_CUSTOMSIZEUNIT_ITEM = {
		"MM",
		"INCH"
	};
	public static String SETITME_TESTPAGE = "TESTPAGE";
	public static String [] SETITME_TESTPAGE_ITEM = {
		"TESTPAGE",
		"SELFTEST"
	};
	
	public static byte [] makeCommand(String item, String value) {
		String strCmd = String.format("@SDC_SET%02d%s%02d%s", item.length(), item, value.length(), value);
		Log.d("command", strCmd);
		// Each char is cast to byte, keeping only its low eight bits, so non-ASCII text is not
		// encoded as UTF-8.
		byte[] cmd = new byte[strCmd.length()];
		for(int i = 0; i < strCmd.length(); i++) {
			cmd[i] = (byte) strCmd.charAt(i);
		}
		return cmd;
	}
	
}
