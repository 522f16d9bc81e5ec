/*
 * Tests finding a printer by network search and by typed address, the parsing of search replies,
 * and the ipaddress.ini file that keeps the current printer's address. A PrinterStandIn is started
 * before each test and stopped after it, answering at PrinterTab's address, while NOBODY_IP gets
 * no answer. The activity tests build MainActivity, take the PrinterListActivity intent it starts,
 * and read results through MainActivity's static current printer. Searches and lookups finish
 * after the click returns, so the tests poll with waitFor, allowing up to 12 seconds for a search.
 */
package com.drataro.MobileSDC;

import static com.drataro.MobileSDC.PrinterTab.PRINTER_IP;
import static com.drataro.MobileSDC.PrinterTab.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.drataro.stubs.PrinterStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.util.Scanner;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class PrinterSearchTest {

	/** An address on the namespace's subnet where nothing answers. */
	static final String NOBODY_IP = "10.77.0.2";

	private final Application app = RuntimeEnvironment.getApplication();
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

	/** Job 2: search lists the printer, sync searches again, picking it shows and saves it, a new start reloads it. */
	@Test
	public void searchPickShowsAndSavesPrinter() throws Exception {
		// With no saved address, MainActivity opens the search screen, whose intent is taken next.
		app.deleteFile("ipaddress.ini");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent search = shadowOf(app).getNextStartedActivity();
		PrinterListActivity list = Robolectric.buildActivity(PrinterListActivity.class, search).setup().get();
		ListView listView = (ListView) list.findViewById(R.id.listView);
		// The list has no adapter until the search has finished.
		waitFor("search", 12000, () -> listView.getAdapter() != null);
		// Each row shows the model and then the address, each in square brackets.
		assertEquals("[SP 325SFNw] [" + PRINTER_IP + "]", StartApp.text(listView.getAdapter().getView(0, null, listView)));

		list.findViewById(R.id.topRightImageButton).performClick();
		// The sync button clears the list and stays disabled until the new search returns.
		assertNull(listView.getAdapter());
		assertFalse(list.findViewById(R.id.topRightImageButton).isEnabled());
		waitFor("search", 12000, () -> listView.getAdapter() != null);
		assertEquals(1, listView.getAdapter().getCount());
		assertTrue(list.findViewById(R.id.topRightImageButton).isEnabled());

		// Picking the row closes the list and makes that printer current on the tab.
		listView.performItemClick(null, 0, 0);
		assertTrue(list.isFinishing());
		View tab = ((TabHost) main.findViewById(R.id.tabHost)).getCurrentView();
		TextView name = (TextView) tab.findViewById(R.id.printerNameTextView);
		waitFor("picked printer", 3000, () -> "SP 325SFNw".equals(name.getText().toString()));
		assertEquals(PRINTER_IP, ((TextView) tab.findViewById(R.id.ipTextView)).getText().toString());
		try (Scanner saved = new Scanner(app.openFileInput("ipaddress.ini"))) {
			assertEquals(PRINTER_IP, saved.nextLine());
		}

		// A second start, with the file now saved, opens no search and loads the saved address.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(PRINTER_IP, MainActivity.getCurrentPrinterIP());
	}

	/** Job 3: the IP dialog; nobody there gives the alert that reopens it; the printer's address becomes current. */
	@Test
	public void addByAddress() throws Exception {
		app.deleteFile("ipaddress.ini");
		Robolectric.buildActivity(MainActivity.class).setup();
		PrinterListActivity list = Robolectric.buildActivity(PrinterListActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		list.findViewById(R.id.addListTextView).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		Button connect = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		EditText field = (EditText) dialog.findViewById(R.id.editText4);
		// Connect stays disabled while the field is empty, and the text watcher enables it as soon
		// as text appears.
		assertFalse(connect.isEnabled());
		field.setText(NOBODY_IP);
		assertTrue(connect.isEnabled());
		field.setText("");
		assertFalse(connect.isEnabled());
		field.setText(NOBODY_IP);
		connect.performClick();

		// The not-found alert replaces the IP dialog as the latest dialog.
		waitFor("alert", 12000, () -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.ALERT_NOT_FIND_PRINTER), shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper so that the alert's OK handler can reopen the IP dialog.
		StartApp.idle(0);
		AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(alert, again);
		EditText field2 = (EditText) again.findViewById(R.id.editText4);
		// The reopened dialog keeps the address typed before, with Connect already enabled.
		assertEquals(NOBODY_IP, field2.getText().toString());
		assertTrue(again.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

		field2.setText(PRINTER_IP);
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("printer added", 4000, list::isFinishing);
		assertEquals(PRINTER_IP, MainActivity.getCurrentPrinterIP());
		assertEquals("SP 325SFNw", MainActivity.getCurrentPrinterModel());
	}

	/** searchPrinters: the model is the text after "MODEL:", the address a bare dotted one. */
	@Test
	public void searchRepliesParse() {
		printer.model = "SP 377SFNwX";
		Vector<Printer> found = Network.searchPrinters("NETA");
		assertEquals(1, found.size());
		assertEquals("SP 377SFNwX", found.get(0).MODEL);
		assertEquals(PRINTER_IP, found.get(0).IP);
	}

	/** ipaddress.ini: the first token is read back, an empty file opens no search, an empty address is not saved. */
	@Test
	public void savedAddress() throws Exception {
		// Static state is set directly because MainActivity is not built here, and StatusActivity
		// reads it.
		MainActivity.controlThread = new ControlThread();
		MainActivity.currentPrinter = new Printer();
		MainActivity.currentPrinter.IP = "";
		MainActivity.currentPrinter.MODEL = "";
		write("");
		// An empty file leaves the address empty and starts no search.
		Robolectric.buildActivity(StatusActivity.class).setup();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("", MainActivity.getCurrentPrinterIP());

		// Only the first whitespace-separated token is taken as the address, so " old" is ignored.
		write(PRINTER_IP + " old\n");
		StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
		assertEquals(PRINTER_IP, MainActivity.getCurrentPrinterIP());

		MainActivity.currentPrinter.IP = "";
		// With an empty address, message 2 shows the page title in place of a name and leaves the
		// file untouched, so it still ends in " old".
		status.mainHandler.handleMessage(Message.obtain(null, 2));
		assertEquals(status.getString(R.string.STATUS_PAGE_TITLE),
				((TextView) status.findViewById(R.id.printerNameTextView)).getText().toString());
		try (Scanner saved = new Scanner(app.openFileInput("ipaddress.ini"))) {
			assertEquals(PRINTER_IP + " old", saved.nextLine());
		}
	}

	private void write(String text) throws Exception {
		// Mode 0 is Context.MODE_PRIVATE, which replaces any earlier content of the file.
		try (FileOutputStream out = app.openFileOutput("ipaddress.ini", 0)) {
			out.write(text.getBytes());
		}
	}
}
