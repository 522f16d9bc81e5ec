/*
 * Only prints what the app shows and asserts nothing, so a run reports the screen instead of
 * failing on it. The looper is driven by idle with real sleeps between passes, giving the
 * PrinterStandIn's answers time to arrive: one second after launch and seven for the printer list.
 * text and collect are shared helpers, and ScanActivityTest reads a progress dialog's text through
 * them.
 */
package com.drataro.MobileSDC;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.drataro.stubs.PrinterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the host. Starts the printer stand-in, launches MainActivity, lets its looper
 * run, and prints what the screen shows: the tab labels, the current tab's visible text and the
 * activity that the first start opens, built from its intent as the host would.
 * Run: bash .ci/netns-mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		PrinterStandIn printer = new PrinterStandIn();
		printer.start();
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			idle(1000);
			TabHost tabHost = (TabHost) main.findViewById(R.id.tabHost);
			for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
				System.out.println("Tab " + i + ": " + text(tabHost.getTabWidget().getChildTabViewAt(i)));
			}
			System.out.println("Current tab: " + text(tabHost.getCurrentView()));
			// The application records each started activity. A null here means the first start
			// opened nothing, and the printer-list part is skipped.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				System.out.println("Opened: " + next.getComponent().getShortClassName() + ", ExtraIndex "
						+ next.getIntExtra("ExtraIndex", 0));
				// Built as PrinterListActivity from the recorded intent, as the host would start
				// it.
				Activity opened = Robolectric.buildActivity(PrinterListActivity.class, next).setup().get();
				idle(7000);
				ListView list = (ListView) opened.findViewById(R.id.listView);
				System.out.println("Printers found: " + (list.getAdapter() == null ? 0 : list.getAdapter().getCount())
						+ " " + text(list));
			}
		} finally {
			printer.stop();
		}
	}

	static void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One last idle runs whatever came due during the final sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString().trim();
	}

	private static void collect(View view, StringBuilder out) {
		// Hidden or gone views add nothing, and neither do their children, so only visible text is
		// printed.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Each non-empty text is bracketed and followed by a space, and text() trims the
			// trailing one.
			out.append('[').append(((TextView) view).getText()).append("] ");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
