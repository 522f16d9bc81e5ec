package com.velralio.mobilesdk;

import java.util.EnumMap;

/**
 * The interface of the device info reader
 */

public interface DeviceInfoReader {
    /**
     * The interface to get result between reader and user
     */
    interface DeviceInfoReaderHandler {
        /**
         * Called after reading device data successfully
         * @param deviceInfo Created information about device
         */
        void complete(DeviceInfo deviceInfo);
        /**
         * The direct connection will be used only after the confirmation to the user of preferred device direct connection
         * @param resumer Resume that calling {@link DeviceInfoReaderResumer#resume()} or cancel that calling {@link DeviceInfoReaderResumer#cancel()}
         */
        void confirm(DeviceInfoReaderResumer resumer);

        /**
         * Called when reading device data have problem or user cancel reading via QR(ex: Camera)
         * @param errorCode {@link DeviceInfoReaderErrorCode}
         */
        void error(DeviceInfoReaderErrorCode errorCode);
    }

    /**
     * List of supported error code
     */
    enum DeviceInfoReaderErrorCode {
        /**
         * Mobile OS is unsupported
         */
        UNSUPPORTED_MOBILE,
        /**
         * Invalid mobile setting (Bluetooth is off, location is off...)
         */
        INVALID_MOBILE_SETTING,
        /**
         * Invalid device format
         */
        INVALID_FORMAT,
        /**
         * The version of the current data is higher than one the current SDK supports
         */
        FUTURE_VERSION,
        /**
         * Unsupported device, user should check device model name
         */
        UNSUPPORTED_DEVICE,
        /**
         * Invalid device setting
         */
        INVALID_DEVICE_SETTING,
        /**
         * Can not found device. User should try again after finding device.
         */
        DEVICE_NOT_FOUND,
        /**
         * The unknown error occurred
         */
        UNKNOWN,
    }

    /**
     * The interface to resume reading device data when the direct connection is allowed by user
     * Cancel reading device data when the direct connection is not allowed by user
     * <p>
     * @see DeviceInfoReaderHandler
     * @see DeviceInfoReaderHandler#confirm(DeviceInfoReaderResumer)
     */
    interface DeviceInfoReaderResumer {
        /**
         * Resume reading when it required
         */
        void resume();

        /**
         * Cancel reading when it is need
         */
        void cancel();
    }

    /**
     * Mapping from parse error codes to {@link DeviceInfoReaderErrorCode}
     */
    EnumMap<DeviceInfoParser.ParseErrorCode, DeviceInfoReaderErrorCode> mErrorMap =
            new EnumMap<DeviceInfoParser.ParseErrorCode, DeviceInfoReaderErrorCode>(DeviceInfoParser.ParseErrorCode.class) {
                {
                    // UNKNOWN has no entry, so a lookup for it returns null and implementations
                    // must supply their own fallback.
                    put(DeviceInfoParser.ParseErrorCode.FUTURE_VERSION, DeviceInfoReaderErrorCode.FUTURE_VERSION);
                    put(DeviceInfoParser.ParseErrorCode.INVALID_FORMAT, DeviceInfoReaderErrorCode.INVALID_FORMAT);
                    put(DeviceInfoParser.ParseErrorCode.UNSUPPORTED_DEVICE, DeviceInfoReaderErrorCode.UNSUPPORTED_DEVICE);
                    // OLD_VERSION is reported to readers as INVALID_FORMAT, while
                    // DeviceInfoCreator maps it to UNKNOWN.
                    put(DeviceInfoParser.ParseErrorCode.OLD_VERSION, DeviceInfoReaderErrorCode.INVALID_FORMAT);
                }
            };

    /**
     * All request data will be call back via {@link DeviceInfoReaderHandler#complete(DeviceInfo)}
     * User will resume reading via {@link DeviceInfoReaderResumer#resume()} or cancel {@link DeviceInfoReaderResumer#cancel()} when required
     * @param handler The interface to get result of reading data from device
     * @return {@code true} if can start read data otherwise false
     * @see DeviceInfoReaderHandler
     * @throws IllegalArgumentException if handler is null
     */
    boolean startScan(DeviceInfoReaderHandler handler) throws IllegalArgumentException;

    /**
     * Stop all current reading task
     */
    void stopScan();
}
