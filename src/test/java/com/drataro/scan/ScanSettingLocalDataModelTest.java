/*
 * Checks that ScanSettingLocalDataModel corrects a kept paper source and scan size to what the
 * current printer model and source can take. The test clears the model's static singleton by
 * reflection and installs a new ControlThread, so the model built here registers with a fresh
 * thread. It sets the current model by reading firmware info from a PrinterStandIn through
 * Network.getFWInfo before each phase. The market byte in ReverseData and the control thread are
 * static, so the finally block puts both back.
 */
package com.drataro.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drataro.MobileSDC.ControlThread;
import com.drataro.MobileSDC.MainActivity;
import com.drataro.MobileSDC.Network;
import com.drataro.MobileSDC.ReverseData;
import com.drataro.scan.ScanSettingLocalDataModel.MarketType;
import com.drataro.scan.ScanSettingLocalDataModel.PaperSource;
import com.drataro.scan.ScanSettingLocalDataModel.ScanPaperSize;
import com.drataro.scan.ScanSettingLocalDataModel.TwoSidedScan;
import com.drataro.stubs.PrinterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ScanSettingLocalDataModelTest {

	/** The printer stand-in's address in the test's network namespace. */
	private static final String PRINTER_IP = "10.77.0.1";

	/** A kept source the model lacks gives the flatbed; a kept size the source can't take gives the market's. */
	@Test
	public void sourceAndSizeFallBackToWhatTheModelAndSourceTake() throws Exception {
		Field instance = ScanSettingLocalDataModel.class.getDeclaredField("mScanSettingLocalDataModel");
		instance.setAccessible(true);
		// Clearing the static instance makes sharedInstance build a new model rather than return
		// one carrying another test's settings.
		instance.set(null, null);
		ControlThread held = MainActivity.controlThread;
		// The original thread is kept in held and restored in finally.
		MainActivity.controlThread = new ControlThread(); // takes the handler the model registers
		PrinterStandIn printer = new PrinterStandIn();
		printer.model = "SP 320SN"; // flatbed only
		printer.start();
		try {
			// The firmware read must come before the model is used, because the sources it allows
			// follow from the model read here.
			assertTrue(Network.getFWInfo(PRINTER_IP, "CUDP", ReverseData.tagFWInfo)); // the current model, as the poll reads it
			ScanSettingLocalDataModel model = ScanSettingLocalDataModel.sharedInstance(RuntimeEnvironment.getApplication());
			for (PaperSource kept : new PaperSource[] { PaperSource.UnknownPaperSource, PaperSource.ADF, PaperSource.ARDF, PaperSource.DADF }) {
				model.setPaperSource(kept);
				// Every source other than the flatbed, including the unknown one, falls back to
				// FLATBED.
				assertEquals(PaperSource.FLATBED, model.getPaperSource());
			}
			model.setScanPaperSize(ScanPaperSize.Legal);
			// Legal cannot be taken from the flatbed here, so the market's default comes back,
			// which is A4 while the market byte is 0.
			assertEquals(ScanPaperSize.A4, model.getScanPaperSize());
			// This sets only the market and leaves the kept Legal size alone; the next get then
			// returns Letter, so the fallback follows the market at the time of reading.
			ReverseData.tagREVERSENORMAL[9] = (byte) (MarketType.MarketTypeNA.ordinal() << 3);
			assertEquals(ScanPaperSize.Letter, model.getScanPaperSize());
			// A6 is accepted from the flatbed and kept as set.
			model.setScanPaperSize(ScanPaperSize.A6);
			assertEquals(ScanPaperSize.A6, model.getScanPaperSize());

			printer.model = "SP 325SFNw"; // with a reversing feeder
			// The model is read again, so ARDF becomes an allowed source.
			assertTrue(Network.getFWInfo(PRINTER_IP, "CUDP", ReverseData.tagFWInfo));
			model.setPaperSource(PaperSource.ARDF);
			assertEquals(PaperSource.ARDF, model.getPaperSource());
			// A6 was kept, but the ARDF source cannot take it, so the NA market's Letter comes
			// back.
			assertEquals(ScanPaperSize.Letter, model.getScanPaperSize());
			model.setScanPaperSize(ScanPaperSize.UnknownScanPaperSize);
			// An unknown size also falls back to the market's size.
			assertEquals(ScanPaperSize.Letter, model.getScanPaperSize());
			model.setScanPaperSize(ScanPaperSize.Legal);
			assertEquals(ScanPaperSize.Legal, model.getScanPaperSize());
			model.setTwoSidedOpt(TwoSidedScan.LandscapeTop2Top);
			assertEquals(TwoSidedScan.LandscapeTop2Top, model.getTwoSidedOpt());
			model.setPaperSource(PaperSource.ADF);
			// Moving from ARDF to ADF drops the two-sided option back to None.
			assertEquals(TwoSidedScan.None, model.getTwoSidedOpt());
		} finally {
			printer.stop();
			ReverseData.tagREVERSENORMAL[9] = 0;
			MainActivity.controlThread = held;
		}
	}
}
