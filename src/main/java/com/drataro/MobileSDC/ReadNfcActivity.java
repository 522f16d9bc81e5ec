/*
 * Reads device info from an NFC tag through the SDK's NFCReader, scanning only while the screen is
 * in the foreground: onResume starts the scan and onPause stops it. A successful read stores the
 * DeviceInfo in MainActivity.mDeviceInfo and in the SampleApplication, then closes with RESULT_OK
 * for the caller. A read error shows a toast and closes the screen. If the scan cannot start, the
 * system NFC adapter is checked to tell a missing adapter from a disabled one.
 */
package com.drataro.MobileSDC;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Vibrator;
import android.widget.Toast;

import com.velralio.mobilesdk.DeviceInfo;
import com.velralio.mobilesdk.DeviceInfoReader;
import com.velralio.mobilesdk.NFCActivity;
import com.velralio.mobilesdk.NFCReader;

public class ReadNfcActivity extends NFCActivity
{
    /**
     * Created in onCreate; onResume and onPause both check it for null before use.
     */
    private NFCReader mReader;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_touchnfc);
        mReader = new NFCReader(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (mReader != null)
        {
            // Started on every resume, because onPause stops it each time the screen leaves the
            // foreground.
            boolean result = mReader.startScan(new DeviceInfoReader.DeviceInfoReaderHandler()
            {
                @Override
                public void complete(DeviceInfo device)
                {
                    vibrate();
                    // Stored before RESULT_OK is set, so PrinterListActivity.onActivityResult can
                    // read the connection list from MainActivity.mDeviceInfo.
                    MainActivity.mDeviceInfo = device;
                    SampleApplication application = (SampleApplication) getApplication();
                    application.setCurrentDeviceInfo(device);
                    setResult(android.app.Activity.RESULT_OK);
                    finish();
                }

                @Override
                public void confirm(DeviceInfoReader.DeviceInfoReaderResumer resumer)
                {
                    // Every confirmation request from the reader is answered with cancel.
                    resumer.cancel();
                }

                @Override
                public void error(DeviceInfoReader.DeviceInfoReaderErrorCode code)
                {
                    vibrate();
                    // Shows the error code's enum name. No result is set, so the caller gets the
                    // default canceled result, which PrinterListActivity ignores.
                    Toast.makeText(getApplicationContext(), "error : " + code.name(), Toast.LENGTH_LONG).show();
                    finish();
                }
            });

            // When startScan returns false, the system adapter is checked. With no adapter, an
            // alert says NFC cannot be used, and OK closes the screen. With the adapter switched
            // off, OK keeps the screen open and Cancel closes it.
            if ( !result)
            {
                NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
                if (adapter == null)
                {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.ERROR_NFC_CANNOT_USE)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ALERT_OK, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    finish();
                                }
                            })
                            .show();
                }
                else if ( !adapter.isEnabled() )
                {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.ERROR_NFC_DISABLED)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ALERT_OK, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                }
                            })
                            .setNegativeButton(R.string.ALERT_CANCEL,new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    finish();
                                }
                            })
                            .show();
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (mReader != null)
        {
            mReader.stopScan();
        }
    }

    private void vibrate()
    {
        Vibrator vib = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        // Vibrates for 200 ms, on success and on error alike.
        vib.vibrate(200);
    }
}
