/*
 * Screen that hands the shared device info from MainActivity to an NFCWriter, and keeps writing
 * armed only while the screen is in the foreground. The writer is built once in onCreate, started
 * in each onResume and stopped in each onPause. On complete, the handler vibrates, shows a short
 * notice and closes the screen. On error, it vibrates and shows a long notice but leaves the
 * screen open. When startWrite returns false, the NFC adapter is checked so a dialog can explain
 * why.
 */
package com.drataro.MobileSDC;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Vibrator;
import android.widget.Toast;

import com.velralio.mobilesdk.NFCActivity;
import com.velralio.mobilesdk.NFCWriter;

public class WriteNfcActivity extends NFCActivity {
	
	/**
	 * Set once in onCreate and reused across every resume and pause cycle.
	 */
	private NFCWriter mWriter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_touchnfc);
		
		mWriter = new NFCWriter(this);
	}

	@Override
    protected void onResume() {
        super.onResume();
        
        if (mWriter != null) {
        	final SampleApplication application = (SampleApplication)getApplication();
        	// Started again on each resume because onPause stops it.
        	boolean result = mWriter.startWrite(MainActivity.mDeviceInfo, new NFCWriter.NFCWriterHandler() {
				@Override
				public void complete() {
					vibrate();
					Toast.makeText(getApplicationContext(), R.string.WRITE_COMPLETED, Toast.LENGTH_SHORT).show();
					finish();
				}
				
				@Override
				public void error(NFCWriter.NFCWriterErrorCode resultCode) {
					vibrate();
					Toast.makeText(getApplicationContext(), R.string.MESSAGE_WRITE_NFC_UNKNOWN_CODE, Toast.LENGTH_LONG).show();
				}
			});
        	
        	if (!result) {
        		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        		// A null adapter means the device has no NFC, so the only button closes the
        		// screen.
        		if (adapter == null) {
        			// NFC not available
        			new AlertDialog.Builder(this)
        				.setMessage(R.string.ERROR_NFC_CANNOT_USE)
        				.setCancelable(false)
        				.setPositiveButton(R.string.ALERT_OK, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
        				.show();
        		} else if (!adapter.isEnabled()) {
        			// NFC disabled
        			new AlertDialog.Builder(this)
        				.setMessage(R.string.ERROR_NFC_DISABLED)
        				.setCancelable(false)
        				.setPositiveButton(R.string.ALERT_OK, new DialogInterface.OnClickListener(){
							// OK only dismisses the dialog and the screen stays, so startWrite is
							// next tried on the following onResume.
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						})
						.setNegativeButton(R.string.ALERT_CANCEL, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
        				.show();
        		}
        	}
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        if (mWriter != null) {
        	// Pairs with startWrite in onResume so the writer is not left running in the
        	// background.
        	mWriter.stopWrite();
        }
    }
    
    private void vibrate() {
    	Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
    	// Vibrates for 200 milliseconds, for both success and error.
    	vibrator.vibrate(200);
    }
}
