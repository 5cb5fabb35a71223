/*
 * Adds the data partition's total and free space and DeviceCommands' capability to an inventory
 * object built by the caller, replacing any existing "storage" or "commands" entries.
 */
package ru.evtevex.uem;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import org.json.JSONObject;

/** Inventory parts beyond the hardware summary: data partition storage and command support. */
final class DeviceTelemetry {
    static void add(Context context, JSONObject inventory) throws Exception {
        StatFs data = new StatFs(Environment.getDataDirectory().getPath());
        // Dividing by 1073741824 (2^30) gives gibibytes as a fraction; for example, 32212254720
        // bytes reads as 30.0.
        inventory.put("storage", new JSONObject()
                .put("totalGB", data.getTotalBytes() / 1073741824d)
                .put("freeGB", data.getAvailableBytes() / 1073741824d));
        inventory.put("commands", DeviceCommands.capability(context));
    }

    private DeviceTelemetry() {}
}
