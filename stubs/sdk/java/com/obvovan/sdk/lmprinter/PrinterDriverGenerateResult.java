/*
 * STAND-IN for the Brother label-printer SDK (com.obvovan.sdk.lmprinter) and the printer device
 * behind it. No registry serves that SDK; this holds only what BrotherBluetoothPrintService calls.
 * Device behaviour and test controls: see StandIn.
 */
package com.obvovan.sdk.lmprinter;

public final class PrinterDriverGenerateResult {

    private final PrinterDriver driver;
    private final OpenChannelError error;

    PrinterDriverGenerateResult(PrinterDriver driver, OpenChannelError error) {
        this.driver = driver;
        this.error = error;
    }

    /** The driver of the opened channel; null unless the error code is NoError. */
    public PrinterDriver getDriver() { return driver; }

    public OpenChannelError getError() { return error; }
}
