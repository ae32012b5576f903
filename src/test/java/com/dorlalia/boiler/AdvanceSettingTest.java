/*
 * Drives the Living room thermostat's advanced settings screen. open() builds the control panel
 * through the shared base, long-presses its settings row and builds the activity that press
 * started. It keeps the panel's controller so a test can go back to it. Tests change values
 * through the screen's dialogs and leave by the return or back key. They then read the
 * thermostat's registers through the base's Modbus helpers to see what was written or kept.
 */
package com.dorlalia.boiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlalia.boiler.modbus.MyApplication;
import com.dorlalia.boiler.view.SeekArc;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 20: the advanced settings, opened by a long press on the panel's settings row. */
public class AdvanceSettingTest extends BoilerTestBase {

    /**
     * Kept so changedValuesAreWrittenOnReturn can pause and resume the panel after the advanced
     * screen closes.
     */
    private ActivityController<ControlDeviceActivity> control;

    private AdvanceSettingActivity open() throws Exception {
        control = openControl(LIVING);
        control.get().findViewById(R.id.ll_setting).performLongClick();
        return started(control.get(), AdvanceSettingActivity.class).get();
    }

    private static String text(AdvanceSettingActivity advance, int id) {
        return ((TextView) advance.findViewById(id)).getText().toString();
    }

    /** Opens the value dialog of row id, moves its bar to progress and confirms. */
    private static void setValue(AdvanceSettingActivity advance, int id, int progress) {
        advance.findViewById(id).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.seekBar1)).setProgress(progress);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work the confirmation posted, so the row's text is updated before
        // the caller reads it.
        idle();
    }

    @Test
    public void changedValuesAreWrittenOnReturn() throws Exception {
        AdvanceSettingActivity advance = open();
        assertEquals(View.VISIBLE, advance.findViewById(R.id.ll_sen).getVisibility());
        assertEquals(View.GONE, advance.findViewById(R.id.ll_loc).getVisibility());
        // Starting values: upper limit 35°C, held in the high byte of register 4 (0x23 = 35, the
        // value upperLimitNotAboveLowerIsRefused finds unchanged).
        assertEquals("45°C", text(advance, R.id.txt_osv));
        assertEquals("35°C", text(advance, R.id.txt_svh));

        ((Spinner) advance.findViewById(R.id.spinner_fre)).setSelection(1);
        // Lets the spinner's selection listener run before the next step.
        idle();
        advance.findViewById(R.id.txt_svh).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.img_temp_add).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog's add button raised the upper limit by one degree, 35 to 36.
        assertEquals("36°C", text(advance, R.id.txt_svh));

        // Returning writes everything. Register 4's high byte becomes 0x24 = 36 and its low byte
        // 0x05 is kept. The spinner's choice lands in register 6 as 0x0101. Register 1's high byte
        // still holds the 45 shown in txt_osv. The app's ret array keeps 36 at index 11 and the
        // spinner's 1 at index 15.
        advance.findViewById(R.id.btn_return).performClick();
        assertTrue(advance.isFinishing());
        assertEquals(0x2405, register(LIVING, 4));
        assertEquals(0x0101, register(LIVING, 6));
        assertEquals(45, register(LIVING, 1) >> 8);
        assertEquals(36, MyApplication.ret[11]);
        assertEquals(1, MyApplication.ret[15]);

        // Resuming makes the panel take the new limit. Progress 34 at 22.0°C and 30 at 20.0°C fit
        // progress = 2 × (°C − 5), so an upper limit of 36°C gives a maximum of 2 × 31 = 62.
        control.pause().resume();
        assertEquals(62, getMax((SeekArc) control.get().findViewById(R.id.myArcView)));
        assertEquals(R.drawable.cool_valid2, shadowOf(
                ((android.widget.ImageView) control.get().findViewById(R.id.img_fre)).getDrawable()).getCreatedFromResId());
    }

    /**
     * Asks for the largest int and reads back what the arc kept; the test expects the arc to hold
     * progress at its maximum.
     */
    private static int getMax(SeekArc arc) {
        arc.setProgress(Integer.MAX_VALUE);
        return arc.getProgress();
    }

    @Test
    public void upperLimitNotAboveLowerIsRefused() throws Exception {
        AdvanceSettingActivity advance = open();
        setValue(advance, R.id.txt_svl, 30);
        // The bar at 30 shows a lower limit of 35°C, equal to the upper limit. The row accepts it,
        // but leaving is refused.
        assertEquals("35°C", text(advance, R.id.txt_svl));
        // Back brings the parameter-error dialog, the screen stays open and register 4 keeps its
        // old 0x2305.
        advance.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(advance.getString(R.string.advance_setting_parameter_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(advance.isFinishing());
        assertEquals(0x2305, register(LIVING, 4));
    }

    @Test
    public void failedWriteOffersRetryAndCancel() throws Exception {
        AdvanceSettingActivity advance = open();
        // The SDK forgets the thermostat, so the write made on return fails.
        sdk("{\"command\":\"device_delete\",\"mac\":\"" + LIVING + "\"}");
        advance.findViewById(R.id.btn_return).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(advance.getString(R.string.advance_setting_retry_title), shadowOf(dialog).getTitle().toString());
        // The positive button retries; the write fails again and the screen stays open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(advance.isFinishing());

        // A second return shows the same dialog; its negative button gives up and lets the screen
        // close.
        advance.findViewById(R.id.btn_return).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(advance.isFinishing());
    }

    @Test
    public void refreshRereadsThermostat() throws Exception {
        AdvanceSettingActivity advance = open();
        // Changed behind the screen's back: after refresh the high byte 0x28 = 40 appears as the
        // txt_osv value.
        writeRegister(LIVING, 3, 0x2802);
        advance.findViewById(R.id.btn_refresh).performClick();
        assertEquals("40°C", text(advance, R.id.txt_osv));
    }
}
