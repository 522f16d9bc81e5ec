package com.drataro.MobileSDC;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.drataro.stubs.PrinterStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/** Plays the host up to the Printer tab, with the printer stand-in saved as the current printer. */
final class PrinterTab {

	/** The printer stand-in's address in the test's network namespace. */
	static final String PRINTER_IP = "10.77.0.1";

	/** Starts the printer stand-in with settings given as "key=value". */
	static PrinterStandIn printer(String... settings) throws Exception {
		Properties p = new Properties();
		for (String s : settings) {
			// Splits at the first '=', so a value may hold '='. A setting with no '=' throws,
			// because indexOf gives -1.
			p.setProperty(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
		}
		PrinterStandIn printer = new PrinterStandIn(p);
		printer.start();
		return printer;
	}

	/** Saves the stand-in's address as the last printer, starts MainActivity, waits for the first status; its tabs. */
	static TabHost tabs(PrinterStandIn printer) throws Exception {
		// Must be written before MainActivity is built, so the app finds this printer as the last
		// one saved.
		try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("ipaddress.ini", Context.MODE_PRIVATE)) {
			out.write((PRINTER_IP + "\n").getBytes(StandardCharsets.US_ASCII));
		}
		TabHost tabs = (TabHost) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.tabHost);
		TextView name = tabs.getCurrentView().findViewById(R.id.printerNameTextView);
		// The name field shows the model only once the first status reply has come in.
		waitFor("status poll", () -> printer.model.contentEquals(name.getText()));
		return tabs;
	}

	/** The Printer tab, as tabs(printer) leaves it. */
	static StatusActivity open(PrinterStandIn printer) throws Exception {
		// A tab's content view carries the StatusActivity hosting it as its context.
		return (StatusActivity) tabs(printer).getCurrentView().findViewById(R.id.printerNameTextView).getContext();
	}

	/** The next activity that the app started of that class, built as the host would; its request with it. */
	static <T extends Activity> T next(Activity from, Class<T> cls, IntentForResult[] request) {
		IntentForResult started;
		do {
			// Starts of other classes are skipped. Once the queue runs empty, the assertion fails.
			started = shadowOf(from).getNextStartedActivityForResult();
			assertTrue(cls.getSimpleName() + " not started", started != null);
		} while (!started.intent.getComponent().getClassName().equals(cls.getName()));
		// request is an out-parameter: its slot 0 gets the start. Pass null to ignore it.
		if (request != null) {
			request[0] = started;
		}
		return Robolectric.buildActivity(cls, started.intent).setup().get();
	}

	static <T extends Activity> T next(Activity from, Class<T> cls) {
		return next(from, cls, null);
	}

	/** The titles a ListView shows. */
	static List<String> items(ListView list) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			items.add(String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get("ItemTitle")));
		}
		return items;
	}

	/** Runs the main looper, its clock moving with real time, until done (at most 10 s). */
	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		waitFor(what, 10000, done);
	}

	/** Runs the main looper, its clock moving with real time, until done (at most millis). */
	static void waitFor(String what, long millis, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean()) {
			// The condition is tested before the deadline, so a condition already true returns
			// even when time is up.
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
			// Sleeping in real time lets background threads work. Idling the looper by the same 50
			// ms brings delayed messages due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Runs the main looper for that long, its clock moving with real time (delayed messages come due). */
	static void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// This goes through the 10 s waitFor, so a run of 10 s or more fails as "timed out: run".
		waitFor("run", () -> System.currentTimeMillis() >= end);
	}

	private PrinterTab() {
	}
}
