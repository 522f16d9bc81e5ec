package com.velralio.mobilesdk;

import android.os.Handler;
import android.support.annotation.Nullable;

import com.velralio.mobilesdk.ConnectionInfo.ConnectionType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Device information
 */

public final class DeviceInfo {
    private static final String ILLEGAL_HANDLER_MESSAGE = "'handler' must not be null.";
    private static final String ILLEGAL_DEVICE_TYPE_MESSAGE = "'deviceType' must not be null.";
    private static final String ILLEGAL_CONNECTION_LIST_MESSAGE = "'connectionList' must not be null or empty.";

    /**
     * The interface to get the result of device information creating
     */
    public interface DeviceInfoCreateHandler {
        /**
         * @param deviceInfo : created device info
         */
        void complete(DeviceInfo deviceInfo);

        /**
         * @param errorCode : device info creating errorCode
         */
        void error(DeviceInfoCreateErrorCode errorCode);
    }

    /**
     * Enumeration of {@link DeviceInfo} creating errorCode
     */
    public enum DeviceInfoCreateErrorCode {
        DEVICE_NOT_FOUND,
        UNKNOWN
    }

    /**
     * Type of device
     */
    public enum DeviceType {
        MFP("mfp");

        private String mName;

        DeviceType(String name) {
            mName = name;
        }

        String getName() {
            return mName;
        }

        /**
         * Matching is exact and case sensitive, and an unknown or null name gives null.
         */
        static DeviceType nameOf(String name) {
            for (DeviceType value : DeviceType.values()) {
                if (value.mName.equals(name)) {
                    return value;
                }
            }
            return null;
        }
    }

    /**
     * Try creating new {@link DeviceInfo}
     *
     * @param deviceType : device type
     * @param connectionList : connection info
     * @param handler : device info creating result callback
     * @return false if no device can be created for the device type
     *         otherwise true
     *         When device can not be found cause error, {@link DeviceInfoCreateHandler#error(DeviceInfoCreateErrorCode)}  will be call
     *         or {@link DeviceInfoCreateHandler#complete(DeviceInfo)} will be call
     * @throws IllegalArgumentException if handler or deviceType is null, or connectionList is null or empty
     */
    public static boolean create(DeviceType deviceType, List<ConnectionInfo> connectionList, DeviceInfoCreateHandler handler) throws IllegalArgumentException {
        if (handler == null) {
            throw new IllegalArgumentException(ILLEGAL_HANDLER_MESSAGE);
        }

        if (deviceType == null) {
            throw new IllegalArgumentException(ILLEGAL_DEVICE_TYPE_MESSAGE);
        }

        if (connectionList == null || connectionList.isEmpty()) {
            throw new IllegalArgumentException(ILLEGAL_CONNECTION_LIST_MESSAGE);
        }

        DeviceInfo deviceInfoBase = new DeviceInfo();
        deviceInfoBase.setDeviceType(deviceType);
        deviceInfoBase.setConnectionInfoList(connectionList);

        // A false return here means the type has no Device implementation, and the handler is
        // never called.
        Device device = DeviceFactory.create(deviceInfoBase);
        if (device == null) {
            return false;
        }

        // Each call creates its own executor, which is shut down once the fetch has run on its
        // worker thread.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(new FetchDeviceInfoTask(device, handler));
        executorService.shutdown();

        return true;
    }

    private List<ConnectionInfo> mConnectionInfoList;
    private DeviceType mDeviceType;
    private String mID;
    private ExtendedInfo mExtendedInfo;
    private boolean mIsAdmin;

    DeviceInfo() {

    }

    @Nullable
    String getID() {
        return mID;
    }

    @Nullable
    ExtendedInfo getExtendedInfo() {
        return mExtendedInfo;
    }

    boolean isAdmin() {
        return mIsAdmin;
    }

    ConnectionInfo getConnectionInfo(ConnectionType connectionType) {
        List<ConnectionInfo> connectionInfoList = getConnectionInfoList();

        if (connectionInfoList != null) {
            for ( ConnectionInfo connectionInfo : connectionInfoList) {
                if (connectionType == connectionInfo.getConnectionType()) {

                    return connectionInfo;
                }
            }
        }

        return null;
    }

    /**
     * Get {@link DeviceType}
     *
     * @return {@link DeviceType}
     */
    @Nullable
    public DeviceType getDeviceType() {
        return mDeviceType;
    }

    /**
     * Get list of {@link ConnectionInfo}
     *
     * @return list of {@link ConnectionInfo}, which will be not shared with SDK.
     *         return null if {@link DeviceInfo} has no {@link ConnectionInfo}
     */
    @Nullable
    public List<ConnectionInfo> getConnectionInfoList() {
        // A copy is returned so that changes callers make do not reach the stored list; the list
        // passed to the setter is kept by reference.
        return mConnectionInfoList == null ? null : new ArrayList<ConnectionInfo>(mConnectionInfoList);
    }

    void setDeviceType(DeviceType deviceType) {
        mDeviceType = deviceType;
    }

    void setConnectionInfoList(List<ConnectionInfo> connectionInfoList) {
        mConnectionInfoList = connectionInfoList;
    }

    void setID(String ID) {
        mID = ID;
    }

    void setExtendedInfo(ExtendedInfo extendedInfo) {
        this.mExtendedInfo = extendedInfo;
    }

    void setAdmin(boolean isAdmin) {
        mIsAdmin = isAdmin;
    }

    /**
     * Fetches the ID, model name and PDL in that order, after checking that the device exists,
     * then reports once through the handler.
     */
    private static class FetchDeviceInfoTask implements Runnable {
        private Handler mHandler;
        private Device mDevice;
        private DeviceInfoCreateHandler mCreateHandler;

        FetchDeviceInfoTask(Device device, DeviceInfoCreateHandler handler) {
            mDevice = device;
            mCreateHandler = handler;
            // The Handler is created in the constructor, so it binds to the caller's thread
            // Looper, and create() has to be called from a thread with a Looper; results are
            // posted back to that thread.
            mHandler = new Handler();
        }

        @Override
        public void run() {
            // If the device is not found, none of the fetches run and only DEVICE_NOT_FOUND is
            // reported.
            if (!mDevice.checkExistence()) {
                publishError();
                return;
            }
            // Failures of the separate fetches are not checked here, so complete is posted
            // whatever info they filled in.
            mDevice.fetchID();
            mDevice.fetchModelName();
            mDevice.fetchPDL();
            publishComplete(mDevice.getDeviceInfo());
        }

        private void publishError() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCreateHandler.error(DeviceInfoCreateErrorCode.DEVICE_NOT_FOUND);
                }
            });
        }

        private void publishComplete(final DeviceInfo deviceInfo) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCreateHandler.complete(deviceInfo);
                }
            });
        }
    }
}
