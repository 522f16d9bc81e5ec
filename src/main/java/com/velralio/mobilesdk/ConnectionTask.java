/*
 * Runs one Wi-Fi step for a device on an AsyncTask background thread and reports the outcome to a
 * handler on the UI thread. CONNECT has two paths. One moves the phone to the network named in the
 * ConnectionInfo and saves the pre-switch Wi-Fi state in a static field. The other, taken when no
 * switch is needed or allowed, checks that the device answers and that its fetched ID matches the
 * expected one. RESTORE returns to the saved network and then clears that static state, so a
 * connect and a later restore pair up across separate task objects. An AsyncTask runs only once,
 * so call connect or restore once per instance.
 */
package com.velralio.mobilesdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.GroupCipher;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.PairwiseCipher;
import android.net.wifi.WifiConfiguration.Protocol;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ConnectionTask extends AsyncTask<ConnectionTask.TaskType, Void, Boolean> {

	/**
	 * Wi-Fi state from before the first switch. It is static so that a different instance running
	 * RESTORE can read it. CONNECT sets it only while it is null, so repeated switches keep the
	 * oldest state, and RESTORE always resets it to null.
	 */
	private static WiFiCondition sPreviousWiFiCondition;

	private static final int WIFI_DIRECT_PREFIX_LENGTH = 9;

	private static final String WIFI_DIRECT_PREFIX_STRING = "DIRECT-";

	/**
	 * Polling interval in milliseconds; with the 120 checks below, waitForSwitchingWiFi waits up
	 * to about 60 seconds for the target network.
	 */
	private static final int WIFI_CONNECT_CHECK_DURATION = 500;

	private static final int WIFI_CONNECT_CHECK_COUNT = 120;

	private ConnectionTaskHandler mHandler;

	private ConnectivityManager mConnectivityManager;

	private WifiManager mWifiManager;

	private ConnectionTaskErrorCode mErrorCode;

	/**
	 * Filled by createSwitchWiFiConfiguration with each configured network keyed by its SSID; a
	 * later network with the same SSID replaces an earlier entry.
	 */
	private Map<String, WifiConfiguration> mNetworkMap = new HashMap<String, WifiConfiguration>();

	private DeviceInfo.DeviceType mDeviceType;

	private String mDeviceID;

	private ConnectionInfo mConnectionInfo;

	/**
	 * When false, CONNECT skips switching and goes straight to the existence and ID checks.
	 */
	private boolean mSwitchWiFiIfNeed = true;


	/**
	 * A null or empty deviceID makes CONNECT skip the ID match.
	 */
	ConnectionTask(Context context, DeviceInfo.DeviceType deviceType, String deviceID) {
		mDeviceType = deviceType;
		mDeviceID = deviceID;
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		mConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	ConnectionTask(Context context, DeviceInfo.DeviceType deviceType) {
		this(context, deviceType, null);
	}

	/**
	 * Fields are set before execute so doInBackground can read them.
	 */
	void connect(ConnectionInfo connectionInfo, ConnectionTaskHandler handler,
			boolean switchWiFiIfNeed) {
		mSwitchWiFiIfNeed = switchWiFiIfNeed;
		mHandler = handler;
		mConnectionInfo = connectionInfo;
		execute(TaskType.CONNECT);
	}

	void restore(ConnectionTaskHandler handler) {
		mHandler = handler;
		execute(TaskType.RESTORE);
	}

	@Override
	protected Boolean doInBackground(TaskType... params) {
		// Only the first TaskType is used. The constant gets this task so it can reach the private
		// helpers.
		return params[0].execute(this);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// A false result reports mErrorCode, which only CONNECT sets; a failed RESTORE reports
		// null for both the connection info and the code.
		if (mHandler != null) {
			if (result) {
				mHandler.complete(mConnectionInfo);
			} else {
				mHandler.error(mConnectionInfo, mErrorCode);
			}
		}
	}

	/**
	 * True only when a target Wi-Fi is given and its SSID differs from the current one; if Wi-Fi
	 * is off or not connected, the current SSID keeps WiFiCondition's default.
	 */
	private boolean isNeedToSwitchWiFi() {
		return mConnectionInfo.getWiFi() != null
				&& !WiFiUtil.equalsSSID(mConnectionInfo.getWiFi().getSSID(),
						getCurrentWiFiCondition().getSSID());
	}

	/**
	 * SSID and network ID are filled only when Wi-Fi is on and a connected WifiInfo is found.
	 */
	private WiFiCondition getCurrentWiFiCondition() {
		WiFiCondition wiFiCondition = new WiFiCondition();
		wiFiCondition.setWiFiEnabled(mWifiManager.isWifiEnabled());
		if (wiFiCondition.isWiFiEnabled()) {
			WifiInfo wifiInfo = WiFiUtil.getCurrentConnectedWifiInfo(
					mWifiManager, mConnectivityManager);
			if (wifiInfo != null) {
				wiFiCondition.setSSID(wifiInfo.getSSID());
				wiFiCondition.setNetworkId(wifiInfo.getNetworkId());
			}
		}
		return wiFiCondition;
	}

	private boolean switchWiFi() {
		boolean wifiSwitched = false;
		WifiConfiguration wifiConfiguration = null;
		WiFiInfo wiFiInfo = mConnectionInfo.getWiFi();
		if (wiFiInfo != null) {
			int switchedNetworkId = -1;

			// Rewrites the target SSID to the spelling seen in the latest scan before it is used
			// for lookup and configuration.
			correctSSID(wiFiInfo);

			// Turns the radio off and on before touching configurations; each call blocks until
			// the state changes, and its result is ignored.
			setWifiEnabled(false);
			setWifiEnabled(true);
			// Reuses a saved network for this SSID when one exists. Otherwise it adds a new
			// configuration.
			wifiConfiguration = getWifiConfigurationFromConfiguredNetworks(wiFiInfo
					.getSSID());
			if (wifiConfiguration != null) {
				modifySwitchWiFiConfiguration(wifiConfiguration, wiFiInfo);
				switchedNetworkId = wifiConfiguration.networkId;
			} else {
				Log.i("switchWiFi", "try to addNetwork");
				wifiConfiguration = createSwitchWiFiConfiguration(wiFiInfo);
				switchedNetworkId = mWifiManager.addNetwork(wifiConfiguration);
			}

			// -1 is what addNetwork returns when it refuses the configuration.
			if (switchedNetworkId == -1) {
				Log.i("switchWiFi", "failed to addNetwork");
			} else {
				mWifiManager.updateNetwork(wifiConfiguration);
				mWifiManager.saveConfiguration();
				// Disables, but does not remove, the network that was active before the first
				// switch.
				wifiSwitched = trySwitchNetwork(
						sPreviousWiFiCondition.getNetworkId(),
						switchedNetworkId, wiFiInfo.getSSID(), false);
			}
		}
		return wifiSwitched;
	}

	/**
	 * Sets security fields by encryption type: WEP, WPA, or open for any other type. Bits are only
	 * added, so a reused configuration keeps bits it had before; the open case clears only the
	 * auth algorithms. Passwords are wrapped in double quotes, which the platform reads as an
	 * ASCII passphrase, so abc becomes "abc".
	 */
	private void setWifiConfigurationInfo(
			final WifiConfiguration wifiConfiguration, final WiFiInfo wiFiInfo) {

		if (wifiConfiguration != null && wiFiInfo != null)
			switch (wiFiInfo.getEncryptionType()) {

			case WEP: {
				wifiConfiguration.allowedKeyManagement.set(KeyMgmt.NONE);

				wifiConfiguration.allowedProtocols.set(Protocol.RSN);
				wifiConfiguration.allowedProtocols.set(Protocol.WPA);

				wifiConfiguration.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
				wifiConfiguration.allowedAuthAlgorithms
						.set(AuthAlgorithm.SHARED);

				wifiConfiguration.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
				wifiConfiguration.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);

				wifiConfiguration.allowedGroupCiphers.set(GroupCipher.WEP40);
				wifiConfiguration.allowedGroupCiphers.set(GroupCipher.WEP104);
				wifiConfiguration.allowedGroupCiphers.set(GroupCipher.TKIP);
				wifiConfiguration.allowedGroupCiphers.set(GroupCipher.CCMP);

				wifiConfiguration.wepKeys[0] = "\"" + wiFiInfo.getPassword() + "\"";
				wifiConfiguration.wepTxKeyIndex = 0;

				break;
			}

			case WPA: {
				wifiConfiguration.allowedProtocols.set(Protocol.RSN);
				wifiConfiguration.allowedProtocols.set(Protocol.WPA);

				wifiConfiguration.allowedKeyManagement.set(KeyMgmt.WPA_PSK);

				wifiConfiguration.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
				wifiConfiguration.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);

				wifiConfiguration.allowedGroupCiphers.set(GroupCipher.WEP40);
				wifiConfiguration.allowedGroupCiphers.set(GroupCipher.WEP104);
				wifiConfiguration.allowedGroupCiphers.set(GroupCipher.CCMP);
				wifiConfiguration.allowedGroupCiphers.set(GroupCipher.TKIP);

				wifiConfiguration.preSharedKey =  "\"" + wiFiInfo.getPassword() + "\"";

				break;
			}

			default: {
				wifiConfiguration.allowedKeyManagement.set(KeyMgmt.NONE);

				wifiConfiguration.allowedProtocols.set(Protocol.RSN);
				wifiConfiguration.allowedProtocols.set(Protocol.WPA);

				// Clears OPEN and SHARED, which a reused configuration may still hold from an
				// earlier WEP setup.
				wifiConfiguration.allowedAuthAlgorithms.clear();

				wifiConfiguration.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
				wifiConfiguration.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);

				wifiConfiguration.allowedGroupCiphers.set(GroupCipher.WEP40);
				wifiConfiguration.allowedGroupCiphers.set(GroupCipher.WEP104);
				wifiConfiguration.allowedGroupCiphers.set(GroupCipher.TKIP);
				wifiConfiguration.allowedGroupCiphers.set(GroupCipher.CCMP);

				break;
			}
		}
	}

	private void correctSSID(final WiFiInfo wiFiInfo) {
		if (wiFiInfo != null) {
			Log.i("before corrected SSID", wiFiInfo.getSSID());
			mWifiManager.startScan();
			List<ScanResult> scanResultList = mWifiManager.getScanResults();
			if (scanResultList != null) {
				// Sorts strongest signal first, so the first SSID match is taken from the
				// strongest access point.
				Collections.sort(scanResultList,
						new Comparator<ScanResult>() {
							@Override
							public int compare(ScanResult lhs, ScanResult rhs) {
								// Levels are negative dBm. For -40 and -70 the comparison gives
								// -70 - (-40) = -30, so -40 comes first.
								return rhs.level - lhs.level;
							}
						});
				for (ScanResult scanResult : scanResultList) {
					if (WiFiUtil.equalsSSID(scanResult.SSID, wiFiInfo.getSSID())) {
						// Keeps the scan's spelling without quotes; the quotes are added back when
						// a new configuration is built.
						wiFiInfo.setSsid(scanResult.SSID.replace("\"", ""));
						break;
					}
				}
			}
			Log.i("after corrected SSID", wiFiInfo.getSSID());
		}
	}

	private void modifySwitchWiFiConfiguration(
			final WifiConfiguration wifiConfiguration, final WiFiInfo wiFiInfo) {

		// With an empty password, the saved network's security settings are left unchanged.
		if (wifiConfiguration != null && wiFiInfo != null && !TextUtils.isEmpty(wiFiInfo.getPassword())) {
			setWifiConfigurationInfo(wifiConfiguration, wiFiInfo);
		}
	}

	/**
	 * Creates a hidden-SSID configuration ranked above every saved network. Priority starts at 0:
	 * saved priorities 3 then 7 raise it to 4 and then to 8. If every saved network has priority
	 * 0, it ends at 1.
	 */
	private WifiConfiguration createSwitchWiFiConfiguration(WiFiInfo wiFiInfo) {
		WifiConfiguration wifiConfiguration = null;
		if (wiFiInfo != null) {
			wifiConfiguration = new WifiConfiguration();
			wifiConfiguration.SSID = "\"" + wiFiInfo.getSSID() + "\"";
			wifiConfiguration.hiddenSSID = true;

			List<WifiConfiguration> configList = mWifiManager.getConfiguredNetworks();
			if (configList != null) {
				for (WifiConfiguration conf : configList) {
					mNetworkMap.put(conf.SSID, conf);
					if (wifiConfiguration.priority <= conf.priority) {
						wifiConfiguration.priority = conf.priority + 1;
					}
				}
			}

			setWifiConfigurationInfo(wifiConfiguration, wiFiInfo);
		}
		return wifiConfiguration;
	}

	private boolean restoreWiFi() {
		// Returns true when there is nothing to restore.
		boolean wifiRestored = true;
		if (isNeedToRestoreWiFi()) {
			WiFiCondition wiFiCondition = getCurrentWiFiCondition();

			if (!sPreviousWiFiCondition.isWiFiEnabled() ) {
				setWifiEnabled(false);
			}

			// Switches from the current network back to the saved one; the current network is also
			// removed when the device type is MFP.
			wifiRestored = trySwitchNetwork(wiFiCondition.getNetworkId(),
					sPreviousWiFiCondition.getNetworkId(),
					sPreviousWiFiCondition.getSSID(), isNeedToRemoveNetwork());
		}
		return wifiRestored;
	}

	private boolean isNeedToRestoreWiFi() {
		// A null state means no switch has happened since the last restore.
		return sPreviousWiFiCondition != null
				&& !WiFiUtil.equalsSSID(
						sPreviousWiFiCondition.getSSID(),
						getCurrentWiFiCondition().getSSID());
	}

	private boolean isNeedToRemoveNetwork() {
		return mDeviceType.equals(DeviceInfo.DeviceType.MFP);
	}

	/**
	 * Disables the old network, and removes it if asked, then enables the target and waits until
	 * it is connected. It returns true at once when afterNetworkId is -1, and false if the
	 * configured list is null.
	 */
	private boolean trySwitchNetwork(int beforeNetworkId, int afterNetworkId,
			String afterSSID, boolean isRemoveNetwork) {
		boolean wifiSwitched = true;

		if (beforeNetworkId != -1) {
			mWifiManager.disableNetwork(beforeNetworkId);
			if (isRemoveNetwork) {
				mWifiManager.removeNetwork(beforeNetworkId);
			}
		}

		if (afterNetworkId != -1) {
			List<WifiConfiguration> configList = mWifiManager.getConfiguredNetworks();
			if (configList == null) {
				wifiSwitched = false;
			} else {

				// From Lollipop on, the target is enabled with disableOthers set and every other
				// configured network is disabled. Earlier releases enable the target and every
				// configuration with the same SSID, without disabling others.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					for (WifiConfiguration config : configList) {
						if (afterNetworkId == config.networkId) {
							mWifiManager.enableNetwork(config.networkId, true);
						} else {
							if (config.networkId != -1) {
								mWifiManager.disableNetwork(config.networkId);
							}
						}
					}
				} else {
					mWifiManager.enableNetwork(afterNetworkId, false);

					for (WifiConfiguration config : configList) {
						if (WiFiUtil.equalsSSID(afterSSID, config.SSID)) {
							mWifiManager.enableNetwork(config.networkId, false);
						}
					}
				}

				mWifiManager.reconnect();
				wifiSwitched = waitForSwitchingWiFi(afterSSID, afterNetworkId);
			}
		}

		return wifiSwitched;
	}

	/**
	 * Polls up to 120 times. Whenever the phone is on some other network, that network is disabled
	 * so it cannot hold the connection. A match is followed by one more 500 ms pause. Cancellation
	 * or interruption stops the loop and returns false.
	 */
	private boolean waitForSwitchingWiFi(String ssid, int networkId) {
		boolean wifiSwitched = networkId == -1;
		if (!wifiSwitched) {
			int remainCount = WIFI_CONNECT_CHECK_COUNT;
			try {
				while (!wifiSwitched && remainCount-- > 0) {
					if (isCancelled()) {
						throw new InterruptedException();
					}
					Thread.sleep(WIFI_CONNECT_CHECK_DURATION);

					WifiInfo wifiInfo = WiFiUtil.getCurrentConnectedWifiInfo(
							mWifiManager, mConnectivityManager);
					if (wifiInfo != null) {
						wifiSwitched = WiFiUtil.equalsSSID(wifiInfo.getSSID(),
								ssid);
						if (wifiSwitched) {
							Thread.sleep(WIFI_CONNECT_CHECK_DURATION);
						} else {
							int networkIdOfConnectingWiFi = wifiInfo
									.getNetworkId();
							if (networkIdOfConnectingWiFi != -1) {
								mWifiManager.disableNetwork(wifiInfo
										.getNetworkId());
							}
						}
					}
				}
			} catch (InterruptedException e) {
			}
		}
		return wifiSwitched;
	}

	/**
	 * Returns the first saved configuration that matches, using the three-argument equalsSSID
	 * comparison, or null if none does.
	 */
	private WifiConfiguration getWifiConfigurationFromConfiguredNetworks(final String targetSSID) {
		List<WifiConfiguration> configList = mWifiManager.getConfiguredNetworks();
		if (configList != null) {
			for (WifiConfiguration config : configList) {
				if (WiFiUtil.equalsSSID(targetSSID, config.SSID, true)) {
					Log.i("Has Target SSID", config.SSID);
					return config;
				}
			}
		}
		return null;
	}

	private boolean isMatchID() {
		Device device = DeviceFactory.create(mDeviceType, mConnectionInfo);
		DeviceInfo deviceInfo = device.fetchID();
		String fetchedID = null;
		if (deviceInfo != null) {
			fetchedID = deviceInfo.getID();
		}
		// A null or empty fetched ID counts as a mismatch. Both IDs are trimmed, so surrounding
		// spaces do not matter. CONNECT calls this only when mDeviceID is not empty.
		return !TextUtils.isEmpty(fetchedID) && fetchedID.trim().equals(mDeviceID.trim());
	}

	private boolean isExistence() {
		Device device = DeviceFactory.create(mDeviceType, mConnectionInfo);
		return device.checkExistence();
	}

	/**
	 * Blocks, polling every 50 ms, until the reported state equals the requested one; it returns
	 * false on cancellation, or at once when the platform refuses the request.
	 */
	private boolean setWifiEnabled(boolean isEnabled) {
		if (!mWifiManager.setWifiEnabled(isEnabled)) {
			return false;
		}
		try {
			while (mWifiManager.isWifiEnabled() != isEnabled) {
				if (isCancelled()) {
					throw new InterruptedException();
				}
				Thread.sleep(50);
			}
		} catch (InterruptedException e) {
			return false;
		}
		return true;
	}

	/**
	 * Called from onPostExecute, so both methods run on the UI thread.
	 */
	interface ConnectionTaskHandler {

		void complete(ConnectionInfo connectionInfo);

		void error(ConnectionInfo connectionInfo,
				ConnectionTaskErrorCode errorCode);
	}

	/**
	 * Each code matches one failing step of CONNECT.
	 */
	enum ConnectionTaskErrorCode {

		SWITCHING_WIFI_FAILED,

		NO_EXISTENCE,

		NOT_MATCH_ID
	}

	enum TaskType {

		CONNECT {
			@Override
			boolean execute(ConnectionTask self) {
				// When a switch is made, the existence and ID checks do not run in this task.
				if (self.mSwitchWiFiIfNeed && self.isNeedToSwitchWiFi()) {
					if (sPreviousWiFiCondition == null ) {
						// The snapshot is taken before switchWiFi changes the network, so it
						// records the phone's original network.
						sPreviousWiFiCondition = self.getCurrentWiFiCondition();
					}
					if (!self.switchWiFi()) {
						self.mErrorCode = ConnectionTaskErrorCode.SWITCHING_WIFI_FAILED;
						return false;
					}
				} else {
					if (!self.isExistence()) {
						self.mErrorCode = ConnectionTaskErrorCode.NO_EXISTENCE;
						return false;
					}
					if (!TextUtils.isEmpty(self.mDeviceID)
							&& !self.isMatchID()) {
						self.mErrorCode = ConnectionTaskErrorCode.NOT_MATCH_ID;
						return false;
					}
				}
				return true;
			}
		},

		RESTORE {
			@Override
			boolean execute(ConnectionTask self) {
				boolean restored = self.restoreWiFi();
				// Cleared even when the restore fails, so the next connect records a fresh state.
				sPreviousWiFiCondition = null;
				return restored;
			}
		};

		abstract boolean execute(ConnectionTask task);
	}
}
