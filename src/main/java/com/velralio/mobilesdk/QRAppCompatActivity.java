/*
 * Ties a QRReader to an AppCompatActivity's lifecycle, starting it on resume, stopping it on
 * pause, and restarting it around re-inflating the layout on a configuration change. Subclasses
 * supply the layout id and SurfaceView, and setQRReader must be called before onResume, since
 * mQRReader is used without a null check.
 */
package com.velralio.mobilesdk;

import android.content.res.Configuration;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceView;

public abstract class QRAppCompatActivity extends AppCompatActivity  implements
        QRActivityInterface {
  private QRReader mQRReader;

  void setQRReader(QRReader qrReader) {
    mQRReader = qrReader;
  }

  @Override
  protected void onResume() {
    super.onResume();
    mQRReader.init();
  }

  @Override
  protected void onPause() {
    super.onPause();
    mQRReader.terminate();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    mQRReader.terminate();
    setContentView(getLayoutId());
    mQRReader.init();
  }

  @Override
  public abstract int getLayoutId();

  @Override
  public abstract SurfaceView getSurfaceView();
}
