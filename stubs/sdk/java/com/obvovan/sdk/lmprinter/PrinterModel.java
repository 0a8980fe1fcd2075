/*
 * STAND-IN for the Brother label-printer SDK (com.obvovan.sdk.lmprinter) and the printer device
 * behind it. No registry serves that SDK; this holds only what BrotherBluetoothPrintService calls.
 * Device behaviour and test controls: see StandIn.
 */
package com.obvovan.sdk.lmprinter;

/** Printer models, named as the app derives them from a device name ("PT-E550W" gives PT_E550W). */
public enum PrinterModel {
    PT_E550W, PT_E550, PT_E560BT, PT_P300BT, PT_P710BT, PT_P750W, PT_P900W, QL_820NWB, QL_1110NWB
}
