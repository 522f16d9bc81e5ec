/*
 * Scans for BLE devices with the older BluetoothAdapter.startLeScan API and passes each reported
 * device, RSSI and advertisement record unchanged to the shared onScan of BLEService. The adapter
 * is looked up once in the constructor; without one the state stays INIT, so the base class never
 * calls scanStart or scanStop.
 */
package com.velralio.mobilesdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

@SuppressLint("InlinedApi")
class BLEServiceJellyBeanMR2 extends BLEService {
	
	@SuppressLint("NewApi")
	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			onScan(device, rssi, scanRecord);
		}
	};
	
	private final BluetoothAdapter mBluetoothAdapter;

	BLEServiceJellyBeanMR2(Context context) {
		super(context);
		
		BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			mBluetoothAdapter = bluetoothManager.getAdapter();
		} else {
			mBluetoothAdapter = null;
		}
		// Only with an adapter does the state move from INIT to STOP, which is what lets a later
		// startScan take effect.
		if (mBluetoothAdapter != null) {
			setState(State.STOP);
		}
	}

	@Override
	boolean isSupported() {
		return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
	
	@Override
	boolean isEnabled() {
		boolean enabled = false;
		
		if (mBluetoothAdapter != null) {
			enabled = mBluetoothAdapter.isEnabled();
		}
		
		return enabled;
	}

	@Override
	void scanStart() {
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
	}

	@Override
	void scanStop() {
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

}
