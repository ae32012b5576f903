package com.dorlalia.boiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import com.dorlalia.boiler.data.FileManager;
import com.dorlalia.boiler.modbus.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Jobs 1 (start) and 10 (back ends the app), and the CRC every frame rests on. */
public class StartTest extends BoilerTestBase {

    private LoadingActivity loading;

    private void waitForMain() throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(loading).peekNextStartedActivity() != null;
            }
        });
    }

    @Test
    public void grantedStartsSdkAddsSavedDevicesAndOpensList() throws Exception {
        MyApplication.mBlNetwork = null;
        DeviceInfo saved = new DeviceInfo();
        saved.mac = LIVING;
        saved.name = "Living room";
        ArrayList<DeviceInfo> list = new ArrayList<DeviceInfo>();
        list.add(saved);
        FileManager.writeObjectToFile("device_list", list);

        loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(loading).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(loading).getNextStartedActivity(); // the permission request
        assertNull(MyApplication.mBlNetwork);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        loading.onRequestPermissionsResult(9527, new String[] { Manifest.permission.READ_PHONE_STATE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertNotNull(MyApplication.mBlNetwork);
        assertEquals("LOCAL", MyApplication.stateDevice(saved));
        waitForMain();
        assertEquals(MainActivity.class.getName(),
                shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedShowsToastAndOpensNothing() {
        MyApplication.mBlNetwork = null;
        loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        loading.onRequestPermissionsResult(9527, new String[] { Manifest.permission.READ_PHONE_STATE },
                new int[] { PackageManager.PERMISSION_DENIED });
        shadowOf(loading).getNextStartedActivity(); // the permission request
        assertEquals("User unauthorizes", ShadowToast.getTextOfLatestToast());
        assertNull(MyApplication.mBlNetwork);
        assertNull(shadowOf(loading).getNextStartedActivity());
    }

    @Test
    public void backOnListEndsTheApp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        waitForMain();
        Intent toMain = shadowOf(loading).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();

        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        assertEquals(222, shadowOf(main).getResultCode());
        shadowOf(loading).receiveResult(toMain, shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
        assertTrue(loading.isFinishing());
    }

    @Test
    public void crcIsModbusLowByteFirst() {
        byte[] frame = { 0x01, 0x03, 0x00, 0x00, 0x00, 0x17 };
        int crc = MyApplication.Modbus_CRC16(frame, frame.length);
        assertEquals(0x05, crc & 0xFF);
        assertEquals(0xC4, crc >> 8);
    }
}
