/*
 * STAND-IN for the Brother label-printer SDK (com.obvovan.sdk.lmprinter) and the printer device
 * behind it. No registry serves that SDK; this holds only what BrotherBluetoothPrintService calls.
 * Device behaviour and test controls: see StandIn.
 */
package com.obvovan.sdk.lmprinter;

import android.graphics.Bitmap;
import com.obvovan.sdk.lmprinter.setting.PTPrintSettings;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An open channel to one printer. Status reports the StandIn printer; printImage writes the
 * bitmap it receives, as it is, as a PNG into StandIn.outDir() (under Robolectric the PNG holds
 * real pixels in GraphicsMode NATIVE).
 */
public final class PrinterDriver {

    private final String address;
    private volatile boolean open = true;

    PrinterDriver(String address) { this.address = address; }

    public PrinterStatusResult getPrinterStatus() {
        if (!open) {
            return new PrinterStatusResult(new GetStatusError(GetStatusError.ErrorCode.ChannelClosed), null);
        }
        PrinterStatus status = new PrinterStatus(
            StandIn.getState(), StandIn.getModel(), new MediaInfo(StandIn.getTapeWidthMm()));
        return new PrinterStatusResult(new GetStatusError(GetStatusError.ErrorCode.NoError), status);
    }

    public PrintError printImage(Bitmap bitmap, PTPrintSettings settings) {
        if (!open) return new PrintError(PrintError.ErrorCode.ChannelClosed);
        if (StandIn.getState() != PrinterStatus.ErrorCode.NoError) {
            return new PrintError(PrintError.ErrorCode.PrinterStatusError);
        }
        PTPrintSettings.LabelSize size = settings == null ? null : settings.getLabelSize();
        File out = StandIn.nextOutFile(size == null ? "unknown" : size.name());
        try (FileOutputStream fos = new FileOutputStream(out)) {
            if (bitmap == null || !bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                return new PrintError(PrintError.ErrorCode.WriteFailure);
            }
        } catch (IOException e) {
            return new PrintError(PrintError.ErrorCode.WriteFailure);
        }
        StandIn.printed(out);
        return new PrintError(PrintError.ErrorCode.NoError);
    }

    /** Closes the channel; true if it was open. */
    public boolean closeChannel() {
        boolean was = open;
        open = false;
        return was;
    }
}
