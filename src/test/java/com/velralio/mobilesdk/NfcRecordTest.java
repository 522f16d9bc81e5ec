/*
 * Checks the NFC record's round trip. device() builds a DeviceInfo with a local and a Wi-Fi Direct
 * connection; plain() lets NFCEncryptedDataCreator encrypt it and decrypts the result back into a
 * 264-character string laid out by NFCField. Tests read fields from that string at fixed offsets
 * or alter them, then parse() encrypts the string again and runs NFCDataParser, idling the main
 * looper until the handler reports a DeviceInfo or an error code. The text-record test works on
 * NdefRecords alone, through NFCUtil.
 */
package com.velralio.mobilesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Looper;

import com.velralio.encryptutil.EncryptNative;
import com.velralio.mobilesdk.ConnectionInfo.ConnectionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/** The rules of the printer's NFC record: NFCField's layout, NFCDataParser's versions, the hex forms, the text record. */
@RunWith(RobolectricTestRunner.class)
public class NfcRecordTest {

	/** NFCField's order and widths: 264 bytes, each value at its field's fixed offset, zero-padded. */
	@Test
	public void recordLayout() {
		// Field bounds from the table below: magic 0-3, version 3-6, local host 6-133, SSL flag
		// 133, 134, SSID 135-167, encryption type 167, password 168-231, direct address 231-242,
		// HTTP port 242-246, HTTPS port 246-250, id 250-261, device type 261-264.
		assertEquals(264, NFCField.getAllSize());
		String record = plain(device("10.77.0.1", "192.168.5.1", 80, 443, "W793P300541"));
		assertEquals(264, record.length());
		String[] expected = { "RNF", "002", "a.4d.0.1", "0", "1", "DIRECT-printer", "3", "direct-pass", "c0.a8.5.1",
				"50", "1bb", "W793P300541", "mfp" };
		// Fourteen bounds for thirteen fields: field i runs from starts[i] up to starts[i + 1],
		// and the last bound is the record's end, 264.
		int[] starts = { 0, 3, 6, 133, 134, 135, 167, 168, 231, 242, 246, 250, 261, 264 };
		for (int i = 0; i < expected.length; i++) {
			// Dropping the zero padding lets a value shorter than its field compare equal to the
			// bare value.
			assertEquals(expected[i], record.substring(starts[i], starts[i + 1]).replace("\0", ""));
		}
	}

	/** IPv4 hosts go as dotted hex, other host names unchanged; ports as hex; all read back as written. */
	@Test
	public void hexAddressesAndPortsReadBack() throws Exception {
		// A host name that is not an IPv4 address keeps its text in the 127-character local host
		// field.
		String record = plain(device("prn1.floor2.corp.local", "10.0.0.255", 8080, 65535, "W1"));
		assertEquals("prn1.floor2.corp.local", record.substring(6, 133).replace("\0", ""));
		assertEquals("a.0.0.ff1f90ffff", record.substring(231, 250).replace("\0", ""));
		DeviceInfo read = (DeviceInfo) parse(record);
		assertEquals("prn1.floor2.corp.local", read.getConnectionInfo(ConnectionType.LOCAL_NETWORK).getNetwork().getHostName());
		ConnectionInfo direct = read.getConnectionInfo(ConnectionType.DEVICE_DIRECT);
		// The parser turns the hex forms back into the dotted address and decimal ports.
		assertEquals(Arrays.asList("10.0.0.255", 8080, 65535), Arrays.asList(direct.getNetwork().getHostName(),
				direct.getPort().getHttpPort(), direct.getPort().getHttpsPort()));
		assertEquals("W1", read.getID());
	}

	/** 001 and 002 parse; 000 is old, a higher number is future, anything else invalid; an unknown type is refused. */
	@Test
	public void parserVersionChecks() throws Exception {
		String record = plain(device("10.77.0.1", "192.168.5.1", 80, 443, "W1"));
		// Each version string goes into characters 3-6, and results holds the expected outcome at
		// the same index.
		String[] versions = { "000", "001", "002", "003", "x02" };
		Object[] results = { DeviceInfoParser.ParseErrorCode.OLD_VERSION, DeviceInfo.class, DeviceInfo.class,
				DeviceInfoParser.ParseErrorCode.FUTURE_VERSION, DeviceInfoParser.ParseErrorCode.INVALID_FORMAT };
		for (int i = 0; i < versions.length; i++) {
			Object result = parse(record.substring(0, 3) + versions[i] + record.substring(6));
			// A parsed DeviceInfo is compared by its class; the version string is the failure
			// message, so a failing case names itself.
			assertEquals(versions[i], results[i], result instanceof DeviceInfo ? DeviceInfo.class : result);
		}
		// Replacing the device type "mfp" at 261-264 with another three letters is refused as an
		// unsupported device.
		assertEquals(DeviceInfoParser.ParseErrorCode.UNSUPPORTED_DEVICE, parse(record.substring(0, 261) + "prn"));
		// A record cut to 200 of its 264 characters does not parse.
		assertEquals(DeviceInfoParser.ParseErrorCode.INVALID_FORMAT, parse(record.substring(0, 200)));
	}

	/** Wi-Fi Direct without an encryption type reads back with none; a record whose SSL flag is empty is invalid. */
	@Test
	public void emptyFieldsRead() throws Exception {
		DeviceInfo device = device("10.77.0.1", "192.168.5.1", 80, 443, "W1");
		// Clearing the encryption type leaves its one-character field at 167 as zero padding.
		device.getConnectionInfo(ConnectionType.DEVICE_DIRECT).getWiFi().setEncryptionType(null);
		String record = plain(device);
		DeviceInfo read = (DeviceInfo) parse(record);
		assertNull(read.getConnectionInfo(ConnectionType.DEVICE_DIRECT).getWiFi().getEncryptionType());
		// Position 133 holds the local connection's SSL flag, "0" for PortInfo.create(false); a
		// zero byte there makes the whole record invalid.
		assertEquals(DeviceInfoParser.ParseErrorCode.INVALID_FORMAT, parse(record.substring(0, 133) + "\0" + record.substring(134)));
	}

	/** The text record's status byte: UTF-16 flag and language length; the reader skips the language code. */
	@Test
	public void textRecordLanguagePrefix() {
		// The payload bytes, including 0xff, are carried as they are rather than decoded as text.
		byte[] data = { 1, 2, (byte) 0xff, 4 };
		NdefRecord utf8 = NFCUtil.createNdefMessageOfTextRecord(data).getRecords()[0];
		// Status byte 2 means UTF-8 with a two-byte language code, followed by "en" and then the
		// data.
		assertArrayEquals(new byte[] { 2, 'e', 'n', 1, 2, (byte) 0xff, 4 }, utf8.getPayload());
		NdefRecord utf16 = NFCUtil.createTextRecord(false, "en", data);
		// The top bit, 0x80, of the status byte is the UTF-16 flag, set when the first argument is
		// false.
		assertEquals((byte) 0x86, utf16.getPayload()[0]);
		for (NdefRecord record : new NdefRecord[] { utf8, utf16 }) {
			// In both encodings the reader skips the status byte and the language code and reports
			// the charset from the flag.
			DeviceInfoRawData read = NFCUtil.getNfcReadData(records(record));
			assertArrayEquals(data, read.getOriginalData());
			assertEquals(record == utf8 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16, read.getCharset());
		}
		// The status byte claims a five-byte language code but only two bytes follow, so no data
		// is returned.
		NdefRecord tooLong = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], new byte[] { 5, 'e', 'n' });
		assertNull(NFCUtil.getNfcReadData(records(tooLong)));
		// A URI record is not a text record, so it gives no data either.
		assertNull(NFCUtil.getNfcReadData(records(NdefRecord.createUri("http://printer.example"))));
	}

	/**
	 * Wraps one record in a message and lets NFCUtil turn it into the list of record arrays that
	 * getNfcReadData reads.
	 */
	private static ArrayList<NdefRecord[]> records(NdefRecord record) {
		return NFCUtil.getNdefRecordsList(new NdefMessage[] { new NdefMessage(record) });
	}

	/**
	 * The local connection uses PortInfo.create(false), which writes "0" as its SSL flag; the
	 * Wi-Fi Direct connection carries the ports and a WPA network.
	 */
	private static DeviceInfo device(String local, String direct, int httpPort, int httpsPort, String id) {
		ConnectionInfo office = ConnectionInfo.create(ConnectionType.LOCAL_NETWORK, NetworkInfo.create(local), PortInfo.create(false));
		ConnectionInfo wifiDirect = ConnectionInfo.create(ConnectionType.DEVICE_DIRECT, NetworkInfo.create(direct),
				PortInfo.create(httpPort, httpsPort, false),
				WiFiInfo.create("DIRECT-printer", WiFiInfo.WiFiEncryptionType.WPA, "direct-pass"));
		DeviceInfo device = new DeviceInfo();
		device.setDeviceType(DeviceInfo.DeviceType.MFP);
		device.setID(id);
		device.setConnectionInfoList(new ArrayList<ConnectionInfo>(Arrays.asList(office, wifiDirect)));
		return device;
	}

	/** The record as NFCEncryptedDataCreator lays it out, before encryption. */
	private static String plain(DeviceInfo device) {
		// ISO-8859-1 maps each byte to exactly one character and back, so string offsets are byte
		// offsets and parse() re-encodes the record byte for byte.
		return new String(EncryptNative.decrypt(NFCEncryptedDataCreator.create(device)), StandardCharsets.ISO_8859_1);
	}

	/** NFCDataParser's result for an encrypted record: the DeviceInfo or the error code. */
	private static Object parse(String record) throws InterruptedException {
		// An AtomicReference, because the handler may set the result on another thread while this
		// loop reads it.
		final AtomicReference<Object> result = new AtomicReference<Object>();
		byte[] encrypted = EncryptNative.encrypt(record.getBytes(StandardCharsets.ISO_8859_1));
		new NFCDataParser(new DeviceInfoParser.ParseHandler() {
			public void complete(DeviceInfo deviceInfo) {
				result.set(deviceInfo);
			}

			public void error(DeviceInfoParser.ParseErrorCode errorCode) {
				result.set(errorCode);
			}
		}, new DeviceInfoRawData(encrypted, StandardCharsets.UTF_8)).parse();
		// Polls at most 500 times 10 ms, about 5 s, idling the main looper each time so results
		// posted there are delivered; null if none arrives.
		for (int i = 0; i < 500 && result.get() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return result.get();
	}
}
