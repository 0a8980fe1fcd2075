/*
 * STAND-IN for the Brother label-printer SDK (com.obvovan.sdk.lmprinter) and the printer device
 * behind it. No registry serves that SDK; this holds only what BrotherBluetoothPrintService calls.
 * Device behaviour and test controls: see StandIn.
 */
package com.obvovan.sdk.lmprinter.setting;

import com.obvovan.sdk.lmprinter.PrinterModel;

/** Print settings for P-touch tape printers. */
public final class PTPrintSettings implements PrintImageSettings {

    public enum LabelSize { Width3_5mm, Width6mm, Width9mm, Width12mm, Width18mm, Width24mm, Width36mm }

    private final PrinterModel model;
    private LabelSize labelSize = LabelSize.Width24mm;
    private String workPath = "";
    private boolean autoCut = true;
    private ScaleMode scaleMode = ScaleMode.FitPageAspect;
    private Orientation printOrientation = Orientation.Landscape;

    public PTPrintSettings(PrinterModel model) { this.model = model; }

    public LabelSize getLabelSize() { return labelSize; }
    public void setLabelSize(LabelSize labelSize) { this.labelSize = labelSize; }

    public String getWorkPath() { return workPath; }
    public void setWorkPath(String workPath) { this.workPath = workPath; }

    public boolean isAutoCut() { return autoCut; }
    public void setAutoCut(boolean autoCut) { this.autoCut = autoCut; }

    @Override public ScaleMode getScaleMode() { return scaleMode; }
    public void setScaleMode(ScaleMode scaleMode) { this.scaleMode = scaleMode; }

    @Override public Orientation getPrintOrientation() { return printOrientation; }
    public void setPrintOrientation(Orientation printOrientation) { this.printOrientation = printOrientation; }
}
