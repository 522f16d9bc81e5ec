/*
 * Checks BLETouchRecognizer's running median of RSSI values and its touch threshold, and that the
 * value calibration sets depends on the device model reported by Build.
 */
package com.velralio.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class BLETouchRecognizerTest {

    /** The median of the last three RSSI values (none before three), and a touch strictly above the sensitivity. */
    @Test
    public void medianOfLastThreeAndThreshold() {
        BLETouchRecognizer recognizer = new BLETouchRecognizer();
        for (int rssi : new int[] {-60, -45}) {
            try {
                // The first two values have no median and must throw
                // UnsupportedOperationException.
                recognizer.getRSSIMedian(rssi);
                fail("a median before three values");
            } catch (UnsupportedOperationException expected) {
            }
        }
        // The window -60, -45, -70 gives -60; then -45, -70, -40 gives -45; then -70, -40, -50
        // gives -50.
        assertEquals(-60, recognizer.getRSSIMedian(-70));
        assertEquals(-45, recognizer.getRSSIMedian(-40));
        assertEquals(-50, recognizer.getRSSIMedian(-50));

        BLETouchRecognizer.setCalibration(BLEProximity.DeviceSensitivity.SLIGHTLY_HIGH.getRSSIValue());
        // Since -40 is not a touch and -39 is, the threshold set by SLIGHTLY_HIGH sits at -40.
        assertFalse(recognizer.isTouched(-40));
        assertTrue(recognizer.isTouched(-39));
        // With the model set to this name, LOW calibrates to -35.
        ShadowBuild.setModel("Nexus 6");
        BLETouchRecognizer.setCalibration(BLEProximity.DeviceSensitivity.LOW.getRSSIValue());
        assertEquals(-35.0f, BLETouchRecognizer.getTouchedRssiValue(), 0);
        // Build is reset and LOW set again, so the static threshold does not carry the
        // model-specific value into other tests.
        ShadowBuild.reset();
        BLETouchRecognizer.setCalibration(BLEProximity.DeviceSensitivity.LOW.getRSSIValue());
    }
}
