/*
 * Drives the Scan tab of the started app. Each test starts a PrinterStandIn, opens MainActivity
 * with that printer saved through PrinterTab.tabs, switches to tab 1 and clicks preview, scan or
 * settings. The scanner's behaviour comes from ShadowScanInterface's static fields: the glass
 * page, a queue of feeder sheets, the type flags and the time per page. setUp resets these along
 * with the settings singleton, because both outlive a test. Results are checked on what the app
 * leaves behind: the preview bitmap, the files in the album under DCIM, the kept SharedPreferences
 * and the alerts shown.
 */
package com.drataro.MobileSDC;

import static com.drataro.MobileSDC.PrinterTab.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.drataro.scan.DeviceInfo;
import com.drataro.scan.ScanSettingLocalDataModel;
import com.drataro.scan.ScanSettingLocalDataModel.ImageFormat;
import com.drataro.scan.ScanSettingLocalDataModel.PaperSource;
import com.drataro.stubs.PrinterStandIn;
import com.drataro.stubs.ShadowScanInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Jobs 13 and 14 from the Scan tab of the started app, against the printer and scanner stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

	/**
	 * Holds the page images made by page(). JUnit deletes the folder after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PrinterStandIn printer;
	/**
	 * Set by scanTab and by the no-printer test. The cancel test reads its tab widget to see the
	 * lock.
	 */
	private TabHost tabHost;

	@Before
	public void setUp() throws Exception {
		// The settings model is a static singleton holding the first caller's context: start it anew.
		Field model = ScanSettingLocalDataModel.class.getDeclaredField("mScanSettingLocalDataModel");
		model.setAccessible(true);
		model.set(null, null);
		// Flatbed, ADF and ARDF flags together. The settings test relies on them to be offered
		// both sources and the duplex row.
		ShadowScanInterface.scannerType = DeviceInfo.SCANNER_TYPE_FLATBED | DeviceInfo.SCANNER_TYPE_ADF | DeviceInfo.SCANNER_TYPE_ARDF;
		// Empty glass, empty feeder queue and no delay per page, so each test sees only the pages
		// it adds itself.
		ShadowScanInterface.glass = null;
		ShadowScanInterface.feeder.clear();
		ShadowScanInterface.millisPerPage = 0;
		printer = new PrinterStandIn();
		printer.start();
	}

	@After
	public void tearDown() {
		printer.stop();
	}

	/** Job 13: preview from the glass into the preview view; scans numbered in the album; buttons back. */
	@Test
	public void previewAndScanFromTheScanTab() throws Exception {
		// The glass page has a black top-left quarter, and the pixel checks below look for that
		// mark.
		ShadowScanInterface.glass = page("glass.png", Color.BLACK);
		ScanActivity scan = scanTab();
		View preview = scan.findViewById(R.id.previewButton), scanButton = scan.findViewById(R.id.scanButton);
		assertEquals(printer.model, text(scan.findViewById(R.id.topTextView)));
		assertTrue(preview.isEnabled() && scan.findViewById(R.id.settingImageButton).isEnabled());

		preview.performClick();
		// Both buttons stay disabled while the preview runs. Preview coming back enabled marks the
		// end of the wait.
		assertFalse(preview.isEnabled() || scanButton.isEnabled());
		waitFor("preview", 30000, preview::isEnabled);
		Bitmap shown = ((BitmapDrawable) ((ImageView) scan.findViewById(R.id.scanImageView)).getDrawable()).getBitmap();
		int w = shown.getWidth(), h = shown.getHeight();
		assertEquals(0xff000000, shown.getPixel(w / 4, h / 4)); // the mark over the page's top-left quarter
		// These two points lie outside the mark and must be white, so a flipped or rotated preview
		// would fail here.
		assertEquals(0xffffffff, shown.getPixel(w * 3 / 4, h / 4));
		assertEquals(0xffffffff, shown.getPixel(w / 4, h * 3 / 4));

		// Scans are saved in the album folder under DCIM. With no kept file number, the default
		// JPEG scans are scan001.jpg and then scan002.jpg.
		File album = new File(Environment.getExternalStorageDirectory(), "DCIM/" + scan.getString(R.string.SCAN_ALBUM_NAME));
		for (int n = 1; n <= 2; n++) {
			scanButton.performClick();
			waitFor("scan", 30000, scanButton::isEnabled);
			assertTrue(new File(album, String.format("scan%03d.jpg", n)).isFile());
			// Each finished scan shows an alert whose message is the completion text followed by
			// the album's path.
			assertEquals(scan.getString(R.string.ALERT_SCAN_PHOTO_COMPLETE) + album.getAbsolutePath(),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
		// The default settings: gray A4 at 200 dpi, 210 mm / 25.4 * 200 = 1653.5 rounded to 1654.
		BufferedImage first = ImageIO.read(new File(album, "scan001.jpg"));
		assertEquals(1654, first.getWidth());
		// 297 mm / 25.4 * 200 = 2338.6, rounded to 2339.
		assertEquals(2339, first.getHeight());
		// One band, because gray mode writes a single-channel JPEG.
		assertEquals(1, first.getRaster().getNumBands());
		// At 1654 x 2339 the dark quarter spans about 827 x 1170. So (400, 500) is inside it and
		// (1200, 500) is on white, and the thresholds leave room for JPEG noise.
		assertTrue(first.getRaster().getSample(400, 500, 0) < 40 && first.getRaster().getSample(1200, 500, 0) > 215);
	}

	/** Job 14: each setting picked through its list, the duplex screen, kept and used by the next scan. */
	@Test
	public void settingsPickedOnTheirScreensAreKeptAndUsedByTheNextScan() throws Exception {
		// One feeder sheet given as a front and back image pair. The duplex scan below takes both
		// sides and empties the queue.
		ShadowScanInterface.feeder.add(new File[] { page("front.png", Color.RED), page("back.png", Color.BLUE) });
		ScanActivity scan = scanTab();
		scan.findViewById(R.id.settingImageButton).performClick();
		// Robolectric only records the started intent, so the test builds the settings screen from
		// that intent as the host would.
		Intent open = shadowOf(scan).getNextStartedActivityForResult().intent;
		ScanSettingActivity settings = Robolectric.buildActivity(ScanSettingActivity.class, open).setup().get();
		ListView rows = (ListView) settings.findViewById(R.id.listView);
		// With the flatbed there are five rows: source, colour, resolution, size and format.
		assertEquals(5, rows.getAdapter().getCount());

		assertEquals(List.of("Exposure Glass", "Document Feeder (ADF)"), pick(settings, 0, "Document Feeder (ADF)"));
		assertEquals(6, rows.getAdapter().getCount()); // a duplex model's feeder adds the duplex row
		pick(settings, 1, "Color");
		pick(settings, 2, "300 dpi");
		// The feeder's size list has Legal in fourth place, where ScanSettingActivityTest checks
		// that the glass list has A6.
		assertEquals(List.of("A4 (210 x 297 mm)", "Letter (8.5 x 11 in)", "A5 (148 x 210 mm)", "Legal (8.5 x 14 in)"),
				pick(settings, 3, "A5 (148 x 210 mm)"));
		pick(settings, 4, "TIFF");

		// Row 5 is the duplex row added by the feeder pick. It opens DuplexSelectActivity rather
		// than a ListActivity.
		shadowOf(rows).performItemClick(5);
		Intent duplexIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
		DuplexSelectActivity duplex = Robolectric.buildActivity(DuplexSelectActivity.class, duplexIntent).setup().get();
		ListView sides = (ListView) duplex.findViewById(R.id.duplex_select_list);
		assertTrue(sides.getAdapter() instanceof CheckedListAdapter);
		((ToggleButton) duplex.findViewById(R.id.duplex_enable_switch)).performClick();
		assertEquals(View.VISIBLE, sides.getVisibility());
		assertEquals(0, sides.getCheckedItemPosition());
		shadowOf(sides).performItemClick(1);
		// The top-left button finishes the duplex screen. Its result code goes back to settings
		// through receiveResult, as the host would deliver it.
		duplex.findViewById(R.id.topLeftImageButton).performClick();
		shadowOf(settings).receiveResult(duplexIntent, shadowOf(duplex).getResultCode(), null);
		assertEquals("Portrait, Top to Bottom", ((Map<?, ?>) rows.getItemAtPosition(5)).get("ItemText"));

		// Each pick is saved to the scanSetting preferences. A key that was never written would
		// read as -1 and fail the match.
		SharedPreferences kept = RuntimeEnvironment.getApplication().getSharedPreferences("scanSetting", 0);
		assertEquals("PaperSource=3 ColorMode=2 Resolution=300 ScanPaperSize=3 ImageFormat=2 TwoSidedScan=2",
				String.format("PaperSource=%d ColorMode=%d Resolution=%d ScanPaperSize=%d ImageFormat=%d TwoSidedScan=%d",
						kept.getInt("PaperSource", -1), kept.getInt("ColorMode", -1), kept.getInt("Resolution", -1),
						kept.getInt("ScanPaperSize", -1), kept.getInt("ImageFormat", -1), kept.getInt("TwoSidedScan", -1)));

		// Leaving settings returns to the Scan tab, where the feeder source turns preview off.
		settings.findViewById(R.id.topLeftImageButton).performClick();
		View scanButton = scan.findViewById(R.id.scanButton);
		waitFor("preview off", 30000, () -> !scan.findViewById(R.id.previewButton).isEnabled()); // preview only for the flatbed
		scanButton.performClick();
		waitFor("scan", 30000, scanButton::isEnabled);
		File album = new File(Environment.getExternalStorageDirectory(), "DCIM/" + scan.getString(R.string.SCAN_ALBUM_NAME));
		// One sheet gives two files, front and then back, each with the TIFF extension of the
		// picked format.
		BufferedImage front = ImageIO.read(new File(album, "scan001.tiff")), back = ImageIO.read(new File(album, "scan002.tiff"));
		assertEquals(1748, front.getWidth()); // A5 at 300 dpi: 148 x 210 mm
		// 210 mm / 25.4 * 300 = 2480.3, rounded to 2480. The width works out as 148 mm / 25.4 *
		// 300 = 1748.0.
		assertEquals(2480, front.getHeight());
		assertEquals(0xf00000, front.getRGB(400, 500) & 0xf0f0f0); // colour, mark top-left
		assertEquals(0x0000f0, back.getRGB(1748 - 400, 2480 - 500) & 0xf0f0f0); // back turned: top to bottom
		// The scan consumed the only queued sheet.
		assertTrue(ShadowScanInterface.feeder.isEmpty());
		// The progress dialog is searched for among all shown dialogs, because a later alert may
		// now be the latest one.
		ProgressDialog progress = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog) progress = (ProgressDialog) d;
		}
		// StartApp.text gathers the dialog's visible text. The pattern accepts any percentage and
		// one or two pages finished.
		assertTrue(StartApp.text(progress.getWindow().getDecorView()).matches("(?s).*Scanned: \\d+%\nPages finished: [12].*"));
	}

	/** No printer: both buttons warn. A failure code gets its own alert: paper empty, connect failed. */
	@Test
	public void noPrinterAndFailureCodesShowTheirAlerts() throws Exception {
		// Started without saving a printer address, so the Scan tab has no device.
		tabHost = (TabHost) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.tabHost);
		tabHost.setCurrentTab(1);
		// Both buttons start disabled, yet each click is still expected to show the null-device
		// alert.
		for (int button : new int[] { R.id.previewButton, R.id.scanButton }) {
			View b = tabHost.getCurrentView().findViewById(button);
			assertFalse(b.isEnabled());
			b.performClick();
			alert(b.getContext().getString(R.string.ALERT_NULL_DEVICE));
		}

		ScanActivity scan = scanTab();
		View scanButton = scan.findViewById(R.id.scanButton);
		// The source is set straight on the settings singleton. setUp queued no sheet, so the
		// feeder has nothing to scan.
		ScanSettingLocalDataModel.sharedInstance(scan).setPaperSource(PaperSource.ADF); // the feeder is empty
		scanButton.performClick();
		alert(scan.getString(R.string.ALERT_SCAN_ADF_PAPER_EMPTY));
		// Waits for the scan button to come back before the next click.
		waitFor("scan", 30000, scanButton::isEnabled);

		printer.stop(); // nothing answers at the printer's address any more
		scanButton.performClick();
		// alert() waits up to 30 s, which covers the connection attempt failing before the alert
		// shows.
		alert(scan.getString(R.string.ALERT_SCAN_CONNECT_FAILED));
	}

	/** While a scan runs the tab bar and search are locked; Cancel stops it, writes nothing, unlocks. */
	@Test
	public void cancelStopsTheScanAndUnlocksTheTabBar() throws Exception {
		// Five seconds per page keeps the scan running long enough to see the locked state and
		// cancel it.
		ShadowScanInterface.millisPerPage = 5000;
		ScanActivity scan = scanTab();
		View scanButton = scan.findViewById(R.id.scanButton), search = scan.findViewById(R.id.searchImageButton);
		scanButton.performClick();
		// The lock shows up after the click rather than at once, so the test polls for a showing
		// ProgressDialog and a disabled tab widget together.
		waitFor("progress and locked tab bar", 30000, () -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing() && !tabHost.getTabWidget().isEnabled());
		assertFalse(search.isEnabled());
		// The locked tab bar is drawn at half alpha and returns to 1 once the scan ends.
		assertEquals(0.5f, tabHost.getTabWidget().getAlpha(), 0f);

		// The progress dialog's negative button is the Cancel that stops the scan.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor("cancelled", 30000, () -> scanButton.isEnabled() && tabHost.getTabWidget().isEnabled());
		assertTrue(search.isEnabled());
		assertEquals(1f, tabHost.getTabWidget().getAlpha(), 0f);
		// The latest dialog is still the progress one, so no completion or error alert followed
		// the cancel.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); // no completion alert
		File album = new File(Environment.getExternalStorageDirectory(), "DCIM/" + scan.getString(R.string.SCAN_ALBUM_NAME));
		// album.list() would return null if the folder were missing, so the folder exists here and
		// holds no file.
		assertEquals(0, album.list().length);
	}

	/** Pages take scanNNN after the kept number (999 wraps to 001), a taken name gets _1, the format's extension. */
	@Test
	public void pagesTakeTheNextFreeNumberedName() throws Exception {
		// Two sheets with one side each, so the scan writes two files.
		ShadowScanInterface.feeder.add(new File[] { page("one.png", Color.RED) });
		ShadowScanInterface.feeder.add(new File[] { page("two.png", Color.BLUE) });
		ScanActivity scan = scanTab();
		ScanSettingLocalDataModel settings = ScanSettingLocalDataModel.sharedInstance(scan);
		settings.setPaperSource(PaperSource.ADF);
		settings.setImageFormat(ImageFormat.PDF);
		// With FileNum at 999 the two pages use numbers 999 and 001. Since 999 is taken, that page
		// becomes scan999_1.pdf, and FileNum is left at 2, the number after the last one used.
		scan.getSharedPreferences("scanSetting", 0).edit().putInt("FileNum", 999).commit();
		File album = new File(Environment.getExternalStorageDirectory(), "DCIM/" + scan.getString(R.string.SCAN_ALBUM_NAME));
		// mkdirs returns false when the folder already exists, so this also proves the album
		// starts new. The empty scan999.pdf claims that name before the scan.
		assertTrue(album.mkdirs() && new File(album, "scan999.pdf").createNewFile());

		View scanButton = scan.findViewById(R.id.scanButton);
		scanButton.performClick();
		waitFor("scan", 30000, scanButton::isEnabled);
		List<String> names = new ArrayList<>(List.of(album.list()));
		names.sort(null);
		assertEquals(List.of("scan001.pdf", "scan999.pdf", "scan999_1.pdf"), names);
		// Length 0 shows the existing file was not overwritten.
		assertEquals(0, new File(album, "scan999.pdf").length());
		assertEquals(2, settings.getFileNum());
	}

	/** Starts the app with the printer saved and its status read (PrinterTab.tabs), opens the Scan tab, waits for Scan. */
	private ScanActivity scanTab() throws Exception {
		// Tab 1 is the Scan tab. Its scan button enables once the app has the printer, which ends
		// the wait.
		tabHost = PrinterTab.tabs(printer);
		tabHost.setCurrentTab(1);
		View scanButton = tabHost.getCurrentView().findViewById(R.id.scanButton);
		waitFor("scan", 30000, scanButton::isEnabled);
		// The button's context is the ScanActivity hosted inside the tab.
		return (ScanActivity) scanButton.getContext();
	}

	/** Opens a settings row's list, picks the item shown as choice, hands the pick back; gives the items offered. */
	private static List<String> pick(ScanSettingActivity settings, int row, String choice) {
		ListView rows = (ListView) settings.findViewById(R.id.listView);
		// Clicking a row starts a ListActivity for result, which the test builds from the recorded
		// intent.
		shadowOf(rows).performItemClick(row);
		Intent open = shadowOf(settings).getNextStartedActivityForResult().intent;
		ListActivity list = Robolectric.buildActivity(ListActivity.class, open).setup().get();
		ListView items = (ListView) list.findViewById(R.id.listView);
		List<String> offered = new ArrayList<>();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			offered.add((String) ((Map<?, ?>) items.getItemAtPosition(i)).get("ItemTitle"));
		}
		shadowOf(items).performItemClick(offered.indexOf(choice));
		assertTrue(list.isFinishing());
		// The list finishes with the picked position as its result code, and receiveResult hands
		// that code back to settings.
		shadowOf(settings).receiveResult(open, shadowOf(list).getResultCode(), null);
		// The row's ItemText now shows the chosen title.
		assertEquals(choice, ((Map<?, ?>) rows.getItemAtPosition(row)).get("ItemText"));
		return offered;
	}

	/** A white page image, A4-shaped, with the given colour over its top-left quarter. */
	private File page(String name, Color mark) throws IOException {
		// 210 x 297 pixels keeps A4's proportions at one pixel per millimetre. The mark is 105 x
		// 148, half of each side rounded down.
		BufferedImage image = new BufferedImage(210, 297, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 210, 297);
		g.setColor(mark);
		g.fillRect(0, 0, 105, 148);
		g.dispose();
		// TemporaryFolder.newFile throws on a name already used, so each name must be unique
		// within a test.
		File file = tmp.newFile(name);
		ImageIO.write(image, "png", file);
		return file;
	}

	/** Waits for the alert with this message to show. */
	private static void alert(String message) throws InterruptedException {
		waitFor(message, 30000, () -> {
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			// String.valueOf turns a null message into "null", so the equals check fails instead
			// of throwing and the wait goes on.
			return alert != null && alert.isShowing() && message.equals(String.valueOf(shadowOf(alert).getMessage()));
		});
	}

	/**
	 * Throws ClassCastException if the view is not a TextView.
	 */
	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
