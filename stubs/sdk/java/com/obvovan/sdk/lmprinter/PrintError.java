/*
 * STAND-IN for the Brother label-printer SDK (com.obvovan.sdk.lmprinter) and the printer device
 * behind it. No registry serves that SDK; this holds only what BrotherBluetoothPrintService calls.
 * Device behaviour and test controls: see StandIn.
 */
package com.obvovan.sdk.lmprinter;

public final class PrintError {

    /**
     * ChannelClosed: printImage after closeChannel(); PrinterStatusError: the printer is not ready
     * (see StandIn state); WriteFailure: the label could not be written to the output folder.
     */
    public enum ErrorCode { NoError, ChannelClosed, PrinterStatusError, WriteFailure }

    private final ErrorCode code;

    PrintError(ErrorCode code) { this.code = code; }

    public ErrorCode getCode() { return code; }
}
