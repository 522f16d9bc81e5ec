/*
 * Sets up a PrinterStandIn, an AccessPointStandIn broadcasting the printer's SSID, and shadow
 * Wi-Fi and connectivity state with the phone joined to "Home", then drives
 * DeviceConnection.connect for the local, direct and ANY targets. The connect helper collects
 * whatever the handler reports into one list and returns what await gives from it, so each call
 * site casts to the ConnectionInfo, resumer or error code it expects. Outcomes are read back from
 * the shadow WifiManager, as the current SSID and the list of configured networks.
 */
package com.velralio.mobilesdk;

import static com.velralio.mobilesdk.DeviceInfoTest.PRINTER;
import static com.velralio.mobilesdk.DeviceInfoTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.drataro.stubs.AccessPointStandIn;
import com.drataro.stubs.PrinterStandIn;
import com.velralio.mobilesdk.ConnectionInfo.ConnectionType;
import com.velralio.mobilesdk.DeviceConnection.ConnectionTargets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final WifiManager wifi = app.getSystemService(WifiManager.class);
	private PrinterStandIn printer;
	private DeviceInfo device;

	/** The printer, its access point, and the phone on its home Wi-Fi; the device as DeviceInfo.create makes it. */
	@Before
	public void setUp() throws Exception {
		printer = new PrinterStandIn();
		printer.start();
		// The access point is only started and not kept; what matters is that the printer's SSID
		// can be joined.
		new AccessPointStandIn(printer.ssid).start();
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"Home\"";
		WifiInfo joined = ShadowWifiInfo.newInstance();
		shadowOf(joined).setSSID("Home");
		// Adding Home through addNetwork makes it a configured network, so the list starts with
		// one entry.
		shadowOf(joined).setNetworkId(wifi.addNetwork(home));
		shadowOf(joined).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wifi).setConnectionInfo(joined);
		// The active network is reported as connected Wi-Fi.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		NetworkInfo network = NetworkInfo.create(PRINTER);
		// Both connection infos share one NetworkInfo; only the direct one carries the printer's
		// SSID.
		device = (DeviceInfo) DeviceInfoTest.create(Arrays.asList(
				ConnectionInfo.create(ConnectionType.LOCAL_NETWORK, network),
				ConnectionInfo.create(ConnectionType.DEVICE_DIRECT, network, WiFiInfo.create(printer.ssid))));
	}

	@After
	public void stopPrinter() {
		printer.stop();
	}

	/** Job 20: local checks the device and its serial; direct joins its Wi-Fi; restore goes back and forgets it. */
	@Test
	public void connectAndRestore() throws Exception {
		DeviceConnection connection = new DeviceConnection(device, app);
		ConnectionInfo local = (ConnectionInfo) connect(connection, ConnectionTargets.LOCAL_NETWORK);
		assertEquals(ConnectionType.LOCAL_NETWORK, local.getConnectionType());
		assertEquals("\"Home\"", wifi.getConnectionInfo().getSSID());
		// With a different ID on the device, the local check no longer matches the printer and
		// must report DEVICE_IP_ADDRESS_CHANGED.
		device.setID("OTHER");
		assertEquals(DeviceConnection.ConnectionErrorCode.DEVICE_IP_ADDRESS_CHANGED,
				connect(connection, ConnectionTargets.LOCAL_NETWORK));

		ConnectionInfo direct = (ConnectionInfo) connect(connection, ConnectionTargets.DEVICE_DIRECT);
		assertEquals(ConnectionType.DEVICE_DIRECT, direct.getConnectionType());
		assertEquals("\"" + printer.ssid + "\"", wifi.getConnectionInfo().getSSID());
		// Two configured networks: Home and the printer's network, which the direct connection
		// added.
		assertEquals(2, wifi.getConfiguredNetworks().size());

		final List<Object> restored = new ArrayList<>();
		connection.restoreWiFiCondition(new DeviceConnection.RestoreHandler() {
			@Override
			public void complete() {
				restored.add("complete");
			}

			@Override
			public void error(DeviceConnection.RestoreErrorCode errorCode) {
				restored.add(errorCode);
			}
		});
		// await returns the restore handler's outcome.
		assertEquals("complete", await(restored));
		assertEquals("\"Home\"", wifi.getConnectionInfo().getSSID());
		// Restoring removed the printer's network, leaving only Home.
		assertEquals(1, wifi.getConfiguredNetworks().size());
		assertEquals("\"Home\"", wifi.getConfiguredNetworks().get(0).SSID);
	}

	/** A platform that refuses to turn Wi-Fi off and on does not hold up the switch to the device's Wi-Fi. */
	@Test
	public void directWhenWifiToggleRefused() throws Exception {
		// The shadow WifiManager now refuses requests to change the Wi-Fi state.
		shadowOf(wifi).setWifiModifiable(false);
		assertEquals(ConnectionType.DEVICE_DIRECT, ((ConnectionInfo) connect(new DeviceConnection(device, app),
				ConnectionTargets.DEVICE_DIRECT)).getConnectionType());
		assertEquals("\"" + printer.ssid + "\"", wifi.getConnectionInfo().getSSID());
	}

	/** ANY: direct only when already on the device's Wi-Fi, else local; a device gone asks to confirm direct. */
	@Test
	public void anyChoosesLocalOrDirect() throws Exception {
		DeviceConnection connection = new DeviceConnection(device, app);
		assertEquals(ConnectionType.LOCAL_NETWORK,
				((ConnectionInfo) connect(connection, ConnectionTargets.ANY)).getConnectionType());
		// The current SSID becomes "DIRECT-7c" followed by the printer's SSID from its tenth
		// character on; ANY must still take it as the device's Wi-Fi and return DEVICE_DIRECT.
		shadowOf(wifi.getConnectionInfo()).setSSID("DIRECT-7c" + printer.ssid.substring(9));
		assertEquals(ConnectionType.DEVICE_DIRECT,
				((ConnectionInfo) connect(connection, ConnectionTargets.ANY)).getConnectionType());
		// This ANY call added no network: Home is still the only configured one.
		assertEquals(1, wifi.getConfiguredNetworks().size());

		shadowOf(wifi.getConnectionInfo()).setSSID("Home");
		// With the printer stopped, ANY hands back a resumer asking to confirm a direct
		// connection; cancelling it leaves the phone on Home.
		printer.stop();
		((DeviceConnection.DeviceConnectionResumer) connect(connection, ConnectionTargets.ANY)).cancel();
		assertEquals("\"Home\"", wifi.getConnectionInfo().getSSID());
	}

	/** Starts a connection and gives what its handler got: the ConnectionInfo, the resumer or the error code. */
	private static Object connect(DeviceConnection connection, ConnectionTargets target) throws Exception {
		final List<Object> result = new ArrayList<>();
		// connect returning true means the attempt started, and its outcome then arrives through
		// one of the three callbacks.
		assertTrue(connection.connect(target, new DeviceConnection.ConnectionHandler() {
			@Override
			public void complete(ConnectionInfo connectionInfo) {
				result.add(connectionInfo);
			}

			@Override
			public void confirm(DeviceConnection.DeviceConnectionResumer resumer) {
				result.add(resumer);
			}

			@Override
			public void error(DeviceConnection.ConnectionErrorCode errorCode) {
				result.add(errorCode);
			}
		}));
		return await(result);
	}
}
