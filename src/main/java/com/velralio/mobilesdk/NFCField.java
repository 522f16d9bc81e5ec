/*
 * Defines the fixed-width layout of the tag payload and how each slot is filled from a DeviceInfo.
 * Constant order is byte order: NFCEncryptedDataCreator writes each getWriteValue() result at
 * running offsets of getSize(). NFCDataParser slices the payload in the same order and looks
 * fields up by ordinal, so reordering, inserting or resizing constants changes the format on both
 * sides. Missing values give empty bytes, which leave the slot zero-filled. Connection-specific
 * slots read through getConnectionInfo(), which skips connections that are missing or not allowed.
 */
package com.velralio.mobilesdk;

import android.text.TextUtils;

import java.util.EnumMap;

/**
 * Definition of NDEF data
 */
enum NFCField {

    FORMAT(3) {
        @Override
        byte[] getWriteValue(DeviceInfo deviceInfo) {
            // A three-byte constant marker written at offset 0.
            return FORMAT_VALUE.getBytes();
        }
    },

    VERSION(3) {
        @Override
        byte[] getWriteValue(DeviceInfo deviceInfo) {
            // Written as "002", which NFCDataParser's codeOf maps to Version._002.
            return CURRENT_VERSION.getBytes();
        }
    },

    OFFICE_HOST_NAME(127) {
        @Override
        byte[] getWriteValue(DeviceInfo deviceInfo) {

            // Only an allowed local-network connection fills this slot; otherwise it stays empty.
            final NetworkInfo networkInfo = getLocalNetworkInfo(deviceInfo);
            if (networkInfo == null) return EMPTY_BYTES;

            if (networkInfo.getHostName() == null) return EMPTY_BYTES;
            final String hexIpAddress = convertHostAddressToHexadecimalNumber(networkInfo.getHostName());
            return hexIpAddress.getBytes();
        }
    },

    SSL(1) {
        @Override
        byte[] getWriteValue(DeviceInfo deviceInfo) {

            // The SSL flag comes only from the local-network port, and the parser also uses it for
            // the direct connection.
            final PortInfo portInfo = getLocalPortInfo(deviceInfo);
            if  (portInfo == null) return FALSE_BYTES;

            return portInfo.useHttps() ?
                    TRUE_BYTES :
                    FALSE_BYTES;
        }
    },

    ENABLED_WIFI_DIRECT(1) {
        @Override
        byte[] getWriteValue(DeviceInfo deviceInfo) {

            if (deviceInfo == null) return FALSE_BYTES;

            // Reads the connection directly rather than through getConnectionInfo, with the same
            // effect: a missing or disallowed direct connection writes "0".
            final ConnectionInfo connectionInfo = deviceInfo.getConnectionInfo(ConnectionInfo.ConnectionType.DEVICE_DIRECT);
            if (connectionInfo == null) return FALSE_BYTES;

            return connectionInfo.isAllowed() ?
                    TRUE_BYTES :
                    FALSE_BYTES;
        }
    },

    SSID(32) {
        @Override
        byte[] getWriteValue(DeviceInfo deviceInfo) {

            final WiFiInfo wiFiInfo = getDirectWiFiInfo(deviceInfo);
            if (wiFiInfo == null) return EMPTY_BYTES;

            // The parser trims surrounding spaces from this value when it reads it back.
            return wiFiInfo.getSSID() != null ?
                    wiFiInfo.getSSID().getBytes() :
                    EMPTY_BYTES;
        }
    },

    ENCRYPTION_TYPE(1) {
        @Override
        byte[] getWriteValue(DeviceInfo deviceInfo) {

            final WiFiInfo wiFiInfo = getDirectWiFiInfo(deviceInfo);
            // An empty field reads back as no encryption type (null). It is only read when Wi-Fi
            // Direct is on.
            if (wiFiInfo == null) return EMPTY_BYTES;

            final WiFiInfo.WiFiEncryptionType encryptionType = wiFiInfo.getEncryptionType();
            if (encryptionType == null) return EMPTY_BYTES;

            // The codes 1, 2 and 3 must match the SparseArray in
            // NFCDataParser.parseToEncryptionType.
            final EnumMap<WiFiInfo.WiFiEncryptionType, String> encryptionTypeStringEnumMap = new EnumMap<WiFiInfo.WiFiEncryptionType, String>(WiFiInfo.WiFiEncryptionType.class) {
                {
                    put(WiFiInfo.WiFiEncryptionType.NONE, "1");
                    put(WiFiInfo.WiFiEncryptionType.WEP, "2");
                    put(WiFiInfo.WiFiEncryptionType.WPA, "3");
                }
            };
            final String encryptionTypeString = encryptionTypeStringEnumMap.get(encryptionType);
            return encryptionTypeString != null ?
                    encryptionTypeString.getBytes() :
                    EMPTY_BYTES;
        }
    },

    PASS(63) {
        @Override
        byte[] getWriteValue(DeviceInfo deviceInfo) {

            final WiFiInfo wiFiInfo = getDirectWiFiInfo(deviceInfo);
            if (wiFiInfo == null) return EMPTY_BYTES;

            final String password = wiFiInfo.getPassword();

            return password != null ?
                    password.getBytes() :
                    EMPTY_BYTES;
        }
    },

    DIRECT_IP_ADDRESS(11) {
        @Override
        byte[] getWriteValue(DeviceInfo deviceInfo) {

            final NetworkInfo networkInfo = getDirectNetworkInfo(deviceInfo);
            if (networkInfo == null) return EMPTY_BYTES;

            final String ipAddress = networkInfo.getHostName();
            // There is no host-name fallback here. A null host name, or one that is not a
            // four-part numeric IPv4 address, becomes "" and leaves the slot empty. The form
            // 0a.66.37.78 has 11 characters, which is exactly this slot's size.
            final String hexIpAddress = convertIpAddressToHexadecimalNumber(ipAddress);
            return hexIpAddress.getBytes();
        }
    },

    HTTP_PORT(4) {
        @Override
        byte[] getWriteValue(DeviceInfo deviceInfo) {

            final PortInfo portInfo = getDirectPortInfo(deviceInfo);
            if (portInfo == null) return EMPTY_BYTES;

            // Written as hex text and read back with convertHexStringToNumber. Four characters are
            // enough for ffff, which is 65535.
            return NumberUtil.convertNumberToHexString(portInfo.getHttpPort()).getBytes();
        }
    },

    HTTPS_PORT(4) {
        @Override
        byte[] getWriteValue(DeviceInfo deviceInfo) {

            final PortInfo portInfo = getDirectPortInfo(deviceInfo);
            if (portInfo == null) return EMPTY_BYTES;

            return NumberUtil.convertNumberToHexString(portInfo.getHttpsPort()).getBytes();
        }
    },

    DEVICE_ID(11) {
        @Override
        byte[] getWriteValue(DeviceInfo deviceInfo) {

            if (deviceInfo == null) return EMPTY_BYTES;

            return deviceInfo.getID() != null ?
                    deviceInfo.getID().getBytes() :
                    EMPTY_BYTES;
        }
    },

    DEVICE_TYPE(3) {
        @Override
        byte[] getWriteValue(DeviceInfo deviceInfo) {

            if (deviceInfo == null) return EMPTY_BYTES;

            return deviceInfo.getDeviceType() != null ?
                    deviceInfo.getDeviceType().getName().getBytes() :
                    EMPTY_BYTES;
        }
    };

    /**
     * Must stay in step with NFCDataParser.CURRENT_VERSION, whose numeric value decides which
     * codes count as FUTURE.
     */
    private static final String CURRENT_VERSION = "002";
    private static final String FORMAT_VALUE = "RNF";
    /**
     * Writing no bytes leaves the slot's zeros, which the parser reads back as an empty string.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];
    /**
     * Single-character text flags that NFCDataParser.parseToBoolean reads as numbers.
     */
    private static final byte[] FALSE_BYTES = "0".getBytes();
    private static final byte[] TRUE_BYTES = "1".getBytes();

    private final int mSize;
    
    /**
     * Sum of all slots: 3+3+127+1+1+32+1+63+11+4+4+11+3 = 264 bytes.
     */
    static int getAllSize() {
        int size = 0;
        for(NFCField field : values()) {
            size += field.getSize(); 
        }
        return size;
    }
    
    /**
     * Returns the ConnectionInfo
     * <p>
     * If the connection is not allowed, Null will be returned.
     *
     * @return ConnectionInfo
     */
    private static ConnectionInfo getConnectionInfo(DeviceInfo deviceInfo, ConnectionInfo.ConnectionType connectionType) {
    	ConnectionInfo connectionInfo;
    	if(deviceInfo == null) {
    		connectionInfo = null;
    	} else {
    		connectionInfo = deviceInfo.getConnectionInfo(connectionType);
    		if (connectionInfo == null || !connectionInfo.isAllowed()) {
        		connectionInfo = null;
        	}
    	}
    	return connectionInfo;
    }

    /**
     * Returns WiFiInfo for Wi-Fi Direct
     *
     * @return WiFiInfo
     */
    private static WiFiInfo getDirectWiFiInfo(DeviceInfo deviceInfo) {
        final ConnectionInfo connectionInfo = getConnectionInfo(deviceInfo, ConnectionInfo.ConnectionType.DEVICE_DIRECT);
        return (connectionInfo == null) ? null : connectionInfo.getWiFi();
    }

    private static NetworkInfo getDirectNetworkInfo(DeviceInfo deviceInfo) {
        final ConnectionInfo connectionInfo = getConnectionInfo(deviceInfo, ConnectionInfo.ConnectionType.DEVICE_DIRECT);
        return (connectionInfo == null) ? null : connectionInfo.getNetwork();
    }

    private static NetworkInfo getLocalNetworkInfo(DeviceInfo deviceInfo) {
        final ConnectionInfo connectionInfo = getConnectionInfo(deviceInfo, ConnectionInfo.ConnectionType.LOCAL_NETWORK);
        return (connectionInfo == null) ? null : connectionInfo.getNetwork();
    }

    private static PortInfo getDirectPortInfo(DeviceInfo deviceInfo) {
        final ConnectionInfo connectionInfo = getConnectionInfo(deviceInfo, ConnectionInfo.ConnectionType.DEVICE_DIRECT);
        return (connectionInfo == null) ? null : connectionInfo.getPort();
    }

    private static PortInfo getLocalPortInfo(DeviceInfo deviceInfo) {
        final ConnectionInfo connectionInfo = getConnectionInfo(deviceInfo, ConnectionInfo.ConnectionType.LOCAL_NETWORK);
        return (connectionInfo == null) ? null : connectionInfo.getPort();
    }

    /**
     * Returns the string IP address that is converted in hexadecimal number.
     * 10.102.55.120 -> 0a.66.37.78
     *
     * @return converted IP address
     */
    private static String convertIpAddressToHexadecimalNumber(String ipAddress) {
        try {
            String convertip = "";
            // Only a four-part dotted value is converted. Anything else, such as "printer.local"
            // with two parts, returns "". A null address, or a part that Integer.parseInt rejects,
            // lands in the catch and also returns "".
            String[] ip = ipAddress.split("\\.");
            StringBuilder buffer = new StringBuilder();
            if (ip.length == 4) {
                for (int i = 0; ip.length > i; i++) {
                    String add = NumberUtil.convertNumberToHexString(Integer.parseInt(ip[i]));
                    buffer.append(add);
                    // Adds a dot after every part except the last.
                    if (ip.length - 1 > i) buffer.append(".");
                }
                convertip = buffer.toString();
            }
            return convertip;
        } catch (Exception e) {
            return "";
        }

    }

    private static String convertHostAddressToHexadecimalNumber(String hostAddress) {
        final String hexIpAddress = convertIpAddressToHexadecimalNumber(hostAddress);
        // Falls back to the raw host name when the value is not a convertible IPv4 address.
        return (!TextUtils.isEmpty(hexIpAddress)) ? hexIpAddress : hostAddress;
    }

    private NFCField(int size) {
        mSize = size;
    }

    /**
     * Returns the text bytes for this slot, or empty bytes when the value is missing. The creator
     * copies them at this field's offset.
     */
    abstract byte[] getWriteValue(DeviceInfo deviceInfo);

    int getSize() {
        return mSize;
    }
}
