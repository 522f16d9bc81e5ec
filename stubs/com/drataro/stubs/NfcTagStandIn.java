package com.drataro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for an NFC tag (a device): an NFC Forum NDEF tag that holds its NDEF message in memory. Its NDEF
 * type (Ndef.TYPE_1..TYPE_4), capacity in bytes, whether it is writable and the message it starts with (null:
 * blank) are the settings given; a write through ShadowNdef replaces the message, and is refused (IOException)
 * on a read-only tag or for a message larger than the capacity. touch(adapter) is the phone's NFC service
 * seeing the tag: the intent it sends through the foreground dispatch the adapter has on (its PendingIntent and
 * filters): EXTRA_TAG (a Tag with the NDEF details Ndef reads), EXTRA_ID, EXTRA_NDEF_MESSAGES when the tag holds
 * a message, and ACTION_NDEF_DISCOVERED (with the first record's MIME type) when a filter takes that, else
 * ACTION_TAG_DISCOVERED; null when no dispatch takes the tag.
 */
public class NfcTagStandIn {

    private static final Map<String, NfcTagStandIn> TAGS = new ConcurrentHashMap<>();
    private static final AtomicInteger SERIALS = new AtomicInteger();

    public final int ndefType;
    public final int capacity;
    public final boolean writable;
    public volatile NdefMessage message;
    private final byte[] id = ByteBuffer.allocate(7).put((byte) 0x04).putInt(SERIALS.incrementAndGet()).array();

    public NfcTagStandIn(int ndefType, int capacity, boolean writable, NdefMessage message) {
        this.ndefType = ndefType;
        this.capacity = capacity;
        this.writable = writable;
        this.message = message;
        TAGS.put(Arrays.toString(id), this);
    }

    /** The stand-in that the tag (from touch) is, by its id. */
    static NfcTagStandIn of(Tag tag) {
        return TAGS.get(Arrays.toString(tag.getId()));
    }

    void write(NdefMessage newMessage) throws IOException {
        if (!writable) {
            throw new IOException("tag is read-only");
        }
        if (newMessage.toByteArray().length > capacity) {
            throw new IOException("message larger than the tag");
        }
        message = newMessage;
    }

    public Intent touch(NfcAdapter adapter) {
        ShadowNfcAdapter nfc = shadowOf(adapter);
        if (nfc.getIntent() == null) {
            return null;
        }
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, capacity);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, ndefType);
        Tag tag = Tag.createMockTag(id, new int[] {TagTechnology.NDEF}, new Bundle[] {ndef}, 0);
        Intent intent = new Intent(shadowOf(nfc.getIntent()).getSavedIntent())
                .putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, id);
        String type = null;
        if (message != null) {
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
            type = message.getRecords()[0].toMimeType();
        }
        // A URI record gives no type here, so it falls to ACTION_TAG_DISCOVERED; Android instead
        // dispatches it as ACTION_NDEF_DISCOVERED with the URI as data.
        if (type != null && takes(nfc.getFilters(), NfcAdapter.ACTION_NDEF_DISCOVERED, type)) {
            return intent.setAction(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(type);
        }
        // Unlike Android, this stub never tries tech lists or sends ACTION_TECH_DISCOVERED.
        if (nfc.getFilters() == null || takes(nfc.getFilters(), NfcAdapter.ACTION_TAG_DISCOVERED, null)) {
            return intent.setAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        }
        return null;
    }

    private static boolean takes(IntentFilter[] filters, String action, String type) {
        for (IntentFilter filter : filters == null ? new IntentFilter[0] : filters) {
            if (filter.match(action, type, null, null, null, "nfc") >= 0) {
                return true;
            }
        }
        return false;
    }
}
