package com.velralio.mobilesdk;

/**
 * This is a class for managing field information of QR code version 1.<br>
 *
 * Keys which are used to map read data to instance fields.
 */
class QRVer1Field {
    
    /**
     * Maps enum constants to the literal key strings of version 1 data. ID uses a key that differs
     * from its constant name, and the spellings must match the data exactly.
     */
    enum Key {
        ID("RQF"),
        USER_RIGHTS("USER_RIGHTS"),
        MFP_IP_ADDR("MFP_IP_ADDR"),
        PERMITION("PERMITION"),
        SSL_ENABLED("SSL_ENABLED"),
        WIFI_DIR_SSID("WIFI_DIR_SSID"),
        WIFI_DIR_SECURITY_MODE("WIFI_DIR_SECURITY_MODE"),
        WIFI_DIR_PWD("WIFI_DIR_PWD"),
        WIFI_DIR_ADDR("WIFI_DIR_ADDR"),
        PORT_HTTP("PORT_HTTP"),
        PORT_HTTPS("PORT_HTTPS"),
        PDL("PDL"),
        MDL("MDL"),
        ;
        
        private String mKey = null;
        Key(String key) { mKey = key; }
        String getKey() { return mKey; }
    }
}
