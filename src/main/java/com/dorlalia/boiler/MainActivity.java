/*
 * Shows the saved devices in a draggable list, keeps that list and a history of probed devices in
 * step with what BLNetwork reports, and reads each device's registers to fill in the temperature
 * and power columns. Every network step sends a JSON command through mBlNetwork.requestDispatch
 * and parses the JSON string it returns. Refresh rebuilds the rows and starts a chain:
 * setPowerStatus runs QueryPower for one device on a worker thread, QueryPower posts a code to
 * myHandler on the UI thread, and the handler fills that row and calls setPowerStatus for the next
 * index. A tap on a row runs Query instead, and the reply bytes left in MyApplication.ret decide
 * how ControlDeviceActivity opens. Row i of devicelistItems describes entry i of deviceArrayList,
 * and taps, long-press edits and deletes all rely on that.
 */
package com.dorlalia.boiler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.blnetwork.BLNetwork;

import com.dorlalia.boiler.data.FileManager;
import com.dorlalia.boiler.modbus.MyApplication;
import com.dorlalia.boiler.view.DialogUtil;
import com.dorlalia.boiler.view.DragListAdapter;
import com.dorlalia.boiler.view.DragListView;
import com.dorlalia.boiler.view.OnResultInterface;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity implements OnResultInterface,
		SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Message id handled by mHandler. It is posted 2 ms after a pull-to-refresh and 2000 ms after
	 * a successful lock toggle.
	 */
	private static final int REFRESH_COMPLETE = 0X110;

	private SwipeRefreshLayout mSwipeLayout;

	/**
	 * Key names put into every request (api_id, command) and read from replies (CODE, MSG). They
	 * hold the key text, not values.
	 */
	private String api_id = "api_id";
	private String command = "command";
	private String CODE = "code";
	private String MSG = "msg";
	/**
	 * Shared instance from MyApplication. Each requestDispatch call takes a JSON request string
	 * and returns a JSON reply, which is parsed right after the call.
	 */
	private BLNetwork mBlNetwork;

	private TextView txt_refresh;
	private ImageView ivRefresh;
	private DragListView listView;
	private LinearLayout ll_probe;
	private LinearLayout ll_config;
	private TextView txt_change;
	private Context context = MainActivity.this;
	/**
	 * Rebuilt with a new DragListAdapter after each row is added. This activity is passed in as
	 * the OnResultInterface, so saveResult gets the rows back.
	 */
	private DragListAdapter adapter = null;
	/**
	 * Row maps with the keys device_icon, device_name, device_mac, set_temp, room_temp, power_on
	 * and device_state. The map at index i belongs to deviceArrayList entry i.
	 */
	ArrayList<Map<String, Object>> devicelistItems;

	/**
	 * Shown while a tapped row's Query runs. While it shows, taps are ignored, the back key is
	 * consumed and setPowerStatus starts no query.
	 */
	private Dialog progressbarDialog;

	/**
	 * Static selection read by Query and QueryPower on worker threads. The handler uses it to find
	 * the matching row and copies it to MyApplication before opening the control screen.
	 */
	private static DeviceInfo selectedDevice;
	private static String selectDeviceMac;
	private static String selectDeviceName;
	/**
	 * Reply code of the last passthrough. It is written on a worker thread and read in cases
	 * 0x0104 and 0x0201 to pick a message or an icon.
	 */
	private int errorCode = 0;

	/**
	 * Index of the next device in the power chain. Refresh resets it to 0, and setPowerStatus
	 * increments it after starting a query.
	 */
	private static int position;
	/**
	 * True while a power query runs. It shares the reply buffer and the selection fields with a
	 * tapped row's Query, so a tap made meanwhile waits in waitingTap until that query is handled.
	 */
	private boolean powerQuerying;
	/**
	 * -1 means no tap is waiting. A later tap during the same power query overwrites an earlier
	 * one, so only the last one is replayed.
	 */
	private int waitingTap = -1;

	/**
	 * FileManager keys: the saved device list, and the history of every device a probe has
	 * reported.
	 */
	private static String DEVICE_LIST_KEY = "device_list";
	private static String HISTORY_DEV_LIST_KEY = "find_device_list";
	/**
	 * probedDevices holds the device list from the last probe_list reply.
	 */
	ArrayList<DeviceInfo> deviceArrayList, probedDevices;
	ArrayList<DeviceInfo> deviceArrayListHis;
	/**
	 * Row index of the last long-press. The edit, lock and delete dialog callbacks read it after
	 * the menu has closed.
	 */
	int editPosition;

	// 创建handler用于接收消息
	Handler myHandler;
	/**
	 * Handles only REFRESH_COMPLETE: it re-probes, rebuilds the rows and restarts the power chain,
	 * then stops the swipe spinner.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == REFRESH_COMPLETE) {
				probe_and_update_List();
				Refresh();
				mSwipeLayout.setRefreshing(false);
			}
		}
	};

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// A non-null bundle means the system is recreating this activity. The process is killed
		// rather than restored, so state is only ever built fresh.
		if (arg0 != null) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		System.out.println("MainActivity onCreate");
		setContentView(R.layout.activity_main2);
		// mBlNetwork must be set before probe_and_update_List below sends its request.
		mBlNetwork = MyApplication.mBlNetwork;
		findView();
		progressbarDialog = DialogUtil.createLoadingDialog(context,
				getString(R.string.loading_dialog));
		// The adapter is bound to an empty row list first, so the list view has an adapter even
		// when no saved devices exist.
		devicelistItems = new ArrayList<Map<String, Object>>();
		adapter = new DragListAdapter(this, devicelistItems, this);
		listView.setAdapter(adapter);
		listView.setHeaderDividersEnabled(true);
		listView.setFooterDividersEnabled(true);

		setListener();
		// A missing file or an IOException leaves the list null, and it is replaced with an empty
		// list below.
		try {
			deviceArrayList = (ArrayList<DeviceInfo>) FileManager
					.readObjectFromFile(DEVICE_LIST_KEY);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			deviceArrayListHis = (ArrayList<DeviceInfo>) FileManager
					.readObjectFromFile(HISTORY_DEV_LIST_KEY);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (deviceArrayList == null) {
			deviceArrayList = new ArrayList<DeviceInfo>();
		}

		if (deviceArrayListHis == null) {
			deviceArrayListHis = new ArrayList<DeviceInfo>();
		}
		// MyApplication now holds this same list object, so later edits made here are visible
		// through it.
		MyApplication.deviceArrayList = deviceArrayList;
		// The probe runs before the rows are built, so saved entries already carry the probed name
		// and lock when their rows are drawn.
		probe_and_update_List();
		// Each row starts with "--°C" placeholders and a gray power icon until a power query fills
		// it. Any status other than NOT_INIT, LOCAL or REMOTE shows the offline icon.
		if (deviceArrayList.size() > 0) {
			for (int i = 0; i < deviceArrayList.size(); i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				DeviceInfo deviceInfo = deviceArrayList.get(i);
				if (deviceInfo.lock == 0) {
					map.put("device_icon", R.drawable.device_icon);
				} else {
					map.put("device_icon", R.drawable.device_icon2);
				}
				map.put("device_name", deviceInfo.getName());
				map.put("device_mac", deviceInfo.getMac());
				map.put("set_temp", "--°C");
				map.put("room_temp", "--°C");
				map.put("power_on", R.drawable.power_on_off_gray);
				String status = stateDevice(deviceInfo);
				System.out.println(status);
				if (status.equals("NOT_INIT")) {
					map.put("device_state", R.drawable.s_init);
				} else if (status.equals("LOCAL")) {
					map.put("device_state", R.drawable.s_local);
				} else if (status.equals("REMOTE")) {
					map.put("device_state", R.drawable.s_remote);
				} else {
					map.put("device_state", R.drawable.s_off_line);
				}
				devicelistItems.add(map);
				adapter = new DragListAdapter(this, devicelistItems, this);
				listView.setAdapter(adapter);
			}

		}
		// Runs on the UI thread and receives the codes that Query and QueryPower post from their
		// worker threads.
		myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 操作UI界面的代码
				switch (msg.what) {
				// Posted by the row tap handler right after it starts the Query thread.
				case 0x0101:
					progressbarDialog.show();
					break;

				// Query reply passed its CRC check. Bit 0 of ret[4] clear sends powerOff=true and
				// set sends false. The selection is published to MyApplication before the activity
				// starts, and the power chain is not resumed here.
				case 0x0102:
					progressbarDialog.dismiss();
					MyApplication.deviceArrayList = deviceArrayList;
					MyApplication.selectDeviceMac = selectDeviceMac;
					MyApplication.selectDeviceName = selectDeviceName;
					if ((MyApplication.ret[4] & 0x1) == 0) {
						Intent intent = new Intent(MainActivity.this,
								ControlDeviceActivity.class);
						Bundle bundle = new Bundle();
						bundle.putBoolean("powerOff", true);
						intent.putExtras(bundle);
						MainActivity.this.startActivity(intent);
					} else {
						Intent intent = new Intent(MainActivity.this,
								ControlDeviceActivity.class);
						Bundle bundle = new Bundle();
						bundle.putBoolean("powerOff", false);
						intent.putExtras(bundle);
						MainActivity.this.startActivity(intent);
					}
					break;
				// Query reply decoded but failed its CRC check.
				case 0x0103:
					progressbarDialog.dismiss();
					AlertDialog.Builder builder103 = new AlertDialog.Builder(
							context).setTitle(R.string.hint).setMessage(
							R.string.control_device_query_fail);
					builder103.setPositiveButton(getString(R.string.yes), null);
					builder103.create().show();
					// The power chain, held while the Query ran, goes on.
					if (!powerQuerying) {
						setPowerStatus(position);
					}
					break;
				// Query reply code was non-zero. Codes -1 through -7 each choose their own
				// message, and any other code keeps the generic failure text.
				case 0x0104:
					progressbarDialog.dismiss();
					String msg2 = context.getString(R.string.control_device_query_fail);
					if (errorCode == -1) {
						msg2 = context.getString(R.string.probe_list_code_error_1);
					} else if (errorCode == -2) {
						msg2 = context.getString(R.string.probe_list_code_error_2);
					} else if (errorCode == -3) {
						msg2 = context.getString(R.string.probe_list_code_error_3);
					} else if (errorCode == -4) {
						msg2 = context.getString(R.string.probe_list_code_error_4);
					} else if (errorCode == -5) {
						msg2 = context.getString(R.string.probe_list_code_error_5);
					} else if (errorCode == -6) {
						msg2 = context.getString(R.string.probe_list_code_error_6);
					} else if (errorCode == -7) {
						msg2 = context.getString(R.string.probe_list_code_error_7);
					}
					AlertDialog.Builder builder104 = new AlertDialog.Builder(
							context).setTitle(R.string.hint).setMessage(msg2);
					builder104.setPositiveButton(getString(R.string.yes), null);
					builder104.create().show();
					if (!powerQuerying) {
						setPowerStatus(position);
					}
					break;
				// QueryPower's register read passed its CRC check. Every row whose MAC equals
				// selectDeviceMac is filled from the bytes in MyApplication.ret.
				case 0x0105:
					MyApplication.deviceArrayList = deviceArrayList;
					MyApplication.selectDeviceMac = selectDeviceMac;
					MyApplication.selectDeviceName = selectDeviceName;
					for (Map<String, Object> map : devicelistItems) {
						if (map.get("device_mac").equals(selectDeviceMac)) {
							// Byte 5 counts half degrees. For example, 45 gives 45/2 = 22 with an
							// odd remainder, so it shows "22.5°C", and 44 shows "22.0°C".
							int room_temp = (MyApplication.ret[5] & 0xff);
							map.put("device_state", R.drawable.s_local);
							// getStateDeviceByMac returns "" when the reply has no status, and ""
							// falls through to the offline icon.
							String status = getStateDeviceByMac(map.get(
									"device_mac").toString());
							System.out.println("onActivityResult=" + status);
							if (status.equals("NOT_INIT")) {
								map.put("device_state", R.drawable.s_init);
							} else if (status.equals("LOCAL")) {
								map.put("device_state", R.drawable.s_local);
							} else if (status.equals("REMOTE")) {
								map.put("device_state", R.drawable.s_remote);
							} else {
								map.put("device_state", R.drawable.s_off_line);
							}
							// Placeholders are reset first, so when no mode branch below matches,
							// no value from an earlier query stays on screen.
							map.put("room_temp", "--°C");
							map.put("set_temp", "--°C");
							if (room_temp % 2 == 0) {
								map.put("room_temp", room_temp / 2 + ".0°C");
							} else {
								map.put("room_temp", room_temp / 2 + ".5°C");
							}
							// Bytes 6 and 18 use the same half-degree encoding as byte 5. Byte 8
							// is compared as a signed byte with 0, 1 and 2 below.
							int RS485_WHeat = ((MyApplication.ret[6] & 0xff));
							int RS485_WCool = ((MyApplication.ret[18] & 0xff));
							byte RS485_MS = MyApplication.ret[8];
							// This is bit 5 of byte 4 (rtd_open), shifted down to 0 or 1.
							int rtd_open = (MyApplication.ret[4] & 0x20) >> 5;
							// This is the same bit 0 of byte 4 that case 0x0102 uses to choose
							// powerOff.
							if ((MyApplication.ret[4] & 0x1) == 0) {
								map.put("power_on", R.drawable.power_on_off_gray);
							} else {
								map.put("power_on", R.drawable.power_on_off);
							}
							String RS485_WHeat_str;
							if (RS485_WHeat % 2 == 0) {
								RS485_WHeat_str = RS485_WHeat / 2 + ".0°C";
							} else {
								RS485_WHeat_str = RS485_WHeat / 2 + ".5°C";
							}

							String RS485_WCool_str;
							if (RS485_WCool % 2 == 0) {
								RS485_WCool_str = RS485_WCool / 2 + ".0°C";
							} else {
								RS485_WCool_str = RS485_WCool / 2 + ".5°C";
							}
							// Mode 0 shows the heat value. Mode 1 shows the cool value only when
							// rtd_open is 1, so with 0 it stays "--°C". Mode 2 picks heat when
							// rtd_open is 1 and cool otherwise, and a raw 0 shows as "0°C".
							if (RS485_MS == 0) {
								map.put("set_temp", RS485_WHeat_str);
							}
							if ((RS485_MS == 1) && (rtd_open == 1)) {
								map.put("set_temp", RS485_WCool_str);
							}
							if (RS485_MS == 2) {
								if (rtd_open == 1) {
									if (RS485_WHeat == 0) {
										map.put("set_temp", "0°C");
									} else {
										map.put("set_temp", RS485_WHeat_str);
									}

								} else {
									if (RS485_WCool == 0) {
										map.put("set_temp", "0°C");
									} else {
										map.put("set_temp", RS485_WCool_str);
									}

								}
							}
						}
					}
					// The row is redrawn first, then the chain goes on with the index
					// setPowerStatus already advanced.
					adapter.notifyDataSetChanged();
					setPowerStatus(position);
					break;
				// The device was not LOCAL or REMOTE, or the register reply failed its CRC. The
				// row is left unchanged and the chain moves on.
				case 0x0106:
					setPowerStatus(position);
					break;
				// Passthrough code was non-zero. Only code -7 changes the row, to the s_remote2
				// icon.
				case 0x0201:
					for (Map<String, Object> map : devicelistItems) {
						if (map.get("device_mac").equals(selectDeviceMac)) {
							if (errorCode == -7) {
								map.put("device_state", R.drawable.s_remote2);
							}
						}
					}
					adapter.notifyDataSetChanged();
					setPowerStatus(position);
					break;
				default:
					break;
				}
			}
		};

	}

	/**
	 * This queries one device and advances position. It does nothing once p is past the end of the
	 * list, or while a tapped row's Query runs, and that ends the chain. A waiting tap goes first.
	 */
	private void setPowerStatus(final int p) {
		// Cleared first because every handler case reaches this method only after the previous
		// power query has been handled.
		powerQuerying = false;
		// The waiting tap is replayed through the normal click listener with a null view, and
		// position is not advanced. If that Query fails (0x0103/0x0104), the chain resumes at the
		// same index. On success it waits until Refresh runs again, for example from onResume.
		if (waitingTap >= 0) {
			int tap = waitingTap;
			waitingTap = -1;
			listView.performItemClick(null, tap, tap);
			return;
		}
		// QueryPower reads selectDeviceMac when its thread runs, so the selection must not change
		// until its reply is handled. powerQuerying and the dialog check keep taps and other
		// queries away meanwhile.
		if (deviceArrayList.size() > p && !progressbarDialog.isShowing()) {
			selectedDevice = deviceArrayList.get(p);
			selectDeviceMac = selectedDevice.getMac();
			selectDeviceName = selectedDevice.getName();
			new Thread() {
				public void run() {
					QueryPower();
				};
			}.start();
			// position is advanced here, so the handler cases pass the next index on their next
			// call.
			position++;
			powerQuerying = true;
		}
	}

	@Override
	protected void onResume() {
		System.out.println("MainActivity onResume");
		// Runs on every return to this screen, including back from ControlDeviceActivity and
		// ProbeDeviceActivity, so states are asked for again and the chain restarts at the first
		// device.
		probe_and_update_List();
		Refresh();
		super.onResume();
	}

	@Override
	protected void onStop() {
		// Saves the current order, names and lock values so that they survive the activity
		// stopping.
		FileManager.writeObjectToFile(DEVICE_LIST_KEY, deviceArrayList);
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is swallowed while the loading dialog shows. Otherwise the list is saved, result
		// 222 is set and the activity finishes before super handles the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (progressbarDialog != null && progressbarDialog.isShowing()) {
				return true;
			}
			FileManager.writeObjectToFile(DEVICE_LIST_KEY, deviceArrayList);

			this.setResult(222, getIntent());
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 123456 is the one ProbeDeviceActivity is started with. The history list is
		// reloaded whatever its result is, and is empty while no history file exists.
		if (requestCode == 123456) {
			try {
				deviceArrayListHis = (ArrayList<DeviceInfo>) FileManager
						.readObjectFromFile(HISTORY_DEV_LIST_KEY);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (deviceArrayListHis == null) {
				deviceArrayListHis = new ArrayList<DeviceInfo>();
			}
		}
		// Result 456789 means the probe screen published its chosen device in
		// MyApplication.selectDeviceMac and selectedDevice. The loop leaves i equal to the size
		// only when no saved MAC matches, and only then is a row added.
		if (requestCode == 123456 && resultCode == 456789) {
			probe_and_update_List();
			System.out.println(MyApplication.selectDeviceMac);
			selectDeviceMac = MyApplication.selectDeviceMac;
			selectedDevice = MyApplication.selectedDevice;
			DeviceInfo existDevice = null;
			int i = 0;
			for (i = 0; i < deviceArrayList.size(); i++) {
				existDevice = deviceArrayList.get(i);
				if (selectDeviceMac.equals(existDevice.mac)) {
					break;
				}
			}
			if (i >= deviceArrayList.size()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("device_icon", R.drawable.device_icon);
				map.put("device_name", selectedDevice.getName());
				map.put("device_mac", selectedDevice.getMac());
				map.put("device_state", R.drawable.s_local);
				// The device is registered with BLNetwork before its state is asked and before it
				// is appended to the saved list.
				addDevice(selectedDevice);
				// existDevice is null only when the saved list was empty, so the first device ever
				// added keeps the s_local icon without a state request.
				if (null != existDevice) {
					String status = stateDevice(selectedDevice);
					System.out.println("onActivityResult=" + status);
					if (status.equals("NOT_INIT")) {
						map.put("device_state", R.drawable.s_init);
					} else if (status.equals("LOCAL")) {
						map.put("device_state", R.drawable.s_local);
					} else if (status.equals("REMOTE")) {
						map.put("device_state", R.drawable.s_remote);
					} else {
						map.put("device_state", R.drawable.s_off_line);
					}
				}
				map.put("set_temp", "--°C");
				map.put("room_temp", "--°C");
				// The new row starts with the colored power icon until a power query replaces it.
				map.put("power_on", R.drawable.power_on_off);
				devicelistItems.add(map);
				adapter = new DragListAdapter(this, devicelistItems, this);
				listView.setAdapter(adapter);
				// Appended last so that its index matches the row just added to devicelistItems.
				deviceArrayList.add(selectedDevice);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void findView() {
		txt_refresh = (TextView) findViewById(R.id.txt_refresh);
		ivRefresh = (ImageView) findViewById(R.id.iv_refresh);
		listView = (DragListView) findViewById(R.id.device_list_view);
		ll_probe = (LinearLayout) findViewById(R.id.ll_probe);
		ll_config = (LinearLayout) findViewById(R.id.ll_config);
		txt_change = (TextView) findViewById(R.id.txt_drag_menu);
		mSwipeLayout = (SwipeRefreshLayout) this
				.findViewById(R.id.swipeRefreshLayout);
		// The pull gesture calls onRefresh on this activity.
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorSchemeResources(
				android.R.color.holo_blue_bright);
	}

	/**
	 * Sends device_add (api_id 12) for the static selectedDevice with every DeviceInfo field. The
	 * reply is parsed but none of its fields are read.
	 */
	private void addDevice() {
		// 创建json对象
		JsonObject json1 = new JsonObject();
		// 设置json对象参数
		json1.addProperty(api_id, 12);
		json1.addProperty(command, "device_add");
		json1.addProperty("mac", selectedDevice.getMac());
		json1.addProperty("type", selectedDevice.getType());
		json1.addProperty("name", selectedDevice.getName());
		json1.addProperty("lock", selectedDevice.getLock());
		json1.addProperty("password", selectedDevice.getPassword());
		json1.addProperty("id", selectedDevice.getId());
		json1.addProperty("subdevice", selectedDevice.getSubdevice());
		json1.addProperty("key", selectedDevice.getKey());
		// 获取请求json字符串
		String post_json = json1.toString();
		String device_json = mBlNetwork.requestDispatch(post_json);
		JsonParser parser = new JsonParser();
		JsonObject jsonobj = parser.parse(device_json).getAsJsonObject();

	}

	/**
	 * Same device_add request as the no-argument version, built from the given device.
	 * onActivityResult calls this one before it queries the state.
	 */
	private void addDevice(DeviceInfo deviceInfo) {
		// 创建json对象
		JsonObject json1 = new JsonObject();
		// 设置json对象参数
		json1.addProperty(api_id, 12);
		json1.addProperty(command, "device_add");
		json1.addProperty("mac", deviceInfo.getMac());
		json1.addProperty("type", deviceInfo.getType());
		json1.addProperty("name", deviceInfo.getName());
		json1.addProperty("lock", deviceInfo.getLock());
		json1.addProperty("password", deviceInfo.getPassword());
		json1.addProperty("id", deviceInfo.getId());
		json1.addProperty("subdevice", deviceInfo.getSubdevice());
		json1.addProperty("key", deviceInfo.getKey());
		// 获取请求json字符串
		String post_json = json1.toString();
		String device_json = mBlNetwork.requestDispatch(post_json);
		JsonParser parser = new JsonParser();
		JsonObject jsonobj = parser.parse(device_json).getAsJsonObject();

	}

	/**
	 * Sends device_delete (api_id 14), which identifies the device by MAC alone.
	 */
	private void delDevice(DeviceInfo deviceInfo) {
		// 创建json对象
		JsonObject json1 = new JsonObject();
		// 设置json对象参数
		json1.addProperty(api_id, 14);
		json1.addProperty(command, "device_delete");
		json1.addProperty("mac", deviceInfo.getMac());
		// 获取请求json字符串
		String post_json = json1.toString();
		String device_json = mBlNetwork.requestDispatch(post_json);
		JsonParser parser = new JsonParser();
		JsonObject jsonobj = parser.parse(device_json).getAsJsonObject();

	}

	/**
	 * A null device or an empty MAC returns NOT_INIT without any network call. Otherwise it sends
	 * device_state (api_id 16) and returns the status string, or NOT_INIT when the reply has none.
	 */
	private String stateDevice(DeviceInfo deviceInfo) {
		if (deviceInfo == null || TextUtils.isEmpty(deviceInfo.getMac())) {
			return "NOT_INIT";
		}
		JsonObject json2 = new JsonObject();
		json2.addProperty(api_id, 16);
		json2.addProperty(command, "device_state");
		json2.addProperty("mac", deviceInfo.getMac());
		String post_json2 = json2.toString();
		String return_json = mBlNetwork.requestDispatch(post_json2);
		JsonParser parser = new JsonParser();
		JsonObject jsonobj = parser.parse(return_json).getAsJsonObject();
		String value = "NOT_INIT";
		if (jsonobj.get("status") != null) {
			value = jsonobj.get("status").getAsString();
		}
		return value;
	}

	/**
	 * Same device_state request as stateDevice, but a missing status yields "" instead of
	 * NOT_INIT, so callers show the offline icon rather than the init icon.
	 */
	private String getStateDeviceByMac(String mac) {
		JsonObject json2 = new JsonObject();
		json2.addProperty(api_id, 16);
		json2.addProperty(command, "device_state");
		json2.addProperty("mac", mac);
		String post_json2 = json2.toString();
		String return_json = mBlNetwork.requestDispatch(post_json2);
		JsonParser parser = new JsonParser();
		JsonObject jsonobj = parser.parse(return_json).getAsJsonObject();
		String value = "";
		if (jsonobj.get("status") != null) {
			value = jsonobj.get("status").getAsString();
		}
		return value;
	}

	/**
	 * Sends probe_list (api_id 11) and maps the reply's list array into DeviceInfo objects with
	 * Gson. Saved devices are only updated here and never added, while the history list gains
	 * every probed MAC it lacked.
	 */
	public void probe_and_update_List() {
		JsonObject json1 = new JsonObject();
		json1.addProperty(api_id, 11);
		json1.addProperty(command, "probe_list");
		String post_json1 = json1.toString();
		String json_ret1 = mBlNetwork.requestDispatch(post_json1);
		System.out.println(json_ret1);
		JsonParser parser = new JsonParser();
		JsonObject jsonobj = parser.parse(json_ret1).getAsJsonObject();
		int code = jsonobj.get(CODE).getAsInt();
		String msg = jsonobj.get(MSG).getAsString();
		JsonArray list = jsonobj.get("list").getAsJsonArray();
		Gson gson = new Gson();
		probedDevices = gson.fromJson(list,
				new TypeToken<ArrayList<DeviceInfo>>() {
				}.getType());
		boolean add = false;
		// For each probed device, saved and history entries with the same MAC copy name, key,
		// lock, password, subdevice and type. id and mac are not copied.
		for (int i = 0; i < probedDevices.size(); i++) {

			DeviceInfo de = probedDevices.get(i);
			for (int j = 0; j < deviceArrayList.size(); j++) {
				if (de.getMac().equals(deviceArrayList.get(j).getMac())) {
					deviceArrayList.get(j).setName(de.getName());
					deviceArrayList.get(j).setKey(de.getKey());
					deviceArrayList.get(j).setLock(de.getLock());
					deviceArrayList.get(j).setPassword(de.getPassword());
					deviceArrayList.get(j).setSubdevice(de.getSubdevice());
					deviceArrayList.get(j).setType(de.getType());
				}
			}
			// add stays true only when no history entry matched. For example, with history [A] and
			// a probe of [A, B], A is updated and B is appended.
			add = true;
			for (int j = 0; j < deviceArrayListHis.size(); j++) {
				if (de.getMac().equals(deviceArrayListHis.get(j).getMac())) {
					deviceArrayListHis.get(j).setName(de.getName());
					deviceArrayListHis.get(j).setKey(de.getKey());
					deviceArrayListHis.get(j).setLock(de.getLock());
					deviceArrayListHis.get(j).setPassword(de.getPassword());
					deviceArrayListHis.get(j).setSubdevice(de.getSubdevice());
					deviceArrayListHis.get(j).setType(de.getType());
					add = false;
				}
			}
			if (add) {
				deviceArrayListHis.add(de);
			}
			// History is written once per probed device, and the saved list once after the loop,
			// even when the probe found nothing.
			FileManager.writeObjectToFile(HISTORY_DEV_LIST_KEY,
					deviceArrayListHis);
		}
		FileManager.writeObjectToFile(DEVICE_LIST_KEY, deviceArrayList);
	}

	/**
	 * Sends one fixed passthrough request (api_id 9000) to selectDeviceMac on a worker thread. It
	 * decodes the hex reply into MyApplication.ret and posts 0x0102, 0x0103 or 0x0104 to
	 * myHandler.
	 */
	public void Query() {
		JsonObject json1 = new JsonObject();
		json1.addProperty(api_id, 9000);
		json1.addProperty(command, "passthrough");
		json1.addProperty("mac", selectDeviceMac);
		json1.addProperty("format", "string");
		json1.addProperty("data", "01030000001705c4");
		String post_json1 = json1.toString();
		String json_ret1 = mBlNetwork.requestDispatch(post_json1);
		JsonParser parser = new JsonParser();
		JsonObject jsonobj = parser.parse(json_ret1).getAsJsonObject();
		System.out.println(jsonobj.toString());
		int code = jsonobj.get("code").getAsInt();
		String msg = jsonobj.get("msg").getAsString();
		// Stored before branching, so case 0x0104 sees this reply's code.
		errorCode = code;
		System.out.println(code);
		System.out.println(msg);
		if (code == 0) {
			System.out.println("设备查询成功");
			String s = jsonobj.get("data").getAsString();
			System.out.println(s);
			System.out.println(s.length());
			// Each pair of hex characters becomes one byte from ret[0] on. "ff" parses to 255 and
			// casts to -1, which readers undo with & 0xff. An odd trailing character is ignored.
			for (int i = 0; i < s.length() / 2; i++) {
				MyApplication.ret[i] = (byte) (Integer.parseInt(
						s.substring((i) * 2, (i) * 2 + 2), 16));
			}
			System.out.println(MyApplication.ret.length);
			// The CRC is computed over all bytes except the last two, and compared with those two
			// read low byte first. For example, trailing bytes 0x34 0x12 give rcv_crc 0x1234.
			int crc = MyApplication.Modbus_CRC16(MyApplication.ret,
					s.length() / 2 - 2);
			int hCrc = MyApplication.ret[s.length() / 2 - 1];
			hCrc = (hCrc & 0xff) << 8;
			int lCrc = MyApplication.ret[s.length() / 2 - 2];
			lCrc = lCrc & 0xff;
			int rcv_crc = hCrc | lCrc;
			if (crc == rcv_crc) {
				System.out.println("校验正确");
				myHandler.sendEmptyMessage(0x0102);
			} else {
				System.out.println("设备查询失败");
				myHandler.sendEmptyMessage(0x0103);
			}
		} else {
			System.out.println("设备查询失败");
			myHandler.sendEmptyMessage(0x0104);
		}
	}

	/**
	 * Runs on the worker thread started by setPowerStatus. It first asks for the device state and
	 * reads registers only when the status is LOCAL or REMOTE, then posts 0x0105, 0x0106 or
	 * 0x0201.
	 */
	public void QueryPower() {
		JsonObject json1 = new JsonObject();
		json1.addProperty(api_id, 16);
		json1.addProperty(command, "device_state");
		json1.addProperty("mac", selectDeviceMac);
		String post_json1 = json1.toString();
		String json_ret1 = mBlNetwork.requestDispatch(post_json1);
		JsonParser parser = new JsonParser();
		JsonObject jsonobj = parser.parse(json_ret1).getAsJsonObject();
		String value = "NOT_INIT";
		if (jsonobj.get("status") != null) {
			value = jsonobj.get("status").getAsString();
		}
		if (value.equals("LOCAL") || value.equals("REMOTE")) {

		} else {
			System.out.println("设备查询失败");
			myHandler.sendEmptyMessage(0x0106);
			return;
		}
		// json1 is reused. addProperty replaces a member with the same name, so api_id, command
		// and mac are overwritten and the last data value is the only one sent.
		json1.addProperty(api_id, 9000);
		json1.addProperty(command, "passthrough");
		json1.addProperty("mac", selectDeviceMac);
		json1.addProperty("format", "string");
		json1.addProperty("data", "010300000016c404");
		json1.addProperty("data", "01030000001705c4");
		json1.addProperty("data", "010300000008440c");
		post_json1 = json1.toString();
		json_ret1 = mBlNetwork.requestDispatch(post_json1);
		parser = new JsonParser();
		jsonobj = parser.parse(json_ret1).getAsJsonObject();
		System.out.println(jsonobj.toString());
		int code = jsonobj.get("code").getAsInt();
		String msg = jsonobj.get("msg").getAsString();
		System.out.println("mac:" + selectDeviceMac + ",code:" + code);
		System.out.println(msg);
		errorCode = code;
		if (code == 0) {
			System.out.println("设备查询成功");
			String s = jsonobj.get("data").getAsString();
			System.out.println(s);
			System.out.println(s.length());
			// Decoded into the same shared ret buffer as Query, with the same hex-pair and CRC
			// rules.
			for (int i = 0; i < s.length() / 2; i++) {
				MyApplication.ret[i] = (byte) (Integer.parseInt(
						s.substring((i) * 2, (i) * 2 + 2), 16));
			}
			System.out.println(MyApplication.ret.length);
			int crc = MyApplication.Modbus_CRC16(MyApplication.ret,
					s.length() / 2 - 2);
			int hCrc = MyApplication.ret[s.length() / 2 - 1];
			hCrc = (hCrc & 0xff) << 8;
			int lCrc = MyApplication.ret[s.length() / 2 - 2];
			lCrc = lCrc & 0xff;
			int rcv_crc = hCrc | lCrc;
			if (crc == rcv_crc) {
				System.out.println("校验正确");
				myHandler.sendEmptyMessage(0x0105);
			} else {
				System.out.println("设备查询失败");
				myHandler.sendEmptyMessage(0x0106);
			}
		} else {
			System.out.println("设备查询失败");
			myHandler.sendEmptyMessage(0x0201);
		}
	}

	/**
	 * Reads the history file itself rather than deviceArrayListHis. Each entry with a matching MAC
	 * is renamed unless isDel, then the file is rewritten. With isDel true the entry is left
	 * unchanged. A read failure propagates as IOException.
	 */
	private void updateProbeDeviceList(String mac, String name, boolean isDel)
			throws IOException {
		ArrayList<DeviceInfo> deviceFindArrayList = (ArrayList<DeviceInfo>) FileManager
				.readObjectFromFile(HISTORY_DEV_LIST_KEY);
		if (deviceFindArrayList != null && deviceFindArrayList.size() > 0) {
			for (int i = 0; i < deviceFindArrayList.size(); i++) {
				if (deviceFindArrayList.get(i).getMac().equals(mac)) {
					if (!isDel) {
						deviceFindArrayList.get(i).setName(name);
					}
					FileManager.writeObjectToFile(HISTORY_DEV_LIST_KEY,
							deviceFindArrayList);
				}
			}
		}
	}

	/**
	 * Rebuilds every row from deviceArrayList with placeholders and a fresh state request per
	 * device. When the saved list is empty, the existing rows are left as they are.
	 */
	public void Refresh() {
		if (deviceArrayList.size() > 0) {
			devicelistItems.clear();
			for (int i = 0; i < deviceArrayList.size(); i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				DeviceInfo deviceInfo = deviceArrayList.get(i);
				if (deviceInfo.lock == 0) {
					map.put("device_icon", R.drawable.device_icon);
				} else {
					map.put("device_icon", R.drawable.device_icon2);
				}
				map.put("device_name", deviceInfo.getName());
				map.put("device_mac", deviceInfo.getMac());
				map.put("set_temp", "--°C");
				map.put("room_temp", "--°C");
				map.put("power_on", R.drawable.power_on_off_gray);
				String status = stateDevice(deviceInfo);
				System.out.println("查询设备状态:" + status);
				if (status.equals("NOT_INIT")) {
					map.put("device_state", R.drawable.s_init);
				} else if (status.equals("LOCAL")) {
					map.put("device_state", R.drawable.s_local);
				} else if (status.equals("REMOTE")) {
					map.put("device_state", R.drawable.s_remote);
				} else {
					map.put("device_state", R.drawable.s_off_line);
				}
				devicelistItems.add(map);
				adapter = new DragListAdapter(this, devicelistItems, this);
				listView.setAdapter(adapter);
			}

		}
		position = 0;
		// A chain still running starts again from the first device; a second one is not started.
		if (!powerQuerying) {
			setPowerStatus(position);
		}

	}

	private void setListener() {
		txt_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Both refresh controls probe and then rebuild. The refresh icon also shows a
				// toast.
				probe_and_update_List();
				Refresh();
			}
		});
		ivRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				probe_and_update_List();
				Refresh();
				Toast.makeText(
						MainActivity.this,
						MainActivity.this.getString(R.string.refresh_hint),
						Toast.LENGTH_LONG).show();
			}
		});
		txt_change.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// DragListView.FLAG switches drag mode. Swipe refresh is enabled only while FLAG
				// is false.
				if (DragListView.FLAG) {
					DragListView.FLAG = false;
					txt_change.setText(R.string.main_change_edit);
					mSwipeLayout.setEnabled(true);
				} else {
					DragListView.FLAG = true;
					txt_change.setText(R.string.main_change_move);
					mSwipeLayout.setEnabled(false);
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				System.out.println("短按");
				// Taps are ignored while a query is already in progress. A tap during a power
				// query waits for it, and setPowerStatus makes it.
				if (progressbarDialog != null && progressbarDialog.isShowing()) {
					return;
				}
				if (powerQuerying) {
					waitingTap = arg2;
					return;
				}
				// arg2 indexes deviceArrayList directly, which relies on rows and saved entries
				// sharing indexes.
				selectedDevice = deviceArrayList.get(arg2);
				selectDeviceMac = selectedDevice.getMac();
				selectDeviceName = selectedDevice.getName();
				new Thread() {
					public void run() {
						Query();
					};
				}.start();
				// Showing the dialog through the handler blocks further taps and power queries
				// until case 0x0102, 0x0103 or 0x0104 dismisses it.
				myHandler.sendEmptyMessage(0x0101);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				System.out.println("长按");
				// The position parameter hides the static position field inside this listener. The
				// row index is kept in editPosition for the dialog callbacks.
				editPosition = position;
				AlertDialog.Builder alertBuilder1 = new AlertDialog.Builder(
						context).setTitle(
						getString(R.string.main_edit)
								+ deviceArrayList.get(editPosition).mac);
				String lock;
				// The second menu entry reads main_lock when lock is 0 and main_unlock otherwise,
				// and the same text titles its confirm dialog.
				if (deviceArrayList.get(editPosition).lock == 0) {
					lock = getString(R.string.main_lock);
				} else {
					lock = getString(R.string.main_unlock);
				}
				// 创建对话框
				alertBuilder1.setItems(
						new String[] { getString(R.string.main_modify),
								lock, getString(R.string.main_delete) },
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									// Rename: sends device_update (api_id 13) with the MAC and the
									// new name on the UI thread. On code 0 it updates the saved
									// entry and the history file, then rebuilds the rows.
									LinearLayout loginlayout = (LinearLayout) getLayoutInflater()
											.inflate(
													R.layout.modify_device_name,
													null);
									final TextView tv_name = (TextView) loginlayout
											.findViewById(R.id.name);
									tv_name.setText(deviceArrayList
											.get(editPosition).name);
									AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
											context)
											.setTitle(
													getString(R.string.main_modify)
															+ "\n"
															+ deviceArrayList
																	.get(editPosition).mac)
											.setView(loginlayout)
											.setPositiveButton(
													getString(R.string.yes),
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															System.out
																	.println(tv_name
																			.getText());
															// 创建json对象
															JsonObject json1 = new JsonObject();
															// 设置json对象参数
															json1
																	.addProperty(
																			api_id,
																			13);
															json1
																	.addProperty(
																			command,
																			"device_update");
															json1.addProperty(
																	"mac",
																	deviceArrayList
																			.get(editPosition).mac);
															json1.addProperty(
																	"name",
																	tv_name.getText()
																			.toString());
															// 获取请求json字符串
															String post_json = json1
																	.toString();
															String device_json = mBlNetwork
																	.requestDispatch(post_json);
															JsonParser parser = new JsonParser();
															JsonObject jsonobj = parser
																	.parse(
																			device_json)
																	.getAsJsonObject();
															System.out
																	.println(jsonobj
																			.toString());
															int code = jsonobj
																	.get(
																			"code")
																	.getAsInt();
															if (code == 0) {
																System.out
																		.println("修改名字成功");
																deviceArrayList
																		.get(
																				editPosition)
																		.setName(
																				tv_name.getText()
																						.toString());
																try {
																	updateProbeDeviceList(
																			deviceArrayList
																					.get(editPosition).mac,
																			tv_name
																					.getText()
																					.toString(),
																			false);
																} catch (IOException e) {
																	e.printStackTrace();
																}
																Refresh();
															} else {
																Toast
																		.makeText(
																				context,
																				R.string.main_modify_fail,
																				Toast.LENGTH_SHORT)
																		.show();
															}
														}
													})
											.setNegativeButton(
													getString(R.string.cancel),
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
														}
													});
									Dialog dialog1 = alertBuilder.create();
									dialog1.show();
									break;
								case 1:
									// Lock toggle: sends the opposite of the current lock value.
									// On code 0 it flips the local value, rebuilds the rows, and
									// 2000 ms later mHandler probes and rebuilds again.
									final String finalLock = lock;
									AlertDialog.Builder alertBuilder2 = new AlertDialog.Builder(
											context)
											.setTitle(
													finalLock
															+ "\n"
															+ deviceArrayList
																	.get(editPosition).mac)
											.setPositiveButton(
													getString(R.string.yes),
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															// 创建json对象
															JsonObject json1 = new JsonObject();
															// 设置json对象参数
															json1
																	.addProperty(
																			api_id,
																			13);
															json1
																	.addProperty(
																			command,
																			"device_update");
															json1.addProperty(
																	"mac",
																	deviceArrayList
																			.get(editPosition).mac);
															if (deviceArrayList
																	.get(editPosition).lock == 0) {
																json1
																		.addProperty(
																				"lock",
																				1);
															} else {
																json1
																		.addProperty(
																				"lock",
																				0);
															}
															// 获取请求json字符串
															String post_json = json1
																	.toString();
															String device_json = mBlNetwork
																	.requestDispatch(post_json);
															JsonParser parser = new JsonParser();
															JsonObject jsonobj = parser
																	.parse(
																			device_json)
																	.getAsJsonObject();
															System.out
																	.println(jsonobj
																			.toString());
															int code = jsonobj
																	.get(
																			"code")
																	.getAsInt();
															if (code == 0) {
																System.out
																		.println("锁定/解锁温控器成功");
																if (deviceArrayList
																		.get(
																				editPosition).lock == 0) {
																	deviceArrayList
																			.get(
																					editPosition)
																			.setLock(
																					1);
																} else {
																	deviceArrayList
																			.get(
																					editPosition)
																			.setLock(
																					0);
																}
																Refresh();
																mHandler
																		.sendEmptyMessageDelayed(
																				REFRESH_COMPLETE,
																				2000);
															} else {
																Toast
																		.makeText(
																				context,
																				finalLock
																						+ "失败",
																				Toast.LENGTH_SHORT)
																		.show();
															}
														}
													})
											.setNegativeButton(
													getString(R.string.cancel),
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
														}
													});
									Dialog dialog2 = alertBuilder2.create();
									dialog2.show();
									break;
								// Delete first asks for confirmation; the two helpers below add
								// its buttons.
								case 2:
									AlertDialog.Builder alertBuilder3 = new AlertDialog.Builder(
											context).setTitle(
											getString(R.string.main_delete)
													+ "\n"
													+ deviceArrayList
															.get(editPosition).mac);
									setPositiveButton(alertBuilder3);
									setNegativeButton(alertBuilder3);

									Dialog dialog3 = alertBuilder3.create();
									dialog3.show();
									break;
								}
							}
						});
				Dialog dialog1 = alertBuilder1.create();
				dialog1.show();
				return true;
			}
		});
		ll_probe.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, ProbeDeviceActivity.class);
				startActivityForResult(intent, 123456);
			}
		});
		ll_config.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, ConfigDeviceActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Deletes the entry at editPosition from the rows, the history file and the saved list, then
	 * saves the list.
	 */
	private AlertDialog.Builder setPositiveButton(AlertDialog.Builder builder) {
		return builder.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						System.out.println("单击了【确定】按钮！");
						// The row is removed before the list entry. The MAC must still be read
						// from deviceArrayList at the same index before that entry is removed,
						// because both lists share editPosition.
						devicelistItems.remove(editPosition);
						// Setting the same adapter again redraws the list without the removed row.
						listView.setAdapter(adapter);
						try {
							updateProbeDeviceList(
									deviceArrayList.get(editPosition).mac,
									"", true);
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Removed only after its MAC has been read above. The saved file is
						// rewritten at once.
						deviceArrayList.remove(editPosition);
						FileManager.writeObjectToFile(DEVICE_LIST_KEY,
								deviceArrayList);
					}
				});
	}

	/**
	 * Cancel only logs, and nothing is changed.
	 */
	private AlertDialog.Builder setNegativeButton(AlertDialog.Builder builder) {
		return builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						System.out.println("单击了【取消】按钮！");
					}
				});
	}

	/**
	 * Rebuilds deviceArrayList in the order of the given rows, matching each row's MAC with
	 * endsWith and taking the first match. For example, rows [B, A] with a list of [A, B] give [B,
	 * A]. A device with no row is dropped. Clearing and refilling keeps the same list object that
	 * MyApplication holds.
	 */
	@Override
	public void saveResult(ArrayList<Map<String, Object>> devicelistItems) {
		ArrayList<DeviceInfo> orderedDevices = new ArrayList<DeviceInfo>();
		for (int i = 0; i < devicelistItems.size(); i++) {
			System.out.println("result device_name="
					+ devicelistItems.get(i).get("device_name"));
			System.out.println("result device_mac="
					+ devicelistItems.get(i).get("device_mac"));
			for (int j = 0; j < deviceArrayList.size(); j++) {
				if (deviceArrayList.get(j).getMac()
						.endsWith(devicelistItems.get(i).get("device_mac").toString())) {
					orderedDevices.add(deviceArrayList.get(j));
					break;
				}
			}
		}
		deviceArrayList.clear();
		for (DeviceInfo i : orderedDevices) {
			deviceArrayList.add(i);
		}
	}

	@Override
	public void onRefresh() {
		// The 2 ms delay lets the gesture finish. The handler stops the spinner after probing and
		// rebuilding.
		mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2);
	}

}
