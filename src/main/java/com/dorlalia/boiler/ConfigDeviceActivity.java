/*
 * Runs Wi-Fi provisioning of a device through the BLNetwork requestDispatch JSON interface, then
 * decides whether a new device appeared by comparing two probe lists. On start, a worker thread
 * probes the network again and again into allProbeListQIAN as a baseline, until the start button
 * clears cycleQIAN. Pressing start sends message 257 to the UI handler, which shows a loading
 * dialog with a cancel link, and runs easyConfig on a new thread. If the SDK returns a non-zero
 * code, that thread keeps probing into allProbeList until a check posted 15 seconds later stops it
 * and compares device keys against the baseline. Message 258, sent on success, by that check and
 * by every cancel call, hides the dialog and resets the button.
 */
package com.dorlalia.boiler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.blnetwork.BLNetwork;

import com.dorlalia.boiler.modbus.MyApplication;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class ConfigDeviceActivity extends Activity{
    private BLNetwork mBlNetwork;
    private EditText mEtWifiPasswordEditText;
    private EditText mEtWifiSSIDEditText;
    private Button mBtnEasyConfig;
    private ImageButton mReturnButton;
    private CheckBox mShowPassword;
    private TextView tv_help;
    private TextView tv_help2;
    /**
     * JSON key names used when building each requestDispatch request and when reading each reply.
     */
    private String api_id = "api_id";
    private String command = "command";
    private String CODE = "code";
    private String MSG = "msg";
    private String gateway;
    private Context context = this;
    private Dialog progressbarDialog;
    /**
     * Loop flags for the baseline thread and for the probe loop in easyConfig; the looping threads
     * check them only between probes, so clearing one ends its loop after the current probe
     * returns.
     */
    boolean cycleQIAN = true;
    boolean cycle = true;
    boolean isShowGDPR = false;

    MyThread mMyThread;
    Handler handler2;
    Handler myHandler;
    /**
     * allProbeListQIAN holds devices seen before configuration started; allProbeList collects
     * devices seen after a non-zero easyconfig reply, and the delayed check compares keys between
     * the two.
     */
    ArrayList<DeviceInfo> allProbeListQIAN = new ArrayList<DeviceInfo>();
    ArrayList<DeviceInfo> allProbeList = new ArrayList<DeviceInfo>();
    /**
     * Set by the dialog's cancel link and cleared by each start click; easyConfig reads it once
     * the SDK call returns.
     */
    boolean isByUesrCancle = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the system recreates this activity from saved state, the whole process is killed
        // instead of the screen being restored.
        if (savedInstanceState!=null){
            Process.killProcess(Process.myPid());
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.config_device_layout2);
        // Must run before findView, which reads isShowGDPR to show or hide tv_help2.
        isEUcountry();
        mBlNetwork = MyApplication.mBlNetwork;
        findView();
        setListener();
        handler2 = new Handler();
        // Created on the UI thread, so messages sent from worker threads, such as easyConfig,
        // change the dialog and button here.
        myHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 257: //开始配置之后
                        Toast.makeText(context, getString(R.string.config_device_add_waiting), Toast.LENGTH_SHORT).show();
                        // creatDialog must build progressbarDialog before the listener is
                        // attached. After a successful config, 258 dismisses the dialog and the
                        // listener sends cancel_easyconfig. That call posts another 258, which
                        // finds the dialog hidden and only resets the button.
                        creatDialog(getString(R.string.loading_dialog_with_cancle));
                        progressbarDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) { //dialog消失之后开始取消配网
                                Cancel_easyConfig();    //SDK提供的取消配网接口
                            }
                        });
                        progressbarDialog.show();
                        mBtnEasyConfig.setBackgroundResource(R.drawable.start_config);
                        mBtnEasyConfig.setText(getString(R.string.start_cancel));
                        break;
                    case 258: //配网结束dialog消失
                        if (progressbarDialog.isShowing()){
                            progressbarDialog.dismiss();
                        }
                        mBtnEasyConfig.setBackgroundResource(R.drawable.start_config);
                        mBtnEasyConfig.setText(getString(R.string.start));
                        break;
                }
            }
        };
    }

    /**
     * Copies the EU string array into a list and sets isShowGDPR when the current locale's country
     * code is one of its entries.
     */
    private void isEUcountry(){
        String[] EUlist = getResources().getStringArray(R.array.EU);
        ArrayList<String> list = new ArrayList<>();
        for (String tep:EUlist){
            list.add(tep);
        }
        if (list.contains(getResources().getConfiguration().locale.getCountry())){
            isShowGDPR = true;
        } else isShowGDPR = false;
    }

    /**
     * Baseline prober: calls probeListQIAN back to back, with no pause, until the start button or
     * onDestroy clears cycleQIAN.
     */
    class MyThread  extends Thread {
        @Override
        public void run() {
            while (cycleQIAN) {
                probeListQIAN();
            }
        }
    }
    @Override
    protected void onStart() {
        // The thread is created once per activity instance. Because mMyThread stays set, later
        // onStart calls do not start a new one, even after its loop has ended.
        if (mMyThread == null) {
            mMyThread = new MyThread();
            mMyThread.start();// 线程启动
        }
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the SSID field and gateway are read again each time the user
        // comes back to this screen. This overwrites any SSID typed before leaving.
        initView();
    }

    @Override
    protected void onDestroy() {
        // The probe threads leave their loops only after their current probe returns; the
        // delayed check is dropped with them.
        cycleQIAN = false;
        cycle = false;
        handler2.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) //判断是否点了物理键“返回键”
            if (progressbarDialog != null && progressbarDialog.isShowing()){ //如果正在配网
            if (Cancel_easyConfig()!=0) return true; //监听“返回键”，调用SDK提供的取消配网接口，取消失败则拦截
            }
        return super.onKeyDown(keyCode, event);
    }

    public void findView() {
        mReturnButton = (ImageButton) findViewById(R.id.btn_return);
        mEtWifiSSIDEditText = (EditText) findViewById(R.id.ssid);
        mEtWifiPasswordEditText = (EditText) findViewById(R.id.password);
        mShowPassword = (CheckBox) findViewById(R.id.pass_show);
        mBtnEasyConfig = (Button) findViewById(R.id.btn_start);
        tv_help = (TextView) findViewById(R.id.tv_help);
        tv_help2 = (TextView) findViewById(R.id.tv_help2);
        // tv_help2 opens the GDPR dialog and is shown only for locales found by isEUcountry.
        if (isShowGDPR){
            tv_help2.setVisibility(View.VISIBLE);
        } else tv_help2.setVisibility(View.GONE);
    }

    public void initView() {
        NetworkUtil mNetwork = new NetworkUtil(this);
        String mSSID =  mNetwork.getWIFISSID(this);
        mNetwork.startScan();
        //添加SSID
        mEtWifiSSIDEditText.setText(mSSID);
        //下划线
        tv_help.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        //网关地址
        gateway = mNetwork.getGateWay();
    }

    /**
     * Blocking call made from the worker thread that the start button starts. It sends an
     * easyconfig request (api_id 10000, timeout 60, gateway as dst) and waits for the reply's
     * code. The start button passes 1 for broadlinkV.
     */
    public void easyConfig(String mSSID, String mPass, String gateway, int broadlinkV) {
        JsonObject mJsonObject = new JsonObject();
        mJsonObject.addProperty(api_id, 10000);
        mJsonObject.addProperty(command, "easyconfig");
        mJsonObject.addProperty("ssid", mSSID);
        mJsonObject.addProperty("password", mPass);
        mJsonObject.addProperty("broadlinkv2", broadlinkV);
        mJsonObject.addProperty("timeout", 60);
        mJsonObject.addProperty("dst", gateway);
        String request = mJsonObject.toString();
        String response = mBlNetwork.requestDispatch(request);
        JsonParser parser=new JsonParser();
        JsonObject responseJson = parser.parse(response).getAsJsonObject();
        int code = responseJson.get(CODE).getAsInt();
        String msg = responseJson.get(MSG).getAsString();
        // A cancel from the dialog's cancel link sets isByUesrCancle, so the returning call only
        // shows the unconfigure toast and skips the key check and the probing. The toast goes
        // through runOnUiThread because this code runs on the worker thread.
        if (isByUesrCancle){
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.unconfigure, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            if (code == 0) {
                myHandler.sendEmptyMessage(258);
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.toast_probe_to_show_new_device, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // handler2 was created on the UI thread, so this check runs there 15 s from now,
                // while this worker thread keeps probing below.
                handler2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing cycle ends the worker's probe loop after its current probe; 258
                        // hides the dialog.
                        cycle = false;
                        myHandler.sendEmptyMessage(258);
                        // A device counts as new when its key is absent from the baseline. Keys
                        // are compared here, while the probe merges match by MAC.
                        // The worker may still be merging a probe into allProbeList.
                        synchronized (allProbeList) {
                            // If no probe added anything to allProbeList in those 15 s, the
                            // configuration is reported as failed.
                            if (allProbeList.isEmpty()) {
                                Log.e("doing", "1");
                                Toast.makeText(context,getString(R.string.config_device_add_fail),Toast.LENGTH_SHORT).show();
                            } else {
                                boolean deviceNew = false;
                                for (int i = 0; i< allProbeList.size(); i++){
                                    DeviceInfo deviceInfo = allProbeList.get(i);
                                    boolean temp = true;
                                    for (int j =0; j< allProbeListQIAN.size(); j++){
                                        if (deviceInfo.getKey().equals(allProbeListQIAN.get(j).getKey())){
                                            temp = false;
                                        }
                                    }
                                    // At the first entry with an unseen key, the baseline is
                                    // replaced by the current list and allProbeList is cleared,
                                    // which also ends the outer loop because its size drops to 0.
                                    // For example, with three entries and a new key at index 1,
                                    // index 2 is never checked and one success toast is shown.
                                    if (temp){
                                        deviceNew = temp;
                                        Log.e("doing666", "2");
                                        Toast.makeText(context,R.string.toast_probe_to_show_new_device,Toast.LENGTH_SHORT).show();
                                        allProbeListQIAN.clear();
                                        allProbeListQIAN.addAll(allProbeList);
                                        allProbeList.clear();
                                    }
                                }
                                // Reached when every collected key was already in the baseline.
                                if (!deviceNew){
                                    Log.e("doing666", "3");
                                    Toast.makeText(context,getString(R.string.config_device_add_fail),Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }, 15*1000);
                // Set only after the check is posted; it stays true until that check runs or
                // onDestroy clears it.
                cycle = true;
                // Probes back to back for about 15 s, adding every device seen into allProbeList.
                while (cycle) {
                    probeList();
                }
            }
        }
    }
     /**
      * Sends cancel_easyconfig (api_id 10001) and returns its code; the back key and the return
      * button treat a non-zero code as a failed cancel. It posts 258 whatever the code, so the
      * dialog is hidden and the button reset even when the cancel fails.
      */
     public Integer Cancel_easyConfig() {
        JsonObject mJsonObject = new JsonObject();
        mJsonObject.addProperty(api_id, 10001);
        mJsonObject.addProperty(command, "cancel_easyconfig");
        String request = mJsonObject.toString();
        String response = mBlNetwork.requestDispatch(request);
        myHandler.sendEmptyMessage(258);
        JsonParser parser=new JsonParser();
        JsonObject responseJson = parser.parse(response).getAsJsonObject();
        int code =  responseJson.get(CODE).getAsInt();
        responseJson.get(MSG).getAsString();
        return code;
    }

    public void setListener() {
        mReturnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (progressbarDialog!=null && progressbarDialog.isShowing()) if (Cancel_easyConfig()!=0)return; //取消配网失败则不退出
                finish();
            }
        });
        mShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Moving the selection to the end keeps the cursor after the text once the
                    // input type changes.
                    mEtWifiPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mEtWifiPasswordEditText.setSelection(mEtWifiPasswordEditText.getText().length());

                } else {
                    mEtWifiPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mEtWifiPasswordEditText.setSelection(mEtWifiPasswordEditText.getText().length());
                }
            }
        });

        mBtnEasyConfig.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Each click resets the user-cancel flag and stops the baseline thread, which
                // freezes allProbeListQIAN as the set the later key check uses. Both happen even
                // when the click is then ignored because a configuration is already running.
                isByUesrCancle = false;
                cycleQIAN = false;
                Log.e("tojson", "tojson"+allProbeListQIAN.size());
                if (progressbarDialog!= null && progressbarDialog.isShowing()) return; //如果正在配网
                // The SDK call blocks, so it runs on its own thread, and the SSID and password are
                // read from the fields inside that thread.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        String WifiSSID = mEtWifiSSIDEditText.getText().toString();
                        String wifi_password = mEtWifiPasswordEditText.getText().toString();
                        easyConfig(WifiSSID, wifi_password, gateway, 1);
                    }
                }).start();
                // Sent right after the thread starts, so the dialog appears while easyConfig is
                // still waiting for the SDK.
                myHandler.sendEmptyMessage(257);
            }
        });

        tv_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context)
                        .setTitle(getString(R.string.config_device_check))
                        .setMessage(getString(R.string.config_device_help_info))
                        .setPositiveButton(getString(R.string.yes), null)
                        .create()
                        .show();
            }
        });

        tv_help2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ConfigDeviceActivity.this)
                        .setTitle(getString(R.string.config_device_check3))
                        .setMessage(getString(R.string.config_device_gdpr_info))
                        .setPositiveButton(getString(R.string.yes), null)
                        .create()
                        .show();
            }
        });
    }

    /**
     * Probe used during configuration. It sends probe_list (api_id 11), turns the reply's list
     * array into DeviceInfo objects and merges them into allProbeList by MAC.
     */
    public void probeList() {
        Log.e("doing","doing2");
        JsonObject mJsonObject = new JsonObject();
        mJsonObject.addProperty(api_id, 11);
        mJsonObject.addProperty(command, "probe_list");
        String request = mJsonObject.toString();
        String response = mBlNetwork.requestDispatch(request);
        JsonParser parser = new JsonParser();
        JsonObject mJsonResult = parser.parse(response).getAsJsonObject();
        int code = mJsonResult.get(CODE).getAsInt();
        String msg = mJsonResult.get(MSG).getAsString();
        JsonArray mJsonArray = mJsonResult.get("list").getAsJsonArray();
        Gson gson = new Gson();
        ArrayList<DeviceInfo> list2 = gson.fromJson(mJsonArray,new TypeToken<ArrayList<DeviceInfo>>() {}.getType());
        // On an empty list the probe result is copied in first, so in the loop below each entry
        // matches itself and nothing is added twice.
        // The UI thread's delayed check reads and clears the same list.
        synchronized (allProbeList) {
            if (allProbeList.size() == 0) allProbeList.addAll(list2);
            for (int i = 0; i < list2.size(); i++) {
                DeviceInfo temp = list2.get(i);
                boolean isNew = true;
                for (int j = 0; j < allProbeList.size(); j++) {
                    // A listed MAC gets its key, name, password, lock, id and subdevice replaced
                    // by the newest probe. For example, with allProbeList [A] and a probe [A2, C]
                    // where A2 has A's MAC, A takes A2's fields and C is appended, giving two
                    // entries.
                    if (temp.getMac().equals(allProbeList.get(j).getMac())) {
                        allProbeList.get(j).setKey(temp.getKey());
                        allProbeList.get(j).setName(temp.getName());
                        allProbeList.get(j).setPassword(temp.getPassword());
                        allProbeList.get(j).setLock(temp.getLock());
                        allProbeList.get(j).setId(temp.getId());
                        allProbeList.get(j).setSubdevice(temp.getSubdevice());
                        isNew = false;
                    }
                }
                if (isNew) allProbeList.add(temp);
            }
        }
    }
    
    /**
     * Baseline probe run by MyThread. It sends the same probe_list request as probeList, but
     * existing entries are not updated; only devices with an unseen MAC are appended.
     */
    public void probeListQIAN(){
        Log.e("doing","doing");
        JsonObject mJsonObject = new JsonObject();
        mJsonObject.addProperty(api_id, 11);
        mJsonObject.addProperty(command, "probe_list");
        String request = mJsonObject.toString();
        String response = mBlNetwork.requestDispatch(request);
        JsonParser parser = new JsonParser();
        JsonObject mJsonResult = parser.parse(response)
                .getAsJsonObject();
        int code = mJsonResult.get(CODE).getAsInt();
        String msg = mJsonResult.get(MSG).getAsString();
        JsonArray mJsonArray = mJsonResult.get("list").getAsJsonArray();
        Gson gson = new Gson();
        ArrayList<DeviceInfo> list2 = gson.fromJson(mJsonArray,new TypeToken<ArrayList<DeviceInfo>>() {}.getType());
        
        // The first non-empty probe fills the empty baseline directly. An empty probe leaves it
        // empty, so the next probe is again treated as the first.
        if (allProbeListQIAN.size()==0) allProbeListQIAN.addAll(list2);
        else {
            for (int i = 0; i< list2.size(); i++){
                DeviceInfo temp = list2.get(i);
                boolean isNew = true;
                for (int j =0; j< allProbeListQIAN.size(); j++){
                    if (temp.getMac().equals(allProbeListQIAN.get(j).getMac())){
                        isNew = false;
                    }
                }
                if (isNew){
                    allProbeListQIAN.add(temp);
                }
            }
        }
    }

    /**
     * Builds a new dialog on each call and stores it in progressbarDialog; the 257 handler
     * attaches the dismiss listener afterwards. setCancelable(false) stops back presses and
     * outside touches from closing it, so it closes through the cancel link or a 258 message.
     */
    public void creatDialog(String tip) //动态生成一个上面带着loading的dialog
    {
        View view = LayoutInflater.from(context).inflate(R.layout.loading_dialog_with_cancle, null);
        LinearLayout mLinearLayout = (LinearLayout)view.findViewById(R.id.dialog_view);
        ImageView mImg = (ImageView)view.findViewById(R.id.img);
        TextView tipTextView = (TextView) view.findViewById(R.id.tipTextView);
        TextView cancle = (TextView) view.findViewById(R.id.cancle);
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before cancelling so that easyConfig, when its call returns,
                // shows the unconfigure toast instead of probing. dismiss() then fires the dismiss
                // listener, which calls Cancel_easyConfig a second time.
                isByUesrCancle = true;
                Cancel_easyConfig();
                progressbarDialog.dismiss();
            }
        });
        mImg.startAnimation(AnimationUtils.loadAnimation(context, R.anim.loading_animation));
        tipTextView.setText(tip);
        progressbarDialog = new Dialog(context, R.style.loading_dialog);
        progressbarDialog.setCancelable(false);
        progressbarDialog.setContentView(mLinearLayout,new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    }

}
