/*
 * Holds whichever DeviceInfo was last passed to setCurrentDeviceInfo for code that can reach this
 * Application; it is null until set.
 */
package com.drataro.MobileSDC;

import android.app.Application;

import com.velralio.mobilesdk.DeviceInfo;

public class SampleApplication extends Application {

	private DeviceInfo mDeviceInfo;
	
	public void setCurrentDeviceInfo(DeviceInfo deviceInfo){
		mDeviceInfo = deviceInfo;
	}
	
	public DeviceInfo getCurrentDeviceInfo(){
		return mDeviceInfo;
	}
}
