/*
 * Base class for device types. Subclasses supply ID, model name and PDL fetches and an existence
 * check. One constructor copies the DeviceInfo's connection list, and the other starts a
 * one-element list holding a target connection. postComplete and postError deliver results to a
 * FetchDeviceInfoHandler on the main thread, and do nothing when the handler is null.
 */
package com.velralio.mobilesdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

abstract class Device {

	protected DeviceInfo mDeviceInfo;

	protected List<ConnectionInfo> mConnectionInfoList;

	abstract DeviceInfo fetchID();

	abstract DeviceInfo fetchModelName();

	abstract DeviceInfo fetchPDL();

	abstract boolean checkExistence();

	protected Device(DeviceInfo deviceInfo) {
		// A null deviceInfo is replaced by an empty one, so getDeviceInfo never returns null. The
		// connection list stays null when the info or its list is null.
		mDeviceInfo = deviceInfo != null ? deviceInfo : new DeviceInfo();
		List<ConnectionInfo> connectionInfoList = deviceInfo != null ? deviceInfo
				.getConnectionInfoList() : null;
		if (connectionInfoList != null) {
			// Copies into a new list so later changes to the DeviceInfo's list do not show here;
			// the elements themselves are shared.
			mConnectionInfoList = new ArrayList<ConnectionInfo>();
			for (ConnectionInfo connectionInfo : connectionInfoList) {
				mConnectionInfoList.add(connectionInfo);
			}
		}
	}

	protected Device(DeviceInfo deviceInfo, ConnectionInfo targetConnectionInfo) {
		mDeviceInfo = deviceInfo != null ? deviceInfo : new DeviceInfo();
		mConnectionInfoList = new ArrayList<ConnectionInfo>();
		mConnectionInfoList.add(targetConnectionInfo);
	}

	DeviceInfo getDeviceInfo() {
		return mDeviceInfo;
	}

	protected void postComplete(final FetchDeviceInfoHandler handler) {
		// Posting to the main looper runs the callback on the UI thread, after earlier posted
		// work.
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				if (handler != null) {
					handler.complete(mDeviceInfo);
				}
			}
		});
	}

	protected void postError(final FetchDeviceInfoHandler handler) {
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				if (handler != null) {
					handler.error();
				}
			}
		});
	}

	interface FetchDeviceInfoHandler {

		void complete(DeviceInfo deviceInfo);

		void error();
	}
}
