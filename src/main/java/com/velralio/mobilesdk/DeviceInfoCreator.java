package com.velralio.mobilesdk;

import java.nio.charset.Charset;
import java.util.EnumMap;

/**
 * Create {@link DeviceInfo} that attempts to create by using encrypted data from QR code, connection information etc
 */

public class DeviceInfoCreator {
    private static final String ILLEGAL_READ_DATA_MESSAGE = "'readData' must not be null.";
    private static final String ILLEGAL_HANDLER_MESSAGE = "'handler' must not be null.";

    /**
     * Error codes when creating {@link DeviceInfo} failed
     * @see DeviceInfoCreatorHandler
     * @see DeviceInfoCreator#createFromQRData(byte[], DeviceInfoCreatorHandler)
     */
    public enum DeviceInfoCreatorErrorCode {
        /**
         * Illegal format

         * <p>Cause :</p>
         * <ul>
         * <li>parameter is invalid</li>
         * <li>decrypt failed</li>
         * <li>error of decoding data</li>
         * <li>data is invalid</li>
         * </ul>
         */
        INVALID_FORMAT,
        /**
         * These information come from higher version, cause low version can't resolve
         */
        FUTURE_VERSION,
        /**
         * Can not support this kind of devices
         */
        UNSUPPORTED_DEVICE,
        /**
         * Unknown errors occured
         */
        UNKNOWN
    }

    /**
     * OLD_VERSION has no public counterpart, so it is reported as UNKNOWN.
     */
    private static final EnumMap<DeviceInfoParser.ParseErrorCode, DeviceInfoCreatorErrorCode> ERROR_CODE_ENUM_MAP =
            new EnumMap<DeviceInfoParser.ParseErrorCode, DeviceInfoCreatorErrorCode>(DeviceInfoParser.ParseErrorCode.class) {
                {
                    put(DeviceInfoParser.ParseErrorCode.FUTURE_VERSION, DeviceInfoCreatorErrorCode.FUTURE_VERSION);
                    put(DeviceInfoParser.ParseErrorCode.INVALID_FORMAT, DeviceInfoCreatorErrorCode.INVALID_FORMAT);
                    put(DeviceInfoParser.ParseErrorCode.UNSUPPORTED_DEVICE, DeviceInfoCreatorErrorCode.UNSUPPORTED_DEVICE);
                    put(DeviceInfoParser.ParseErrorCode.OLD_VERSION, DeviceInfoCreatorErrorCode.UNKNOWN);
                    put(DeviceInfoParser.ParseErrorCode.UNKNOWN, DeviceInfoCreatorErrorCode.UNKNOWN);
                }
            };


    /**
     * The interface to get the result of creating {@link DeviceInfo}
     * @see #createFromQRData(byte[], DeviceInfoCreatorHandler)
     */
    public interface DeviceInfoCreatorHandler {
        /**
         * This method is called when the creating of {@link DeviceInfo} is completed successfully.
         * @param deviceInfo created information about device
         */
        void complete(DeviceInfo deviceInfo);

        /**
         * This method is called when the creating of {@link DeviceInfo} is failed
         * @param errorCode Error code when creating {@link DeviceInfo} failed
         * @see DeviceInfoCreatorErrorCode
         */
        void error(DeviceInfoCreatorErrorCode errorCode);
    }

    private DeviceInfoCreator() {
    }

    /**
     * Try creating new {@link DeviceInfo} with data read from QR code
     *
     * @param readData - data read from QR code
     * @param handler - call back with created result
     * @return {@code true} once parsing has been started
     * @throws IllegalArgumentException when readData is null or handler is null
     *
     * @see DeviceInfoCreatorHandler
     * @see DeviceInfoCreatorErrorCode
     */
    public static boolean createFromQRData(byte[] readData, DeviceInfoCreatorHandler handler) throws IllegalArgumentException {

        if (readData == null) {
            throw new IllegalArgumentException(ILLEGAL_READ_DATA_MESSAGE);
        }

        if (handler == null) {
            throw new IllegalArgumentException(ILLEGAL_HANDLER_MESSAGE);
        }

        // ISO-8859-1 maps every byte to one character, so the raw QR bytes survive decoding to
        // text unchanged.
        DeviceInfoRawData rawData = new DeviceInfoRawData(readData, Charset.forName("ISO-8859-1"));

        QRAndBLEDataParser parser = new QRAndBLEDataParser(createParseHandler(handler), rawData);
        // The return value does not report the parse result, which comes only through the handler.
        parser.parse();

        return true;
    }

    private static DeviceInfoParser.ParseHandler createParseHandler(final DeviceInfoCreatorHandler handler) {
        return new DeviceInfoParser.ParseHandler() {

            @Override
            public void complete(DeviceInfo deviceInfo) {
                handler.complete(deviceInfo);
            }

            @Override
            public void error(DeviceInfoParser.ParseErrorCode errorCode) {
                DeviceInfoCreatorErrorCode error = ERROR_CODE_ENUM_MAP.get(errorCode);
                // Parse codes not in the map fall back to UNKNOWN instead of passing null to the
                // handler.
                if (error == null) {
                    error = DeviceInfoCreatorErrorCode.UNKNOWN;
                }
                handler.error(error);
            }
        };
    }
}
