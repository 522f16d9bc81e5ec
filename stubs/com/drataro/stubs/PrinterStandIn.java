package com.drataro.stubs;

import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Stand-in for the network printer/MFP (a device), so that the app's own network code runs against it.
 * It listens on every address and serves:
 * - UDP 53550: a query that begins "NETA" gets "MODEL:model"; one that begins "CUDP" gets
 *   "FW:firmware;VSTATUS:state;MODEL:model" (state is "idle" while ready);
 * - UDP 49999: a one-byte command gets its 64-byte block (0x7f normal, 0x02 input, 0x56 Net40, 0x5A Net44);
 * - TCP 49999: "@SDC_SET" set commands, which change the state (TESTPAGE and SELFTEST print a page);
 * - TCP 9100: print jobs and firmware, each connection's bytes kept as one job, and a raster job's page
 *   kept as an image (pages);
 * - UDP 161: SNMP v1, community "public", GET and GETNEXT over the model name, the PDL names and the serial;
 *   past the end of its MIB (mibEnd, when given, is its last object) a GETNEXT gets noSuchName.
 * Every reply is computed from the state below, which starts from the settings given (each key is a field's
 * name; sizes and types may be given by the names the app sends, e.g. tray1Size=A5).
 */
public class PrinterStandIn {

    static final Map<String, Integer> SIZES = table("A4=9 LETTER=1 B5=13 B6=88 A5L=78 A5=11 A6=70 LEGAL=5"
            + " FOOLSCAP=14 GLEGAL=124 FS=126 K16=93 AFOOLSCAP=127 HALFLETTER=6 COM10=20 MONARCH=37 DL=27 C6=31"
            + " C5=28 POSTCARDS=43 REPLYPAIDCARDR=82 REPLYPAIDCARD=69 JPNENV3=73 JPNENV4=74 YOH0ENV=86"
            + " YOH4ENV=91 CUSTOM=255");
    static final Map<String, Integer> TYPES = table("PLAIN=1 RECYCLED=2 COLOR=3 LETTERHEAD=4 PREPRINTED=5"
            + " PREPUNCHED=6 LABELS=7 BOND=8 CARDSTOCK=9 THICK=12 THICKPAPER=13 ENVELOPE=14 THIN=15");

    public volatile String model = "SP 325SFNw";
    public volatile String firmware = "V1.05";
    public volatile int status = 0x01, subStatus = 0x00;           // 0x01 ready
    public volatile int toner = 80, tonerEndMode = 0, refillMode = 0;
    public volatile int marketType = 2, modelCode = 0;
    public volatile int tray1Size = 9, tray1Type = 1, bypassSize = 9, bypassType = 1;
    public volatile int tray1CustomUnit = 1, bypassCustomUnit = 1; // 1 mm, 2 inch
    // custom sizes as the input block holds them: thousandths of a mm, hundredths of an inch
    public volatile int tray1WidthMM = 210000, tray1LengthMM = 297000, bypassWidthMM = 210000, bypassLengthMM = 297000;
    public volatile int tray1WidthInch = 827, tray1LengthInch = 1169, bypassWidthInch = 827, bypassLengthInch = 1169;
    public volatile boolean wifiDirect = true;
    public volatile String ssid = "DIRECT-5a-SP 325SFNw";
    public volatile String serial = "W793P300541";
    public volatile String pdls = "PCL 6,Adobe PDF";               // comma-separated
    public volatile String mibEnd = "";                            // OID of the MIB's last object ("": all)
    public volatile int printedPages = 0;

    /** Each set command received, as "ITEM VALUE". */
    public final List<String> setCommands = new CopyOnWriteArrayList<>();
    /** Each 9100 connection's bytes (print jobs and firmware). */
    public final List<byte[]> jobs = new CopyOnWriteArrayList<>();
    /** Each page printed from a raster job, as decodeRasterPage gives it. */
    public final List<boolean[][]> pages = new CopyOnWriteArrayList<>();

    private DatagramSocket searchSocket, blockSocket;
    private ServerSocket commandServer, jobServer;
    private Snmp snmp;
    private final List<Thread> threads = new ArrayList<>();

    public PrinterStandIn() {
        this(new Properties());
    }

    public PrinterStandIn(Properties settings) {
        for (String key : settings.stringPropertyNames()) {
            String v = settings.getProperty(key).trim();
            try {
                Field f = PrinterStandIn.class.getField(key);
                if (f.getType() == String.class) {
                    f.set(this, v);
                } else if (f.getType() == boolean.class) {
                    f.setBoolean(this, Boolean.parseBoolean(v));
                } else if (f.getType() == int.class) {
                    Map<String, Integer> names = key.endsWith("Size") ? SIZES : key.endsWith("Type") ? TYPES : Map.of();
                    f.setInt(this, names.containsKey(v) ? names.get(v) : Integer.decode(v));
                } else {
                    throw new NoSuchFieldException(key);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("no printer setting " + key, e);
            }
        }
    }

    public void start() throws IOException {
        try {
            searchSocket = new DatagramSocket(53550);
            blockSocket = new DatagramSocket(49999);
            commandServer = server(49999);
            jobServer = server(9100);
            snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("0.0.0.0/161")));
            snmp.addCommandResponder(this::answerSnmp);
            snmp.listen();
        } catch (IOException e) {
            stop();
            throw e;
        }
        run(() -> serveUdp(searchSocket, this::answerSearch));
        run(() -> serveUdp(blockSocket, q -> q.length == 1 ? block(q[0] & 0xff) : null));
        run(() -> serveTcp(commandServer, true));
        run(() -> serveTcp(jobServer, false));
    }

    /** Closes every socket, so the ports are free for the next stand-in. */
    public void stop() {
        for (Closeable c : new Closeable[] {searchSocket, blockSocket, commandServer, jobServer}) {
            try {
                if (c != null) c.close();
            } catch (IOException ignored) {
            }
        }
        try {
            if (snmp != null) snmp.close();
        } catch (IOException ignored) {
        }
        for (Thread t : threads) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        threads.clear();
    }

    public String vstatus() {
        return status == 0x01 ? "idle" : "busy";
    }

    /**
     * The page of a raster job as CreateQRActivity sends it: "DATAPIXELS=WxHx1", "DATABEGIN", then H rows of
     * W/8 bytes, most significant bit first, a set bit black. Gives [y][x], true for black; null if no raster
     * or if the job ends before its last row.
     */
    public static boolean[][] decodeRasterPage(byte[] job) {
        String s = new String(job, StandardCharsets.ISO_8859_1);
        int i = s.indexOf("DATAPIXELS="), begin = s.indexOf("DATABEGIN\r\n", Math.max(i, 0));
        if (i < 0 || begin < 0) return null;
        String[] whd = s.substring(i + 11, s.indexOf("\r\n", i)).split("x");
        int w = Integer.parseInt(whd[0]), h = Integer.parseInt(whd[1]), row = (w + 7) / 8, start = begin + 11;
        if (job.length < start + h * row) return null;
        boolean[][] page = new boolean[h][w];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                page[y][x] = (job[start + y * row + x / 8] & (0x80 >> (x % 8))) != 0;
        return page;
    }

    private byte[] answerSearch(byte[] query) {
        String q = new String(query, StandardCharsets.ISO_8859_1);
        if (q.startsWith("NETA")) return ("MODEL:" + model).getBytes(StandardCharsets.ISO_8859_1);
        if (q.startsWith("CUDP"))
            return ("FW:" + firmware + ";VSTATUS:" + vstatus() + ";MODEL:" + model).getBytes(StandardCharsets.ISO_8859_1);
        return null;
    }

    /** The block ReverseData and ControlThread read for that command byte; null for any other. */
    synchronized byte[] block(int id) {
        byte[] b = new byte[64];
        switch (id) {
            case 0x7f:
                b[9] = (byte) ((marketType & 7) << 3);
                b[10] = (byte) modelCode;
                b[36] = (byte) status;
                b[37] = (byte) subStatus;
                b[44] = (byte) bypassSize;
                b[45] = (byte) tray1Size;
                b[48] = (byte) bypassType;
                b[49] = (byte) tray1Type;
                b[52] = (byte) toner;
                b[53] = (byte) tonerEndMode;
                b[54] = (byte) refillMode;
                return b;
            case 0x02:
                b[10] = (byte) tray1CustomUnit;
                b[11] = (byte) bypassCustomUnit;
                int[] at = {12, 16, 20, 24, 44, 48, 52, 56};
                int[] v = {tray1LengthMM, tray1WidthMM, bypassLengthMM, bypassWidthMM,
                        tray1LengthInch, tray1WidthInch, bypassLengthInch, bypassWidthInch};
                for (int i = 0; i < at.length; i++)
                    for (int k = 0; k < 4; k++)
                        b[at[i] + k] = (byte) (v[i] >> (8 * k)); // little-endian
                return b;
            case 0x56:
                b[11] = (byte) (wifiDirect ? 0x02 : 0x00);
                return b;
            case 0x5A:
                byte[] name = ssid.getBytes(StandardCharsets.UTF_8);
                System.arraycopy(name, 0, b, 13, Math.min(32, name.length));
                return b;
            default:
                return null;
        }
    }

    /** One set command as SetCommand.makeCommand builds it; sizes in tenths of a mm or in inches. */
    private synchronized void apply(String item, String v) {
        switch (item) {
            case "INTRAY1SIZE": tray1Size = SIZES.getOrDefault(v, tray1Size); break;
            case "INTRAYMSIZE": bypassSize = SIZES.getOrDefault(v, bypassSize); break;
            case "MEDIATYPETRAY1": tray1Type = TYPES.getOrDefault(v, tray1Type); break;
            case "MEDIATYPEBP": bypassType = TYPES.getOrDefault(v, bypassType); break;
            case "TRAY1CUSTOMSIZEUNIT": tray1CustomUnit = unit(v, tray1CustomUnit); break;
            case "BPTRAYCUSTOMSIZEUNIT": bypassCustomUnit = unit(v, bypassCustomUnit); break;
            case "TRAY1CUSTOMWIDTHMM": tray1WidthMM = Integer.parseInt(v) * 100; break;
            case "TRAY1CUSTOMLENGTHMM": tray1LengthMM = Integer.parseInt(v) * 100; break;
            case "BPTRAYCUSTOMWIDTHMM": bypassWidthMM = Integer.parseInt(v) * 100; break;
            case "BPTRAYCUSTOMLENGTHMM": bypassLengthMM = Integer.parseInt(v) * 100; break;
            case "TRAY1CUSTOMWIDTHINCH": tray1WidthInch = hundredths(v); break;
            case "TRAY1CUSTOMLENGTHINCH": tray1LengthInch = hundredths(v); break;
            case "BPTRAYCUSTOMWIDTHINCH": bypassWidthInch = hundredths(v); break;
            case "BPTRAYCUSTOMLENGTHINCH": bypassLengthInch = hundredths(v); break;
            case "TESTPAGE": if (v.equals("TESTPAGE") || v.equals("SELFTEST")) printedPages++; break;
            default: break;
        }
    }

    private void runCommands(String s) {
        for (int i = s.indexOf("@SDC_SET"); i >= 0; i = s.indexOf("@SDC_SET", i + 1)) {
            try {
                int p = i + 8, n = Integer.parseInt(s.substring(p, p + 2));
                String item = s.substring(p + 2, p + 2 + n);
                p += 2 + n;
                int m = Integer.parseInt(s.substring(p, p + 2));
                String value = s.substring(p + 2, p + 2 + m);
                try {
                    apply(item, value);
                } catch (NumberFormatException ignored) { // a value it can't read changes nothing
                }
                setCommands.add(item + " " + value);
            } catch (RuntimeException ignored) { // not a whole command
            }
        }
    }

    private synchronized TreeMap<OID, Variable> mib() {
        TreeMap<OID, Variable> m = new TreeMap<>();
        m.put(new OID("1.3.6.1.2.1.1.5.0"), new OctetString(model));
        String[] names = pdls.split(",");
        for (int i = 0; i < names.length; i++)
            if (!names[i].trim().isEmpty())
                m.put(new OID("1.3.6.1.2.1.43.15.1.1.5.1." + (i + 1)), new OctetString(names[i].trim()));
        m.put(new OID("1.3.6.1.4.1.367.3.2.1.2.1.4.0"), new OctetString(serial));
        // snmpSetSerialNo (SNMPv2-MIB), after the enterprise subtree: a GETNEXT past the serial lands here
        m.put(new OID("1.3.6.1.6.3.1.1.6.1.0"), new Integer32(0));
        if (!mibEnd.isEmpty()) m.tailMap(new OID(mibEnd), false).clear();
        return m;
    }

    private void answerSnmp(CommandResponderEvent e) {
        PDU req = e.getPDU();
        if (req == null || e.getMessageProcessingModel() != MessageProcessingModel.MPv1
                || !"public".equals(new String(e.getSecurityName(), StandardCharsets.ISO_8859_1))
                || (req.getType() != PDU.GET && req.getType() != PDU.GETNEXT)) {
            return;
        }
        TreeMap<OID, Variable> mib = mib();
        PDU resp = (PDU) req.clone();
        resp.setType(PDU.RESPONSE);
        List<VariableBinding> out = new ArrayList<>();
        for (VariableBinding vb : req.getVariableBindings()) {
            OID key = req.getType() == PDU.GETNEXT ? mib.higherKey(vb.getOid())
                    : mib.containsKey(vb.getOid()) ? vb.getOid() : null;
            if (key == null) { // v1: noSuchName, bindings as asked
                resp.setErrorStatus(PDU.noSuchName);
                resp.setErrorIndex(out.size() + 1);
                out = new ArrayList<>(req.getVariableBindings());
                break;
            }
            out.add(new VariableBinding(key, mib.get(key)));
        }
        resp.setVariableBindings(out);
        try {
            e.getMessageDispatcher().returnResponsePdu(e.getMessageProcessingModel(), e.getSecurityModel(),
                    e.getSecurityName(), e.getSecurityLevel(), resp, e.getMaxSizeResponsePDU(),
                    e.getStateReference(), new StatusInformation());
            e.setProcessed(true);
        } catch (Exception ignored) {
        }
    }

    private void serveUdp(DatagramSocket socket, Function<byte[], byte[]> answer) {
        byte[] buf = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                byte[] reply = answer.apply(Arrays.copyOf(p.getData(), p.getLength()));
                if (reply != null) socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (IOException ignored) { // closed by stop()
            }
        }
    }

    /** One connection at a time, so commands and jobs are kept in the order they came. */
    private void serveTcp(ServerSocket server, boolean commands) {
        while (!server.isClosed()) {
            try {
                receive(server.accept(), commands);
            } catch (IOException ignored) { // closed by stop()
            }
        }
    }

    private void receive(Socket connection, boolean commands) {
        try (Socket c = connection) {
            c.setSoTimeout(5000);
            byte[] data = c.getInputStream().readAllBytes();
            if (data.length == 0) return; // a bare connect (the SDK's reachability check) is no job
            if (commands) runCommands(new String(data, StandardCharsets.ISO_8859_1));
            else {
                jobs.add(data);
                boolean[][] page = decodeRasterPage(data);
                if (page != null) {
                    pages.add(page);
                    printedPages++;
                }
            }
        } catch (IOException ignored) {
        }
    }

    private void run(Runnable r) {
        Thread t = new Thread(r, "printer-stand-in");
        t.setDaemon(true);
        t.start();
        threads.add(t);
    }

    private static ServerSocket server(int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(port));
        return s;
    }

    private static int unit(String v, int old) {
        return v.equals("MM") ? 1 : v.equals("INCH") ? 2 : old;
    }

    private static int hundredths(String v) {
        return (int) Math.round(Double.parseDouble(v) * 100);
    }

    private static Map<String, Integer> table(String pairs) {
        Map<String, Integer> m = new HashMap<>();
        for (String p : pairs.split(" ")) m.put(p.split("=")[0], Integer.valueOf(p.split("=")[1]));
        return m;
    }
}
