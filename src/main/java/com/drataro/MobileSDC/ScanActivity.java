/*
 * Runs the scan screen for the currently selected printer: it sizes the layout, enables the
 * preview and scan buttons from printer state, and starts ScanInterface.DoScanImage on a new
 * thread for each click. The scanner reports back through the ScanListener methods, which update
 * shared fields (isScan, previewBitmap, mADFPageCounter, mScanProgress) and post every view change
 * through mHandler. The control thread sends printer-state messages to mainHandler, which
 * re-evaluates the buttons. The listener must be set and mPreviewInfo loaded before any click, and
 * previewBitmap must exist before preview rows arrive.
 */
package com.drataro.MobileSDC;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.drataro.scan.ScanInterface;
import com.drataro.scan.ScanJobInfo;
import com.drataro.scan.ScanListener;
import com.drataro.scan.ScanSettingLocalDataModel;

import java.io.File;

/**
 * Registers itself as the scanner's listener, so status, progress, preview rows and saved-file
 * paths all come back through the four callback methods at the end of this class.
 */
public class ScanActivity extends Activity implements ScanListener {
	// set up top title & help
	private TextView topTextView = null;
	private ImageButton settingImageButton = null;
	private ImageButton searchImageButton = null;
	private TextView topLineTextView = null;

	// scan setting view
	private TextView scanTextView = null;
	private PreviewImageView scanImageView = null;
	private Button previewButton = null;
	private Button scanButton = null;
	private TextView scanButtonTextView = null;

	/**
	 * The only scanner used by this screen; both buttons and the Cancel action go through it.
	 */
	private ScanInterface mScanner = new ScanInterface();
	/**
	 * Default preview job whose widthPixels and heightPixels size previewBitmap, the on-screen
	 * aspect ratio and the row width in PreviewImageCallback.
	 */
	private ScanJobInfo mPreviewInfo = null;

    /**
     * Created while the activity is being constructed, so it binds to the main looper and every
     * runnable posted from a callback runs on the UI thread.
     */
    private Handler mHandler = new Handler();
	/**
	 * Replaced on each preview click (the old one is recycled first) and filled row by row by
	 * PreviewImageCallback.
	 */
	private Bitmap previewBitmap = null;
	/**
	 * Reset to 0 when a scan thread starts and incremented on each SCAN_PAGE_COMPLETED; shown in
	 * the progress text for non-flatbed sources.
	 */
	private Integer mADFPageCounter = 0;
	/**
	 * Built on the scan click but shown only by the first progress callback; nulled on Cancel so
	 * later progress updates cannot bring it back.
	 */
	private ProgressDialog progressDlg = null;
	/**
	 * Set before each job's thread starts; callbacks use it to skip the progress and completion
	 * dialogs for previews.
	 */
	private boolean isPreviewJob = true;
	/**
	 * Written by the scan thread before DoScanImage, then read by the completion dialog and by the
	 * file rename in ScanImageCallback.
	 */
	private String mSaveImagePath = null;
	private int mScanProgress = 0;
	/**
	 * True from a button click until SCAN_JOB_COMPLETED or a negative status; while true, every
	 * scan control is disabled.
	 */
	private boolean isScan = false;
	/**
	 * Starts false, so the buttons stay disabled until a SHOW_PRINTERNAME message finds a live
	 * printer status.
	 */
	private boolean isConnected = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);

		Log.d("ScanActivity", "onCreate");

		// initial scan setting
		ScanSettingLocalDataModel.sharedInstance(getApplicationContext());
		// Must be loaded before setLayoutStyleWithDetail, which divides by its heightPixels to
		// keep the preview's aspect ratio.
		mPreviewInfo = mScanner.DefaultPreviewInfo();

		// initial layout item
		onLayoutItemInitial();
		// Runs after the views are bound by onLayoutItemInitial, because it reads and resizes
		// those view fields.
		setLayoutStyleWithDetail();
		topTextView.setText(MainActivity.currentPrinter.MODEL);

		// Set before any click handler can start a job, so the first callbacks are not lost.
		mScanner.setScanListener(this);
		mScanner.InitConfigFilesWithAssets(getAssets());

		if (previewBitmap != null) scanImageView.setImageBitmap(previewBitmap);

		previewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set on the UI thread before the worker starts, so callbacks for this job already
				// see it as a preview.
				isPreviewJob = true;
				String ip = MainActivity.getCurrentPrinterIP();
				// An empty IP means no printer is selected, so only a warning is shown and no job
				// starts.
				if (ip.length() == 0) {
					AlertDialog.Builder dlg = new AlertDialog.Builder(ScanActivity.this);
					dlg.setTitle(R.string.ALERT_WARNING);
					dlg.setMessage(R.string.ALERT_NULL_DEVICE);
					dlg.setNegativeButton(R.string.ALERT_OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dlg.show();
					return;
				}

				if (previewBitmap != null) previewBitmap.recycle();
				// Allocated at the preview's size with 4 bytes per pixel; PreviewImageCallback
				// writes into this same object, so the view only needs invalidating.
				previewBitmap = Bitmap.createBitmap(mPreviewInfo.widthPixels, mPreviewInfo.heightPixels, Bitmap.Config.ARGB_8888);

				scanImageView.setImageBitmap(previewBitmap);

				// DoScanImage runs on a new thread so the click handler returns at once; results
				// come back through the listener methods.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						String strIP = MainActivity.getCurrentPrinterIP();
						mScanner.DoScanImage(strIP, mPreviewInfo);

					}
				});
				t.start();
				// Marking the job as running disables the controls and sends OPEN_START_SCAN
				// through updateScanPreviewBtnStatus.
				isScan = true;
				updateScanPreviewBtnStatus();
			}
		});

		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isPreviewJob = false;
				String ip = MainActivity.getCurrentPrinterIP();
				if (ip.length() == 0) {
					AlertDialog.Builder dlg = new AlertDialog.Builder(ScanActivity.this);
					dlg.setTitle(R.string.ALERT_WARNING);
					dlg.setMessage(R.string.ALERT_NULL_DEVICE);
					dlg.setNegativeButton(R.string.ALERT_OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dlg.show();
					return;
				}

				// Builds the job from the stored settings on the worker thread. Scan mode, origin,
				// RGB sequence and data format are fixed values, and the rest are copied from the
				// settings.
				Thread t = new Thread(new Runnable(){
					@Override
					public void run() {
						ScanSettingLocalDataModel scanDataModel = ScanSettingLocalDataModel.sharedInstance(getApplicationContext());
						Log.d("ScanSettingTest", "paperSource=" + scanDataModel.getPaperSourceIntValue() + ", colorMode=" + scanDataModel.getColorModeIntValue() +
								", bitPerPixel=" + scanDataModel.getBitPerPixel() + ", resolution=" + scanDataModel.getResolution() + ", imageFormat=" + scanDataModel.getImageFormatIntValue() +
								", widthMM=" + scanDataModel.getWidthMM() + ", heightMM="+ scanDataModel.getHeightMM() + ", twoSidedOpt=" + scanDataModel.getTwoSidedOptIntValue());
						ScanJobInfo scanInfo = new ScanJobInfo();
						scanInfo.paperSource = scanDataModel.getPaperSourceIntValue();
						scanInfo.scanMode = 1;
						scanInfo.colorMode = scanDataModel.getColorModeIntValue();
						scanInfo.bitPerPixel = scanDataModel.getBitPerPixel();
						scanInfo.xPosition = 0;
						scanInfo.yPosition = 0;
						scanInfo.resolution = scanDataModel.getResolution();
						// Converts millimetres to pixels as mm / 25.4 inches times dpi; for
						// example, 210 x 297 mm at 300 dpi gives round(2480.3) = 2480 by
						// round(3507.9) = 3508 pixels.
						scanInfo.widthPixels = (int) Math.round(scanDataModel.getWidthMM() / 25.4 * scanInfo.resolution);
						scanInfo.heightPixels = (int) Math.round(scanDataModel.getHeightMM() / 25.4 * scanInfo.resolution);
						scanInfo.sequenceRGB = 0;
						scanInfo.dataFormat = 1;
						scanInfo.duplexOpt = scanDataModel.getTwoSidedOptIntValue();
						scanInfo.save2ImageFormat = scanDataModel.getImageFormatIntValue();
						// Output goes under the external storage root in DCIM/<album name>, and
						// the folder is created if missing before the scanner writes there.
						File saveFile = Environment.getExternalStorageDirectory();
						mSaveImagePath = saveFile.getAbsolutePath() + "/DCIM/" + getString(R.string.SCAN_ALBUM_NAME);
						scanInfo.saveToPath = mSaveImagePath;

						// make dir
						File f = new File(scanInfo.saveToPath);
						if( !f.exists() ) f.mkdirs();
						String strIP = MainActivity.getCurrentPrinterIP();
						// Cleared before the job starts, so the page count in the progress text
						// starts from zero for every scan.
						mADFPageCounter = 0;
						mScanner.DoScanImage(strIP, scanInfo);
					}
				});
				t.start();
				isScan = true;
				updateScanPreviewBtnStatus();

				// Only built here; ScanProgressCallback shows it and replaces this initial text on
				// the first progress update.
				progressDlg = new ProgressDialog(ScanActivity.this);
				progressDlg.setTitle(R.string.ALERT_SCANNING);
				progressDlg.setMessage(String.format(getString(R.string.ALERT_SCANNING_PAGE_PROGRESS), mScanProgress, mADFPageCounter));
				// Not cancelable, so the back key cannot close it; only the Cancel button or the
				// end of the job does.
				progressDlg.setCancelable(false);
				progressDlg.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.ALERT_CANCEL), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Asks the scanner to stop; the job still ends through ScanStatusCallback,
						// which resets isScan and the buttons.
						mScanner.Cancel();
						dialog.dismiss();
						progressDlg = null;
					}
				});
			}
		});

		// Lets the control thread deliver printer-name and setting updates to this screen; cleared
		// again in onDestroy.
		MainActivity.controlThread.scanActivityHandle = mainHandler;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters so control-thread messages no longer reach a destroyed activity.
		MainActivity.controlThread.scanActivityHandle = null;
	}

	public void onClickSearchPrinter(View view) {
		onSearch();
	}

	private void onSearch() {
		Intent intent = new Intent();
		intent.setClass(this, PrinterListActivity.class);
		startActivity(intent);
	}

	/**
	 * Walks every network from getAllNetworkInfo and returns true at the first one whose type name
	 * is "WIFI" and that is connected; false if there are none.
	 */
	public boolean wifiCharge(){ 
       	boolean result = false;  
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);    
        NetworkInfo[] info = connectivity.getAllNetworkInfo();      
        if (info != null) {                
        	for (int i = 0; i < info.length; i++)   {    
                if (info[i].getTypeName().equals("WIFI") &&info[i].isConnected()) {    
                    result = true;                 
                    break;              
                }             
            }        
        }        
        return result;     
   } 

	/**
	 * Handles control-thread messages on the main looper, so it can touch views directly.
	 */
	public Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// SHOW_PRINTERNAME deliberately falls through, so a printer change also refreshes the
				// buttons, just like UPDATE_SCAN_SETTING.
				case MainActivity.SHOW_PRINTERNAME:
					topTextView.setText(MainActivity.currentPrinter.MODEL);
					// Refreshes isConnected before the fall-through recomputes the buttons, so
					// those buttons reflect the status just read.
					updateScanSetting();

					// falls through to refresh the buttons
				case MainActivity.UPDATE_SCAN_SETTING:
					updateScanPreviewBtnStatus();
					break;
			}
		}
	};

	/**
	 * Treats a printer status byte of 0 or 0xFF as no connection. Only on a change from
	 * disconnected to connected does it tell the scan settings screen to show the ready string.
	 */
	private void updateScanSetting() {
		boolean bConnectNow = true;
		byte status = ReverseData.getPrinterStatus();

		if (status == 0 || status == (byte) 255)
			bConnectNow = false;
		if (isConnected == false && bConnectNow == true) {
			ControlThread.sendMsgToActivity(
					MainActivity.controlThread.scanSettingActivityHandle,
					MainActivity.SHOW_PRINTERNAME, R.string.IDS_STSREADY);
		}
		// Kept so the next call can detect that change again and so the button logic can read the
		// connection.
		isConnected = bConnectNow;
	}

	/**
	 * Scan is enabled only when no job is running, the printer has an IP, its model contains "S"
	 * at index 2 or later, and the status is connected. For example, "xxSy" gives index 2 and
	 * enables scan, while "Sxxx" gives -1 and disables it.
	 */
	private void updateScanPreviewBtnStatus() {
		int index_S_mono = -1;

		if( MainActivity.currentPrinter.IP != null && !MainActivity.currentPrinter.IP.isEmpty() )
		{
			// The search starts at index 2, so any match is at least 2 and satisfies the > 0 test
			// below.
			index_S_mono = MainActivity.currentPrinter.MODEL.indexOf("S", 2);
		}

		Log.d("updateScanPreviewBtnStatus", "ip:"+MainActivity.currentPrinter.IP+"; model:"+MainActivity.currentPrinter.MODEL);

		if ( !isScan && (index_S_mono > 0) && isConnected  )
		{
			scanButton.setEnabled(true);

			settingImageButton.setEnabled(true);
			settingImageButton.setAlpha(1.0f);

			ScanSettingLocalDataModel scanDataModel = ScanSettingLocalDataModel.sharedInstance(
					getApplicationContext());
			if (scanDataModel.getPaperSource() == ScanSettingLocalDataModel.PaperSource.FLATBED) {			// only paperSource = Flatbed we enable Preview Button
				previewButton.setEnabled(true);
			} else {
				previewButton.setEnabled(false);
			}
		}
		else
		{
			previewButton.setEnabled(false);
			scanButton.setEnabled(false);

			settingImageButton.setEnabled(false);
			settingImageButton.setAlpha(0.5f);
		}

		// Runs on every call, not only when the state changes, so each refresh re-sends
		// OPEN_START_SCAN or OPEN_FINISH_SCAN to the control thread.
		if( isScan ) {
			searchImageButton.setEnabled(false);
			searchImageButton.setAlpha(0.5f);

			ControlThread.sendMsg(MainActivity.OPEN_START_SCAN);
		} else {
			searchImageButton.setEnabled(true);
			searchImageButton.setAlpha(1.0f);

			ControlThread.sendMsg(MainActivity.OPEN_FINISH_SCAN);
		}
	}

	/**
	 * Binds the view fields and then sets their first state; with isConnected still false, all
	 * scan controls start disabled and the search button starts enabled.
	 */
	private void onLayoutItemInitial() {
		topTextView = (TextView) super.findViewById(R.id.topTextView);
		settingImageButton = (ImageButton) super.findViewById(R.id.settingImageButton);
		searchImageButton = (ImageButton) super.findViewById(R.id.searchImageButton);
		topLineTextView = (TextView) super.findViewById(R.id.topLineTextView);

		scanTextView = (TextView) super.findViewById(R.id.scanTextView);
		scanImageView = (PreviewImageView) super.findViewById(R.id.scanImageView);
		previewButton = (Button) super.findViewById(R.id.previewButton);
		scanButton = (Button) super.findViewById(R.id.scanButton);
		scanButtonTextView = (TextView) super.findViewById(R.id.scanButtonTextView);

		updateScanPreviewBtnStatus();
	}

	/**
	 * Sizes the views as fractions of the display size held in DisplayConstant.
	 */
	private void setLayoutStyleWithDetail() {
		// top
		ViewGroup.LayoutParams params = topTextView.getLayoutParams();
		params.width = DisplayConstant.displayWidth;
		params.height = (int) (DisplayConstant.displayHeight * 0.08f);
		topTextView.setLayoutParams(params);

		params = settingImageButton.getLayoutParams();
		params.width = (int) (DisplayConstant.displayWidth * 0.20f);
		params.height = (int) (DisplayConstant.displayHeight * 0.08f);
		settingImageButton.setLayoutParams(params);

		params = searchImageButton.getLayoutParams();
		params.width = (int) (DisplayConstant.displayWidth * 0.20f);
		params.height = (int) (DisplayConstant.displayHeight * 0.08f);
		searchImageButton.setLayoutParams(params);

		// center
		params = scanTextView.getLayoutParams();
		params.width = DisplayConstant.displayWidth;
		params.height = (int) (DisplayConstant.displayHeight * 0.65f);
		scanTextView.setLayoutParams(params);

		params = scanImageView.getLayoutParams();
		params.height = (int) (DisplayConstant.displayHeight * 0.6f);
		// Width follows the preview's aspect ratio: on a 1000-pixel-high display the height is
		// 600, and an 850x1100 preview gives a width of 600*850/1100 = 463.
		params.width = (int) ((float) params.height * mPreviewInfo.widthPixels / mPreviewInfo.heightPixels);
		scanImageView.setLayoutParams(params);

		params = previewButton.getLayoutParams();
		params.width = (int) (DisplayConstant.displayWidth * 0.3f);
		params.height = (int) (DisplayConstant.displayHeight * 0.08f);
		previewButton.setLayoutParams(params);

		// Reuses the same LayoutParams object as the preview button, so both buttons share one
		// size, and a later change to either object affects both.
		scanButton.setLayoutParams(params);

		params = scanButtonTextView.getLayoutParams();
		params.width = (int) (DisplayConstant.displayWidth * 0.2f);
		params.height = (int) (DisplayConstant.displayHeight * 0.08f);
		scanButtonTextView.setLayoutParams(params);
	}

	public void onClickScanSetting(View view) {

		Intent intent = new Intent();
		intent.setClass(this, ScanSettingActivity.class);
		// The request code is not checked on return; onActivityResult refreshes the buttons for
		// any result.
		startActivityForResult(intent, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d("ScanActivity", "onActivityResult:" + requestCode);
		// The settings may have changed the paper source, which decides whether preview is allowed.
		updateScanPreviewBtnStatus();
	}

	/**
	 * Time of the last back press that showed the exit hint; a second press within 2000 ms of it
	 * quits.
	 */
	private long exitTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), getString(R.string.MESSAGE_APP_EXIT), Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				// Ends the whole process, not just this screen.
				System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Packs 3 bytes per pixel into opaque ARGB ints. Masking after each shift removes the sign
	 * extension of Java's signed bytes, so (0xFF, 0x80, 0x00) gives 0xFFFF8000. Returns null for
	 * empty input.
	 */
	private static int[] convertRGBToARGBColor(byte[] bytes) {
		int length = bytes.length;
		if (length == 0) return null;

		int len = 0;
		if (length % 3 != 0) len = 1;
		// A trailing 1 or 2 bytes adds one extra entry; for example, 7 bytes give 7/3 + 1 = 3
		// colours.
		int[] colors = new int[length / 3 + len];

		if (len != 0) {
			for (int i = 0; i < colors.length - 1; i++) {
				colors[i] = ((bytes[i*3]) << 16 & 0x00ff0000) |
						((bytes[i*3 + 1]) << 8 & 0x0000ff00) |
						(bytes[i*3 + 2] & 0x000000ff) |
						0xff000000;
			}
			// The extra entry for leftover bytes is always opaque black; those bytes are not read.
			colors[colors.length - 1] = 0xFF000000;
		} else {
			for (int i = 0; i < colors.length; i++) {
				colors[i] = ((bytes[i*3]) << 16 & 0x00ff0000) |
						((bytes[i*3 + 1]) << 8 & 0x0000ff00) |
						(bytes[i*3 + 2] & 0x000000ff) |
						0xff000000;
			}
		}
		return colors;
	}

	/**
	 * Draws the source through a zero-saturation colour matrix into a new bitmap of the same size.
	 * RGB_565 has no alpha channel, so any transparency is lost.
	 */
	public static Bitmap toGrayscale(Bitmap bmpOriginal) {
		int height = bmpOriginal.getHeight();
		int width = bmpOriginal.getWidth();

		Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		paint.setColorFilter(new ColorMatrixColorFilter(cm));

		c.drawBitmap(bmpOriginal, 0, 0, paint);
		return bmpGrayscale;
	}

	/**
	 * ScanListener
	 */
	@Override
	public void ScanStatusCallback(int action, int status) {
		// Any negative status ends the job: the progress dialog closes here, and the block at the
		// end of the method resets the controls.
		if (status < 0) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if( progressDlg != null )
						progressDlg.dismiss();
				}
			});
		}

		// Each known failure status gets its own warning dialog, built on the UI thread through
		// mHandler; statuses not listed here show nothing.
		switch( status ) {
			case ScanInterface.SCAN_CONNECT_FAILED:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder dlg = new AlertDialog.Builder(ScanActivity.this);
						dlg.setTitle(R.string.ALERT_WARNING);
						dlg.setMessage(R.string.ALERT_SCAN_CONNECT_FAILED);
						dlg.setNegativeButton(R.string.ALERT_OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						dlg.show();
					}
				});
				break;
			case ScanInterface.SCAN_DEVICE_BUSY:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder dlg = new AlertDialog.Builder(ScanActivity.this);
						dlg.setTitle(R.string.ALERT_WARNING);
						dlg.setMessage(R.string.ALERT_SCAN_DEVICE_BUSY);
						dlg.setNegativeButton(R.string.ALERT_OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						dlg.show();
					}
				});
				break;
			case ScanInterface.SCAN_OPERATION_TIMEOUT:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder dlg = new AlertDialog.Builder(ScanActivity.this);
						dlg.setTitle(R.string.ALERT_WARNING);
						dlg.setMessage(R.string.ALERT_SCAN_OPERATION_TIMEOUT);
						dlg.setNegativeButton(R.string.ALERT_OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						dlg.show();
					}
				});
				break;
			case ScanInterface.SCAN_ADF_PAPER_JAM:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder dlg = new AlertDialog.Builder(ScanActivity.this);
						dlg.setTitle(R.string.ALERT_WARNING);
						dlg.setMessage(R.string.ALERT_SCAN_ADF_PAPER_JAM);
						dlg.setNegativeButton(R.string.ALERT_OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						dlg.show();
					}
				});
				break;
			case ScanInterface.SCAN_FLETBED_COVER_OPEN:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder dlg = new AlertDialog.Builder(ScanActivity.this);
						dlg.setTitle(R.string.ALERT_WARNING);
						dlg.setMessage(R.string.ALERT_SCAN_FLETBED_COVER_OPEN);
						dlg.setNegativeButton(R.string.ALERT_OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						dlg.show();
					}
				});
				break;
			case ScanInterface.SCAN_ADF_COVER_OPEN:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder dlg = new AlertDialog.Builder(ScanActivity.this);
						dlg.setTitle(R.string.ALERT_WARNING);
						dlg.setMessage(R.string.ALERT_SCAN_ADF_COVER_OPEN);
						dlg.setNegativeButton(R.string.ALERT_OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						dlg.show();
					}
				});
				break;
			case ScanInterface.SCAN_ADF_PAPER_EMPTY:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder dlg = new AlertDialog.Builder(ScanActivity.this);
						dlg.setTitle(R.string.ALERT_WARNING);
						dlg.setMessage(R.string.ALERT_SCAN_ADF_PAPER_EMPTY);
						dlg.setNegativeButton(R.string.ALERT_OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						dlg.show();
					}
				});
				break;
			case ScanInterface.SCAN_NOT_ENOUGH_SPACE:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder dlg = new AlertDialog.Builder(ScanActivity.this);
						dlg.setTitle(R.string.ALERT_WARNING);
						dlg.setMessage(R.string.ALERT_SCAN_NOT_ENOUGH_SPACE);
						dlg.setNegativeButton(R.string.ALERT_OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						dlg.show();
					}
				});
				break;
			case ScanInterface.SCAN_FAILED:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder dlg = new AlertDialog.Builder(ScanActivity.this);
						dlg.setTitle(R.string.ALERT_WARNING);
						dlg.setMessage(R.string.ALERT_SCAN_FAILED);
						dlg.setNegativeButton(R.string.ALERT_OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						dlg.show();
					}
				});
				break;
			case ScanInterface.SCAN_START:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Keeps the screen awake while the scanner works; it is turned off again
						// when the job completes or fails.
						scanImageView.setKeepScreenOn(true);
					}
				});
				break;

			case ScanInterface.SCAN_JOB_COMPLETED:
				// The "saved to" dialog appears only for a full scan that was not cancelled; a
				// finished preview just re-enables the controls.
				if (!mScanner.IsCanceled() && !isPreviewJob) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							progressDlg.dismiss();

							AlertDialog.Builder dlg = new AlertDialog.Builder(ScanActivity.this);
							dlg.setTitle(R.string.ALERT_COMPLETED);
							dlg.setMessage(getString(R.string.ALERT_SCAN_PHOTO_COMPLETE) + mSaveImagePath);
							dlg.setNegativeButton(R.string.ALERT_DONE, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							dlg.show();
						}
					});
				}
				break;
			case ScanInterface.SCAN_PAGE_COMPLETED:
				// Updated on the callback's thread; progress runnables read the latest value when
				// they run.
				mADFPageCounter++;
				break;
		}

		// Completion and failure both clear isScan on the UI thread, which re-enables the controls
		// and sends OPEN_FINISH_SCAN.
		if( status == ScanInterface.SCAN_JOB_COMPLETED || status < 0) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					scanImageView.setKeepScreenOn(false);
					isScan = false;
					updateScanPreviewBtnStatus();
				}
			});
		}
	}

	@Override
	public void ScanProgressCallback(int page, int progress) {
		// Stored before posting, so the runnable shows the newest percentage when it runs rather
		// than the value at post time.
		mScanProgress = progress;

		if( !isPreviewJob ) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					ScanSettingLocalDataModel scanDataModel = ScanSettingLocalDataModel.sharedInstance(
							getApplicationContext());

					String message = String.format(getString(R.string.ALERT_SCANNING_PROGRESS), mScanProgress);
					// Flatbed jobs show the percentage only; other paper sources also show the
					// pages completed so far.
					if (scanDataModel.getPaperSource() != ScanSettingLocalDataModel.PaperSource.FLATBED) {
						message = String.format(getString(R.string.ALERT_SCANNING_PAGE_PROGRESS), mScanProgress, mADFPageCounter);
					}

					// Null after Cancel, so a late progress update cannot reopen the dialog;
					// otherwise the first update shows it.
					if( progressDlg != null ) {
						progressDlg.setMessage(message);
						if( !progressDlg.isShowing() )
							progressDlg.show();
					}
				}
			});
		}
	}

	@Override
	public void PreviewImageCallback(int row, byte[] lineData, int length) {
		Log.d("ScanActiviy", "PreivewImageCallback row="+String.valueOf(row));
		// Writes one line of widthPixels pixels at the given row into the bitmap already attached
		// to the view. This needs previewBitmap created by the preview click and 3 bytes per pixel
		// in lineData.
		previewBitmap.setPixels(convertRGBToARGBColor(lineData), 0, mPreviewInfo.widthPixels, 0, row, mPreviewInfo.widthPixels, 1);

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				scanImageView.invalidate();
			}
		});
	}

	@Override
	public void ScanImageCallback(int pageCount, String originImageFullFilePath, int imageFormat) {
		Log.i("ScanActiviy", originImageFullFilePath);
		File f = new File(originImageFullFilePath);
		// Names come from a counter kept by the settings model, formatted to at least three
		// digits: 7 gives scan007, and 1000 gives scan1000.
		String newName = String.format("scan%03d", ScanSettingLocalDataModel.sharedInstance(getApplicationContext()).getAndIncrementFileNum());

		String ext = ".jpg";
		// Format codes 0, 1 and 2 pick jpg, pdf and tiff; any other code keeps .jpg.
		switch (imageFormat) {
			case 0:
				ext = ".jpg";
				break;
			case 1:
				ext = ".pdf";
				break;
			case 2:
				ext = ".tiff";
				break;
		}

		// Uses the folder set by the scan thread, so files go where the completion dialog says
		// they are.
		String newFileFullPath = mSaveImagePath + "/" + newName + ext;
		Log.i("ScanActiviy", newFileFullPath);

		// If the name is taken, a counter is appended: scan007.jpg, then scan007_1.jpg, then
		// scan007_2.jpg, and so on. No rename happens when the scanner already wrote to the target
		// name, and a failed rename keeps the scan under the scanner's own name.
		if (!newFileFullPath.equals(originImageFullFilePath)) {
			File newFile = new File(newFileFullPath);

			// append a counter until the name is free
			int i = 1;
			while (newFile.exists()) {
				newFileFullPath = mSaveImagePath + "/" + newName + "_" + i++ + ext;
				Log.i("ScanActiviy", newFileFullPath);
				newFile = new File(newFileFullPath);
			}

			if (f.renameTo(newFile))
				f.delete();
		}
	}
}
