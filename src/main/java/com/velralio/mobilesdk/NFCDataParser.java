/*
 * Turns a decrypted NFC tag payload into a DeviceInfo, or into an error code, and reports the
 * result through the inherited publish methods. parse() runs the work on a worker thread.
 * getVersion() first slices the payload into one trimmed string per NFCField, in enum order, and
 * stores them in mDataList. It then picks a Version constant from the VERSION field, and that
 * constant's parse() either publishes an error or builds the local-network and Wi-Fi Direct
 * connection entries through getData(). Every getData() call reads mDataList, so getVersion() must
 * run before any field is read.
 */
package com.velralio.mobilesdk;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class NFCDataParser extends DeviceInfoParser {

    /**
     * Highest payload version this parser accepts. codeOf compares incoming codes with it as
     * numbers, so "003" (3 > 2) maps to FUTURE. It matches the "002" that NFCField writes.
     */
    private static final Version CURRENT_VERSION = Version._002;
    /**
     * Holds one trimmed string per NFCField, indexed by ordinal. It is null until getVersion()
     * runs, and also when the payload could not be sliced.
     */
    private ArrayList<String> mDataList;

    NFCDataParser(final ParseHandler handler, final DeviceInfoRawData readData) {
        super(handler, readData);
    }

    void parse() {
        // Parsing runs on its own single worker thread, so results reach the handler off the
        // calling thread; the executor is shut down once the parse has run.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    getVersion().parse(NFCDataParser.this);
                } catch (RuntimeException e) {
                    // A field that does not read, such as an empty number, is reported as an
                    // invalid format.
                    publishError(ParseErrorCode.INVALID_FORMAT);
                }
            }
        });
        executor.shutdown();
    }

    /**
     * Slices the payload at fixed offsets, with each field taking getSize() bytes right after the
     * previous one: FORMAT is bytes 0-2, VERSION 3-5, OFFICE_HOST_NAME 6-132, and so on. Returns
     * null when there is no read data or no decrypted bytes.
     */
    private ArrayList<String> parseToDataList() {

        if (mReadData == null) return null;

        final byte[] data = mReadData.getDecryptedData();
        if (data == null) return null;

        final ArrayList<String> dataList = new ArrayList<String>();
        try {
            int position = 0;
            for (NFCField field : NFCField.values()) {

                // copyOfRange pads with zeros when the range runs past the end, so a short payload
                // gives empty trailing fields. It throws only once position itself passes the end
                // of the array.
                final byte[] datumArray = Arrays.copyOfRange(data, position, position + field.getSize());
                position += datumArray.length;
                // trim() strips leading and trailing characters up to space, which removes the
                // zero bytes left in the unused part of each slot when it was written.
                dataList.add(new String(datumArray, mReadData.getCharset()).trim());

            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // A null here makes getVersion() return UNKNOWN, which publishes INVALID_FORMAT.
            return null;
        }

        return dataList;
    }

    private Version getVersion() {

        // Side effect: this fills mDataList, which every later getData() call depends on.
        mDataList = parseToDataList();
        if (mDataList == null) return Version.UNKNOWN;

        final String code = getData(NFCField.VERSION);
        return Version.codeOf(code);
    }

    /**
     * The version handlers treat a null result as UNSUPPORTED_DEVICE.
     */
    private DeviceInfo.DeviceType getDeviceType() {

        final String deviceTypeName = getData(NFCField.DEVICE_TYPE);
        return DeviceInfo.DeviceType.nameOf(deviceTypeName);
    }

    /**
     * Builds the result from mDataList. The connection list holds the local-network entry first,
     * then the Wi-Fi Direct one.
     */
    private DeviceInfo parseToDeviceInfo() {

        final DeviceInfo deviceInfo = new DeviceInfo();

        final DeviceInfo.DeviceType deviceType = DeviceInfo.DeviceType.nameOf(getData(NFCField.DEVICE_TYPE));
        deviceInfo.setDeviceType(deviceType);
        deviceInfo.setID(getData(NFCField.DEVICE_ID));

        final ArrayList<ConnectionInfo> connectionList = new ArrayList<ConnectionInfo>();

        final ConnectionInfo localConnection = parseToLocalConnection();
        if (localConnection != null) {
            connectionList.add(localConnection);
        }

        final ConnectionInfo directConnection = parseToDirectConnection();
        if (directConnection != null) {
            connectionList.add(directConnection);
        }

        deviceInfo.setConnectionInfoList(connectionList);

        return deviceInfo;
    }

    /**
     * The local-network entry is always marked allowed. Only its host name and the SSL flag come
     * from the payload, and PortInfo.create(useHttps) chooses the port. An SSL field that is not a
     * number, such as "", throws and ends the parse as INVALID_FORMAT.
     */
    private ConnectionInfo parseToLocalConnection() {

        final ConnectionInfo connection = new ConnectionInfo();

        connection.setConnectionType(ConnectionInfo.ConnectionType.LOCAL_NETWORK);
        connection.setIsAllowed(true);

        final NetworkInfo network = new NetworkInfo();
        // parseToHostName turns the hex IPv4 form written by NFCField back into decimal, or keeps
        // a plain host name as it is.
        network.setHostName(parseToHostName(getData(NFCField.OFFICE_HOST_NAME)));
        connection.setNetwork(network);

        final boolean useHttps = parseToBoolean(getData(NFCField.SSL));
        final PortInfo port = PortInfo.create(useHttps);
        connection.setPort(port);

        return connection;
    }

    /**
     * Address, ports and Wi-Fi settings are read only when ENABLED_WIFI_DIRECT is a non-zero
     * number. Otherwise the entry is returned with just its type and isAllowed set to false.
     */
    private ConnectionInfo parseToDirectConnection() {

        final ConnectionInfo connection = new ConnectionInfo();
        connection.setConnectionType(ConnectionInfo.ConnectionType.DEVICE_DIRECT);

        final boolean isAllowed = parseToBoolean(getData(NFCField.ENABLED_WIFI_DIRECT));
        connection.setIsAllowed(isAllowed);

        if (connection.isAllowed()) {

            final NetworkInfo network = new NetworkInfo();
            network.setHostName(parseToHostName(getData(NFCField.DIRECT_IP_ADDRESS)));
            connection.setNetwork(network);

            final boolean useHttps = parseToBoolean(getData(NFCField.SSL));
            // Ports are stored as hex text by NFCField's convertNumberToHexString and are read
            // back through the matching hex conversion.
            final int httpPort = parseToPortNo(getData(NFCField.HTTP_PORT));
            final int httpsPort = parseToPortNo(getData(NFCField.HTTPS_PORT));

            final PortInfo port = PortInfo.create(httpPort, httpsPort, useHttps);
            connection.setPort(port);

            final WiFiInfo wifi = new WiFiInfo();
            wifi.setEncryptionType(parseToEncryptionType(getData(NFCField.ENCRYPTION_TYPE)));
            // The password and SSID come back trimmed, so leading or trailing spaces in them are
            // lost.
            wifi.setPassword(getData(NFCField.PASS));
            wifi.setSsid(getData(NFCField.SSID));
            connection.setWifi(wifi);

        }

        return connection;
    }

    /**
     * Maps the payload's VERSION code to a handler. Each constant overrides parse() to publish
     * either an error or the parsed DeviceInfo.
     */
    private enum Version {

        /**
         * Version 000 payloads are rejected with OLD_VERSION, and no further fields are read.
         */
        _000("000") {
            @Override
            void parse(NFCDataParser p) {
                p.publishError(ParseErrorCode.OLD_VERSION);
            }
        },

        _001("001") {
            @Override
            void parse(NFCDataParser p) {

                final DeviceInfo.DeviceType deviceType = p.getDeviceType();
                if (deviceType == null) {
                    p.publishError(ParseErrorCode.UNSUPPORTED_DEVICE);
                } else {
                    final DeviceInfo deviceInfo = p.parseToDeviceInfo();
                    p.publishComplete(deviceInfo);
                }

            }
        },


        /**
         * Handled the same way as 001, reading the same NFCField slots.
         */
        _002("002") {
            @Override
            void parse(NFCDataParser p) {

                final DeviceInfo.DeviceType deviceType = p.getDeviceType();

                if (deviceType == null) {
                    p.publishError(ParseErrorCode.UNSUPPORTED_DEVICE);
                } else {
                    final DeviceInfo deviceInfo = p.parseToDeviceInfo();
                    p.publishComplete(deviceInfo);
                }

            }
        },

        /**
         * Chosen by the numeric check in codeOf, not by a string match.
         */
        FUTURE("") {
            @Override
            void parse(NFCDataParser p) {
                p.publishError(ParseErrorCode.FUTURE_VERSION);
            }
        },

        /**
         * Covers payloads that could not be sliced, version text that is not a number, and codes
         * that match no constant.
         */
        UNKNOWN("") {
            @Override
            void parse(NFCDataParser p) {
                p.publishError(ParseErrorCode.INVALID_FORMAT);
            }
        };

        private final String mCode;

        /**
         * First rejects codes that are numerically above CURRENT_VERSION, then looks for an exact
         * string match. For example, "003" gives FUTURE and "001" gives _001. "2" is not above 2
         * but is not "002" either, so it ends as UNKNOWN.
         */
        static Version codeOf(String code) {
            try {
                if (NumberUtil.convertDecStringToNumber(code) > NumberUtil.convertDecStringToNumber(CURRENT_VERSION.mCode)) {
                    return FUTURE;
                }
            } catch (NumberFormatException ignore) {
                return UNKNOWN;
            }
            for (Version value : values()) {
                if (value.mCode.equals(code)) {
                    return value;
                }
            }
            return UNKNOWN;
        }

        Version(String code) {
            mCode = code;
        }

        /**
         * Does nothing by default; every constant above overrides it.
         */
        void parse(NFCDataParser p) {
        }
    }

    /**
     * Any non-zero number counts as true: "1" gives true and "0" gives false.
     */
    private static boolean parseToBoolean(final String data) {
        // A missing field gives null here, and Integer.parseInt then throws NumberFormatException,
        // which parse() reports as INVALID_FORMAT.
        return Integer.parseInt(data) != 0;
    }

    /**
     * NFCField writes ports as hex text, so they are read back with the hex conversion.
     */
    private static int parseToPortNo(final String data) {
        return NumberUtil.convertHexStringToNumber(data);
    }

    /**
     * Reverses the 1/2/3 codes written by NFCField.ENCRYPTION_TYPE. A number outside 1-3 gives
     * null from SparseArray.get. Non-numeric text throws NumberFormatException, which parse()
     * reports as INVALID_FORMAT.
     */
    private static WiFiInfo.WiFiEncryptionType parseToEncryptionType(String data) {

        if (TextUtils.isEmpty(data)) return null;

        int number = Integer.parseInt(data);
        Log.i("number", "" + number);
        final SparseArray<WiFiInfo.WiFiEncryptionType> map = new SparseArray<WiFiInfo.WiFiEncryptionType>() {
            {
                put(1, WiFiInfo.WiFiEncryptionType.NONE);
                put(2, WiFiInfo.WiFiEncryptionType.WEP);
                put(3, WiFiInfo.WiFiEncryptionType.WPA);
            }
        };
        return map.get(number);
    }

    /**
     * Undoes the hex IPv4 form written by NFCField. Text longer than 11 characters, or without
     * exactly four dot-separated parts, is returned unchanged as a host name. 0a.66.37.78 has 11
     * characters and four parts, and converting each part from hex gives 10.102.55.120.
     */
    private static String parseToHostName(final String data) {

        if (TextUtils.isEmpty(data)) return null;

        final String[] ipArray = data.split("\\.");
        final int ipArrayLength = ipArray.length;

        if (data.length() > 11 || ipArrayLength != 4) {
            return data;
        }

        int count = 0;
        StringBuilder stringBuffer = new StringBuilder();

        for (String d : ipArray) {
            String num = NumberUtil.convertHexStringToDecString(d);
            // If any part converts to an empty string, the whole text is treated as a host name.
            if (TextUtils.isEmpty(num)) {
                return data;
            }

            stringBuffer.append(num);
            // Adds a dot after every part except the last.
            if (count < ipArrayLength - 1) {
                stringBuffer.append(".");
                count++;
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Fields are added in NFCField.values() order, so a field's ordinal is its list index. A null
     * mDataList or an index past the end of the list gives null instead of an exception.
     */
    private String getData(NFCField nfcField) {

        String data = null;
        try {
            data = mDataList.get(nfcField.ordinal());
        } catch (Exception ignore) {
        }
        return data;
    }

}
