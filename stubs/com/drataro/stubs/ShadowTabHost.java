package com.drataro.stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stand-in for the host's tab support: Robolectric's own TabHost shadow keeps tabs in a list of its
 * own and never fills the TabWidget or starts a tab's activity. This one puts no method in the way,
 * so the real TabHost and TabSpec run, with ShadowLocalActivityManager behind them.
 */
@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class ShadowTabSpec {
	}
}
