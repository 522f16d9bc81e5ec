/*
 * Static helpers shared by the NFC reader and writer: they pull NDEF messages out of a
 * discovered-tag intent and decode the first record as a text record into DeviceInfoRawData, build
 * a one-record text message for writing, and talk to the raw tag memory. For the raw side,
 * getPhysicalTagType reads a memory area through NfcF or IsoDep and classifies the tag from one
 * status byte, while writeTypeFCheckSumAsTypeB reads an upper area, sums it with the NDEF size and
 * writes the two-byte result back. Every raw exchange opens and closes its own connection, and I/O
 * failures come back as null or false instead of exceptions.
 */
package com.velralio.mobilesdk;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcF;
import android.os.Parcelable;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

class NFCUtil {

    /**
     * Charset names chosen by the top bit of a text record's status byte: clear means UTF-8, set
     * means UTF-16.
     */
    private static final String ENCODE_UTF_8 = "UTF-8";
    private static final String ENCODE_UTF_16 = "UTF-16";

    /**
     * A Type F read response carries TYPE_F_RESPONSE_HEADER_LENGTH bytes before the block data,
     * and each block is TYPE_F_LENGTH bytes long.
     */
    private static final int TYPE_F_RESPONSE_HEADER_LENGTH = 13;
    private static final int TYPE_F_LENGTH = 16;

    /**
     * Values of the classifying byte that getPhysicalTagType checks; the two TYPE_B_F values both
     * map to TYPE_B_F.
     */
    private static final byte TYPE_B_MN63Y1212 = 0x20;
    private static final byte TYPE_B_F_MN63Y1212 = 0x01;
    private static final byte TYPE_B_F_MN63Y1212_NO_IDM = 0x00;

    private static final byte SIZE_MN63Y1212_UPPER_SYSTEM = 0x10;
    private static final byte SIZE_MN63Y1212_LOWER_SYSTEM_AREA = 0x30;

    private static final short ADDRESS_MN63Y1212_UPPER_SYSTEM_AREA = 0x00;
    private static final short ADDRESS_MN63Y1212_LOWER_SYSTEM_AREA = 0x1D0;
    private static final short ADDRESS_MN63Y1212_TYPEF_HW1 = 0x1EE;
    private static final short ADDRESS_MN63Y1212_TYPEF_CHECK_SUM = 0x0E;

    private static byte[] EF_FILE = {0x00, (byte) 0xA4, 0x02, 0x0C, 0x02, 0x00, 0x00};

    private NFCUtil() {}

    /**
     * Reads the Tag parcelable that the platform places in NfcAdapter.EXTRA_TAG when it delivers a
     * tag intent.
     */
    static Tag getTag(Intent intent) {
        return (Tag)intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
    }

    /**
     * Ndef.get yields null for a tag without NDEF support, so callers must check the result before
     * using it.
     */
    static Ndef getNdef(Intent intent) {
        Tag tag = getTag(intent);
        return Ndef.get(tag);
    }

    /**
     * Gives null unless all three hold: the action is ACTION_NDEF_DISCOVERED, the tag's NDEF type
     * is one of supportForumTypes, and the intent carries an EXTRA_NDEF_MESSAGES array; otherwise
     * each parcelable is cast into a same-length NdefMessage array.
     */
    static NdefMessage[] getNdefMessages(Intent intent, String[] supportForumTypes) {
        NdefMessage[] ndefMessages = null;
        if (intent != null && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            if (isSupportedForumType(getNdef(intent), supportForumTypes)) {
                Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                if (rawMessages != null)
                {
                    final int length = rawMessages.length;
                    ndefMessages = new NdefMessage[length];
                    for (int i = 0; i < length; i++)
                    {
                        ndefMessages[i] = (NdefMessage)rawMessages[i];
                    }

                }
            }

        }
        return ndefMessages;
    }

    /**
     * Keeps one record array per message, in message order, so index 0 of the list belongs to the
     * first message.
     */
    static ArrayList<NdefRecord[]> getNdefRecordsList(NdefMessage[] ndefMessages) {

        ArrayList<NdefRecord[]> ndefRecordsList = new ArrayList<NdefRecord[]>();
        for (NdefMessage m : ndefMessages) {
            NdefRecord[] records = m.getRecords();
            ndefRecordsList.add(records);
        }

        return ndefRecordsList;

    }

    /**
     * Only the first record of the first message is used; an empty list, an empty first message or
     * a non-text first record all give null.
     */
    static DeviceInfoRawData getNfcReadData(ArrayList<NdefRecord[]> recordsList) {
        DeviceInfoRawData data = null;
        if (recordsList.size() == 0) {
            data = null;
        } else {
            NdefRecord[] records = recordsList.get(0);
            if (records.length == 0) {
                data = null;
            } else {
                NdefRecord record = records[0];
                if (isTextRecord(record)) {
                    data = getNfcReadData(record);
                } else {
                    data = null;
                }
            }
        }
        return data;
    }

    /**
     * A text record is one with TNF_WELL_KNOWN and a type equal to RTD_TEXT; any other TNF is
     * rejected before the type is compared.
     */
    private static boolean isTextRecord(NdefRecord record) {
        boolean result;
        if (record.getTnf() != NdefRecord.TNF_WELL_KNOWN) {
            result = false;
        } else {
            byte[] vlTypeField = record.getType();
            result = Arrays.equals(vlTypeField, NdefRecord.RTD_TEXT);
        }
        return result;
    }

    /**
     * Splits a text payload laid out as status byte, language code, then text, and keeps only the
     * text bytes together with their charset.
     */
    private static DeviceInfoRawData getNfcReadData(NdefRecord record) {
        DeviceInfoRawData data = null;
        if (isTextRecord(record)) {
            byte[] vlPayload = record.getPayload();
            if (vlPayload != null && vlPayload.length > 0) {
                // Masking with 0xFF turns the signed first byte into 0..255 so the bit tests below
                // see the raw bits.
                int status = vlPayload[0] & 0xFF;
                final int utfBit = status & 0x80;
                final Charset utfEncoding = Charset.forName((utfBit == 0) ? ENCODE_UTF_8 : ENCODE_UTF_16);

                // Everything except bit 7 counts as the language length, so the value is 0..127.
                final int langBytesLength = status & ~0x80;
                // The language code must fit after the status byte, which keeps the text length at
                // zero or more. For example, payload {0x02,'e','n','h','i'} gives UTF-8, a 2-byte
                // language and the 2 text bytes "hi"; a 3-byte payload with length 2 gives empty
                // text.
                if (langBytesLength >= 0 && langBytesLength <= vlPayload.length - 1) {
                    byte[] langBytes = new byte[langBytesLength];
                    System.arraycopy(vlPayload, 1, langBytes, 0, langBytesLength);

                    // Text length is what remains after the status byte and the language bytes.
                    final int textBytesLength = vlPayload.length - langBytesLength - 1;
                    byte[] textBytes = new byte[textBytesLength];
                    System.arraycopy(vlPayload, langBytesLength + 1, textBytes, 0, textBytesLength);

                    data = new DeviceInfoRawData(textBytes, utfEncoding);
                }
            }
        }
        return data;
    }

    /**
     * テキストレコードを持ったNDEFメッセージを生成します。
     *
     * @param input
     *            レコードに格納する内容
     * @return 生成したNDEFメッセージ
     */
    static NdefMessage createNdefMessageOfTextRecord(byte[] input) {
        // The record is always UTF-8 with language "en", so the status byte is 0x02.
        NdefRecord[] ndefRecords = {createTextRecord(true, "en", input)};
        return new NdefMessage(ndefRecords);
    }
    /*

  form

  flag  : 1byte
  lang  : 6bit
  type  : payload

  encoding      1bit：boolean型。true:UTF-8 false:UTF-16

  */
    static NdefRecord createTextRecord(boolean utf8, String lang, byte[] input) {
        Charset utfType = null;
        if(utf8) {
            utfType = Charset.forName(ENCODE_UTF_8);
        } else {
            utfType = Charset.forName(ENCODE_UTF_16);
        }

        // Java's UTF-16 encoder writes a byte-order mark first, so "en" becomes 6 bytes, while
        // UTF-8 gives 2.
        byte[] langBytes = lang.getBytes(utfType);
        // Bit 7 marks UTF-16 and the low six bits hold the language length; for UTF-8 and "en" the
        // flag is 0x02, for UTF-16 it is 0x86.
        byte flag = (byte)((!utf8 ? 1 << 7 : 0x00) + (langBytes.length & 0x3F));

        // Room for the flag byte, the language bytes and the caller's data, written in that order
        // below.
        byte[] payload = new byte[1 + langBytes.length + input.length];

        System.arraycopy(new byte[] {flag}, 0, payload, 0, 1);
        System.arraycopy(langBytes, 0, payload, 1, langBytes.length);
        System.arraycopy(input, 0, payload, 1 + langBytes.length, input.length);

        // An empty ID is passed; the record type RTD_TEXT together with TNF_WELL_KNOWN is what
        // isTextRecord later checks.
        NdefRecord record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);

        return record;
    }

    /**
     * True only when ndef is non-null and its getType() string equals one of supportForumTypes; an
     * empty array gives false.
     */
    static boolean isSupportedForumType(Ndef ndef, String[] supportForumTypes) {
        boolean result = false;
        if (ndef != null) {
            for (String supportForumType : supportForumTypes) {
                if (supportForumType.equals(ndef.getType())) {
                    result = true;
                    break;
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    static NfcA getNfcA(Intent intent){
        return NfcA.get(getTag(intent));
    }

    static NfcF getNfcF(Intent intent) {
        return NfcF.get(getTag(intent));
    }

    static IsoDep getIsoDep(Intent intent) {
        return IsoDep.get(getTag(intent));
    }

    /**
     * NfcF is tried before IsoDep, so a tag exposing both is read as Type F; a tag with neither,
     * or a failed read, gives UNKNOWN.
     */
    static NFCTagType getPhysicalTagType(Intent intent) {

        byte readSize = SIZE_MN63Y1212_LOWER_SYSTEM_AREA;
        short readAddressFrom = ADDRESS_MN63Y1212_LOWER_SYSTEM_AREA;
        byte readFlg = TYPE_B_F_MN63Y1212;
        byte[] receivedData = null;

        NFCTagType androidTagType = getAndroidTagType(intent);
        switch (androidTagType) {
            case TYPE_F:
                NfcF nfcF = NFCUtil.getNfcF(intent);
                // Reads 3 blocks starting at block 0x1D; the block data lands at the start of the
                // returned 100-byte buffer.
                receivedData = NFCUtil.readNfcF(intent, nfcF, (byte)0x03, (byte)0x1D);
                break;
            case TYPE_B:
                IsoDep isoDep = NFCUtil.getIsoDep(intent);
                // Reads 0x30 bytes starting at address 0x1D0, and the result still holds the two
                // trailing status bytes.
                receivedData = NFCUtil.readNfcB(isoDep, readSize, readAddressFrom);
                break;
        }

        NFCTagType type;

        if (receivedData == null) {
            type = NFCTagType.UNKNOWN;
        } else {
            type = NFCTagType.UNKNOWN;
            // The index is 13 + 16 + 1 = 30, within both the 50-byte Type B response and the 48
            // bytes of block data copied for Type F. A value of 0x01 or 0x00 gives TYPE_B_F, 0x20
            // gives TYPE_B, anything else stays UNKNOWN.
            switch (receivedData[TYPE_F_RESPONSE_HEADER_LENGTH + TYPE_F_LENGTH + readFlg]) {
                case TYPE_B_F_MN63Y1212:
                case TYPE_B_F_MN63Y1212_NO_IDM:
                    type = NFCTagType.TYPE_B_F;
                    break;
                case TYPE_B_MN63Y1212:
                    type = NFCTagType.TYPE_B;
                    break;
                default:
                    // do nothing.
                    break;
            }
        }
        return type;
    }

    //TypeFの書き込みチェックサム値を計算して、TypeBにて書き込み
    static boolean writeTypeFCheckSumAsTypeB(Tag tag,short ndefRecodeSize) {
        // Fails with false if the 0x10-byte read of the upper area fails; otherwise the result is
        // whatever writeNfcB reports.
        boolean ret = true;
        byte readSize = SIZE_MN63Y1212_UPPER_SYSTEM;//０ｘ１０バイトデータを読み出す
        short readAddressFrom = ADDRESS_MN63Y1212_UPPER_SYSTEM_AREA;
        byte[] checkSumTgt = null;

        IsoDep isoDepCheckSumTgt = IsoDep.get(tag);

        byte[] readDataBefore = NFCUtil.readNfcB(isoDepCheckSumTgt, readSize, readAddressFrom);
        if (readDataBefore == null) {
            ret = false;
        } else {
            // The sum covers the first 12 bytes just read plus the two bytes of ndefRecodeSize,
            // and the 2-byte result goes to address 0x0E.
            byte[] checkSumValue = NFCUtil.getTypeFCheckSumValueMN63Y1212(readDataBefore,ndefRecodeSize);
            checkSumTgt = checkSumValue;
            IsoDep isoDepCheckSum = IsoDep.get(tag);
            ret =  NFCUtil.writeNfcB(isoDepCheckSum, ADDRESS_MN63Y1212_TYPEF_CHECK_SUM, checkSumTgt);
        }

        return ret;
    }

    /**
     * Only the availability of the NfcF and IsoDep technologies is consulted, with NfcF taking
     * precedence.
     */
    private static NFCTagType getAndroidTagType(Intent intent) {
        NFCTagType tagType = NFCTagType.UNKNOWN;
        if (getNfcF(intent) != null) {
            tagType = NFCTagType.TYPE_F;
        } else if (getIsoDep(intent) != null) {
            tagType = NFCTagType.TYPE_B;
        }
        return tagType;
    }

    /**
     * Sends the EF_FILE command first, then a read of `length` bytes at the given address over the
     * same connection; the connection is closed even if a transceive throws. Lost-tag and I/O
     * errors leave the result null.
     */
    private static byte[] readNfcB(IsoDep tech, byte length, short readAddressFrom) {
        byte[] Command;

        byte CLA = 0x00;
        byte INS = (byte) 0xB0;
        // P1 takes bits 8 to 11 of the address and P2 its low byte, so 0x1D0 gives P1 0x01 and P2
        // 0xD0.
        byte P1 = (byte) ((readAddressFrom & 0x0F00) >>> 8);
        byte P2 = (byte) (readAddressFrom & 0xFF);

        byte[] receiveData = null;
        Command = new byte[]{CLA, INS, P1, P2, length};
        try {
            tech.connect();
            try {
                tech.transceive(EF_FILE);
                receiveData = tech.transceive(Command);
            } finally {
                tech.close();
            }
        } catch (TagLostException e) {
        } catch (IOException e) {
        }
        // A response shorter than the data and its status word (an error status alone) gives no
        // data.
        if (receiveData != null && receiveData.length < length + 2) {
            receiveData = null;
        }
        return receiveData;
    }


    /**
     * Builds the read command by hand from the tag ID in NfcAdapter.EXTRA_ID and returns the
     * requested blocks copied into a 100-byte buffer, or null when the exchange throws or the
     * answer is too short.
     */
    private static byte[] readNfcF(Intent intent, NfcF tech, byte blknum, byte blkaddr) {

        //サービスコード 0x0009
        byte[] servicecode = {(byte) 0x0009, (byte) 0x0000}; //Service Code

        byte[] ResponseData = null;
        byte mode = 0;

        byte cmd = 0x06;


        // Fourteen fixed bytes plus three per block; for 3 blocks this gives 23, which is also
        // written into byte 0 as the packet length.
        int cmdlen = 13 + 1 + blknum * 3;
        byte[] nfcFPICC; //IDｍ
        byte[] Command; //コマンド
        Command = new byte[cmdlen];

        //IDｍの取得
        nfcFPICC = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);

        Command[0] = (byte) cmdlen; //コマンドパケットの長さ

        Command[1] = cmd; //サービスアクセスコマンド

        // The ID bytes are copied from offset 2, so an 8-byte ID fills bytes 2 to 9 before the
        // fixed service fields at 10 to 12.
        for (int i = 0; i < nfcFPICC.length; i ++) {
            Command[i + 2] = nfcFPICC[i]; //IDｍの指定 8バイト 2 ～ 9バイト目
        }

        Command[10] = 1;  //サービスコードリストの長さ 10バイト目
        Command[11] = servicecode[0]; // 11バイト目
        Command[12] = servicecode[1];// 12バイト目

        //ブロックの指定
        Command[13] = blknum; //ブロック数 13バイト目
        // Each block list element is 0x00, the block number and the access mode, so blkaddr 0x1D
        // with 3 blocks asks for 0x1D, 0x1E and 0x1F.
        for (int i = 0; i < blknum; i ++) {
            Command[14 + i * 3] = (byte)0; //ブロックリスト要素
            Command[14 + i * 3 + 1] = (byte) (blkaddr + i); //ブロック番号
            Command[14 +  i* 3 + 2] = mode; //アクセスモード
        }

        // Bytes past blknum * 16 stay zero; with 3 blocks only the first 48 are filled.
        byte[] blockdata = new byte[100]; //ブロックデータ

        try {
            tech.connect();
            try {
                //データの受け取り
                ResponseData = tech.transceive(Command);
            } finally {
                tech.close();
            }
        } catch (TagLostException e)
        {
            return null;
        } catch (IOException e)
        {
            return null;
        }

        // An error answer carries no block data and is too short to read them from.
        if (ResponseData.length < TYPE_F_RESPONSE_HEADER_LENGTH + blknum * 16) {
            return null;
        }
        //ブロックデータ(16byte × ブロック数)の取り出し
        for (int j = 0; j < blknum*16; j++)
        {
            // Block data starts TYPE_F_RESPONSE_HEADER_LENGTH bytes into the response, after the header.
            blockdata[j] = ResponseData[j + TYPE_F_RESPONSE_HEADER_LENGTH];		//ブロックデータ指定
        }

        // The returned buffer holds block data only, with the response header already stripped.
        return blockdata;	//ブロックデータの返却
    }

    /**
     * The command is class byte, 0xD6, the two address bytes, a one-byte data length, then the
     * data; EF_FILE is sent first on the same connection. The result is false only when a
     * transceive throws, because the response bytes are not examined.
     */
    private static boolean writeNfcB(IsoDep tech, short writeAddressFrom, byte[] writeCommand) {
        byte[] Command;

        byte CLA = 0x00;
        byte P1 = (byte) ((writeAddressFrom & 0x0F00) >>> 8);
        byte P2 = (byte) (writeAddressFrom & 0xFF);
        byte INS = (byte) 0xD6;

        boolean ret = true;
        // Five header bytes plus the data; the length byte holds writeCommand.length cast to a
        // byte.
        Command = new byte[5 + writeCommand.length];
        Command[0] = CLA;
        Command[1] = INS;
        Command[2] = P1;
        Command[3] = P2;
        Command[4] = (byte) writeCommand.length;

        //データの指定
        for (int i = 0; i < writeCommand.length; i ++) {
            Command[i + 5] = writeCommand[i];
        }
        try {
            tech.connect();
            try {
                tech.transceive(EF_FILE);
                tech.transceive(Command);
            } finally {
                tech.close();
            }
        } catch (TagLostException e)
        {
            return false;
        } catch (IOException e)
        {
            return false;
        }

        // Reached only when both exchanges returned without throwing, so ret is still true here.
        return ret;
    }

    /**
     * Adds the bytes at 0x00 to 0x0B as signed values, then bits 8 to 11 and the low byte of
     * ndefRecodeSize. For example, twelve bytes of 0x01 with size 0x0123 give 12 + 1 + 0x23 =
     * 0x30, returned as {0x00, 0x30}.
     */
    private static byte[] getTypeFCheckSumValueMN63Y1212(byte[] upperSystemData,short ndefRecodeSize) {
        short shCheckSumValue = 0x0;

        //  0x00~0x0B 合計
        for (int i = 0; i < 0x0B + 1; i ++) {
            shCheckSumValue = (short) (upperSystemData[i] + shCheckSumValue);
        }

        // 0x0C　NDEFレコードデータ部の容量を合計
        shCheckSumValue = (short) ((byte) ((ndefRecodeSize & 0x0F00) >>> 8) + shCheckSumValue);
        // The low byte is cast to a signed byte before the addition, so a low byte from 0x80 up
        // lowers the sum.
        shCheckSumValue = (short) ((byte) (ndefRecodeSize & 0xFF)+ shCheckSumValue);

        // Only bits 8 to 11 go into the first output byte and the low 8 bits into the second, so a
        // sum of 0x1234 gives {0x02, 0x34}.
        byte[] bytesCheckSumValue = {(byte) ((shCheckSumValue & 0x0F00) >>> 8), (byte) (shCheckSumValue & 0xFF)};


        return bytesCheckSumValue;

    }


    /**
     * getAndroidTagType yields TYPE_F, TYPE_B or UNKNOWN, and getPhysicalTagType yields TYPE_B_F,
     * TYPE_B or UNKNOWN.
     */
    enum NFCTagType {
        UNKNOWN,
        TYPE_A,
        TYPE_B,
        TYPE_F,
        TYPE_B_F,
        TYPE_A_B_F;
    }
}
