/*
 * Scans a QR code with the camera and hands the decoded device details back to MainActivity.
 * QRActivity supplies the camera framework, which asks this class for its layout and surface. The
 * QRReader built in onCreate is started in each onResume and stopped in each onPause, so scanning
 * runs only while the screen is in the foreground.
 */
package com.drataro.MobileSDC;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.SurfaceView;
import android.widget.Toast;

import com.velralio.mobilesdk.DeviceInfo;
import com.velralio.mobilesdk.DeviceInfoReader;
import com.velralio.mobilesdk.QRActivity;
import com.velralio.mobilesdk.QRReader;

public class ConnectByQR extends QRActivity {

    private QRReader mReader;

    @Override
    public SurfaceView getSurfaceView() {
        return (SurfaceView) findViewById(R.id.surface_view);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_readqr;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        mReader = new QRReader(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mReader != null) {
            // The handler is passed to startScan; complete and error both vibrate and then finish
            // the activity.
            boolean result = mReader.startScan(new DeviceInfoReader.DeviceInfoReaderHandler() {

                @Override
                public void complete(DeviceInfo device) {
                    vibrate();
                    // The result travels through the static MainActivity.mDeviceInfo rather than
                    // an Intent extra; RESULT_OK tells the caller that this field was just set.
                    MainActivity.mDeviceInfo = device;
                    setResult(Activity.RESULT_OK);
                    finish();
                }

                @Override
                public void error(DeviceInfoReader.DeviceInfoReaderErrorCode error) {
                    vibrate();
                    Toast.makeText(getApplicationContext(), "error : " + error.name(), Toast.LENGTH_LONG).show();
                    // There is no setResult call here, so the caller sees the default
                    // RESULT_CANCELED.
                    finish();
                }

                @Override
                public void confirm(DeviceInfoReader.DeviceInfoReaderResumer resumer) {
                    // Any confirmation the reader asks for is declined by cancelling the resumer.
                    resumer.cancel();
                }
            });
            // When startScan returns false, scanning could not start; the non-cancelable dialog
            // makes OK, which closes the screen, the only way out.
            if (!result) {
                new AlertDialog.Builder(this)
                        .setMessage("error_qr_not_have_camera")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mReader != null) {
            mReader.stopScan();
        }
    }

    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(200);
    }
}
