package com.velralio.mobilesdk;

/**
 * The factory with device class creating
 */
class DeviceFactory {
    private DeviceFactory() {
    }

    /**
     * Create the instance of device
     * @param deviceInfo : device info
     * @return instance of device if device info is valid
     *         otherwise null
     */
    static Device create(DeviceInfo deviceInfo) {
        // Only MFP is built; any other type gives null, and callers treat null as unsupported.
        Device device = null;
        DeviceInfo.DeviceType deviceType = deviceInfo.getDeviceType();
        if (deviceType == null) {
            return null;
        }
        switch (deviceType) {
            case MFP:
                device = new MFP(deviceInfo);
                break;
            default:
                break;
        }
        return device;
    }

    /**
     * Create the instance of device
     * @param deviceType : device type
     * @param connectionInfo : a connection information
     * @return instance of device if device info is valid
     *         otherwise null
     */
    static Device create(DeviceInfo.DeviceType deviceType, ConnectionInfo connectionInfo) {
        Device device = null;
        if (deviceType == null) {
            return null;
        }
        switch (deviceType) {
            case MFP:
                // This overload makes an MFP with no DeviceInfo, only the given connection info.
                device = new MFP(null, connectionInfo);
                break;
            default:
                break;
        }
        return device;
    }
}
