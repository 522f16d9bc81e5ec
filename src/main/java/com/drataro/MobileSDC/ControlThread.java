/*
 * Runs a background looper thread that does the printer network work for the app's screens.
 * Screens post request codes through the static sendMsg or sendMsgDelayed into controlHandler, and
 * handleMessage runs each request in turn on this thread. It calls Network, ReverseData and
 * SetCommand and reads or writes shared static fields on MainActivity. It then reports back by
 * posting Status messages to whichever activity handlers are registered in this object's fields.
 * controlHandler exists only after run has started and passed Looper.prepare, so the thread must
 * be started before any message is sent.
 */
package com.drataro.MobileSDC;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class ControlThread extends Thread{
	
	/**
	 * Static so any screen can post to the thread without holding a ControlThread reference; it is
	 * assigned inside run, on this thread.
	 */
	public static Handler controlHandler;
	
	// connect to MainActivity
	public Handler MainActivityHandle = null;
	// connect to StatusActivity
	public Handler statusActivityHandle = null;
	/**
	 * Each activity handler field is null until its screen assigns one; sendMsgToActivity drops
	 * messages addressed to a null handler, so reporting to an unregistered screen does nothing.
	 */
	public Handler printActivityHandle = null;
	// connect to ScanActivity
	public Handler scanActivityHandle = null;
	// connect to TraySetActivity
	public Handler traySetActivityHandle = null;
	// connect to PrinterListActivity
	public Handler printerListActivityHandle = null;
	// connect to PrintImageActivity
	public Handler printImageActivityHandle = null;
	// connect to ScanSettingActivity
	public Handler scanSettingActivityHandle = null;
	// connect to FWUpdateActivity
	public Handler fwUpdateActivityHandle = null;
	// connect to inputQRinfoActivity
	public Handler inputQRinfoActivityHandle = null;
	// connect to CustomPaper
	public Handler customPaperActivityHandle = null;
	
	@Override
	public void run() {
		
		// Looper.prepare must come before the Handler is created, because the Handler binds to
		// this thread's looper and so every request below runs here rather than on the sender's
		// thread.
		Looper.prepare();
		controlHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Boolean getStatusSuccess = false;
				
				switch ( msg.what ) {
					// read printer status and report it to the status and scan screens
					case MainActivity.OPN_GETSTATUS: do {
						// strID stays 0 when the status read fails, so the status screen receives
						// 0 in that case.
						int strID = 0;
						
						// Resets the shared counter on every status request, whatever the outcome.
						MainActivity.getStatusCnt = 0;
						if ( Network.getStatus(MainActivity.currentPrinter.IP, commandID.PrinterNormalUse, ReverseData.tagREVERSENORMAL) ) {
							
							// After a successful read, clears inputIpAddress, maps status and
							// sub-status to a string ID, and refreshes firmware info into
							// tagFWInfo.
							MainActivity.inputIpAddress = 0;
							strID = ReverseData.getPrinterStatusID( ReverseData.getPrinterStatus(), ReverseData.getPrinterSubStatus() );
							Network.getFWInfo(MainActivity.currentPrinter.IP, "CUDP", ReverseData.tagFWInfo);
						}else{
							// On failure, reset_tagREVERSENORMAL is called in place of parsing the
							// reply.
							ReverseData.reset_tagREVERSENORMAL();
						}
						
						sendMsgToActivity(statusActivityHandle, MainActivity.SHOW_STATUS, strID);
						
						sendMsgToActivity(statusActivityHandle, MainActivity.SHOW_PRINTERNAME, R.string.IDS_STSREADY);
						
						sendMsgToActivity(scanActivityHandle, MainActivity.SHOW_PRINTERNAME, R.string.IDS_STSREADY);
					} while(false); break;
						
					// Forwarded unchanged to the three screens that show the printer name;
					// unregistered ones are skipped.
					case MainActivity.SHOW_PRINTERNAME:
						sendMsgToActivity(statusActivityHandle, MainActivity.SHOW_PRINTERNAME, R.string.IDS_STSREADY);
						sendMsgToActivity(scanSettingActivityHandle, MainActivity.SHOW_PRINTERNAME, R.string.IDS_STSREADY);
						sendMsgToActivity(scanActivityHandle, MainActivity.SHOW_PRINTERNAME, R.string.IDS_STSREADY);
						break;
						
					case MainActivity.SHOW_TRAYINFO:
						sendMsgToActivity(traySetActivityHandle, MainActivity.SHOW_CUSTOMTRAYINFO, R.string.IDS_STSREADY);
						break;
						
					case MainActivity.SHOW_FWCHECKINFO:
						sendMsgToActivity(fwUpdateActivityHandle, MainActivity.SHOW_FWCHECKINFO, R.string.IDS_STSREADY);
						break;
						
					case MainActivity.SHOW_FWUPDATESTART:
						sendMsgToActivity(statusActivityHandle, MainActivity.SHOW_FWUPDATESTART, R.string.IDS_STSREADY);
						break;
						
					case MainActivity.OPN_GETPAPERINPUT:	do {
						// Normal status is refreshed first; if it fails, only that buffer is reset
						// and the input query still runs.
						if ( Network.getStatus(MainActivity.currentPrinter.IP, commandID.PrinterNormalUse, ReverseData.tagREVERSENORMAL) == false ) {
							ReverseData.reset_tagREVERSENORMAL();
						}
						
						if ( Network.getStatus(MainActivity.currentPrinter.IP, commandID.PrinterInput, ReverseData.tagPRINTERINPUT) ) {
							// The width is only logged; both tray screens below are notified
							// whether or not either query succeeded.
							int MPTrayWidth = ReverseData.getMPTrayWidthMM();
							Log.d("ControlThread Morgan", "OPN_GETPAPERINPUT" + "Width" + MPTrayWidth);
						}else{
							ReverseData.reset_tagPRINTERINPUT();
						}
						sendMsgToActivity(traySetActivityHandle, MainActivity.SHOW_TRAYINFO, R.string.IDS_STSREADY);
						sendMsgToActivity(customPaperActivityHandle, MainActivity.SHOW_CUSTOMTRAYINFO, R.string.IDS_STSREADY);
					} while(false); break;
						
					// search printers
					case MainActivity.OPN_SEARCHPRINTER: do {
						Log.d("test", "OPN_SEARCHPRINTER");
						// Replaces the shared printer list with the search result before the list
						// screen is told to refresh.
						MainActivity.arrPrinter = Network.searchPrinters("NETA");
						
						sendMsgToActivity(printerListActivityHandle, MainActivity.SHOW_PRINTERLIST, R.string.IDS_STSREADY);
					} while(false); break;
					
					// set information to printer
					case MainActivity.OPN_SETPAPERINPUT: do {
						// msg.obj is the varargs array built by sendMsg; these cases read indexes
						// 0 and 1, so the sender must pass at least two strings.
						String[] setStr = (String[]) msg.obj;
						byte[] setCmd = SetCommand.makeCommand(setStr[0], setStr[1]);
						
						// The send result is ignored here, unlike OPN_SETTESTPAGE, which reports
						// success or failure to the status screen.
						Network.sendCommand(MainActivity.currentPrinter.IP, setCmd);
					} while(false); break;
					
					case MainActivity.OPN_SETTESTPAGE: do {
						String[] setStr = (String[]) msg.obj;
						byte[] setCmd = SetCommand.makeCommand(setStr[0], setStr[1]);
						
						if ( Network.sendCommand(MainActivity.currentPrinter.IP, setCmd) ) {
							sendMsgToActivity(statusActivityHandle, MainActivity.SHOW_SETTESTPAGE_SUCCESS, R.string.IDS_STSREADY);
						}else{
							
							sendMsgToActivity(statusActivityHandle, MainActivity.SHOW_SETTESTPAGE_FAIL, R.string.IDS_STSREADY);
						}
					} while(false); break;
						
					// get firmware information
					case MainActivity.OPN_GETFWINFO: do {
						Network.getFWInfo(MainActivity.currentPrinter.IP, "CUDP", ReverseData.tagFWInfo);
					} while(false); break;
						
					// send the firmware job only when the printer is idle
					case MainActivity.OPN_SETFWUPDATE: do {
						// Firmware info is read first; if that read fails, the update screen gets
						// OPN_FWUPDATEERROR without the idle check.
						if ( Network.getFWInfo(MainActivity.currentPrinter.IP, "CUDP", ReverseData.tagFWInfo) ) {
							// The job is sent only when the printer reports "idle" (any case);
							// every other outcome sends OPN_FWUPDATEERROR to the update screen.
							if ( MainActivity.currentPrinter.VSTATUS.compareToIgnoreCase("idle") == 0) {
								sendMsgToActivity(fwUpdateActivityHandle, MainActivity.OPN_FWUPDATEWAITING, R.string.IDS_STSREADY);
								// The waiting notice is posted before sendFWJob, and the main
								// screen is told to switch to the status tab only after sendFWJob
								// returns.
								Network.sendFWJob(MainActivity.currentPrinter.IP, MainActivity.FWData);
								sendMsgToActivity(MainActivityHandle, MainActivity.SHOW_SETSTATUSTAB, R.string.IDS_STSREADY);
							} else {
								sendMsgToActivity(fwUpdateActivityHandle, MainActivity.OPN_FWUPDATEERROR, R.string.IDS_STSREADY);
							}
						} else {
							sendMsgToActivity(fwUpdateActivityHandle, MainActivity.OPN_FWUPDATEERROR, R.string.IDS_STSREADY);
						}
					}while(false); break;

					// send header, size line, QR image data and tail as one print job
					case MainActivity.OPN_SETQRPRINT: do {
						// All four parts must be non-null; onClickPrintQR fills them before
						// posting this request. Example: a 100-byte header, 40-byte size line,
						// 107648-byte image and 20-byte tail give 107808 bytes.
						int totalsize = MainActivity.QRDataH.length + MainActivity.QRDataS.length + MainActivity.QRData.length + MainActivity.QRDataT.length;
						
						byte[] QR = new byte[totalsize];

						// Parts are copied back to back in header, size line, image, tail order,
						// each starting where the previous one ended.
						System.arraycopy(MainActivity.QRDataH, 0, QR, 0, MainActivity.QRDataH.length);
						System.arraycopy(MainActivity.QRDataS, 0, QR, MainActivity.QRDataH.length, MainActivity.QRDataS.length);
						System.arraycopy(MainActivity.QRData, 0, QR, MainActivity.QRDataH.length+MainActivity.QRDataS.length, MainActivity.QRData.length);
						System.arraycopy(MainActivity.QRDataT, 0, QR, MainActivity.QRDataH.length+MainActivity.QRDataS.length+MainActivity.QRData.length, MainActivity.QRDataT.length);
						Network.sendJob(MainActivity.currentPrinter.IP, QR);
					} while(false); break;

					case MainActivity.OPN_FWUPDATESTART: do {
						sendMsgToActivity(fwUpdateActivityHandle, MainActivity.OPN_FWUPDATESTART, R.string.IDS_STSREADY);
					} while(false); break;
					
					// read the printer's SSID and pass it to the QR info screen
					case MainActivity.OPN_GETDIRECT_SSID: do {
						// Does nothing unless the QR info screen has registered a handler, so no
						// queries are sent when no screen can show the SSID.
						if ( inputQRinfoActivityHandle != null) {
							byte[] statusBuf = new byte[64];
							byte[] ssid = new byte[32];
							
							if ( Network.getStatus(MainActivity.currentPrinter.IP, commandID.PrinterNet40, statusBuf) ) {
								// The second query is made only when byte 11 of the first 64-byte
								// reply equals 0x02; otherwise nothing is sent back.
								if ( statusBuf[11] == (byte) 0x02 ) {
									
									printHexString("data1",statusBuf);
									byte[] statusBuf1 = new byte[64];
									if ( Network.getStatus(MainActivity.currentPrinter.IP, commandID.PrinterNet44, statusBuf1) ) {
										
										printHexString("data2",statusBuf1);
										
										printHexString("data ssid",ssid);
										
										// Copies bytes 13 through 44 of the second 64-byte reply
										// into ssid, which stays within both buffers.
										for (int offset = 0 ; offset < 32; offset++ ) {
											ssid[offset] = statusBuf1[(13+offset)];
										}
										
										// All 32 bytes are converted with the platform default
										// charset, so any unused trailing bytes also become
										// characters in the string.
										String tmp = new String(ssid);
										
										Log.d("SSID", "get ssid = " + tmp);
										
										// Sent directly rather than through sendMsgToActivity
										// because the payload is the SSID string, not a Status.
										Message controlMsg =inputQRinfoActivityHandle.obtainMessage();
										controlMsg.obj = tmp;
										controlMsg.what = MainActivity.SHOW_DIRECT_SSID;
										inputQRinfoActivityHandle.sendMessage(controlMsg);
									}
								}
								
							
							}						
						} 
					} while(false); break;
					
					// send to scan activity
					case MainActivity.UPDATE_SCAN_SETTING:
						sendMsgToActivity(scanActivityHandle, MainActivity.UPDATE_SCAN_SETTING, R.string.IDS_STSREADY);
						break;
					// send to main activity
					case MainActivity.OPEN_START_SCAN:
						sendMsgToActivity(MainActivityHandle, MainActivity.OPEN_START_SCAN, R.string.IDS_STSREADY);
						break;
						
					case MainActivity.OPEN_FINISH_SCAN:
						sendMsgToActivity(MainActivityHandle, MainActivity.OPEN_FINISH_SCAN, R.string.IDS_STSREADY);
						break;
					
				}
			}        	
        };
		
		Looper.loop();
	}
	
	/**
	 * Writes each byte to standard output as two uppercase hex digits and a space, e.g. {0x0A,
	 * 0xFF} prints "0A FF "; the & 0xFF keeps negative bytes from turning into eight-digit hex.
	 */
	public static void printHexString( String Title, byte[] b) {
		   System.out.print(Title);
		   for (int i = 0; i < b.length; i++) {
		     String hex = Integer.toHexString(b[i] & 0xFF);
		     if (hex.length() == 1) {
		       hex = '0' + hex;
		     }
		     System.out.print(hex.toUpperCase() + " ");
		   }
		   System.out.println("");
	 }
	
	/**
	 * The varargs array becomes msg.obj; a request sent with no strings, such as OPN_SETQRPRINT,
	 * carries an empty array. Calling this before run has assigned controlHandler throws.
	 */
	public static void sendMsg(int msg, String... str) {
		Message controlMsg = controlHandler.obtainMessage();
		controlMsg.obj = str;
		controlMsg.what = msg;
		controlHandler.sendMessage(controlMsg);
	}
	
	public static void sendMsgDelayed(int msg, String... str) {
		Message controlMsg = controlHandler.obtainMessage();
		controlMsg.obj = str;
		controlMsg.what = msg;
		// Same as sendMsg, but the message is delivered after 1000 ms.
		controlHandler.sendMessageDelayed(controlMsg, 1000);
	}
	
	/**
	 * Wraps the string resource ID in a new Status as msg.obj; a null handler means the target
	 * screen is not registered, and the message is dropped.
	 */
	public static void sendMsgToActivity(Handler hld, int msg, int str) {
	
		if (hld != null) {
			Message toMain = hld.obtainMessage();
			Status status = new Status();
			status.status = str;
			toMain.obj = status;
			toMain.what = msg;
			hld.sendMessage(toMain);
		}
	}
}
