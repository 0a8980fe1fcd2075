/*
 * STAND-IN for the Brother label-printer SDK (com.obvovan.sdk.lmprinter) and the printer device
 * behind it. No registry serves that SDK; this holds only what BrotherBluetoothPrintService calls.
 * Device behaviour and test controls: see StandIn.
 */
package com.obvovan.sdk.lmprinter.setting;

/** How an image is laid onto the label. */
public interface PrintImageSettings {

    enum ScaleMode { FitPageAspect }

    enum Orientation { Landscape }

    ScaleMode getScaleMode();

    Orientation getPrintOrientation();
}
