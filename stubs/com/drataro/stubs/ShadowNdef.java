package com.drataro.stubs;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.TagLostException;
import android.nfc.tech.Ndef;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

/**
 * Stand-in for the phone's NFC service behind android.nfc.tech.Ndef.writeNdefMessage, which Robolectric does not
 * shadow (its ShadowBasicTagTechnology only keeps connect/close as a flag): the message goes to the
 * NfcTagStandIn that the tag is (by its id); a tag no stand-in holds is lost. Ndef's other members stay the
 * framework's own (type, capacity, the cached message, read from the tag's NDEF extras).
 */
@Implements(Ndef.class)
public class ShadowNdef extends ShadowBasicTagTechnology {

    @RealObject
    private Ndef realNdef;

    @Implementation
    protected void writeNdefMessage(NdefMessage message) throws IOException, FormatException {
        if (!isConnected()) {
            throw new IllegalStateException("Call connect() first!");
        }
        NfcTagStandIn tag = NfcTagStandIn.of(realNdef.getTag());
        if (tag == null) {
            throw new TagLostException("Tag was lost.");
        }
        tag.write(message);
    }
}
