/*
 * Edits copies of the thermostat's schedule arrays taken from ControlDeviceActivity, and writes
 * them back as a single Modbus write-multiple-registers frame sent through the SDK's passthrough
 * command. A tap on a time or a temperature opens a dialog that changes only this screen's arrays
 * and redraws that one row with showPoint. Leaving always goes through Synchronize. On a verified
 * reply it copies the values into MyApplication.ret and into the control screen; on failure it
 * offers to stay or to leave without writing.
 */
package com.dorlalia.boiler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.com.broadlink.blnetwork.BLNetwork;

import com.dorlalia.boiler.modbus.MyApplication;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Screen for the thermostat's 8 schedule points. Each point has a time and a set temperature in
 * half degrees. The points are edited locally and written in one block by Synchronize(), on the
 * back key or the return button, which closes the screen after a reply that passes the CRC check.
 */
public class TimeScheduleSettingActivity extends Activity {
    private Context context = TimeScheduleSettingActivity.this;
    private BLNetwork mBlNetwork;
    private String selectDeviceMac;
    /**
     * Indexed by point, 0 to 7; the temperatures in sv3 are unsigned bytes in half degrees, so 45
     * means 22.5.
     */
    private byte[] timer_hour, timer_min, sv3;
    private TextView[] txt_time = new TextView[8];
    private TextView[] txt_temp = new TextView[8];
    /**
     * The value the open temperature dialog shows, in half degrees; the seek bar listener writes
     * it and the positive button reads it.
     */
    private int set_temp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.time_schedule_setting);
        mBlNetwork = MyApplication.mBlNetwork;
        selectDeviceMac = MyApplication.selectDeviceMac;
        // Copies, so that nothing changes on the control screen before a verified write.
        timer_hour = ControlDeviceActivity.timer_hour.clone();
        timer_min = ControlDeviceActivity.timer_min.clone();
        sv3 = ControlDeviceActivity.sv3.clone();

        LinearLayout ll_points = (LinearLayout) findViewById(R.id.ll_points);
        for (int i = 0; i < 8; i++) {
            final int point = i;
            View row = getLayoutInflater().inflate(R.layout.time_schedule_item, ll_points, false);
            ((TextView) row.findViewById(R.id.txt_point)).setText(getString(R.string.time_schedule_point) + (i + 1));
            txt_time[i] = (TextView) row.findViewById(R.id.txt_point_time);
            txt_temp[i] = (TextView) row.findViewById(R.id.txt_point_temp);
            txt_time[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setting_time(point);
                }
            });
            txt_temp[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setting_temp(point);
                }
            });
            ll_points.addView(row);
            showPoint(i);
        }
        findViewById(R.id.btn_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Synchronize();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Synchronize();
            // Consuming the back key keeps the screen open, so only Synchronize closes it, after a
            // verified write or a cancel.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Example: hour 7, minute 5 and a stored temperature of 45 show as "7:05" and 22.5.
     */
    private void showPoint(int i) {
        // Only minutes are zero-padded, as on the control screen.
        txt_time[i].setText(timer_hour[i] + (timer_min[i] < 10 ? ":0" : ":") + timer_min[i]);
        // The mask reads the byte as unsigned, so 200, stored as -56, still shows as 100.0.
        txt_temp[i].setText((sv3[i] & 0xFF) / 2.0f + getString(R.string.Centigrade));
    }

    private void setting_time(final int i) {
        new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Picker values of 0 to 23 and 0 to 59 fit in a byte unchanged; the last argument
                // below opens the picker in 24-hour mode.
                timer_hour[i] = (byte) hourOfDay;
                timer_min[i] = (byte) minute;
                showPoint(i);
            }
        }, timer_hour[i], timer_min[i], true).show();
    }

    /**
     * The temperature dialog of the advanced settings: the bar runs in half degrees from svl*2 to
     * svh*2, and confirming copies the value into the point.
     */
    private void setting_temp(final int i) {
        // Example: with svl 5 and svh 35, the bar runs from 0 to 60 and maps to 10 to 70 half
        // degrees, that is 5.0 to 35.0 degrees.
        final int low = ControlDeviceActivity.svl * 2;
        LinearLayout controller = (LinearLayout) getLayoutInflater().inflate(R.layout.sv_alertdialog2, null);
        final TextView txt_pv = (TextView) controller.findViewById(R.id.txt_pv);
        final SeekBar seekbar = (SeekBar) controller.findViewById(R.id.seekBar1);
        seekbar.setMax(ControlDeviceActivity.svh * 2 - low);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                set_temp = low + progress;
                txt_pv.setText(set_temp / 2.0f + getString(R.string.Centigrade));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Starts from the point's stored value; setProgress moves the bar to it, and the label is
        // set again in case the bar was already there and the listener stayed silent.
        set_temp = sv3[i] & 0xFF;
        seekbar.setProgress(set_temp - low);
        txt_pv.setText(set_temp / 2.0f + getString(R.string.Centigrade));
        controller.findViewById(R.id.img_temp_sub).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekbar.setProgress(seekbar.getProgress() - 1);
            }
        });
        controller.findViewById(R.id.img_temp_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekbar.setProgress(seekbar.getProgress() + 1);
            }
        });
        new AlertDialog.Builder(context).setTitle(getString(R.string.time_schedule_point) + (i + 1))
                .setView(controller)
                .setPositiveButton(getString(R.string.advance_setting_complete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button stores the value; closing the dialog any other
                        // way leaves the point unchanged.
                        sv3[i] = (byte) set_temp;
                        showPoint(i);
                    }
                })
                .create().show();
    }

    /**
     * Writes registers 10 to 21 in one 0x10 frame: 7 header bytes, the 8 hour/minute pairs, the 8
     * temperatures and the CRC, 33 bytes in all.
     */
    private void Synchronize() {
        byte[] sendbyte = new byte[33];
        // Header: slave address 1, function 0x10, first register 10 (0x000A), register count 12
        // (0x000C) and 24 (0x18) data bytes, two per register.
        sendbyte[0] = 0x01;
        sendbyte[1] = 0x10;
        sendbyte[2] = 0x00;
        sendbyte[3] = 0x0A;
        sendbyte[4] = 0x00;
        sendbyte[5] = 0x0C;
        sendbyte[6] = 0x18;
        // Registers 10 to 17 hold one point each, with the hour in the high byte and the minute in
        // the low byte; registers 18 to 21 hold the eight temperatures, two per register, at
        // offsets 23 to 30.
        for (int i = 0; i < 8; i++) {
            sendbyte[7 + 2 * i] = timer_hour[i];
            sendbyte[8 + 2 * i] = timer_min[i];
            sendbyte[23 + i] = sv3[i];
        }
        // The CRC covers bytes 0 to 30 and goes out low byte first, as Modbus expects.
        sendbyte[31] = (byte) (MyApplication.Modbus_CRC16(sendbyte, 31) & 0xff);
        sendbyte[32] = (byte) ((MyApplication.Modbus_CRC16(sendbyte, 31) >> 8) & 0xff);
        String sendstring = "";
        // Each byte becomes two lowercase hex digits, with a leading zero where needed: 0x0A gives
        // "0a", so the string is always 66 characters long.
        for (int i = 0; i < 33; i++) {
            String s1 = Integer.toHexString(sendbyte[i] & 0xff);
            if (s1.length() == 1) {
                sendstring += "0";
            }
            sendstring += s1;
        }
        JsonObject jobj = new JsonObject();
        jobj.addProperty("api_id", 9000);
        jobj.addProperty("command", "passthrough");
        jobj.addProperty("mac", selectDeviceMac);
        jobj.addProperty("format", "string");
        jobj.addProperty("data", sendstring);
        JsonObject jobj2 = new JsonParser().parse(mBlNetwork.requestDispatch(jobj.toString())).getAsJsonObject();
        if (jobj2.get("code").getAsInt() == 0) {
            String data2 = jobj2.get("data").getAsString();
            // The reply data is hex text again; every two characters are parsed back into one
            // byte.
            byte[] ret = new byte[data2.length() / 2];
            for (int i = 0; i < data2.length() / 2; i++) {
                ret[i] = (byte) Integer.parseInt(data2.substring(i * 2, i * 2 + 2), 16);
            }
            // The reply's last two bytes are its CRC, low byte first, and must match the CRC of
            // everything before them; a mismatch counts as a failed write.
            if (MyApplication.Modbus_CRC16(ret, ret.length - 2) == ((ret[ret.length - 1] & 0xff) << 8 | ret[ret.length - 2] & 0xff)) {
                // The register image and the control screen's arrays take the written values.
                System.arraycopy(sendbyte, 7, MyApplication.ret, 23, 24);
                // ret[3 + 2r] holds register r, so register 10 starts at 3 + 20 = 23, which is why
                // the 24 data bytes were copied there above; the control screen then shares these
                // very arrays rather than copies.
                ControlDeviceActivity.timer_hour = timer_hour;
                ControlDeviceActivity.timer_min = timer_min;
                ControlDeviceActivity.sv3 = sv3;
                finish();
                return;
            }
        }
        // Reached on a non-zero SDK code or a failed CRC check; the edits stay in this screen's
        // arrays, so the next write sends them again.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context).setTitle(getString(R.string.time_schedule_write_fail));
        // Retry only closes the dialog; the write runs again on the next back or return press.
        dialog.setPositiveButton(getString(R.string.advance_setting_retry), null);
        dialog.setNegativeButton(getString(R.string.advance_setting_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel leaves without writing; the control screen keeps its own arrays, because
                // this screen worked only on clones.
                finish();
            }
        });
        dialog.create().show();
    }
}
