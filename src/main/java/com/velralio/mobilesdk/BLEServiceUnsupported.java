/*
 * Used when BLE is unavailable: it reports BLE as neither supported nor enabled, never leaves
 * INIT, and its scan hooks do nothing.
 */
package com.velralio.mobilesdk;

import android.content.Context;

class BLEServiceUnsupported extends BLEService {

	protected BLEServiceUnsupported(Context context) {
		super(context);
	}

	@Override
	boolean isSupported() {
		return false;
	}

	@Override
	boolean isEnabled() {
		return false;
	}

	@Override
	void scanStart() {
	}

	@Override
	void scanStop() {
	}
	
	
}
