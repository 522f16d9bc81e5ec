/*
 * Feeds encrypted device codes to DeviceInfoCreator.createFromQRData and checks the DeviceInfo or
 * error code it reports. packed() builds a MessagePack map with an optional version and the type;
 * the JSON codes use an "RQF" root object. Both kinds are encrypted with EncryptNative before
 * reading. read() polls the main looper until the handler has set its single result slot.
 */
package com.velralio.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velralio.encryptutil.EncryptNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.MessagePack;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class QRAndBLEDataParserTest {

	/** The version rules: above the current one is a future version, a missing one (3) is invalid, JSON is version 1. */
	@Test
	public void versionChecks() throws Exception {
		// Version 5 is reported as a future version, while 3 is reported as an invalid format, not
		// as an old one.
		assertEquals(DeviceInfoCreator.DeviceInfoCreatorErrorCode.FUTURE_VERSION, read(packed(5)));
		assertEquals(DeviceInfoCreator.DeviceInfoCreatorErrorCode.INVALID_FORMAT, read(packed(3)));

		// PERMITION "1" makes the direct connection allowed, WIFI_DIR_SECURITY_MODE "2" reads as
		// WPA, and PDL is a list of names.
		String json = "{\"RQF\":{\"MFP_IP_ADDR\":\"10.77.0.1\",\"PERMITION\":\"1\",\"WIFI_DIR_ADDR\":\"192.168.5.1\","
				+ "\"WIFI_DIR_SSID\":\"DIRECT-v1\",\"WIFI_DIR_SECURITY_MODE\":\"2\",\"WIFI_DIR_PWD\":\"password\","
				+ "\"MDL\":\"SP 325SFNw\",\"PDL\":[\"PDF\"]}}";
		// JSON needs no version field; the same encryption as for MessagePack codes is applied.
		DeviceInfo info = (DeviceInfo) read(EncryptNative.encrypt(json.getBytes(StandardCharsets.UTF_8)));
		assertEquals(DeviceInfo.DeviceType.MFP, info.getDeviceType());
		assertEquals("10.77.0.1", info.getConnectionInfo(ConnectionInfo.ConnectionType.LOCAL_NETWORK).getNetwork().getHostName());
		ConnectionInfo direct = info.getConnectionInfo(ConnectionInfo.ConnectionType.DEVICE_DIRECT);
		assertTrue(direct.isAllowed());
		assertEquals("192.168.5.1", direct.getNetwork().getHostName());
		assertEquals("DIRECT-v1", direct.getWiFi().getSSID());
		assertEquals(WiFiInfo.WiFiEncryptionType.WPA, direct.getWiFi().getEncryptionType());
		assertEquals("SP 325SFNw", info.getExtendedInfo().getModelName());
		assertEquals(ExtendedInfo.PDLType.PDF, info.getExtendedInfo().getSupportedPDLTypeList().get(0));
	}

	/** A code without its version, or with a port out of range, is reported as an invalid format. */
	@Test
	public void invalidCodesReported() throws Exception {
		// A MessagePack map without "ver" is refused even though it has a type.
		assertEquals(DeviceInfoCreator.DeviceInfoCreatorErrorCode.INVALID_FORMAT, read(packed(null)));
		// Port 70000 is above 65535, the highest port number, so the whole code is refused.
		String json = "{\"RQF\":{\"MFP_IP_ADDR\":\"10.77.0.1\",\"PORT_HTTP\":\"70000\"}}";
		assertEquals(DeviceInfoCreator.DeviceInfoCreatorErrorCode.INVALID_FORMAT,
				read(EncryptNative.encrypt(json.getBytes(StandardCharsets.UTF_8))));
	}

	/** An encrypted MessagePack device code of that version (null: none). */
	private static byte[] packed(Integer version) throws Exception {
		// The map holds only "ver", when given, and "type".
		Map<String, Object> map = new HashMap<>();
		if (version != null) {
			map.put("ver", version);
		}
		map.put("type", "mfp");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new MessagePack().createPacker(out).write(map);
		return EncryptNative.encrypt(out.toByteArray());
	}

	/** DeviceInfoCreator.createFromQRData's DeviceInfo, or its error code. */
	private static Object read(byte[] data) throws InterruptedException {
		// A one-element array lets the anonymous handler store its result in a local the test can
		// read.
		Object[] result = new Object[1];
		DeviceInfoCreator.createFromQRData(data, new DeviceInfoCreator.DeviceInfoCreatorHandler() {
			@Override
			public void complete(DeviceInfo deviceInfo) {
				result[0] = deviceInfo;
			}

			@Override
			public void error(DeviceInfoCreator.DeviceInfoCreatorErrorCode errorCode) {
				result[0] = errorCode;
			}
		});
		// Polls at most 200 times 20 ms, about 4 s, idling the main looper so handler calls posted
		// there run; null if none arrives.
		for (int i = 0; i < 200 && result[0] == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return result[0];
	}
}
