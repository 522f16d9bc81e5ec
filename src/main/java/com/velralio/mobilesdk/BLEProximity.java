package com.velralio.mobilesdk;

/**
 * A interface for proximity commons such as {@link BLEDeviceAuthentication}
 */
public interface BLEProximity {

    /**
     * Definition for configurable sensitivity.
     */
    public enum DeviceSensitivity {

        /** The sensitivity is low. */
        LOW(-30.0f),
        /** The sensitivity is slight low. */
        SLIGHTLY_LOW(-35.0f),
        /** The sensitivity is slight high. */
        SLIGHTLY_HIGH(-40.0f),
        /** The sensitivity is high. */
        HIGH(-45.0f);

        /**
         * Threshold in dBm given to the touch recognizer; a lower value such as -45 accepts weaker
         * signals, so the device is recognised from farther away.
         */
        private float mRSSI;

        private DeviceSensitivity(float rssi) {
            this.mRSSI = rssi;
        }

        float getRSSIValue() {
            return mRSSI;
        }
    }

    /**
     * Gets the detection sensitivity of Auto-authentication.
     * Default is {@link DeviceSensitivity#LOW}.
     *
     * @return A {@link DeviceSensitivity} of detection sensitivity for Auto-authentication.
     */
    DeviceSensitivity getDetectionSensitivity();

    /**
     * Sets the detection sensitivity of Auto-authentication.
     *
     * @param sensitivity A {@link DeviceSensitivity} of detection sensitivity for Auto-authentication.
     */
    void setDetectionSensitivity(DeviceSensitivity sensitivity);
}
