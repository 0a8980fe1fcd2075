/*
 * STAND-IN for the Brother label-printer SDK (com.obvovan.sdk.lmprinter) and the printer device
 * behind it. No registry serves that SDK; this holds only what BrotherBluetoothPrintService calls.
 * Device behaviour and test controls: see StandIn.
 */
package com.obvovan.sdk.lmprinter;

import java.io.File;

/**
 * The simulated printer: loaded tape, printer state and the folder that printed labels go to.
 * Tests set these before printing; {@link #reset()} restores the defaults.
 */
public final class StandIn {

    private StandIn() {}

    /** Width of the loaded tape in mm (3.5 mm is given as 4; other widths report no label size). */
    private static volatile int tapeWidthMm = 24;
    /** State the printer reports (cover open, no paper, ...). */
    private static volatile PrinterStatus.ErrorCode state = PrinterStatus.ErrorCode.NoError;
    /** Model the printer reports; null = the printer reports none. */
    private static volatile PrinterModel model = null;
    /** false = printer switched off / out of reach: channels do not open. */
    private static volatile boolean reachable = true;
    /** Folder for printed labels; null = default (see {@link #outDir()}). */
    private static volatile File outDir = null;
    private static volatile File lastPrinted = null;
    private static int printCount = 0;

    public static void setTapeWidthMm(int mm) { tapeWidthMm = mm; }
    public static int getTapeWidthMm() { return tapeWidthMm; }

    public static void setState(PrinterStatus.ErrorCode code) {
        state = code == null ? PrinterStatus.ErrorCode.NoError : code;
    }
    public static PrinterStatus.ErrorCode getState() { return state; }

    public static void setModel(PrinterModel m) { model = m; }
    public static PrinterModel getModel() { return model; }

    public static void setReachable(boolean on) { reachable = on; }
    public static boolean isReachable() { return reachable; }

    public static void setOutDir(File dir) { outDir = dir; }

    /** The output folder: set one, else system property "lmprinter.outDir", else java.io.tmpdir/lmprinter. */
    public static File outDir() {
        File d = outDir;
        if (d != null) return d;
        String p = System.getProperty("lmprinter.outDir");
        if (p != null && !p.trim().isEmpty()) return new File(p.trim());
        return new File(System.getProperty("java.io.tmpdir"), "lmprinter");
    }

    /** PNG of the last label printed, or null. */
    public static File lastPrinted() { return lastPrinted; }

    static synchronized File nextOutFile(String sizeName) {
        printCount++;
        File dir = outDir();
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return new File(dir, "label_" + System.currentTimeMillis() + "_" + printCount + "_" + sizeName + ".png");
    }

    static void printed(File f) { lastPrinted = f; }

    public static void reset() {
        tapeWidthMm = 24;
        state = PrinterStatus.ErrorCode.NoError;
        model = null;
        reachable = true;
        outDir = null;
        lastPrinted = null;
    }
}
