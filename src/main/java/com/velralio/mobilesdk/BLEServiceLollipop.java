/*
 * Scans for BLE devices with the BluetoothLeScanner API. It forwards a result to BLEService.onScan
 * only when its scan record reports a transmit power level of 0 and a non-empty device name; other
 * results are logged and dropped. The adapter is fetched once in the constructor, which sets the
 * state to STOP when there is one. The scanner is fetched again at each scanStart, and scanStop
 * uses whichever scanner that start got.
 */
package com.velralio.mobilesdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

@SuppressLint("InlinedApi")
class BLEServiceLollipop extends BLEService {
	
	@SuppressLint("NewApi")
	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			final ScanRecord scanRecord = result.getScanRecord();
			// Example: a record whose transmit power level is absent or is -59, or whose name is
			// empty, is logged and skipped, so it never feeds a touch recognizer.
			if (scanRecord != null 
					&& scanRecord.getTxPowerLevel() == 0
					&& !TextUtils.isEmpty(scanRecord.getDeviceName())) {
				onScan(result.getDevice(),result.getRssi(), scanRecord.getBytes());
			} else {
				Log.i("BLE Scan", "BLE onScanResult : unsupported device");
			}
		}

		// Failed scans and batch results are ignored; only single results in onScanResult reach
		// onScan.
		@Override
		public void onScanFailed(int errorCode) {
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
		}
	};

	private final BluetoothAdapter mBluetoothAdapter;
	private BluetoothLeScanner mBluetoothLeScanner;

	BLEServiceLollipop(Context context) {
		super(context);
		
		BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			mBluetoothAdapter = bluetoothManager.getAdapter();
		} else {
			mBluetoothAdapter = null;
		}
		if (mBluetoothAdapter != null) {
			setState(State.STOP);
			// May yield null, for example while Bluetooth is off; scanStart asks again.
			mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
		} else {
			mBluetoothLeScanner = null;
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
		// Asked for on each start, since the adapter gives none while Bluetooth is off.
		mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
		if (mBluetoothLeScanner != null) {
			mBluetoothLeScanner.startScan(mScanCallback);
		}
	}

	@Override
	void scanStop() {
		// Stops through the scanner the last scanStart fetched, with the same callback instance;
		// if that start found no scanner, nothing is stopped.
		if (mBluetoothLeScanner != null) {
			mBluetoothLeScanner.stopScan(mScanCallback);
		}
	}

}
