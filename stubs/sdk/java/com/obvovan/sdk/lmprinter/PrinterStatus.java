/*
 * STAND-IN for the Brother label-printer SDK (com.obvovan.sdk.lmprinter) and the printer device
 * behind it. No registry serves that SDK; this holds only what BrotherBluetoothPrintService calls.
 * Device behaviour and test controls: see StandIn.
 */
package com.obvovan.sdk.lmprinter;

/** What the printer reports: its state, its model and the loaded media. */
public final class PrinterStatus {

    public enum ErrorCode { NoError, NoPaper, CoverOpen, Busy, PaperJam, BatteryEmpty, BatteryTrouble }

    private final ErrorCode errorCode;
    private final PrinterModel model;
    private final MediaInfo mediaInfo;

    PrinterStatus(ErrorCode errorCode, PrinterModel model, MediaInfo mediaInfo) {
        this.errorCode = errorCode;
        this.model = model;
        this.mediaInfo = mediaInfo;
    }

    public ErrorCode getErrorCode() { return errorCode; }

    public PrinterModel getModel() { return model; }

    public MediaInfo getMediaInfo() { return mediaInfo; }
}
