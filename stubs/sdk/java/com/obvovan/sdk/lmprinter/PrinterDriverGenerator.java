/*
 * STAND-IN for the Brother label-printer SDK (com.obvovan.sdk.lmprinter) and the printer device
 * behind it. No registry serves that SDK; this holds only what BrotherBluetoothPrintService calls.
 * Device behaviour and test controls: see StandIn.
 */
package com.obvovan.sdk.lmprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import java.util.Locale;
import java.util.Set;

/**
 * Opens a channel to the printer: it opens when Bluetooth is on, the address is one of the
 * adapter's bonded devices and the printer is reachable (StandIn).
 */
public final class PrinterDriverGenerator {

    private PrinterDriverGenerator() {}

    public static PrinterDriverGenerateResult openChannel(Channel channel) {
        BluetoothAdapter adapter = channel.adapter;
        String mac = channel.address;
        if (adapter == null || mac == null || !BluetoothAdapter.checkBluetoothAddress(mac.toUpperCase(Locale.ROOT))) {
            return failed(OpenChannelError.ErrorCode.OpenStreamFailure);
        }
        BluetoothDevice device;
        Set<BluetoothDevice> bonded;
        try {
            if (!adapter.isEnabled()) return failed(OpenChannelError.ErrorCode.OpenStreamFailure);
            device = adapter.getRemoteDevice(mac.toUpperCase(Locale.ROOT));
            bonded = adapter.getBondedDevices();
        } catch (SecurityException e) {
            return failed(OpenChannelError.ErrorCode.InsufficientPermissions);
        }
        boolean isBonded = false;
        if (bonded != null) {
            for (BluetoothDevice d : bonded) {
                if (d != null && device.getAddress().equalsIgnoreCase(d.getAddress())) {
                    isBonded = true;
                    break;
                }
            }
        }
        if (!isBonded || !StandIn.isReachable()) {
            return failed(OpenChannelError.ErrorCode.OpenStreamFailure);
        }
        return new PrinterDriverGenerateResult(
            new PrinterDriver(device.getAddress()),
            new OpenChannelError(OpenChannelError.ErrorCode.NoError));
    }

    private static PrinterDriverGenerateResult failed(OpenChannelError.ErrorCode code) {
        return new PrinterDriverGenerateResult(null, new OpenChannelError(code));
    }
}
