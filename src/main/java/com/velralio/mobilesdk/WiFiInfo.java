/*
 * Validated Wi-Fi network settings: create checks the SSID, encryption type and password, throws
 * IllegalArgumentException at the first failed rule, and returns an object that callers outside
 * the package can only read. Package code can instead build one through the no-argument
 * constructor and setters, which skip every check. The hidden-network flag is only set that way,
 * so create leaves it false.
 */
package com.velralio.mobilesdk;

import android.support.annotation.Size;

public final class WiFiInfo {

    private static final int MIN_LENGTH_OF_SSID = 1;
    private static final int MAX_LENGTH_OF_SSID = 32;
    private static final String ILLEGAL_SSID_MESSAGE
            = "'ssid' must consist only half-width English numbers and letters, and the character length of 'ssid' must be 1 to 32.";
    private static final String ILLEGAL_ENCRYPTION_TYPE_MESSAGE = "'encryptionType' must not be null.";
    private static final int MIN_LENGTH_OF_PASSWORD = 1;
    private static final int MAX_LENGTH_OF_PASSWORD = 63;
    private static final String ILLEGAL_PASSWORD_MESSAGE
            = "If 'encryptionType' is not None or WPA, 'password' must consist only half-width English numbers and letters,"
            + " and the character length of 'password' must be 1 to 63.";
    private static final int MIN_LENGTH_OF_PASSWORD_WPA = 8;
    private static final int MAX_LENGTH_OF_PASSWORD_WPA = 63;
    private static final String ILLEGAL_PASSWORD_MESSAGE_WPA
            = "If 'encryptionType' is WPA, 'password' must consist only half-width English numbers and letters,"
            + " and the character length of 'password' must be 8 to 63.";

    private String mSsid;
    private boolean mIsHiddenNetwork;
    private WiFiEncryptionType mEncryptionType;
    private String mPassword;

    /**
     * The SSID must be 1–32 characters and pass an ASCII test that also accepts spaces and
     * punctuation; null fails the length test first. For example, ("Home", WPA, "abc") throws the
     * WPA message because 3 < 8.
     */
    public static WiFiInfo create(@Size(min = 1, max = 32) final String ssid,
                                  final WiFiEncryptionType encryptionType,
                                  @Size(min = 0, max = 63) final String password)
            throws IllegalArgumentException {

        if (!TextUtil.isLengthInRange(ssid, MIN_LENGTH_OF_SSID, MAX_LENGTH_OF_SSID)) {
            throw new IllegalArgumentException(ILLEGAL_SSID_MESSAGE);
        } else if (!TextUtil.isASCII(ssid)) {
            throw new IllegalArgumentException(ILLEGAL_SSID_MESSAGE);
        }

        // Checked before the switch because switching on a null enum would throw
        // NullPointerException instead of the documented message.
        if (encryptionType == null) {
            throw new IllegalArgumentException(ILLEGAL_ENCRYPTION_TYPE_MESSAGE);
        }

        final WiFiInfo wiFiInfo = new WiFiInfo();
        wiFiInfo.mSsid = ssid;
        wiFiInfo.mEncryptionType = encryptionType;

        switch (encryptionType) {
            case NONE:
                // Any password given with NONE, even null, is discarded, so an open network always
                // stores an empty password.
                wiFiInfo.mPassword = "";
                break;
            case WPA:
                if (!TextUtil.isLengthInRange(password, MIN_LENGTH_OF_PASSWORD_WPA, MAX_LENGTH_OF_PASSWORD_WPA)) {
                    throw new IllegalArgumentException(ILLEGAL_PASSWORD_MESSAGE_WPA);
                } else if (!TextUtil.isASCII(password)) {
                    throw new IllegalArgumentException(ILLEGAL_PASSWORD_MESSAGE_WPA);
                } else {
                    wiFiInfo.mPassword = password;
                }
                break;
            default:
                // WEP and ANY fall here and need 1–63 ASCII characters, so an empty password is
                // rejected unlike with NONE.
                if (!TextUtil.isLengthInRange(password, MIN_LENGTH_OF_PASSWORD, MAX_LENGTH_OF_PASSWORD)) {
                    throw new IllegalArgumentException(ILLEGAL_PASSWORD_MESSAGE);
                } else if (!TextUtil.isASCII(password)) {
                    throw new IllegalArgumentException(ILLEGAL_PASSWORD_MESSAGE);
                } else {
                    wiFiInfo.mPassword = password;
                }
                break;
        }

        return wiFiInfo;
    }

    /**
     * Open-network shortcut; the empty password passes because NONE skips every password check.
     */
    public static WiFiInfo create(final String ssid) throws IllegalArgumentException {

        return create(ssid, WiFiEncryptionType.NONE, "");

    }


    public String getSSID() {
        return mSsid;
    }

    public boolean isHiddenNetwork() {
        return mIsHiddenNetwork;
    }

    public WiFiEncryptionType getEncryptionType() {
        return mEncryptionType;
    }

    public String getPassword() {
        return mPassword;
    }

    /**
     * Package-private, so outside callers must go through create; this constructor and the setters
     * below apply no validation.
     */
    @SuppressWarnings("unused")
    WiFiInfo() {
    }

    @SuppressWarnings("unused")
    void setSsid(final String ssid) {
        mSsid = ssid;
    }

    @SuppressWarnings("unused")
    void setIsHiddenNetwork(final boolean isHiddenNetwork) {
        mIsHiddenNetwork = isHiddenNetwork;
    }

    @SuppressWarnings("unused")
    void setEncryptionType(final WiFiEncryptionType encryptionType) {
        mEncryptionType = encryptionType;
    }

    @SuppressWarnings("unused")
    void setPassword(final String password) {
        mPassword = password;
    }

    /**
     * Only NONE and WPA have their own password rules in create; WEP and ANY share the default
     * rule.
     */
    public enum WiFiEncryptionType {
        NONE,
        WEP,
        WPA,
        ANY
    }

}
