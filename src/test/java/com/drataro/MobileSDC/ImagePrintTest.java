/*
 * Runs ImagePrint.printImage against a PrinterStandIn at PrinterTab's address and joins the bytes
 * of every connection in arrival order. It then decodes them with ShadowImagePrint to check the
 * job's settings, its end marker and a single all-white page.
 */
package com.drataro.MobileSDC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drataro.stubs.PrinterStandIn;
import com.drataro.stubs.ShadowImagePrint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the white page is drawn through Canvas
public class ImagePrintTest {

	/** Job 16: one job of three connections (header, a 100x100 white page, the end). */
	@Test
	public void printImageSendsOneWhitePageJob() throws Exception {
		PrinterStandIn printer = new PrinterStandIn();
		printer.start();
		try {
			MainActivity.currentPrinter.IP = PrinterTab.PRINTER_IP;
			new ImagePrint().printImage();
			// Waits for at least three connections, so that an extra one fails the exact count
			// below instead of being missed.
			PrinterTab.waitFor("image job", () -> printer.jobs.size() >= 3);
			assertEquals(3, printer.jobs.size());
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			// The parts are joined because the header, the page and the end arrive over separate
			// connections.
			for (byte[] part : printer.jobs) {
				all.writeBytes(part);
			}
			ShadowImagePrint.Job job = ShadowImagePrint.decode(all.toByteArray());
			assertEquals("PMXRASTER", job.settings.get("LANGUAGE"));
			assertEquals("1", job.settings.get("COPIES"));
			assertTrue(job.ended);
			assertEquals(1, job.pages.size());
			int[][] page = job.pages.get(0);
			assertEquals(100, page.length);
			for (int[] row : page) {
				assertEquals(100, row.length);
				for (int pixel : row) {
					// 0xFFFFFF is white as plain RGB, with no alpha.
					assertEquals(0xFFFFFF, pixel);
				}
			}
		} finally {
			printer.stop();
		}
	}
}
