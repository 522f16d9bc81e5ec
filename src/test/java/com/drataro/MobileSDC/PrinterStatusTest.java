/*
 * Checks the Printer tab's status display and the lookups behind it against a PrinterStandIn that
 * is started before each test and stopped after it. The poll test opens the tab through
 * PrinterTab.open, changes the PrinterStandIn's public fields, then runs the main looper until the
 * next poll shows the change. The other two tests call ReverseData.getPrinterStatusID and
 * Network.getFWInfo directly and read the static fields those calls leave on MainActivity. Those
 * statics are shared, so the poll test resets ReverseData first and the firmware test installs a
 * fresh Printer before reading anything.
 */
package com.drataro.MobileSDC;

import static com.drataro.MobileSDC.PrinterTab.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.drataro.stubs.PrinterStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrinterStatusTest {

	/**
	 * A new instance is made in startPrinter for each test, so a field changed by one test does
	 * not carry into the next.
	 */
	private PrinterStandIn printer;

	@Before
	public void startPrinter() throws Exception {
		printer = new PrinterStandIn();
		printer.start();
	}

	@After
	public void stopPrinter() {
		// JUnit runs this even when the test fails, so the printer is stopped after every test.
		printer.stop();
	}

	/** Job 6: the poll shows status, colour, pictures and toner; a change on the printer shows at the next poll. */
	@Test
	public void pollShowsPrinterStatus() throws Exception {
		// Called before the tab opens, so the first poll starts from the state this call sets
		// rather than from one left by an earlier test.
		ReverseData.reset_tagREVERSENORMAL();
		StatusActivity tab = PrinterTab.open(printer);
		TextView status = (TextView) tab.findViewById(R.id.statusTextView);
		TextView detail = (TextView) tab.findViewById(R.id.subStatusTextView);
		TextView toner = (TextView) tab.findViewById(R.id.kTonerTextView);
		ImageView picture = (ImageView) tab.findViewById(R.id.statusImageView);
		// The first poll can take seconds. waitFor keeps the main looper running so the poll's
		// posted results reach the views, and it fails after 7 s.
		waitFor("Ready", 7000, () -> "Ready".equals(status.getText().toString()));
		// Opaque green in ARGB for Ready. The PrinterStandIn's defaults give Ready, black toner at
		// 80% and no overlay marks.
		assertEquals(0xFF009900, status.getCurrentTextColor());
		assertEquals("Black 80%", toner.getText().toString());
		assertEquals(0xFF000000, toner.getCurrentTextColor());
		// The picture is a LayerDrawable of three layers: the model's base image and two overlay
		// marks, both R.drawable.none in the ready state.
		assertArrayEquals(new int[] { R.drawable.mf2_base, R.drawable.none, R.drawable.none }, layers(picture));
		status.performClick();
		// In the ready state a click on the status line leaves the detail row collapsed at height
		// 0.
		assertEquals(0, detail.getLayoutParams().height);

		// Nothing is pushed to the app, so these field changes appear only when it polls again.
		printer.toner = 20;
		printer.status = 0x21;
		waitFor("Cover Open", 7000, () -> "Cover Open".equals(status.getText().toString()));
		// Red for the error state. The toner line turned red with it at 20%, where it was black at
		// 80%.
		assertEquals(0xFFFF0000, status.getCurrentTextColor());
		assertEquals("Close the front and rear covers.", detail.getText().toString());
		assertEquals("Black 20%", toner.getText().toString());
		assertEquals(0xFFFF0000, toner.getCurrentTextColor());
		// In the cover-open state both overlay layers are filled over the base image.
		assertArrayEquals(new int[] { R.drawable.mf2_base, R.drawable.mf2_point_3, R.drawable.mf2_point_4 },
				layers(picture));
		status.performClick();
		// The detail row toggles on each click: the first click expands it to a positive height
		// and the second collapses it to 0.
		assertTrue(detail.getLayoutParams().height > 0);
		status.performClick();
		assertEquals(0, detail.getLayoutParams().height);

		// With refillMode 1 the toner line drops its percentage and shows Black *** instead.
		printer.refillMode = 1;
		waitFor("Black ***", 7000, () -> "Black ***".equals(toner.getText().toString()));
	}

	/** The status table: a hit gives its string and overlay marks; a miss falls back to row 0's string and keeps the marks. */
	@Test
	public void statusTableLookup() {
		// Each call returns a string id and also sets MainActivity.statusImage1 and statusImage2,
		// which the following asserts read.
		assertEquals(R.string.IDS_STSREADY, ReverseData.getPrinterStatusID((byte) 0x01, (byte) 0x00));
		assertEquals(ReverseData.noneImage, MainActivity.statusImage1);
		// The pair (0x22, 0x05) sets one mark: statusImage1 takes point4 and statusImage2 stays
		// none.
		assertEquals(R.string.IDS_STSOUTERJAM, ReverseData.getPrinterStatusID((byte) 0x22, (byte) 0x05));
		assertEquals(ReverseData.point4Image, MainActivity.statusImage1);
		assertEquals(ReverseData.noneImage, MainActivity.statusImage2);
		assertEquals(R.string.IDS_STSCOVEROPEN, ReverseData.getPrinterStatusID((byte) 0x21, (byte) 0x00));
		// The first byte 0x21 gives different strings for second bytes 0x00 and 0x07, so the
		// lookup keys on both bytes.
		assertEquals(R.string.IDS_STSPOWEROFF, ReverseData.getPrinterStatusID((byte) 0x21, (byte) 0x07));
		assertEquals(ReverseData.point3Image, MainActivity.statusImage1);
		assertEquals(ReverseData.point4Image, MainActivity.statusImage2);
		// The pair (0xFF, 0x00) matches no row. It reads the same as (0x21, 0x07) because row 0's
		// string is IDS_STSPOWEROFF.
		assertEquals(R.string.IDS_STSPOWEROFF, ReverseData.getPrinterStatusID((byte) 0xFF, (byte) 0x00));
	}

	/** getFWInfo: firmware, state and model from the reply, the picture family per model, unknown models cleared. */
	@Test
	public void fwInfoSetsModelFamily() {
		// A fresh Printer, so fields set by an earlier test do not decide the asserts below.
		MainActivity.currentPrinter = new Printer();
		String ip = PrinterTab.PRINTER_IP;
		// The lower-case "sp 320sn" still maps to its family, and the model is stored exactly as
		// the reply sent it.
		String[] models = { "SP 320DN", "sp 320sn", "SP 2200SFL" };
		int[] bases = { R.drawable.p2_base, R.drawable.mf2a_base, R.drawable.mf2_base };
		int[] marks = { R.drawable.p2_point_3, R.drawable.mf2a_point_3, R.drawable.mf2_point_3 };
		// The same index pairs a model, its base image and its point3 mark. Each reply must return
		// true and set all three.
		for (int i = 0; i < models.length; i++) {
			printer.model = models[i];
			assertTrue(Network.getFWInfo(ip, "CUDP", ReverseData.tagFWInfo));
			assertEquals(models[i], MainActivity.getCurrentPrinterModel());
			assertEquals(bases[i], MainActivity.baseImage);
			assertEquals(marks[i], MainActivity.point3Image);
		}
		// Read after the loop, so these hold what the last successful reply set: DOM mode on,
		// firmware V1.05 and state idle.
		assertTrue(MainActivity.isDOMMode);
		assertEquals("V1.05", MainActivity.currentPrinter.VERSION);
		assertEquals("idle", MainActivity.currentPrinter.VSTATUS);

		// A model with no family makes getFWInfo return false. It also clears the model, the IP
		// and the state, and turns DOM mode off.
		printer.model = "SP 999";
		assertFalse(Network.getFWInfo(ip, "CUDP", ReverseData.tagFWInfo));
		assertFalse(MainActivity.isDOMMode);
		assertEquals("", MainActivity.getCurrentPrinterModel());
		assertEquals("", MainActivity.getCurrentPrinterIP());
		assertEquals("", MainActivity.currentPrinter.VSTATUS);
		// After an unknown model the base picture falls back to the mf2 family.
		assertEquals(R.drawable.mf2_base, MainActivity.baseImage);
	}

	/** The resource ids of the status picture's layers. */
	private static int[] layers(ImageView picture) {
		// Each layer is expected to be a BitmapDrawable, and a layer of any other type throws
		// ClassCastException. Robolectric's shadow bitmap records the resource id the bitmap was
		// decoded from, which lets the test compare layers by id.
		LayerDrawable layers = (LayerDrawable) picture.getDrawable();
		int[] ids = new int[layers.getNumberOfLayers()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = shadowOf(((BitmapDrawable) layers.getDrawable(i)).getBitmap()).getCreatedFromResId();
		}
		return ids;
	}
}
