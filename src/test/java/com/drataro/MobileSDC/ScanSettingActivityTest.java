/*
 * Checks that the fourth paper size offered depends on the chosen paper source, and that picking
 * it reaches both the settings singleton and the size row. The singleton is cleared through
 * reflection. MainActivity.controlThread is swapped for a new ControlThread and put back in
 * finally, so the shared static is restored even when an assert fails.
 */
package com.drataro.MobileSDC;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.drataro.scan.ScanSettingLocalDataModel;
import com.drataro.scan.ScanSettingLocalDataModel.PaperSource;
import com.drataro.scan.ScanSettingLocalDataModel.ScanPaperSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScanSettingActivityTest {

	/** The size list's fourth item is A6 for the flatbed and Legal for the feeder; the pick maps back to it. */
	@Test
	public void sizeListOffersA6OnlyOnTheFlatbedAndMapsThePickBack() throws Exception {
		Field instance = ScanSettingLocalDataModel.class.getDeclaredField("mScanSettingLocalDataModel");
		instance.setAccessible(true);
		instance.set(null, null);
		ControlThread held = MainActivity.controlThread;
		MainActivity.controlThread = new ControlThread(); // takes the handler the settings model registers
		MainActivity.currentPrinter.MODEL = "SP 325SFNw";
		try {
			ScanSettingLocalDataModel model = ScanSettingLocalDataModel.sharedInstance(RuntimeEnvironment.getApplication());
			for (PaperSource source : new PaperSource[] { PaperSource.FLATBED, PaperSource.ADF }) {
				model.setPaperSource(source);
				ScanSettingActivity settings = Robolectric.buildActivity(ScanSettingActivity.class).setup().get();
				ListView rows = (ListView) settings.findViewById(R.id.listView);
				// Row 3 is the size row. Its list reaches the ListActivity as ExtraCnt items, and
				// ExtraStr3 holds the fourth because indexes start at 0.
				shadowOf(rows).performItemClick(3);
				Intent list = shadowOf(settings).getNextStartedActivityForResult().intent;
				String fourth = settings.getString((source == PaperSource.FLATBED ? ScanPaperSize.A6 : ScanPaperSize.Legal).getStringRes());
				assertEquals(4, list.getIntExtra("ExtraCnt", 0));
				assertEquals(fourth, list.getStringExtra("ExtraStr3"));
				// The result code carries the picked position, here 3, which maps back to A6 or
				// Legal depending on the current source.
				shadowOf(settings).receiveResult(list, 3, null);
				assertEquals(fourth, settings.getString(model.getScanPaperSize().getStringRes()));
				assertEquals(fourth, ((Map<?, ?>) rows.getItemAtPosition(3)).get("ItemText"));
			}
		} finally {
			MainActivity.controlThread = held;
		}
	}
}
