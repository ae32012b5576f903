/*
 * Tests the Wi-Fi configuration screen. open() puts the phone on a Wi-Fi named HomeWiFi, opens an
 * empty list screen, follows its config row and waits for the screen's list of devices already on
 * the LAN to fill. start() types a password and starts configuration. waitForToast then advances
 * the main looper's clock until the outcome toast shows, and joined() checks the SDK's probe list
 * to see whether the study thermostat came onto the LAN.
 */
package com.dorlalia.boiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Job 11: Wi-Fi configuration, opened from the list screen's config row. */
public class ConfigDeviceTest extends BoilerTestBase {

    /**
     * Kept for close(), which tears the screen down after each test.
     */
    private ActivityController<ConfigDeviceActivity> config;

    /** The phone is on the LAN's Wi-Fi; the list screen's config row opens the screen. */
    private ConfigDeviceActivity open() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeWiFi");
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0101A8C0;
        shadowOf(wifi).setDhcpInfo(dhcp);
        MainActivity main = openList().get();
        main.findViewById(R.id.ll_config).performClick();
        config = started(main, ConfigDeviceActivity.class);
        final ConfigDeviceActivity activity = config.get();
        // The user types while the screen records the devices already there.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !activity.allProbeListQIAN.isEmpty();
            }
        });
        return activity;
    }

    @After
    public void close() {
        // Null when open() failed before the screen was built. showPasswordAndHelpTexts calls this
        // by hand and then reopens, so by the @After call the field holds the second screen.
        if (config != null) {
            config.pause().stop().destroy();
        }
    }

    private static void start(ConfigDeviceActivity activity, String password) {
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.btn_start).performClick();
        idle();
        // Start must bring up the progress dialog whose cancel button cancelLinkStopsConfiguration
        // uses.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private static void waitForToast(final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Moves the looper's clock one second per pass, so delayed work such as the end of
                // the probe window runs without waiting that long in real time.
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private static boolean joined(String mac) {
        // A plain text search of the probe list's JSON for the MAC.
        return probe().toString().contains(mac);
    }

    @Test
    public void rightPasswordJoinsWaitingThermostat() throws Exception {
        ConfigDeviceActivity activity = open();
        assertEquals("HomeWiFi", ((EditText) activity.findViewById(R.id.ssid)).getText().toString());
        // The password the LAN accepts, the same one DeviceListTest sends with easyconfig.
        start(activity, "boiler2024");
        waitForToast(activity.getString(R.string.toast_probe_to_show_new_device));
        assertTrue(joined(STUDY));
        // Once configuration ends, the button's label is back to start.
        assertEquals(activity.getString(R.string.start), ((Button) activity.findViewById(R.id.btn_start)).getText().toString());
    }

    @Test
    public void wrongPasswordFailsAfterProbeWindow() throws Exception {
        ConfigDeviceActivity activity = open();
        start(activity, "wrong");
        waitForToast(activity.getString(R.string.config_device_add_fail));
        assertTrue(!joined(STUDY));
    }

    @Test
    public void cancelLinkStopsConfiguration() throws Exception {
        ConfigDeviceActivity activity = open();
        start(activity, "boiler2024");
        // Gives configuration time to get under way before it is cancelled.
        Thread.sleep(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.cancle).performClick();
        waitForToast(activity.getString(R.string.unconfigure));
        assertTrue(!dialog.isShowing());
        assertEquals(activity.getString(R.string.start), ((Button) activity.findViewById(R.id.btn_start)).getText().toString());
        assertTrue(!joined(STUDY));
    }

    @Test
    public void showPasswordAndHelpTexts() throws Exception {
        ConfigDeviceActivity activity = open();
        EditText password = (EditText) activity.findViewById(R.id.password);
        ((CheckBox) activity.findViewById(R.id.pass_show)).setChecked(true);
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        ((CheckBox) activity.findViewById(R.id.pass_show)).setChecked(false);
        // Unchecking restores the masked text type.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());

        activity.findViewById(R.id.tv_help).performClick();
        assertEquals(activity.getString(R.string.config_device_check),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The second help link is hidden under the default locale.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_help2).getVisibility());
        close();

        // Qualifiers affect only screens built after this, hence the second open().
        RuntimeEnvironment.setQualifiers("de-rDE");
        ConfigDeviceActivity german = open();
        assertEquals(View.VISIBLE, german.findViewById(R.id.tv_help2).getVisibility());
        german.findViewById(R.id.tv_help2).performClick();
        assertEquals(german.getString(R.string.config_device_check3),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
