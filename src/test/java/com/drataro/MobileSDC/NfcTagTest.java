/*
 * Tests writing and reading the printer's NFC tag, using PrinterStandIn for printer details and
 * NfcTagStandIn for tags. Robolectric's package manager is set to report NFC, with the default
 * adapter enabled. The write test goes from the Printer tab through InputQRInfoActivity to
 * WriteNfcActivity and touches tags to it through new intents. The read test first writes a tag
 * with printerTag, which builds a DeviceInfo through the SDK into MainActivity.mDeviceInfo. It
 * then reads that tag in a ReadNfcActivity launched from PrinterListActivity. MainActivity's
 * static fields carry the details between screens.
 */
package com.drataro.MobileSDC;

import static com.drataro.MobileSDC.PrinterTab.PRINTER_IP;
import static com.drataro.MobileSDC.PrinterTab.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.widget.EditText;
import android.widget.Spinner;

import com.drataro.stubs.NfcTagStandIn;
import com.drataro.stubs.PrinterStandIn;
import com.velralio.encryptutil.EncryptNative;
import com.velralio.mobilesdk.ConnectionInfo;
import com.velralio.mobilesdk.ConnectionInfo.ConnectionType;
import com.velralio.mobilesdk.DeviceInfo;
import com.velralio.mobilesdk.NetworkInfo;
import com.velralio.mobilesdk.PortInfo;
import com.velralio.mobilesdk.WiFiInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 12 and 5: the printer's NFC tag, written from the Printer tab and read back to add the printer. */
@RunWith(RobolectricTestRunner.class)
public class NfcTagTest {

	/**
	 * Capacities given to NfcTagStandIn: WriteNfcActivity rejects the small one, while the large
	 * one takes the record.
	 */
	private static final int LARGE_TAG = 492, SMALL_TAG = 137;

	private final Application app = RuntimeEnvironment.getApplication();
	private final PrinterStandIn printer = new PrinterStandIn();
	private NfcAdapter nfc;

	@Before
	public void startPrinterAndNfc() throws Exception {
		printer.start();
		// The adapter lookup depends on the package manager reporting NFC, so the feature is set
		// before it.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		nfc = NfcAdapter.getDefaultAdapter(app);
		shadowOf(nfc).setEnabled(true);
	}

	@After
	public void stopPrinter() {
		printer.stop();
	}

	/** Job 12: Printer tab, "write NFC": details, WriteNfcActivity; bad tags and NFC off keep it open. */
	@Test
	public void writesPrinterTagFromPrinterTab() throws Exception {
		PrinterTab.open(printer).findViewById(R.id.nfcWriteTextView).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		// The default of 0 makes a missing extra fail the check.
		assertEquals(3, next.getIntExtra("ExtraIndex", 0));
		Activity input = Robolectric.buildActivity(InputQRInfoActivity.class, next).setup().get();
		EditText ssid = (EditText) input.findViewById(R.id.text_direct_ssid);
		waitFor("SSID", () -> ssid.length() > 0);
		assertEquals(printer.ssid, ssid.getText().toString());
		((Spinner) input.findViewById(R.id.spinner_direct_encryption_type)).setSelection(2);
		((EditText) input.findViewById(R.id.text_direct_password)).setText("direct-pass");
		input.findViewById(R.id.button_write_to_tag).performClick();
		waitFor("WriteNfcActivity", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent write = shadowOf(app).getNextStartedActivity();
		assertEquals(WriteNfcActivity.class.getName(), write.getComponent().getClassName());

		ActivityController<WriteNfcActivity> writer = Robolectric.buildActivity(WriteNfcActivity.class, write).setup();
		// The first bad tag is too small. The second is the good tag with its flag false. For
		// both, nothing is written, the error toast shows and the writer stays open.
		for (NfcTagStandIn bad : new NfcTagStandIn[] { new NfcTagStandIn(Ndef.TYPE_2, SMALL_TAG, true, null),
				new NfcTagStandIn(Ndef.TYPE_2, LARGE_TAG, false, null) }) {
			// Cleared on each pass, so the toast checked belongs to this tag and not the one
			// before.
			ShadowToast.reset();
			writer.newIntent(bad.touch(nfc));
			assertEquals(app.getString(R.string.MESSAGE_WRITE_NFC_UNKNOWN_CODE), ShadowToast.getTextOfLatestToast());
			assertFalse(writer.get().isFinishing());
			assertNull(bad.message);
		}
		NfcTagStandIn tag = new NfcTagStandIn(Ndef.TYPE_2, LARGE_TAG, true, null);
		writer.newIntent(tag.touch(nfc));
		assertEquals(app.getString(R.string.WRITE_COMPLETED), ShadowToast.getTextOfLatestToast());
		assertTrue(writer.get().isFinishing());
		NdefRecord text = tag.message.getRecords()[0];
		assertArrayEquals(NdefRecord.RTD_TEXT, text.getType());
		byte[] payload = text.getPayload();
		// An NDEF text payload starts with a status byte and then the language code, two letters
		// here, so the encrypted record begins at offset 3.
		byte[] record = EncryptNative.decrypt(Arrays.copyOfRange(payload, 3, payload.length));
		assertEquals(264, record.length);
		assertEquals("RNF002", new String(record, 0, 6, StandardCharsets.US_ASCII));

		ShadowToast.reset();
		// With NFC off, a newly created writer shows the error straight away, before any tag is
		// touched.
		shadowOf(nfc).setEnabled(false);
		Activity off = Robolectric.buildActivity(WriteNfcActivity.class, write).setup().get();
		assertEquals(app.getString(R.string.MESSAGE_WRITE_NFC_UNKNOWN_CODE), ShadowToast.getTextOfLatestToast());
		assertFalse(off.isFinishing());
	}

	/** Job 5: "add by NFC" reads the printer's tag back and the printer is added; other text: error, closes. */
	@Test
	public void addsPrinterFromItsTag() throws Exception {
		NfcTagStandIn tag = printerTag();
		// The intent this start launches is reused below to build the printer list screen.
		Robolectric.buildActivity(MainActivity.class).setup();
		Activity list = Robolectric.buildActivity(PrinterListActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		list.findViewById(R.id.addNFCTextView).performClick();
		ShadowActivity.IntentForResult read = shadowOf(list).getNextStartedActivityForResult();
		ActivityController<ReadNfcActivity> reader = Robolectric.buildActivity(ReadNfcActivity.class, read.intent).setup();
		reader.newIntent(tag.touch(nfc));
		// The reader finishes once it has handled the tag, so finishing is the signal to go on.
		waitFor("tag read", () -> reader.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reader.get()).getResultCode());
		List<ConnectionInfo> connections = MainActivity.mDeviceInfo.getConnectionInfoList();
		for (ConnectionInfo connection : connections) {
			assertEquals(PRINTER_IP, connection.getNetwork().getHostName());
		}
		// Index 1 is the device-direct entry, in the order printerTag built the list.
		ConnectionInfo direct = connections.get(1);
		assertEquals(ConnectionType.DEVICE_DIRECT, direct.getConnectionType());
		assertEquals(Arrays.asList(printer.ssid, WiFiInfo.WiFiEncryptionType.WPA, "direct-pass", 80, 443),
				Arrays.asList(direct.getWiFi().getSSID(), direct.getWiFi().getEncryptionType(),
						direct.getWiFi().getPassword(), direct.getPort().getHttpPort(), direct.getPort().getHttpsPort()));
		// Hands the reader's OK result back to the list screen, which then adds the printer and
		// closes.
		shadowOf(list).receiveResult(read.intent, Activity.RESULT_OK, null);
		waitFor("printer added", list::isFinishing);
		assertEquals(Arrays.asList(PRINTER_IP, printer.model),
				Arrays.asList(MainActivity.getCurrentPrinterIP(), MainActivity.getCurrentPrinterModel()));

		// A plain text record that the app did not write, used to reach the format error.
		NfcTagStandIn note = new NfcTagStandIn(Ndef.TYPE_2, LARGE_TAG, true,
				new NdefMessage(NdefRecord.createTextRecord("en", "Shopping list")));
		ActivityController<ReadNfcActivity> other = Robolectric.buildActivity(ReadNfcActivity.class, read.intent).setup();
		other.newIntent(note.touch(nfc));
		waitFor("other tag read", () -> other.get().isFinishing());
		assertEquals("error : INVALID_FORMAT", ShadowToast.getTextOfLatestToast());
	}

	/** The printer's tag as job 12 writes it: the SDK's DeviceInfo of the stand-in, written by WriteNfcActivity. */
	private NfcTagStandIn printerTag() throws Exception {
		NetworkInfo host = NetworkInfo.create(PRINTER_IP);
		List<ConnectionInfo> connections = new ArrayList<ConnectionInfo>(Arrays.asList(
				ConnectionInfo.create(ConnectionType.LOCAL_NETWORK, host, PortInfo.create(false)),
				ConnectionInfo.create(ConnectionType.DEVICE_DIRECT, host, PortInfo.create(false),
						WiFiInfo.create(printer.ssid, WiFiInfo.WiFiEncryptionType.WPA, "direct-pass"))));
		// Cleared so that the wait below sees the new DeviceInfo rather than one left by an
		// earlier test.
		MainActivity.mDeviceInfo = null;
		DeviceInfo.create(DeviceInfo.DeviceType.MFP, connections, new DeviceInfo.DeviceInfoCreateHandler() {
			public void complete(DeviceInfo deviceInfo) {
				MainActivity.mDeviceInfo = deviceInfo;
			}

			public void error(DeviceInfo.DeviceInfoCreateErrorCode errorCode) {
			}
		});
		waitFor("DeviceInfo", () -> MainActivity.mDeviceInfo != null);
		ActivityController<WriteNfcActivity> writer = Robolectric.buildActivity(WriteNfcActivity.class).setup();
		NfcTagStandIn tag = new NfcTagStandIn(Ndef.TYPE_2, LARGE_TAG, true, null);
		// Touching the tag makes the writer store mDeviceInfo on it; destroy then drops the
		// writer.
		writer.newIntent(tag.touch(nfc)).destroy();
		return tag;
	}
}
