/*
 * Wraps the device's NFC adapter for one Activity. It checks whether NFC is present and switched
 * on, and turns foreground dispatch on and off so that tags found while that Activity is in front
 * are delivered to it. The constructor prepares a PendingIntent that reopens the same Activity and
 * a set of intent filters; the enable and disable methods use them with the stored Activity.
 */
package com.velralio.mobilesdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Build;

/**
 * Check the NFC settings .
 */
class NFCDetector {

    private static final String ILLEGAL_ACTIVITY_MESSAGE = "'activity' must not be null.";

    /**
     * List of support types
     */
    static final String[] SUPPORT_FORUM_TYPES = {
            "org.nfcforum.ndef.type1",
            "org.nfcforum.ndef.type2",
            "org.nfcforum.ndef.type3",
            "org.nfcforum.ndef.type4",
    };

    private NfcAdapter mNfcAdapter;
    private PendingIntent mNfcPendingIntent;
    private IntentFilter[] mNdefExchangeFilters;
    
    private Activity mActivity;
    
    NFCDetector(final Activity activity) {

        // 'activity' must not be null.
        if (activity == null) {
            throw new IllegalArgumentException(ILLEGAL_ACTIVITY_MESSAGE);
        }
        
        mActivity = activity;
        // getDefaultAdapter returns null when the device has no NFC hardware, and isNFCSupported
        // reports that case.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        // Mutable, since the NFC service adds the tag to this intent; Android 12 and newer require
        // the flag.
        mNfcPendingIntent = PendingIntent.getActivity(
                  activity, 
                  0, 
                  new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 
                  Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0 );

        IntentFilter ndef;
        try {
            ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            // Matches NDEF messages whose MIME type is text/plain.
            ndef.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // On this path mNdefExchangeFilters stays null.
            return;
        }
        // Also receives tags that no NDEF filter claimed.
        IntentFilter td = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        mNdefExchangeFilters = new IntentFilter[] { ndef, td };

    }

    /**
     * True only when the hardware exists and NFC is switched on in settings.
     */
    boolean canUseNFC() {
        return (mNfcAdapter != null) && mNfcAdapter.isEnabled();
    }

    boolean isNFCSupported() {
        return (mNfcAdapter != null);
    }

    /**
     * Precondition: an adapter exists, meaning isNFCSupported() is true. canUseNFC() combines both
     * checks.
     */
    boolean isNFCEnabled() {
        return mNfcAdapter.isEnabled();
    }

    /**
     * Android accepts this call only while the Activity is resumed. At other times it throws
     * IllegalStateException, which is turned into false here.
     */
    boolean enableForegroundDispatch() {
        if (mNfcAdapter == null) {
            return false;
        }
        try {
            mNfcAdapter.enableForegroundDispatch(mActivity, mNfcPendingIntent, mNdefExchangeFilters, null);
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Returns false when there is no adapter or when Android rejects the call with
     * IllegalStateException.
     */
    boolean disableForegroundDispatch() {
        if (mNfcAdapter != null) {
            try {
                mNfcAdapter.disableForegroundDispatch(mActivity);
                return true;
            } catch (IllegalStateException e) {
            }
        }
        return false;
    }
}
