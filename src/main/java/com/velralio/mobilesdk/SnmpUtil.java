/*
 * Queries a network device over SNMP on UDP port 161 with a fixed community string, through three
 * request helpers that each open their own UDP transport, send, and close it again.
 * getMFPSerialNumber walks a subtree and keeps the last non-empty octet string. getPdlList walks
 * the PDL table into one '%'-terminated text and maps known substrings to PDLType values.
 * getDeviceModelName sends a single GET and converts the bindings through parseVariable. The
 * shared static version selects GETNEXT walks and single-OID GETs for version 1, and GETBULK walks
 * and multi-OID GETs otherwise; any exception prints a stack trace, and the helpers return what
 * was gathered before it.
 */
package com.velralio.mobilesdk;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

final class SnmpUtil {

    /**
     * Starts at SNMP version 1 and is read by every public query, so changing it switches all
     * requests between GETNEXT walks with single-OID GETs and GETBULK walks with multi-OID GETs.
     */
    private static int sDeviceSNMPVersion = SnmpConstants.version1;

    /**
     * Milliseconds per attempt; with RETRIES = 1 a silent device costs about 2 × 1500 = 3000 ms
     * per request before the response comes back null.
     */
    private static final int TIME_OUT = 1500;

    private static final String PROTOCOL = "udp:";


    /**
     * Together with PROTOCOL an address becomes "udp:" + address + "/161", the form
     * GenericAddress.parse reads.
     */
    private static final String PORT = "/" + SnmpConstants.DEFAULT_COMMAND_RESPONDER_PORT;

    private static final int RETRIES = 1;

    private static final int[] SERIAL_NUMBER = {1, 3, 6, 1, 4, 1, 367, 3, 2, 1, 2, 1, 4};

    private static final int[] PDL_OID = {1, 3, 6, 1, 2, 1, 43, 15, 1, 1, 5, 1, 0};

    /**
     * PDL_OID without its trailing 0; snmpWalk keeps walking only while returned OIDs start with
     * this prefix.
     */
    private static final int[] PDL_COMPARE_OID = {1, 3, 6, 1, 2, 1, 43, 15, 1, 1, 5, 1};
    /**
     * Tested in order against the upper-cased text; "XL" alone matches any value containing those
     * two letters, so "PCL XL" also counts.
     */
    private static final String[] PCL6_STRS = {"PCL 6", "PCL6", "PCLXL", "XL"};

    /**
     * Each row is one OID; fetchSnmpResult sends only the row at the given index under version 1
     * and every row otherwise.
     */
    private static final int[][] RICOH_DEVICE_NAME_OID = {
            {1, 3, 6, 1, 2, 1, 1, 5, 0},
    };


    /**
     * Never returns null: on timeout, error or an empty subtree walkMFPSnmpInfo yields an empty
     * OctetString, which becomes an empty string here.
     */
    static String getMFPSerialNumber(final String address) {
        final OctetString serialNumber = walkMFPSnmpInfo(address, SERIAL_NUMBER);
        return serialNumber.toString();
    }

    /**
     * Types are added in the fixed order PDF, RPCS, PCL6, RPCSR, DDST by independent substring
     * tests, so one device can report several; a device that answers with none of the markers
     * gives an empty list.
     */
    static ArrayList<ExtendedInfo.PDLType> getPdlList(final String address) {
        final StringBuffer pdls = snmpWalk(address, PDL_OID, sDeviceSNMPVersion);
        if (pdls == null) {
            return null;
        }

        // For example, walked values "Adobe PDF" and "RPCS" in one response give "Adobe
        // PDF%,RPCS%", which passes isSupportPdf and isSupportRPCS.
        final String pdlListString = pdls.toString();
        final ArrayList<ExtendedInfo.PDLType> pdlTypeList = new ArrayList<>();

        if (isSupportPdf(pdlListString)) {
            pdlTypeList.add(ExtendedInfo.PDLType.PDF);
        }
        if (isSupportRPCS(pdlListString)) {
            pdlTypeList.add(ExtendedInfo.PDLType.RPCS);
        }
        if (isSupportPCL6(pdlListString)) {
            pdlTypeList.add(ExtendedInfo.PDLType.PCL6);
        }
        if (isSupportRPCSR(pdlListString)) {
            pdlTypeList.add(ExtendedInfo.PDLType.RPCSR);
        }
        if (isSupportDDST(pdlListString)) {
            pdlTypeList.add(ExtendedInfo.PDLType.DDST);
        }
        return pdlTypeList;
    }

    /**
     * Uses only the first parsed binding, cast to String, so it expects an octet string value; no
     * response or no bindings gives null.
     */
    static String getDeviceModelName(final String address) {
        final ArrayList<Object> fetchedList = fetchSnmpResult(address, RICOH_DEVICE_NAME_OID, PDU.GET, sDeviceSNMPVersion, 0);
        return (fetchedList == null || fetchedList.size() == 0) ? null : (String) fetchedList.get(0);
    }


    /**
     * Walks forward from the OID in oidArray and returns the last non-empty OctetString seen
     * inside that subtree, or an empty OctetString if none arrived.
     */
    private static OctetString walkMFPSnmpInfo(final String address, final int[] oidArray) {
        OctetString value = new OctetString();
        final OID oid = new OID(oidArray);
        OID walkedOid = oid;

        final Address targetAddress = GenericAddress.parse(PROTOCOL + address + PORT);
        DefaultUdpTransportMapping transport = null;
        Snmp snmp = null;

        try {
            transport = new DefaultUdpTransportMapping();
            snmp = new Snmp(transport);
            // listen() opens the local UDP socket on which send() waits for the device's reply.
            transport.listen();
            final CommunityTarget target = new CommunityTarget();
            target.setCommunity(new OctetString("public"));
            target.setAddress(targetAddress);
            target.setRetries(RETRIES);
            target.setTimeout(TIME_OUT);
            target.setVersion(sDeviceSNMPVersion);

            // Each pass asks for the successors of walkedOid, which the loop below advances to the
            // last OID returned, so the walk moves forward until it leaves the subtree, hits a
            // null OID or the device stops answering.
            boolean isWalking = true;
            while (isWalking) {
                final PDU pdu = new PDU();
                pdu.add(new VariableBinding(walkedOid));

                if (sDeviceSNMPVersion == SnmpConstants.version1) {
                    pdu.setType(PDU.GETNEXT);
                } else {
                    pdu.setType(PDU.GETBULK);
                }
                pdu.setNonRepeaters(0);
                // Under GETBULK the device may return up to 9 successors per request; a GETNEXT
                // request returns one.
                pdu.setMaxRepetitions(9);
                final ResponseEvent respEvent = snmp.send(pdu, target);
                // A null event or response means timeout after the retry, and an error status is
                // how a version 1 agent answers past the end of its MIB; the walk ends with
                // whatever was collected so far.
                if (respEvent == null) {
                    break;
                }
                final PDU response = respEvent.getResponse();

                if (response == null || response.getErrorStatus() != PDU.noError) {
                    break;
                }

                for (final VariableBinding bind : response.getVariableBindings()) {
                    walkedOid = bind.getOid();
                    if (walkedOid != null) {
                        // Leaving the subtree ends the walk.
                        if (!walkedOid.startsWith(oid)) {
                            isWalking = false;
                            break;
                        }
                        final Variable var = bind.getVariable();

                        // Empty and non-octet-string values are skipped, so a later empty entry
                        // does not overwrite an earlier value.
                        if (var != null && var.toString().length() > 0 && var instanceof OctetString) {
                            value = (OctetString) var;
                        }
                    } else {
                        isWalking = false;
                        break;
                    }
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (snmp != null) {
                try {
                    snmp.close();
                } catch (final IOException e) {
                }
            }
            if (transport != null) {
                try {
                    transport.close();
                } catch (final IOException e) {
                }
            }
        }

        return value;
    }


    /**
     * Collects each binding's text value followed by "%", stopping at the first OID outside
     * PDL_COMPARE_OID whatever oidArray starts from; returns the buffer, possibly empty, and never
     * null.
     */
    private static StringBuffer snmpWalk(final String address, final int[] oidArray, final int version) {

        OID walkedOid = new OID(oidArray);
        final OID pdlCompareOID = new OID(PDL_COMPARE_OID);
        final StringBuffer strSysDescr = new StringBuffer();

        final Address targetAddress = GenericAddress.parse(PROTOCOL + address + PORT);
        DefaultUdpTransportMapping transport = null;
        Snmp snmp = null;

        try {
            transport = new DefaultUdpTransportMapping();
            snmp = new Snmp(transport);
            transport.listen();

            final CommunityTarget target = new CommunityTarget();
            target.setCommunity(new OctetString("public"));
            target.setAddress(targetAddress);
            target.setRetries(RETRIES);
            target.setTimeout(TIME_OUT);
            target.setVersion(version);

            boolean isWalking = true;
            while (isWalking) {
                final PDU pdu = new PDU();
                pdu.add(new VariableBinding(walkedOid));

                if (version == SnmpConstants.version1) {
                    pdu.setType(PDU.GETNEXT);
                } else {
                    pdu.setType(PDU.GETBULK);
                }
                pdu.setNonRepeaters(0);
                pdu.setMaxRepetitions(9);
                final ResponseEvent respEvnt = snmp.send(pdu, target);

                if (respEvnt == null) {
                    break;
                }

                final PDU response = respEvnt.getResponse();

                // An error status (a version 1 agent's answer past the end of its MIB) ends the
                // walk as well.
                if (response == null || response.getErrorStatus() != PDU.noError) {
                    break;
                }

                // Every binding after the first of a response is preceded by ",", while
                // consecutive responses are joined directly, so two responses can give "A%,B%C%";
                // a binding outside the subtree still gets its comma before the walk stops.
                final List<VariableBinding> variResult = (List<VariableBinding>) response.getVariableBindings();
                for (final VariableBinding vb : variResult) {
                    if (!variResult.get(0).equals(vb)) {
                        strSysDescr.append(",");
                    }

                    walkedOid = vb.getOid();
                    if (walkedOid != null && walkedOid.startsWith(pdlCompareOID)) {
                        strSysDescr.append(vb.toValueString()).append("%");
                    } else {
                        isWalking = false;
                        break;
                    }
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (snmp != null) {
                try {
                    snmp.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
            if (transport != null) {
                try {
                    transport.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return strSysDescr;
    }

    /**
     * Sends one request without walking and returns the parsed values in response order as
     * Strings, Integers or nulls; timeout, a missing response or an exception leaves the list
     * empty, never null.
     */
    private static ArrayList<Object> fetchSnmpResult(final String address, final int[][] oidArray, final int pduMethod, final int version, final int index) {
        final ArrayList<Object> fetchedList = new ArrayList<>();

        final Address targetAddress = GenericAddress.parse(PROTOCOL + address + PORT);
        DefaultUdpTransportMapping transport = null;
        Snmp snmp = null;

        try {
            transport = new DefaultUdpTransportMapping();
            snmp = new Snmp(transport);
            transport.listen();

            final CommunityTarget target = new CommunityTarget();
            target.setCommunity(new OctetString("public"));
            target.setAddress(targetAddress);
            target.setRetries(RETRIES);
            target.setTimeout(TIME_OUT);
            target.setVersion(version);

            final PDU pdu = new PDU();
            // index matters only under version 1; other versions put every row into the same PDU
            // and ignore it.
            if (version == SnmpConstants.version1) {
                pdu.add(new VariableBinding(new OID(oidArray[index])));
            } else {
                for (final int[] anOidArray : oidArray) {
                    pdu.add(new VariableBinding(new OID(anOidArray)));
                }
            }
            pdu.setType(pduMethod);
            final ResponseEvent respEvnt = snmp.send(pdu, target);
            if (respEvnt == null) {
                Log.e("fetchSnmpResult", "fetchSnmpResultString respEvnt is null!");
            } else {
                final PDU response = respEvnt.getResponse();
                if (response == null) {
                    Log.e("fetchSnmpResult", "fetchSnmpResultString responsePdu is null!");
                } else {
                    final List<VariableBinding> variResult = (List<VariableBinding>) response.getVariableBindings();
                    for (final VariableBinding vb : variResult) {
                        final Object value = parseVariable(vb.getVariable());
                        fetchedList.add(value);
                    }
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (snmp != null) {
                try {
                    snmp.close();
                } catch (final IOException e) {
                    e.printStackTrace();

                }
            }
            if (transport != null) {
                try {
                    transport.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return fetchedList;
    }


    /**
     * Octet strings are decoded as Shift_JIS text, Integer32 becomes an Integer, and null or any
     * other type gives null.
     */
    private static Object parseVariable(final Variable var) {
        Object value = null;
        if (var == null) {
            return value;
        } else if (var instanceof OctetString) {
            OctetString octetString = (OctetString) var;
            if (!octetString.isPrintable()) {
                // Non-printable values are rebuilt from their hex text form before decoding; if
                // Shift_JIS were unavailable the value would stay null.
                octetString = OctetString.fromHexString(var.toString());
            }
            try {
                value = new String(octetString.getValue(), "Shift_JIS");
            } catch (final UnsupportedEncodingException ignored) {
            }
        } else if (var instanceof Integer32) {
            value = var.toInt();
        }

        return value;
    }


    /**
     * Every isSupport test receives snmpWalk's '%'-terminated text, upper-cases it and matches a
     * fixed marker; null gives false.
     */
    private static boolean isSupportPdf(final String valueSet) {
        return valueSet != null && valueSet.toUpperCase().contains("ADOBE PDF");
    }


    private static boolean isSupportRPCS(final String valueSet) {
        // The "%" terminator makes this match only a value ending in "RPCS", so "RPCS Raster%" is
        // left to isSupportRPCSR.
        return valueSet != null && valueSet.toUpperCase().contains("RPCS%");
    }


    private static boolean isSupportPCL6(final String valueSet) {
        if (valueSet == null) {
            return false;
        }
        for (final String str : PCL6_STRS) {
            if (valueSet.toUpperCase().contains(str)) {
                return true;
            }
        }
        return false;
    }


    private static boolean isSupportRPCSR(final String valueSet) {
        return valueSet != null && valueSet.toUpperCase().contains("RPCS RASTER");
    }


    private static boolean isSupportDDST(final String valueSet) {
        return valueSet != null && valueSet.toUpperCase().contains("WINSTYLER");
    }

}
