package com.dorlalia.boiler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlalia.boiler.modbus.MyApplication;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 21: the time schedule, opened by a long press on the panel's schedule bar. */
public class TimeScheduleTest extends BoilerTestBase {

    private ActivityController<ControlDeviceActivity> control;

    private TimeScheduleSettingActivity open() throws Exception {
        control = openControl(LIVING);
        control.get().findViewById(R.id.time_schedule).performLongClick();
        return started(control.get(), TimeScheduleSettingActivity.class).get();
    }

    private static TextView point(TimeScheduleSettingActivity schedule, int i, int id) {
        ViewGroup points = (ViewGroup) schedule.findViewById(R.id.ll_points);
        return (TextView) points.getChildAt(i).findViewById(id);
    }

    @Test
    public void changedPointIsWrittenAndShownOnPanel() throws Exception {
        TimeScheduleSettingActivity schedule = open();
        assertEquals(8, ((ViewGroup) schedule.findViewById(R.id.ll_points)).getChildCount());
        assertEquals("8:00", point(schedule, 1, R.id.txt_point_time).getText().toString());
        assertEquals("18.0°C", point(schedule, 1, R.id.txt_point_temp).getText().toString());

        point(schedule, 1, R.id.txt_point_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("9:15", point(schedule, 1, R.id.txt_point_time).getText().toString());

        point(schedule, 1, R.id.txt_point_temp).performClick();
        AlertDialog temp = ShadowAlertDialog.getLatestAlertDialog();
        temp.findViewById(R.id.img_temp_add).performClick();
        temp.findViewById(R.id.img_temp_add).performClick();
        temp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("19.0°C", point(schedule, 1, R.id.txt_point_temp).getText().toString());

        schedule.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(schedule.isFinishing());
        assertEquals(0x090F, register(LIVING, 11));
        assertEquals(0x2A26, register(LIVING, 18));
        assertEquals(0x0600, register(LIVING, 10));
        assertEquals(9, MyApplication.ret[25]);
        assertEquals(15, MyApplication.ret[26]);
        assertEquals(38, MyApplication.ret[40]);

        // The panel's schedule bar is drawn from the arrays that initView reads back on resume.
        control.pause().resume();
        assertArrayEquals(new byte[] { 6, 9, 11, 13, 17, 22, 0, 0 }, ControlDeviceActivity.timer_hour);
        assertEquals(15, ControlDeviceActivity.timer_min[1]);
        assertEquals(38, ControlDeviceActivity.sv3[1]);
    }

    @Test
    public void failedWriteSaysSoAndStays() throws Exception {
        TimeScheduleSettingActivity schedule = open();
        sdk("{\"command\":\"device_delete\",\"mac\":\"" + LIVING + "\"}");
        schedule.findViewById(R.id.btn_return).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(schedule.getString(R.string.time_schedule_write_fail), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(schedule.isFinishing());
    }
}
