package com.drataro.stubs;

import com.drataro.MobileSDC.ImagePrint;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the maker's native library "print" that can't be had: ImagePrint's PMX_ calls, which
 * encode a print job as the bytes ImagePrint sends to port 9100. The format is this stand-in's own:
 * - job header (PMX_StartJob): ESC%-12345X@PJL JOB [NAME="jobid"], "@PJL SET KEY=value" for COPIES, COLOR,
 *   DUPLEX, BINDING, MEDIATYPE and TRAY of the PMXJobInfo, then "@PJL ENTER LANGUAGE=PMXRASTER";
 * - raster (PMX_PrintPageImage): "@PMX RASTER PAGE=n X= Y= WIDTH= HEIGHT= BITCOUNT= STRIDE= ORIENTATION=
 *   PAPERSIZE= LENGTH=" and LENGTH bytes: the bitmap scaled to WIDTH x HEIGHT for its place at X,Y on the
 *   page, rows top first, each STRIDE bytes (padded to alignformat), pixels R,G,B at bitcount 24, gray at 8;
 * - job end (PMX_EndJob): "@PMX ENDJOB PAGES=n" and ESC%-12345X@PJL EOJ.
 * Lines end in CR LF. decode() reads such bytes back.
 */
@Implements(value = ImagePrint.class)
public class ShadowImagePrint {

    private static final String UEL = "\u001B%-12345X";
    private static final String[] JOB_SETTINGS = {"copies", "color", "duplex", "binding", "mediatype", "tray"};
    private static final AtomicLong lastHandle = new AtomicLong();
    private static final Map<Long, Handle> handles = new ConcurrentHashMap<>();

    private static final class Handle {
        final String name;
        int pages;

        Handle(String name) {
            this.name = name;
        }
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected long PMX_CreateHandle(byte[] jobid) {
        long handle = lastHandle.incrementAndGet();
        handles.put(handle, new Handle(jobid == null ? "" : new String(jobid, StandardCharsets.ISO_8859_1).trim()));
        return handle;
    }

    @Implementation
    protected void PMX_DeleteHandle(long handle) {
        handles.remove(handle);
    }

    @Implementation
    protected byte[] PMX_StartJob(long handle, @ClassName("com.drataro.MobileSDC.PMXJobInfo") Object jobInfo) {
        String name = handles.get(handle).name;
        StringBuilder s = new StringBuilder(UEL + "@PJL JOB" + (name.isEmpty() ? "" : " NAME=\"" + name + "\"") + "\r\n");
        for (String field : JOB_SETTINGS) {
            s.append("@PJL SET ").append(field.toUpperCase(Locale.ROOT)).append('=').append(number(jobInfo, field)).append("\r\n");
        }
        return s.append("@PJL ENTER LANGUAGE=PMXRASTER\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    @Implementation
    protected byte[] PMX_EndJob(long handle) {
        return ("@PMX ENDJOB PAGES=" + handles.get(handle).pages + "\r\n" + UEL + "@PJL EOJ\r\n")
                .getBytes(StandardCharsets.ISO_8859_1);
    }

    @Implementation
    protected int PMX_StartPage(long handle, @ClassName("com.drataro.MobileSDC.PMXPageInfo") Object pageInfo) {
        Handle h = handles.get(handle);
        if (h == null) return -1;
        h.pages++;
        return 0;
    }

    @Implementation
    protected int PMX_EndPage(long handle) {
        return handles.containsKey(handle) ? 0 : -1;
    }

    @Implementation
    protected byte[] PMX_PrintPageImage(long handle, @ClassName("com.drataro.MobileSDC.PMXPageInfo") Object pageInfo,
            long origin_x, long origin_y, long width, long height, int AM,
            @ClassName("com.drataro.MobileSDC.PMXBitmapInfo") Object bitmapInfo) {
        int bits = (int) number(bitmapInfo, "bitcount");
        if (bits != 24 && bits != 8) throw new IllegalArgumentException("bitcount " + bits);
        int bw = (int) number(bitmapInfo, "width"), bh = (int) number(bitmapInfo, "height");
        int w = (int) width, h = (int) height, align = Math.max(1, (int) number(bitmapInfo, "alignformat"));
        int[] image = ReflectionHelpers.getField(bitmapInfo, "image");
        int stride = (w * bits / 8 + align - 1) / align * align;
        byte[] data = new byte[stride * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = image[(y * bh / h) * bw + x * bw / w], r = p >> 16 & 0xff, g = p >> 8 & 0xff, b = p & 0xff;
                int at = y * stride + x * bits / 8;
                if (bits == 8) {
                    data[at] = (byte) ((299 * r + 587 * g + 114 * b) / 1000);
                } else {
                    data[at] = (byte) r;
                    data[at + 1] = (byte) g;
                    data[at + 2] = (byte) b;
                }
            }
        }
        String head = "@PMX RASTER PAGE=" + handles.get(handle).pages + " X=" + origin_x + " Y=" + origin_y
                + " WIDTH=" + w + " HEIGHT=" + h + " BITCOUNT=" + bits + " STRIDE=" + stride
                + " ORIENTATION=" + number(pageInfo, "orientation") + " PAPERSIZE=" + number(pageInfo, "papersize")
                + " LENGTH=" + data.length + "\r\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(head.getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(data);
        return out.toByteArray();
    }

    private static long number(Object o, String field) {
        return ((Number) ReflectionHelpers.getField(o, field)).longValue();
    }

    /** A job read back from the bytes sent to 9100 (the parts in the order sent). */
    public static final class Job {
        /** The header's settings (NAME, COPIES, COLOR, ..., LANGUAGE); empty if there was no header. */
        public final Map<String, String> settings = new LinkedHashMap<>();
        /** Each page as [y][x] of 0xRRGGBB, as large as its rasters reach, white where nothing was printed. */
        public final List<int[][]> pages = new ArrayList<>();
        /** The job's end was received. */
        public boolean ended;
    }

    @SuppressWarnings("unchecked")
    public static Job decode(byte[] data) {
        Job job = new Job();
        Map<Integer, List<Object[]>> rasters = new HashMap<>();
        int i = 0;
        while (i < data.length) {
            int eol = i;
            while (eol < data.length && data[eol] != '\n') eol++;
            String line = new String(data, i, eol - i, StandardCharsets.ISO_8859_1).replace(UEL, "").trim();
            i = eol + 1;
            Map<String, String> params = new LinkedHashMap<>();
            for (String token : line.split(" ")) {
                int eq = token.indexOf('=');
                if (eq > 0) params.put(token.substring(0, eq), token.substring(eq + 1).replace("\"", ""));
            }
            if (line.startsWith("@PJL ")) {
                job.settings.putAll(params);
            } else if (line.startsWith("@PMX RASTER ")) {
                int length = Integer.parseInt(params.get("LENGTH"));
                rasters.computeIfAbsent(Integer.parseInt(params.get("PAGE")), k -> new ArrayList<>())
                        .add(new Object[] {params, Arrays.copyOfRange(data, i, i + length)});
                i += length;
            } else if (line.startsWith("@PMX ENDJOB")) {
                job.ended = true;
            }
        }
        for (int page = 1; rasters.containsKey(page); page++) {
            int pw = 0, ph = 0;
            for (Object[] r : rasters.get(page)) {
                Map<String, String> p = (Map<String, String>) r[0];
                pw = Math.max(pw, value(p, "X") + value(p, "WIDTH"));
                ph = Math.max(ph, value(p, "Y") + value(p, "HEIGHT"));
            }
            int[][] pixels = new int[ph][pw];
            for (int[] row : pixels) Arrays.fill(row, 0xFFFFFF);
            for (Object[] r : rasters.get(page)) {
                Map<String, String> p = (Map<String, String>) r[0];
                byte[] d = (byte[]) r[1];
                int bytes = value(p, "BITCOUNT") / 8, stride = value(p, "STRIDE");
                for (int y = 0; y < value(p, "HEIGHT"); y++) {
                    for (int x = 0; x < value(p, "WIDTH"); x++) {
                        int at = y * stride + x * bytes;
                        pixels[value(p, "Y") + y][value(p, "X") + x] = bytes == 1 ? (d[at] & 0xff) * 0x010101
                                : (d[at] & 0xff) << 16 | (d[at + 1] & 0xff) << 8 | d[at + 2] & 0xff;
                    }
                }
            }
            job.pages.add(pixels);
        }
        return job;
    }

    private static int value(Map<String, String> params, String key) {
        return Integer.parseInt(params.get(key));
    }
}
