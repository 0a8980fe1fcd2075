/*
 * STAND-IN for the Brother label-printer SDK (com.obvovan.sdk.lmprinter) and the printer device
 * behind it. No registry serves that SDK; this holds only what BrotherBluetoothPrintService calls.
 * Device behaviour and test controls: see StandIn.
 */
package com.obvovan.sdk.lmprinter;

public final class OpenChannelError {

    public enum ErrorCode { NoError, OpenStreamFailure, InsufficientPermissions }

    private final ErrorCode code;

    OpenChannelError(ErrorCode code) { this.code = code; }

    public ErrorCode getCode() { return code; }
}
