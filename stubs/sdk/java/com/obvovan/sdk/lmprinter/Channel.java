/*
 * STAND-IN for the Brother label-printer SDK (com.obvovan.sdk.lmprinter) and the printer device
 * behind it. No registry serves that SDK; this holds only what BrotherBluetoothPrintService calls.
 * Device behaviour and test controls: see StandIn.
 */
package com.obvovan.sdk.lmprinter;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/** A connection target: a Bluetooth address, over Classic or Low Energy. */
public final class Channel {

    final String address;
    final BluetoothAdapter adapter;
    final boolean lowEnergy;

    private Channel(String address, BluetoothAdapter adapter, boolean lowEnergy) {
        this.address = address;
        this.adapter = adapter;
        this.lowEnergy = lowEnergy;
    }

    public static Channel newBluetoothChannel(String macAddress, BluetoothAdapter adapter) {
        return new Channel(macAddress, adapter, false);
    }

    public static Channel newBluetoothLowEnergyChannel(String macAddress, Context context, BluetoothAdapter adapter) {
        return new Channel(macAddress, adapter, true);
    }
}
