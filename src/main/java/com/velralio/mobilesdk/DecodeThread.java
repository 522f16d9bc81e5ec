/*
 * Runs a looper thread that hosts a DecodeHandler set up with ZXing hints for the barcode formats,
 * an optional character set and a result point callback. getHandler waits on a one-count latch
 * until run has created the handler, so it may be called right after start.
 */
package com.velralio.mobilesdk;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

class DecodeThread extends Thread {

	private final QRReaderHandler mQRReaderHandler;

	private final CountDownLatch mHandlerInitLatch;

	private final Map<DecodeHintType, Object> mHints;

	private Handler mHandler;

	DecodeThread(QRReaderHandler qrReaderHandler,
			Collection<BarcodeFormat> decodeFormats, String characterSet,
			ResultPointCallback resultPointCallback) {

		this.mQRReaderHandler = qrReaderHandler;
		mHandlerInitLatch = new CountDownLatch(1);

		mHints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		mHints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		if (characterSet != null) {
			mHints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		mHints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
	}

	@Override
	public void run() {
		// Looper.prepare must come before the Handler is created on this thread.
		Looper.prepare();
		mHandler = new DecodeHandler(mQRReaderHandler, mHints);
		// The count drops only after mHandler is assigned, so the released getHandler sees it.
		mHandlerInitLatch.countDown();
		Looper.loop();
	}

	Handler getHandler() {
		try {
			mHandlerInitLatch.await();
		} catch (InterruptedException ie) {
		}
		return mHandler;
	}
}
