/*
 * Base for the Robolectric tests: it talks to the SDK the app uses, builds Modbus RTU frames to
 * read and write thermostat registers directly, and opens screens the way a user would. Screens
 * are built in order: openList, then openControl on top of it, then started for whatever a screen
 * launched. waitUntil ties these together by running the main looper until a condition holds and
 * the app's worker threads have gone quiet.
 */
package com.dorlalia.boiler;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import cn.com.broadlink.blnetwork.BLNetwork;

import com.dorlalia.boiler.data.FileManager;
import com.dorlalia.boiler.modbus.MyApplication;
import com.dorlalia.boiler.view.DragListView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

/** What the tests share: the simulated LAN, waiting for worker threads, the list screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class BoilerTestBase {
    /**
     * LIVING and BEDROOM have joined the Wi-Fi; STUDY has not, so tests expect it offline.
     */
    static final String LIVING = "b4:43:0d:3a:10:01";
    static final String BEDROOM = "b4:43:0d:3a:10:02";
    static final String STUDY = "b4:43:0d:3a:10:03";

    Application app;

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        // The drag flag is static, so a test that turns dragging on would otherwise leave it on
        // for the next test.
        DragListView.FLAG = false;
    }

    /** Sends one SDK command, as the app does, and returns the reply. */
    static JsonObject sdk(String json) {
        return new JsonParser().parse(MyApplication.mBlNetwork.requestDispatch(json)).getAsJsonObject();
    }

    /** Sends a Modbus frame, its CRC appended here, to the thermostat; returns the reply's data. */
    static JsonElement modbus(String mac, int... bytes) {
        // Two spare bytes at the end take the CRC.
        byte[] frame = new byte[bytes.length + 2];
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
        }
        // The CRC covers only the caller's bytes and is stored low byte first, as Modbus RTU sends
        // it.
        int crc = MyApplication.Modbus_CRC16(frame, bytes.length);
        frame[bytes.length] = (byte) crc;
        frame[bytes.length + 1] = (byte) (crc >> 8);
        StringBuilder hex = new StringBuilder();
        for (byte b : frame) {
            // Each byte becomes two lowercase hex digits; the mask keeps negative bytes from
            // printing with a sign extension.
            hex.append(String.format("%02x", b & 0xFF));
        }
        return sdk("{\"command\":\"passthrough\",\"mac\":\"" + mac + "\",\"format\":\"string\",\"data\":\""
                + hex + "\"}").get("data");
    }

    /** Reads the thermostat's register r straight from the stand-in (function 0x03). */
    static int register(String mac, int r) {
        // Reads one register starting at r. The address's high byte is always 0, so r must be
        // under 256. The reply skips address, function and byte count (six hex digits) and takes
        // the next four, the 16-bit value.
        return Integer.parseInt(modbus(mac, 0x01, 0x03, 0x00, r, 0x00, 0x01).getAsString().substring(6, 10), 16);
    }

    /** Writes one register of the thermostat behind the app's back (function 0x06). */
    static void writeRegister(String mac, int r, int value) {
        // The value is split high byte first; the reply is not checked.
        modbus(mac, 0x01, 0x06, 0x00, r, value >> 8 & 0xFF, value & 0xFF);
    }

    static JsonArray probe() {
        return sdk("{\"command\":\"probe_list\"}").getAsJsonArray("list");
    }

    /** The device as probe_list gives it, or only its MAC when it has not joined. */
    static DeviceInfo device(String mac) {
        // Sends probe_list again on each pass. A device missing from the list gets its MAC as its
        // name too.
        for (int i = 0; i < probe().size(); i++) {
            JsonObject d = probe().get(i).getAsJsonObject();
            if (d.get("mac").getAsString().equals(mac)) {
                return new com.google.gson.Gson().fromJson(d, DeviceInfo.class);
            }
        }
        DeviceInfo absent = new DeviceInfo();
        absent.mac = mac;
        absent.name = mac;
        return absent;
    }

    /**
     * Runs the main looper until the condition holds twice in a row with none of the app's worker
     * threads running, so that no late reply changes the screen after it.
     */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Fails the test after 20 seconds of real time.
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 2) {
            shadowOf(Looper.getMainLooper()).idle();
            // The count starts over whenever the condition fails or an app thread is running. The
            // busy check runs only once the condition holds.
            quiet = condition.call() && !appThreadsBusy() ? quiet + 1 : 0;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Gives worker threads time to run between passes.
            Thread.sleep(20);
        }
    }

    /** Whether a thread other than this one runs the app's code (the endless baseline probe aside). */
    static boolean appThreadsBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // The current thread runs the test itself, and the configuration screen's probe thread
            // never ends, so neither counts.
            if (thread.getKey() == Thread.currentThread() || thread.getKey() instanceof ConfigDeviceActivity.MyThread) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                // Any frame from the app's package means the thread is still in app code.
                if (frame.getClassName().startsWith("com.dorlalia.boiler.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens the list screen as LoadingActivity leaves the app: the SDK started, the saved devices
     * (these MACs) in device_list and added to the SDK.
     */
    ActivityController<MainActivity> openList(String... macs) throws Exception {
        // Starts the SDK and registers each saved device with it before the list screen exists.
        MyApplication.mBlNetwork = BLNetwork.getInstanceBLNetwork(app);
        MyApplication.NetworkInit(app);
        ArrayList<DeviceInfo> saved = new ArrayList<DeviceInfo>();
        for (String mac : macs) {
            saved.add(device(mac));
            MyApplication.addDevice(saved.get(saved.size() - 1));
        }
        // Written before setup so the screen finds the saved devices when it starts.
        FileManager.writeObjectToFile("device_list", saved);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitForRows(main.get());
        return main;
    }

    /** Waits until the power-query chain has filled every reachable row. */
    static void waitForRows(final MainActivity main) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < main.devicelistItems.size(); i++) {
                    Object state = main.devicelistItems.get(i).get("device_state");
                    // A reachable row still showing --°C has had no reply yet. Offline rows are
                    // skipped, so an unjoined device never blocks the wait.
                    if (state.equals(R.drawable.s_local) && "--°C".equals(main.devicelistItems.get(i).get("room_temp"))) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** Waits until an alert dialog shows. */
    static void waitForAlertDialog() throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // A dialog that was shown and then dismissed does not count.
                return dialog != null && dialog.isShowing();
            }
        });
    }

    /** Waits until the activity has started another. */
    static void waitForStart(final Activity from) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only peeks, leaving the intent for started() to take.
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the list with these devices, taps the first, opens the control panel it starts and
     * waits for the panel's first refresh.
     */
    ActivityController<ControlDeviceActivity> openControl(String... macs) throws Exception {
        MainActivity main = openList(macs).get();
        ListView list = (ListView) main.findViewById(R.id.device_list_view);
        // Taps the first row, so the panel opens on the first MAC given.
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitForStart(main);
        final ActivityController<ControlDeviceActivity> control = started(main, ControlDeviceActivity.class);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The panel hides its spinner once its first refresh is done.
                return control.get().findViewById(R.id.progressBar1).getVisibility() == View.GONE;
            }
        });
        return control;
    }

    /** Opens the activity of type that from has just started. */
    static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        // Takes the intent off the queue, so a later call sees the next activity started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("nothing started", intent != null);
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup();
    }
}
