package com.velralio.mobilesdk;

import android.view.SurfaceView;

/**
 * Layout resource ID that the activity re-inflates after a configuration change.
 */
interface QRActivityInterface {
  int getLayoutId();

  /**
   * Gets the instance of SurfaceView for the preview of QRReader.
   *
   * @return The instance of SurfaceView.
   */
  SurfaceView getSurfaceView();
}
