/*
 * Splash screen that obtains runtime permissions, then loads saved devices and waits for them to
 * report a state before opening MainActivity. On Android 9 (API level P) both location permissions
 * must be granted before phone-state is requested; on other levels only phone-state is requested,
 * and init runs once the needed grants exist. init stores the shared BLNetwork in MyApplication,
 * registers each device read from the device_list file, and schedules StateCheck_TimerTask on a
 * Timer. The task posts a message to myHandler, which cancels the timer and starts MainActivity
 * for a result. A 222 result for request 111 finishes this activity and kills the process.
 */
package com.dorlalia.boiler;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import cn.com.broadlink.blnetwork.BLNetwork;

import com.dorlalia.boiler.data.FileManager;
import com.dorlalia.boiler.modbus.MyApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LoadingActivity extends Activity {
    StateCheck_TimerTask statecheck_timertask;
    Timer main_timer=null;
    Handler myHandler;
    int state_no;
    ArrayList<DeviceInfo> deviceArrayList;
    int phoneStatePermission;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        deviceArrayList = new ArrayList<DeviceInfo>();
        // Kept in a field because the location-permission callback reuses this value instead of
        // checking again.
        phoneStatePermission = ContextCompat.checkSelfPermission(LoadingActivity.this, "android.permission.READ_PHONE_STATE");
        int locationPermission = ContextCompat.checkSelfPermission(LoadingActivity.this, "android.permission.ACCESS_FINE_LOCATION");
        int locationPermission2 = ContextCompat.checkSelfPermission(LoadingActivity.this, "android.permission.ACCESS_COARSE_LOCATION");

        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.P){
            if (locationPermission==PackageManager.PERMISSION_GRANTED&&locationPermission2==PackageManager.PERMISSION_GRANTED){
                if (phoneStatePermission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(LoadingActivity.this, new String[]{"android.permission.READ_PHONE_STATE"}, 9527);
                } else {
                    init();
                }
            } else {
                ActivityCompat.requestPermissions(LoadingActivity.this, new String[]{"android.permission.ACCESS_FINE_LOCATION","android.permission.ACCESS_COARSE_LOCATION" }, 9528);
            }
        } else {
            if (phoneStatePermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(LoadingActivity.this, new String[]{"android.permission.READ_PHONE_STATE"}, 9527);
            } else {
                init();
            }
        }
    }

    private void init(){
        // Stored in MyApplication before NetworkInit, and ConfigDeviceActivity later reads it from
        // there.
        MyApplication.mBlNetwork = BLNetwork.getInstanceBLNetwork(LoadingActivity.this);
        MyApplication.NetworkInit(LoadingActivity.this);

        try {
            // If reading throws IOException, deviceArrayList keeps the empty list made in
            // onCreate; a null result is replaced below, so the loops always see a non-null list.
            deviceArrayList = (ArrayList<DeviceInfo>) FileManager.readObjectFromFile("device_list");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(deviceArrayList==null) {
            deviceArrayList = new ArrayList<DeviceInfo>();
        }
        for(int i=0;i<deviceArrayList.size();i++){
            MyApplication.addDevice(deviceArrayList.get(i));
        }
        myHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // Runs on the main thread because the handler is created here in init. Cancelling
                // the timer first stops later ticks from opening MainActivity again.
                if(msg.getData().getInt("states_checked")==123)
                {

                    main_timer.cancel();
                    Intent intent=new Intent();
                    intent.setClass(LoadingActivity.this,MainActivity.class);
                    startActivityForResult(intent, 111);
                }
            }
        };

        statecheck_timertask = new StateCheck_TimerTask();
        if (main_timer==null) {
            main_timer = new Timer();
        }//定时器，间隔1000ms循环一次

        state_no=0;
        // First check after 3.2 s, then one every second; state_no counts the ticks.
        main_timer.schedule(statecheck_timertask, 3200, 1000);//延时3.2秒，间隔1秒
    }

    /**
     * Runs on the Timer's own thread and hands its result to the main thread through myHandler.
     */
    private class StateCheck_TimerTask extends TimerTask {
        @Override
        public void run() {
            int i;
            System.out.println("test查询设备状态...");
            state_no++;
            if(deviceArrayList.size() > 0) {
                for (i = 0; i < deviceArrayList.size(); i++) {
                    String state = MyApplication.stateDevice(deviceArrayList.get(i));//查询设备状态
                    System.out.println(state);
                    //设备尚未初始化则停止查询
                    if (state.equals("NOT_INIT")) break;

                }
                // Moves on when every device reported some other state, or from the sixth tick on.
                // For example, with one device stuck at NOT_INIT, the ticks at 3.2 s through 7.2 s
                // wait, and the tick at 8.2 s (state_no 6) opens MainActivity anyway.
                if (i == deviceArrayList.size() || state_no > 5) {
                    Message msg = myHandler.obtainMessage();
                    Bundle data = new Bundle();
                    data.putInt("states_checked", 123);
                    msg.setData(data);
                    msg.sendToTarget();
                }
            } else {
                // With no saved devices, the first tick at 3.2 s moves on at once.
                Message msg = myHandler.obtainMessage();
                Bundle data = new Bundle();
                data.putInt("states_checked", 123);
                msg.setData(data);
                msg.sendToTarget();
            }
        }

    }

    @Override
    protected void onDestroy() {
        // A splash left before its timer fired polls no more and opens nothing.
        if (main_timer != null) {
            main_timer.cancel();
            myHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //requestCode和resultCode分别是startActivityForResult的时候使用的数字以及返回时带回来的数字。用这两个数字我们可以知道返回的数据来自于哪里。
        if (requestCode==111&&resultCode == 222) {
            // The 222 result from MainActivity ends both the splash and the whole process.
            System.out.println("loading result");
            LoadingActivity.this.finish();
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 9527: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    init();
                } else {
                    // Without the grant init never runs, so the splash stays on screen with no
                    // timer.
                    Toast.makeText(LoadingActivity.this, "User unauthorizes", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 9528: {
                // The grant is judged by grantResults[0], the fine-location entry.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the phone-state value read in onCreate; if it was missing then, it is
                    // requested now, and init waits for that callback.
                    if (phoneStatePermission != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(LoadingActivity.this, new String[]{"android.permission.READ_PHONE_STATE"}, 9527);
                    } else {
                        init();
                    }
                } else {
                    Toast.makeText(LoadingActivity.this, "User unauthorizes,Unable to get wifi ssid", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }
}
