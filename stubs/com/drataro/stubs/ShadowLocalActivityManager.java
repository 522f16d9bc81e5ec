package com.drataro.stubs;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the part of the host that Robolectric can't run: LocalActivityManager, which
 * MainActivity's TabHost uses to embed each tab's activity. Each tab's activity is created once
 * through Robolectric's ActivityController and its window handed back; the tab shown before is
 * paused, as the real manager does, and the tab shown is paused and resumed with the host.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {

	private final Map<String, ActivityController<? extends Activity>> activities = new HashMap<>();
	private ActivityController<? extends Activity> resumed;
	private boolean hostPaused;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> controller = activities.get(id);
		if (resumed != null && resumed != controller) {
			resumed.pause();
		}
		if (controller == null) {
			controller = Robolectric.buildActivity(activityClass(intent), intent).create().start().postCreate(null).resume();
			activities.put(id, controller);
		} else {
			// This stub keeps an id's activity and calls newIntent; the real manager recreates it
			// for a different intent unless single-top or clear-top.
			controller.newIntent(intent);
			if (resumed != controller) {
				controller.resume();
			}
		}
		resumed = controller;
		return controller.get().getWindow();
	}

	@Implementation
	protected void dispatchResume() {
		if (hostPaused && resumed != null) {
			resumed.resume();
		}
		hostPaused = false;
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		if (!hostPaused && resumed != null) {
			resumed.pause();
		}
		hostPaused = true;
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> controller = activities.get(id);
		return controller == null ? null : controller.get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
