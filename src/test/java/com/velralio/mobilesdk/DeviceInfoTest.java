package com.velralio.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.drataro.stubs.PrinterStandIn;
import com.velralio.mobilesdk.ConnectionInfo.ConnectionType;
import com.velralio.mobilesdk.ExtendedInfo.PDLType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

	/** The printer stand-in's address in the test namespace. */
	static final String PRINTER = "10.77.0.1";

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

	/** Job 21: the probe gives the serial as id, the model and the PDLs; no device, no info; bad values throw. */
	@Test
	public void createProbesDevice() throws Exception {
		List<ConnectionInfo> local = Collections.singletonList(
				ConnectionInfo.create(ConnectionType.LOCAL_NETWORK, NetworkInfo.create(PRINTER)));
		DeviceInfo info = (DeviceInfo) create(local);
		assertEquals(printer.serial, info.getID());
		assertEquals(printer.model, info.getExtendedInfo().getModelName());
		assertEquals(Arrays.asList(PDLType.PDF, PDLType.PCL6), info.getExtendedInfo().getSupportedPDLTypeList());
		assertThrows(IllegalArgumentException.class, () -> NetworkInfo.create(PRINTER + ":9100"));
		assertThrows(IllegalArgumentException.class,
				() -> DeviceInfo.create(DeviceInfo.DeviceType.MFP, new ArrayList<ConnectionInfo>(), null));

		// The printer stops mid-test, so the same create must now report DEVICE_NOT_FOUND. The
		// @After stop then runs a second time, so a second stop has to be harmless.
		printer.stop();
		assertEquals(DeviceInfo.DeviceInfoCreateErrorCode.DEVICE_NOT_FOUND, create(local));
	}

	/** PDL names map to types (RPCS only as a whole name); each walk stops at the first object past its subtree,
	 * or at the end of the MIB inside it. */
	@Test
	public void snmpMapsPdlNamesAndEndsWalks() throws Exception {
		// The result's order does not follow the input's. WinStyler gives DDST, RPCS Raster gives
		// RPCSR, PCLXL gives PCL6 and Adobe PDF gives PDF.
		printer.pdls = "WinStyler,RPCS Raster,PCLXL,RPCS,Adobe PDF";
		assertEquals(Arrays.asList(PDLType.PDF, PDLType.RPCS, PDLType.PCL6, PDLType.RPCSR, PDLType.DDST),
				SnmpUtil.getPdlList(PRINTER));
		// RPCS Raster alone must not also yield RPCS, so names are not matched by a shared prefix
		// or substring.
		printer.pdls = "RPCS Raster";
		assertEquals(Collections.singletonList(PDLType.RPCSR), SnmpUtil.getPdlList(PRINTER));
		// past the PDL table comes the serial: it is not read as a PDL name
		printer.pdls = "";
		// The serial is chosen to look like PDL names; the empty list shows the walk did not read
		// past the table.
		printer.serial = "XL-PDF";
		assertTrue(SnmpUtil.getPdlList(PRINTER).isEmpty());

		printer.pdls = "PCL 6,Adobe PDF";
		// The MIB now ends inside the PDL subtree. The walk runs on a thread of its own, so a walk
		// that never ends fails after 10 s instead of hanging the test.
		printer.mibEnd = "1.3.6.1.2.1.43.15.1.1.5.1.2";
		assertEquals(Arrays.asList(PDLType.PDF, PDLType.PCL6), walk(() -> SnmpUtil.getPdlList(PRINTER)));
		printer.mibEnd = "1.3.6.1.4.1.367.3.2.1.2.1.4.0";
		assertEquals(printer.serial, walk(() -> SnmpUtil.getMFPSerialNumber(PRINTER)));
	}

	/** The walk's result, from a thread of its own (at most 10 s). */
	private static Object walk(Supplier<Object> walk) throws InterruptedException {
		// A thread-safe list, since the walk thread writes it while the main thread polls it.
		final List<Object> result = new CopyOnWriteArrayList<>();
		Thread thread = new Thread(() -> result.add(walk.get()));
		// A daemon thread, so a walk that never returns does not keep the JVM from exiting.
		thread.setDaemon(true);
		thread.start();
		return await(result);
	}

	/** DeviceInfo.create from the main looper; gives the DeviceInfo or the error code it reports. */
	static Object create(List<ConnectionInfo> connections) throws InterruptedException {
		final List<Object> result = new ArrayList<>();
		assertTrue(DeviceInfo.create(DeviceInfo.DeviceType.MFP, connections, new DeviceInfo.DeviceInfoCreateHandler() {
			@Override
			public void complete(DeviceInfo deviceInfo) {
				result.add(deviceInfo);
			}

			@Override
			public void error(DeviceInfo.DeviceInfoCreateErrorCode errorCode) {
				result.add(errorCode);
			}
		}));
		return await(result);
	}

	/** Runs the main looper until the first result arrives (at most 10 s). */
	static Object await(List<Object> result) throws InterruptedException {
		BLEJobsTest.run(10000, () -> !result.isEmpty());
		// Requiring exactly one result also fails the test when nothing arrived within 10 s.
		assertEquals(1, result.size());
		return result.get(0);
	}
}
