/*
 * Turns a device's decrypted QR or BLE payload into a DeviceInfo and hands it, or an error code,
 * to the publishing methods inherited from DeviceInfoParser. parse() runs on a background thread,
 * where getVersion() first tries the bytes as a MessagePack map and reads its VER field. Only if
 * that yields no map does it read them as JSON, treating an object with the ID key as version 1.
 * The chosen Version constant then builds the DeviceInfo from the field getVersion() stored,
 * mMessagePackMap or mJSONObject, so getVersion() must run before any parseToDeviceInfo method.
 */
package com.velralio.mobilesdk;

import android.text.TextUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.msgpack.type.Value;

class QRAndBLEDataParser extends DeviceInfoParser {
  private JSONObject mJSONObject;
  private Map<String, Value> mMessagePackMap;

  /**
   * Highest version this parser knows; any larger code is treated as FUTURE.
   */
  private static final Version CURRENT_VERSION = Version._4;

  /**
   * Each constant's parse() either builds a DeviceInfo and publishes it or publishes an error
   * code.
   */
  private enum Version {
    _1(1) {
      @Override
      void parse(QRAndBLEDataParser instance) {
        DeviceInfo deviceInfo = instance.parseToDeviceInfoFromVer1();

        // A null device type means the payload's type could not be resolved, which is reported as
        // UNSUPPORTED_DEVICE rather than as a format error.
        if (deviceInfo.getDeviceType() == null) {
          instance.publishError(ParseErrorCode.UNSUPPORTED_DEVICE);
        } else {
          instance.publishComplete(deviceInfo);
        }
      }
    },
    _2(2) {
      @Override
      void parse(QRAndBLEDataParser instance) {
        DeviceInfo deviceInfo = instance.parseToDeviceInfoFromVer2();

        if (deviceInfo.getDeviceType() == null) {
          instance.publishError(ParseErrorCode.UNSUPPORTED_DEVICE);
        } else {
          instance.publishComplete(deviceInfo);
        }
      }
    },
    /**
     * Version 4 reads the same MessagePack layout as version 2.
     */
    _4(4) {
      @Override
      void parse(QRAndBLEDataParser instance) {
        DeviceInfo deviceInfo = instance.parseToDeviceInfoFromVer2();

        if (deviceInfo.getDeviceType() == null) {
          instance.publishError(ParseErrorCode.UNSUPPORTED_DEVICE);
        } else {
          instance.publishComplete(deviceInfo);
        }
      }
    },
    /**
     * FUTURE and UNKNOWN share code -1, which codeOf() never looks up by value, so a payload code
     * of -1 gives UNKNOWN.
     */
    FUTURE(-1) {
      @Override
      void parse(QRAndBLEDataParser instance) {
        instance.publishError(ParseErrorCode.FUTURE_VERSION);
      }
    },
    UNKNOWN(-1) {
      @Override
      void parse(QRAndBLEDataParser instance) {
        instance.publishError(ParseErrorCode.INVALID_FORMAT);
      }
    };

    private final long mCode;

    Version(long code) {
      mCode = code;
    }

    abstract void parse(QRAndBLEDataParser instance);

    /**
     * Codes above CURRENT_VERSION go to FUTURE before the loop, and zero or negative codes never
     * match, so they go to UNKNOWN. Gaps also go to UNKNOWN: 5 gives FUTURE, 4 gives _4, 3 gives
     * UNKNOWN and 0 gives UNKNOWN.
     */
    static Version codeOf(long code) {
      if (code > CURRENT_VERSION.mCode) {
        return FUTURE;
      }

      for (Version version : Version.values()) {
        if (code > 0 && code == version.mCode) {
          return version;
        }
      }
      return UNKNOWN;
    }
  }

   QRAndBLEDataParser(ParseHandler handler, DeviceInfoRawData readData) {
    super(handler, readData);
  }

  /**
   * Parsing runs on a new single-thread executor, so results are published off the caller's
   * thread. The executor is shut down once the parse has run. A payload that fails to parse is
   * reported as INVALID_FORMAT.
   */
  @Override
  void parse() {
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.submit(new Runnable() {
      @Override
      public void run() {
        try {
          // getVersion() fills mMessagePackMap or mJSONObject, which the chosen constant's parse()
          // then reads, so the two calls must stay in this order.
          Version version = getVersion();
          version.parse(QRAndBLEDataParser.this);
        } catch (RuntimeException e) {
          publishError(ParseErrorCode.INVALID_FORMAT);
        }
      }
    });
    // shutdown() lets the submitted task finish but accepts no more, so the worker thread ends
    // after this single parse.
    executor.shutdown();
  }

  /**
   * Returns null when there is no raw data or no decrypted bytes; otherwise it returns whatever
   * MessagePackUtil makes of them.
   */
  private Map<String, Value> parseToMessagePackMap() {
    Map<String, Value> map = null;
    if (mReadData != null) {
      byte[] data = mReadData.getDecryptedData();
      if (data != null) {
        map = MessagePackUtil.createMessagePackMap(data);
      }
    }

    return map;
  }

  /**
   * Same null rules as parseToMessagePackMap, but reads the bytes as JSON.
   */
  private JSONObject parseToJSONObject() {
    JSONObject json = null;
    if (mReadData != null) {
      byte[] data = mReadData.getDecryptedData();
      if (data != null) {
        json = JSONUtil.create(data);
      }
    }

    return json;
  }

  private Version getVersion() {
    // MessagePack is tried first, and JSON only when the bytes give no MessagePack map, so
    // mJSONObject stays unset for MessagePack payloads.
    mMessagePackMap = parseToMessagePackMap();
    if (mMessagePackMap != null) {
      Long code = MessagePackUtil.getObject(mMessagePackMap, QRVer2Field.TopKey.VER.getKey());
      // A MessagePack map without a VER value cannot be versioned and is UNKNOWN.
      return (code != null) ? Version.codeOf(code) : Version.UNKNOWN;
    } else {
      mJSONObject = parseToJSONObject();
      // JSON counts as version 1 only when it carries the ID key; any other JSON falls through to
      // UNKNOWN.
      if (mJSONObject != null && JSONUtil.has(mJSONObject, QRVer1Field.Key.ID.getKey())) {
        return Version._1;
      }
    }

    return Version.UNKNOWN;
  }

  private DeviceInfo parseToDeviceInfoFromVer2() {
    DeviceInfo deviceInfo = new DeviceInfo();

    String typeStr = MessagePackUtil.getObject(mMessagePackMap, QRVer2Field.TopKey.TYPE.getKey());
    DeviceInfo.DeviceType deviceType = DeviceInfo.DeviceType.nameOf(typeStr);
    deviceInfo.setDeviceType(deviceType);

    Boolean isAdmin = MessagePackUtil.getObject(mMessagePackMap, QRVer2Field.TopKey.ADMIN.getKey());
    // A missing ADMIN flag means not an administrator.
    deviceInfo.setAdmin((isAdmin != null) ? isAdmin : false);

    // The list is never null: with no NW map it is empty, otherwise it holds the local entry, then
    // the direct entry, each only if its sub-map is present.
    ArrayList<ConnectionInfo> connectInfoList = new ArrayList<>();
    Map<String, Value> networkMap = MessagePackUtil.getObject(mMessagePackMap,
        QRVer2Field.TopKey.NW.getKey());
    if (networkMap != null) {
      Map<String, Value> localNetwork = MessagePackUtil.getObject(networkMap,
          QRVer2Field.NetworkTypeKey.LOCAL.getKey());
      ConnectionInfo localConnectionInfo = parseToLocalConnectionFromVer2(localNetwork);
      if (localConnectionInfo != null) {
        connectInfoList.add(localConnectionInfo);
      }

      Map<String, Value> p2pNetwork = MessagePackUtil.getObject(networkMap, QRVer2Field
          .NetworkTypeKey.P2P.getKey());
      ConnectionInfo directConnectionInfo = parseToDirectConnectionFromVer2(p2pNetwork);
      if (directConnectionInfo != null) {
        connectInfoList.add(directConnectionInfo);
      }
    }
    deviceInfo.setConnectionInfoList(connectInfoList);

    ExtendedInfo extendedInfo = new ExtendedInfo();
    Map<String, Value> extendedInfoMap = MessagePackUtil.getObject(mMessagePackMap,
        QRVer2Field.TopKey.EXT.getKey());

    Value[] pdlValues = MessagePackUtil.getObject(extendedInfoMap, QRVer2Field.ExtendedInfoKey
        .PDL.getKey());
    // The PDL and port lists are null, not empty, when the payload has no such array or an empty
    // one.
    extendedInfo.setSupportedPDLTypeList(parseToPDLList(pdlValues));

    Value[] serverPortValues = MessagePackUtil.getObject(extendedInfoMap, QRVer2Field
        .ExtendedInfoKey.PORT.getKey());
    extendedInfo.setServerPortList(parseToServerPortList(serverPortValues));

    extendedInfo.setModelName((String) MessagePackUtil.getObject(extendedInfoMap, QRVer2Field
        .ExtendedInfoKey.MDL.getKey()));

    deviceInfo.setExtendedInfo(extendedInfo);

    return deviceInfo;
  }

  /**
   * Local network entries are always allowed and use the default ports 80 and 443; only the SSL
   * flag, defaulting to false, comes from the payload.
   */
  private ConnectionInfo parseToLocalConnectionFromVer2(Map<String, Value> networkMap) {
    if (networkMap == null) {
      return null;
    }

    ConnectionInfo connectionInfo = new ConnectionInfo();
    connectionInfo.setConnectionType(ConnectionInfo.ConnectionType.LOCAL_NETWORK);
    connectionInfo.setIsAllowed(true);

    NetworkInfo networkInfo = new NetworkInfo();
    networkInfo.setHostName(parseToIpOrHost(networkMap));
    connectionInfo.setNetwork(networkInfo);

    Boolean useHttps = MessagePackUtil.getObject(networkMap, QRVer2Field.NetworkInfoKey.SSL
        .getKey());
    PortInfo portInfo = PortInfo.create((useHttps != null) ? useHttps : false);
    connectionInfo.setPort(portInfo);

    return connectionInfo;
  }

  private ConnectionInfo parseToDirectConnectionFromVer2(Map<String, Value> networkMap) {
    if (networkMap == null) {
      return null;
    }

    ConnectionInfo connectionInfo = new ConnectionInfo();
    connectionInfo.setConnectionType(ConnectionInfo.ConnectionType.DEVICE_DIRECT);

    Boolean isAllowed = MessagePackUtil.getObject(networkMap, QRVer2Field.NetworkInfoKey.ALLOWED
        .getKey());
    connectionInfo.setIsAllowed((isAllowed != null) ? isAllowed : false);

    // A direct connection that is not allowed, including one with no ALLOWED flag, is returned
    // with only its type and flag set, without network, port or Wi-Fi data.
    if (!connectionInfo.isAllowed()) {
      return connectionInfo;
    }

    NetworkInfo networkInfo = new NetworkInfo();
    networkInfo.setHostName(parseToIpOrHost(networkMap));
    connectionInfo.setNetwork(networkInfo);

    Boolean useHttps = MessagePackUtil.getObject(networkMap, QRVer2Field.NetworkInfoKey.SSL.getKey
        ());

    Long httpPort = MessagePackUtil.getObject(networkMap, QRVer2Field.NetworkInfoKey.HTTP.getKey
        ());
    Long httpsPort = MessagePackUtil.getObject(networkMap, QRVer2Field.NetworkInfoKey.HTTPS
        .getKey());
    // Missing port fields become 0 through parseToPortNo, not the defaults 80 and 443 used for
    // local entries.
    PortInfo portInfo = PortInfo.create(parseToPortNo(httpPort), parseToPortNo(httpsPort),
        (useHttps != null) ? useHttps : false);
    connectionInfo.setPort(portInfo);

    WiFiInfo wiFiInfo = new WiFiInfo();

    Long encryptionLong = MessagePackUtil.getObject(networkMap, QRVer2Field.NetworkInfoKey.SEC
        .getKey());
    // A missing SEC code is read as 0, which maps to NONE; codes other than 0, 1 and 2 give a null
    // encryption type.
    wiFiInfo.setEncryptionType(parseToEncryptionType((encryptionLong != null) ? encryptionLong :
        0L));

    wiFiInfo.setPassword((String) MessagePackUtil.getObject(networkMap, QRVer2Field
        .NetworkInfoKey.PW.getKey()));
    wiFiInfo.setSsid((String) MessagePackUtil.getObject(networkMap,
        QRVer2Field.NetworkInfoKey.SSID.getKey()));

    connectionInfo.setWifi(wiFiInfo);

    return connectionInfo;
  }

  /**
   * Returns the HOST name when it resolves to an address with a nonempty host address, otherwise
   * the dotted form of the IP value, otherwise null.
   */
  private String parseToIpOrHost(Map<String, Value> networkMap) {
    if (networkMap == null) {
      return null;
    }

    String hostName;
    InetAddress inetAddress;

    // Prefer the host name over the IP address.
    if (networkMap.containsKey(QRVer2Field.NetworkInfoKey.HOST.getKey())) {
      hostName = MessagePackUtil.getObject(networkMap, QRVer2Field.NetworkInfoKey.HOST.getKey());
      inetAddress = NetworkUtil.getInetAddressByName(hostName);
      if (inetAddress != null && !TextUtils.isEmpty(inetAddress.getHostAddress())) {
        // We use the host name if it corresponds to a valid IP address.
        return hostName;
      }
    }

    if (networkMap.containsKey(QRVer2Field.NetworkInfoKey.IP.getKey())) {
      // The IP field is a long holding the address in byte order, which NetworkUtil turns into an
      // InetAddress.
      long byteOrderIP = MessagePackUtil.getObject(networkMap, QRVer2Field.NetworkInfoKey.IP
          .getKey());
      inetAddress = NetworkUtil.getInetAddressByByteOrder(byteOrderIP);
      if (inetAddress != null) {
        return inetAddress.getHostAddress();
      }
    }

    return null;
  }

  private int parseToPortNo(Long port) {
    // Null gives port 0. The value passes through its decimal string, so one beyond the int range
    // throws NumberFormatException, which parse() catches. The mask keeps the low 16 bits: 70000
    // becomes 4464 and -1 becomes 65535, so PortInfo.create accepts the result.
    Integer iPort = (port != null) ? Integer.valueOf(port.toString()) : null;
    return (iPort != null) ? (iPort & 0xFFFF) : 0;
  }


  /**
   * Entries for which PDLType.ordinalOf() returns null are skipped; null is returned when the
   * array is missing or empty.
   */
  private List<ExtendedInfo.PDLType> parseToPDLList(Value[] pdlValues) {
    List<ExtendedInfo.PDLType> pdlList = null;
    if (pdlValues != null && pdlValues.length != 0) {
      pdlList = new ArrayList<>();

      for (Value pdlValue : pdlValues) {
        Long pdl = MessagePackUtil.getObject(pdlValue);
        if (ExtendedInfo.PDLType.ordinalOf(pdl) != null) {
          pdlList.add(ExtendedInfo.PDLType.ordinalOf(pdl));
        }
      }
    }
    return pdlList;
  }

  private List<Integer> parseToServerPortList(Value[] portValues) {
    List<Integer> portList = null;
    if (portValues != null && portValues.length != 0) {
      portList = new ArrayList<>();
      for (Value portValue : portValues) {
        // Every entry is kept; one read as null becomes port 0.
        Long port = MessagePackUtil.getObject(portValue);
        portList.add(parseToPortNo(port));
      }
    }
    return portList;
  }

  /**
   * Version 1 payloads are treated as MFP devices, and both connection builders return non-null
   * entries, so the list holds a local entry followed by a direct one.
   */
  private DeviceInfo parseToDeviceInfoFromVer1() {
    DeviceInfo deviceInfo = new DeviceInfo();

    deviceInfo.setDeviceType(DeviceInfo.DeviceType.MFP);
    JSONObject jsonId = JSONUtil.getJSONObject(mJSONObject, QRVer1Field.Key.ID.getKey());

    ArrayList<ConnectionInfo> connectInfoList = new ArrayList<>();

    ConnectionInfo localConnectionInfo = parseToLocalConnectionFromVer1(jsonId);
    if (localConnectionInfo != null) {
      connectInfoList.add(localConnectionInfo);
    }

    ConnectionInfo directConnectionInfo = parseToDirectConnectionFromVer1(jsonId);
    if (directConnectionInfo != null) {
      connectInfoList.add(directConnectionInfo);
    }

    deviceInfo.setConnectionInfoList(connectInfoList);

    ExtendedInfo extendedInfo = new ExtendedInfo();
    extendedInfo.setSupportedPDLTypeList(parseToPDLTypeList(jsonId));
    extendedInfo.setModelName(JSONUtil.getString(jsonId, QRVer1Field.Key.MDL.getKey()));
    deviceInfo.setExtendedInfo(extendedInfo);

    // Admin only when USER_RIGHTS is the string "1"; a missing value means false.
    String userRights = (String) JSONUtil.get(jsonId, QRVer1Field.Key.USER_RIGHTS.getKey());
    deviceInfo.setAdmin((userRights != null) ? userRights.equals("1") : false);

    return deviceInfo;
  }

  /**
   * Only SSL_ENABLED equal to "1" turns on HTTPS; ports are the defaults 80 and 443.
   */
  private ConnectionInfo parseToLocalConnectionFromVer1(JSONObject jsonId) {
    ConnectionInfo connectionInfo = new ConnectionInfo();
    connectionInfo.setConnectionType(ConnectionInfo.ConnectionType.LOCAL_NETWORK);
    connectionInfo.setIsAllowed(true);

    NetworkInfo networkInfo = new NetworkInfo();
    networkInfo.setHostName(JSONUtil.getString(jsonId, QRVer1Field.Key.MFP_IP_ADDR.getKey()));
    connectionInfo.setNetwork(networkInfo);

    boolean useHttps = parseToBoolean(JSONUtil.getString(jsonId, QRVer1Field.Key.SSL_ENABLED
        .getKey()));
    PortInfo portInfo = PortInfo.create(useHttps);
    connectionInfo.setPort(portInfo);

    return connectionInfo;
  }

  /**
   * Unlike version 2, every field is filled even when PERMITION is not "1".
   */
  private ConnectionInfo parseToDirectConnectionFromVer1(JSONObject jsonId) {
    ConnectionInfo connectionInfo = new ConnectionInfo();
    connectionInfo.setConnectionType(ConnectionInfo.ConnectionType.DEVICE_DIRECT);

    connectionInfo.setIsAllowed(parseToBoolean(JSONUtil.getString(jsonId, QRVer1Field.Key.PERMITION
        .getKey())));

    NetworkInfo networkInfo = new NetworkInfo();
    networkInfo.setHostName(JSONUtil.getString(jsonId, QRVer1Field.Key.WIFI_DIR_ADDR.getKey()));
    connectionInfo.setNetwork(networkInfo);

    boolean useHttps = parseToBoolean(JSONUtil.getString(jsonId, QRVer1Field.Key.SSL_ENABLED
        .getKey()));

    // Defaults to 80 and 443 when the port text is missing or not decimal. A decimal value outside
    // 0 to 65535, such as "70000", makes PortInfo.create below throw, which parse() reports as
    // INVALID_FORMAT.
    int httpPort = PortInfo.create(false).getHttpPort();
    try {
      httpPort = NumberUtil.convertDecStringToNumber(JSONUtil.getString(jsonId, QRVer1Field.Key
          .PORT_HTTP.getKey()));
    } catch (NumberFormatException e) {
    }

    int httpsPort = PortInfo.create(true).getHttpsPort();
    try {
      httpsPort = NumberUtil.convertDecStringToNumber(JSONUtil.getString(jsonId, QRVer1Field.Key
          .PORT_HTTPS.getKey()));
    } catch (NumberFormatException e) {
    }

    PortInfo portInfo = PortInfo.create(httpPort, httpsPort, useHttps);
    connectionInfo.setPort(portInfo);

    WiFiInfo wifiInfo = new WiFiInfo();

    wifiInfo.setEncryptionType(parseToEncryptionType(JSONUtil.getString(jsonId, QRVer1Field.Key
        .WIFI_DIR_SECURITY_MODE.getKey())));
    wifiInfo.setPassword(JSONUtil.getString(jsonId, QRVer1Field.Key.WIFI_DIR_PWD.getKey()));
    wifiInfo.setSsid(JSONUtil.getString(jsonId, QRVer1Field.Key.WIFI_DIR_SSID.getKey()));
    connectionInfo.setWifi(wifiInfo);

    return connectionInfo;
  }

  /**
   * Returns null when the PDL array is missing or empty.
   */
  private List<ExtendedInfo.PDLType> parseToPDLTypeList(JSONObject jsonId) {
    List<ExtendedInfo.PDLType> pdlTypes = null;

    JSONArray pdlArray = JSONUtil.getArray(jsonId, QRVer1Field.Key.PDL.getKey());
    if (pdlArray != null) {
      int arrayLength = pdlArray.length();
      if (arrayLength != 0) {
        pdlTypes = new ArrayList<>();
        for (int i = 0; i < arrayLength; ++i) {
          String pdl = (String) JSONUtil.get(pdlArray, i);
          // Enum valueOf() throws IllegalArgumentException for a name that is not a PDLType
          // constant, which parse() reports as INVALID_FORMAT.
          if (ExtendedInfo.PDLType.valueOf(pdl) != null) {
            pdlTypes.add(ExtendedInfo.PDLType.valueOf(pdl));
          }
        }
      }
    }
    return pdlTypes;
  }

  /**
   * Only the exact string "1" is true; null, "true" and "0" are false.
   */
  private boolean parseToBoolean(String str) {
    return "1".equals(str);
  }

  /**
   * Empty, null or non-decimal text prints the stack trace and gives null.
   */
  private WiFiInfo.WiFiEncryptionType parseToEncryptionType(String str) {
    int code = 0;
    try {
      code = NumberUtil.convertDecStringToNumber(str);
      // The int widens to long, so this calls the overload below, not itself.
      return parseToEncryptionType(code);
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Maps 0 to NONE, 1 to WEP and 2 to WPA, and any other code to null. The map is built anew on
   * each call.
   */
  private WiFiInfo.WiFiEncryptionType parseToEncryptionType(long code) {
    @SuppressWarnings("serial")
    Map<Long, WiFiInfo.WiFiEncryptionType> map = new HashMap<Long, WiFiInfo.WiFiEncryptionType>
        () {
      {
        put(0l, WiFiInfo.WiFiEncryptionType.NONE);
        put(1l, WiFiInfo.WiFiEncryptionType.WEP);
        put(2l, WiFiInfo.WiFiEncryptionType.WPA);
      }
    };
    return map.get(code);
  }
}
