/*
 * Java bridge to the native scan library, which is loaded once when the class is initialized. Its
 * public methods forward straight to matching native methods. The public JNICallback methods relay
 * status, progress, preview lines and image paths to the one registered ScanListener, and drop
 * them when none is set. Set the listener before DoScanImage so that no early callbacks are lost.
 */
package com.drataro.scan;

import android.content.res.AssetManager;
import android.util.Log;

public class ScanInterface {
	
	static {
		// A missing native library makes class initialization fail, before any method here can
		// run.
		System.loadLibrary("scan");
	}
	
	public ScanInterface() {
	}
	
	public void InitConfigFilesWithAssets(AssetManager assetMgr){
		JNIInitConfigFilesWithAssets(assetMgr);
	}
	
	/**
	 * Static, so scanner info can be checked without creating an instance.
	 */
	public static DeviceInfo CheckScannerInfo(String uri){
		return JNICheckScannerInfo(uri);
	}
	
	public ScanJobInfo DefaultPreviewInfo(){
		return JNIDefaultPreviewInfo();
	}
	
	public boolean DoScanImage(String uri, ScanJobInfo job){
		return JNIDoScanImage(uri, job);
	}
	
	public void Cancel(){
		JNICancel();
	}
	
	public boolean IsCanceled(){
		return JNIIsCanceled();
	}
	
	private native boolean JNIIsCanceled();
	private native void JNIInitConfigFilesWithAssets(AssetManager assetMgr);
	private static native DeviceInfo JNICheckScannerInfo(String uri);
	private native ScanJobInfo JNIDefaultPreviewInfo();
	private native boolean JNIDoScanImage(String uri, ScanJobInfo job);
	private native void JNICancel();
	
	public final String LOG_TAG = "ScanInterface";
	
	public static final int SCAN_FAILED = -1;
	public static final int SCAN_CONNECT_FAILED = -2;
	public static final int SCAN_OPERATION_TIMEOUT = -3;
	public static final int SCAN_ADF_PAPER_JAM = -4;
	public static final int SCAN_FLETBED_COVER_OPEN = -5;
	public static final int SCAN_ADF_COVER_OPEN = -6;
	public static final int SCAN_ADF_PAPER_EMPTY = -7;
	public static final int SCAN_DEVICE_BUSY = -8;
	public static final int SCAN_CANCELED = -9;
	public static final int SCAN_NOT_ENOUGH_SPACE = -10;
	
	public static final int SCAN_CONNECT_SUCCESS = 1;
	public static final int SCAN_WARMING_UP = 2;
	public static final int SCAN_START = 3;
	public static final int SCAN_PAGE_COMPLETED = 4;
	public static final int SCAN_JOB_COMPLETED = 5;
	
	/**
	 * Only one listener is held: a later setScanListener call replaces it, and null turns relaying
	 * off.
	 */
	private ScanListener mListener = null;
	
	/**
	 * Status is logged at info level before relaying, so each step reaches the log even when no
	 * listener is set.
	 */
	public void JNICallbackScanStatus(final int step, final int status) {
		Log.i(LOG_TAG, "JNICall: step=" + step + ", status=" + status);
		if (mListener != null) {
			mListener.ScanStatusCallback(step, status);
		}
	}
	
	public void JNICallbackScanProgress(final int page, final int progress) {
		if (mListener != null) {
			mListener.ScanProgressCallback(page, progress);
		}
	}
	
	public void JNICallbackPreviewImage(final int index, final byte[] lineData, final int lineBytes) {
		if (mListener != null) {
			mListener.PreviewImageCallback(index, lineData, lineBytes);
		}
	}

	public void JNICallbackScanImage(final int page, final String path, final int type) {
		Log.d(LOG_TAG, "JNICallbackScanImage:" + path);
		
		if (mListener != null) {
			mListener.ScanImageCallback(page, path, type);
		}
	}
	
	public void setScanListener(ScanListener listener) {
		mListener = listener;
	}
}
