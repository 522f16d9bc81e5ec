package com.drataro.scan;

/**
 * These methods run from native callbacks in ScanInterface, during the scan call.
 */
public interface ScanListener {
	/* callback process status */
	public void ScanStatusCallback(int step, int status);
	/* callback process progress */
	public void ScanProgressCallback(int page, int progress);
	
	/* callback preview paper image */
	public void PreviewImageCallback(int index, byte[] lineData, int lineBytes);
	/* callback scan output paper image */
	public void ScanImageCallback(int page, String path, int type);
}
