package com.velralio.mobilesdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.SurfaceView;

/**
 * A class that introduces the function of QRReader.
 */
public abstract class QRActivity extends Activity implements QRActivityInterface {
  private QRReader mQRReader;

  /**
   * Must be called before onResume(), because onResume(), onPause() and onConfigurationChanged()
   * dereference mReader without a null check.
   */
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
    // The reader is stopped before the layout is rebuilt and started again afterwards, so it binds
    // to the new SurfaceView.
    mQRReader.terminate();
    setContentView(getLayoutId());
    mQRReader.init();
  }

  @Override
  public abstract int getLayoutId();

  @Override
  public abstract SurfaceView getSurfaceView();
}
