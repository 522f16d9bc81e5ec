package com.drataro.MobileSDC;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.drataro.scan.ScanSettingLocalDataModel;
import com.velralio.mobilesdk.DeviceInfo;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Hosts the Printer, Scan and About tabs and owns the shared state other screens read through
 * static fields: the control thread, the printer list, the current printer and the image IDs.
 */
public class MainActivity extends Activity {

	public static int getStatusCnt = 0;

	public static final int SETMAIN = 1;
	public static final int SETCHILD = 2;

	/* Main page cmd */
	public static final int OPN_SEARCHPRINTER = 0x8000;
	/**
	 * The OPN_ values are operation codes sent to the control thread. SHOW_ and OPEN_ values are
	 * message codes sent back to the UI.
	 */
	public static final int OPN_GETSTATUS = 0x8001;
	public static final int OPN_GETPAPERINPUT = 0x8002;// Tray1,MP
	public static final int OPN_SETPAPERINPUT = 0x8003;// Tray1,MP

	public static final int OPN_SETTESTPAGE = 0x8004;
	public static final int OPN_GETFWINFO = 0x8005;
	public static final int OPN_SETFWUPDATE = 0x8006;

	public static final int OPN_FWUPDATEWAITING = 0x8008;
	public static final int OPN_FWUPDATESTART = 0x8009;
	public static final int OPN_FWUPDATEERROR = 0x800a;
	public static final int SHOW_FWUPDATESTART = 9;
	public static final int OPN_GETDIRECT_SSID = 0x800b;

	public static final int UPDATE_SCAN_SETTING = 0x9000;

	/* Settings page cmd */
	public static final int OPN_SETQRPRINT = 0x8007;

	/* Setting status cmd */
	public static final int SHOW_STATUS = 1;
	public static final int SHOW_PRINTERNAME = 2;
	public static final int SHOW_PRINTERLIST = 3;
	/**
	 * This has the same value as SHOW_PRINTERLIST, so a handler that switches on both cannot tell
	 * them apart.
	 */
	public static final int SDC_MSG_INFO_STATUS = 3;
	public static final int SHOW_TRAYINFO = 4;
	public static final int SHOW_FWUPDATEINFO = 5;
	public static final int SHOW_FWCHECKINFO = 6;
	public static final int SHOW_SETSTATUSTAB = 7;
	public static final int SHOW_CUSTOMTRAYINFO = 8;
	/**
	 * The value 9 is taken by SHOW_FWUPDATESTART, so the sequence skips it.
	 */
	public static final int SHOW_IPADDRESSERROR = 10;
	public static final int SHOW_PRINTERLISTEXIT = 11;
	public static final int SHOW_SETTESTPAGE_SUCCESS = 12;
	public static final int SHOW_SETTESTPAGE_FAIL = 13;
	public static final int SHOW_DIRECT_SSID = 14;

	/* Scan Activity */
	public static final int OPEN_START_SCAN = 0x9001;
	public static final int OPEN_FINISH_SCAN = 0x9002;

	/* Control class */
	public static ControlThread controlThread;
	public static DeviceInfo mDeviceInfo;

	/* FW data information */
	public static byte[] FWData = null;
	public static byte[] QRData = null;
	public static byte[] QRDataH = null;
	public static byte[] QRDataS = null;
	public static byte[] QRDataT = null;

	public static int inputIpAddress = 0;

	/* Printer list and current printer */
	public static Vector<Printer> arrPrinter = new Vector<Printer>();
	public static Printer currentPrinter = new Printer();

	/* Check DOM (Device Object Model)API or NORMAL mode */
	public static boolean isDOMMode = false;

	/* Main pages images */
	public static int statusImage1 = R.drawable.none;
	public static int statusImage2 = R.drawable.none;
	/* Images resource */
	public static int noneImage = R.drawable.none;
	public static int baseImage = R.drawable.p2_base;
	public static int cautionImage = R.drawable.p2_caution;
	public static int point1Image = R.drawable.p2_point_1;
	public static int point2Image = R.drawable.p2_point_2;
	public static int point3Image = R.drawable.p2_point_3;
	public static int point4Image = R.drawable.p2_point_4;
	public static int serviceImage = R.drawable.p2_service;

	/* Set Tab variable */
	private TabHost tabHost;
	private TabHost.TabSpec spec;
	/* Local activity manager for the tab contents */
	private LocalActivityManager localActivityManager;
	/* Status poll, cancelled when the activity is destroyed */
	private Timer timer;

	public static String getCurrentPrinterIP() {
		return currentPrinter.IP;
	}

	public static String getCurrentPrinterModel() {
		return currentPrinter.MODEL;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		/* Initial control thread */
		controlThread = new ControlThread();
		controlThread.start();

		// The IP and model start empty rather than null, so the static getters never return null
		// on a fresh start.
		currentPrinter.IP = "";
		currentPrinter.MODEL = "";
		/* Let the control thread post to the main handler */
		controlThread.MainActivityHandle = mainHandler;
		/* apply the default language */
		switchLanguage();
		/* get constant about display */
		getDisplayConstant();
		/* Set the attributes of the Tab host */
		initTableHost(savedInstanceState);

		ScanSettingLocalDataModel.sharedInstance(getApplicationContext());

		/* Get status item timer */
		timer = new Timer();
		// Requests status every 3 seconds, starting at once, until onDestroy cancels it.
		timer.schedule(new getStatusTimer(), 0, 3 * 1000);
	}

	@Override
	protected void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}

	/**
	 * Tab change callback; does nothing.
	 */
	public void onTabChange(String tabId) {
		int i = 0;
		i++;
	}

	public void onResume() {
		super.onResume();
		int i = 0;
		i++;
		/* The tab activities follow the host's lifecycle */
		localActivityManager.dispatchResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		localActivityManager.dispatchPause(isFinishing());
	}

	/**
	 * Get display constant such as width and height of screen.
	 */
	private void getDisplayConstant() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		DisplayConstant.displayWidth = metric.widthPixels;
		DisplayConstant.displayHeight = metric.heightPixels;
	}

	/**
	 * Initial table host
	 * 
	 * @param s
	 *            : Bundle parameters come from onCreate method
	 */
	private void initTableHost(Bundle s) {
		localActivityManager = new LocalActivityManager(
				this, false);
		// The embedded tab activities are created with the host's saved state, which TabHost.setup
		// needs before any tab is added.
		localActivityManager.dispatchCreate(s);
		Class<?> tabLayRes[] = { StatusActivity.class, ScanActivity.class,
				AboutActivity.class };
		// These three arrays are matched by index and must keep the same length and order. Tab 0
		// is Printer and tab 1 is Scan, and mainHandler relies on both.
		String tabString[] = { getString(R.string.TAB_ITEM_PRINTER),
				getString(R.string.TAB_ITEM_SCAN),
				getString(R.string.TAB_ITEM_ABOUT) };
		int tabIcon[] = { android.R.drawable.btn_star,
				android.R.drawable.ic_menu_set_as,
				android.R.drawable.ic_menu_info_details };

		/* Get element in xml */
		tabHost = (TabHost) super.findViewById(R.id.tabHost);
		tabHost.setup(localActivityManager);

		/* Bottom menu item size */
		int bottomMenuHeight = (int) (DisplayConstant.displayHeight * 0.12f);

		TabWidget tabWidget = tabHost.getTabWidget();
		for (int i = 0; i < tabLayRes.length; i++) {
			/* Designate activity for each tab host */
			Intent intent = new Intent(this, tabLayRes[i]);

			/* Inflate activity to the tab host */
			View tabIndicator = getLayoutInflater().inflate(
					R.layout.customtabwidget, null);

			ImageView iv = (ImageView) tabIndicator
					.findViewById(R.id.tabWidgetImageView);
			TextView tv = (TextView) tabIndicator
					.findViewById(R.id.tabWidgetTextView);

			// SINGLE_TOP reuses a running tab activity instead of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			/* Set custom tab widget style */
			iv.setImageResource(tabIcon[i]);
			tv.setText(tabString[i]);

			spec = tabHost.newTabSpec("tab" + i)
					.setIndicator(tabIndicator).setContent(intent);

			tabHost.addTab(spec);
			// Setting the dimension of its height.
			final View view = tabWidget.getChildAt(i);
			view.getLayoutParams().height = bottomMenuHeight;

		}
	}

	/**
	 * get status information timer It is used for getting status information
	 * cyclical. period: 3 seconds
	 */
	private class getStatusTimer extends TimerTask {
		public getStatusTimer() {
		}

		public void run() {
			// This runs on the Timer thread. The counter is a plain static int with no
			// synchronization.
			getStatusCnt++;
			ControlThread.sendMsg(OPN_GETSTATUS);
		}
	}

	/**
	 * Switch language
	 */
	private void switchLanguage() {
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		DisplayMetrics dm = resources.getDisplayMetrics();
		/* Configure default language */
		config.locale = Locale.getDefault();
		resources.updateConfiguration(config, dm);
	}

	/**
	 * Jump to status page
	 */
	public void onClick(View v) {
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, StatusActivity.class);
		startActivity(intent);
	}

	/**
	 * Used for changing the tab host state
	 */
	public Handler mainHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_SETSTATUSTAB:
				tabHost.setCurrentTab(0);
				break;
			case MainActivity.OPEN_START_SCAN:
				// The tab bar is only locked when the scan request comes from the Scan tab (index
				// 1). The finish message unlocks it in every case.
				if (tabHost.getCurrentTab() == 1) {
					/* Disable tab widget */
					tabHost.getTabWidget().setEnabled(false);
					tabHost.getTabWidget().setAlpha(0.5f);
				}
				break;
			case MainActivity.OPEN_FINISH_SCAN:
				/* Enable tab widget */
				tabHost.getTabWidget().setEnabled(true);
				tabHost.getTabWidget().setAlpha(1f);
				break;
			default:
				break;
			}/* End Switch case */
		}/* End handleMessage */
	};/* End mainHandler */

	public native String stringFromJNI();

	/**
	 * Check wifi connection
	 * 
	 * @return true if a wifi network is connected
	 */
	public boolean wifiCharge() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo[] info = manager.getAllNetworkInfo();
		if (info != null) {
			for (int i = 0; i < info.length; i++) {
				// This matches the type name "WIFI" exactly. getAllNetworkInfo is deprecated on
				// newer Android versions.
				if ((info[i].getTypeName().equals("WIFI"))
						&& (info[i].isConnected() == true)) {
					return true;
				}
			}
		}
		return false;
	}
}
