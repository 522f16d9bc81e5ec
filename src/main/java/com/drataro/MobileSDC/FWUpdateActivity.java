/*
 * Shows the firmware version reported by the connected device next to the version bundled with the
 * app, and on confirmation loads the bundled firmware image into MainActivity.FWData and starts an
 * update. Work is split between this screen and ControlThread: the screen posts request codes with
 * ControlThread.sendMsg, and the thread answers through mainHandler, which onCreate registers with
 * it. The model string picks one of two bundled firmware variants, both for the displayed version
 * and for the asset file. An update runs confirm dialog, data load, OPN_SETFWUPDATE, then the
 * waiting and start replies, after which the screen closes; an error reply re-enables the button.
 */
package com.drataro.MobileSDC;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class FWUpdateActivity extends Activity {

	private TextView topTextView = null;
	private ImageButton topBackImageButton = null;
	private TextView topLineTextView = null;
	
	private TextView deviceTextView = null;
	private TextView deviceVersionTextView = null;
	private TextView appTextView = null;
	private TextView appVersionTextView = null;
	
	private Button updateFWButton = null;
	
	public Timer timer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fwupdate);
		
		// Registers this activity's handler so the control thread can post firmware replies here;
		// must run before SHOW_FWCHECKINFO is sent below.
		MainActivity.controlThread.fwUpdateActivityHandle = mainHandler;
		
		onLayoutItemInitial();
		setLayoutStyleWithDetail();
		
		//show bundled firmware version
		int index = MainActivity.currentPrinter.MODEL.indexOf("S", 2);
		if (index > 0) {
			appVersionTextView.setText(R.string.FW_VERSION_MF);
		} else {
			appVersionTextView.setText(R.string.FW_VERSION_P);
		}
		
		// Asks the control thread for the device version; the reply arrives as SHOW_FWCHECKINFO and
		// fills the device version text.
		ControlThread.sendMsg(MainActivity.SHOW_FWCHECKINFO);	
	}
	
	public void onLayoutItemInitial() {
		topTextView = (TextView)findViewById(R.id.topTextView);
		topBackImageButton = (ImageButton)findViewById(R.id.topBackImageButton);
		topLineTextView = (TextView)findViewById(R.id.topLineTextView);
		deviceTextView = (TextView)findViewById(R.id.deviceTextView);
		deviceVersionTextView = (TextView)findViewById(R.id.deviceVersionTextView);
		appTextView = (TextView)findViewById(R.id.appTextView);
		appVersionTextView = (TextView)findViewById(R.id.appVersionTextView);
		updateFWButton = (Button)findViewById(R.id.updateFWButton);
		
	}
	
	/**
	 * Each view gets a fraction of DisplayConstant's width and height, truncated to whole pixels;
	 * on a 1080-pixel-wide display the label columns get 810 pixels and the version columns 216.
	 * The update button gets half the width and keeps its layout height.
	 */
	public void setLayoutStyleWithDetail() {
		//top Text
		ViewGroup.LayoutParams topTextViewParams = topTextView.getLayoutParams();
		topTextViewParams.width = DisplayConstant.displayWidth;
		topTextViewParams.height = (int)(DisplayConstant.displayHeight*0.08f);
		topTextView.setLayoutParams(topTextViewParams);
		//back button
		ViewGroup.LayoutParams topBackButtonViewParams = topBackImageButton.getLayoutParams();
		topBackButtonViewParams.width = (int)(DisplayConstant.displayWidth*0.2f);
		topBackButtonViewParams.height = (int)(DisplayConstant.displayHeight*0.08f);
		topBackImageButton.setLayoutParams(topBackButtonViewParams);
		
		//device label
		ViewGroup.LayoutParams deviceTextParams = deviceTextView.getLayoutParams();
		deviceTextParams.width = (int)(DisplayConstant.displayWidth*0.75f);
		deviceTextParams.height = (int)(DisplayConstant.displayHeight*0.3f);
		deviceTextView.setLayoutParams(deviceTextParams);
		
		//device version
		ViewGroup.LayoutParams deviceVersionParam = deviceVersionTextView.getLayoutParams(); 
		deviceVersionParam.width = (int)(DisplayConstant.displayWidth*0.2f);
		deviceVersionParam.height = (int)(DisplayConstant.displayHeight*0.3f);
		deviceVersionTextView.setLayoutParams(deviceVersionParam);
		
		ViewGroup.LayoutParams appTextParams = appTextView.getLayoutParams();
		appTextParams.width = (int)(DisplayConstant.displayWidth*0.75f);
		appTextParams.height = (int)(DisplayConstant.displayHeight*0.3f);
		appTextView.setLayoutParams(appTextParams);
		
		ViewGroup.LayoutParams appVersionParam = appVersionTextView.getLayoutParams();
		appVersionParam.width = (int)(DisplayConstant.displayWidth*0.2f);
		appVersionParam.height = (int)(DisplayConstant.displayHeight*0.3f);
		appVersionTextView.setLayoutParams(appVersionParam);
		
		ViewGroup.LayoutParams updateFWButtonParam = updateFWButton.getLayoutParams();
		updateFWButtonParam.width = (int)(DisplayConstant.displayWidth*0.5);
		updateFWButton.setLayoutParams(updateFWButtonParam);
		
	}
	
	public void OnCLickFWUpdate(View v) {

		// Nothing is loaded or sent until the user confirms; Cancel just dismisses the dialog.
		new AlertDialog.Builder(FWUpdateActivity.this)
	    .setMessage(getString(R.string.ALERT_FW_UPDATE_CONFIRM))
	    .setPositiveButton(getString(R.string.ALERT_OK), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	        	//get brn file data
	        	int index = 0;
	    		InputStream in = null;
	    		try {
	    			index = MainActivity.currentPrinter.MODEL.indexOf("S", 2);
	    			if (index > 0) {
	    				in = getResources().getAssets().open("ALL_PRO3_LC_PDL_MF.brn");
	    			} else {
	    				in = getResources().getAssets().open("ALL_PRO3_LC_PDL_P.brn");
	    			}
	    			// The array is sized from available() and then filled by one read call; the
	    			// image goes in the shared MainActivity.FWData field rather than with the
	    			// message, since sendMsg carries only a code, so it is filled before
	    			// OPN_SETFWUPDATE is sent at the end of this handler.
	    			int length = in.available();
	    			MainActivity.FWData = new byte[length];
	    			
	    		} catch (IOException e1) {
					e1.printStackTrace();
				}
	    		try {
	    			in.read(MainActivity.FWData);
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		}
	    		try {
	    			// Each step has its own try block, so a failed read still reaches close.
	    			in.close();
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		}
	    		// The button stays disabled until OPN_FWUPDATEERROR re-enables it, preventing a second
	    		// update request while one is pending.
	    		updateFWButton.setEnabled(false);
	    		ControlThread.sendMsg(MainActivity.OPN_SETFWUPDATE);
	        }
	     })
	    .setNegativeButton(getString(R.string.ALERT_CANCEL), new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {

	    	}
	    })
	    .show();
		
	}
	
	public void onClickTopBack(View v) {
		this.finish();
	}
	
	
	/**
	 * Created when the activity object is constructed, so it exists before onCreate registers it;
	 * the no-argument Handler binds to the creating thread's Looper, the main thread, so
	 * handleMessage may update views directly.
	 */
	public Handler mainHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			// OPN_FWUPDATEWAITING is answered with OPN_FWUPDATESTART, and OPN_FWUPDATESTART sends
			// SHOW_FWUPDATESTART and closes this screen, so the steps run in that order.
			case MainActivity.OPN_FWUPDATEWAITING:
				ControlThread.sendMsg(MainActivity.OPN_FWUPDATESTART);
				break;
			case MainActivity.OPN_FWUPDATESTART:
				ControlThread.sendMsg(MainActivity.SHOW_FWUPDATESTART);
				finish();
				break;
			case MainActivity.SHOW_FWCHECKINFO:
				// The device version is shown lower-cased only once currentPrinter and its VERSION
				// are set; otherwise the text is left as the layout set it.
				if ((MainActivity.currentPrinter != null) && (MainActivity.currentPrinter.VERSION != null))
					deviceVersionTextView.setText(MainActivity.currentPrinter.VERSION.toLowerCase());
				break;
			case MainActivity.OPN_FWUPDATEERROR:
				// Re-enables the button that was disabled when the update was requested, so the
				// user can retry, and tells them the machine is not ready.
				updateFWButton.setEnabled(true);
				ToastUtil.showToast(getApplicationContext(), R.string.MESSAGE_MACHINE_NOT_READY);
				break;
			}
		}
	};
	
	
	private class setExitTimer extends TimerTask {
		@Override
		public void run() {
            // Sends the same OPN_FWUPDATESTART request that the handler sends after
            // OPN_FWUPDATEWAITING.
            ControlThread.sendMsg(MainActivity.OPN_FWUPDATESTART);
		}
    }
}
