package com.velralio.mobilesdk;

import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceView;

/**
 * This is a abstract class for QR code reading.<br>
 * 
 * This class is used when the {@link android.support.v4.app.FragmentActivity} class is<br>
 * superclass of the activity for QR code reading.<br>
 * 
 * Only when using the android.support.v4 library, you can use this class.<br>
 * When using this class,you need to delegate the following methods to the activity for QR code reading;<br>
 *  * {@link #onResume()}
 *  * {@link #onPause()}
 *  * {@link #onConfigurationChanged(Configuration)}
 *  * {@link #getLayoutId()}
 *  * {@link #getSurfaceView()}
 *
 * Either class below also similar to this class. You can select the suitable class for superclass of the activity for QR code reading.<br>
 *  * {@link QRActivity} 
 *  * {@link QRAppCompatActivity}
 * 
 */
public abstract class QRFragmentActivity extends FragmentActivity implements QRActivityInterface {

    private QRReader mQRReader;

    
    @Override
    protected void onResume() {
        super.onResume();
        // Assumes setQRReader was already called by the QRReader constructor; if no reader was
        // built for this activity, mQRReader is null and this throws.
        mQRReader.init();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mQRReader.terminate();
    }

    /**
     * The layout is reloaded on a configuration change, so the camera and surface callback are
     * torn down first and rebuilt after the new content view exists.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) { 
        super.onConfigurationChanged(newConfig);
        
        // Must run before setContentView so the callback is removed from the old SurfaceView's
        // holder, not the new one.
        mQRReader.terminate();
        setContentView(getLayoutId());
        mQRReader.init();
    }
    
    /**
     * Setup method of {@link QRReader} object.<br>
     * 
     * This is a package private method for using {@link QRReader} class.<br>
     * You need to call this method to your activity from the constructor of {@link QRReader} class like below;<br>
     * 
     *   <pre>
     *      public QRReader(QRFragmentActivity activity) {
     *          if (activity == null) {
     *              throw new IllegalArgumentException(ILLEGAL_ACTIVITY_MESSAGE);
     *          }
     *          
     *          activity.setQRReader(this);
     *          ...
     *      }</pre>
     * 
     * @param reader {@link QRReader} object for QR code reading
     */
    void setQRReader(QRReader reader) {
        // The reader keeps this activity and this activity keeps the reader, so both live and die
        // together.
        mQRReader = reader;
    }
    
    /**
     * Define layout to use in this QR reading activity. Implement method must return layout-ID<br>
     * which has a SurfaceView which is used for capturing images from device's camera.<br>
     *
     * @return layout-ID includes android.view.SurfaceView
     */
    @Override
    public abstract int getLayoutId();
    
    /**
     * Define SurfaceView object which is used for rendering device capture image.<br>
     *
     * @return device capture SurfaceView object
     */
    @Override
    public abstract SurfaceView getSurfaceView();
}
