/*
 * Smooths one device's RSSI readings and decides when that device counts as touched. Each instance
 * keeps its three most recent readings, and getRSSIMedian returns their median. isTouched compares
 * a value with a threshold shared by all instances, which setCalibration sets and shifts for
 * listed poor-sensitivity models.
 */
package com.velralio.mobilesdk;

import android.os.Build;

import java.util.concurrent.LinkedBlockingQueue;

class BLETouchRecognizer {
	private enum PoorSensitivityDevice {
		NEXUS_6("Nexus 6", -5.0f);

		private String mModel;
		private float mDifferenceStandardCalibration;

		PoorSensitivityDevice(String model, float differenceStandardCalibration) {
			mModel = model;
			mDifferenceStandardCalibration = differenceStandardCalibration;
		}

		String getModel() {
			return mModel;
		}

		float getDifferenceStandardCalibration() {
			return mDifferenceStandardCalibration;
		}
	}

	private static final int ESTIMATETIMES = 3;
	/**
	 * Capacity 3: when the queue is full, offer fails, and getRSSIMedian uses that failure to drop
	 * the oldest reading first.
	 */
	private final LinkedBlockingQueue<Integer> mRSSIQueue = new LinkedBlockingQueue<>(ESTIMATETIMES);
	// Defaults to BLEProximity.DeviceSensitivity.LOW
	private static float sCalibration = BLEProximity.DeviceSensitivity.LOW.getRSSIValue();

	// Models with poor sensitivity get their calibration adjusted by a fixed offset.
	static void setCalibration(float calibration) {
		for (PoorSensitivityDevice device : PoorSensitivityDevice.values()) {
			if (Build.MODEL.equals(device.getModel())) {
				// Example: on a Nexus 6, setCalibration(-40) stores -45, so readings above -45
				// count as touched.
				calibration += device.getDifferenceStandardCalibration();
				break;
			}
		}
		sCalibration = calibration;
	}

	static float getTouchedRssiValue() {
		return sCalibration;
	}

	boolean isTouched(int rssi) {
		// The comparison is strict, so a reading equal to the threshold is not a touch.
		return rssi > getTouchedRssiValue();
	}

	int getRSSIMedian(int rssi) throws UnsupportedOperationException {
		// Check that queue operation is success.
		if (!mRSSIQueue.offer(rssi)) {
			// If failed, retry operation after remove head element.
			mRSSIQueue.poll();
			mRSSIQueue.offer(rssi);
		}
		// check that data size is enough.
		if (mRSSIQueue.size() < ESTIMATETIMES) {
			// BLEService.onScan catches this, so nothing is reported for a device's first two
			// readings.
			throw new UnsupportedOperationException();
		}

		final Integer[] data = mRSSIQueue.toArray(new Integer[mRSSIQueue.size()]);
		int first = data[0];
		int second = data[1];
		int third = data[2];

		// Example: readings -60, -50, -55. Since -60 < -50 and -50 is not < -55, while -60 < -55,
		// the result is third, -55.
		if (first < second) {
			if (second < third) {
				rssi = second;
			} else if (first < third) {
				rssi = third;
			} else {
				rssi = first;
			}
		} else {
			if (first < third) {
				rssi = first;
			} else if (second < third) {
				rssi = third;
			} else {
				rssi = second;
			}
		}
		return rssi;
	}
}
