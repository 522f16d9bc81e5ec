/*
 * Prints a blank 100 by 100 test image through a native page-description library, sending each
 * generated block to the current printer's IP address with Network.sendJob. printImage runs the
 * whole job on a new thread: one handle is created, then job start, page start, page image, page
 * end and job end are called on it in that order, and the handle is deleted last. The job header,
 * page data and job trailer bytes are each sent as soon as they are produced.
 */
package com.drataro.MobileSDC;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class ImagePrint {
	
	public native long   PMX_CreateHandle(byte[] jobid);
	public native void   PMX_DeleteHandle(long handle);
	public native byte[]   PMX_StartJob(long handle, PMXJobInfo jobInfo);
	public native byte[]   PMX_EndJob(long handle);
	public native int   PMX_StartPage(long handle, PMXPageInfo pageInfo);
	public native int   PMX_EndPage(long handle);
	public native byte[] PMX_PrintPageImage(long handle, PMXPageInfo pageInfo, long origin_x, long origin_y,
			long width, long height, int AM,
			PMXBitmapInfo bitmapInfo);
	
	public void printImage()
	{
		Thread printIt = new Thread(new Runnable(){
				public void run() {
					PMXJobInfo JobInfo = new PMXJobInfo();
					PMXPageInfo PageInfo = new PMXPageInfo();
					PMXBitmapInfo BitmapInfo = new PMXBitmapInfo();
					JobInfo.color = 0;
					JobInfo.duplex = 0;
					JobInfo.binding = 0;
					JobInfo.mediatype = 0;
					JobInfo.tray = 0;
					JobInfo.copies = 1;
					PageInfo.orientation = 1;
					PageInfo.papersize = 0;
					PageInfo.dither = 0;
					PageInfo.color_profile = 0;
					BitmapInfo.bitmapformat = 1;
					BitmapInfo.alignformat = 4;
					BitmapInfo.bitcount= 24;
					BitmapInfo.width = 100;
					BitmapInfo.height = 100;
					BitmapInfo.index= new byte[4];
					
					//bitmap
					Bitmap bufferBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
					Paint paint = new Paint();
					Canvas bufferCanvas = new Canvas(bufferBitmap);
					paint.setColor(Color.WHITE);
					bufferCanvas.drawRect(0, 0, 100, 100, paint);
					
					int[] image = new int[10000];
					bufferBitmap.getPixels(image, 0, 100, 0, 0, 100, 100);
					
					BitmapInfo.image = image;
					
					long lpHandle = PMX_CreateHandle(null);
					byte[] lpJobHeader = PMX_StartJob(lpHandle,JobInfo);
					Network.sendJob(MainActivity.currentPrinter.IP,lpJobHeader);
					PMX_StartPage(lpHandle,PageInfo);
					byte[] lpDest = PMX_PrintPageImage(lpHandle, PageInfo,
							0, 0, 100, 100, 0, BitmapInfo);
					Network.sendJob(MainActivity.currentPrinter.IP,lpDest);
					PMX_EndPage(lpHandle);
					lpDest = PMX_EndJob(lpHandle);
					Network.sendJob(MainActivity.currentPrinter.IP,lpDest);
					PMX_DeleteHandle(lpHandle);
				}
			});
		printIt.start();
	}
	
	static{
		try{
		// Runs once when the class is initialized, so the library is loaded before any PMX method
		// can be called.
		System.loadLibrary("print");
		}catch(Exception e){
			e.printStackTrace(System.out);
		}
	}
}
