/*
 * Public contract for device authentication: authenticate starts it, the handler receives complete
 * or an error code, and cancelAuthentication stops it.
 */
package com.velralio.mobilesdk;

public interface DeviceAuthentication {

    boolean authenticate(DeviceAuthenticationHandler handler);

    void cancelAuthentication();

    interface DeviceAuthenticationHandler {

        void complete();

        void error(DeviceAuthenticationErrorCode errorCode);
    }

    enum DeviceAuthenticationErrorCode {

        UNSUPPORTED_MOBILE,

        INVALID_MOBILE_SETTING,

        UNSUPPORTED_DEVICE,

        INVALID_DEVICE_SETTING,

        UNKNOWN
    }
}
