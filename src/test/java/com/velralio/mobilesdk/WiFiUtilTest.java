/*
 * Checks WiFiUtil.equalsSSID: quotes around a name are ignored, and "DIRECT-xx-" names match when
 * the rest is equal, unless the prefix must match too. Partial names, names without the DIRECT
 * prefix and null never match.
 */
package com.velralio.mobilesdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WiFiUtilTest {

	/** A Wi-Fi Direct name matches another with the same name after "DIRECT-xx", unless the prefix must match. */
	@Test
	public void directSsidsMatchBySuffix() {
		assertTrue(WiFiUtil.equalsSSID("\"Home\"", "Home"));
		assertTrue(WiFiUtil.equalsSSID("\"DIRECT-7c-SP 325SFNw\"", "DIRECT-5a-SP 325SFNw"));
		assertFalse(WiFiUtil.equalsSSID("DIRECT-7c-SP 325SFNw", "DIRECT-5a-SP 325SFNw", true));
		assertFalse(WiFiUtil.equalsSSID("DIRECT-7c-SP 325", "DIRECT-5a-SP 325SFNw"));
		// With nothing after "DIRECT-xx" there is no name to compare, so these do not match.
		assertFalse(WiFiUtil.equalsSSID("DIRECT-7c", "DIRECT-5a"));
		assertFalse(WiFiUtil.equalsSSID("Home-SP 325SFNw", "DIRECT-5a-SP 325SFNw"));
		assertFalse(WiFiUtil.equalsSSID(null, "Home"));
	}
}
