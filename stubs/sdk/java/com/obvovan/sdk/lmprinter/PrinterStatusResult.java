/*
 * STAND-IN for the Brother label-printer SDK (com.obvovan.sdk.lmprinter) and the printer device
 * behind it. No registry serves that SDK; this holds only what BrotherBluetoothPrintService calls.
 * Device behaviour and test controls: see StandIn.
 */
package com.obvovan.sdk.lmprinter;

public final class PrinterStatusResult {

    private final GetStatusError error;
    private final PrinterStatus printerStatus;

    PrinterStatusResult(GetStatusError error, PrinterStatus printerStatus) {
        this.error = error;
        this.printerStatus = printerStatus;
    }

    public GetStatusError getError() { return error; }

    public PrinterStatus getPrinterStatus() { return printerStatus; }
}
