package com.velralio.mobilesdk;

import android.support.annotation.Size;

/**
 * The class containing network infomation.
 * <p>
 * The class is used to generate and register device information.
 * The instance of this class is contained in the {@link DeviceInfo}
 * object used in the {@link NFCWriter} service mode.
 * </p>
 *
 */
public final class NetworkInfo {

    private static final String ILLEGAL_HOST_NAME_MESSAGE = "'hostName' must consist only half-width English numbers and '-'(hyphen) and '.'(dot), and the character length of 'hostName' must be 1 to 127.";
    private static final int MAX_LENGTH_OF_HOST_NAME = 127;
    private static final int MIN_LENGTH_OF_HOST_NAME = 1;

    private String mHostName;

    /**
     * Create an instance of the {@link NetworkInfo}.<br>
     * If the parameter 'hostName' is invalid, exception occurs.
     * When using the instance of this class created by this method, you cannot change any parameters.
     *
     * @param hostName the host name.
     *                 <p>
     *                 The character length of 'hostName' must be 1 to 127 characters and  must consist only half-width English numbers and '-'(hyphen) and '.'(dot).
     *                 </p>
     * @return the {@link NetworkInfo}
     * @throws IllegalArgumentException If the parameter 'hostName' does not satisfy above conditions.
     */
    public static NetworkInfo create(@Size(min = MIN_LENGTH_OF_HOST_NAME,max = MAX_LENGTH_OF_HOST_NAME)String hostName) throws IllegalArgumentException {
        NetworkInfo networkInfo = new NetworkInfo();

        // The length is checked before the character set, but both failures share one message.
        if (!TextUtil.isLengthInRange(hostName, MIN_LENGTH_OF_HOST_NAME, MAX_LENGTH_OF_HOST_NAME)) {
            throw new IllegalArgumentException(ILLEGAL_HOST_NAME_MESSAGE);
        } else if (!TextUtil.isHostAddress(hostName)) {
            throw new IllegalArgumentException(ILLEGAL_HOST_NAME_MESSAGE);
        } else {
            networkInfo.mHostName = hostName;
        }

        return networkInfo;
    }

    /**
     * Get the host name.
     *
     * @return the host name
     */
    public String getHostName() {
        return mHostName;
    }

    /*
     * default constructor.
     *
     */
    NetworkInfo() {

    }

    /*
     * Set a value for hostName
     *
     * @param hostName the host name.
     */
    void setHostName(String hostName) {
        mHostName = hostName;
    }

}
