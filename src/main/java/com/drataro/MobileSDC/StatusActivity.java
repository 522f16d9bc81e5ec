/*
 * Shows the current printer's status screen (model, IP, a layered status image, status text with
 * an expandable second line and the black toner level) and opens the tray, search, firmware, QR
 * and NFC screens. onCreate finds and sizes the views, hands mainHandler to
 * MainActivity.controlThread, then loads the last saved IP from a private file, or opens the
 * printer search if there is no file. setStatusView reads status values from ReverseData's static
 * getters; it runs at start-up and on each SHOW_STATUS message. Printer name messages write the IP
 * back to the file. Much of the state lives in MainActivity statics (currentPrinter, image ids,
 * inputIpAddress) that are shared with other screens.
 */
package com.drataro.MobileSDC;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Scanner;

public class StatusActivity extends Activity {

	public static boolean wifiResult = true;
	/**
	 * Last black toner percentage read by setStatusView. It is forced to 0 when refill mode hides
	 * the value, which also shrinks the level bar to nothing.
	 */
	byte kToner = 0;

	/**
	 * Private app file holding the last printer IP as a single line. saveIPAddress overwrites it
	 * and loadIPAddress reads it once at start-up.
	 */
	private static final String FILENAME = "ipaddress.ini";

	private TextView printerNameTextView = null;
	private ImageButton searchImageButton = null;
	private TextView lineTextView = null;
	private ImageView statusImageView = null;
	private TextView ipTextView = null;
	private TextView statusTextView = null;
	private TextView subStatusTextView = null;
	private TextView tonerStatusTextView = null;
	private TextView kTonerTextView = null;
	private TextView kTonerStatusTextViewB = null;
	private TextView kTonerStatusTextView = null;
	private ScrollView scrollView = null;

	private TextView traySettingTextView = null;
	private TextView testPageTextView = null;
	private TextView configPageTextView = null;
	private TextView fwUpdateTextView = null;
	private TextView createQRTextView = null;
	private TextView nfcWriteTextView = null;

	private TonerStatusView kTonerStatusView = null;

	// 打印机状态
	int statusStrID;
	/**
	 * First line of the current status string. The text after the first newline goes to
	 * printerSubStatus, which stays empty when there is no second line; tapping the status text
	 * then does nothing.
	 */
	private String printerStatus = "";
	private String printerSubStatus = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_status);

		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);

		// Views must be found before setLayoutStyleWithDetail sizes them, since every
		// getLayoutParams call there goes through these fields.
		onLayoutItemInitial();
		setLayoutStyleWithDetail();

		// callback 调起
		MainActivity.controlThread.statusActivityHandle = mainHandler;

		// Runs after the handler is registered. With no saved file it opens PrinterListActivity
		// with index 1 instead of reading an IP.
		loadIPAddress();

	}

	// Status状态图
	public int getStatusImage(int statusImageID) {
		// Maps status image codes 1 to 4 to the point images, 5 to caution, 6 to service and 0 to
		// none; any other code leaves the result 0.
		int retID = 0;
		switch (statusImageID) {
		case 1:
			retID = MainActivity.point1Image;
			break;
		case 2:
			retID = MainActivity.point2Image;
			break;
		case 3:
			retID = MainActivity.point3Image;
			break;
		case 4:
			retID = MainActivity.point4Image;
			break;
		case 5:
			retID = MainActivity.cautionImage;
			break;
		case 6:
			retID = MainActivity.serviceImage;
			break;
		case 0:
			retID = MainActivity.noneImage;
			break;
		default:
			break;
		}
		return retID;
	}
	
	/**
	 * Messages arrive from the control thread, which is given this handler in onCreate.
	 * SHOW_STATUS refreshes the status text and image, SHOW_PRINTERNAME shows model and IP and
	 * persists the IP, SHOW_FWUPDATESTART announces a firmware upload, SHOW_SETTESTPAGE_SUCCESS and
	 * SHOW_SETTESTPAGE_FAIL report command send success or failure. Any other code is ignored.
	 */
	public Handler mainHandler = new Handler() {

		public void handleMessage(Message msg) {

			Drawable[] drawable;
			LayerDrawable la;

			Status stateUnion;

			switch (msg.what) {
			case MainActivity.SHOW_STATUS:
				stateUnion = (Status) msg.obj;

				// Text, toner bar and colors are refreshed from ReverseData, not from the message
				// object.
				setStatusView();

				//刷新状态图
				Bitmap baseView = ((BitmapDrawable) getResources()
						.getDrawable(MainActivity.baseImage)).getBitmap();
				// The base image and the two overlays chosen by MainActivity.statusImage1 and
				// statusImage2 are stacked in one LayerDrawable. Layer 0 is drawn first, so the
				// overlays appear on top of the base.
				Bitmap top1View = ((BitmapDrawable) getResources().getDrawable(
						getStatusImage(MainActivity.statusImage1))).getBitmap();
				Bitmap top2View = ((BitmapDrawable) getResources().getDrawable(
						getStatusImage(MainActivity.statusImage2))).getBitmap();
				// 分别对应Layer中的item
				drawable = new Drawable[3];
				drawable[0] = new BitmapDrawable(baseView);
				drawable[1] = new BitmapDrawable(top1View);
				drawable[2] = new BitmapDrawable(top2View);
				la = new LayerDrawable(drawable);
				// Zero insets on all three layers make every bitmap fill the same bounds, so the
				// overlays line up exactly with the base image.
				la.setLayerInset(0, 0, 0, 0, 0);
				la.setLayerInset(1, 0, 0, 0, 0);
				la.setLayerInset(2, 0, 0, 0, 0);
				statusImageView.setImageDrawable(la);

				break;

			case MainActivity.SHOW_PRINTERNAME:
				// An empty model, or inputIpAddress 1, shows the generic status title instead of a
				// model. Moving 1 to 2 stops the inputIpAddress test from firing again on later
				// messages.
				if (MainActivity.currentPrinter.MODEL.isEmpty()
						|| MainActivity.inputIpAddress == 1) {
					MainActivity.currentPrinter.MODEL = getString(R.string.STATUS_PAGE_TITLE);
					if (MainActivity.inputIpAddress == 1) {
						MainActivity.inputIpAddress = 2;
					}
				}
				// 显示打印机型号
				printerNameTextView.setText(MainActivity.currentPrinter.MODEL);
				ipTextView.setText(MainActivity.currentPrinter.IP);

				// Each name message overwrites the saved file, so the next loadIPAddress call
				// reads this address.
				saveIPAddress(MainActivity.currentPrinter.IP);

				break;

			case MainActivity.SHOW_FWUPDATESTART:
				// All three dialogs here have empty OK handlers, so pressing OK only dismisses the
				// dialog.
				new AlertDialog.Builder(StatusActivity.this)
						.setMessage(
								getString(R.string.MESSAGE_START_UPLOAD_FW))
						.setPositiveButton(getString(R.string.ALERT_OK),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
				break;

			// 数据发送成功和失败
			case MainActivity.SHOW_SETTESTPAGE_SUCCESS:
				new AlertDialog.Builder(StatusActivity.this)
						.setMessage(
								getString(R.string.ALERT_SEND_PRINT_COMMAND_SUCCESS))
						.setPositiveButton(getString(R.string.ALERT_OK),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
				break;

			case MainActivity.SHOW_SETTESTPAGE_FAIL:
				new AlertDialog.Builder(StatusActivity.this)
						.setMessage(
								getString(R.string.ALERT_SEND_PRINT_COMMAND_FAIL))
						.setPositiveButton(getString(R.string.ALERT_OK),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
				break;

			}

		}
	};

	private void saveIPAddress(String ip) {
		// 如果ip不为空，则存入到文件中
		if (!ip.isEmpty()) {
			FileOutputStream fos = null;
			// 获取输出流（覆盖式）
			try {
				// MODE_PRIVATE replaces the file's content, so the file only holds the latest IP
				// followed by a line break.
				fos = super.openFileOutput(FILENAME, MODE_PRIVATE);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			PrintStream ps = new PrintStream(fos);
			ps.println(ip);
			ps.close();
		}
	}

	private void loadIPAddress() {
		FileInputStream fis;

		try {
			// A missing file is the first-run case: the search screen opens and currentPrinter.IP
			// is left unchanged.
			fis = super.openFileInput(FILENAME);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// 没有保存的ip，打开打印机搜索画面
			onSearch(1);
			return;
		}
		Scanner scan = new Scanner(fis);

		// 读出保存的ip
		if (scan.hasNext()) {
			// Scanner.next reads only the first whitespace-separated token, so the trailing
			// newline written by saveIPAddress is dropped. An empty file leaves the IP as it was.
			MainActivity.currentPrinter.IP = scan.next();
		}
		scan.close();
	}

	private void onLayoutItemInitial() {
		printerNameTextView = (TextView) super
				.findViewById(R.id.printerNameTextView);
		searchImageButton = (ImageButton) super
				.findViewById(R.id.searchImageButton);
		lineTextView = (TextView) super.findViewById(R.id.lineTextView);
		statusImageView = (ImageView) super.findViewById(R.id.statusImageView);
		ipTextView = (TextView) super.findViewById(R.id.ipTextView);
		statusTextView = (TextView) super.findViewById(R.id.statusTextView);
		subStatusTextView = (TextView) super
				.findViewById(R.id.subStatusTextView);
		tonerStatusTextView = (TextView) super
				.findViewById(R.id.tonerStatusTextView);
		kTonerTextView = (TextView) super.findViewById(R.id.kTonerTextView);
		kTonerStatusTextViewB = (TextView) super
				.findViewById(R.id.kTonerStatusTextViewB);
		kTonerStatusTextView = (TextView) super
				.findViewById(R.id.kTonerStatusTextView);

		scrollView = (ScrollView) this.findViewById(R.id.scrollView);

		traySettingTextView = (TextView) super
				.findViewById(R.id.traySettingTextView);
		testPageTextView = (TextView) super.findViewById(R.id.testPageTextView);
		configPageTextView = (TextView) super
				.findViewById(R.id.configPageTextView);
		fwUpdateTextView = (TextView) super.findViewById(R.id.fwUpdateTextView);
		createQRTextView = (TextView) super.findViewById(R.id.createQRTextView);
		nfcWriteTextView = (TextView) super.findViewById(R.id.nfcWriteTextView);

		kTonerStatusView = (TonerStatusView) super
				.findViewById(R.id.kTonerStatusView);

		// status view
		statusImageView.setImageDrawable(getResources().getDrawable(
				R.drawable.p2_base));

		// Model and IP are shown at once only when a model is already known; otherwise these views
		// are filled by a later SHOW_PRINTERNAME message.
		if (!"".equals(MainActivity.currentPrinter.MODEL)) {
			printerNameTextView.setText(MainActivity.currentPrinter.MODEL);
			ipTextView.setText(MainActivity.currentPrinter.IP);
		}

		statusTextView.setOnClickListener(new OnClickStatusListener());
        // Called here so the status text and toner bar are filled before any message arrives.
        // scrollView is already found at this point, which matters because this call may run
        // hideSubStatusTextView.
        setStatusView();	
	}

	private void setLayoutStyleWithDetail() {
		ViewGroup.LayoutParams lp;
		// 载入布局参数
		lp = printerNameTextView.getLayoutParams();
		// Every size below is a fraction of DisplayConstant's screen size. For example, a display
		// 1920 pixels high gives this title 153 pixels (1920 × 0.08 = 153.6, truncated).
		lp.width = DisplayConstant.displayWidth;
		lp.height = (int) (DisplayConstant.displayHeight * 0.08f);
		printerNameTextView.setLayoutParams(lp);

		// 按钮ImageButton
		lp = searchImageButton.getLayoutParams();
		lp.width = (int) (DisplayConstant.displayWidth * 0.20f);
		lp.height = (int) (DisplayConstant.displayHeight * 0.08f);
		searchImageButton.setLayoutParams(lp);

		// 直线TextView
		lp = lineTextView.getLayoutParams();
		lp.width = DisplayConstant.displayWidth;
		lp.height = (int) (DisplayConstant.displayHeight * 0.0015f);
		lineTextView.setLayoutParams(lp);

		// status 图片
		lp = statusImageView.getLayoutParams();
		lp.width = (int) (DisplayConstant.displayWidth * 0.5f);
		lp.height = (int) (DisplayConstant.displayHeight * 0.25f);
		statusImageView.setLayoutParams(lp);

		// ip
		lp = ipTextView.getLayoutParams();
		lp.width = (int) (DisplayConstant.displayWidth * 0.4f);
		lp.height = (int) (DisplayConstant.displayHeight * 0.07f);
		ipTextView.setLayoutParams(lp);

		// Status
		lp = statusTextView.getLayoutParams();
		lp.width = (int) (DisplayConstant.displayWidth * 0.4f);
		lp.height = (int) (DisplayConstant.displayHeight * 0.18f);
		statusTextView.setLayoutParams(lp);
		// 可滚动
		statusTextView.setMovementMethod(ScrollingMovementMethod.getInstance());

		// sub Status
		lp = subStatusTextView.getLayoutParams();
		lp.width = (int) (DisplayConstant.displayWidth * 0.8f);
		// Height 0 is the collapsed state, and switchSubStatusTextView treats exactly 0 as
		// collapsed when it toggles.
		lp.height = 0;
		subStatusTextView.setLayoutParams(lp);
		subStatusTextView
				.setMovementMethod(ScrollingMovementMethod.getInstance());

		// tonerStatus
		lp = tonerStatusTextView.getLayoutParams();
		lp.width = (int) (DisplayConstant.displayWidth * 0.8f);
		// The toner row heights are taken from the display width, not its height.
		lp.height = (int) (DisplayConstant.displayWidth * 0.08f);
		tonerStatusTextView.setLayoutParams(lp);

		// Toner
		lp = kTonerTextView.getLayoutParams();
		lp.width = (int) (DisplayConstant.displayWidth * 0.4f);
		lp.height = (int) (DisplayConstant.displayWidth * 0.08f);
		kTonerTextView.setLayoutParams(lp);
		kTonerTextView.setPadding((int) (DisplayConstant.displayWidth * 0.1f),
				0, 0, 0);

		// Toner状态
		lp = kTonerStatusTextViewB.getLayoutParams();
		lp.width = (int) (DisplayConstant.displayWidth * 0.5f);
		lp.height = (int) (DisplayConstant.displayWidth * 0.06f);
		kTonerStatusTextViewB.setLayoutParams(lp);

		// scrollView
		lp = scrollView.getLayoutParams();
		lp.width = (int) (DisplayConstant.displayWidth * 0.8f);
		lp.height = (int) (DisplayConstant.displayHeight * 0.36f);
		scrollView.setLayoutParams(lp);

		// traySetting按钮
		lp = traySettingTextView.getLayoutParams();
		lp.width = (int) (DisplayConstant.displayWidth * 0.8f);
		lp.height = (int) (DisplayConstant.displayHeight * 0.08f);
		traySettingTextView.setLayoutParams(lp);

		// These three views receive the same LayoutParams object as traySettingTextView, so
		// changing lp for one changes all four.
		fwUpdateTextView.setLayoutParams(lp);
		createQRTextView.setLayoutParams(lp);
		nfcWriteTextView.setLayoutParams(lp);

		// testPage按钮
		lp = testPageTextView.getLayoutParams();
		lp.width = (int) (DisplayConstant.displayWidth * 0.8f);
		lp.height = (int) (DisplayConstant.displayHeight * 0.08f);
		testPageTextView.setLayoutParams(lp);

		// configPageTextView shares testPageTextView's LayoutParams object in the same way.
		configPageTextView.setLayoutParams(lp);

		traySettingTextView.setOnClickListener(new OnClickTraySettingListener());
		testPageTextView.setOnClickListener(new OnClickTestPageListener());
		configPageTextView.setOnClickListener(new OnClickConfigPageListener());
		fwUpdateTextView.setOnClickListener(new OnClickFwUpdateListener());
		createQRTextView.setOnClickListener(new OnClickCreateQRListener());
		nfcWriteTextView.setOnClickListener(new OnClickWriteNFCListener());

		lp = kTonerStatusView.getLayoutParams();
		// A width and height of 0 keep the ring view out of sight, while setStatusView still
		// passes it progress values.
		lp.width = (int) (DisplayConstant.displayWidth * 0.0f);
		lp.height = (int) (DisplayConstant.displayWidth * 0.0f);
		kTonerStatusView.setLayoutParams(lp);
	}

	public void onClickSearchPrinter(View v) {
		onSearch(0);
	}

	private void onSearch(int Index) {
		Intent i = new Intent();
		i.setClass(StatusActivity.this, PrinterListActivity.class);
		i.putExtra("ExtraIndex", Index);
		startActivity(i);
	}

	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {

			// A back press more than 2000 ms after the last toast shows the toast again and
			// restarts the window. For example, presses at t and t+1500 ms exit, while presses at
			// t and t+2500 ms only show two toasts. exitTime starts at 0, so the first press
			// always shows the toast.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.MESSAGE_APP_EXIT), Toast.LENGTH_SHORT)
						.show();
				exitTime = System.currentTimeMillis();
			} else {

				finish();
				// After finish, System.exit ends the whole process, not just this activity.
				System.exit(0);
			}

			return true;

		}
		return super.onKeyDown(keyCode, event);
	}

	// 切换显示的Textview
	private void switchSubStatusTextView() {
		ViewGroup.LayoutParams lp = subStatusTextView.getLayoutParams();
		lp.width = (int) (DisplayConstant.displayWidth * 0.8f);

		ViewGroup.LayoutParams lp2 = scrollView.getLayoutParams();

		// Expanding gives the sub status 0.2 and the scroll view 0.16 of the screen height.
		// Together these equal the 0.36 the scroll view has when collapsed, so the block keeps its
		// total height.
		if (lp.height == 0) {
			lp.height = (int) (DisplayConstant.displayHeight * 0.2f);
			lp2.height = (int) (DisplayConstant.displayHeight * 0.16f);
		} else {
			lp.height = 0;
			lp2.height = (int) (DisplayConstant.displayHeight * 0.36f);
		}

		subStatusTextView.setLayoutParams(lp);
		scrollView.setLayoutParams(lp2);

	}

	/**
	 * Collapses the sub status every time, unlike switchSubStatusTextView, and gives the scroll
	 * view back its full 0.36 share.
	 */
	private void hideSubStatusTextView() {
		ViewGroup.LayoutParams lp = subStatusTextView.getLayoutParams();
		lp.width = (int) (DisplayConstant.displayWidth * 0.8f);

		lp.height = 0;

		subStatusTextView.setLayoutParams(lp);

		ViewGroup.LayoutParams lp2 = scrollView.getLayoutParams();
		lp2.height = (int) (DisplayConstant.displayHeight * 0.36f);

		scrollView.setLayoutParams(lp2);

	}

	// 设置输出显示
	private void setStatusView() {
		String dispStr;

		// ReverseData turns the raw status and sub-status into a string resource id, which selects
		// both the text and its color below.
		statusStrID = ReverseData.getPrinterStatusID(
				ReverseData.getPrinterStatus(),
				ReverseData.getPrinterSubStatus());

		// 获取Toner值
		kToner = ReverseData.getKTonerStatus();
		kTonerStatusView.setProgress(kToner);

		kTonerTextView.setText(getString(R.string.TEXT_TONER_K) + " " + kToner
				+ "%");

		// At 20% or less the toner label turns red; above that it stays black.
		if (kToner <= 20) {
			kTonerTextView.setTextColor(0xFFFF0000);
		} else {// 默认色
			kTonerTextView.setTextColor(0xFF000000);
		}
		// Refill mode 1 with toner-end mode 0 hides the reading: the label shows *** in black, and
		// setting kToner to 0 shrinks the bar below to zero width. The ring view has already
		// received the real value.
		if (ReverseData.getRefillModeSetting() == 1
				&& ReverseData.getTonerEndSettingMode() == 0) {
			kToner = 0;
			kTonerTextView.setText(getString(R.string.TEXT_TONER_K) + " " + "***");
			kTonerTextView.setTextColor(0xFF000000);
		}

		ViewGroup.LayoutParams lp = kTonerStatusTextView.getLayoutParams();
		// Bar width scales the percentage against half the screen width. For example, 1080 px wide
		// at 40% gives 1080 × 0.5 × 0.4 = 216 px, which matches the 0.5 width of the
		// kTonerStatusTextViewB track.
		lp.width = (int) (DisplayConstant.displayWidth * 0.5f * (kToner / 100.0));
		lp.height = (int) (DisplayConstant.displayWidth * 0.06f);
		kTonerStatusTextView.setLayoutParams(lp);

		dispStr = getString(statusStrID);
		// The string is split at its first newline, and i > 0 requires text before it. A string
		// with no newline, or one that starts with a newline, keeps the whole text as the main
		// status and collapses the sub status.
		int i = dispStr.indexOf("\n");
		printerStatus = dispStr;
		printerSubStatus = ""; // 重置状态显示
		// 设置状态文字显示颜色
		statusTextView.setTextColor(getStatusTextColor(statusStrID));
		subStatusTextView.setTextColor(getStatusTextColor(statusStrID));
		if (i > 0) {
			printerStatus = dispStr.substring(0, i);
			printerSubStatus = dispStr.substring(i + 1).trim();
		} else {
			hideSubStatusTextView();
		}
		statusTextView.setText(printerStatus);
		subStatusTextView.setText(printerSubStatus);
	}

	/**
	 * Returns green for the ready and in-progress states listed here, and red for every other
	 * status id.
	 */
	private int getStatusTextColor(int statusID) {
		int statusColor = 0xFFFF0000;

		switch (statusID) {
		case R.string.IDS_STSREADY:
		case R.string.IDS_STSWARMUP:
		case R.string.IDS_STSPRINTING:
		case R.string.IDS_STSPOWERSAVE:
		case R.string.IDS_STSCOOLDOWN:
		case R.string.IDS_STSPROCESSING:
		case R.string.IDS_STSWAITING:
		case R.string.IDS_STSNOTREADY:
		case R.string.IDS_STSRESETJOB:
		case R.string.IDS_STSRESETDEFAULT:
		case R.string.IDS_STSRESTART:
		case R.string.IDS_STSCFWDOWNING:
		case R.string.IDS_STSCFWUPDATING:
		case R.string.IDS_STSCFWDOWNEND:
		case R.string.IDS_STSLOWPOWERST:
			statusColor = 0xFF009900;
			break;
		default:
			statusColor = 0xFFFF0000;
			break;
		}

		return statusColor;
	}

	private class OnClickStatusListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			// Only a status with a second line can be expanded, and each tap toggles between
			// collapsed and expanded.
			if (!printerSubStatus.isEmpty()) {
				switchSubStatusTextView();
				subStatusTextView.setText(printerSubStatus);
			}

		}
	}

	private class OnClickTraySettingListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent i = new Intent();
			i.setClass(StatusActivity.this, TraySetActivity.class);
			startActivity(i);
		}
	}

	private class OnClickTestPageListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The test page and configuration page both send OPN_SETTESTPAGE and differ only in
			// using item 0 or item 1 of SETITME_TESTPAGE_ITEM.
			ControlThread.sendMsg(MainActivity.OPN_SETTESTPAGE,
					SetCommand.SETITME_TESTPAGE,
					SetCommand.SETITME_TESTPAGE_ITEM[0]);
		}
	}

	private class OnClickConfigPageListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ControlThread.sendMsg(MainActivity.OPN_SETTESTPAGE,
					SetCommand.SETITME_TESTPAGE,
					SetCommand.SETITME_TESTPAGE_ITEM[1]);
		}
	}

	private class OnClickFwUpdateListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The firmware info request goes to the control thread before FWUpdateActivity starts.
			ControlThread.sendMsg(MainActivity.OPN_GETFWINFO);

			Intent i = new Intent();
			i.setClass(StatusActivity.this, FWUpdateActivity.class);
			startActivity(i);

		}
	}

	private class OnClickCreateQRListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			Intent i = new Intent();
			// 传递数据
			i.setClass(StatusActivity.this, InputQRInfoActivity.class);
			i.putExtra("ExtraTitle", getString(R.string.CREATE_QR_PAGE_TITLE));
			// The launches of InputQRInfoActivity differ only in their title and ExtraIndex: 1
			// here, 3 for NFC writing and 2 in OnClickInputQRListener.
			i.putExtra("ExtraIndex", 1);
			startActivity(i);

		}
	}

	//写入NFC
	private class OnClickWriteNFCListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent i = new Intent();
			// 传递数据
			i.setClass(StatusActivity.this, InputQRInfoActivity.class);
			i.putExtra("ExtraTitle", getString(R.string.PRINTER_SETTING_ITEM_WRITE_NFC));
			i.putExtra("ExtraIndex", 3);
			startActivity(i);
		}
	}

	private class OnClickInputQRListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			Intent i = new Intent();
			// 传递数据
			i.setClass(StatusActivity.this, InputQRInfoActivity.class);
			i.putExtra("ExtraTitle", getString(R.string.CREATE_QR_PAGE_TITLE));
			i.putExtra("ExtraIndex", 2);
			startActivity(i);

		}
	}

	/**
	 * Walks every NetworkInfo from getAllNetworkInfo and returns true at the first connected entry
	 * whose type name is WIFI. A null array skips the loop and returns retValue.
	 */
	public boolean wifiCharge() {
		boolean retValue = true;
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// 获取所有网络信息
		NetworkInfo[] info = connectivity.getAllNetworkInfo();
		if (info != null) {
			for (int i = 0; i < info.length; i++) {
				// 判断当前网络状态是否为连接状态
				if (info[i].getTypeName().equals("WIFI")
						&& info[i].isConnected()) {
					return true;
				}
			}
		}
		return retValue;
	}

}
