/*
 * Holds package-private Bluetooth LE constants: tuning numbers in Config and, in Profile, GATT
 * service and characteristic UUIDs of the kind that BLEDevice's read and write calls take as
 * arguments.
 */
package com.velralio.mobilesdk;

import java.util.UUID;

class BLEConst {

    /**
     * Tuning values; RESCAN_PERIOD is in ms.
     */
    static class Config {
        /** RSSI 値を保持する数を表す定数。 */
        static final int RSSI_QUEUE_SIZE = 3;
        /** 再スキャンの間隔を表す定数。 */
        static final int RESCAN_PERIOD = 300;
    }

    /**
     * Each UUID is parsed once, at class initialization. A characteristic UUID resolves only under
     * the service UUID passed with it, because BLEDevice looks the characteristic up through that
     * service.
     */
    static class Profile {
        static final UUID LOGIN_SERVICE =
                UUID.fromString("15E84E6B-4673-4293-A210-C150FCDEC4B0");
        static final UUID LOGIN_CARD_ID_CHARACTERISTIC =
                UUID.fromString("4C2AA58C-FC7D-42DE-8EC0-B8F29E3D1172");
        static final UUID LOGIN_CARD_KEY_CHARACTERISTIC =
                UUID.fromString("D0C37058-31E7-4C2A-AE93-B87BDFE4874D");

        static final UUID TAG_SERVICE_UUID =
                UUID.fromString("62901A77-7F59-4488-9670-379329425ED2");
        static final UUID TAG_CHARACTERISTIC_UUID =
                UUID.fromString("9C949BCF-76A2-4078-B600-1A061EF0A494");
        static final UUID WRITE_URL_CHARACTERISTIC_UUID =
                UUID.fromString("B4A4A230-8488-464C-BA18-B0EDDF196688");
        static final UUID END_HTTP_REQUEST_CHARACTERISTIC_UUID =
                UUID.fromString("80E8F6C3-DC8B-4B4F-B5DD-9ADF874269B6");
    }
}
