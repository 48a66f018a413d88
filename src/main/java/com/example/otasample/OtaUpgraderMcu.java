/*
 * Runs the same chunked upgrade as OtaUpgrader, aimed at the MCU's own service and data
 * characteristic.
 */
package com.example.otasample;

import android.content.Context;

import java.util.UUID;

public class OtaUpgraderMcu extends OtaUpgrader {
    public static final UUID MCU_SERVICE_UUID = UUID.fromString("0000ff10-0000-1000-8000-00805f9b34fb");
    public static final UUID MCU_DATA_UUID = UUID.fromString("0000ff11-0000-1000-8000-00805f9b34fb");

    public OtaUpgraderMcu(Context context, String deviceAddress, String patchFilePath, Callback callback) {
        super(context, deviceAddress, patchFilePath, callback, MCU_SERVICE_UUID, MCU_DATA_UUID);
    }
}
