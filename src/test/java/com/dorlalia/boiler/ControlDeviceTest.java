/*
 * Tests the control panel against the thermostat the SDK answers for. Each test opens the panel
 * through the base's list screen and acts on it by clicks or touch events. It then waits until the
 * screen or the thermostat's registers show the result. The register checks show the layout the
 * panel uses. Register 0 holds power in bit 0 and key lock in bit 8, and register 1 holds the set
 * temperature in half degrees in its low byte. Register 2 holds the mode in its high byte,
 * register 6 anti-freeze, and registers 8 and 9 the clock and weekday.
 */
package com.dorlalia.boiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlalia.boiler.modbus.MyApplication;
import com.dorlalia.boiler.view.SeekArc;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.Callable;

/** Jobs 12 to 19 on the control panel, against the stand-in thermostat. */
public class ControlDeviceTest extends BoilerTestBase {

    private static String text(ControlDeviceActivity control, int id) {
        return ((TextView) control.findViewById(id)).getText().toString();
    }

    private static int image(ControlDeviceActivity control, int id) {
        // Compares icons by the resource id their drawable came from.
        return shadowOf(((ImageView) control.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Clicks the view and waits until the image of imageId shows drawable. */
    private static void clickUntil(final ControlDeviceActivity control, int clickId, final int imageId,
            final int drawable) throws Exception {
        // The icon may change only after the thermostat answers, so this waits rather than
        // checking at once.
        control.findViewById(clickId).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return image(control, imageId) == drawable;
            }
        });
    }

    private static void waitForText(final ControlDeviceActivity control, final int id, final String expected)
            throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(text(control, id));
            }
        });
    }

    @Test
    public void panelShowsStateAndRefreshes() throws Exception {
        ControlDeviceActivity control = openControl(LIVING).get();
        assertEquals("Living room", text(control, R.id.title));
        assertEquals("22.0", text(control, R.id.txt_set_temp));
        assertEquals(control.getString(R.string.control_device_hand), text(control, R.id.txt_mode));
        assertEquals(R.drawable.off, image(control, R.id.img_lock));
        assertEquals(R.drawable.cool_valid, image(control, R.id.img_fre));
        assertEquals("8:30", text(control, R.id.txt_time));
        assertEquals(control.getString(R.string.week_tue), text(control, R.id.txt_week));
        // Progress 34 for 22.0°C. With the arc's 30 for 20.0°C later, this fits progress = 2 × (°C
        // − 5).
        assertEquals(34, ((SeekArc) control.findViewById(R.id.myArcView)).getProgress());

        // The low byte is the set temperature in half degrees: 0x30 = 48, that is 24.0°C. The high
        // byte is written as 0.
        writeRegister(LIVING, 1, 0x30);
        control.findViewById(R.id.btn_refresh).performClick();
        waitForText(control, R.id.txt_set_temp, "24.0");

        // 0x50 = 80 half degrees, 40.0°C, which the panel answers with its reminder dialog.
        writeRegister(LIVING, 1, 0x50);
        control.findViewById(R.id.btn_refresh).performClick();
        waitForAlertDialog();
        assertEquals(control.getString(R.string.remind_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void panelOpensWhileThermostatIsSlow() throws Exception {
        MainActivity main = openList(LIVING).get();
        ((ListView) main.findViewById(R.id.device_list_view)).performItemClick(null, 0, 0);
        waitForStart(main);
        ControlDeviceActivity control;
        // Holding the SDK's lock keeps the thermostat from answering: the panel opens and spins.
        synchronized (MyApplication.mBlNetwork) {
            control = started(main, ControlDeviceActivity.class).get();
            // Polls for up to five seconds for the spinner, running main-thread work in between.
            long end = System.currentTimeMillis() + 5000;
            while (control.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE
                    && System.currentTimeMillis() < end) {
                idle();
                Thread.sleep(5);
            }
            assertEquals(View.VISIBLE, control.findViewById(R.id.progressBar1).getVisibility());
        }
        // Once the lock is released, the held-back reply arrives and fills the panel.
        waitForText(control, R.id.txt_set_temp, "22.0");
        assertEquals(View.GONE, control.findViewById(R.id.progressBar1).getVisibility());
    }

    @Test
    public void failedRefreshAfterLeavingShowsNoDialog() throws Exception {
        ControlDeviceActivity control = openControl(LIVING).get();
        // The SDK forgets the thermostat, so the next query fails (code -4).
        sdk("{\"command\":\"device_delete\",\"mac\":\"" + LIVING + "\"}");
        control.findViewById(R.id.btn_refresh).performClick();
        control.findViewById(R.id.btn_return).performClick();
        // A condition that always holds only waits for the app's threads to finish, so the failed
        // reply has been handled before the dialog check.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void powerSwitchesThermostat() throws Exception {
        ControlDeviceActivity control = openControl(LIVING).get();
        clickUntil(control, R.id.ll_power, R.id.img_power, R.drawable.power2_off);
        assertEquals(0, register(LIVING, 0) & 1);
        // A switched-off panel shows the close text in place of the set temperature.
        waitForText(control, R.id.txt_set_temp, control.getString(R.string.close));
        clickUntil(control, R.id.ll_power, R.id.img_power, R.drawable.btn_power);
        assertEquals(1, register(LIVING, 0) & 1);
        // The Refresh after the write brings back the thermostat's own status: the valve is open.
        assertEquals(R.drawable.spark, image(control, R.id.img_valve));
    }

    @Test
    public void modeSwitchesToAuto() throws Exception {
        ControlDeviceActivity control = openControl(LIVING).get();
        clickUntil(control, R.id.ll_mode, R.id.img_mode, R.drawable.auto3);
        // High byte 0x11 of register 2 is the auto mode.
        assertEquals(0x11, register(LIVING, 2) >> 8);
        assertEquals(control.getString(R.string.control_device_auto), text(control, R.id.txt_mode));
    }

    @Test
    public void modeEndsTemporaryOverride() throws Exception {
        ControlDeviceActivity control = openControl(BEDROOM).get();
        // Bedroom starts in the temporary override; one tap goes to plain auto.
        assertEquals(control.getString(R.string.control_device_auto_temp), text(control, R.id.txt_mode));
        control.findViewById(R.id.ll_mode).performClick();
        waitForText(control, R.id.txt_mode, control.getString(R.string.control_device_auto));
        assertEquals(0x11, register(BEDROOM, 2) >> 8);
    }

    @Test
    public void setTemperatureByButtonsAndArc() throws Exception {
        ControlDeviceActivity control = openControl(LIVING).get();
        control.findViewById(R.id.img_temp_add).performClick();
        // The screen changes at once and the write follows, so the register is polled.
        assertEquals("22.5", text(control, R.id.txt_set_temp));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Low byte 45 = 22.5 × 2. High byte 45 is the value already in register 1, kept.
                return register(LIVING, 1) == (45 << 8 | 45);
            }
        });
        control.findViewById(R.id.img_temp_sub).performClick();
        control.findViewById(R.id.img_temp_sub).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two steps down from 22.5 give 21.5, stored as 43.
                return (register(LIVING, 1) & 0xFF) == 43;
            }
        });

        // The top of the arc is half way along it: progress 30 of 60, 20.0 degrees.
        SeekArc arc = (SeekArc) control.findViewById(R.id.myArcView);
        // Touch point: the horizontal centre at the top padding edge.
        float x = arc.getWidth() / 2f;
        float y = arc.getPaddingTop();
        long t = SystemClock.uptimeMillis();
        arc.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point, 50 ms apart, set progress without a drag.
        arc.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(30, arc.getProgress());
        assertEquals("20.0", text(control, R.id.txt_set_temp));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (register(LIVING, 1) & 0xFF) == 40;
            }
        });
        // Set-temperature writes leave the high byte alone.
        assertEquals(45, register(LIVING, 1) >> 8);
    }

    @Test
    public void keyLockToggles() throws Exception {
        ControlDeviceActivity control = openControl(LIVING).get();
        clickUntil(control, R.id.ll_lock, R.id.img_lock, R.drawable.on);
        // Key lock is bit 8 of register 0, the low bit of its high byte.
        assertEquals(1, register(LIVING, 0) >> 8 & 1);
    }

    @Test
    public void antiFreezeToggles() throws Exception {
        ControlDeviceActivity control = openControl(LIVING).get();
        clickUntil(control, R.id.ll_fre, R.id.img_fre, R.drawable.cool_valid2);
        // The same 0x0101 the advanced screen writes when its spinner picks 1.
        assertEquals(0x0101, register(LIVING, 6));
    }

    @Test
    public void clockSyncWritesPhoneTime() throws Exception {
        final ControlDeviceActivity control = openControl(LIVING).get();
        control.findViewById(R.id.ll_time).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return control.getString(R.string.control_device_time_suc).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The phone's clock: Robolectric's for the time of day, the JVM's calendar for the weekday.
        android.text.format.Time phone = new android.text.format.Time();
        phone.setToNow();
        // Register 8 holds the hour in its high byte and the minute in its low byte.
        int clock = register(LIVING, 8);
        assertEquals(phone.hour, clock >> 8);
        assertEquals(phone.minute, clock & 0xFF);
        // Minutes under 10 get a leading zero and hours get none, as in 8:30 or 8:05.
        assertEquals(phone.hour + (phone.minute < 10 ? ":0" : ":") + phone.minute, text(control, R.id.txt_time));
        Calendar now = Calendar.getInstance();
        // Calendar counts Sunday as 1, while register 9 runs Monday 1 to Sunday 7. So Sunday maps
        // to 7 and every other day to DAY_OF_WEEK − 1 (Tuesday, 3, gives 2).
        int week = now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : now.get(Calendar.DAY_OF_WEEK) - 1;
        assertEquals(week, register(LIVING, 9) & 0xFF);
    }

    @Test
    public void deviceButtonsSwitchPanel() throws Exception {
        ControlDeviceActivity control = openControl(LIVING, BEDROOM, STUDY).get();
        LinearLayout buttons = (LinearLayout) control.findViewById(R.id.ll_device_list);
        // One button per saved device, in list order.
        assertEquals(3, buttons.getChildCount());
        buttons.getChildAt(1).performClick();
        waitForText(control, R.id.title, "Bedroom");
        waitForText(control, R.id.txt_mode, control.getString(R.string.control_device_auto_temp));
        assertEquals(R.drawable.on, image(control, R.id.img_lock));
        assertTrue(buttons.getChildAt(1).isSelected());

        // The study has not joined the Wi-Fi: the panel takes its offline look.
        buttons.getChildAt(2).performClick();
        waitForText(control, R.id.txt_set_temp, control.getString(R.string.new_off_line));
        // The valve icon is hidden in the offline look.
        assertEquals(View.GONE, control.findViewById(R.id.img_valve).getVisibility());
    }
}
