package com.drataro.MobileSDC;

import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/** Job 1: three tabs, each showing its activity; with no saved printer the search opens. */
	@Test
	public void startShowsTabsAndOpensSearch() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		StartApp.idle(200);
		TabHost tabHost = (TabHost) main.findViewById(R.id.tabHost);
		String[] labels = { "Printer", "Scan", "About" };
		int[] views = { R.id.printerNameTextView, R.id.scanButton, R.id.versionTextView };
		assertEquals(3, tabHost.getTabWidget().getTabCount());
		for (int i = 0; i < 3; i++) {
			tabHost.setCurrentTab(i);
			assertEquals(labels[i], ((TextView) tabHost.getTabWidget().getChildTabViewAt(i)
					.findViewById(R.id.tabWidgetTextView)).getText().toString());
			assertNotNull(tabHost.getCurrentView().findViewById(views[i]));
		}
		Intent search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PrinterListActivity.class.getName(), search.getComponent().getClassName());
		assertEquals(1, search.getIntExtra("ExtraIndex", 0));
		assertNotNull(MainActivity.controlThread);
		assertTrue(MainActivity.controlThread.isAlive());
	}

	/** Job 15: app name with version, privacy policy address, the portal button. */
	@Test
	public void aboutShowsVersionAndOpensPortal() {
		Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		String version = ((TextView) about.findViewById(R.id.versionTextView)).getText().toString();
		assertEquals(about.getString(R.string.LABEL_ABOUT_APP_NAME) + " v1.0.0", version);
		assertTrue(((TextView) about.findViewById(R.id.privacyPolicy)).getText().toString()
				.endsWith(about.getString(R.string.PRIVACY_POLICY_URL)));
		about.findViewById(R.id.netRicohButton).performClick();
		Intent portal = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, portal.getAction());
		assertEquals(Uri.parse("http://www.printer-portal.example"), portal.getData());
	}
}
