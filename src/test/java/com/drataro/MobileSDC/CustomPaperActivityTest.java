package com.drataro.MobileSDC;

import static com.drataro.MobileSDC.PrinterTab.items;
import static com.drataro.MobileSDC.PrinterTab.next;
import static com.drataro.MobileSDC.PrinterTab.waitFor;
import static com.drataro.MobileSDC.TraySetActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.drataro.stubs.PrinterStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CustomPaperActivityTest {

	private PrinterStandIn printer;
	/**
	 * Captured when the test object is built, so a test that switches the locale to Germany cannot
	 * leak it into later tests.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void stopPrinter() {
		if (printer != null) printer.stop();
		Locale.setDefault(locale);
	}

	/** Job 8: Custom sends the tray's CUSTOM size, the screen shows the stored size per unit, Apply sends it. */
	@Test
	public void customSizeShownSwitchedAndApplied() throws Exception {
		printer = PrinterTab.printer("tray1CustomUnit=1", "tray1WidthMM=182000", "tray1LengthMM=257000",
				"tray1WidthInch=717", "tray1LengthInch=1012");
		StatusActivity status = PrinterTab.open(printer);
		status.findViewById(R.id.traySettingTextView).performClick();
		TraySetActivity tray = next(status, TraySetActivity.class);
		PrinterTab.run(1500);
		TraySetActivityTest.pick(tray, R.id.tray1PaperSizeImageButton, tray.getString(R.string.PRINTER_SETTING_ITEM_CUSTOM));
		CustomPaperActivity custom = next(tray, CustomPaperActivity.class);
		waitFor("CUSTOM sent", () -> printer.tray1Size == 255);
		assertTrue(printer.setCommands.contains("INTRAY1SIZE CUSTOM"));
		waitFor("custom size", () -> text(custom, R.id.widthEditText).equals("182"));
		assertEquals("257", text(custom, R.id.heightEditText));
		assertEquals(List.of("mm", "inch"), items(custom.findViewById(R.id.listView)));

		// Position 1 of the unit list is inch and 0 is mm, matching the items asserted above.
		unit(custom, 1);
		assertEquals("7.17", text(custom, R.id.widthEditText));
		assertEquals("10.12", text(custom, R.id.heightEditText));
		unit(custom, 0);
		assertEquals("182", text(custom, R.id.widthEditText));
		// Leaves inch selected, so the following apply is read in inches.
		unit(custom, 1);

		apply(custom, "5.5", "8.5");
		assertTrue(custom.isFinishing());
		// Waits on the last value written, because the commands go out after the activity has
		// already started finishing.
		waitFor("custom size sent", () -> printer.tray1LengthInch == 850);
		int n = printer.setCommands.size();
		assertEquals(List.of("TRAY1CUSTOMSIZEUNIT INCH", "TRAY1CUSTOMWIDTHINCH 5.50", "TRAY1CUSTOMLENGTHINCH 8.50"),
				printer.setCommands.subList(n - 3, n));
		assertEquals(2, printer.tray1CustomUnit);
		assertEquals(550, printer.tray1WidthInch);
		assertEquals(850, printer.tray1LengthInch);
	}

	/** Out of the tray's limits (an empty field is 0): set to the nearest limit with its toast, nothing sent. */
	@Test
	public void limitsClampWithToastAndSendNothing() throws Exception {
		printer = PrinterTab.printer("bypassCustomUnit=1");
		PrinterTab.open(printer);
		CustomPaperActivity bypass = Robolectric.buildActivity(CustomPaperActivity.class,
				new Intent().putExtra("ExtraTray", ListActivity.TRAY_ID_MP)).setup().get();
		waitFor("custom size", () -> text(bypass, R.id.widthEditText).equals("210"));

		// Width 50 is below the bypass minimum of 90, so the width is clamped first and the height
		// is not checked until the width passes.
		apply(bypass, "50", "400");
		assertClamped(bypass, R.id.widthEditText, "90", R.string.ALERT_INPUT_SMALLER);
		assertEquals("400", text(bypass, R.id.heightEditText)); // checked once the width is in range
		apply(bypass, "90", "400");
		assertClamped(bypass, R.id.heightEditText, "356", R.string.ALERT_INPUT_LARGER);
		// An empty width counts as 0, so it is clamped up to the minimum.
		apply(bypass, "", "356");
		assertClamped(bypass, R.id.widthEditText, "90", R.string.ALERT_INPUT_SMALLER);
		apply(bypass, "216", "");
		assertClamped(bypass, R.id.heightEditText, "140", R.string.ALERT_INPUT_SMALLER);

		Locale.setDefault(Locale.GERMANY); // inches keep their point where the locale writes a comma
		CustomPaperActivity tray1 = Robolectric.buildActivity(CustomPaperActivity.class,
				new Intent().putExtra("ExtraTray", ListActivity.TRAY_ID_TRAY1)).setup().get();
		// Tray 1 in inches has its own limits, as the clamps below show: 3.94 to 8.50 wide and at
		// most 14.02 long.
		unit(tray1, 1);
		apply(tray1, "3", "15");
		assertClamped(tray1, R.id.widthEditText, "3.94", R.string.ALERT_INPUT_SMALLER);
		apply(tray1, "9", "15");
		assertClamped(tray1, R.id.widthEditText, "8.50", R.string.ALERT_INPUT_LARGER);
		apply(tray1, "8.5", "15");
		assertClamped(tray1, R.id.heightEditText, "14.02", R.string.ALERT_INPUT_LARGER);

		// 90 and 356 are exactly the bypass limits, so nothing is clamped and the commands go out.
		// Millimetres are sent in tenths (900) and stored in thousandths (90000).
		apply(bypass, "90", "356");
		assertTrue(bypass.isFinishing());
		waitFor("custom size sent", () -> printer.setCommands.size() == 3);
		assertEquals(List.of("BPTRAYCUSTOMSIZEUNIT MM", "BPTRAYCUSTOMWIDTHMM 900", "BPTRAYCUSTOMLENGTHMM 3560"),
				printer.setCommands);
		assertEquals(90000, printer.bypassWidthMM);
		assertEquals(356000, printer.bypassLengthMM);
	}

	/**
	 * Checks that the field now holds the limit, that the limit's toast is the latest one, and
	 * that the activity stayed open.
	 */
	private static void assertClamped(CustomPaperActivity custom, int field, String limit, int toast) {
		assertEquals(limit, text(custom, field));
		assertEquals(custom.getString(toast), ShadowToast.getTextOfLatestToast());
		assertFalse(custom.isFinishing());
	}

	/**
	 * A null view is enough here: the click reaches the list's item listener with the position
	 * used as both position and id.
	 */
	private static void unit(CustomPaperActivity custom, int position) {
		((ListView) custom.findViewById(R.id.listView)).performItemClick(null, position, position);
	}

	/**
	 * Fills both fields before pressing the button, so Apply reads them together.
	 */
	private static void apply(CustomPaperActivity custom, String width, String height) {
		((EditText) custom.findViewById(R.id.widthEditText)).setText(width);
		((EditText) custom.findViewById(R.id.heightEditText)).setText(height);
		custom.findViewById(R.id.topRightImageButton).performClick();
	}
}
