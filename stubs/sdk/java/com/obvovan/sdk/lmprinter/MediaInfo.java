/*
 * STAND-IN for the Brother label-printer SDK (com.obvovan.sdk.lmprinter) and the printer device
 * behind it. No registry serves that SDK; this holds only what BrotherBluetoothPrintService calls.
 * Device behaviour and test controls: see StandIn.
 */
package com.obvovan.sdk.lmprinter;

import com.obvovan.sdk.lmprinter.setting.PTPrintSettings;

/** The loaded tape: its label size (null when no standard size fits) and its width in mm. */
public final class MediaInfo {

    public final int width_mm;
    private final PTPrintSettings.LabelSize ptLabelSize;

    MediaInfo(int widthMm) {
        this.width_mm = widthMm;
        this.ptLabelSize = labelSizeFor(widthMm);
    }

    public PTPrintSettings.LabelSize getPtLabelSize() { return ptLabelSize; }

    private static PTPrintSettings.LabelSize labelSizeFor(int mm) {
        switch (mm) {
            case 4: return PTPrintSettings.LabelSize.Width3_5mm;
            case 6: return PTPrintSettings.LabelSize.Width6mm;
            case 9: return PTPrintSettings.LabelSize.Width9mm;
            case 12: return PTPrintSettings.LabelSize.Width12mm;
            case 18: return PTPrintSettings.LabelSize.Width18mm;
            case 24: return PTPrintSettings.LabelSize.Width24mm;
            case 36: return PTPrintSettings.LabelSize.Width36mm;
            default: return null;
        }
    }
}
