/*
 * Robolectric tests of how the app starts: MainActivity's tab host with its three tabs, the search
 * screen it opens when no printer is saved, the control thread it leaves running, the Printer
 * tab's lifecycle and its polling thread, and the About screen's version text and portal button.
 * Each test drives activities through Robolectric's lifecycle calls and reads back what they
 * started through shadows.
 */
package com.drataro.MobileSDC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/** Job 1: three tabs, each showing its activity; with no saved printer the search opens. */
	@Test
	public void startShowsTabsAndOpensSearch() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The started search intent is read only after this call.
		StartApp.idle(200);
		TabHost tabHost = (TabHost) main.findViewById(R.id.tabHost);
		String[] labels = { "Printer", "Scan", "About" };
		int[] views = { R.id.printerNameTextView, R.id.scanButton, R.id.versionTextView };
		assertEquals(3, tabHost.getTabWidget().getTabCount());
		// Each tab is made current so its content becomes getCurrentView(); labels and views are
		// matched by index, so both arrays must keep the tabs' order.
		for (int i = 0; i < 3; i++) {
			tabHost.setCurrentTab(i);
			assertEquals(labels[i], ((TextView) tabHost.getTabWidget().getChildTabViewAt(i)
					.findViewById(R.id.tabWidgetTextView)).getText().toString());
			assertNotNull(tabHost.getCurrentView().findViewById(views[i]));
		}
		// getNextStartedActivity takes the oldest intent started on the application; the default 0
		// in getIntExtra tells a missing extra apart from the expected 1.
		Intent search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PrinterListActivity.class.getName(), search.getComponent().getClassName());
		assertEquals(1, search.getIntExtra("ExtraIndex", 0));
		assertNotNull(MainActivity.controlThread);
		assertTrue(MainActivity.controlThread.isAlive());
	}

	/** The Printer tab is paused and resumed with the host; destroying the host ends its status poll. */
	@Test
	public void tabFollowsTheHostAndDestroyEndsThePoll() throws Exception {
		// The threads alive before the host starts, so the poll's thread can be picked out below
		// as a new one.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class).setup();
		TabHost tabHost = (TabHost) host.get().findViewById(R.id.tabHost);
		// The Printer tab's activity is reached as the context of a view inside the current tab's
		// content.
		Activity printerTab = (Activity) tabHost.getCurrentView().findViewById(R.id.printerNameTextView).getContext();
		assertTrue(printerTab.isResumed());
		host.pause();
		assertFalse(printerTab.isResumed());
		host.resume();
		assertTrue(printerTab.isResumed());

		// java.util.Timer names its threads "Timer-" plus a number; get() throws if no new one
		// started, which fails the test.
		Thread poll = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().startsWith("Timer-") && !before.contains(t)).findFirst().get();
		host.pause().stop().destroy();
		// join waits at most five seconds, so a poll that goes on fails the next assertion instead
		// of hanging the test.
		poll.join(5000);
		assertFalse(poll.isAlive());
	}

	/** Job 15: app name with version, privacy policy address, the portal button. */
	@Test
	public void aboutShowsVersionAndOpensPortal() {
		Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		String version = ((TextView) about.findViewById(R.id.versionTextView)).getText().toString();
		// The version line is the app name from resources followed by " v1.0.0".
		assertEquals(about.getString(R.string.LABEL_ABOUT_APP_NAME) + " v1.0.0", version);
		assertTrue(((TextView) about.findViewById(R.id.privacyPolicy)).getText().toString()
				.endsWith(about.getString(R.string.PRIVACY_POLICY_URL)));
		about.findViewById(R.id.netRicohButton).performClick();
		// The portal intent is started by the activity itself, so it is read from the activity's
		// shadow.
		Intent portal = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, portal.getAction());
		assertEquals(Uri.parse("http://www.printer-portal.example"), portal.getData());
	}
}
