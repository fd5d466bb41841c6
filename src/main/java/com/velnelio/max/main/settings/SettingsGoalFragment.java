/*
 * Lets the user pick daily step, calorie and sleep goals with a shared pair of wheels, and store
 * them for the current profile. It also runs a full reset that tells the band to clear itself and
 * then wipes the app's database and preferences. The reset goes over the audio jack when a headset
 * is plugged in, with a modulated tone out and a recording task listening for the answer.
 * Otherwise it goes over Bluetooth LE, through scan, connect, notify and write broadcasts from the
 * bound MaxBLEService. Timer threads and receivers pass their results through myHandler, so the
 * dialog and toast work runs on the main thread.
 */
package com.velnelio.max.main.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnelio.max.R;
import com.velnelio.max.audio.AudioTrackManager;
import com.velnelio.max.audio.RecordTask;
import com.velnelio.max.been.Goal;
import com.velnelio.max.database.DatabaseProvider;
import com.velnelio.max.global.Global;
import com.velnelio.max.helper.DialogHelper;
import com.velnelio.max.helper.FragmentHelper;
import com.velnelio.max.helper.ParserHelper;
import com.velnelio.max.helper.SyncHelper;
import com.velnelio.max.helper.WheelHelper;
import com.velnelio.max.main.ActivityFragment;
import com.velnelio.max.main.MainActivity;
import com.velnelio.max.main.SettingsFragment;
import com.velnelio.max.service.MaxBLEService;
import com.velnelio.max.splash.BluetoothActivity;

import java.util.Timer;
import java.util.TimerTask;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class SettingsGoalFragment extends Fragment {

	/**
	 * Values for clickButton, naming which goal button opened the wheel; the zero it starts with
	 * matches none of them.
	 */
	private static final int GOAL_BURN = 1;
	private static final int GOAL_STEP = 2;
	private static final int GOAL_SLEEP = 3;
	/**
	 * Passed to ParserHelper.requestAllData by both reset paths, so the band gets the same clear
	 * request over audio or Bluetooth.
	 */
	private static final int DELETE_REASON_OPERATOR = 1;

	/**
	 * Message codes handled by myHandler; timers and receivers only post these, and the UI changes
	 * happen in handleMessage.
	 */
	private static final int MSG_BLE_SCAN_TIMEOUT = 11;
	private static final int MSG_SYNC_DATA_COMPLETED = 12;
	private static final int MSG_STOP_CONNECTING = 14;
	private static final int MSG_RECEIVE_SPECIAL_KEY = 17;

	// 触摸类型标记
	private int clickButton = 0;

	/**
	 * The profile that goals are read from and saved to; -1 means there is none, and then
	 * saveGoalToDB stores nothing and initGoal shows the defaults.
	 */
	private int profileID = -1;

	private View view;
	/**
	 * The panel holding both wheels, shown by actionClickGoalSelect and hidden by
	 * actionGoalCommit.
	 */
	private View view_goal;
	private WheelView wheel_goal;
	private WheelView wheel_measure;

	private Button button_step;
	private Button button_burn;
	private Button button_sleep;

	/**
	 * Built from the Global goal arrays, which actionGoalCommit indexes again, so a wheel position
	 * always maps back to the same string.
	 */
	private ArrayWheelAdapter<String> adapter_goal_step;
	private ArrayWheelAdapter<String> adapter_goal_burn;
	private ArrayWheelAdapter<String> adapter_goal_sleep;

	/**
	 * One-entry unit labels shown on the second wheel next to the goal value.
	 */
	private ArrayWheelAdapter<String> adapter_measure_step;
	private ArrayWheelAdapter<String> adapter_measure_burn;
	private ArrayWheelAdapter<String> adapter_measure_sleep;

	private String TAG = getTag();
	private SharedPreferences sp;
	// 服务
	private MaxBLEService mService = null;
	private BluetoothAdapter mBtAdapter = null;
	private AudioTrackManager mAudioTrack;

	private Timer timer_disconnect;
	private Timer timer_stop_scan;
	private ProgressDialog dialog_connecting;
	private ProgressDialog dialog_delete;

	/**
	 * Both are read once in initAudio, so the reset restores the volume from when the view was
	 * created, not from when the reset began.
	 */
	private int currentVolume;
	private int maxVolume;
	private AudioManager audioManager;

	// 判断耳机是否插入
	private boolean isAudioJackConnected = false;
	/**
	 * Cleared at the start of every reset and set only when the band confirms;
	 * MSG_SYNC_DATA_COMPLETED reads it to choose between the success and failure toast.
	 */
	private boolean isBandClearSuccess = false;

	/**
	 * Created on the thread that builds the fragment, so messages posted from Timer threads are
	 * handled on the main thread.
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// The 10 s scan timer fired before any band connected: scanning stops, the link is
			// dropped and the connecting dialog closes.
			case MSG_BLE_SCAN_TIMEOUT:
				mService.scan(false);
				mService.disconnect();
				stopAllTimer();
				DialogHelper.hideDialog(dialog_connecting);
				Toast.makeText(getActivity(), getString(R.string.connect_timeout), Toast.LENGTH_SHORT)
						.show();
				break;
			// Sent when Back is pressed on the connecting dialog; it leaves the dialog to the
			// key's default handling and only stops the Bluetooth work.
			case MSG_STOP_CONNECTING:
				mService.scan(false);
				mService.disconnect();
				stopAllTimer();
				Toast.makeText(getActivity(), getString(R.string.stop_connecting), Toast.LENGTH_SHORT)
						.show();
				break;
			// 数据处理完毕
			case MSG_SYNC_DATA_COMPLETED:
				// Reached whenever the service reports a disconnect, whether the band confirmed,
				// the 10 s disconnect timer fired or the link dropped, so both dialogs are closed
				// here in every case.
				stopAllTimer();
				DialogHelper.hideDialog(dialog_connecting);
				DialogHelper.hideDialog(dialog_delete);
				if (isBandClearSuccess) {
					Toast.makeText(getActivity(), getString(R.string.clear_success), Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(getActivity(), getString(R.string.clear_fail), Toast.LENGTH_SHORT)
							.show();
				}
				break;

			// 收到清空指令成功
			case MSG_RECEIVE_SPECIAL_KEY:
				// The band confirmed the clear. The local data is wiped and the goal buttons reset
				// to the defaults (the goal table is now empty), then disconnecting ends the flow
				// through MSG_SYNC_DATA_COMPLETED.
				isBandClearSuccess = true;
				deleteAllAppData(getActivity());
				profileID = BluetoothActivity.initProfileID(getActivity());
				initGoal();
				mService.disconnect();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The host activity must implement this (checked in onAttach). It refreshes goal views after a
	 * save and pauses or resumes the main screen's audio listener while a jack reset runs.
	 */
	public interface GoalUpdateListener {
		public void onGoalUpdate();

		public void cancelMainAudioListener();

		public void restoreMainAudioListener();
	}

	private GoalUpdateListener mCallback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		sp = getActivity().getSharedPreferences("color", Context.MODE_PRIVATE);
		int whatcolor = sp.getInt("what", 1);

		if (whatcolor == 2) {
			view = inflater.inflate(R.layout.fragment_settings_goal1, container, false);
		} else if (whatcolor == 3) {
			view = inflater.inflate(R.layout.fragment_settings_goal2, container, false);
		} else {
			view = inflater.inflate(R.layout.fragment_settings_goal, container, false);
		}

		profileID = BluetoothActivity.initProfileID(getActivity());

		initAudio();
		initUI(view);
		initGoal();
		initServiceConnection();
		initBroadcastReceiver();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(myBLEBroadcastReceiver);
		getActivity().unregisterReceiver(audioStateBroadcastReceiver);
		if (mService != null) {
			mService.writeCharacteristic(Global.UUID_SERVICE,
					Global.UUID_CHARACTERISTIC_COMMUNICATION, ParserHelper.getLostModeEndData());
			mService.scan(false);
			mService.disconnect();
		}
		getActivity().stopService(new Intent(getActivity(), MaxBLEService.class));
		getActivity().unbindService(myServiceConnection);
		stopAllTimer();
		DialogHelper.cancelDialog(dialog_connecting);
		DialogHelper.cancelDialog(dialog_delete);
	}

	/*
	 * 触摸监听器
	 */
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Goal buttons record which goal they edit in clickButton before opening the wheels;
			// the wheel's commit button reads it later.
			switch (v.getId()) {
				case R.id.image_title_logo :
					ActivityFragment.actionClickLogo(getActivity());
					break;
				case R.id.button_back :
					actionBack();
					break;
				case R.id.button_save :
					actionSave();
					break;
				case R.id.button_step :
					clickButton = GOAL_STEP;
					actionClickGoalSelect();
					break;
				case R.id.button_burn :
					clickButton = GOAL_BURN;
					actionClickGoalSelect();
					break;
				case R.id.button_sleep :
					clickButton = GOAL_SLEEP;
					actionClickGoalSelect();
					break;
				case R.id.button_reset_all :
					actionResetAll();
					break;
				case R.id.button_two_wheel_commit :
					actionGoalCommit();
					break;
				default :
					break;
			}
		}
	};

	/*
	 * 服务连接
	 */
	private ServiceConnection myServiceConnection = new ServiceConnection() {

		// mService stays null until the bind completes, so code that runs before then cannot reach
		// the service.
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((MaxBLEService.LocalBinder) service).getService();

		}
	};

	/*
	 * 广播接收器
	 */
	private BroadcastReceiver myBLEBroadcastReceiver = new BroadcastReceiver() {

		// One receiver drives the Bluetooth reset in order: device found, connect, services
		// discovered, notifications enabled (WRITE_DESCRIPTOR), write the clear request, then wait
		// for the confirm or a disconnect.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.gzgamut.max.bluetooth.le.ACTION_GATT_CONNECTED")) {
				profileID = BluetoothActivity.initProfileID(getActivity());
				// Connected in time, so the scan timeout must not fire and tear the link down.
				if (timer_stop_scan != null) {
					timer_stop_scan.cancel();
				}
			} else if (action.equals("com.gzgamut.max.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
				myHandler.sendEmptyMessage(MSG_SYNC_DATA_COMPLETED);
			} else if (action.equals("com.gzgamut.max.bluetooth.le.ACTION_DEVICE_FOUND")) {
				BluetoothDevice device = intent.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);
				// 检测到目标设备 , 连接设备发现服务
				SyncHelper.connectToBLEDevice(device, mService);
			} else if (action.equals("com.gzgamut.max.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")) {
				mService.setNotifyTrue();
			} else if (action.equals("com.gzgamut.max.bluetooth.le.WRITE_DESCRIPTOR")) {
				// Notifications are on, so the band can answer; the connecting dialog gives way to
				// the non-cancelable clearing dialog before the request is written, and the 10 s
				// disconnect timer starts.
				DialogHelper.cancelDialog(dialog_connecting);
				showDeleteDialog();
				mService.writeCharacteristic(Global.UUID_SERVICE,
						Global.UUID_CHARACTERISTIC_COMMUNICATION,
						ParserHelper.requestAllData(getActivity(), DELETE_REASON_OPERATOR));
				disconnectTimeOut();
			} else if (action.equals("ACTION_RETURN_SPECIAL_KEY")) {
				myHandler.sendEmptyMessage(MSG_RECEIVE_SPECIAL_KEY);
			} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				Log.i(TAG, "bluetooth state change");
				// Defaults to STATE_OFF when the extra is absent. A STATE_ON change continues a
				// reset that had to switch Bluetooth on first in actionClickResetCommit.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
				if (state == BluetoothAdapter.STATE_ON) {
					Log.i(TAG, "bluetooth enable");
					int sdk = android.os.Build.VERSION.SDK_INT;
					Log.i(TAG, "sdk int : " + sdk);

					// BLE needs API 18 (JELLY_BEAN_MR2) or later, so older systems only get a
					// toast.
					if (sdk >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
						beginScanDevice();
					} else {
						Toast.makeText(getActivity(),
								getString(R.string.can_not_use_BLE), Toast.LENGTH_SHORT)
								.show();
					}
				} else if (state == BluetoothAdapter.STATE_OFF) {
					Log.i(TAG, "bluetooth disable");
				}
			}
		}
	};

	private BroadcastReceiver audioStateBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current plug
			// state at once; state 0 means unplugged and 1 plugged, and other values leave the
			// flag unchanged.
			if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				Log.i(TAG, "headset plug state change");
				// 判断耳机是否为空
				if (intent.hasExtra("state")) {
					if (intent.getIntExtra("state", 0) == 0) {
						isAudioJackConnected = false;

					} else if (intent.getIntExtra("state", 0) == 1) {
						isAudioJackConnected = true;
					}
				}
			}
		}

	};

	/**
	 * Registered only for the length of one jack reset. Both outcomes unregister it, give the
	 * microphone back to the main screen and restore the volume; only the success path wipes data
	 * and reloads the goals.
	 */
	private BroadcastReceiver audioDataBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("ACTION_DECODER_OK")) {
				// 更新UI
				DialogHelper.hideDialog(dialog_delete);
				Toast.makeText(getActivity(), getString(R.string.clear_success), Toast.LENGTH_SHORT)
						.show();
				getActivity().unregisterReceiver(audioDataBroadcastReceiver);
				mCallback.restoreMainAudioListener();
				deleteAllAppData(getActivity());
				profileID = BluetoothActivity.initProfileID(getActivity());
				initGoal();
				setBackToOriginalVolume();
			} else if (action.equals("ACTION_TIME_OUT")) {
				DialogHelper.hideDialog(dialog_delete);
				Toast.makeText(getActivity(), getString(R.string.clear_fail), Toast.LENGTH_SHORT)
						.show();
				getActivity().unregisterReceiver(audioDataBroadcastReceiver);
				mCallback.restoreMainAudioListener();
				setBackToOriginalVolume();
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (GoalUpdateListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement GoalUpdateListener");
		}
	}

	/**
	 * Sends the clear request as audio at full music volume, with no volume bar shown. The reply
	 * listener starts 500 ms later so that the output starts before recording begins; the outcome
	 * comes back to audioDataBroadcastReceiver, which the caller registers first.
	 */
	private void send35mmClear(byte[] value) {
		// 显示对话框
		showDeleteDialog();
		// 设置最大音量
		// 第三个参数：标志位，是否显示音量条,
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);

		mAudioTrack.SendDataInModulation(value);
		// 延迟启动录制线程
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				new RecordTask(getActivity()).execute();
			}
		}, 500);
	}

	/**
	 * 传输命令后，恢复原始音量
	 */
	private void setBackToOriginalVolume() {
		// 回到原始设置
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
	}

	/**
	 * Clears every table and the "KEY_MAX" preferences, then broadcasts
	 * ACTION_RECEIVE_HISTORY_DATA so other screens reload their now empty data. commit writes
	 * synchronously, so the preferences are empty before the broadcast goes out.
	 */
	private void deleteAllAppData(Context context) {
		// 清除数据库
		DatabaseProvider.deleteAllTable(getActivity());
		// 清除SharedPreferences
		SharedPreferences mPrefs = getActivity().getSharedPreferences("KEY_MAX", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.clear();
		editor.commit();

		// 通知其他的UI更新
		Intent intent = new Intent("ACTION_RECEIVE_HISTORY_DATA");
		context.sendBroadcast(intent);
	}

	/**
	 * Starts a scan only when Bluetooth is on, the service is bound and no band is connected. If a
	 * band is already connected, nothing happens here and no dialog is shown.
	 */
	private void beginScanDevice() {
		// 初始化蓝牙,并获取蓝牙Adapter
		mBtAdapter = SyncHelper.initBluetooth_manual(getActivity());
		if (mBtAdapter != null) {
			if (mBtAdapter.isEnabled() && mService != null) {
				Log.i(TAG, "connnectionState:" + mService.getConnectionState());
				// 如果没有连接手环,则开启扫描和定时
				if (mService.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
					Log.i(TAG, "no connected device, begin to scan");
					mService.scan(true);
					showConnectingDialog();
					scanTimeOut();
				}
			}
		} else {
			Toast.makeText(getActivity(),
					getString(R.string.No_bluetooth_in_device), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * A cancelled Timer cannot be rescheduled, so a new one is made each time; cancelling the old
	 * one first keeps at most one scan timeout pending.
	 */
	private void scanTimeOut() {
		// 设置定时取消搜索PHY设备定时器
		if (timer_stop_scan != null) {
			timer_stop_scan.cancel();
		}
		timer_stop_scan = new Timer();
		timer_stop_scan.schedule(new TimerTask() {
			@Override
			public void run() {
				myHandler.sendEmptyMessage(MSG_BLE_SCAN_TIMEOUT);
			}
		}, 10000L);
	}

	/**
	 * Runs on the Timer thread and calls the service directly; the disconnect broadcast that
	 * follows brings the result back to the main thread.
	 */
	private void disconnectTimeOut() {
		// A band that does not answer the delete frame is let go; the disconnect shows clear_fail.
		if (timer_disconnect != null) {
			timer_disconnect.cancel();
		}
		timer_disconnect = new Timer();
		timer_disconnect.schedule(new TimerTask() {
			@Override
			public void run() {
				mService.disconnect();
			}
		}, 10000L);
	}

	/**
	 * Timers may be null if no reset ran; cancelling one that already fired does no harm.
	 */
	private void stopAllTimer() {
		if (timer_disconnect != null) {
			timer_disconnect.cancel();
		}
		if (timer_stop_scan != null) {
			timer_stop_scan.cancel();
		}
	}

	/**
	 * The dialog is built once and reused, so its Back-key listener is attached only once.
	 */
	private void showConnectingDialog() {
		if (dialog_connecting == null) {
			dialog_connecting = DialogHelper.showProgressDialog(getActivity(),
					getString(R.string.bluetooth_connecting));
			dialog_connecting.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Returns false so the key is not consumed and the dialog still handles Back
					// as usual while the scan is stopped.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						myHandler.sendEmptyMessage(MSG_STOP_CONNECTING);
					}
					return false;
				}
			});
			dialog_connecting.show();
		} else {
			dialog_connecting.show();
		}
	}

	private void showDeleteDialog() {
		if (dialog_delete == null) {
			dialog_delete = DialogHelper.showProgressDialog(getActivity(), getString(R.string.clearing));
			// Not cancelable: only a result message or onDestroyView closes it, so the user cannot
			// leave the screen mid-clear.
			dialog_delete.setCancelable(false);
			dialog_delete.show();
		} else {
			dialog_delete.show();
		}
	}

	/*
	 * 返回上一个
	 */
	private void actionBack() {
		// 判断是否为新安装启动
		boolean isNewsStartup = MainActivity.getIsNewStartup();
		Log.i(getTag(), "is new start up: " + isNewsStartup);
		if (isNewsStartup) {
			FragmentManager fMgr = this.getActivity().getFragmentManager();
			FragmentHelper.removeFragment(fMgr, this);
			FragmentHelper.addFragment(fMgr, new SettingsProfileFragment(),
					Global.FRAGMENT_SETTINGS_PROFILE);
		} else {
			SettingsFragment.actionBack(getActivity(), this);
		}
	}

	/*
	 * 保存并返回
	 */
	private void actionSave() {
		// 保存目标
		saveGoalToDB();

		// 回调通知更新
		mCallback.onGoalUpdate();

		// 判断是否为新安装启动
		boolean isNewsStartup = MainActivity.getIsNewStartup();
		Log.i(getTag(), "is new start up: " + isNewsStartup);
		if (isNewsStartup) {
			FragmentManager fMgr = this.getActivity().getFragmentManager();
			FragmentHelper.removeFragment(fMgr, this);
			FragmentHelper.addFragment(fMgr, new SettingsAlarmFragment(),
					Global.FRAGMENT_SETTINGS_ALARM);
		} else {
			Toast.makeText(getActivity(), getString(R.string.Save_succeeded), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Reads the goals back from the button labels, so the labels must keep the format written by
	 * initGoal and actionGoalCommit. For example, "<GOAL> = 8.5 H" loses its prefix and " H" to
	 * give 8.5, and a decimal comma is turned into a dot first. Text that does not parse throws
	 * NumberFormatException.
	 */
	private void saveGoalToDB() {

		// 获取界面的目标数据
		String split = getString(R.string.GOAL) + " = ";
		String goalStep = button_step.getText().toString().replace(split, "");
		String goalBurn = button_burn.getText().toString().replace(split, "");
		String goalSleep = button_sleep.getText().toString().replace(split, "").replace(" H", "")
				.replaceAll(",", ".");

		int step = Integer.parseInt(goalStep);
		int burn = Integer.parseInt(goalBurn);
		double sleep = Double.parseDouble(goalSleep);

		Goal goal = new Goal();
		goal.setStep(step);
		goal.setBurn(burn);
		goal.setSleep(sleep);

		// Inserts the first time a profile saves goals and updates after that, so each profile
		// keeps one goal row.
		if (profileID != -1) {
			Goal temp = DatabaseProvider.queryGoal(getActivity(), profileID);
			if (temp == null) {
				DatabaseProvider.insertGoal(getActivity(), profileID, goal);
			} else {
				DatabaseProvider.updateGoal(getActivity(), profileID, goal);
			}
		}
	}

	/**
	 * Both wheels are shared by the three goals, so each opening swaps in that goal's adapters. It
	 * then sets the goal wheel to the button's current value, stripped the same way saveGoalToDB
	 * strips it.
	 */
	private void actionClickGoalSelect() {
		String goalStr = getString(R.string.GOAL) + " = ";
		if (clickButton == GOAL_STEP) {
			wheel_goal.setViewAdapter(adapter_goal_step);
			wheel_measure.setViewAdapter(adapter_measure_step);

			String goalStepStr = button_step.getText().toString().replaceAll(goalStr, "");
			WheelHelper.setWheelCurrentItem(goalStepStr, Global.ARRAY_GOAL_STEP, wheel_goal);

		} else if (clickButton == GOAL_SLEEP) {
			wheel_goal.setViewAdapter(adapter_goal_sleep);
			wheel_measure.setViewAdapter(adapter_measure_sleep);

			String goalSleepStr = button_sleep.getText().toString().replaceAll(goalStr, "")
					.replaceAll(" H", "").replaceAll(",", ".");
			WheelHelper.setWheelCurrentItem(goalSleepStr, Global.ARRAY_GOAL_SLEEP, wheel_goal);
		} else if (clickButton == GOAL_BURN) {
			wheel_goal.setViewAdapter(adapter_goal_burn);
			wheel_measure.setViewAdapter(adapter_measure_burn);

			String goalBurnStr = button_burn.getText().toString().replaceAll(goalStr, "");
			WheelHelper.setWheelCurrentItem(goalBurnStr, Global.ARRAY_GOAL_BURN, wheel_goal);
		}
		WheelHelper.showWheel(view_goal);
	}

	private void actionGoalCommit() {
		// The wheel index points into the same Global array the adapter was built from, so it
		// gives back the shown string. Sleep gets " H" added back, which saveGoalToDB removes. If
		// clickButton is still 0, only the wheel is hidden.
		WheelHelper.hideWheel(view_goal);
		String goalStr = getString(R.string.GOAL) + " = ";
		if (clickButton == GOAL_STEP) {
			String steps = Global.ARRAY_GOAL_STEP[wheel_goal.getCurrentItem()];
			button_step.setText(goalStr + steps);
		} else if (clickButton == GOAL_SLEEP) {
			String sleep = Global.ARRAY_GOAL_SLEEP[wheel_goal.getCurrentItem()];
			button_sleep.setText(goalStr + sleep + " H");
		} else if (clickButton == GOAL_BURN) {
			String burn = Global.ARRAY_GOAL_BURN[wheel_goal.getCurrentItem()];
			button_burn.setText(goalStr + burn);
		}
	}

	private void actionResetAll() {
		// 显示警告对话框
		showResetNoticeDialog();
	}

	/**
	 * 点击清除按钮，两种情况，有耳机与无耳机
	 */
	private void actionClickResetCommit() {
		// 设置标签
		isBandClearSuccess = false;
		Log.i(TAG, "isAudioJackConnected: " + isAudioJackConnected);
		if (isAudioJackConnected) {
			// 取消主界面的录制线程
			mCallback.cancelMainAudioListener();
			// 初始化广播
			init35mmDataBroadcastReceiver();
			// 发送数据，下令清除数据
			byte[] value = ParserHelper.requestAllData(getActivity(), DELETE_REASON_OPERATOR);
			send35mmClear(value);
		} else {
			int sdk = android.os.Build.VERSION.SDK_INT;
			Log.i(TAG, "sdk int : " + sdk);

			if (sdk >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
				// enable() turns Bluetooth on asynchronously, so the scan is not started here. The
				// STATE_ON broadcast calls beginScanDevice once the adapter is ready.
				mBtAdapter = SyncHelper.initBluetooth_auto(getActivity());
				// 如果蓝牙可用
				if (mBtAdapter.isEnabled()) {
					beginScanDevice();
				} else {
					// 否则打开蓝牙，由广播接收器接收通知
					mBtAdapter.enable();
				}
			} else {
				Toast.makeText(getActivity(),
						getString(R.string.please_connect_to_your_band), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/*
	 * 提示清空对话框
	 */
	private void showResetNoticeDialog() {
		// The reset wipes all data, so it runs only after the user confirms; Cancel does nothing.
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.Notice)
				.setMessage(getString(R.string.reset_notice))
				.setPositiveButton(R.string.Commit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						actionClickResetCommit();
					}
				})
				.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	private void initGoal() {
		// 默认值
		int step = 10000;
		int burn = 2500;
		double sleep = 8.5;

		if (profileID != -1) {
			Goal goal = DatabaseProvider.queryGoal(getActivity(), profileID);
			// 查询成功
			if (goal != null) {
				step = goal.getStep();
				burn = goal.getBurn();
				sleep = goal.getSleep();
			}
		}
		String goalStr = getString(R.string.GOAL) + " = ";
		button_step.setText(goalStr + step);
		button_burn.setText(goalStr + burn);
		button_sleep.setText(goalStr + Global.df_double_1.format(sleep).replaceAll(",", ".") + " H");
	}

	private void initServiceConnection() {
		Intent bindIntent = new Intent(getActivity(), MaxBLEService.class);

		// 开启service,并绑定服务
		getActivity().startService(bindIntent);
		getActivity().bindService(bindIntent, myServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void initBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.gzgamut.max.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.gzgamut.max.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.gzgamut.max.bluetooth.le.ACTION_DEVICE_FOUND");
		intentFilter.addAction("com.gzgamut.max.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.gzgamut.max.bluetooth.le.WRITE_DESCRIPTOR");
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction("ACTION_RETURN_SPECIAL_KEY");

		// 注册一个广播，用于接收Service发来的通知
		getActivity().registerReceiver(myBLEBroadcastReceiver, intentFilter);

		IntentFilter intentFilter2 = new IntentFilter();
		intentFilter2.addAction(Intent.ACTION_HEADSET_PLUG);
		// Keeps isAudioJackConnected current, which chooses the audio or Bluetooth reset path.
		getActivity().registerReceiver(audioStateBroadcastReceiver, intentFilter2);
	}

	/**
	 * 初始化音频广播
	 */
	private void init35mmDataBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_DECODER_OK");
		intentFilter.addAction("ACTION_TIME_OUT");

		getActivity().registerReceiver(audioDataBroadcastReceiver, intentFilter);
	}

	private void initAudio() {
		// Hardware volume keys then control STREAM_MUSIC, the stream the modulated reset signal
		// plays on.
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

		audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mAudioTrack = new AudioTrackManager();
	}

	private void initMeasureAdapter() {
		String[] array_measure_step = new String[]{getString(R.string.steps_per_day)};
		String[] array_measure_burn = new String[]{getString(R.string.kcals_per_day)};
		String[] array_measure_sleep = new String[]{getString(R.string.hours_per_day)};

		adapter_measure_step = new ArrayWheelAdapter<String>(getActivity(), array_measure_step);
		adapter_measure_burn = new ArrayWheelAdapter<String>(getActivity(), array_measure_burn);
		adapter_measure_sleep = new ArrayWheelAdapter<String>(getActivity(), array_measure_sleep);
	}

	private void initUI(View view) {
		Typeface face = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/EurostileExtended-Roman-DTC.ttf");

		TextView text_title = view.findViewById(R.id.text_title);
		text_title.setTypeface(face);

		TextView text_set_goals = view.findViewById(R.id.text_set_goals);
		text_set_goals.setTypeface(face);

		TextView text_label_step = view.findViewById(R.id.text_label_step);
		text_label_step.setTypeface(face);

		TextView text_label_burn = view.findViewById(R.id.text_label_burn);
		text_label_burn.setTypeface(face);

		TextView text_label_sleep = view.findViewById(R.id.text_label_sleep);
		text_label_sleep.setTypeface(face);

		TextView text_introduction = view.findViewById(R.id.text_introduction);
		text_introduction.setTypeface(face);

		TextView text_reset_introduction_1 = view.findViewById(R.id.text_reset_introduction_1);
		text_reset_introduction_1.setTypeface(face);

		TextView text_reset_introduction_2 = view.findViewById(R.id.text_reset_introduction_2);
		text_reset_introduction_2.setTypeface(face);

		view_goal = view.findViewById(R.id.layout_wheel_goal);
		// The wheel_hour and wheel_minute views are reused: the first as the goal value wheel, the
		// second as the fixed unit label.
		wheel_goal = view.findViewById(R.id.wheel_hour);
		adapter_goal_step = new ArrayWheelAdapter<String>(getActivity(),
				Global.ARRAY_GOAL_STEP);
		adapter_goal_burn = new ArrayWheelAdapter<String>(getActivity(),
				Global.ARRAY_GOAL_BURN);
		adapter_goal_sleep = new ArrayWheelAdapter<String>(getActivity(),
				Global.ARRAY_GOAL_SLEEP);

		wheel_measure = view.findViewById(R.id.wheel_minute);
		// The measure adapters must exist before any goal button can swap them into wheel_measure.
		initMeasureAdapter();

		// 步数目标
		button_step = view.findViewById(R.id.button_step);
		button_step.setOnClickListener(myOnClickListener);
		button_step.setTypeface(face);

		// 消耗目标
		button_burn = view.findViewById(R.id.button_burn);
		button_burn.setOnClickListener(myOnClickListener);
		button_burn.setTypeface(face);

		// 时间目标
		button_sleep = view.findViewById(R.id.button_sleep);
		button_sleep.setOnClickListener(myOnClickListener);
		button_sleep.setTypeface(face);

		Button button_reset_all = view.findViewById(R.id.button_reset_all);
		button_reset_all.setOnClickListener(myOnClickListener);
		button_reset_all.setTypeface(face);

		// The back button and the wheel commit button keep the layout's default font; the other
		// labels use the loaded typeface.
		Button button_back = view.findViewById(R.id.button_back);
		button_back.setOnClickListener(myOnClickListener);

		Button button_save = view.findViewById(R.id.button_save);
		button_save.setOnClickListener(myOnClickListener);
		button_save.setTypeface(face);

		Button button_commit = view.findViewById(R.id.button_two_wheel_commit);
		button_commit.setOnClickListener(myOnClickListener);

		ImageView image_logo = view.findViewById(R.id.image_title_logo);
		image_logo.setOnClickListener(myOnClickListener);
	}
}
