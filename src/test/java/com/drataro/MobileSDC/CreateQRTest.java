/*
 * Robolectric tests of making a device QR code and printing it: InputQRInfoActivity is filled from
 * the saved printer, DeviceInfo.create runs against a PrinterStandIn, CreateQRActivity shows the
 * code, and the print job and its raster are checked. The shown bitmap and the printed page are
 * both decoded with ZXing and compared with EncryptedDataCreator.createForQR's bytes. The static
 * helpers build encrypted device codes from a MessagePack map and read them back through
 * DeviceInfoCreator; ConnectByQRTest uses them too. A new printer is started before each test and
 * stopped after it.
 */
package com.drataro.MobileSDC;

import static com.drataro.MobileSDC.PrinterTab.PRINTER_IP;
import static com.drataro.MobileSDC.PrinterTab.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.drataro.stubs.PrinterStandIn;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.velralio.encryptutil.EncryptNative;
import com.velralio.mobilesdk.DeviceInfo;
import com.velralio.mobilesdk.DeviceInfoCreator;
import com.velralio.mobilesdk.EncryptedDataCreator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.msgpack.MessagePack;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CreateQRTest {

	private PrinterStandIn printer;

	@Before
	public void startPrinter() throws Exception {
		printer = new PrinterStandIn();
		printer.start();
	}

	@After
	public void stopPrinter() {
		printer.stop();
	}

	/** Job 11: the saved printer's details, DeviceInfo.create, the QR code on screen, and its print job. */
	@Test
	public void createShowAndPrintQR() throws Exception {
		InputQRInfoActivity input = openInputQRInfo();
		EditText ssid = (EditText) input.findViewById(R.id.text_direct_ssid);
		// The SSID field fills only when the printer replies, so the test waits for text before
		// reading it.
		waitFor("SSID", 15000, () -> ssid.getText().length() > 0);
		assertEquals(PRINTER_IP, ((EditText) input.findViewById(R.id.text_local_host_name)).getText().toString());
		assertEquals(printer.ssid, ssid.getText().toString());

		input.findViewById(R.id.button_create_qr_code).performClick();
		// Progress shows right after the click and must be hidden again once create completes or
		// fails.
		assertEquals(View.VISIBLE, input.findViewById(R.id.progress_layout).getVisibility());
		waitFor("progress", 15000, () -> input.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
		Intent next = shadowOf(input).getNextStartedActivity();
		assertEquals(CreateQRActivity.class.getName(), next.getComponent().getClassName());

		CreateQRActivity create = Robolectric.buildActivity(CreateQRActivity.class, next).setup().get();
		Bitmap shown = ((BitmapDrawable) ((ImageView) create.findViewById(R.id.qrImageView)).getDrawable()).getBitmap();
		// The shown bitmap must be 307 by 307; its pixels are read as ARGB ints, as
		// RGBLuminanceSource expects.
		assertEquals(307, shown.getWidth());
		assertEquals(307, shown.getHeight());
		int[] pixels = new int[307 * 307];
		shown.getPixels(pixels, 0, 307, 0, 0, 307, 307);
		// The expected bytes come from the DeviceInfo that the create step stored in
		// MainActivity.mDeviceInfo.
		byte[] expected = EncryptedDataCreator.createForQR(MainActivity.mDeviceInfo);
		assertArrayEquals(expected, decodeQR(307, 307, pixels));

		create.findViewById(R.id.printQRButton).performClick();
		// Waits for the first page the printer received; exactly one job is expected.
		waitFor("printed page", 15000, () -> !printer.pages.isEmpty());
		assertEquals(1, printer.jobs.size());
		byte[] job = printer.jobs.get(0), head = asset("HEAD.bin"), tail = asset("TAIL.bin");
		// The job must begin with the bytes of the HEAD.bin asset and end with those of TAIL.bin;
		// the rest is checked by decoding the page.
		assertArrayEquals(head, Arrays.copyOf(job, head.length));
		assertArrayEquals(tail, Arrays.copyOfRange(job, job.length - tail.length, job.length));
		// A page is a grid of rows by columns; set dots become black ARGB and the rest white, so
		// the printed raster decodes like the screen.
		boolean[][] page = printer.pages.get(0);
		int[] dots = new int[page.length * page[0].length];
		for (int i = 0; i < dots.length; i++) {
			dots[i] = page[i / page[0].length][i % page[0].length] ? 0xff000000 : 0xffffffff;
		}
		assertArrayEquals(expected, decodeQR(page[0].length, page.length, dots));
	}

	/** Job 11's error paths: an invalid value opens nothing; a host where no device answers is not found. */
	@Test
	public void invalidValueAndMissingDevice() throws Exception {
		InputQRInfoActivity input = openInputQRInfo();
		EditText host = (EditText) input.findViewById(R.id.text_local_host_name);
		EditText ssid = (EditText) input.findViewById(R.id.text_direct_ssid);
		waitFor("SSID", 15000, () -> ssid.getText().length() > 0);
		String invalid = input.getString(R.string.MESSAGE_CREATE_QR_INVALID_SPECIFIED_VALUE);

		// An empty host name must give the invalid-value toast, which InputQRInfoActivity shows
		// when building a connection throws IllegalArgumentException.
		host.setText("");
		input.findViewById(R.id.button_create_qr_code).performClick();
		assertEquals(invalid, ShadowToast.getTextOfLatestToast());

		host.setText(PRINTER_IP);
		((Spinner) input.findViewById(R.id.spinner_direct_encryption_type)).setSelection(2); // WPA
		((EditText) input.findViewById(R.id.text_direct_password)).setText("1234567");
		// Cleared so the toast read next can only come from this click.
		ShadowToast.reset();
		input.findViewById(R.id.button_create_qr_code).performClick();
		assertEquals(invalid, ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, input.findViewById(R.id.progress_layout).getVisibility());

		// With the printer stopped, an eight-character password passes the checks but no device
		// answers, so the not-found toast is expected and nothing is started.
		printer.stop();
		((EditText) input.findViewById(R.id.text_direct_password)).setText("12345678");
		input.findViewById(R.id.button_create_qr_code).performClick();
		waitFor("progress", 15000, () -> input.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
		assertEquals(input.getString(R.string.MESSAGE_CREATE_QR_DEVICE_NOT_FOUNT), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(input).getNextStartedActivity());
	}

	/** Print: each module becomes 32 rows of 4 bytes (32 dots), after the DATAPIXELS line that gives the dots. */
	@Test
	public void rasterIs32RowsOf4BytesPerModule() throws Exception {
		// The device info is read from a local-only code, without the input screen.
		MainActivity.mDeviceInfo = readDeviceCode(deviceCode(PRINTER_IP, null));
		// A handler on the main looper takes the control thread's place, so the print request is
		// posted but reaches no printer.
		ControlThread.controlHandler = new Handler(Looper.getMainLooper()); // no printer: the job goes nowhere
		CreateQRActivity create = Robolectric.buildActivity(CreateQRActivity.class).setup().get();
		create.findViewById(R.id.printQRButton).performClick();

		// w and h count modules; each module becomes 32 by 32 dots, so a 29-module code gives
		// DATAPIXELS=928x928x1 and 928 rows of 116 bytes.
		int w = create.qrCodeBitMatrix.getWidth(), h = create.qrCodeBitMatrix.getHeight();
		assertEquals("\r\nDATAPIXELS=" + w * 32 + "x" + h * 32 + "x1\r\nDATABEGIN\r\n",
				new String(MainActivity.QRDataS, StandardCharsets.ISO_8859_1));
		// Total length is h * 32 rows times w * 4 bytes per row.
		assertEquals(w * 4 * h * 32, MainActivity.QRData.length);
		for (int row = 0; row < h * 32; row++) {
			for (int b = 0; b < w * 4; b++) {
				// Byte b of a row belongs to module column b / 4 and the row to module row row /
				// 32; a set module fills its bytes with 0xff, a clear one with 0.
				byte expected = (byte) (create.qrCodeBitMatrix.get(b / 4, row / 32) ? 0xff : 0);
				assertEquals(expected, MainActivity.QRData[row * w * 4 + b]);
			}
		}
	}

	/** Starts the app with the stand-in as the saved printer and opens "create QR" from the Printer tab. */
	private InputQRInfoActivity openInputQRInfo() throws Exception {
		PrinterTab.open(printer).findViewById(R.id.createQRTextView).performClick();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// ExtraIndex 1 is the QR path; InputQRInfoActivity writes a tag only for 3.
		assertEquals(1, next.getIntExtra("ExtraIndex", 0));
		return Robolectric.buildActivity(InputQRInfoActivity.class, next).setup().get();
	}

	private static byte[] asset(String name) throws Exception {
		// try-with-resources closes the asset stream even when the read fails.
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
			return in.readAllBytes();
		}
	}

	/** The bytes of the QR code in the image, read as the app's reader reads them (ISO-8859-1). */
	static byte[] decodeQR(int width, int height, int[] argb) throws Exception {
		// HybridBinarizer turns the luminance into black and white; ISO-8859-1 maps each decoded
		// char back to one byte.
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, argb)));
		String text = new QRCodeReader().decode(image, Map.of(DecodeHintType.CHARACTER_SET, "ISO-8859-1")).getText();
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** A device's QR code data: the SDK's MessagePack map, encrypted; direct is the Wi-Fi Direct address or null. */
	static byte[] deviceCode(String local, String direct) throws Exception {
		Map<String, Object> nw = map();
		// "local" and "p2p" hold the connection maps; each IP goes in as a big-endian int.
		if (local != null) nw.put("local", map("allowed", true, "ip", ip(local)));
		if (direct != null) nw.put("p2p", map("allowed", true, "ip", ip(direct), "ssid", "DIRECT-qr", "sec", 0));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The map carries version 4 and type "mfp"; the packed bytes are encrypted by
		// EncryptNative.
		new MessagePack().createPacker(out).write(map("ver", 4, "type", "mfp", "nw", nw));
		return EncryptNative.encrypt(out.toByteArray());
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new HashMap<>();
		// Arguments are taken in key, value pairs; keys must be Strings, and an odd count throws
		// at the missing value.
		for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	private static int ip(String dotted) throws Exception {
		return ByteBuffer.wrap(InetAddress.getByName(dotted).getAddress()).getInt();
	}

	/** DeviceInfoCreator.createFromQRData's result (or null on an error), once it is posted. */
	static DeviceInfo readDeviceCode(byte[] code) throws Exception {
		// One-element arrays let the anonymous handler hand back its result; done is set on both
		// paths, so an error returns null instead of waiting out the limit.
		DeviceInfo[] result = new DeviceInfo[1];
		boolean[] done = new boolean[1];
		DeviceInfoCreator.createFromQRData(code, new DeviceInfoCreator.DeviceInfoCreatorHandler() {
			@Override
			public void complete(DeviceInfo deviceInfo) {
				result[0] = deviceInfo;
				done[0] = true;
			}

			@Override
			public void error(DeviceInfoCreator.DeviceInfoCreatorErrorCode errorCode) {
				done[0] = true;
			}
		});
		// Waits up to 15 seconds for either callback.
		waitFor("device code read", 15000, () -> done[0]);
		return result[0];
	}
}
