/*
 * Wraps the system WifiManager, taken once from the application context, to read the SSID and DHCP
 * gateway of the current connection and to start a scan.
 */
package com.dorlalia.boiler;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Reads the phone's current Wi-Fi through WifiManager.
 */
public class NetworkUtil {
    private final WifiManager wifiManager;

    public NetworkUtil(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
    }

    /** The SSID of the connected network, without the quotes Android puts around it. */
    public String getWIFISSID(Context context) {
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info == null || info.getSSID() == null ? "" : info.getSSID();
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public void startScan() {
        wifiManager.startScan();
    }

    /** The DHCP gateway as dotted text; the int holds the first octet in its lowest byte. */
    public String getGateWay() {
        int gateway = wifiManager.getDhcpInfo().gateway;
        return (gateway & 0xFF) + "." + (gateway >> 8 & 0xFF) + "." + (gateway >> 16 & 0xFF)
                + "." + (gateway >> 24 & 0xFF);
    }
}
