package com.drataro.stubs;

import android.content.res.AssetManager;

import com.drataro.scan.DeviceInfo;
import com.drataro.scan.ScanInterface;
import com.drataro.scan.ScanJobInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Stand-in for the maker's native library "scan" that can't be had: the scanner side of ScanInterface.
 * The scanner is a device at the job's address; it answers there when something listens on TCP 9100 (the
 * printer stand-in). What it scans are page images set below: the flatbed's glass (an A4 glass; no image
 * is an empty, white glass) and the sheets in the feeder (each a front image and, optionally, a back image
 * as seen when the sheet is turned over about its long edge). A job uses its paper source (ordinals of
 * ScanSettingLocalDataModel.PaperSource), area (x/yPosition, widthPixels x heightPixels at resolution; on
 * the flatbed measured on the glass, in the feeder the sheet fills it), colour mode (COLOR 2, else gray;
 * BW 0 is gray cut at half), bits per pixel (24 colour, else gray) and duplexOpt (TwoSidedScan ordinal:
 * a feeder scans each sheet's back too, turned 180 degrees for Portrait top-to-bottom and Landscape
 * top-to-top). A job without saveToPath is a preview: each row goes to JNICallbackPreviewImage as RGB;
 * otherwise each page is written to saveToPath as pageN.jpg/.pdf/.tiff (save2ImageFormat 0 JPEG, 1 PDF,
 * 2 TIFF) and handed to JNICallbackScanImage. Scanned sheets leave the feeder.
 */
@Implements(value = ScanInterface.class)
public class ShadowScanInterface {

    /** What the device has: DeviceInfo.SCANNER_TYPE_* bits. */
    public static volatile int scannerType =
            DeviceInfo.SCANNER_TYPE_FLATBED | DeviceInfo.SCANNER_TYPE_ADF | DeviceInfo.SCANNER_TYPE_ARDF;
    /** The page on the flatbed's glass (an image file ImageIO reads); null: the glass is empty. */
    public static volatile File glass = null;
    /** The sheets in the feeder, top first: {front} or {front, back}. */
    public static final List<File[]> feeder = new CopyOnWriteArrayList<>();
    /** How long the device takes to scan one page. */
    public static volatile long millisPerPage = 0;

    static final int GLASS_WIDTH_MM = 210, GLASS_HEIGHT_MM = 297, PREVIEW_DPI = 75;
    private static final int FLATBED = 1, COLOR = 2, BW = 0;
    private static final AtomicInteger running = new AtomicInteger();

    @RealObject
    private ScanInterface real;
    private volatile boolean canceled;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void JNIInitConfigFilesWithAssets(AssetManager assetMgr) {
        // The stand-in's device is set by the fields above; it has no configuration files to read.
    }

    @Implementation
    protected static DeviceInfo JNICheckScannerInfo(String uri) {
        DeviceInfo info = new DeviceInfo();
        info.successRead = answers(uri);
        if (info.successRead) {
            info.scannerType = scannerType;
            info.scannerStatus = running.get() > 0 ? DeviceInfo.DEVICE_CURRENT_STATUS_SCANNING
                    : DeviceInfo.DEVICE_CURRENT_STATUS_READY;
            boolean hasFeeder = (scannerType & ~DeviceInfo.SCANNER_TYPE_FLATBED) != 0;
            info.deviceCurrentStatus = info.scannerStatus
                    | (hasFeeder && feeder.isEmpty() ? DeviceInfo.DEVICE_CURRENT_STATUS_ADF_PAPER_JAM : 0);
        }
        return info;
    }

    @Implementation
    protected ScanJobInfo JNIDefaultPreviewInfo() {
        ScanJobInfo job = new ScanJobInfo();
        job.paperSource = FLATBED;
        job.colorMode = COLOR;
        job.bitPerPixel = 24;
        job.resolution = PREVIEW_DPI;
        job.widthPixels = pixels(GLASS_WIDTH_MM, PREVIEW_DPI);
        job.heightPixels = pixels(GLASS_HEIGHT_MM, PREVIEW_DPI);
        return job;
    }

    @Implementation
    protected void JNICancel() {
        canceled = true;
    }

    @Implementation
    protected boolean JNIIsCanceled() {
        return canceled;
    }

    @Implementation
    protected boolean JNIDoScanImage(String uri, ScanJobInfo job) {
        canceled = false;
        if (!answers(uri)) return fail(ScanInterface.SCAN_CONNECT_SUCCESS, ScanInterface.SCAN_CONNECT_FAILED);
        running.incrementAndGet();
        try {
            return scan(job);
        } finally {
            running.decrementAndGet();
        }
    }

    private boolean scan(ScanJobInfo job) {
        status(ScanInterface.SCAN_CONNECT_SUCCESS);
        status(ScanInterface.SCAN_WARMING_UP);
        boolean flatbed = job.paperSource == FLATBED;
        if (job.paperSource < FLATBED || (scannerType & (1 << (job.paperSource - 1))) == 0) {
            return fail(ScanInterface.SCAN_START, ScanInterface.SCAN_FAILED);
        }
        if (!flatbed && feeder.isEmpty()) return fail(ScanInterface.SCAN_START, ScanInterface.SCAN_ADF_PAPER_EMPTY);
        status(ScanInterface.SCAN_START);
        int page = 0;
        try {
            do {
                File[] sheet = flatbed ? new File[] {glass} : feeder.get(0);
                int sides = !flatbed && job.duplexOpt != 0 ? 2 : 1;
                for (int side = 0; side < sides; side++) {
                    page++;
                    boolean turn = side == 1 && (job.duplexOpt == 2 || job.duplexOpt == 3);
                    BufferedImage image = read(job, side < sheet.length ? sheet[side] : null, flatbed, turn, page);
                    if (image == null) return fail(ScanInterface.SCAN_PAGE_COMPLETED, ScanInterface.SCAN_CANCELED);
                    if (job.saveToPath != null) {
                        real.JNICallbackScanImage(page, write(image, job, page), job.save2ImageFormat);
                    }
                    status(ScanInterface.SCAN_PAGE_COMPLETED);
                }
                if (!flatbed) feeder.remove(0);
            } while (!flatbed && !feeder.isEmpty());
        } catch (IOException e) {
            return fail(ScanInterface.SCAN_PAGE_COMPLETED, ScanInterface.SCAN_FAILED);
        }
        status(ScanInterface.SCAN_JOB_COMPLETED);
        return true;
    }

    /** Scans one page into the job's area and mode, row by row; null when cancelled. */
    private BufferedImage read(ScanJobInfo job, File original, boolean flatbed, boolean turn, int page)
            throws IOException {
        int w = job.widthPixels, h = job.heightPixels;
        BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        if (original != null) {
            BufferedImage src = ImageIO.read(original);
            if (src == null) throw new IOException("not an image: " + original);
            if (turn) g.rotate(Math.PI, w / 2.0, h / 2.0);
            if (flatbed) {
                g.drawImage(src, -job.xPosition, -job.yPosition, pixels(GLASS_WIDTH_MM, job.resolution),
                        pixels(GLASS_HEIGHT_MM, job.resolution), null);
            } else {
                g.drawImage(src, 0, 0, w, h, null);
            }
        }
        g.dispose();

        boolean color = job.colorMode == COLOR && job.bitPerPixel == 24;
        BufferedImage out = color ? rgb : new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster gray = out.getRaster();
        byte[] row = new byte[w * 3];
        int tenths = 0;
        for (int y = 0; y < h; y++) {
            if (canceled) return null;
            for (int x = 0; x < w; x++) {
                int p = rgb.getRGB(x, y), r = p >> 16 & 0xff, gr = p >> 8 & 0xff, b = p & 0xff;
                if (!color) {
                    int l = (299 * r + 587 * gr + 114 * b) / 1000;
                    if (job.colorMode == BW) l = l < 128 ? 0 : 255;
                    gray.setSample(x, y, 0, l);
                    r = gr = b = l;
                }
                row[x * 3] = (byte) r;
                row[x * 3 + 1] = (byte) gr;
                row[x * 3 + 2] = (byte) b;
            }
            if (job.saveToPath == null) real.JNICallbackPreviewImage(y, row.clone(), row.length);
            if ((y + 1) * 10 / h > tenths) {
                tenths = (y + 1) * 10 / h;
                pause(millisPerPage / 10);
                real.JNICallbackScanProgress(page, tenths * 10);
            }
        }
        return canceled ? null : out;
    }

    private static String write(BufferedImage image, ScanJobInfo job, int page) throws IOException {
        String ext = job.save2ImageFormat == 1 ? ".pdf" : job.save2ImageFormat == 2 ? ".tiff" : ".jpg";
        File file = new File(job.saveToPath, "page" + page + ext);
        if (job.save2ImageFormat == 1) {
            writePdf(image, job.resolution, file);
        } else if (!ImageIO.write(image, job.save2ImageFormat == 2 ? "tiff" : "jpg", file)) {
            throw new IOException("no image writer for " + file);
        }
        return file.getAbsolutePath();
    }

    /** One page, the size of the image at its resolution, holding the image as JPEG (DCTDecode). */
    private static void writePdf(BufferedImage image, int dpi, File file) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        if (!ImageIO.write(image, "jpg", jpeg)) throw new IOException("no JPEG writer");
        String w = String.format(Locale.ROOT, "%.2f", image.getWidth() * 72.0 / dpi);
        String h = String.format(Locale.ROOT, "%.2f", image.getHeight() * 72.0 / dpi);
        String content = "q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q\n";
        String space = image.getType() == BufferedImage.TYPE_BYTE_GRAY ? "/DeviceGray" : "/DeviceRGB";
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        ascii(pdf, "%PDF-1.4\n");
        offsets.add(pdf.size());
        ascii(pdf, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        offsets.add(pdf.size());
        ascii(pdf, "2 0 obj\n<< /Type /Pages /Kids [3 0 R] /Count 1 >>\nendobj\n");
        offsets.add(pdf.size());
        ascii(pdf, "3 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "]"
                + " /Resources << /XObject << /Im0 4 0 R >> >> /Contents 5 0 R >>\nendobj\n");
        offsets.add(pdf.size());
        ascii(pdf, "4 0 obj\n<< /Type /XObject /Subtype /Image /Width " + image.getWidth() + " /Height "
                + image.getHeight() + " /ColorSpace " + space + " /BitsPerComponent 8 /Filter /DCTDecode"
                + " /Length " + jpeg.size() + " >>\nstream\n");
        jpeg.writeTo(pdf);
        ascii(pdf, "\nendstream\nendobj\n");
        offsets.add(pdf.size());
        ascii(pdf, "5 0 obj\n<< /Length " + content.length() + " >>\nstream\n" + content + "endstream\nendobj\n");
        int xref = pdf.size();
        ascii(pdf, "xref\n0 6\n0000000000 65535 f \n");
        for (int offset : offsets) ascii(pdf, String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        ascii(pdf, "trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        try (OutputStream out = new FileOutputStream(file)) {
            pdf.writeTo(out);
        }
    }

    private static void ascii(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
    }

    /** The device answers when its address takes a connection on TCP 9100. */
    private static boolean answers(String uri) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(uri, 9100), 2000);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    private static int pixels(int mm, int dpi) {
        return (int) Math.round(mm / 25.4 * dpi);
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void status(int step) {
        real.JNICallbackScanStatus(step, step);
    }

    private boolean fail(int step, int code) {
        real.JNICallbackScanStatus(step, code);
        return false;
    }
}
