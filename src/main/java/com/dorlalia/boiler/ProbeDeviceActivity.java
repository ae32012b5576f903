/*
 * Sends the probe_list command to the SDK while the screen is being created, turns the returned
 * list into DeviceInfo objects with Gson, and shows each one as a two-line row of name and MAC.
 * The rows are built in the same order as probedDevices, so a tapped position indexes straight
 * back into that list.
 */
package com.dorlalia.boiler;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dorlalia.boiler.modbus.MyApplication;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists the devices that probe_list finds on the Wi-Fi. A tap puts the device in MyApplication
 * and returns 456789 to MainActivity, which adds it.
 */
public class ProbeDeviceActivity extends Activity {
    /**
     * Filled once in onCreate and read by the click listener.
     */
    private ArrayList<DeviceInfo> probedDevices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.probe_device);
        JsonObject json = new JsonObject();
        json.addProperty("api_id", 11);
        json.addProperty("command", "probe_list");
        // requestDispatch returns the reply as JSON text on the calling thread, and it is parsed
        // before any view is filled.
        JsonObject reply = new JsonParser().parse(
                MyApplication.mBlNetwork.requestDispatch(json.toString())).getAsJsonObject();
        probedDevices = new Gson().fromJson(reply.get("list").getAsJsonArray(),
                new TypeToken<ArrayList<DeviceInfo>>() {
                }.getType());

        ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (DeviceInfo device : probedDevices) {
            Map<String, String> row = new HashMap<String, String>();
            row.put("name", device.getName());
            row.put("mac", device.getMac());
            rows.add(row);
        }
        ListView listView = (ListView) findViewById(R.id.probe_list);
        // SimpleAdapter copies the "name" key into text1 and the "mac" key into text2 of the
        // built-in two-line row.
        listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[] { "name", "mac" }, new int[] { android.R.id.text1, android.R.id.text2 }));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MyApplication.selectedDevice = probedDevices.get(position);
                MyApplication.selectDeviceMac = probedDevices.get(position).getMac();
                // The caller checks this result code; the chosen device itself travels through the
                // static fields just set.
                setResult(456789);
                finish();
            }
        });
    }
}
