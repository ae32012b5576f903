/*
 * Shows and controls one boiler device through the BLNetwork passthrough call. Each action builds
 * a JSON request that carries a hex-encoded byte frame with a CRC, sends it with requestDispatch
 * on a worker thread, checks the CRC of the hex reply, and posts the outcome to one of two
 * main-thread Handlers. Refresh and Query read the device's status block into MyApplication.ret.
 * initView decodes that shared array into the static fields and draws the dial, mode, lock, frost,
 * clock and schedule views from them. The write actions toggle or set one value taken from those
 * static fields and update the fields when the reply checks out; most of them then start a Refresh
 * to read the device again. isOff is set from the device state at startup or from offline error
 * codes, and it makes initView draw placeholders instead of decoding.
 */
package com.dorlalia.boiler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.blnetwork.BLNetwork;

import com.dorlalia.boiler.modbus.MyApplication;
import com.dorlalia.boiler.view.OnCallbackInterface;
import com.dorlalia.boiler.view.SeekArc;
import com.dorlalia.boiler.view.SeekArc.OnSeekArcChangeListener;
import com.dorlalia.boiler.view.SyncHorizontalScrollView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Passes itself as the OnCallbackInterface in initDeviceListBtn. callRefresh is the callback
 * method it implements.
 */
public class ControlDeviceActivity extends Activity implements OnCallbackInterface {
	private ImageButton mReturnButton;
	private ImageButton mRefreshButton;

	private TextView tv_title;
	private TextView txt_set_temp;
	private TextView txt_set_temp0;
	private TextView txt_time;
	private TextView txt_week;
	private TextView txt_pv1;

	private ImageView img_valve;
	private ImageView img_mode;
	private TextView txt_mode;
	private ImageView img_fre;
	private ImageView img_lock;
	private ImageView img_power;
	private ImageView img_temp_add;
	private ImageView img_temp_sub;
	private ImageView time_schedule;

	private ProgressBar progressbar;

	private Button btn_room;
	private SeekArc myArcView;

	LinearLayout ll_misc;
	LinearLayout ll_power;
	LinearLayout ll_mode;
	LinearLayout ll_setting;
	LinearLayout ll_fre;
	LinearLayout ll_lock;
	LinearLayout ll_time;

	private LinearLayout ll_device_list;
	private SyncHorizontalScrollView syncHorizontalScrollView;

	/**
	 * Every request below goes through requestDispatch, which takes the request as a JSON string
	 * and returns the reply as a JSON string.
	 */
	private BLNetwork mBlNetwork;
	/**
	 * These are key names, not values: each request puts its api id and its command under these
	 * two keys.
	 */
	private String api_id = "api_id";
	private String command = "command";

	private Context context = this;

	/**
	 * True when the device is known to be offline or reset, in which case initView draws
	 * placeholders and leaves MyApplication.ret alone. It is written on the main thread and also
	 * by Refresh and Query on worker threads.
	 */
	private boolean isOff;

	/**
	 * Reply buffer of the write threads (power, mode, lock, frost, clock and temperature). Each of
	 * them replaces it with its own decoded reply. Refresh and Query use local arrays instead.
	 */
	public byte[] ret;

	/**
	 * These statics last as long as the process, not a single activity instance. selectDeviceMac
	 * is copied from MyApplication and is changed by callRefresh.
	 */
	public static String selectDeviceMac;
	/**
	 * Device clock. initView decodes it from bytes 19 to 22, and a successful sync sets it from
	 * the phone's clock. rtc_week runs from Monday = 1 to Sunday = 7.
	 */
	public static int rtc_hour;
	public static int rtc_min;
	public static int rtc_sec;
	public static int rtc_week;

	/**
	 * Eight hour/minute pairs from bytes 23 to 38 and eight bytes from 39 to 46, rebuilt on each
	 * initView. disp_time_schedule reads timer_hour entries 1 to 4.
	 */
	public static byte[] timer_hour;
	public static byte[] timer_min;
	public static byte[] sv3;

	Timer main_timer = null;

	/**
	 * Message codes for myHandler. Each operation has three codes: 1 and 2 report its two success
	 * states, and 3 reports failure. For temperature, refresh and clock, only code 1 is sent on
	 * success. progress_msg shows the spinner in place of the refresh button.
	 */
	final int progress_msg = 0x1111;

	final int power_msg1 = 0x101;
	final int power_msg2 = 0x102;
	final int power_msg3 = 0x103;

	final int loop_msg1 = 0x201;
	final int loop_msg2 = 0x202;
	final int loop_msg3 = 0x203;

	final int sv_msg1 = 0x301;
	final int sv_msg2 = 0x302;
	final int sv_msg3 = 0x303;

	final int refresh_msg1 = 0x401;
	final int refresh_msg2 = 0x402;
	final int refresh_msg3 = 0x403;

	final int remote_msg1 = 0x501;
	final int remote_msg2 = 0x502;
	final int remote_msg3 = 0x503;

	final int fre_msg1 = 0x601;
	final int fre_msg2 = 0x602;
	final int fre_msg3 = 0x603;

	final int time_msg1 = 0x701;
	final int time_msg2 = 0x702;
	final int time_msg3 = 0x703;

	/**
	 * Position of the selected device in MyApplication.deviceArrayList, matched by MAC in
	 * initDeviceListBtn. It stays 0 when no entry matches.
	 */
	private int intButtonIndex = 0;
	/**
	 * Overwritten by every worker request. A value of 0 is the only one the code treats as a
	 * successful network call.
	 */
	private int errorCode = 0;

	LinkedList<Button> btns = new LinkedList<Button>();

	InputCheck_TimerTask inputcheck_timertask;

	// water boiler
	public static int keylockMode;
	/**
	 * Decoded by initView from the status block. The write listeners read these to build their
	 * requests and update them after a checked reply.
	 */
	public static int remote;
	public static int power;
	public static int valve;
	public static int rtd_open;
	public static int temp_manual;

	/**
	 * pv, pv2 and sv count half-degree steps, so 45 means 22.5. svh and svl are whole degrees,
	 * which is why the comparisons use svl * 2 and svh * 2.
	 */
	public static int pv, pv2;
	public static int sv;
	public static int loop;
	public static int loop_backup;
	public static int svh, svl;

	/**
	 * sen selects which reading drives the dial in initView (0, 1 or 2). The mode write also
	 * resends it as its second value byte.
	 */
	public static int sen;
	public static int osv;
	public static int dif;

	public static int sc;
	public static int fre;
	public static int poweron;
	public static int roomDif;

	public static int hard_ver;
	public static int soft_ver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the activity is recreated with saved state, the whole process is ended instead of
		// the screen being rebuilt from that state.
		if (savedInstanceState != null) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		System.out.println("ControlDeviceActivity onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.control_device_layout5_lrf);

		// selectDeviceMac has to be set before findView, which asks for the device state by MAC,
		// and before the first Refresh.
		mBlNetwork = MyApplication.mBlNetwork;
		selectDeviceMac = MyApplication.selectDeviceMac;

		// The order matters: findView binds the views that initDeviceListBtn and setListener use.
		findView();
		initDeviceListBtn();
		setListener();

		inputcheck_timertask = new InputCheck_TimerTask();
		// Both Handlers are built here on the main thread, so their messages run there and workers
		// only post to them. They are assigned after setListener, but the listeners post only from
		// clicks, which come later.
		myHandler = new Handler() {
			// 2、定义处理消息的方法：
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case progress_msg:
					progressbar.setVisibility(View.VISIBLE);
					mRefreshButton.setVisibility(View.GONE);
					break;

				// power_msg1 shows the off icons and power_msg2 the on icons. Both also swap the
				// spinner back to the refresh button.
				case power_msg1:
					progressbar.setVisibility(View.GONE);
					mRefreshButton.setVisibility(View.VISIBLE);
					img_power.setImageResource(R.drawable.power2_off);
					img_valve.setImageResource(R.drawable.spark_gray);

					break;

				case power_msg2:
					progressbar.setVisibility(View.GONE);
					mRefreshButton.setVisibility(View.VISIBLE);
					img_power.setImageResource(R.drawable.btn_power);
					img_valve.setImageResource(R.drawable.spark);
					break;

				case power_msg3:
					progressbar.setVisibility(View.GONE);
					mRefreshButton.setVisibility(View.VISIBLE);
					Toast.makeText(ControlDeviceActivity.this,
							getString(R.string.control_device_poweron_fail),
							Toast.LENGTH_SHORT).show();
					break;

				// A mode change also redraws the schedule bar, because its colours depend on loop.
				case loop_msg1:
					progressbar.setVisibility(View.GONE);
					mRefreshButton.setVisibility(View.VISIBLE);
					img_mode.setImageResource(R.drawable.btn_hand);
					txt_mode.setText(R.string.control_device_hand);
					disp_time_schedule();
					break;

				case loop_msg2:
					progressbar.setVisibility(View.GONE);
					mRefreshButton.setVisibility(View.VISIBLE);
					img_mode.setImageResource(R.drawable.auto3);
					txt_mode.setText(R.string.control_device_auto);
					disp_time_schedule();
					break;

				case loop_msg3:
					progressbar.setVisibility(View.GONE);
					mRefreshButton.setVisibility(View.VISIBLE);
					Toast.makeText(ControlDeviceActivity.this,
							R.string.control_device_mode_fail,
							Toast.LENGTH_SHORT).show();
					break;

				// sv_msg1 only clears the spinner. The dial and text already show the value the
				// click set.
				case sv_msg1:
					progressbar.setVisibility(View.GONE);
					mRefreshButton.setVisibility(View.VISIBLE);
					break;

				case sv_msg2:
					break;

				case sv_msg3:
					progressbar.setVisibility(View.GONE);
					mRefreshButton.setVisibility(View.VISIBLE);
					Toast.makeText(ControlDeviceActivity.this,
							R.string.control_device_sv_fail, Toast.LENGTH_SHORT)
							.show();
					break;

				// Redraws everything from MyApplication.ret after Refresh has copied in the new
				// block.
				case refresh_msg1:
					initView();

					progressbar.setVisibility(View.GONE);
					mRefreshButton.setVisibility(View.VISIBLE);
					break;

				case refresh_msg2:

					break;

				case refresh_msg3:
					progressbar.setVisibility(View.GONE);
					mRefreshButton.setVisibility(View.VISIBLE);
					Toast.makeText(ControlDeviceActivity.this,
							getString(R.string.control_device_refresh_fail),
							Toast.LENGTH_SHORT).show();
					break;

				case remote_msg1:
					progressbar.setVisibility(View.GONE);
					mRefreshButton.setVisibility(View.VISIBLE);
					img_lock.setImageResource(R.drawable.off);
					break;

				case remote_msg2:
					progressbar.setVisibility(View.GONE);
					mRefreshButton.setVisibility(View.VISIBLE);
					img_lock.setImageResource(R.drawable.on);

					break;

				case remote_msg3:
					progressbar.setVisibility(View.GONE);
					mRefreshButton.setVisibility(View.VISIBLE);
					Toast.makeText(ControlDeviceActivity.this,
							getString(R.string.control_device_lock_fail),
							Toast.LENGTH_SHORT).show();
					break;

				case fre_msg1:
					progressbar.setVisibility(View.GONE);
					mRefreshButton.setVisibility(View.VISIBLE);
					img_fre.setImageResource(R.drawable.cool_valid);
					break;

				case fre_msg2:
					progressbar.setVisibility(View.GONE);
					mRefreshButton.setVisibility(View.VISIBLE);
					img_fre.setImageResource(R.drawable.cool_valid2);

					break;

				case fre_msg3:
					progressbar.setVisibility(View.GONE);
					mRefreshButton.setVisibility(View.VISIBLE);
					Toast.makeText(ControlDeviceActivity.this,
							getString(R.string.control_device_fre_fail),
							Toast.LENGTH_SHORT).show();
					break;

				// Shows the clock fields the sync thread has just set. The hour is not padded but
				// the minute is, so 7 and 5 give 7:05. A week value outside 1 to 7 leaves the old
				// text in place.
				case time_msg1:
					progressbar.setVisibility(View.GONE);
					mRefreshButton.setVisibility(View.VISIBLE);

					if (rtc_min < 10)
						txt_time.setText(rtc_hour + ":0" + rtc_min);
					else
						txt_time.setText(rtc_hour + ":" + rtc_min);

					switch (rtc_week) {
					case 1:
						txt_week.setText(R.string.week_mon);
						break;
					case 2:
						txt_week.setText(R.string.week_tue);
						break;
					case 3:
						txt_week.setText(R.string.week_wed);
						break;
					case 4:
						txt_week.setText(R.string.week_thu);
						break;
					case 5:
						txt_week.setText(R.string.week_fri);
						break;
					case 6:
						txt_week.setText(R.string.week_sat);
						break;
					case 7:
						txt_week.setText(R.string.week_sun);
						break;
					}
					Toast.makeText(ControlDeviceActivity.this,
							R.string.control_device_time_suc,
							Toast.LENGTH_SHORT).show();

					break;

				case time_msg2:
					progressbar.setVisibility(View.GONE);
					mRefreshButton.setVisibility(View.VISIBLE);

					break;

				case time_msg3:
					progressbar.setVisibility(View.GONE);
					mRefreshButton.setVisibility(View.VISIBLE);
					Toast.makeText(ControlDeviceActivity.this,
							R.string.control_device_time_fail,
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};

		// Non-zero codes -3 and -7 switch the screen to the disabled state without a dialog. Any
		// other code shows a dialog, unless the activity is finishing.
		myHandler2 = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				AlertDialog.Builder builderlb2;
				// The request's code travels with 0x0103 and 0x0104: the errorCode field may
				// already hold another request's.
				int errorCode = msg.arg1;
				switch (msg.what) {
				// These results come from Query() and Refresh().
				case 0x0101:
					progressbar.setVisibility(View.VISIBLE);
					break;
				// Sent after a checked Query reply. Unlike refresh_msg1, it leaves the refresh
				// button as it is.
				case 0x0102:
					progressbar.setVisibility(View.GONE);
					initView();
					break;
				// Sent by Refresh and Query when the reply's CRC fails. Those paths only run with
				// code 0, so this case ends in the generic query-failure text.
				case 0x0103:
					progressbar.setVisibility(View.GONE);
					String msg_code = "";
					if (errorCode == -1) {
						msg_code = getString(R.string.probe_list_code_error_1);
					} else if (errorCode == -2) {
						msg_code = getString(R.string.probe_list_code_error_2);
					} else if (errorCode == -3) {
						// disable shows the offline text in the temperature field, and initView
						// then draws the placeholders. The return skips the dialog below.
						disable(R.string.new_off_line);
						isOff = true;
						initView();
						return;
					} else if (errorCode == -4) {
						msg_code = getString(R.string.probe_list_code_error_4);
					} else if (errorCode == -5) {
						msg_code = getString(R.string.probe_list_code_error_5);
					} else if (errorCode == -6) {
						msg_code = getString(R.string.probe_list_code_error_6);
					} else if (errorCode == -7) {
						disable(R.string.reset);
						isOff = true;
						initView();
						return;
					} else {
						msg_code = getString(R.string.control_device_query_fail);
					}

					// A screen already left shows no dialog.
					if (isFinishing()) {
						break;
					}
					builderlb2 = new AlertDialog.Builder(context)
							.setTitle(R.string.hint).setMessage(msg_code);
					builderlb2.setPositiveButton(getString(R.string.yes), null);
					builderlb2.create().show();
					break;

				// Sent when the network code is non-zero. It maps codes to texts the same way as
				// 0x0103.
				case 0x0104:
					progressbar.setVisibility(View.GONE);
					String msg_code2 = "";
					if (errorCode == -1) {
						msg_code2 = getString(R.string.probe_list_code_error_1);
					} else if (errorCode == -2) {
						msg_code2 = getString(R.string.probe_list_code_error_2);
					} else if (errorCode == -3) {
						disable(R.string.new_off_line);
						isOff = true;
						initView();
						return;
					} else if (errorCode == -4) {
						msg_code2 = getString(R.string.probe_list_code_error_4);
					} else if (errorCode == -5) {
						msg_code2 = getString(R.string.probe_list_code_error_5);
					} else if (errorCode == -6) {
						msg_code2 = getString(R.string.probe_list_code_error_6);
					} else if (errorCode == -7) {
						disable(R.string.reset);
						isOff = true;
						initView();
						return;
					} else {
						msg_code2 = getString(R.string.control_device_query_fail);
					}

					if (isFinishing()) {
						break;
					}
					builderlb2 = new AlertDialog.Builder(context)
							.setTitle(R.string.hint).setMessage(msg_code2);
					builderlb2.setPositiveButton(getString(R.string.yes), null);
					builderlb2.create().show();
					break;
				}
			}
		};

		new Thread() {

			@Override
			public void run() {
				Refresh();
			};
		}.start();
	}

	@Override
	protected void onResume() {
		System.out.println("ControlDeviceActivity onResume");

		initView();
		new Thread() {

			@Override
			public void run() {
				Refresh();
			};
		}.start();
		super.onResume();
	}

	/**
	 * Refresh runs on worker threads, because it waits for the device. It changes views only by
	 * posting to myHandler and myHandler2.
	 */
	private void Refresh() {
		// The spinner goes up first. Both normal exits below post a message that hides it again.
		myHandler.sendEmptyMessage(progress_msg);
		JsonObject jsonObject0 = new JsonObject();
		jsonObject0.addProperty(api_id, 9000);
		jsonObject0.addProperty(command, "passthrough");
		jsonObject0.addProperty("mac", selectDeviceMac);
		jsonObject0.addProperty("format", "string");
		// A fixed read request; Query sends the same data string.
		jsonObject0.addProperty("data", "01030000001705c4");
		String data1 = jsonObject0.toString();
		String json = mBlNetwork.requestDispatch(data1);
		JsonParser parse1 = new JsonParser();
		JsonObject obj1 = parse1.parse(json).getAsJsonObject();

		// Stored in the shared field. The code posted to myHandler2 is read again from this
		// reply's JSON, so a write from another thread cannot change it.
		errorCode = obj1.get("code").getAsInt();
		if (errorCode == 0) {
			System.out.println("设备查询成功");
			isOff = false;
			String msg_data = obj1.get("data").getAsString();
			System.out.println(msg_data);

			// Two hex characters make one byte. With an odd length, the last character is ignored.
			// The buffer is Refresh's own, so a write thread's reply cannot take its place.
			byte[] ret = new byte[msg_data.length() / 2];
			// Two hex digits per byte: for example, "ff" parses to 255 and the cast stores -1.
			for (int i = 0; i < msg_data.length() / 2; i++) {
				ret[i] = (byte) Integer.parseInt(
						msg_data.substring(2 * i, 2 * i + 2), 16);
			}
			// The last two bytes hold the CRC low byte first, so 0x34 followed by 0x12 reads as
			// 0x1234. That value is compared with Modbus_CRC16 over all the bytes before them.
			if (MyApplication.Modbus_CRC16(ret, ret.length - 2) == ((ret[ret.length - 1]
					& 0xFF) << 8 | (ret[ret.length - 2]) & 0xFF)) {
				System.out.println("校验正确");
				isOff = false;
				// Only bytes 3 to 48 are copied, so bytes 0 to 2 of MyApplication.ret keep their
				// values. If either array is shorter, the exception ends the copy and the bytes
				// already copied stay.
				for (int i = 3; i <= 48; i++) {
					try {
						MyApplication.ret[i] = ret[i];
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				}
				myHandler.sendEmptyMessage(refresh_msg1);
				// The return skips refresh_msg3, which both failure paths reach.
				return;
			} else {
				System.out.println("设备查询失败");
				// A CRC failure posts both this dialog and the refresh_msg3 toast below.
				myHandler2.obtainMessage(0x0103, obj1.get("code").getAsInt(), 0).sendToTarget();
			}

		} else {
			System.out.println("设备查询失败");

			myHandler2.obtainMessage(0x0104, obj1.get("code").getAsInt(), 0).sendToTarget();

		}

		myHandler.sendEmptyMessage(refresh_msg3);

	}

	private void findView() {

		mReturnButton = (ImageButton) findViewById(R.id.btn_return);// 后退按键变量
		mRefreshButton = (ImageButton) findViewById(R.id.btn_refresh);// 刷新按键变量
		progressbar = (ProgressBar) findViewById(R.id.progressBar1);

		txt_set_temp0 = (TextView) findViewById(R.id.txt_set_temp111);// 文字变量

		txt_set_temp = (TextView) findViewById(R.id.txt_set_temp);// 文字变量
		txt_pv1 = (TextView) findViewById(R.id.txt_set_temp1);

		time_schedule = (ImageView) findViewById(R.id.time_schedule);// 图像变量
		ll_misc = (LinearLayout) findViewById(R.id.ll_misc);// 布局变量
		ll_power = (LinearLayout) findViewById(R.id.ll_power);// 布局变量
		ll_mode = (LinearLayout) findViewById(R.id.ll_mode);// 布局变量
		ll_setting = (LinearLayout) findViewById(R.id.ll_setting);// 布局变量
		ll_fre = (LinearLayout) findViewById(R.id.ll_fre);// 布局变量
		ll_lock = (LinearLayout) findViewById(R.id.ll_lock);// 布局变量
		ll_time = (LinearLayout) findViewById(R.id.ll_time);// 布局变量

		img_power = (ImageView) findViewById(R.id.img_power);// 图像变量
		img_mode = (ImageView) findViewById(R.id.img_mode);// 图像变量
		txt_mode = (TextView) findViewById(R.id.txt_mode);// 文字变量
		img_fre = (ImageView) findViewById(R.id.img_fre);// 图像变量
		img_lock = (ImageView) findViewById(R.id.img_lock);// 图像变量
		img_temp_sub = (ImageView) findViewById(R.id.img_temp_sub);
		img_temp_add = (ImageView) findViewById(R.id.img_temp_add);
		txt_time = (TextView) findViewById(R.id.txt_time);
		txt_week = (TextView) findViewById(R.id.txt_week);
		img_valve = (ImageView) findViewById(R.id.img_valve);

		tv_title = (TextView) findViewById(R.id.title);// 文字变量
		myArcView = (SeekArc) findViewById(R.id.myArcView);

		ll_device_list = (LinearLayout) findViewById(R.id.ll_device_list);
		syncHorizontalScrollView = (SyncHorizontalScrollView) findViewById(R.id.syncHorizontalScrollView);

		// Scale the text sizes to the arc view once it has been laid out
		ViewTreeObserver vto;

		vto = myArcView.getViewTreeObserver();

		// The listener removes itself first, so the sizing runs once, after the first layout has
		// given the arc its size.
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				// Before Jelly Bean the removal method has the older name.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					myArcView.getViewTreeObserver()
							.removeGlobalOnLayoutListener(this);
				} else {
					myArcView.getViewTreeObserver()
							.removeOnGlobalLayoutListener(this);
				}

				int width = myArcView.getWidth();
				int height = myArcView.getHeight();
				// r is the smaller side of the arc view, so the text fits whichever way the view
				// is shaped.
				int r = width < height ? width : height;

				System.out.println("GlobalLayoutListener:" + width);
				System.out.println("GlobalLayoutListener:" + height);
				// The integer division runs before the float factor. With r = 400: 22 * 400 / 200
				// = 44, and 44 * 0.6 = 26.4 px.
				txt_set_temp0.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22 * r
						/ 200 * 0.6f);

				// With r = 400, China gives 66 * 400 / 360 = 73 and 73 * 0.8 = 58.4 px. Other
				// countries give 55 * 400 / 380 = 57 and 57 * 0.8 = 45.6 px.
				if (getResources().getConfiguration().locale.getCountry()
						.equals("CN")) {
					txt_set_temp.setTextSize(TypedValue.COMPLEX_UNIT_PX, 66
							* r / 360 * 0.8f);
				} else {
					txt_set_temp.setTextSize(TypedValue.COMPLEX_UNIT_PX, 55
							* r / 380 * 0.8f);
				}
				txt_pv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22 * r / 200
						* 0.6f);

			}
		});

		// Runs a device_state request on the main thread while the screen is being built. A reply
		// without "status" returns an empty string and counts as online.
		if (getStateDeviceByMac().equals("OFFLINE")) {
			disable(R.string.new_off_line);
			isOff = true;
		} else {
			isOff = false;
		}

	}

	/**
	 * Has to run on the main thread, because it changes views and may show a dialog. Its data
	 * comes from MyApplication.ret as filled by Refresh or Query; when isOff is set, that data is
	 * skipped entirely.
	 */
	private void initView() {
		if (isOff) {
			img_valve.setVisibility(View.GONE);
			txt_time.setText("00:00");
			txt_week.setText(R.string.week_mon);
			img_lock.setImageResource(R.drawable.off);
			img_fre.setImageResource(R.drawable.cool_valid);

			img_power.setImageResource(R.drawable.power2_off);
			img_mode.setImageResource(R.drawable.btn_hand);
			txt_mode.setText(R.string.control_device_hand);
			progressbar.setVisibility(View.GONE);
			tv_title.setText(MyApplication.selectDeviceName);
			return;
		}

		// In byte 3, bit 0 is remote and the upper bits give keylockMode, so 0x21 gives remote 1
		// and keylockMode 2. In byte 4, bit 0 is power and bits 4, 5 and 6 are valve, rtd_open and
		// temp_manual.
		remote = MyApplication.ret[3] & 0x01;
		keylockMode = ((MyApplication.ret[3] >> 4) & 0xFF);
		power = MyApplication.ret[4] & 0x01;
		valve = (MyApplication.ret[4] >> 4) & 0x01;
		rtd_open = ((MyApplication.ret[4] >> 5) & 0x01);
		temp_manual = ((MyApplication.ret[4] >> 6) & 0x01);

		// The & 0xFF reads pv and sv as 0 to 255. The plain bytes from index 8 onward keep Java's
		// signed range of -128 to 127.
		pv = (MyApplication.ret[5] & 0xFF);
		sv = (MyApplication.ret[6] & 0xFF);
		// The low nibble is the current mode and the high nibble the saved mode that the mode
		// button restores. For example, 0x30 gives loop 0 and loop_backup 3.
		loop = MyApplication.ret[7] & 0x0F;
		loop_backup = (MyApplication.ret[7] >> 4) & 0x0F;
		sen = MyApplication.ret[8];
		osv = MyApplication.ret[9];
		dif = MyApplication.ret[10];
		// Byte 13 is not read.
		svh = MyApplication.ret[11];
		svl = MyApplication.ret[12];
		sc = MyApplication.ret[14];
		fre = MyApplication.ret[15];
		poweron = MyApplication.ret[16];
		roomDif = MyApplication.ret[17];
		pv2 = MyApplication.ret[18];
		rtc_hour = MyApplication.ret[19];
		rtc_min = MyApplication.ret[20];
		rtc_sec = MyApplication.ret[21];
		rtc_week = MyApplication.ret[22];

		// Fresh arrays are made on each call, so the schedule views read this call's values.
		timer_hour = new byte[8];
		timer_min = new byte[8];
		timer_hour[0] = MyApplication.ret[23];
		timer_min[0] = MyApplication.ret[24];
		timer_hour[1] = MyApplication.ret[25];
		timer_min[1] = MyApplication.ret[26];
		timer_hour[2] = MyApplication.ret[27];
		timer_min[2] = MyApplication.ret[28];
		timer_hour[3] = MyApplication.ret[29];
		timer_min[3] = MyApplication.ret[30];
		timer_hour[4] = MyApplication.ret[31];
		timer_min[4] = MyApplication.ret[32];
		timer_hour[5] = MyApplication.ret[33];
		timer_min[5] = MyApplication.ret[34];
		timer_hour[6] = MyApplication.ret[35];
		timer_min[6] = MyApplication.ret[36];
		timer_hour[7] = MyApplication.ret[37];
		timer_min[7] = MyApplication.ret[38];

		sv3 = new byte[8];
		sv3[0] = MyApplication.ret[39];
		sv3[1] = MyApplication.ret[40];
		sv3[2] = MyApplication.ret[41];
		sv3[3] = MyApplication.ret[42];
		sv3[4] = MyApplication.ret[43];
		sv3[5] = MyApplication.ret[44];
		sv3[6] = MyApplication.ret[45];
		sv3[7] = MyApplication.ret[46];
		hard_ver = MyApplication.ret[47];
		soft_ver = MyApplication.ret[48];

		progressbar.setVisibility(View.GONE);

		// Hidden here; the sen branches at the end decide whether it shows.
		txt_pv1.setVisibility(View.GONE);
		String Tmp_str = "";
		if (pv % 2 == 0) {
			Tmp_str = getString(R.string.control_device_intemp) + pv / 2 + ".0"
					+ getString(R.string.Centigrade);

		} else {

			Tmp_str = getString(R.string.control_device_intemp) + pv / 2 + ".5"
					+ getString(R.string.Centigrade);

		}

		if (pv2 % 2 == 0) {
			Tmp_str = getString(R.string.control_device_outtemp) + pv2 / 2
					+ ".0" + getString(R.string.Centigrade);

		} else {

			Tmp_str = getString(R.string.control_device_outtemp) + pv2 / 2
					+ ".5" + getString(R.string.Centigrade);

		}

		// The data is valid when sv lies between 2·svl and 2·svh, or when sv is 0 and svh ≥ svl.
		// The dial counts half-degree steps from svl. With svl 5 and svh 35 the maximum is 60, and
		// sv 45 (22.5) gives progress 35.
		if (((sv >= svl * 2) && (sv <= svh * 2))
				|| ((sv == 0) && (svh >= svl))) {
			if (sv != 0) {
				myArcView.setMax(2 * (svh - svl));
				myArcView.setProgress(sv - svl * 2);
				myArcView.setEnabled(true);
			} else {
				myArcView.setMax(2 * (svh - svl));
				myArcView.setProgress(0);
				myArcView.setEnabled(false);
			}

		} else {
			// For data out of range, the message collects each failed check and is shown in a
			// dialog. svh and svl are then replaced by 99 and 5, both for the dial and for every
			// later reader of these statics. Example: sv 8 with svl 5 fails 8 < 10 and adds the
			// low-limit text.
			Tmp_str = "";
			if (sv < svl * 2) {
				Tmp_str += getString(R.string.remind_sv) + sv / 2.0f
						+ getString(R.string.remind_sv_svlerror) + svl
						+ getString(R.string.remind_sv_degree);
			}

			if (sv > svh * 2) {
				Tmp_str += getString(R.string.remind_sv) + sv / 2.0f
						+ getString(R.string.remind_sv_svherror) + svh
						+ getString(R.string.remind_sv_degree);
			}

			if (svh < svl) {
				Tmp_str += getString(R.string.remind_svh_error) + svh
						+ getString(R.string.remind_svh_svlerror) + svl
						+ getString(R.string.remind_sv_degree);
			}

			Tmp_str += getString(R.string.remind_reset);

			AlertDialog.Builder builderlb2 = new AlertDialog.Builder(context)
					.setTitle(getString(R.string.remind_title)).setMessage(
							Tmp_str);
			builderlb2.setPositiveButton(getString(R.string.yes), null);
			builderlb2.create().show();
			svh = 99;
			svl = 5;
			myArcView.setMax(2 * (svh - svl));
			myArcView.setProgress(sv - svl * 2);
			myArcView.setEnabled(true);
		}

		// With the power off, disable writes the close text into the temperature field in place of
		// the setting.
		if (power == 0) {
			disable(R.string.close);

			img_power.setImageResource(R.drawable.power2_off);

		} else {

			enable();
			// The half-degree count is shown as degrees: sv 45 shows 22.5 and sv 44 shows 22.0.
			if (sv % 2 == 0)
				txt_set_temp.setText(sv / 2 + ".0");
			else
				txt_set_temp.setText(sv / 2 + ".5");

			img_power.setImageResource(R.drawable.btn_power);

		}

		if (valve == 0) {

			img_valve.setImageResource(R.drawable.spark_gray);

		} else {

			img_valve.setImageResource(R.drawable.spark);

		}

		// loop 0 is manual. A non-zero loop is automatic, unless temp_manual is set; that case
		// keeps the hand icon with its own text.
		if (loop == 0) {
			img_mode.setImageResource(R.drawable.btn_hand);
			txt_mode.setText(R.string.control_device_hand);
		} else if (temp_manual == 0) {
			img_mode.setImageResource(R.drawable.auto3);
			txt_mode.setText(R.string.control_device_auto);
		} else {
			img_mode.setImageResource(R.drawable.btn_hand);
			txt_mode.setText(R.string.control_device_auto_temp);
		}

		if (fre == 0) {
			img_fre.setImageResource(R.drawable.cool_valid);
		} else {
			img_fre.setImageResource(R.drawable.cool_valid2);
		}

		if (remote == 0) {

			img_lock.setImageResource(R.drawable.off);
		} else {
			img_lock.setImageResource(R.drawable.on);
		}

		if (rtc_min < 10)
			txt_time.setText(rtc_hour + ":0" + rtc_min);
		else
			txt_time.setText(rtc_hour + ":" + rtc_min);

		switch (rtc_week) {
		case 1:
			txt_week.setText(R.string.week_mon);
			break;
		case 2:
			txt_week.setText(R.string.week_tue);
			break;
		case 3:
			txt_week.setText(R.string.week_wed);
			break;
		case 4:
			txt_week.setText(R.string.week_thu);
			break;
		case 5:
			txt_week.setText(R.string.week_fri);
			break;
		case 6:
			txt_week.setText(R.string.week_sat);
			break;
		case 7:
			txt_week.setText(R.string.week_sun);
			break;
		}

		disp_time_schedule();

		tv_title.setText(MyApplication.selectDeviceName);

		// pv and pv2 are formatted like sv. The dial gets each reading offset by 2·svl, in the
		// same steps as its progress.
		String pv_str = "";
		String pv2_str = "";
		float pv_number = pv;
		float pv2_number = pv2;
		if (pv % 2 == 0) {
			pv_str = pv / 2 + ".0";
		} else {
			pv_str = pv / 2 + ".5";
		}

		if (pv2 % 2 == 0) {
			pv2_str = pv2 / 2 + ".0";
		} else {
			pv2_str = pv2 / 2 + ".5";
		}
		// sen 0 puts the inner reading on the dial. sen 1 puts the outer reading there when
		// rtd_open is 1; otherwise the dial shows 0 with the failure text. sen 2 puts the inner
		// reading on the dial, with the outer reading or the failure text beneath. Any other value
		// leaves the dial reading unchanged. The text beneath only shows while the power is on.
		if (sen == 0) {
			txt_pv1.setVisibility(View.GONE);
			myArcView.setTemp(pv_number - svl * 2, pv_str);
		}

		if (sen == 1) {
			if (rtd_open == 1) {
				txt_pv1.setVisibility(View.GONE);
				myArcView.setTemp(pv2_number - svl * 2, pv2_str);
			} else {
				if (power == 0) {
					txt_pv1.setVisibility(View.GONE);
				} else {
					txt_pv1.setVisibility(View.VISIBLE);
				}
				txt_pv1.setText(getString(R.string.control_device_out_fail));
				myArcView.setTemp(0, "" + 0);
			}

		}

		if (sen == 2) {
			if (rtd_open == 1) {
				if (power == 0) {
					txt_pv1.setVisibility(View.GONE);
				} else {
					txt_pv1.setVisibility(View.VISIBLE);
				}
				txt_pv1.setText(getString(R.string.control_device_outtemp)
						+ pv2_str + getString(R.string.Centigrade));
				myArcView.setTemp(pv_number - svl * 2, pv_str);
			} else {
				if (power == 0) {
					txt_pv1.setVisibility(View.GONE);
				} else {
					txt_pv1.setVisibility(View.VISIBLE);
				}
				txt_pv1.setText(getString(R.string.control_device_out_fail));
				myArcView.setTemp(pv_number - svl * 2, pv_str);
			}

		}

	}

	// Draws the 24-hour schedule bar: one column per hour, labels every third hour, dots in between
	private void disp_time_schedule() {
		// The drawing goes onto a new transparent bitmap the size of the time_schedule resource,
		// which then replaces the image in the view.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.time_schedule);
		Bitmap bitmapNew = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmapNew);
		canvas.drawColor(Color.TRANSPARENT);
		Paint p = new Paint();
		p.setColor(Color.rgb(0xFF, 0x8E, 0x00)); // orange
		float left_pos = 0;
		float right_pos = 0;
		float center_pos = 0;
		// The width is split into 47 equal slots. Each even slot i holds hour i/2 (0 to 23), and
		// the odd slots are gaps.
		float column_width = bitmap.getWidth();
		float column_height = bitmap.getHeight();
		float bar_height = column_height / 2;

		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(0);
		p.setStyle(Paint.Style.FILL);
		for (int i = 0; i < 47; i++) {
			if (i % 2 != 1) {
				left_pos = column_width / 47 * i;
				right_pos = column_width / 47 * (i + 1);

				// With loop 0 every hour is a grey outline, and timer_hour is not read.
				if (loop == 0) {
					p.setColor(Color.rgb(0x99, 0x99, 0x99));
					p.setStyle(Paint.Style.STROKE);
				} else {
					// Hour h = i >> 1 is yellow when it lies from timer_hour[1] up to but not
					// including timer_hour[2], or in the same kind of range from timer_hour[3] to
					// timer_hour[4]. All other hours are orange. With entries 1 and 2 at 6 and 9,
					// hours 6, 7 and 8 are yellow.
					if (((i >> 1) >= timer_hour[1]) && ((i >> 1) < timer_hour[2])) {
						p.setColor(Color.rgb(0xFF, 0xF5, 0x19));
						p.setStyle(Paint.Style.FILL);
					} else if (((i >> 1) >= timer_hour[3])
							&& ((i >> 1) < timer_hour[4])) {
						p.setColor(Color.rgb(0xFF, 0xF5, 0x19));
						p.setStyle(Paint.Style.FILL);
					} else {
						p.setColor(Color.rgb(0xFF, 0x8E, 0x00)); // orange
						p.setStyle(Paint.Style.FILL);
					}
				}
				canvas.drawRect(left_pos, 0, right_pos, bar_height, p); // 长方形
			}

		}

		p.setColor(Color.rgb(0xFF, 0x8E, 0x00)); // orange
		p.setStyle(Paint.Style.FILL);
		float circle_radius = column_height / 8;
		p.setTextSize(bar_height); // 设置绘制文本的大小
		for (int i = 0; i < 47; i++) {
			if (i % 2 != 1) {
				// Hours 0, 3, … 21 get a text label at slots 0, 6, … 42. From slot 24 on, the
				// label starts half a slot earlier. Every other hour gets a dot centred in its
				// slot at three-quarters height.
				if (i % 6 == 0) {
					if (i < 20) {
						canvas.drawText(Integer.toString(i / 2),
								column_width / 47 * i, column_height, p);
					} else {
						canvas.drawText(Integer.toString(i / 2),
								(float) (column_width / 47 * (i - 0.5)),
								column_height, p);
					}
				} else {
					center_pos = (float) (column_width / 47 * (i + 0.5));
					canvas.drawCircle(center_pos, 3 * column_height / 4,
							circle_radius, p);
				}
			}
		}
		time_schedule.setImageBitmap(bitmapNew);
	}

	public void setListener() {
		mReturnButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mRefreshButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread() {

					@Override
					public void run() {
						Refresh();
					};
				}.start();
			}
		});

		img_temp_sub.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Steps down half a degree unless the value is already 2·svl (progress 0). The
				// write is sent even when nothing changed. Example: svl 5 with progress 1 turns 11
				// into 10.
				int temp_sv = myArcView.getProgress() + svl * 2;
				if (temp_sv > svl * 2) {
					temp_sv--;
					myArcView.setProgress(myArcView.getProgress() - 1);
				}

				if (power == 0) {
					disable(R.string.close);
				} else {
					enable();
					if (temp_sv % 2 == 0)
						txt_set_temp.setText(temp_sv / 2 + ".0");
					else
						txt_set_temp.setText(temp_sv / 2 + ".5");
				}
				Set_Temp_Thread t = new Set_Temp_Thread();
				t.start();
			}
		});

		img_temp_add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// A disabled dial (sv 0) starts one step below the range. The first press then
				// sets progress 0, the lowest value 2·svl, and enables the dial.
				int temp_sv = svl * 2 - 1;
				int sv_progress = -1;

				if (myArcView.isEnabled()) {
					sv_progress = myArcView.getProgress();
					temp_sv = sv_progress + svl * 2;
				} else {
					myArcView.setEnabled(true);
				}

				// At 2·svh nothing changes and no write is sent.
				if (temp_sv < svh * 2) {
					temp_sv++;
					sv_progress++;
					myArcView.setProgress(sv_progress);

					if (power == 0) {
						disable(R.string.close);
					} else {
						enable();

						if (temp_sv % 2 == 0)
							txt_set_temp.setText(temp_sv / 2 + ".0");
						else
							txt_set_temp.setText(temp_sv / 2 + ".5");

					}
					Set_Temp_Thread t = new Set_Temp_Thread();
					t.start();
				}
			}
		});

		myArcView.setOnSeekArcChangeListener(new OnSeekArcChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekArc seekArc) {
				// The write goes out once, when the finger lifts. onProgressChanged only updates
				// the text while dragging.
				int temp_sv = myArcView.getProgress() + svl * 2;
				if (power == 0) {
					disable(R.string.close);
				} else {
					enable();
					if (temp_sv % 2 == 0)
						txt_set_temp.setText(temp_sv / 2 + ".0");
					else
						txt_set_temp.setText(temp_sv / 2 + ".5");
				}
				Set_Temp_Thread t = new Set_Temp_Thread();
				t.start();

			}

			@Override
			public void onStartTrackingTouch(SeekArc seekArc) {

			}

			@Override
			public void onProgressChanged(SeekArc seekArc, int progress,
					boolean fromUser) {
				// fromUser skips the changes made by setProgress calls in code.
				if (fromUser) {
					int temp_sv = progress + svl * 2;
					if (power == 0) {
						disable(R.string.close);
					} else {
						enable();
						if (temp_sv % 2 == 0)
							txt_set_temp.setText(temp_sv / 2 + ".0");
						else
							txt_set_temp.setText(temp_sv / 2 + ".5");
					}
				}
			}
		});

		time_schedule.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(ControlDeviceActivity.this,
						TimeScheduleSettingActivity.class);
				startActivity(intent);
				return true;
			}
		});

		ll_power.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				System.out.println("电源按下");

				new Thread() {

					@Override
					public void run() {
						// This value holds both remote/keylockMode and power. So the request
						// resends the current lock state in byte 4 and flips only power in byte 5.
						myHandler.sendEmptyMessage(progress_msg);
						byte[] tmp_data = new byte[10];
						tmp_data[0] = 0x01;
						tmp_data[1] = 0x06;
						tmp_data[2] = 0x00;
						tmp_data[3] = 0x00;
						tmp_data[4] = (byte) (remote | (keylockMode << 4));
						if (power == 0)
							tmp_data[5] = 0x01;
						else
							tmp_data[5] = 0x00;
						// Bytes 6 and 7 hold Modbus_CRC16 of the first six bytes, low byte first.
						// Only these 8 of the 10 bytes are encoded and sent.
						tmp_data[6] = (byte) (MyApplication.Modbus_CRC16(
								tmp_data, 6) & 0xff);
						tmp_data[7] = (byte) (MyApplication.Modbus_CRC16(
								tmp_data, 6) >> 8 & 0xff);

						String msg_data = "";
						// Each byte becomes two lowercase hex digits with zero padding, so 0x0A
						// gives "0a".
						for (int i = 0; i < 8; i++) {

							String temp1 = Integer.toHexString(tmp_data[i]
									& 0xff);
							if (temp1.length() == 1) {
								msg_data += "0";
							}
							msg_data += temp1;
						}

						JsonObject jsonObject0 = new JsonObject();
						jsonObject0.addProperty(api_id, 9000);
						jsonObject0.addProperty(command, "passthrough");
						jsonObject0.addProperty("mac", selectDeviceMac);
						jsonObject0.addProperty("format", "string");
						System.out.println(msg_data);
						jsonObject0.addProperty("data", msg_data);

						String data1 = jsonObject0.toString();
						String json = mBlNetwork.requestDispatch(data1);
						JsonParser parse1 = new JsonParser();
						JsonObject obj1 = parse1.parse(json).getAsJsonObject();
						System.out.println(obj1.toString());
						errorCode = obj1.get("code").getAsInt();
						if (errorCode == 0) {
							System.out.println("开关机成功");
							String msg_data1 = obj1.get("data").getAsString();
							ret = new byte[msg_data1.length() / 2];
							for (int i = 0; i < msg_data1.length() / 2; i++) {
								ret[i] = (byte) Integer.parseInt(msg_data1
										.substring(2 * i, 2 * i + 2), 16);
							}
							if (MyApplication.Modbus_CRC16(ret,
									ret.length - 2) == ((ret[ret.length - 1] & 0xFF) << 8 | (ret[ret.length - 2]) & 0xFF)) {
								System.out.println("开关机,校验正确");
								// Flips the local state to match what was sent.
								// MyApplication.ret[4] becomes exactly 0x01 or 0x00, which clears
								// its other bits until the Refresh started below reads them back.
								if (power == 0) {

									power = 1;
									MyApplication.ret[4] = 0x01;
									myHandler.sendEmptyMessage(power_msg2);
								} else {

									power = 0;
									MyApplication.ret[4] = 0x00;
									myHandler.sendEmptyMessage(power_msg1);
								}

								new Thread() {

									@Override
									public void run() {
										Refresh();
									};
								}.start();
								return;
							} else {
								System.out.println("开关机,校验失败");
							}
						}
						// Reached both on a non-zero code and on a CRC failure.
						System.out.println("开关机失败");
						myHandler.sendEmptyMessage(power_msg3);

					}
				}.start();
			}
		});

		ll_mode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				System.out.println("模式按下");
				new Thread() {

					@Override
					public void run() {
						myHandler.sendEmptyMessage(progress_msg);
						byte[] tmp_data = new byte[10];
						tmp_data[0] = 0x01;
						tmp_data[1] = 0x06;
						tmp_data[2] = 0x00;
						tmp_data[3] = 0x02;

						// With loop 0 (manual), byte 4 gets loop_backup in both nibbles, restoring
						// the saved mode: loop_backup 3 gives 0x33. With a non-zero loop, the low
						// nibble is 0 (manual), unless temp_manual is set; then the saved mode is
						// sent again. The high nibble always keeps loop_backup.
						if (loop == 0) {
							tmp_data[4] = (byte) loop_backup;
							tmp_data[4] = (byte) (tmp_data[4] | (loop_backup << 4));
						} else {
							if (temp_manual == 0)
								tmp_data[4] = 0x00;
							else
								tmp_data[4] = (byte) loop_backup;
							tmp_data[4] = (byte) (tmp_data[4] | (loop_backup << 4));
						}
						// Byte 5 resends sen, which shares this value.
						tmp_data[5] = (byte) sen;

						tmp_data[6] = (byte) (MyApplication.Modbus_CRC16(
								tmp_data, 6) & 0xff);
						tmp_data[7] = (byte) (MyApplication.Modbus_CRC16(
								tmp_data, 6) >> 8 & 0xff);

						String msg_data = "";
						for (int i = 0; i < 8; i++) {

							String temp1 = Integer.toHexString(tmp_data[i]
									& 0xff);
							if (temp1.length() == 1) {
								msg_data += "0";
							}
							msg_data += temp1;
						}

						JsonObject jsonObject0 = new JsonObject();
						jsonObject0.addProperty(api_id, 9000);
						jsonObject0.addProperty(command, "passthrough");
						jsonObject0.addProperty("mac", selectDeviceMac);
						jsonObject0.addProperty("format", "string");
						System.out.println(msg_data);
						jsonObject0.addProperty("data", msg_data);

						String data1 = jsonObject0.toString();
						String json = mBlNetwork.requestDispatch(data1);
						JsonParser parse1 = new JsonParser();
						JsonObject obj1 = parse1.parse(json).getAsJsonObject();
						System.out.println(obj1.toString());
						errorCode = obj1.get("code").getAsInt();
						if (errorCode == 0) {
							System.out.println("模式切换成功");
							String msg_data1 = obj1.get("data").getAsString();
							ret = new byte[msg_data1.length() / 2];
							for (int i = 0; i < msg_data1.length() / 2; i++) {
								ret[i] = (byte) Integer.parseInt(msg_data1
										.substring(2 * i, 2 * i + 2), 16);
							}
							if (MyApplication.Modbus_CRC16(ret,
									ret.length - 2) == ((ret[ret.length - 1] & 0xFF) << 8 | (ret[ret.length - 2]) & 0xFF)) {
								System.out.println("模式切换,校验正确");
								// Repeats the choice made for the request, so loop matches what
								// was written.
								if (loop == 0) {
									loop = loop_backup;
									MyApplication.ret[7] = (byte) (loop | (loop_backup << 4));
									myHandler.sendEmptyMessage(loop_msg2);
								} else {
									if (temp_manual == 0) {
										loop = 0;
										MyApplication.ret[7] = (byte) (loop | (loop_backup << 4));
										myHandler.sendEmptyMessage(loop_msg1);
									} else {
										loop = loop_backup;
										MyApplication.ret[7] = (byte) (loop | (loop_backup << 4));
										myHandler.sendEmptyMessage(loop_msg2);
									}
								}
								new Thread() {

									@Override
									public void run() {
										Refresh();
									};
								}.start();
								return;

							} else {
								System.out.println("模式切换,校验失败");
							}
						}
						System.out.println("模式切换失败");
						myHandler.sendEmptyMessage(loop_msg3);

					}
				}.start();
			}
		});

		ll_setting.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(ControlDeviceActivity.this,
						AdvanceSettingActivity.class);
				startActivity(intent);
				return true;
			}
		});

		ll_lock.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("键锁按下");

				new Thread() {

					@Override
					public void run() {
						myHandler.sendEmptyMessage(progress_msg);

						byte[] tmp_data = new byte[10];
						tmp_data[0] = 0x01;
						tmp_data[1] = 0x06;
						tmp_data[2] = 0x00;
						tmp_data[3] = 0x00;
						// Toggles bit 0 and keeps keylockMode in the high nibble. Byte 5 resends
						// power, which shares this value. No Refresh follows a success.
						if (remote == 0)
							tmp_data[4] = (byte) (0x01 | (keylockMode << 4));
						else
							tmp_data[4] = (byte) (0x00 | (keylockMode << 4));
						tmp_data[5] = (byte) power;
						tmp_data[6] = (byte) (MyApplication.Modbus_CRC16(
								tmp_data, 6) & 0xff);
						tmp_data[7] = (byte) (MyApplication.Modbus_CRC16(
								tmp_data, 6) >> 8 & 0xff);

						String msg_data = "";
						for (int i = 0; i < 8; i++) {

							String temp1 = Integer.toHexString(tmp_data[i]
									& 0xff);
							if (temp1.length() == 1) {
								msg_data += "0";
							}
							msg_data += temp1;
						}

						JsonObject jsonObject0 = new JsonObject();
						jsonObject0.addProperty(api_id, 9000);
						jsonObject0.addProperty(command, "passthrough");
						jsonObject0.addProperty("mac", selectDeviceMac);
						jsonObject0.addProperty("format", "string");
						System.out.println(msg_data);
						jsonObject0.addProperty("data", msg_data);

						String data1 = jsonObject0.toString();
						String json = mBlNetwork.requestDispatch(data1);
						JsonParser parse1 = new JsonParser();
						JsonObject obj1 = parse1.parse(json).getAsJsonObject();
						System.out.println(obj1.toString());
						errorCode = obj1.get("code").getAsInt();

						if (errorCode == 0) {
							System.out.println("键盘锁设置成功");
							String msg_data1 = obj1.get("data").getAsString();
							ret = new byte[msg_data1.length() / 2];
							for (int i = 0; i < msg_data1.length() / 2; i++) {
								ret[i] = (byte) Integer.parseInt(msg_data1
										.substring(2 * i, 2 * i + 2), 16);
							}
							if (MyApplication.Modbus_CRC16(ret,
									ret.length - 2) == ((ret[ret.length - 1] & 0xFF) << 8 | (ret[ret.length - 2]) & 0xFF)) {
								System.out.println("键盘锁设置,校验正确");
								if (remote == 0) {
									remote = 1;
									MyApplication.ret[3] = (byte) (remote | (keylockMode << 4));
									myHandler.sendEmptyMessage(remote_msg2);
								} else {
									remote = 0;
									MyApplication.ret[3] = (byte) (remote | (keylockMode << 4));
									myHandler.sendEmptyMessage(remote_msg1);
								}
								return;
							} else {
								System.out.println("键盘锁设置,校验失败");
							}
						}
						System.out.println("键盘锁设置失败");
						myHandler.sendEmptyMessage(remote_msg3);

					}
				}.start();
			}
		});

		ll_fre.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("键锁按下");

				new Thread() {

					@Override
					public void run() {

						myHandler.sendEmptyMessage(progress_msg);
						byte[] tmp_data = new byte[10];
						tmp_data[0] = 0x01;
						tmp_data[1] = 0x06;
						tmp_data[2] = 0x00;
						tmp_data[3] = 0x06;
						// Byte 4 toggles fre, and byte 5 resends poweron, which shares this value.
						if (fre == 0)
							tmp_data[4] = 0x01;
						else
							tmp_data[4] = 0x00;
						tmp_data[5] = (byte) poweron;

						tmp_data[6] = (byte) (MyApplication.Modbus_CRC16(
								tmp_data, 6) & 0xff);
						tmp_data[7] = (byte) (MyApplication.Modbus_CRC16(
								tmp_data, 6) >> 8 & 0xff);

						String msg_data = "";
						for (int i = 0; i < 8; i++) {

							String temp1 = Integer.toHexString(tmp_data[i]
									& 0xff);
							if (temp1.length() == 1) {
								msg_data += "0";
							}
							msg_data += temp1;
						}

						JsonObject jsonObject0 = new JsonObject();
						jsonObject0.addProperty(api_id, 9000);
						jsonObject0.addProperty(command, "passthrough");
						jsonObject0.addProperty("mac", selectDeviceMac);
						jsonObject0.addProperty("format", "string");
						System.out.println(msg_data);
						jsonObject0.addProperty("data", msg_data);

						String data1 = jsonObject0.toString();
						String json = mBlNetwork.requestDispatch(data1);
						JsonParser parse1 = new JsonParser();
						JsonObject obj1 = parse1.parse(json).getAsJsonObject();
						System.out.println(obj1.toString());
						errorCode = obj1.get("code").getAsInt();
						if (errorCode == 0) {
							System.out.println("防冻设置成功");
							String msg_data1 = obj1.get("data").getAsString();
							ret = new byte[msg_data1.length() / 2];
							for (int i = 0; i < msg_data1.length() / 2; i++) {
								ret[i] = (byte) Integer.parseInt(msg_data1
										.substring(2 * i, 2 * i + 2), 16);
							}
							if (MyApplication.Modbus_CRC16(ret,
									ret.length - 2) == ((ret[ret.length - 1] & 0xFF) << 8 | (ret[ret.length - 2]) & 0xFF)) {
								System.out.println("防冻设置,校验正确");
								// When fre becomes 1, fre_msg2 shows the second frost icon; when
								// it becomes 0, fre_msg1 shows the first.
								if (fre == 0) {
									fre = 1;

									MyApplication.ret[15] = 1;
									myHandler.sendEmptyMessage(fre_msg2);
								} else {
									fre = 0;

									MyApplication.ret[15] = 0;
									myHandler.sendEmptyMessage(fre_msg1);
								}
								return;
							} else {
								System.out.println("防冻设置,校验失败");
							}
						}
						System.out.println("防冻设置失败");
						myHandler.sendEmptyMessage(fre_msg3);

					}
				}.start();
			}
		});

		ll_time.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("时钟同步按下");

				new Thread() {

					@Override
					public void run() {
						myHandler.sendEmptyMessage(progress_msg);
						// A 13-byte frame: seven header bytes, then four data bytes (hour, minute,
						// second and weekday). The CRC over the first 11 bytes goes in bytes 11
						// and 12, low byte first, and all 13 bytes are sent.
						byte[] tmp_data = new byte[13];
						tmp_data[0] = 0x01;
						tmp_data[1] = 0x10;
						tmp_data[2] = 0x00;
						tmp_data[3] = 0x08;
						tmp_data[4] = 0x00;
						tmp_data[5] = 0x02;
						tmp_data[6] = 0x04;
						// Time supplies the hour, minute and second. Calendar supplies the
						// weekday, read separately a moment later.
						final Time t = new Time();
						t.setToNow(); // 取得系统时间。
						// Built only for the log line.
						String time_str = t.year + "年 " + (t.month + 1) + "月 " + t.monthDay + "日 "
								+ t.hour + "h " + t.minute + "m " + t.second;
						System.out.println("msg:" + time_str);

						int week_num = 0;
						Calendar cal = Calendar.getInstance();

						// Calendar counts Sunday = 1 to Saturday = 7, so Wednesday (4) becomes 3
						// and Sunday (1) becomes 7.
						week_num = cal.get(Calendar.DAY_OF_WEEK);

						// Monday = 1 ... Sunday = 7
						if (week_num >= Calendar.MONDAY) {
							week_num -= 1;
						} else {
							week_num = 7;
						}

						tmp_data[7] = (byte) t.hour;
						tmp_data[8] = (byte) t.minute;
						tmp_data[9] = (byte) t.second;
						tmp_data[10] = (byte) week_num;

						tmp_data[11] = (byte) (MyApplication.Modbus_CRC16(
								tmp_data, 11) & 0xff);
						tmp_data[12] = (byte) (MyApplication.Modbus_CRC16(
								tmp_data, 11) >> 8 & 0xff);

						String msg_data = "";
						for (int i = 0; i < 13; i++) {

							String temp1 = Integer.toHexString(tmp_data[i]
									& 0xff);
							if (temp1.length() == 1) {
								msg_data += "0";
							}
							msg_data += temp1;
						}

						JsonObject jsonObject0 = new JsonObject();
						jsonObject0.addProperty(api_id, 9000);
						jsonObject0.addProperty(command, "passthrough");
						jsonObject0.addProperty("mac", selectDeviceMac);
						jsonObject0.addProperty("format", "string");
						System.out.println(msg_data);
						jsonObject0.addProperty("data", msg_data);

						String data1 = jsonObject0.toString();
						String json = mBlNetwork.requestDispatch(data1);
						JsonParser parse1 = new JsonParser();
						JsonObject obj1 = parse1.parse(json).getAsJsonObject();
						System.out.println(obj1.toString());
						errorCode = obj1.get("code").getAsInt();
						if (errorCode == 0) {
							System.out.println("时钟同步成功");
							String msg_data1 = obj1.get("data").getAsString();

							ret = new byte[msg_data1.length() / 2];
							for (int i = 0; i < msg_data1.length() / 2; i++) {
								ret[i] = (byte) Integer.parseInt(msg_data1
										.substring(2 * i, 2 * i + 2), 16);
							}
							if (MyApplication.Modbus_CRC16(ret, ret.length - 2) == ((ret[ret.length - 1] & 0xFF) << 8 | (ret[ret.length - 2]) & 0xFF)) {
								System.out.println("时钟同步,校验正确");
								// These statics are written on the worker thread and read by
								// time_msg1 on the main thread.
								rtc_hour = t.hour;
								rtc_min = t.minute;
								rtc_sec = t.second;
								rtc_week = week_num;
								myHandler.sendEmptyMessage(time_msg1);
								new Thread() {

									@Override
									public void run() {
										Refresh();
									};
								}.start();
								return;
							} else {
								System.out.println("时钟同步,校验失败");
							}
						}
						System.out.println("时钟同步失败");
						myHandler.sendEmptyMessage(time_msg3);
					}
				}.start();
			}
		});

	}

	/**
	 * Nothing happens when deviceArrayList is null. When several entries share the selected MAC,
	 * the last match wins.
	 */
	private void initDeviceListBtn() {
		String[] btn_name = null;
		if (MyApplication.deviceArrayList != null) {
			btn_name = new String[MyApplication.deviceArrayList.size()];

			for (int i = 0; i < MyApplication.deviceArrayList.size(); i++) {
				btn_name[i] = MyApplication.deviceArrayList.get(i).getName();
				if (MyApplication.deviceArrayList.get(i).getMac()
						.equals(selectDeviceMac)) {
					intButtonIndex = i;
				}
			}

			// Up to three buttons per screen: 1 for a single device, 2 for two devices, 3
			// otherwise.
			int screenNumber = 3;
			if (MyApplication.deviceArrayList.size() == 1) {
				screenNumber = 1;
			}
			if (MyApplication.deviceArrayList.size() == 2) {
				screenNumber = 2;
			}
			ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
			syncHorizontalScrollView.setSomeParam(pager, null, null,
					btn_name, screenNumber, this, this, intButtonIndex);
		}

	}

	@Override
	public void callRefresh(int index) {
		// power_msg1 first hides the spinner and shows the off icons while the new device is being
		// read.
		myHandler.sendEmptyMessage(power_msg1);

		// Both the MyApplication copy and the static copy change, so every later request goes to
		// the chosen device.
		MyApplication.selectDeviceMac = MyApplication.deviceArrayList.get(index)
				.getMac();
		MyApplication.selectDeviceName = MyApplication.deviceArrayList.get(
				index).getName();
		selectDeviceMac = MyApplication.selectDeviceMac;

		tv_title.setText(MyApplication.selectDeviceName);

		new Thread() {

			@Override
			public void run() {
				// Uses Query rather than Refresh, so the whole reply replaces the shared block.
				Query();

			}
		}.start();

	}

	/**
	 * Unlike Refresh, this writes the whole checked reply into MyApplication.ret from index 0. It
	 * reports only through myHandler2, without the progress spinner. It also reads the "msg" field.
	 */
	private void Query() {

		JsonObject jsonObject0 = new JsonObject();
		jsonObject0.addProperty(api_id, 9000);
		jsonObject0.addProperty(command, "passthrough");
		jsonObject0.addProperty("mac", selectDeviceMac);
		jsonObject0.addProperty("format", "string");
		jsonObject0.addProperty("data", "01030000001705c4");
		String data1 = jsonObject0.toString();
		String json = mBlNetwork.requestDispatch(data1);
		JsonParser parse1 = new JsonParser();
		JsonObject obj1 = parse1.parse(json).getAsJsonObject();
		System.out.println(obj1.toString());
		// The code goes to myHandler2 as arg1. The field copy below serves the rest of the class.
		int error_code = obj1.get("code").getAsInt();
		String Error_msg = obj1.get("msg").getAsString();
		System.out.println(error_code);
		System.out.println(Error_msg);
		errorCode = error_code;
		if (error_code == 0) {
			System.out.println("设备查询成功");
			String msg_data = obj1.get("data").getAsString();
			System.out.println(msg_data);
			System.out.println(msg_data.length());
			byte[] ret = new byte[msg_data.length() / 2];
			for (int i = 0; i < msg_data.length() / 2; i++) {
				ret[i] = (byte) Integer.parseInt(msg_data
						.substring(2 * i, 2 * i + 2), 16);
			}
			System.out.println(MyApplication.ret.length);
			if (MyApplication.Modbus_CRC16(ret,
					msg_data.length() / 2 - 2) == ((ret[msg_data
					.length() / 2 - 1] & 0xFF) << 8 | (ret[msg_data
					.length() / 2 - 2]) & 0xFF)) {
				System.out.println("校验正确");
				// The copy starts at index 0, so the header bytes land in MyApplication.ret as
				// well; initView only reads from index 3 onward.
				System.arraycopy(ret, 0, MyApplication.ret, 0, ret.length);
				isOff = false;

				myHandler2.sendEmptyMessage(0x0102);
				isOff = false;
			} else {
				System.out.println("设备查询失败");
				myHandler2.obtainMessage(0x0103, error_code, 0).sendToTarget();
			}
		} else {

			System.out.println("设备查询失败");
			myHandler2.obtainMessage(0x0104, error_code, 0).sendToTarget();

		}
	}

	/**
	 * Leaves ll_power and the return and refresh buttons enabled, so a device shown as off can
	 * still be switched on. info is a string resource shown in the temperature field.
	 */
	private void disable(int info) {
		txt_set_temp.setText(info);
		txt_set_temp0.setVisibility(View.GONE);
		ll_misc.setEnabled(false);
		ll_mode.setEnabled(false);
		ll_setting.setEnabled(false);
		ll_fre.setEnabled(false);
		ll_lock.setEnabled(false);
		ll_time.setEnabled(false);
		img_temp_sub.setEnabled(false);
		img_temp_add.setEnabled(false);
		myArcView.setEnabled(false);
		img_valve.setVisibility(View.GONE);
		time_schedule.setEnabled(false);
	}

	/**
	 * Undoes disable, but leaves the temperature text for the caller to set.
	 */
	private void enable() {

		ll_misc.setEnabled(true);
		txt_set_temp0.setVisibility(View.VISIBLE);
		ll_mode.setEnabled(true);
		ll_setting.setEnabled(true);
		ll_fre.setEnabled(true);
		ll_lock.setEnabled(true);
		ll_time.setEnabled(true);
		img_temp_sub.setEnabled(true);
		img_temp_add.setEnabled(true);
		myArcView.setEnabled(true);
		img_valve.setVisibility(View.VISIBLE);
		time_schedule.setEnabled(true);
	}

	/**
	 * Sends api_id 16 with the device_state command. It returns the "status" string, or an empty
	 * string when the reply has none. The calling thread waits for requestDispatch to return.
	 */
	private String getStateDeviceByMac() {
		JsonObject jsonObject0 = new JsonObject();
		jsonObject0.addProperty(api_id, 16);
		jsonObject0.addProperty(command, "device_state");
		jsonObject0.addProperty("mac", selectDeviceMac);
		String data = jsonObject0.toString();
		String json = mBlNetwork.requestDispatch(data);
		JsonParser parse = new JsonParser();
		JsonObject obj1 = parse.parse(json).getAsJsonObject();
		String result = "";
		if (obj1.get("status") != null) {
			result = obj1.get("status").getAsString();
		}
		return result;
	}

	/**
	 * Assigned in onCreate on the main thread. All worker threads report to the views through
	 * these two.
	 */
	Handler myHandler;
	Handler myHandler2;

	/**
	 * Writes the dial's current setting in half-degree steps. For 22.5 degrees, progress + 2·svl =
	 * 45, which is sent as low value byte 0x2D with a high byte of 0.
	 */
	private class Set_Temp_Thread extends Thread {

		@Override
		public void run() {
			myHandler.sendEmptyMessage(progress_msg);
			int temp_sv = 0;
			// Reads the dial from the worker thread. A disabled dial sends 0.
			if (myArcView.isEnabled()) {
				temp_sv = myArcView.getProgress() + svl * 2;
			} else {
				temp_sv = 0;
			}

			byte[] tmp_data = new byte[10];
			tmp_data[0] = 0x01;
			tmp_data[1] = 0x06;
			tmp_data[2] = 0x00;
			tmp_data[3] = 0x01;
			tmp_data[4] = 0x00; // 高半字
			tmp_data[5] = (byte) temp_sv; // 低半字 setting temperature

			tmp_data[6] = (byte) (MyApplication.Modbus_CRC16(tmp_data, 6) & 0xff);
			tmp_data[7] = (byte) (MyApplication.Modbus_CRC16(tmp_data, 6) >> 8 & 0xff);

			String msg_data = "";
			for (int i = 0; i < 8; i++) {

				String temp = Integer.toHexString(tmp_data[i] & 0xff);
				if (temp.length() == 1) {
					msg_data += "0";
				}
				msg_data += temp;
			}

			JsonObject jsonObject0 = new JsonObject();
			jsonObject0.addProperty(api_id, 9000);
			jsonObject0.addProperty(command, "passthrough");
			jsonObject0.addProperty("mac", selectDeviceMac);
			jsonObject0.addProperty("format", "string");

			System.out.println(msg_data);
			jsonObject0.addProperty("data", msg_data);

			String data = jsonObject0.toString();
			String json = mBlNetwork.requestDispatch(data);
			JsonParser parse = new JsonParser();
			JsonObject obj1 = parse.parse(json).getAsJsonObject();
			System.out.println(obj1.toString());
			errorCode = obj1.get("code").getAsInt();
			if (errorCode == 0) {
				System.out.println("设置温度成功");

				String msg_data1 = obj1.get("data").getAsString();
				ret = new byte[msg_data1.length() / 2];
				for (int i = 0; i < msg_data1.length() / 2; i++) {
					ret[i] = (byte) Integer.parseInt(msg_data1.substring(2 * i,
							2 * i + 2), 16);
				}
				if (MyApplication.Modbus_CRC16(ret, ret.length - 2) == ((ret[ret.length - 1] & 0xFF) << 8 | (ret[ret.length - 2]) & 0xFF)) {
					System.out.println("设置温度响应,校验正确");
					// On a checked reply, sv and byte 6 of the block take the sent value before
					// Refresh reads the block again.
					MyApplication.ret[6] = (byte) temp_sv;
					sv = temp_sv;
					myHandler.sendEmptyMessage(sv_msg1);
					// 校验成功
					new Thread() {

						@Override
						public void run() {
							Refresh();
						};
					}.start();
					return;
				} else {
					System.out.println("设置温度响应,校验失败");
				}
			}
			System.out.println("设置温度失败");
			myHandler.sendEmptyMessage(sv_msg3);
		}

	}

	/**
	 * Posts one message to myHandler carrying an int under a Bundle key. The message keeps its
	 * default what value.
	 */
	private class InputCheck_TimerTask extends TimerTask {

		@Override
		public void run() {
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			int state = 123;
			b.putInt("响应状态", state);
			msg.setData(b);
			msg.sendToTarget();

		}
	}

}
