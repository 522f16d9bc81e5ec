package com.drataro.MobileSDC;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows the scan preview bitmap; ScanActivity sets the bitmap and redraws it as rows arrive.
 */
public class PreviewImageView extends ImageView {

	/**
	 * This two-argument constructor lets the layout inflater build the view from XML.
	 */
	public PreviewImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
