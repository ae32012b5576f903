/*
 * Static hub shared by every screen: the BLNetwork instance, the device list, the current
 * selection and the thermostat register image. Each SDK call builds a JSON request with an api_id
 * and a command, sends it through mBlNetwork.requestDispatch and reads the JSON text that comes
 * back, so mBlNetwork must be assigned before any of them run. Modbus_CRC16 signs and checks the
 * frames sent with the passthrough command.
 */
package com.dorlalia.boiler.modbus;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import cn.com.broadlink.blnetwork.BLNetwork;

import com.dorlalia.boiler.DeviceInfo;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

/**
 * Holds what the screens share: the SDK instance, the saved devices, the selected device and the
 * register image of the last thermostat read.
 */
public class MyApplication extends Application {
    public static BLNetwork mBlNetwork;
    public static ArrayList<DeviceInfo> deviceArrayList;
    public static String selectDeviceMac;
    public static String selectDeviceName;
    public static DeviceInfo selectedDevice;
    /**
     * The reply to a read of all 23 registers: address, function, byte count, 46 data bytes and
     * the CRC. ret[3 + 2r] is the high byte of register r.
     */
    public static byte[] ret = new byte[51];

    /** The application context, for FileManager. */
    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, so getContext returns null until the Application itself has been created.
        context = this;
    }

    public static Context getContext() {
        return context;
    }

    public static void NetworkInit(Context context) {
        JsonObject json = new JsonObject();
        json.addProperty("api_id", 1);
        json.addProperty("command", "network_init");
        mBlNetwork.requestDispatch(json.toString());
    }

    /** Sends "device_add" with every stored field of the device. */
    public static void addDevice(DeviceInfo deviceInfo) {
        JsonObject json = new JsonObject();
        json.addProperty("api_id", 12);
        json.addProperty("command", "device_add");
        json.addProperty("mac", deviceInfo.getMac());
        json.addProperty("type", deviceInfo.getType());
        json.addProperty("name", deviceInfo.getName());
        json.addProperty("lock", deviceInfo.getLock());
        json.addProperty("password", deviceInfo.getPassword());
        json.addProperty("id", deviceInfo.getId());
        json.addProperty("subdevice", deviceInfo.getSubdevice());
        json.addProperty("key", deviceInfo.getKey());
        mBlNetwork.requestDispatch(json.toString());
    }

    /** Returns the SDK's state of the device, or "NOT_INIT" when the reply has no status. */
    public static String stateDevice(DeviceInfo deviceInfo) {
        // Returns without any SDK call when there is no device, or no MAC to ask about.
        if (deviceInfo == null || TextUtils.isEmpty(deviceInfo.getMac())) {
            return "NOT_INIT";
        }
        JsonObject json = new JsonObject();
        json.addProperty("api_id", 16);
        json.addProperty("command", "device_state");
        json.addProperty("mac", deviceInfo.getMac());
        JsonObject reply = new JsonParser().parse(mBlNetwork.requestDispatch(json.toString()))
                .getAsJsonObject();
        return reply.get("status") != null ? reply.get("status").getAsString() : "NOT_INIT";
    }

    /**
     * CRC-16/MODBUS (initial value 0xFFFF, reflected polynomial 0xA001) over the first len bytes.
     * Frames carry it low byte first.
     */
    public static int Modbus_CRC16(byte[] data, int len) {
        // Example: the frame 01 03 00 00 00 01 gives 0x0A84, which is sent as 84 0A.
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            // Each byte is folded into the low eight bits and then shifted out one bit at a time,
            // applying the polynomial whenever a 1 drops off the right.
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        // The result stays within 16 bits, since it starts at 0xFFFF and every step either shifts
        // right or XORs in a 16-bit value.
        return crc;
    }
}
