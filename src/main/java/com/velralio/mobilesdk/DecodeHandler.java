/*
 * Decodes camera preview frames into barcode results on the decode thread's looper and posts each
 * outcome back to the QR reader handler. A DECODE message carries the frame bytes plus width and
 * height in arg1 and arg2. Frames taller than they are wide are rotated first. The decoder's
 * answer goes back as DECODE_SUCCEEDED with the Result or as DECODE_FAILED. QUIT stops the looper
 * and makes the handler ignore any later message.
 */
package com.velralio.mobilesdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Map;

class DecodeHandler extends Handler {

	private final QRReaderHandler mQRReaderHandler;

	private final MultiFormatReader mMultiFormatReader;

	private boolean mRunnnig = true;

	DecodeHandler(QRReaderHandler qrReaderHandler, Map<DecodeHintType, Object> hints) {

		mQRReaderHandler = qrReaderHandler;
		mMultiFormatReader = new MultiFormatReader();
		mMultiFormatReader.setHints(hints);
	}

	@Override
	public void handleMessage(Message message) {
		if(mRunnnig) {
			// message.what holds an ordinal of QRReaderHandler.Id, mapped back to the constant by
			// ordinalOf.
			switch (QRReaderHandler.Id.ordinalOf(message.what)) {
			case DECODE:
				decode((byte[])message.obj, message.arg1, message.arg2);
				break;
			case QUIT:
				mRunnnig = false;
				Looper.myLooper().quit();
				break;
			}
		}
	}

	private void decode(byte[] data, int width, int height) {

		PlanarYUVLuminanceSource source;
		// Rotates 90 degrees clockwise and moves only the first width*height bytes. For width 2,
		// height 3, pixel (0,0) goes to 0*3 + 3 - 0 - 1 = 2, the end of the new first row.
		if(width < height) {
			byte[] rotatedData = new byte[data.length];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					rotatedData[x * height + height - y - 1] = data[x + y * width];
				}
			}
			int tmp = width;
			width = height;
			height = tmp;
			data = rotatedData;

			source = CameraManager.get().buildLuminanceSource(data, width, height);

		} else {
			source = CameraManager.get().buildLuminanceSource(data, width, height);
		}
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		Result rawResult = null;
		try {
			// A frame with no readable code throws ReaderException, which leaves rawResult null
			// and is reported as DECODE_FAILED.
			rawResult = mMultiFormatReader.decodeWithState(bitmap);
		} catch (ReaderException re) {
		} finally {
			// Resets the reader after each attempt so that state from one frame does not carry
			// into the next.
			mMultiFormatReader.reset();
		}

		Message message;
		if (rawResult != null) {
			message = Message.obtain(
					mQRReaderHandler,
					QRReaderHandler.Id.DECODE_SUCCEEDED.ordinal(), rawResult);
			message.sendToTarget();
		} else {
			message = Message.obtain(
					mQRReaderHandler,
					QRReaderHandler.Id.DECODE_FAILED.ordinal());
			message.sendToTarget();
		}
	}
}
