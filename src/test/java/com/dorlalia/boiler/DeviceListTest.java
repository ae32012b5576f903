/*
 * Tests the device list screen. Each test opens it through the base with a set of saved MACs, then
 * works its rows, menus, refresh controls and drag mode. It checks both the rows and the
 * device_list file the screen saves to. Row state comes from the SDK, so several tests change a
 * device there first and look for the change after a refresh. Others build a fresh MainActivity to
 * see that the saved file carries renames, deletions and order across a restart.
 */
package com.dorlalia.boiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.blnetwork.BLNetwork;

import com.dorlalia.boiler.data.FileManager;
import com.dorlalia.boiler.modbus.MyApplication;
import com.dorlalia.boiler.view.DragListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Jobs 2 to 9 on the list screen. */
public class DeviceListTest extends BoilerTestBase {

    private static View row(MainActivity main, int i) {
        ListView list = (ListView) main.findViewById(R.id.device_list_view);
        // Position among the laid-out children, which these short lists treat as the list
        // position.
        return list.getChildAt(i);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int image(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @SuppressWarnings("unchecked")
    private ArrayList<DeviceInfo> saved() throws Exception {
        // Reads back the same file openList writes and the screen saves to.
        return (ArrayList<DeviceInfo>) FileManager.readObjectFromFile("device_list");
    }

    /** Long-presses row i and picks menu item which (0 rename, 1 lock, 2 delete). */
    private static AlertDialog menu(MainActivity main, int i, int which) {
        ListView list = (ListView) main.findViewById(R.id.device_list_view);
        // Calls the long-press listener directly rather than simulating a long touch.
        list.getOnItemLongClickListener().onItemLongClick(list, row(main, i), i, i);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        // The item opens a second dialog (rename box or confirmation), which is now the latest.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void listShowsSavedDevicesWithStateAndTemperatures() throws Exception {
        MainActivity main = openList(LIVING, BEDROOM, STUDY).get();
        View living = row(main, 0);
        assertEquals("Living room", text(living, R.id.device_name));
        assertEquals(LIVING, text(living, R.id.device_mac));
        assertEquals("22.5°C", text(living, R.id.room_temp));
        assertEquals("22.0°C", text(living, R.id.set_temp));
        // The colour power icon means on. Bedroom's grey one means off, as its powerOff extra in
        // tapOpensControlOrShowsError confirms.
        assertEquals(R.drawable.power_on_off, image(living, R.id.power_on));
        assertEquals(R.drawable.s_local, image(living, R.id.device_state));
        View bedroom = row(main, 1);
        assertEquals("19.0°C", text(bedroom, R.id.room_temp));
        assertEquals(R.drawable.power_on_off_gray, image(bedroom, R.id.power_on));
        View study = row(main, 2);
        // The study has not joined, so it shows offline with no temperature.
        assertEquals(R.drawable.s_off_line, image(study, R.id.device_state));
        assertEquals("--°C", text(study, R.id.room_temp));
    }

    @Test
    public void refreshTextIconAndSwipeReprobe() throws Exception {
        MainActivity main = openList(LIVING).get();
        // Renaming in the SDK first lets the new name prove that the row was read again.
        sdk("{\"command\":\"device_update\",\"mac\":\"" + LIVING + "\",\"name\":\"Den\"}");
        main.findViewById(R.id.txt_refresh).performClick();
        waitForRows(main);
        assertEquals("Den", text(row(main, 0), R.id.device_name));

        sdk("{\"command\":\"device_update\",\"mac\":\"" + LIVING + "\",\"name\":\"Hall\"}");
        main.findViewById(R.id.iv_refresh).performClick();
        // The icon path also toasts a hint.
        assertEquals(main.getString(R.string.refresh_hint), ShadowToast.getTextOfLatestToast());
        waitForRows(main);
        assertEquals("Hall", text(row(main, 0), R.id.device_name));

        sdk("{\"command\":\"device_update\",\"mac\":\"" + LIVING + "\",\"name\":\"Attic\"}");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipeRefreshLayout);
        // The swipe is simulated by turning the spinner on and calling the refresh callback
        // directly; the spinner must be off again afterwards.
        swipe.setRefreshing(true);
        main.onRefresh();
        waitForRows(main);
        assertEquals("Attic", text(row(main, 0), R.id.device_name));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void probeRowAddsPickedDevice() throws Exception {
        ActivityController<MainActivity> controller = openList();
        MainActivity main = controller.get();
        main.findViewById(R.id.ll_probe).performClick();
        // Peeked, not taken, so started() below still finds the intent. It is kept to hand the
        // result back later.
        Intent toProbe = shadowOf(main).peekNextStartedActivityForResult().intent;
        // The request code the list screen uses for the probe screen.
        assertEquals(123456, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        ProbeDeviceActivity probe = started(main, ProbeDeviceActivity.class).get();
        // The list is stopped while the probe screen is in front.
        controller.pause().stop();

        ListView found = (ListView) probe.findViewById(R.id.probe_list);
        // Only the two joined thermostats are found.
        assertEquals(2, found.getAdapter().getCount());
        found.performItemClick(found.getChildAt(1), 1, 1);
        assertTrue(probe.isFinishing());
        // The result code the probe screen returns after a pick.
        assertEquals(456789, shadowOf(probe).getResultCode());

        // Delivers the probe result to the stopped list, then brings the list back.
        shadowOf(main).receiveResult(toProbe, shadowOf(probe).getResultCode(), null);
        controller.restart().resume();
        waitForRows(main);
        assertEquals("Bedroom", text(row(main, 0), R.id.device_name));
        // The SDK now reports the picked thermostat as local.
        assertEquals("LOCAL", com.dorlalia.boiler.modbus.MyApplication.stateDevice(device(BEDROOM)));
        assertEquals(BEDROOM, saved().get(0).mac);
    }

    @Test
    public void probeReturnBeforeAnyHistoryThenThermostatsJoin() throws Exception {
        // A LAN whose thermostats have not joined the Wi-Fi yet: no probe has found anything.
        File lan = File.createTempFile("lan", ".json", new File("target"));
        String all = new String(Files.readAllBytes(Paths.get("stubs/lan.json")), "UTF-8");
        // Every device in the LAN description is marked unjoined.
        Files.write(lan.toPath(), all.replace("\"joined\": true", "\"joined\": false").getBytes("UTF-8"));
        // Points the SDK at the edited LAN. It is cleared in finally so later tests get the usual
        // one.
        System.setProperty(BLNetwork.LAN_FILE_PROPERTY, lan.getPath());
        try {
            ActivityController<MainActivity> controller = openList();
            MainActivity main = controller.get();
            main.findViewById(R.id.ll_probe).performClick();
            Intent toProbe = shadowOf(main).peekNextStartedActivityForResult().intent;
            ProbeDeviceActivity probe = started(main, ProbeDeviceActivity.class).get();
            controller.pause().stop();
            // Back without a pick, so the list gets no device.
            probe.onBackPressed();
            shadowOf(main).receiveResult(toProbe, shadowOf(probe).getResultCode(), null);
            controller.restart().resume();

            // Configuration with the accepted password joins the thermostats. After the refresh,
            // all three are in find_device_list.
            sdk("{\"command\":\"easyconfig\",\"ssid\":\"HomeWiFi\",\"password\":\"boiler2024\"}");
            main.findViewById(R.id.txt_refresh).performClick();
            assertEquals(3, ((ArrayList<?>) FileManager.readObjectFromFile("find_device_list")).size());
        } finally {
            System.clearProperty(BLNetwork.LAN_FILE_PROPERTY);
            lan.delete();
        }
    }

    @Test
    public void renameReachesDeviceAndSurvivesRestart() throws Exception {
        MainActivity main = openList(LIVING).get();
        AlertDialog rename = menu(main, 0, 0);
        ((EditText) rename.findViewById(R.id.name)).setText("Kitchen");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRows(main);
        assertEquals("Kitchen", text(row(main, 0), R.id.device_name));
        // The new name reached the SDK, not only the row.
        assertEquals("Kitchen", device(LIVING).name);

        // A new list screen built from the saved file still shows the new name.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForRows(again);
        assertEquals("Kitchen", text(row(again, 0), R.id.device_name));
    }

    @Test
    public void lockAndUnlockChangeDeviceAndIcon() throws Exception {
        MainActivity main = openList(LIVING).get();
        // Confirms the lock item. The same item chosen again unlocks.
        menu(main, 0, 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRows(main);
        assertEquals(1, device(LIVING).lock);
        // A locked device gets the second icon.
        assertEquals(R.drawable.device_icon2, image(row(main, 0), R.id.device_icon));

        menu(main, 0, 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRows(main);
        assertEquals(0, device(LIVING).lock);
        assertEquals(R.drawable.device_icon, image(row(main, 0), R.id.device_icon));
    }

    @Test
    public void deleteRemovesRowAndSavedEntry() throws Exception {
        ActivityController<MainActivity> controller = openList(LIVING, BEDROOM);
        MainActivity main = controller.get();
        menu(main, 0, 2).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRows(main);
        assertEquals(1, ((ListView) main.findViewById(R.id.device_list_view)).getCount());
        assertEquals(1, saved().size());
        assertEquals(BEDROOM, saved().get(0).mac);

        controller.pause().stop();
        // Built after the first screen has stopped, so it has only the saved file to go on.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForRows(again);
        assertEquals(1, ((ListView) again.findViewById(R.id.device_list_view)).getCount());
        assertEquals("Bedroom", text(row(again, 0), R.id.device_name));
    }

    @Test
    public void dragReordersListAndSavedOrder() throws Exception {
        ActivityController<MainActivity> controller = openList(LIVING, BEDROOM);
        MainActivity main = controller.get();
        TextView toggle = (TextView) main.findViewById(R.id.txt_drag_menu);
        // The toggle turns the static drag flag on and relabels itself.
        toggle.performClick();
        assertTrue(DragListView.FLAG);
        assertEquals(main.getString(R.string.main_change_move), toggle.getText().toString());

        ListView list = (ListView) main.findViewById(R.id.device_list_view);
        float from = (row(main, 0).getTop() + row(main, 0).getBottom()) / 2f;
        float to = (row(main, 1).getTop() + row(main, 1).getBottom()) / 2f;
        long t = SystemClock.uptimeMillis();
        // Press in the middle of row 0, move to the middle of row 1 and lift there: the two rows
        // swap.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, from, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, to, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, to, 0));
        idle();
        assertEquals("Bedroom", text(row(main, 0), R.id.device_name));
        assertEquals("Living room", text(row(main, 1), R.id.device_name));

        // The saved order is checked only after pause and stop.
        controller.pause().stop();
        assertEquals(BEDROOM, saved().get(0).mac);
        assertEquals(LIVING, saved().get(1).mac);
    }

    @Test
    public void tapOpensControlOrShowsError() throws Exception {
        MainActivity main = openList(LIVING, BEDROOM, STUDY).get();
        ListView list = (ListView) main.findViewById(R.id.device_list_view);
        final MainActivity m = main;
        Callable<Boolean> opened = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only peeks. getNextStartedActivity below takes the intent, so the next wait sees
                // the next start.
                return shadowOf(m).peekNextStartedActivity() != null;
            }
        };
        list.performItemClick(row(main, 0), 0, 0);
        waitUntil(opened);
        // The default is the opposite of the expected value, so a missing extra fails too.
        assertFalse(shadowOf(main).getNextStartedActivity().getBooleanExtra("powerOff", true));
        list.performItemClick(row(main, 1), 1, 1);
        waitUntil(opened);
        assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("powerOff", false));

        list.performItemClick(row(main, 2), 2, 2);
        waitForAlertDialog();
        // The offline study gets an error dialog instead of the panel.
        assertEquals(main.getString(R.string.probe_list_code_error_3),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void tapDuringPowerQueryOpensTappedDevice() throws Exception {
        MainActivity main = openList(LIVING, BEDROOM).get();
        // The refresh starts the power query of the Living room; the tap comes before it is done.
        main.findViewById(R.id.txt_refresh).performClick();
        ((ListView) main.findViewById(R.id.device_list_view)).performItemClick(null, 0, 0);
        waitForStart(main);
        ControlDeviceActivity control = started(main, ControlDeviceActivity.class).get();
        // The tapped MAC, not one from the running chain, is the selected device.
        assertEquals(LIVING, MyApplication.selectDeviceMac);
        assertEquals("Living room", ((TextView) control.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void refreshDuringPowerQueryStartsNoSecondChain() throws Exception {
        MainActivity main = openList(LIVING, BEDROOM).get();
        main.findViewById(R.id.txt_refresh).performClick();
        // A second refresh while the first chain is running.
        main.findViewById(R.id.txt_refresh).performClick();
        // Waits for the app's threads with no looper running, so their replies wait as pending
        // main-thread work.
        while (appThreadsBusy()) {
            Thread.sleep(5);
        }
        // Holding the SDK's lock keeps the next query's answer out while the replies are shown.
        synchronized (MyApplication.mBlNetwork) {
            idle();
            assertEquals("--°C", main.devicelistItems.get(1).get("room_temp"));
        }
        // Released, the chain goes on and both rows fill.
        waitForRows(main);
        assertEquals("22.5°C", text(row(main, 0), R.id.room_temp));
        assertEquals("19.0°C", text(row(main, 1), R.id.room_temp));
    }
}
