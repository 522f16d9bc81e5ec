package com.velralio.mobilesdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * BLE services.
 * <p>
 * This class is responsible for scanning BLE devices and notifying listeners of scan and touch events.
 */
abstract class BLEService {
	/**
	 * Created lazily by getInstance and never replaced, so every caller shares one scanner, one
	 * listener set and one device map.
	 */
	private static BLEService sInstance = null;
	/**
	 * Stays INIT when no adapter could be obtained; in INIT both startScan and stopScan do nothing,
	 * so the state never leaves INIT.
	 */
	private State mState = State.INIT;
	private final Context mContext;
	/**
	 * Holds one recognizer per device so each device keeps its own three-sample RSSI window;
	 * cleared on stopScan, so a new scan starts every device from an empty window.
	 */
	private final Map<BluetoothDevice, BLETouchRecognizer> mBluetoothDeviceMap = new HashMap<BluetoothDevice, BLETouchRecognizer>();
	private final Set<Listener> mListenerSet = new HashSet<Listener>();
	/**
	 * Listener callbacks are posted here so they always run on the main thread, whatever thread
	 * the scan callback arrived on.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Timer mTimer = null;
	/**
	 * Restart period of a running scan in ms. From Android 7.0 the system throttles an app that
	 * starts more than five scans in 30 s, so the restarts there are 6 s apart; older versions keep
	 * the BLEConst.Config.RESCAN_PERIOD ms restart.
	 */
	private static final long RESCAN_PERIOD = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? 6000 : BLEConst.Config.RESCAN_PERIOD;

	/**
	 * enum of the state of BLE scanning.
	 */
	enum State {
		/**
		 * INITIAL state
		 */
		INIT {
			@Override
			void stopScan(BLEService bleService) {
				// No adapter: nothing to stop, and the state stays INIT.
			}
		},
		/**
		 * STOP state
		 */
		STOP {
			// Only STOP starts a scan; INIT and SEARCHING inherit the empty startScan, so a second
			// startScan while searching is ignored.
			@Override
			void startScan(BLEService bleService) {
				bleService.start();
			}
		},
		/**
		 * IN SCANNING state
		 */
		SEARCHING;

		/**
		 * Start scanning
		 *
		 * @param bleService BLEService model class
		 */
		void startScan(BLEService bleService) {
		}

		/**
		 * Stop scanning
		 *
		 * @param bleService BLEService model class
		 */
		void stopScan(BLEService bleService) {
			// STOP and SEARCHING stop the scanner, so stopScan is always effective; INIT has no
			// adapter and overrides this.
			bleService.stop();
		}
	}

	/**
	 * Event listener of BLE scanning.
	 */
	interface Listener {
		/**
		 * Callbacks when BLE is scanned.
		 *
		 * @param device   BluetoothDevice that was found.
		 * @param rssi     The RSSI value for the remote device as reported by the Bluetooth hardware. 0 if no RSSI value is
		 *                 available.
		 * @param scanData The content of the advertisement record offered by the remote device.
		 */
		void onScan(BluetoothDevice device, int rssi, byte[] scanData);

		/**
		 * Callbacks when BLE is touched.
		 *
		 * @param device Touched BluetoothDevice.
		 */
		void onTouch(BluetoothDevice device);
	}

	/**
	 * Get {@code BLEService} instance.
	 *
	 * @param context {@code Context} class.
	 * @return {BLEService} instance.
	 */
	static synchronized BLEService getInstance(Context context) {
		// The subclass is chosen once from the API level and the BLE feature flag; later calls
		// return the same instance even with a different context.
		if (sInstance == null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				sInstance = new BLEServiceUnsupported(context);
			} else if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					sInstance = new BLEServiceJellyBeanMR2(context);
				} else {
					sInstance = new BLEServiceLollipop(context);
				}
			} else {
				sInstance = new BLEServiceUnsupported(context);
			}
		}
		return sInstance;
	}

	/**
	 * Return whether the BLE is available.
	 *
	 * @return true if it is available.
	 */
	boolean isSupported() {
		return false;
	}

	/**
	 * Return whether the BLE is enabled.
	 *
	 * @return true if it is enabled.
	 */
	boolean isEnabled() {
		return false;
	}

	/**
	 * Start scanning.
	 */
	synchronized void startScan() {
		// Delegates to the current state, so whether anything happens depends on mState.
		mState.startScan(this);
	}

	/**
	 * Stop scanning
	 */
	synchronized void stopScan() {
		// Forgetting the recognizers discards partial RSSI windows, so touches need three fresh
		// samples after a restart.
		mBluetoothDeviceMap.clear();
		mState.stopScan(this);
	}

	/**
	 * Register an event listeners.
	 *
	 * @param listener {@code Listener} instance to register.
	 */
	synchronized void register(Listener listener) {
		if (listener != null) {
			mListenerSet.add(listener);
		}
	}

	/**
	 * Unregister an event listeners.
	 *
	 * @param listener {@code Listener} instance to unregister.
	 */
	synchronized void unregister(Listener listener) {
		for (Iterator<Listener> iterator = mListenerSet.iterator(); iterator.hasNext();) {
			Listener reference = iterator.next();
			// Null entries are also pruned here, though register never adds null.
			if (reference == listener || reference == null) {
				iterator.remove();
			}
		}
	}

	/**
	 * Callbacks when BLE is scanned.
	 *
	 * @param device   BluetoothDevice that was found.
	 * @param rssi     The RSSI value for the remote device as reported by the Bluetooth hardware. 0 if no RSSI value is
	 *                 available.
	 * @param scanData The content of the advertisement record offered by the remote device.
	 */
	synchronized void onScan(BluetoothDevice device, int rssi, byte[] scanData) {
		// Runs on the scanner's callback thread under the class lock, so stopScan cannot clear the
		// map, nor register or unregister change the listener set, meanwhile.
		BLETouchRecognizer recognizer = mBluetoothDeviceMap.get(device);
		if (recognizer == null) {
			recognizer = new BLETouchRecognizer();
			mBluetoothDeviceMap.put(device, recognizer);
		}
		final int medianRSSI;
		try {
			medianRSSI = recognizer.getRSSIMedian(rssi);
		} catch (UnsupportedOperationException e) {
			return;
		}
		// Listeners receive the median RSSI, not the raw value passed in.
		notifyOnScan(device, medianRSSI, scanData);
		// Touch is tested on the median so a single strong outlier does not trigger it.
		if (recognizer.isTouched(medianRSSI)) {
			notifyOnTouch(device);
		}
	}

	/**
	 * Set a state of scanning.
	 *
	 * @param state State of scanning.
	 */
	void setState(State state) {
		mState = state;
	}

	/**
	 * Return {@code Context} class.
	 *
	 * @return {@code Context} class.
	 */
	Context getContext() {
		return mContext;
	}

	/**
	 * Constructor
	 *
	 * @param context {@code Context} class.
	 */
	BLEService(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * Each listener gets its own posted Runnable; the set is iterated on the caller's thread, under
	 * the lock that onScan holds.
	 */
	private void notifyOnScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
		for (Iterator<Listener> iterator = mListenerSet.iterator(); iterator.hasNext();) {
			final Listener listener = iterator.next();
			if (listener != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onScan(device, rssi, scanRecord);
					}
				});
			} else {
				iterator.remove();
			}
		}
	}
	
	private void notifyOnTouch(final BluetoothDevice device) {
		for (Iterator<Listener> iterator = mListenerSet.iterator(); iterator.hasNext();) {
			final Listener listener = iterator.next();
			if (listener != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onTouch(device);
					}
				});
			} else {
				iterator.remove();
			}
		}
	}

	private void start() {
		// The state becomes SEARCHING at once, under the caller's lock, so a second startScan is
		// ignored. The scan starts on a new thread so the caller is not blocked; that thread takes
		// the lock and starts only if no stopScan came first and no other start made the timer.
		setState(State.SEARCHING);
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (BLEService.this) {
					if (mState == State.SEARCHING && mTimer == null) {
						scanStart();
						mTimer = new Timer();
						// Every RESCAN_PERIOD ms the scan is stopped and restarted, with the first
						// restart one period after starting.
						mTimer.schedule(new RescanTask(), RESCAN_PERIOD, RESCAN_PERIOD);
					}
				}
			}
		}).start();
	}

	private void stop() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		scanStop();
		setState(State.STOP);
	}

	/**
	 * A restart cycle: stop cancels this task's own timer, then start spawns a thread that
	 * schedules a new one. It runs under the lock and only while searching, so a stopScan that
	 * came first is not undone.
	 */
	private class RescanTask extends TimerTask {
		@Override
		public void run() {
			synchronized (BLEService.this) {
				if (mState == State.SEARCHING) {
					stop();
					start();
				}
			}
		}
	}

	abstract void scanStart();

	abstract void scanStop();
}
