/*
 * Defines the key tree of a version 2 QR payload and how each value is taken from a DeviceInfo;
 * QREncryptedDataCreator uses it. Each enum constant pairs a short wire key with a getWriteValue
 * that extracts its value. TopKey holds the top level; its nw entry nests one map per
 * NetworkTypeKey, filled from NetworkInfoKey, and its ext entry nests a map filled from
 * ExtendedInfoKey. At every level, a null value leaves its key out, and a map that ends up empty
 * is returned as null, so its parent leaves that key out as well. All maps are HashMaps, so enum
 * order does not fix key order in the output.
 */
package com.velralio.mobilesdk;

import android.support.annotation.NonNull;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a class for managing field information of QR code version 2.<br>
 *
 * Keys which are used to map device information to QR code data.
 */
class QRVer2Field {
    
    /**
     * Every payload built here carries 4 as its ver value, and because ver is never null, every
     * payload has at least this key.
     */
    private static final int CURRENT_VERSION = 0x04;

    enum TopKey {
        VER("ver") { 
            @Override Object getWriteValue(@NonNull DeviceInfo info) { return CURRENT_VERSION; } }, 
        TYPE("type") { 
            @Override Object getWriteValue(@NonNull DeviceInfo info) {
                DeviceInfo.DeviceType type = info.getDeviceType();
                // The device type is written by its name; a null type leaves type out.
                return ((type != null) ? type.getName() : null);
            } }, 
        ID("id") { 
            @Override Object getWriteValue(@NonNull DeviceInfo info) {
                // MFP devices leave id out; every other type, including a null type, writes
                // getID().
                return ((info.getDeviceType() == DeviceInfo.DeviceType.MFP) ? null : info.getID());
            } },
        ADMIN("admin") { 
            // admin is always written, always as false.
            @Override Object getWriteValue(@NonNull DeviceInfo info) { return false; } }, 
        NW("nw") { 
            @Override Object getWriteValue(@NonNull DeviceInfo info) {
                List<ConnectionInfo> list = info.getConnectionInfoList();
                // A null list leaves nw out; the nested entries are looked up by connection type
                // on the DeviceInfo, not read from this list.
                if (list == null) { return null; }

                Map<String, Object> map = new HashMap<String, Object>();
                for (NetworkTypeKey key : NetworkTypeKey.values()) {
                    Object value = key.getWriteValue(info);
                    if (value != null) {
                        map.put(key.getKey(), value);
                    }
                }
                // For example, with only a local-network connection the result holds just local,
                // since p2p comes back null and is skipped.
                return map.isEmpty() ? null : map;
            } }, 
        EXT("ext") { 
            @Override Object getWriteValue(@NonNull DeviceInfo info) {
                ExtendedInfo extendedInfo = info.getExtendedInfo();
                if (extendedInfo == null) { return null; }
                
                Map<String, Object> map = new HashMap<String, Object>();
                for (ExtendedInfoKey key : ExtendedInfoKey.values()) {
                    Object value = key.getWriteValue(extendedInfo);
                    if (value != null) {
                        map.put(key.getKey(), value);
                    }
                }
                return map.isEmpty() ? null : map;
            } };

        private String mKey = null;

        TopKey(String key) { mKey = key; }
        String getKey() { return mKey; }

        abstract Object getWriteValue(DeviceInfo info);
    }

    enum NetworkTypeKey {
        LOCAL("local") { 
            @Override Object getWriteValue(@NonNull DeviceInfo info) {
                // local comes from the LOCAL_NETWORK connection and p2p from DEVICE_DIRECT, and
                // both are built by createNetworkInfoWriteValue.
                ConnectionInfo connectionInfo = info.getConnectionInfo(ConnectionInfo.ConnectionType.LOCAL_NETWORK);
                return createNetworkInfoWriteValue(connectionInfo);
            } }, 
        P2P("p2p") { 
            @Override Object getWriteValue(DeviceInfo info) {
                ConnectionInfo connectionInfo = info.getConnectionInfo(ConnectionInfo.ConnectionType.DEVICE_DIRECT);
                return createNetworkInfoWriteValue(connectionInfo);
            } };

        private String mKey = null;

        NetworkTypeKey(String key) { mKey = key; }
        String getKey() { return mKey; }

        abstract Object getWriteValue(DeviceInfo info);
        
        private static Map<String, Object> createNetworkInfoWriteValue(ConnectionInfo connectionInfo) {
            // No connection of this type gives null, so the parent leaves its key out.
            if (connectionInfo == null) { return null; }

            Map<String, Object> map = new HashMap<String, Object>();
            for (NetworkInfoKey key : NetworkInfoKey.values()) {
                Object value = key.getWriteValue(connectionInfo);
                if (value != null) {
                    map.put(key.getKey(), value);
                }
            }
            return map.isEmpty() ? null : map;
        }
    }
    
    enum NetworkInfoKey {
        ALLOWED("allowed") { 
            @Override Object getWriteValue(@NonNull ConnectionInfo connectionInfo) {
                // allowed is written whenever the connection exists; every other key either
                // returns null when isAllowed is false or always returns null, so a disallowed
                // connection is written as a map holding only allowed.
                return connectionInfo.isAllowed();
            } }, 
        SSID("ssid") { 
            @Override Object getWriteValue(@NonNull ConnectionInfo connectionInfo) {
                if (!connectionInfo.isAllowed()) { return null; }

                WiFiInfo wifiInfo = connectionInfo.getWiFi();
                if (wifiInfo != null) {
                    return wifiInfo.getSSID();
                } else {
                    return null;
                }
            } }, 
        PW("pw") { 
            @Override Object getWriteValue(@NonNull ConnectionInfo connectionInfo) {
                if (!connectionInfo.isAllowed()) { return null; }

                WiFiInfo wifiInfo = connectionInfo.getWiFi();
                if (wifiInfo != null) {
                    return wifiInfo.getPassword();
                } else {
                    return null;
                }
            } },
        HIDDEN("hidden") { 
            // hidden, timeout and mac always return null, so these keys are never written.
            @Override Object getWriteValue(@NonNull ConnectionInfo connectionInfo) { return null; } }, 
        SEC("sec") { 
            @Override Object getWriteValue(@NonNull ConnectionInfo connectionInfo) {
                if (!connectionInfo.isAllowed()) { return null; }

                WiFiInfo wifiInfo = connectionInfo.getWiFi();
                if (wifiInfo != null) {
                    // Maps the encryption type to its wire number: NONE and ANY to 0, WEP to 1,
                    // WPA to 2. A type not in the map gives null, and sec is left out. The map is
                    // rebuilt on every call.
                    EnumMap<WiFiInfo.WiFiEncryptionType, Integer> map = 
                            new EnumMap<WiFiInfo.WiFiEncryptionType, Integer>(WiFiInfo.WiFiEncryptionType.class) {
                        {
                            put(WiFiInfo.WiFiEncryptionType.NONE, 0);
                            put(WiFiInfo.WiFiEncryptionType.ANY, 0);
                            put(WiFiInfo.WiFiEncryptionType.WEP, 1);
                            put(WiFiInfo.WiFiEncryptionType.WPA, 2);
                        }
                    };
                    return map.get(wifiInfo.getEncryptionType());
                } else {
                    return null;
                }
            } }, 
        TIMEOUT("timeout") { 
            @Override Object getWriteValue(ConnectionInfo connectionInfo) { return null; } }, 
        MAC("mac") { 
            @Override Object getWriteValue(ConnectionInfo connectionInfo) { return null; } }, 
        HOST("host") { 
            @Override Object getWriteValue(@NonNull ConnectionInfo connectionInfo) {
                if (!connectionInfo.isAllowed()) { return null; }

                NetworkInfo networkInfo = connectionInfo.getNetwork();
                // host and ip exclude each other: a host name that passes the IPv4 check is
                // written as ip, and any other host name is written as host.
                if (networkInfo != null && !NumberUtil.isIPv4Address(networkInfo.getHostName())) {
                    return networkInfo.getHostName();
                } else {
                    return null;
                }
            } }, 
        IP("ip") { 
            @Override Object getWriteValue(@NonNull ConnectionInfo connectionInfo) {
                if (!connectionInfo.isAllowed()) { return null; }

                NetworkInfo networkInfo = connectionInfo.getNetwork();
                if (networkInfo != null && NumberUtil.isIPv4Address(networkInfo.getHostName())) {
                    InetAddress inetAddr = NetworkUtil.getInetAddressByName(networkInfo.getHostName());
                    // A name that does not resolve to an address leaves ip out.
                    if (inetAddr != null) {
                        return ByteBuffer.wrap(inetAddr.getAddress()).getInt();
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } }, 
        HTTP("http") { 
            @Override Object getWriteValue(@NonNull ConnectionInfo connectionInfo) {
                if (!connectionInfo.isAllowed()) { return null; }

                PortInfo portInfo = connectionInfo.getPort();
                if (portInfo != null) {
                    // The port is narrowed to a signed 16-bit short: ports up to 32767 keep their
                    // value and larger ones wrap negative, so 50000 becomes 50000 - 65536 =
                    // -15536.
                    return ((short) ((portInfo.getHttpPort() > 0x7FFF) ? (portInfo.getHttpPort() | 0xFFFF0000) : portInfo.getHttpPort()));
                } else {
                    return null;
                }
            } }, 
        HTTPS("https") { 
            @Override Object getWriteValue(@NonNull ConnectionInfo connectionInfo) { 
                if (!connectionInfo.isAllowed()) { return null; }

                PortInfo portInfo = connectionInfo.getPort();
                if (portInfo != null) {
                    // The https port is narrowed the same way as the http port, so 443 stays 443.
                    return ((short) ((portInfo.getHttpsPort() > 0x7FFF) ? (portInfo.getHttpsPort() | 0xFFFF0000) : portInfo.getHttpsPort()));
                } else {
                    return null;
                }
            } }, 
        SSL("ssl") { 
            @Override Object getWriteValue(@NonNull ConnectionInfo connectionInfo) { 
                if (!connectionInfo.isAllowed()) { return null; }

                PortInfo portInfo = connectionInfo.getPort();
                if (portInfo != null) {
                    // ssl carries the PortInfo useHttps flag; it is written only for an allowed
                    // connection that has port information.
                    return portInfo.useHttps();
                } else {
                    return null;
                }
            } };

        private String mKey = null;

        NetworkInfoKey(String key) { mKey = key; }
        String getKey() { return mKey; }

        abstract Object getWriteValue(ConnectionInfo connectionInfo);
    }

    enum ExtendedInfoKey {
        PDL("pdl") {
            @Override Object getWriteValue(@NonNull ExtendedInfo extendedInfo) {
                List<ExtendedInfo.PDLType> pdlTypeList = extendedInfo.getSupportedPDLTypeList();
                List<Integer> valueList = new ArrayList<Integer>();
                if (pdlTypeList != null) {
                    for (ExtendedInfo.PDLType pdlType : pdlTypeList) {
                        // Each PDL type is written as its enum ordinal, so reordering the PDLType
                        // constants changes the encoded numbers; a null or empty list leaves pdl
                        // out.
                        valueList.add(pdlType.ordinal());
                    }
                    if (!valueList.isEmpty()) {
                        return valueList.toArray(new Integer[valueList.size()]);
                    }
                }
                return null;
            } }, 
        PORT("port") {
            @Override Object getWriteValue(@NonNull ExtendedInfo extendedInfo) {
                List<Integer> portList = extendedInfo.getServerPortList();
                // Server ports are copied into an Integer array; a null or empty list leaves port
                // out.
                return ((portList != null && !portList.isEmpty()) ? (portList.toArray(new Integer[portList.size()])) : null);
            } }, 
        MDL("mdl") { 
            @Override Object getWriteValue(@NonNull ExtendedInfo extendedInfo) {
                // The model name is written as is; null leaves mdl out, and if all three keys are
                // null, ext is left out too.
                return extendedInfo.getModelName();
            } }; 

        private String mKey = null;

        ExtendedInfoKey(String key) { mKey = key; }
        String getKey() { return mKey; }

        abstract Object getWriteValue(ExtendedInfo extendedInfo);
    }

}
