/*
 * Drives the tray settings screen, opened from the status screen, against a PrinterStandIn. The
 * first test checks the tray values the screen shows, makes one pick in each of the four pickers
 * and checks the set commands the printer receives and the reread after Apply. The second test
 * does the same for the size lists of a DOM model. The pick helper opens a picker, captures the
 * ListActivity started for a result, chooses a row or presses Back, and passes the picker's result
 * code back through receiveResult. The printer field is shared with the @After method, so the
 * printer is stopped even when an assertion fails.
 */
package com.drataro.MobileSDC;

import static com.drataro.MobileSDC.PrinterTab.items;
import static com.drataro.MobileSDC.PrinterTab.next;
import static com.drataro.MobileSDC.PrinterTab.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.drataro.stubs.PrinterStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TraySetActivityTest {

	/**
	 * Set by each test and stopped in stopPrinter; it stays null if a test fails before
	 * PrinterTab.printer returns.
	 */
	private PrinterStandIn printer;

	@After
	public void stopPrinter() {
		// The null check covers a test that failed before any printer was made.
		if (printer != null) printer.stop();
	}

	/** Job 7: the trays as the stand-in holds them, a pick per picker sent (Back sends nothing), Apply reads again. */
	@Test
	public void traySettingsShowPickAndApply() throws Exception {
		// These key=value pairs give the printer's starting tray state, which the screen must read
		// back and show as the four labels checked below.
		printer = PrinterTab.printer("tray1Size=A4", "tray1Type=PLAIN", "bypassSize=LETTER", "bypassType=RECYCLED");
		StatusActivity status = PrinterTab.open(printer);
		status.findViewById(R.id.traySettingTextView).performClick();
		TraySetActivity tray = next(status, TraySetActivity.class);
		PrinterTab.run(1500); // the trays read again as the screen starts
		assertEquals(tray.getString(R.string.PRINTER_SETTING_ITEM_A4), text(tray, R.id.tray1PaperSizeTextView));
		assertEquals(tray.getString(R.string.PRINTER_SETTING_ITEM_PLAIN), text(tray, R.id.tray1PaperTypeTextView));
		assertEquals(tray.getString(R.string.PRINTER_SETTING_ITEM_LETTER), text(tray, R.id.trayBPPaperSizeTextView));
		assertEquals(tray.getString(R.string.PRINTER_SETTING_ITEM_RECYCLED), text(tray, R.id.trayBPPaperTypeTextView));

		List<String> tray1Sizes = pick(tray, R.id.tray1PaperSizeImageButton, tray.getString(R.string.PRINTER_SETTING_ITEM_A5));
		// A null title presses Back, so the tray 1 type picker sends no command; that is why three
		// commands are expected below, not four.
		List<String> tray1Types = pick(tray, R.id.tray1PaperTypeImageButton, null);
		List<String> bypassSizes = pick(tray, R.id.trayBPPaperSizeImageButton, tray.getString(R.string.PRINTER_SETTING_ITEM_B5));
		List<String> bypassTypes = pick(tray, R.id.trayBPPaperTypeImageButton, tray.getString(R.string.PRINTER_SETTING_ITEM_ENVELOP));
		// Exact list lengths pin each tray's choices: adding or dropping an item in any of the
		// four lists fails here, and COM10 is offered only for the bypass tray.
		assertEquals(15, tray1Sizes.size());
		assertFalse(tray1Sizes.contains(tray.getString(R.string.PRINTER_SETTING_ITEM_COM10)));
		assertEquals(12, tray1Types.size());
		assertEquals(20, bypassSizes.size());
		assertTrue(bypassSizes.contains(tray.getString(R.string.PRINTER_SETTING_ITEM_COM10)));
		assertEquals(13, bypassTypes.size());
		// The test waits for the count instead of asserting at once, and only then compares the
		// exact command list.
		waitFor("set commands", () -> printer.setCommands.size() == 3);
		// The command text is not the label: the bypass size goes out as INTRAYMSIZE, and the
		// ENVELOP item is sent as ENVELOPE.
		assertEquals(List.of("INTRAY1SIZE A5", "INTRAYMSIZE B5", "MEDIATYPEBP ENVELOPE"), printer.setCommands);
		assertEquals(tray.getString(R.string.PRINTER_SETTING_ITEM_ENVELOP), text(tray, R.id.trayBPPaperTypeTextView));

		// Changed at the printer and not on the screen, so the labels after Apply show a value
		// that was read again rather than the screen's own picks.
		printer.tray1Type = 2; // changed at the printer: recycled
		tray.findViewById(R.id.topRightImageButton).performClick();
		// Apply disables its button while it reads; the button being enabled again is the signal
		// that the read finished, and waitFor relies on it.
		assertFalse(tray.findViewById(R.id.topRightImageButton).isEnabled());
		waitFor("apply", () -> tray.findViewById(R.id.topRightImageButton).isEnabled());
		assertEquals(tray.getString(R.string.PRINTER_SETTING_ITEM_A5), text(tray, R.id.tray1PaperSizeTextView));
		assertEquals(tray.getString(R.string.PRINTER_SETTING_ITEM_RECYCLED), text(tray, R.id.tray1PaperTypeTextView));
		assertEquals(tray.getString(R.string.PRINTER_SETTING_ITEM_B5), text(tray, R.id.trayBPPaperSizeTextView));
		assertEquals(tray.getString(R.string.PRINTER_SETTING_ITEM_ENVELOP), text(tray, R.id.trayBPPaperTypeTextView));
	}

	/** A DOM model's size lists hold the DOM sizes, and a picked row maps back to its own size text. */
	@Test
	public void domModelListsAndMapsDomSizes() throws Exception {
		printer = PrinterTab.printer("model=SP 2200SFL");
		StatusActivity status = PrinterTab.open(printer);
		// The model string must put the app into DOM mode before the tray screen opens, so that
		// the screen builds the DOM lists.
		assertTrue(MainActivity.isDOMMode);
		status.findViewById(R.id.traySettingTextView).performClick();
		TraySetActivity tray = next(status, TraySetActivity.class);

		List<String> tray1Sizes = pick(tray, R.id.tray1PaperSizeImageButton, tray.getString(R.string.PRINTER_SETTING_ITEM_POSTCARD));
		List<String> bypassSizes = pick(tray, R.id.trayBPPaperSizeImageButton, tray.getString(R.string.PRINTER_SETTING_ITEM_JPN_ENV3));
		assertFalse(tray1Sizes.contains(tray.getString(R.string.PRINTER_SETTING_ITEM_MEXICAN_OFICIO)));
		assertFalse(tray1Sizes.contains(tray.getString(R.string.PRINTER_SETTING_ITEM_JPN_ENV3)));
		assertFalse(bypassSizes.contains(tray.getString(R.string.PRINTER_SETTING_ITEM_COM10)));
		waitFor("set commands", () -> printer.setCommands.size() == 2);
		// DOM sizes map to their own command texts, for example the POSTCARD row is sent as
		// POSTCARDS.
		assertEquals(List.of("INTRAY1SIZE POSTCARDS", "INTRAYMSIZE JPNENV3"), printer.setCommands);
		assertEquals(tray.getString(R.string.PRINTER_SETTING_ITEM_POSTCARD), text(tray, R.id.tray1PaperSizeTextView));
	}

	/** Opens a picker, picks the row with that title (null: Back), hands the result back; gives the list. */
	static List<String> pick(TraySetActivity tray, int picker, String title) {
		tray.findViewById(picker).performClick();
		// A one-element array lets next hand back the captured request, so receiveResult can
		// answer that same intent with its request code.
		IntentForResult[] request = new IntentForResult[1];
		ListActivity list = next(tray, ListActivity.class, request);
		ListView view = list.findViewById(R.id.listView);
		List<String> items = items(view);
		if (title == null) {
			list.findViewById(R.id.topLeftImageButton).performClick();
		} else {
			// The title is the failure message, so a missing row is named in the report.
			assertTrue(title, items.contains(title));
			// Position and id are both the row index; indexOf takes the first match, so titles are
			// assumed to be unique in the list.
			view.performItemClick(null, items.indexOf(title), items.indexOf(title));
		}
		// In both branches the picker must finish itself before its result is handed back.
		assertTrue(list.isFinishing());
		// No data intent is passed: the tray screen gets only the original request and the
		// picker's result code.
		shadowOf(tray).receiveResult(request[0].intent, shadowOf(list).getResultCode(), null);
		return items;
	}

	static String text(android.app.Activity a, int id) {
		// Throws ClassCastException if the id is not a TextView.
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
