/*
 * Encodes the device details held in MainActivity.mDeviceInfo into a QR code, shows it on screen,
 * and on request turns it into a print job. onCreate encrypts the data, encodes it with zxing into
 * qrCodeBitMatrix and displays a scaled bitmap. onClickPrintQR later expands that same matrix into
 * raster bytes, loads the header and tail assets into MainActivity's static QR fields, and posts
 * OPN_SETQRPRINT to ControlThread, which joins and sends them. onClickPrintQR relies on the width,
 * height and qrCodeBitMatrix set by onCreate.
 */
package com.drataro.MobileSDC;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.velralio.mobilesdk.EncryptedDataCreator;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class CreateQRActivity extends Activity {
	
	private TextView topTextView = null;
	private ImageButton topBackImageButton = null;
	
	private ImageView qrImageView = null;
	
	/**
	 * Matrix size in modules, set in onCreate and reused by onClickPrintQR; both stay 0 if
	 * onCreate returns before encoding.
	 */
	private int width = 0;
	private int height = 0;
	
	/**
	 * Printed QR edge in millimetres, used with DEFAULT_DPI to size the on-screen bitmap.
	 */
	private static final int QR_CODE_SIZE = 39;
	private static final double INCH_TO_MM = 25.4;
	private static final int DEFAULT_DPI = 200;
    
    BitMatrix qrCodeBitMatrix;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_createqr);
		
		onLayoutItemInitial();
		setLayoutStyleWithDetail();

		byte[] qrData;
		try {
			// An IllegalArgumentException from the data creator ends setup after a toast, leaving
			// no matrix.
			qrData = EncryptedDataCreator.createForQR(MainActivity.mDeviceInfo);
		} catch (IllegalArgumentException e) {
			Toast.makeText(getApplicationContext(), R.string.MESSAGE_READ_QR_UNKNOWN_CODE, Toast.LENGTH_SHORT).show();
			return;
		}

		String encodeText = null;
		try {
			// ISO-8859-1 maps each byte to one char, so together with the matching CHARACTER_SET
			// hint the binary data reaches the symbol unchanged.
			encodeText = new String(qrData,"ISO-8859-1");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return;
		}

		QRCodeWriter writer = new QRCodeWriter();
		Hashtable<EncodeHintType,Object> encodeHint = new Hashtable<EncodeHintType,Object>();
		encodeHint.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
		// Low error correction keeps the symbol as small as the data allows.
		encodeHint.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);

		try {
			// Requesting 1x1 makes QRCodeWriter return the matrix at its smallest size, one cell
			// per module, which the pixel loop here and onClickPrintQR rely on.
			qrCodeBitMatrix = writer.encode(encodeText, BarcodeFormat.QR_CODE, 1, 1, encodeHint);
		} catch (WriterException e) {
			e.printStackTrace();
			return;
		}
		width = qrCodeBitMatrix.getWidth();
		height = qrCodeBitMatrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				// Row-major fill: pixel (x, y) sits at y*width + x, with dark modules black and
				// light ones white.
				pixels[offset + x] = qrCodeBitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

		// dots per mm at the default DPI, times the printed QR size in mm
		double dpm = (DEFAULT_DPI / INCH_TO_MM);
		// 200 / 25.4 gives about 7.874 dots per mm; times 39 mm that is 307.09, and adding 0.5
		// before truncating gives 307 px per side.
		int qrCodeTotalWidth = (int) ((dpm * QR_CODE_SIZE) + 0.5);
    	// Filtering is off, so module edges stay sharp instead of being blended into grey.
    	Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, qrCodeTotalWidth, qrCodeTotalWidth, false);
    	
		ImageView imageview = (ImageView)findViewById(R.id.qrImageView);
		imageview.setImageBitmap(newBitmap);
	}
	
	public void onLayoutItemInitial() {
		topTextView = (TextView) findViewById(R.id.topTextView);
		topBackImageButton = (ImageButton) findViewById(R.id.topBackImageButton);
		
		qrImageView = (ImageView) findViewById(R.id.qrImageView);
	}
	
	public void setLayoutStyleWithDetail() {
		ViewGroup.LayoutParams layoutParams = null;
		
		layoutParams = topTextView.getLayoutParams();
		layoutParams.width = DisplayConstant.displayWidth;
		layoutParams.height = (int) (DisplayConstant.displayHeight * 0.08f);
		topTextView.setLayoutParams(layoutParams);
		
		layoutParams = topBackImageButton.getLayoutParams();
		layoutParams.width = (int)(DisplayConstant.displayWidth * 0.2f);
		layoutParams.height = (int)(DisplayConstant.displayHeight * 0.08f);
		topBackImageButton.setLayoutParams(layoutParams);
		
		layoutParams = qrImageView.getLayoutParams();
		layoutParams.width = (int)(DisplayConstant.displayWidth * 0.8f);
		// Height copies width, so the QR view stays square at 80% of display width.
		layoutParams.height = layoutParams.width;
		qrImageView.setLayoutParams(layoutParams);
	}
	
	public void onClickPrintQR(View view) {
		
		// each module becomes 32 rows of 4 bytes per column
		MainActivity.QRData = new byte[width*4*height*32];
		// For a 29-module matrix, each module row takes 29*4*32 = 3712 bytes and the whole raster
		// 107648 bytes; dark modules become 0xFF bytes and light ones 0.
		for (int y=0; y<height; y++) {
			int offset = width * y * 4 * 32;
			for (int x=0; x<width; x++) {
				for (int i=0; i<32; i++) {
					// The index is the line start (offset + i*width*4) plus the module's 4-byte
					// column x*4, so each module fills 32 pixels across on each of its 32 lines.
					MainActivity.QRData[x*4+width*i*4+offset]= (byte) (qrCodeBitMatrix.get(x, y) ? 0xFF : 0);
					MainActivity.QRData[x*4+width*i*4+offset+1]= (byte) (qrCodeBitMatrix.get(x, y) ? 0xFF : 0);
					MainActivity.QRData[x*4+width*i*4+offset+2]= (byte) (qrCodeBitMatrix.get(x, y) ? 0xFF : 0);
					MainActivity.QRData[x*4+width*i*4+offset+3]= (byte) (qrCodeBitMatrix.get(x, y) ? 0xFF : 0);
				}
			}
		}
		
		InputStream reader = null;
		try {
			// HEAD.bin is read whole into QRDataH, sized by available().
			reader = getResources().getAssets().open("HEAD.bin");
			int length = reader.available();
			MainActivity.QRDataH = new byte[length];
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			reader.read(MainActivity.QRDataH);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The size line gives the raster in pixels, 32 per module each way; e.g. 29 modules gives
		// DATAPIXELS=928x928x1, which matches the 116-byte lines built above.
		String ss = "\r\nDATAPIXELS="+width*32+"x"+height*32+"x1\r\nDATABEGIN\r\n";
		MainActivity.QRDataS = new byte[ss.length()];
		MainActivity.QRDataS = ss.getBytes();
		try {
			reader = getResources().getAssets().open("TAIL.bin");
			int length = reader.available();
			MainActivity.QRDataT = new byte[length];
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			reader.read(MainActivity.QRDataT);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Only the request code is posted; ControlThread reads the four static parts when it
		// handles OPN_SETQRPRINT.
		ControlThread.sendMsg(MainActivity.OPN_SETQRPRINT);
	}
	
	public void onClickTopBack(View view ) {
		finish();
	}
}
