/*
 * Robolectric tests of reading a device QR code with the camera: a preview frame whose luminance
 * holds the code is fed to ConnectByQR, and the MainActivity.mDeviceInfo it stores is compared
 * with what DeviceInfoCreator makes of the same bytes. Other tests check that
 * PrinterListActivity's result handling reaches the printer by its local or direct host, and that
 * screens built on the SDK's QR base classes close and reopen the camera with pause and resume.
 * start() runs a PrinterStandIn and registers one back camera before each test; stop() ends the
 * printer after it.
 */
package com.drataro.MobileSDC;

import static com.drataro.MobileSDC.PrinterTab.PRINTER_IP;
import static com.drataro.MobileSDC.PrinterTab.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.drataro.stubs.PrinterStandIn;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velralio.mobilesdk.ConnectionInfo;
import com.velralio.mobilesdk.DeviceInfo;
import com.velralio.mobilesdk.QRActivity;
import com.velralio.mobilesdk.QRFragmentActivity;
import com.velralio.mobilesdk.QRReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConnectByQRTest {

	private PrinterStandIn printer;

	@Before
	public void start() throws Exception {
		printer = new PrinterStandIn();
		printer.start();
		// Robolectric knows no cameras until one is added; camera 0 is registered as facing back.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
	}

	@After
	public void stop() {
		printer.stop();
	}

	/** Job 4: the camera reads a device code in the SDK's URL form; the list pings its local host. */
	@Test
	public void addPrinterByQR() throws Exception {
		PrinterListActivity list = openPrinterList();
		list.findViewById(R.id.addQRTextView).performClick();
		// The reader is started for a result, so its reply reaches the list through receiveResult
		// below.
		ShadowActivity.IntentForResult reader = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(ConnectByQR.class.getName(), reader.intent.getComponent().getClassName());

		// A null direct address makes a code with only a local connection.
		byte[] code = CreateQRTest.deviceCode(PRINTER_IP, null);
		// The test expects the reader to take the code from this URL form: the encrypted bytes in
		// URL-safe Base64 after the "?".
		ActivityController<ConnectByQR> camera = scan(reader.intent,
				"http://host/?" + Base64.getUrlEncoder().encodeToString(code));
		assertEquals(Activity.RESULT_OK, shadowOf(camera.get()).getResultCode());
		// describe strings compare device type and each connection's type, host and SSID rather
		// than object identity.
		assertEquals(describe(CreateQRTest.readDeviceCode(code)), describe(MainActivity.mDeviceInfo));
		camera.pause().stop().destroy();

		// Hands the camera's OK result to the list for the request above; the list is expected to
		// reach the printer at its local host and then finish.
		shadowOf(list).receiveResult(reader.intent, Activity.RESULT_OK, null);
		// waitFor polls isFinishing with a 15-second limit.
		waitFor("printer added", 15000, list::isFinishing);
		assertEquals(PRINTER_IP, MainActivity.currentPrinter.IP);
		assertEquals(printer.model, MainActivity.currentPrinter.MODEL);
	}

	/** QRReader: a plain device code (as job 11 shows it) is read; a code that is no device code gives the toast and closes. */
	@Test
	public void readerTakesPlainCodeAndRejectsOthers() throws Exception {
		openPrinterList();
		byte[] code = CreateQRTest.deviceCode(PRINTER_IP, PRINTER_IP);
		// ISO-8859-1 maps each byte to one char, so the encrypted bytes go into the code
		// unchanged; scan encodes with the same charset.
		ActivityController<ConnectByQR> camera = scan(new Intent(), new String(code, StandardCharsets.ISO_8859_1));
		assertEquals(Activity.RESULT_OK, shadowOf(camera.get()).getResultCode());
		assertEquals(describe(CreateQRTest.readDeviceCode(code)), describe(MainActivity.mDeviceInfo));
		camera.pause().stop().destroy();

		// Text that is no encrypted device code: the toast must name INVALID_FORMAT and the screen
		// must close with RESULT_CANCELED.
		camera = scan(new Intent(), "not a device code");
		assertEquals("error : INVALID_FORMAT", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(camera.get()).getResultCode());
		camera.pause().stop().destroy();
	}

	/** A screen built only on QRActivity or QRFragmentActivity closes the camera on pause and opens it on resume. */
	@Test
	public void pauseClosesCamera() throws Exception {
		// Both base classes go through the same steps; the class name in each assertion tells
		// which screen failed.
		for (Class<? extends Activity> screen : Arrays.asList(Scanner.class, FragmentScanner.class)) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
			createSurface(controller.get());
			// camera() must be non-null once the surface exists, null after pause and non-null
			// again after resume.
			assertNotNull(screen.getSimpleName(), camera());
			controller.pause();
			assertNull(screen.getSimpleName(), camera());
			controller.resume();
			assertNotNull(screen.getSimpleName(), camera());
			controller.pause().stop().destroy();
		}
	}

	/**
	 * A minimal screen on QRActivity: it sets the layout from getLayoutId and makes a QRReader on
	 * itself; the preview surface comes from getSurfaceView.
	 */
	public static class Scanner extends QRActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(getLayoutId());
			new QRReader(this);
		}

		@Override
		public int getLayoutId() {
			return R.layout.activity_readqr;
		}

		@Override
		public SurfaceView getSurfaceView() {
			return (SurfaceView) findViewById(R.id.surface_view);
		}
	}

	/**
	 * The same screen built on QRFragmentActivity.
	 */
	public static class FragmentScanner extends QRFragmentActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(getLayoutId());
			new QRReader(this);
		}

		@Override
		public int getLayoutId() {
			return R.layout.activity_readqr;
		}

		@Override
		public SurfaceView getSurfaceView() {
			return (SurfaceView) findViewById(R.id.surface_view);
		}
	}

	/** onActivityResult pings the local host name, the direct one only without it, and with neither says not found. */
	@Test
	public void resultPrefersLocalHost() throws Exception {
		Intent search = openPrinterList().getIntent();
		// Rows are { local host, direct host }: the first pairs a reachable local host with a
		// loopback direct one, the second has only a direct host, the third has neither.
		String[][] cases = { { PRINTER_IP, "127.0.0.1" }, { null, PRINTER_IP }, { null, null } }; // a loopback reply is never taken
		for (String[] hosts : cases) {
			// A new list for each case, built from the same search intent, so one that has
			// finished does not affect the next.
			PrinterListActivity list = Robolectric.buildActivity(PrinterListActivity.class, search).setup().get();
			// Cleared so the assertion below sees only the IP this case sets.
			MainActivity.currentPrinter.IP = "";
			MainActivity.mDeviceInfo = CreateQRTest.readDeviceCode(CreateQRTest.deviceCode(hosts[0], hosts[1]));
			// onActivityResult is called directly with request code 8 and RESULT_OK.
			shadowOf(list).callOnActivityResult(8, Activity.RESULT_OK, null);
			// Only cases with a direct host wait for success; the case with no host is checked
			// through the alert after the loop.
			if (hosts[1] != null) {
				waitFor("printer added", 15000, list::isFinishing);
				assertEquals(PRINTER_IP, MainActivity.currentPrinter.IP);
			}
		}
		// The last case must leave an alert whose message is ALERT_NOT_FIND_PRINTER.
		waitFor("alert", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ALERT_NOT_FIND_PRINTER),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Starts the app with no saved printer; the Printer tab opens the search (PrinterListActivity). */
	private PrinterListActivity openPrinterList() throws Exception {
		// MainActivity is set up only for the search it starts when no printer is saved.
		Robolectric.buildActivity(MainActivity.class).setup();
		StartApp.idle(200);
		Intent search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PrinterListActivity.class.getName(), search.getComponent().getClassName());
		return Robolectric.buildActivity(PrinterListActivity.class, search).setup().get();
	}

	/**
	 * Opens ConnectByQR, creates its preview surface as the host does, and has the camera deliver one NV21
	 * preview frame whose luminance shows the QR code of text; returns once the screen has closed.
	 */
	private static ActivityController<ConnectByQR> scan(Intent intent, String text) throws Exception {
		ActivityController<ConnectByQR> controller = Robolectric.buildActivity(ConnectByQR.class, intent).setup();
		createSurface(controller.get());
		Camera camera = camera();
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The frame below is laid out for a 320 by 240 preview; these asserts stop the test if the
		// SDK picks another size.
		assertEquals(320, size.width);
		assertEquals(240, size.height);

		// The code is drawn as a square as tall as the frame, 240 by 240, with ISO-8859-1 so each
		// char stays one byte.
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height,
				Map.of(EncodeHintType.CHARACTER_SET, "ISO-8859-1"));
		// NV21 is a full luminance plane of width times height bytes, then chroma at half that
		// size: 320 * 240 * 3 / 2 = 115200 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 0x80); // grey chroma
		// Centres the code: (320 - 240) / 2 = 40, so columns 40 to 279 hold it and the columns on
		// either side stay light.
		int left = (size.width - qr.getWidth()) / 2;
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				boolean black = x >= left && x < left + qr.getWidth() && qr.get(x - left, y);
				// Only the luminance plane is written: 0x10 for set modules, 0xEB elsewhere; the
				// chroma bytes after it keep 0x80.
				frame[y * size.width + x] = (byte) (black ? 0x10 : 0xEB);
			}
		}
		// Hands the frame to the preview callback the SDK registered on the camera.
		shadowOf(camera).invokePreviewCallback(frame);
		// The screen finishes whether the code is taken or rejected, so this wait covers both
		// outcomes.
		waitFor("code read", 15000, controller.get()::isFinishing);
		return controller;
	}

	/** Creates the screen's preview surface, as the host does. */
	private static void createSurface(Activity screen) {
		SurfaceView view = (SurfaceView) screen.findViewById(R.id.surface_view);
		// Robolectric's fake holder creates no surface by itself, so each registered callback is
		// told surfaceCreated; after this the tests expect the SDK's camera to be open.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(view.getHolder());
		}
	}

	/** The camera the SDK holds open (null: none). */
	private static Camera camera() throws Exception {
		// CameraManager and its mCamera field are reached by name through reflection, with get as
		// its static accessor.
		Object cameraManager = ReflectionHelpers.callStaticMethod(Class.forName("com.velralio.mobilesdk.CameraManager"), "get");
		return ReflectionHelpers.getField(cameraManager, "mCamera");
	}

	/** What a DeviceInfo holds that the app uses: its type and each connection's type, host and SSID. */
	private static String describe(DeviceInfo info) {
		// Device type first, then for each connection its type, host name and SSID; a connection
		// with no Wi-Fi adds "null".
		StringBuilder s = new StringBuilder(String.valueOf(info.getDeviceType()));
		for (ConnectionInfo c : info.getConnectionInfoList()) {
			s.append(' ').append(c.getConnectionType()).append(' ').append(c.getNetwork().getHostName())
					.append(' ').append(c.getWiFi() == null ? null : c.getWiFi().getSSID());
		}
		return s.toString();
	}
}
