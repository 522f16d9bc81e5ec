package com.drataro.MobileSDC;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	/**
	 * Shows the string as a short toast.
	 */
	public static void showToast(Context context, int stringId) {
		// stringId is a string resource id; makeText looks up its text.
		Toast.makeText(context, stringId, Toast.LENGTH_SHORT).show();
	}
}
