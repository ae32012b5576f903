/*
 * Shows and edits a set of byte-sized device parameters held in MyApplication.ret, then writes
 * them back to the device selected by MyApplication.selectDeviceMac. onCreate copies the bytes
 * into fields, findView and initView show them in spinners and text views, and the listeners
 * change only those fields. Nothing reaches the device until Synchronize runs from the return
 * button or the back key. Synchronize builds a 25-byte frame, sends it as hex through BLNetwork
 * passthrough, and on a checked reply copies the fields back into MyApplication.ret and finishes.
 * Refresh reads fresh values from the device and redraws the screen.
 */
package com.dorlalia.boiler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import cn.com.broadlink.blnetwork.BLNetwork;

import com.dorlalia.boiler.modbus.MyApplication;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class AdvanceSettingActivity extends Activity{
    /**
     * Held as the dialog context for Refresh and Synchronize, because inside an anonymous listener
     * "this" would not be the activity.
     */
    private Context context = AdvanceSettingActivity.this;
    private ImageButton mReturnButton,mRefreshButton;
    private BLNetwork mBlNetwork;
    /**
     * Static copy of the MAC taken in onCreate; every passthrough request built here puts it in
     * its "mac" property.
     */
    static String selectDeviceMac;
    /**
     * Working copies of reply bytes; spinner listeners and the edit dialog change them here, and
     * only Synchronize sends them to the device.
     */
    private byte remote,keylockMode,power,pv,sv,loop_misc,sen,osv,dif,svh,svl,sc,fre,poweron,roomDif,pv2,hard_ver,soft_ver;
    private Spinner spinner_loc,spinner_sen,spinner_fre,spinner_poweron;
    private LinearLayout ll_loc,ll_sen,ll_osv,ll_dif,ll_roomDif;
    private TextView txt_osv,txt_dif,txt_svh,txt_svl,txt_sc,txt_roomDif;


    private String api_id = "api_id";
    private String command = "command";
    /**
     * Bytes decoded from the last passthrough reply, rebuilt on each call to Refresh or
     * Synchronize.
     */
    private byte[] ret;

    TextView txt_set_temp;                  //设定温度
    /**
     * txt_no picks the field the edit dialog works on (0 osv, 1 dif, 2 svh, 3 svl, 4 sc, 5
     * roomDif); set_temp is the value being edited, in the field's own units.
     */
    int set_temp,txt_no;
    /**
     * Label text put in front of the value in the edit dialog, chosen by the click listener that
     * opens it.
     */
    String set_temps;
    private ImageView img_temp_sub,img_temp_add;
    private SeekBar seekbar1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("AdvanceSettingActivity onCreate");
        if (savedInstanceState != null) {
            //进程被杀掉重新启动了onCreate(savedInstanceState)时候savedInstanceState不为空
            Process.killProcess(Process.myPid());
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);  //去掉标题
        setContentView(R.layout.advance_setting);
        // The network object and MAC come from the application-wide fields, so this screen talks
        // to the device already chosen elsewhere.
        mBlNetwork = MyApplication.mBlNetwork;
        selectDeviceMac = MyApplication.selectDeviceMac;
        // Bit 0 of byte 3 gives remote, and the high nibble gives keylockMode; e.g. 0x21 gives
        // remote 1 and keylockMode 2. Synchronize packs them back the same way.
        remote = (byte)(MyApplication.ret[3]&1);
        keylockMode = (byte)((MyApplication.ret[3]>>4)&0xff);
        power = (byte)(MyApplication.ret[4]&1);
        pv = (byte)(MyApplication.ret[5]&0xff);
        sv = (byte)(MyApplication.ret[6]&0xff);
        loop_misc = MyApplication.ret[7];
        sen = MyApplication.ret[8];
        osv = MyApplication.ret[9];
        dif = MyApplication.ret[10];
        svh = MyApplication.ret[11];
        svl = MyApplication.ret[12];
        // Byte 13 is not read; Synchronize and the save after it fill that slot from the sign of
        // sc.
        sc = MyApplication.ret[14];
        fre = MyApplication.ret[15];
        poweron = MyApplication.ret[16];
        roomDif = MyApplication.ret[17];
        pv2 = MyApplication.ret[18];
        // Only hard_ver decides which rows findView hides, so it must be read before findView
        // runs.
        hard_ver = MyApplication.ret[47];
        soft_ver = MyApplication.ret[48];
        // findView needs hard_ver set first, and setListener needs the views that findView finds.
        findView();
        setListener();
    }

    @Override
    protected void onStart(){
        System.out.println("AdvanceSettingActivity onStart");
        super.onStart();
    }
    @Override
    protected void onResume(){
        System.out.println("AdvanceSettingActivity onResume");
        // The spinners and texts are rebuilt from the current field values on every resume, so
        // edits kept in fields survive a pause.
        initView();
        super.onResume();
    }
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                // Back is consumed and sends the parameters instead; the screen closes only
                // through Synchronize or its cancel button.
                Synchronize();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        System.out.println("AdvanceSettingActivity onSaveInstanceState");
        //可以在Activity对象销毁之前，保存一部分数据
        outState.putByte("sen",sen);
        outState.putByte("osv",osv);
        outState.putByte("dif",dif);
        outState.putByte("svh",svh);
        outState.putByte("svl",svl);
        outState.putByte("sc",sc);
        outState.putByte("fre",fre);
        outState.putByte("poweron",poweron);
        super.onSaveInstanceState(outState);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        System.out.println("AdvanceSettingActivity onRestoreInstanceState");
        //可以在Activity对象被重新创建后，重新读取这些数据
        sen = savedInstanceState.getByte("sen");
        osv = savedInstanceState.getByte("osv");
        dif = savedInstanceState.getByte("dif");
        svh = savedInstanceState.getByte("svh");
        svl = savedInstanceState.getByte("svl");
        sc = savedInstanceState.getByte("sc");
        fre = savedInstanceState.getByte("fre");
        poweron = savedInstanceState.getByte("poweron");
        super.onRestoreInstanceState(savedInstanceState);
    }
    private void findView(){
        //隐藏不同的元素
        ll_loc = (LinearLayout) findViewById(R.id.ll_loc);
        ll_sen = (LinearLayout) findViewById(R.id.ll_sen);
        ll_osv = (LinearLayout) findViewById(R.id.ll_osv);
        ll_dif = (LinearLayout) findViewById(R.id.ll_dif);
        ll_roomDif = (LinearLayout) findViewById(R.id.ll_roomDif);
        // Both bits of the mask must be set: 0x81 or 0x83 hides the sen, osv and dif rows, while
        // 0x80 or 0x01 hides the loc and roomDif rows.
        if((hard_ver&0x81)==0x81)
        {
            ll_sen.setVisibility(View.GONE);
            ll_osv.setVisibility(View.GONE);
            ll_dif.setVisibility(View.GONE);
        }
        else
        {
            ll_loc.setVisibility(View.GONE);
            ll_roomDif.setVisibility(View.GONE);
        }

        mReturnButton = (ImageButton) findViewById(R.id.btn_return);
        mRefreshButton = (ImageButton) findViewById(R.id.btn_refresh);
        spinner_loc = (Spinner) findViewById(R.id.spinner_loc);
        txt_roomDif = (TextView) findViewById(R.id.txt_roomDif);
        spinner_sen = (Spinner) findViewById(R.id.spinner_sen);
        txt_osv = (TextView) findViewById(R.id.txt_osv);
        txt_dif = (TextView) findViewById(R.id.txt_dif);
        spinner_fre = (Spinner) findViewById(R.id.spinner_fre);
        spinner_poweron = (Spinner) findViewById(R.id.spinner_poweron);
        txt_svh = (TextView) findViewById(R.id.txt_svh);
        txt_svl = (TextView) findViewById(R.id.txt_svl);
        txt_sc = (TextView) findViewById(R.id.txt_sc);
    }

    private void initView(){
        // The order of these items is the value order: the selected position is stored straight
        // into keylockMode.
        String[]items1 = new String[]{
                this.getString(R.string.advance_setting_loc1),this.getString(R.string.advance_setting_loc2),this.getString(R.string.advance_setting_loc3)};
        ArrayAdapter adapter1 = new ArrayAdapter(this,R.layout.simple_spinner_item,items1);
        adapter1.setDropDownViewResource(R.layout.simple_spinner_item2);
        spinner_loc.setAdapter(adapter1);
        // The stored byte is used as the list position, so it must lie within the item count; the
        // same holds for sen, fre and poweron below.
        spinner_loc.setSelection(keylockMode);

        String[]items2 = new String[]{
                this.getString(R.string.advance_setting_sen1),this.getString(R.string.advance_setting_sen2),this.getString(R.string.advance_setting_sen3)};
        ArrayAdapter adapter2 = new ArrayAdapter(this,R.layout.simple_spinner_item,items2);
        adapter2.setDropDownViewResource(R.layout.simple_spinner_item2);
        spinner_sen.setAdapter(adapter2);
        spinner_sen.setSelection(sen);

        String[]items3 = new String[]{
                this.getString(R.string.advance_setting_fre1),this.getString(R.string.advance_setting_fre2)};
        ArrayAdapter adapter3 = new ArrayAdapter(this,R.layout.simple_spinner_item,items3);
        adapter3.setDropDownViewResource(R.layout.simple_spinner_item2);
        spinner_fre.setAdapter(adapter3);
        spinner_fre.setSelection(fre);

        String[]items4 = new String[]{
                this.getString(R.string.advance_setting_poweron1),this.getString(R.string.advance_setting_poweron2)};
        ArrayAdapter adapter4 = new ArrayAdapter(this,R.layout.simple_spinner_item,items4);
        adapter4.setDropDownViewResource(R.layout.simple_spinner_item2);
        spinner_poweron.setAdapter(adapter4);
        spinner_poweron.setSelection(poweron);
        // osv, dif, svh and svl are shown as whole degrees.
        txt_osv.setText(osv+this.getString(R.string.Centigrade));
        txt_dif.setText(dif+this.getString(R.string.Centigrade));
        txt_svh.setText(svh+this.getString(R.string.Centigrade));
        txt_svl.setText(svl+this.getString(R.string.Centigrade));
        // sc and roomDif are in half-degree steps: sc = -3 shows -1.5, and roomDif = 5 shows 2.5.
        txt_sc.setText(sc/2.0f+this.getString(R.string.Centigrade));
        txt_roomDif.setText(roomDif/2.0f+this.getString(R.string.Centigrade));
    }

    private void setting_temp() {
        // Builds a dialog for one numeric field chosen by txt_no; the caller must set txt_no,
        // txt_set_temp and set_temps before calling.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(this.getString(R.string.advance_setting_title));

        LayoutInflater inflater = getLayoutInflater();
        LinearLayout controller = (LinearLayout) inflater.inflate(R.layout.sv_alertdialog2, null);

        final TextView txt_set_temp2 = (TextView) controller.findViewById(R.id.txt_pv);
        seekbar1 = (SeekBar) controller.findViewById(R.id.seekBar1);
        img_temp_sub = (ImageView) controller.findViewById(R.id.img_temp_sub);
        img_temp_add = (ImageView) controller.findViewById(R.id.img_temp_add);

        // Each case sets the seekbar so that progress 0 is the field's lowest value: 5..99 for
        // osv, svh and svl, 1..9 for dif and roomDif, and -10..10 for sc.
        switch(txt_no)
        {
            // E.g. osv = 40 puts the seekbar at progress 35 of 94. The change listener is not
            // attached yet, so set_temp is set by hand here.
            case 0:set_temp = osv;seekbar1.setMax(94);seekbar1.setProgress(set_temp - 5);break;
            case 1:set_temp = dif;seekbar1.setMax(8);seekbar1.setProgress(dif - 1);break;
            case 2:set_temp = svh;seekbar1.setMax(94);seekbar1.setProgress(svh - 5);break;
            case 3:set_temp = svl;seekbar1.setMax(94);seekbar1.setProgress(svl - 5);break;
            // sc is offset by 10: sc = -3 gives progress 7, and the ends 0 and 20 stand for -5.0
            // and 5.0 degrees.
            case 4:set_temp = sc;seekbar1.setMax(20);seekbar1.setProgress(sc + 10);break;
            case 5:set_temp = roomDif;seekbar1.setMax(8);seekbar1.setProgress(roomDif - 1);break;
            default:break;
        }
        // Cases 0 to 3 show whole degrees, and cases 4 and 5 show set_temp halved.
        if (txt_no<4) {
            txt_set_temp2.setText(set_temps + set_temp+this.getString(R.string.Centigrade));
        }
        else
        {
            txt_set_temp2.setText(set_temps + set_temp/2.0f +this.getString(R.string.Centigrade));
        }
        dialog.setView(controller);
        // The minus button steps the seekbar down by one. At progress 0 it pins set_temp to the
        // field's lowest value (5, 1, -10 or 1).
        img_temp_sub.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int progress2 = seekbar1.getProgress();
                switch(txt_no) {
                    case 0:
                        set_temp = osv + progress2;
                        if (set_temp > osv) {
                            set_temp--;
                            // setProgress triggers onProgressChanged below, which recomputes
                            // set_temp from the new progress before the text line that follows
                            // runs.
                            seekbar1.setProgress(progress2 - 1);
                        } else {
                            set_temp = 5;
                            seekbar1.setProgress(0);
                        }
                        txt_set_temp2.setText(set_temps + set_temp+getString(R.string.Centigrade));
                        break;
                    case 1:
                        set_temp = dif + progress2;
                        if (set_temp > dif) {
                            set_temp--;
                            seekbar1.setProgress(progress2 - 1);
                        } else {
                            set_temp = 1;
                            seekbar1.setProgress(0);
                        }
                        txt_set_temp2.setText(set_temps + set_temp+getString(R.string.Centigrade));
                        break;
                    case 2:
                        set_temp = svh + progress2;
                        if (set_temp > svh) {
                            set_temp--;
                            seekbar1.setProgress(progress2 - 1);
                        } else {
                            set_temp = 5;
                            seekbar1.setProgress(0);
                        }
                        txt_set_temp2.setText(set_temps + set_temp+getString(R.string.Centigrade));
                        break;
                    case 3:
                        set_temp = svl + progress2;
                        if (set_temp > svl) {
                            set_temp--;
                            seekbar1.setProgress(progress2 - 1);
                        } else {
                            set_temp = 5;
                            seekbar1.setProgress(0);
                        }
                        txt_set_temp2.setText(set_temps + set_temp+getString(R.string.Centigrade));
                        break;
                    case 4:
                        set_temp = sc*2 + progress2;
                        if (set_temp > sc*2) {
                            set_temp--;
                            seekbar1.setProgress(progress2 - 1);
                        } else {
                            set_temp = -10;
                            seekbar1.setProgress(0);
                        }
                        txt_set_temp2.setText(set_temps + set_temp/2.0f+getString(R.string.Centigrade));
                        break;
                    case 5:
                        set_temp = roomDif + progress2;
                        if (set_temp > roomDif) {
                            set_temp--;
                            seekbar1.setProgress(progress2 - 1);
                        } else {
                            set_temp = 1;
                            seekbar1.setProgress(0);
                        }
                        txt_set_temp2.setText(set_temps + set_temp/2.0f+getString(R.string.Centigrade));
                        break;
                    default:break;
                }
            }
        });
        // The plus button steps the seekbar up by one until the field's highest value, after which
        // the click does nothing.
        img_temp_add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch(txt_no)
                {
                    case 0:
                        int progress3 = seekbar1.getProgress();
                        set_temp = 5 + progress3;
                        // With set_temp = 5 + progress, the test stops at 99, which is progress
                        // 94, the seekbar's maximum.
                        if (set_temp < 99) {
                            set_temp++;
                            seekbar1.setProgress(progress3 + 1);
                            txt_set_temp2.setText(set_temps + set_temp+getString(R.string.Centigrade));
                        }
                        break;
                    case 1:
                        int progress31 = seekbar1.getProgress();
                        set_temp = progress31 + 1;
                        // Stops once set_temp reaches 9, which is progress 8, the maximum for dif.
                        if (set_temp < 9) {
                            set_temp++;
                            seekbar1.setProgress(progress31 + 1);
                            txt_set_temp2.setText(set_temps + set_temp+getString(R.string.Centigrade));
                        }
                        break;
                    case 2:
                        int progress32 = seekbar1.getProgress();
                        set_temp = 5 + progress32;
                        if (set_temp < 99) {
                            set_temp++;
                            seekbar1.setProgress(progress32 + 1);
                            txt_set_temp2.setText(set_temps + set_temp+getString(R.string.Centigrade));
                        }
                        break;
                    case 3:
                        int progress33 = seekbar1.getProgress();
                        set_temp = 5 + progress33;
                        if (set_temp < 99) {
                            set_temp++;
                            seekbar1.setProgress(progress33 + 1);
                            txt_set_temp2.setText(set_temps + set_temp+getString(R.string.Centigrade));
                        }
                        break;
                    case 4:
                        int progress34 = seekbar1.getProgress();
                        set_temp = progress34 - 10;
                        // Stops at set_temp 10, which is progress 20 and shows 5.0 degrees.
                        if (set_temp < 10) {
                            set_temp++;
                            seekbar1.setProgress(progress34 + 1);
                            txt_set_temp2.setText(set_temps + set_temp/2.0f+getString(R.string.Centigrade));
                        }
                        break;
                    case 5:
                        int progress35 = seekbar1.getProgress();
                        set_temp = progress35 + 1;
                        // Stops at set_temp 9, which shows 4.5 degrees for roomDif.
                        if (set_temp < 9) {
                            set_temp++;
                            seekbar1.setProgress(progress35 + 1);
                            txt_set_temp2.setText(set_temps + set_temp/2.0f+getString(R.string.Centigrade));
                        }
                        break;
                    default:break;
                }
            }
        });

        // Both the buttons and dragging go through this callback, so set_temp always follows the
        // seekbar position.
        seekbar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                switch(txt_no)
                {
                    // Inverts the mapping set when the dialog opened: progress 35 gives osv 40.
                    case 0:set_temp = 5 + progress;txt_set_temp2.setText(set_temps + set_temp+getString(R.string.Centigrade));break;
                    case 1:set_temp = 1 + progress;txt_set_temp2.setText(set_temps + set_temp+getString(R.string.Centigrade));break;
                    case 2:set_temp = 5 + progress;txt_set_temp2.setText(set_temps + set_temp+getString(R.string.Centigrade));break;
                    case 3:set_temp = 5 + progress;txt_set_temp2.setText(set_temps + set_temp+getString(R.string.Centigrade));break;
                    // progress 7 gives sc -3, shown as -1.5.
                    case 4:set_temp = progress - 10;txt_set_temp2.setText(set_temps +set_temp/2.0f+getString(R.string.Centigrade));break;
                    case 5:set_temp = 1 + progress;txt_set_temp2.setText(set_temps +set_temp/2.0f+getString(R.string.Centigrade));break;
                    default:break;
                }
            }
        });

        // Only this button copies set_temp into the field; closing the dialog any other way leaves
        // the field unchanged. Every value fits in a byte, since the ranges run from -10 to 99.
        dialog.setPositiveButton(this.getString(R.string.advance_setting_complete), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String mess = "";
                switch(txt_no) {
                    case 0:
                        osv = (byte)set_temp;
                        mess = set_temp+"";
                        break;
                    case 1:
                        dif = (byte)set_temp;
                        mess = set_temp+"";
                        break;
                    case 2:
                        svh = (byte)set_temp;
                        mess = set_temp+"";
                        break;
                    case 3:
                        svl = (byte)set_temp;
                        mess = set_temp+"";
                        break;
                    case 4:
                        sc = (byte)set_temp;
                        mess = set_temp/2.0f+"";
                        break;
                    case 5:
                        roomDif = (byte)set_temp;
                        mess = set_temp/2.0f+"";
                        break;
                    default:break;
                }
                String mess2=mess+getString(R.string.Centigrade);
                // Updates the row that was tapped, kept in txt_set_temp by its click listener.
                txt_set_temp.setText(mess2);
            }
        });
        AlertDialog controller1 = dialog.create();
        controller1.show();
    }
    //刷新设备状态
    private void Refresh() {
        // Asks the device for fresh values and redraws the screen; edits not yet sent are
        // overwritten.
        JsonObject jobj = new JsonObject();
        jobj.addProperty(api_id,9000);
        jobj.addProperty(command,"passthrough");
        jobj.addProperty("mac",selectDeviceMac);
        jobj.addProperty("format","string");
        // A fixed request string, sent unchanged each time.
        jobj.addProperty("data","01030000001705c4");
        String mess = jobj.toString();
        // The request and its reply are both JSON text; a "code" of 0 means the passthrough
        // succeeded and "data" holds the reply as hex.
        String result = mBlNetwork.requestDispatch(mess);
        JsonParser parser = new JsonParser();
        JsonObject jobj2 = parser.parse(result).getAsJsonObject();
        if (jobj2.get("code").getAsInt() == 0) {
            System.out.println("设备查询成功");
            String data2 = jobj2.get("data").getAsString();
            // Each pair of hex characters becomes one byte: "0afd" gives {10, -3}.
            ret = new byte[data2.length()/2];
            for (int i = 0; i < data2.length()/2; i++) {
                ret[i] = (byte)Integer.parseInt(data2.substring(i*2,i*2+2), 16);
            }
            // The last two bytes hold the checksum, low byte first: a reply ending 0x34, 0x12 must
            // checksum to 0x1234 over all bytes before them.
            if (MyApplication.Modbus_CRC16(ret,ret.length-2) == ((ret[ret.length-1]&0xff)<<8|ret[ret.length-2]&0xff))
            {
                System.out.println("校验正确");
                // Only the editable fields are refreshed; power, pv, sv and hard_ver keep the
                // values read in onCreate.
                remote = (byte)(ret[3]&1);
                keylockMode = (byte)((ret[3]>>4)&0xff);
                loop_misc = ret[7];
                sen = ret[8];
                osv = ret[9];
                dif = ret[10];
                svh = ret[11];
                svl = ret[12];
                sc = ret[14];
                fre = ret[15];
                poweron = ret[16];
                roomDif = ret[17];
                pv2 = ret[18];
                // Redraws the spinners and texts from the new field values.
                initView();
            }
            else
            {
                System.out.println("设备查询失败");
                // Reached when the checksum does not match; the fields keep their old values.
                AlertDialog.Builder dialog = new AlertDialog.Builder(context).setTitle(this.getString(R.string.advance_setting_query_fail));
                dialog.setPositiveButton(this.getString(R.string.advance_setting_ok), null);
                AlertDialog controller = dialog.create();
                controller.show();
            }
        }
        else
        {
            System.out.println("设备查询失败");
            AlertDialog.Builder dialog = new AlertDialog.Builder(context).setTitle(this.getString(R.string.advance_setting_query_fail));
            dialog.setPositiveButton(this.getString(R.string.advance_setting_ok), null);
            AlertDialog controller = dialog.create();
            controller.show();
        }
    }
    //同步数据
    private void Synchronize() {
        // Refuses to send when svh is not above svl, e.g. svh 40 and svl 40, and nothing leaves
        // the screen until the values are corrected.
        if(svh<=svl)
        {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context).setTitle(this.getString(R.string.advance_setting_parameter_error));
            dialog.setMessage(this.getString(R.string.advance_setting_message));
            dialog.setPositiveButton(this.getString(R.string.advance_setting_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog controller = dialog.create();
            controller.show();
            return;
        }
        // The frame holds 7 fixed bytes, 16 value bytes at indexes 7 to 22, and a 2-byte checksum
        // at 23 and 24.
        byte[] sendbyte = new byte[25];
        sendbyte[0] = 0x01;
        sendbyte[1] = 0x10;
        sendbyte[2] = 0x00;
        sendbyte[3] = 0x00;
        sendbyte[4] = 0x00;
        sendbyte[5] = 0x08;
        sendbyte[6] = 0x10;
        // Packs remote into bit 0 and keylockMode into the high nibble, the reverse of the
        // unpacking in onCreate.
        sendbyte[7] = (byte)(remote | (keylockMode<<4));
        sendbyte[8] = power;
        sendbyte[9] = pv;
        sendbyte[10] = sv;
        sendbyte[11] = loop_misc;
        sendbyte[12] = sen;
        sendbyte[13] = osv;
        sendbyte[14] = dif;
        sendbyte[15] = svh;
        sendbyte[16] = svl;
        // Byte 17 with sc forms the 16-bit two's-complement form of sc: -3 goes out as ff fd, and
        // 4 as 00 04.
        if(sc>=0) {
            sendbyte[17] = 0;
        }
        else
        {
            sendbyte[17] = (byte)0xff;
        }
        sendbyte[18] = sc;
        sendbyte[19] = fre;
        sendbyte[20] = poweron;
        sendbyte[21] = roomDif;
        sendbyte[22] = pv2;
        // The checksum covers the first 23 bytes and is stored low byte first, the same order the
        // reply checks expect.
        sendbyte[23] = (byte)(MyApplication.Modbus_CRC16(sendbyte,23)&0xff);
        sendbyte[24] = (byte)((MyApplication.Modbus_CRC16(sendbyte,23)>>8)&0xff);
        String sendstring = "";
        for (int i = 0; i < 25; i++)
        {
            // Masking stops sign extension, and single digits are zero-padded: byte -3 becomes
            // "fd", and 5 becomes "05".
            String s1 = Integer.toHexString(sendbyte[i]&0xff);
            if (s1.length() == 1)
            {
                sendstring += "0";
            }
            sendstring += s1;
        }
        System.out.println(sendstring);
        JsonObject jobj = new JsonObject();
        jobj.addProperty(api_id,9000);
        jobj.addProperty(command,"passthrough");
        jobj.addProperty("mac",selectDeviceMac);
        jobj.addProperty("format","string");
        jobj.addProperty("data",sendstring);
        String mess = jobj.toString();
        String result = mBlNetwork.requestDispatch(mess);
        JsonParser parser = new JsonParser();
        JsonObject jobj2 = parser.parse(result).getAsJsonObject();
        System.out.println(jobj2.toString());
        // Success needs both code 0 and a reply whose checksum matches; every other case falls
        // through to the retry dialog.
        if (jobj2.get("code").getAsInt() == 0) {
            System.out.println("参数写入成功");
            String data2 = jobj2.get("data").getAsString();
            ret = new byte[data2.length()/2];
            for (int i = 0; i < data2.length()/2; i++) {
                ret[i] = (byte)Integer.parseInt(data2.substring(i*2,i*2+2), 16);
            }
            if (MyApplication.Modbus_CRC16(ret,ret.length-2) == ((ret[ret.length-1]&0xff)<<8|ret[ret.length-2]&0xff))
            {
                System.out.println("校验正确");
                // Saves the sent values into the shared array so other screens and the next
                // onCreate see them; bytes 4 to 6 are not changed here.
                MyApplication.ret[3] = (byte)(remote | (keylockMode<<4));
                MyApplication.ret[7] = loop_misc;
                MyApplication.ret[8] = sen;
                MyApplication.ret[9] = osv;
                MyApplication.ret[10] = dif;
                MyApplication.ret[11] = svh;
                MyApplication.ret[12] = svl;
                // Keeps byte 13 in line with the sign byte sent in the frame.
                if(sc>=0) {
                    MyApplication.ret[13] = 0;
                }
                else
                {
                    MyApplication.ret[13] = (byte)0xff;
                }
                MyApplication.ret[14] = sc;
                MyApplication.ret[15] = fre;
                MyApplication.ret[16] = poweron;
                MyApplication.ret[17] = roomDif;
                MyApplication.ret[18] = pv2;
                // Closes the screen only after a confirmed write.
                finish();
                return;
            }
            else
            {
                System.out.println("参数写入失败");
            }
        }
        // Reached on an error code or a checksum mismatch.
        System.out.println("参数写入失败");
        AlertDialog.Builder dialog = new AlertDialog.Builder(context).setTitle(this.getString(R.string.advance_setting_retry_title));
        // Retry only closes the dialog and leaves the edits in place, so the user can press return
        // or back to send again.
        dialog.setPositiveButton(this.getString(R.string.advance_setting_retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Cancel closes the screen without saving the fields into the shared array.
        dialog.setNegativeButton(this.getString(R.string.advance_setting_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        AlertDialog controller = dialog.create();
        controller.show();
    }
    /**
     * Wires the buttons to Synchronize and Refresh, and wires each spinner and value row to its
     * field.
     */
    private void setListener(){
        mReturnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Synchronize();
            }
        });
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Refresh();
            }
        });
        // Each spinner stores its selected position as the field's byte value; initView's
        // setSelection also fires these listeners.
        spinner_fre.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                fre = (byte)position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinner_poweron.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                poweron = (byte)position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinner_loc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                keylockMode = (byte)position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinner_sen.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sen = (byte)position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Each row sets txt_no, the target view and the label before it opens the dialog, because
        // setting_temp and its listeners read all three.
        txt_osv.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                txt_no = 0;
                txt_set_temp = (TextView) findViewById(R.id.txt_osv);
                set_temps =AdvanceSettingActivity.this.getString(R.string.advance_setting_settemp);
                setting_temp();
            }
        });
        txt_dif.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                txt_no = 1;
                txt_set_temp = (TextView) findViewById(R.id.txt_dif);
                set_temps =AdvanceSettingActivity.this.getString(R.string.advance_setting_settemp1);
                setting_temp();
            }
        });
        txt_svh.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                txt_no = 2;
                txt_set_temp = (TextView) findViewById(R.id.txt_svh);
                set_temps =AdvanceSettingActivity.this.getString(R.string.advance_setting_settemp2);
                setting_temp();
            }
        });
        txt_svl.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                txt_no = 3;
                txt_set_temp = (TextView) findViewById(R.id.txt_svl);
                set_temps =AdvanceSettingActivity.this.getString(R.string.advance_setting_settemp3);
                setting_temp();
            }
        });
        txt_sc.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                txt_no = 4;
                txt_set_temp = (TextView) findViewById(R.id.txt_sc);
                set_temps =AdvanceSettingActivity.this.getString(R.string.advance_setting_settemp4);
                setting_temp();
            }
        });
        txt_roomDif.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                txt_no = 5;
                txt_set_temp = (TextView) findViewById(R.id.txt_roomDif);
                set_temps =AdvanceSettingActivity.this.getString(R.string.advance_setting_roomDif_text);
                setting_temp();
            }
        });

    }
}
