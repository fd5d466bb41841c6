/*
 * Runs the sync screen, which pulls activity data from a wearable either over Bluetooth LE or
 * through the audio jack and saves it to the local database. The BLE path is a state machine:
 * MaxBLEService broadcasts (found, connected, services discovered, descriptor written, data
 * available, disconnected) drive myBLEBroadcastReceiver, and TYPE_BLE records which request is in
 * flight. One-shot Timers schedule the delayed steps and timeouts, and most of them post numbered
 * messages to myHandler, which does the cleanup on the main thread. The jack path sends a
 * modulated request at full volume, then handles decoded replies, timeouts and plug events in
 * my35mmBroadcastReceiver, with TYPE_JACK choosing history or screen mode. Audio and the service
 * binding are set up only after every permission is granted, and the receivers are registered in
 * onStart and removed in onStop.
 */
package com.velnelio.max.splash;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnelio.max.R;
import com.velnelio.max.audio.AudioTrackManager;
import com.velnelio.max.audio.RecordTask;
import com.velnelio.max.been.DataRead;
import com.velnelio.max.been.HistoryHour;
import com.velnelio.max.been.Profile;
import com.velnelio.max.been.ScreenData;
import com.velnelio.max.database.DatabaseProvider;
import com.velnelio.max.global.Global;
import com.velnelio.max.helper.CalculateHelper;
import com.velnelio.max.helper.CalendarHelper;
import com.velnelio.max.helper.DialogHelper;
import com.velnelio.max.helper.ParserHelper;
import com.velnelio.max.helper.SyncHelper;
import com.velnelio.max.main.MainActivity;
import com.velnelio.max.service.MaxBLEService;
import com.velnelio.max.view.GoalProgressbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This activity can sync data by Bluetooth and 35mm jack <br>
 */
public class BluetoothActivity extends Activity {
	private String TAG = "BluetoothActivity";
	/**
	 * Stays null until onServiceConnected delivers the bound service, so every BLE step checks it
	 * first.
	 */
	private MaxBLEService mService = null;
	private BluetoothAdapter mBtAdapter = null;
	/**
	 * Each dialog is created the first time it is needed and then reused, so the back-key listener
	 * is attached only once.
	 */
	private ProgressDialog dialog_connecting, dialog_sync;
	/**
	 * Every timer is one-shot, and its mechanism method cancels the previous one before making a
	 * new one, so at most one pending task exists per timer.
	 */
	private Timer timer_stop_scan, timer_finish_sync, timer_check_data, timer_connect, timer_get_screen, timer_stop_sync,
			timer_reconnect;
	private int profileID = -1;
	/**
	 * Hour labels that have no stored history row, filled by mechanismCheckData and requested one
	 * at a time.
	 */
	private List<Integer> hourLabelList = new ArrayList<Integer>();
	/**
	 * Position in hourLabelList of the next hour request; it reaching the list size means every
	 * request was written.
	 */
	private int requestHourLabelIndex = 0;
	/**
	 * Only counted and logged; no decision depends on it.
	 */
	private int receiveHourAmount = 0;
	// 1: request hour data
	// 2: request all data
	// 3: request screen data
	private int TYPE_BLE = 4;
	/**
	 * Stays -1 until mechanismConnect reads it for the device being connected.
	 */
	private int deviceID = -1;
	// 1: request screen data
	// 2: request all data
	private int TYPE_JACK = 3;
	// Audio jack
	private AudioManager audioManager;
	/**
	 * TYPE_JACK starts at 3, which matches neither jack branch, so decoder results and timeouts
	 * are ignored until a request sets 1 or 2.
	 */
	private AudioTrackManager mAudioTrack;
	/**
	 * currentVolume is read once in initAudio and is the level restored after a jack sync.
	 */
	private int currentVolume, maxVolume;
	/**
	 * True while the music stream is forced to maximum volume, so onStop knows it must restore the
	 * volume.
	 */
	private boolean isJackSyncing = false;
	/**
	 * Holds the result of bindService, so onDestroy unbinds only when binding succeeded.
	 */
	private boolean isServiceBound = false;
	// background
	private SharedPreferences sp;
	private View view;
	/**
	 * Theme choice from the "color" preferences: 2 and 3 pick the alternate layouts, and any other
	 * value, including the default 1, picks the standard layout.
	 */
	private int whatcolor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences("color", Context.MODE_PRIVATE);
		whatcolor = sp.getInt("what", 1);
		if (whatcolor == 2) {
			setContentView(R.layout.activity_bluetooth1);
		} else if (whatcolor == 3) {
			setContentView(R.layout.activity_bluetooth2);
		} else {
			setContentView(R.layout.activity_bluetooth);
		}

		// Read before any sync, so saved data is filed under the profile currently named in
		// preferences.
		profileID = initProfileID(this);

		initUI();
		// When something is missing, audio and service setup wait for onRequestPermissionsResult;
		// otherwise they run right away.
		boolean isLackPermission = checkPermissions();
		if(isLackPermission) {
			requestPermissions(requestPermissionList);
		}else {
			initAudio();
			initServiceConnection();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered here and unregistered in onStop, so broadcasts are handled only while the
		// screen is visible.
		initBroadcastReceiver();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Puts the user's volume back if a jack sync is still holding the stream at maximum.
		if (isJackSyncing) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
		}
		unregisterReceiver(myBLEBroadcastReceiver);
		unregisterReceiver(my35mmBroadcastReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mService != null) {
			mService.scan(false);
		}
		
		// The service is both started and bound, and Android destroys such a service only after it
		// is stopped and unbound, so this call and the unbind below are both needed.
		stopService(new Intent(this, MaxBLEService.class));

		if (isServiceBound) {
			unbindService(myServiceConnection);
		}

		// Stops every pending timer so none posts to myHandler after the activity is gone.
		cancelAllTimer();

		DialogHelper.cancelDialog(dialog_connecting);
		DialogHelper.cancelDialog(dialog_sync);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A confirmed enable is turned into ACTION_BLUETOOTH_ENABLE_CONFORM, which this activity's
		// own receiver handles by starting a scan.
		if (requestCode == 11) {
			if (resultCode == Activity.RESULT_OK) {
				Log.i(TAG, "enable bluetooth");
				Intent intent = new Intent();
				intent.setAction("com.gzgamut.max.ACTION_BLUETOOTH_ENABLE_CONFORM");
				sendBroadcast(intent);
				Log.i(TAG, "send com.gzgamut.max.ACTION_MAX_BLUETOOTH_ENABLE");
			} else {
				Log.i(TAG, "disable bluetooth");
				Toast.makeText(this, getString(R.string.Please_enable_bluetooth), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Filled by checkPermissions with the permissions not yet granted; it is a field so the
	 * request uses the same list.
	 */
	List<String> requestPermissionList = new ArrayList<String>();

	/**
	 * Below API 23, permissions are granted at install time, so this returns false and nothing is
	 * requested.
	 */
	private boolean checkPermissions() {
		boolean isLackPermission = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// 遍历申请的权限数组列表，主要是剔除已经拥有的权限，防止重复申请。
			for (String permission : Global.ARRAY_PERMISSION) {
				if (ContextCompat.checkSelfPermission(this, permission) !=
						PackageManager.PERMISSION_GRANTED) {
					requestPermissionList.add(permission);
				}
			}
			if (requestPermissionList.size() > 0) {
				isLackPermission = true;
			}
		}
		return isLackPermission;
	}

	private void requestPermissions(
			List<String> permissionList) {
		if (!permissionList.isEmpty()) {
			String[] permissions = permissionList.toArray(new String[permissionList.size()]);
			// 177 is the request code that onRequestPermissionsResult matches.
			ActivityCompat.requestPermissions(this, permissions, 177);
		}
	}


	// Permission check.
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		boolean hasPermissionDismiss = false;
		if (177 == requestCode) {
			for (int i = 0; i < grantResults.length; i++) {
				// One denied permission closes the activity, because audio and the BLE service
				// are set up only when all are granted.
				if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
					hasPermissionDismiss = true;
				}
			}
			if (hasPermissionDismiss) {
				this.finish();
			} else {
				initAudio();
				initServiceConnection();
			}
		}
	}

	/**
	 * Screen mode (TYPE_JACK 1) tells the jack receiver to treat the next decoded reply as screen
	 * data.
	 */
	private void audioRequestScreenData() {
		TYPE_JACK = 1;
		byte[] value = ParserHelper.requestScreenData();
		sync35mm(value);
	}

	/**
	 * History mode (TYPE_JACK 2); the decoded history reply then triggers the screen request, so a
	 * full jack sync is history followed by screen.
	 */
	private void audioRequestHistoryData() {
		TYPE_JACK = 2;
		byte[] value = ParserHelper.requestAllData(this, 0);
		sync35mm(value);
	}

	/**
	 * Clears the flag before restoring, so onStop does not set the volume a second time.
	 */
	private void setBackToOriginalVolume() {
		isJackSyncing = false;
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
	}

	// Show the dialog of "Connecting..."
	private void showConnectingDialog() {
		if (dialog_connecting == null) {
			dialog_connecting = DialogHelper.showProgressDialog(this, getString(R.string.bluetooth_connecting));
			dialog_connecting.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Message 14 stops the scan or connection; returning false leaves the key to
					// the dialog's own handling.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						myHandler.sendEmptyMessage(14);
					}
					return false;
				}
			});
			dialog_connecting.setCanceledOnTouchOutside(false);
			dialog_connecting.show();
		} else {
			dialog_connecting.show();
		}
	}

	private void showSyncDialog() {
		// Back during a sync posts message 16, which sets TYPE_BLE to 4 so the coming disconnect
		// is not reported as a failure.
		if (dialog_sync == null) {
			dialog_sync = DialogHelper.showProgressDialog(this, getString(R.string.synchronizing));
			dialog_sync.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						myHandler.sendEmptyMessage(16);
					}
					return false;
				}
			});
			dialog_sync.setCanceledOnTouchOutside(false);
			dialog_sync.show();
		} else {
			dialog_sync.show();
		}
	}

	// Skip
	private void actionSkip() {
		// finish() removes this screen, so back from MainActivity does not return to it.
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("KEY_IS_NEW_START_UP", true);
		startActivity(intent);
		finish();
	}

	// If There is no connected device, begin to scan the available device.
	private void beginScanDevice() {
		// No adapter means the phone has no Bluetooth, which gets a toast; an adapter that is
		// present but disabled gets no response from this method.
		mBtAdapter = SyncHelper.initBluetooth_manual(this);
		if (mBtAdapter != null) {
			if (mBtAdapter.isEnabled() && mService != null) {
				Log.i(TAG, "connnectionState:" + mService.getConnectionState());
				// A scan starts only when Bluetooth is enabled, the service is bound and no device
				// is connected; otherwise nothing happens.
				if (mService.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
					Log.i(TAG, "no connected device, begin to scan");
					mService.scan(true);
					showConnectingDialog();
					// Message 11 fires 10 s later unless GATT_CONNECTED cancels timer_stop_scan,
					// so the whole find-and-connect step must finish within 10 s.
					mechanismScanTimeOut();
				}
			}
		} else {
			Toast.makeText(this, getString(R.string.No_bluetooth_in_device), Toast.LENGTH_SHORT).show();
		}
	}

	// Match the max device.
	private void matchDevice(BluetoothDevice device, MaxBLEService mService) {

		// Skipping while connected or connecting keeps later scan results from interrupting a
		// connection already under way.
		if (mService != null) {// if there is no bonded device or the connection
			// state is disconnect
			if (mService.getConnectionState() != BluetoothProfile.STATE_CONNECTED && mService.getConnectionState() != BluetoothProfile.STATE_CONNECTING) {

				if (device != null && device.getName() != null && device.getName().startsWith(Global.DEVICE_NAME)) {
					// Scanning stops on the first device whose name starts with
					// Global.DEVICE_NAME, and any old link is dropped before the delayed connect.
					mService.scan(false);
					mService.disconnect();
					mechanismConnect(device, mService);
				}

			}

		}
	}

	// Disconnect
	private void disconnectDevice(MaxBLEService mService) {
		// Stops the scan as well, so this also ends a search that has not connected yet.
		if (mService != null) {
			mService.scan(false);
			mService.disconnect();
		}
	}

	// Cancel all timer
	private void cancelAllTimer() {
		if (timer_stop_scan != null) {
			timer_stop_scan.cancel();
		}

		if (timer_finish_sync != null) {
			timer_finish_sync.cancel();
		}

		if (timer_check_data != null) {
			timer_check_data.cancel();
		}

		if (timer_connect != null) {
			timer_connect.cancel();
		}

		if (timer_get_screen != null) {
			timer_get_screen.cancel();
		}

		if (timer_stop_sync != null) {
			timer_stop_sync.cancel();
		}
		
		if (timer_reconnect != null) {
			timer_reconnect.cancel();
		}
	}

	// Arithmetic timer
	private void mechanismScanTimeOut() {
		// Each new scan restarts the full 10 s window.
		if (timer_stop_scan != null) {
			timer_stop_scan.cancel();
		}

		timer_stop_scan = new Timer();
		timer_stop_scan.schedule(new TimerTask() {
			@Override
			public void run() {
				myHandler.sendEmptyMessage(11);
			}
		}, 10 * 1000);
	}

	/**
	 * The connect runs 1 s after the match, on the Timer's thread rather than the main thread.
	 */
	private void mechanismConnect(final BluetoothDevice device, final MaxBLEService mService) {
		if (timer_connect != null) {
			timer_connect.cancel();
		}

		timer_connect = new Timer();
		timer_connect.schedule(new TimerTask() {
			@Override
			public void run() {
				// save to shared preference
				String deviceAddress = device.getAddress();
				// The address is stored before deviceID is read, so the device ID lookup can
				// depend on this device.
				SyncHelper.saveLastSyncDeviceAddress(BluetoothActivity.this, deviceAddress);

				deviceID = SyncHelper.getDeviceID(BluetoothActivity.this);

				if (mService != null) {
					mService.connect(device.getAddress(), false);
				}
			}
		}, 1000);
	}
	
	/**
	 * Started when services are discovered. If no descriptor-write confirmation cancels it within
	 * 2 s, TYPE_BLE becomes 5, and the next disconnect then rescans instead of only logging.
	 */
	private void mechanismSetReConnectMark(Handler myHandler) {
		if (timer_reconnect != null) {
			timer_reconnect.cancel();
		}

		timer_reconnect = new Timer();
		timer_reconnect.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.i(TAG, "set reconnect mark");
				TYPE_BLE = 5;
			}
		}, 2 * 1000);
	}

	/**
	 * Runs 1.5 s after the all-data reply and starts the 5 s sync timeout together with the screen
	 * request.
	 */
	private void mechanismGetScreenData(final MaxBLEService mService) {
		if (timer_get_screen != null) {
			timer_get_screen.cancel();
		}

		timer_get_screen = new Timer();
		timer_get_screen.schedule(new TimerTask() {
			@Override
			public void run() {
				TYPE_BLE = 3;
				if (mService != null) {
					mService.requestScreenData();
					mechanismSyncTimeout();
				}
			}
		}, 1500);
	}

	/**
	 * Runs at once on the Timer's thread. It builds the list of missing hours from the 72-hour map
	 * by querying the database for each hour under this profile and device.
	 */
	private void mechanismCheckData() {
		if (timer_check_data != null) {
			timer_check_data.cancel();
		}

		timer_check_data = new Timer();
		timer_check_data.schedule(new TimerTask() {
			@Override
			public void run() {
				// Hour mode is set before the list is built, so write and data broadcasts arriving
				// meanwhile take the hour branches.
				TYPE_BLE = 1;
				hourLabelList.clear();
				requestHourLabelIndex = 0;
				receiveHourAmount = 0;
				Map<Integer, Calendar> hourMap = CalendarHelper.get72HourMap();
				Set<Integer> keySet = hourMap.keySet();
				for (Integer hourLabel : keySet) {
					Calendar cal = hourMap.get(hourLabel);
					HistoryHour temp = DatabaseProvider.queryHistoryHour(BluetoothActivity.this, profileID, deviceID, cal);
					// Only hours with no stored row are requested; hours already saved are only
					// logged.
					if (temp == null) {
						System.out.println("数据库没有数据， " + hourLabel + ", " + Global.sdf_1.format(cal.getTime()));
						hourLabelList.add(hourLabel);
					} else {
						System.out.println(hourLabel + ", " + Global.sdf_1.format(cal.getTime()) + ", " + temp.getStep());
					}
				}

				// The list is reordered by getASCsort before any request, and the index points
				// into this reordered list.
				hourLabelList = CalculateHelper.getASCsort(hourLabelList);
				Log.i(TAG, "request hour label list size: " + hourLabelList.size());
				for (int i = 0; i < hourLabelList.size(); i++) {
					Log.i(TAG, "hour label:" + hourLabelList.get(i));
				}
				Log.i(TAG, "****************************");

				// When nothing is missing, the sync ends 1 s later. Otherwise only the first hour
				// is requested here, and each write success asks for the next one.
				if (hourLabelList.size() == 0) {
					mechanismFinishSync();
				} else if (mService != null && mService.getConnectionState() == BluetoothGatt.STATE_CONNECTED && requestHourLabelIndex < hourLabelList.size()) {
					mService.request1HourBLEData(hourLabelList.get(requestHourLabelIndex));
				}
			}
		}, 0 * 1000);
	}

	/**
	 * Each call cancels and restarts the 1 s timer. For three hour replies, message 13 fires once,
	 * 1 s after the third reply.
	 */
	private void mechanismFinishSync() {
		if (timer_finish_sync != null) {
			timer_finish_sync.cancel();
		}

		timer_finish_sync = new Timer();
		timer_finish_sync.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.i(TAG, "finish sync");
				myHandler.sendEmptyMessage(13);
			}
		}, 1 * 1000);
	}

	/**
	 * Posts message 18 after 5 s unless screen data arrives and cancels it.
	 */
	private void mechanismSyncTimeout() {
		if (timer_stop_sync != null) {
			timer_stop_sync.cancel();
		}

		timer_stop_sync = new Timer();
		timer_stop_sync.schedule(new TimerTask() {
			@Override
			public void run() {
				myHandler.sendEmptyMessage(18);
			}
		}, 5 * 1000);
	}

	/**
	 * Created on the main thread, so timer tasks use it to run UI and cleanup work there.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
				// Also reached from GATT_CONNECTED_FAIL, so a failed connection is reported the
				// same way as a scan timeout.
				case 11:
					// time out, after scan 10s
					cancelAllTimer();
					DialogHelper.hideDialog(dialog_connecting);
					disconnectDevice(mService);
					Toast.makeText(BluetoothActivity.this, getString(R.string.connect_timeout), Toast.LENGTH_SHORT).show();
					break;

				// Posted first by the disconnect handler, so this cleanup runs before any message
				// 15 queued after it.
				case 12:
					// disconnect
					cancelAllTimer();
					DialogHelper.hideDialog(dialog_sync);
					disconnectDevice(mService);
					break;

				case 13:
					cancelAllTimer();
					// TYPE_BLE is set to 4 before disconnecting, so the disconnect broadcast that
					// follows only logs, with no failure toast and no rescan.
					TYPE_BLE = 4;
					DialogHelper.hideDialog(dialog_sync);
					disconnectDevice(mService);
					Toast.makeText(BluetoothActivity.this, getString(R.string.sync_finish), Toast.LENGTH_SHORT).show();
					break;

				case 14:
					// press back stop connecting
					cancelAllTimer();
					disconnectDevice(mService);
					Toast.makeText(BluetoothActivity.this, getString(R.string.stop_connecting), Toast.LENGTH_SHORT).show();
					break;

				case 15:
					// after deleting data, begin to scan
					cancelAllTimer();
					// Message 15 rescans after a failed or interrupted session, so a sync that
					// dropped out starts over from the scan.
					disconnectDevice(mService);
					beginScanDevice();
					break;

				case 16:
					// back press stop sync
					cancelAllTimer();
					// As in case 13, the reset comes before the disconnect so the disconnect is
					// treated as intended.
					TYPE_BLE = 4;
					disconnectDevice(mService);
					Toast.makeText(BluetoothActivity.this, getString(R.string.stop_sync), Toast.LENGTH_SHORT).show();
					break;

				case 18:
					Log.w(TAG, "sync time out");
					cancelAllTimer();
					DialogHelper.hideDialog(dialog_sync);
					disconnectDevice(mService);
					// A screen request with no reply within 5 s ends the session; TYPE_BLE 4 keeps
					// the disconnect from also showing sync_fail.
					TYPE_BLE = 4;
					Toast.makeText(BluetoothActivity.this, getString(R.string.sync_timeout), Toast.LENGTH_SHORT).show();
					break;

				default:
					break;
			}
		}
	};

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.image_circle:
					// method, if the sdk int is bigger than or equal to 18
					// begin scan device, else show a hint
					Log.i(TAG, "sdk int : " + android.os.Build.VERSION.SDK_INT);
					// BLE needs API 18 (JELLY_BEAN_MR2), so older devices only get a hint.
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						beginScanDevice();
					} else {
						Toast.makeText(BluetoothActivity.this, getString(R.string.can_not_use_BLE), Toast.LENGTH_SHORT).show();
					}
					break;

				case R.id.image_skip:
					actionSkip();
					break;

				default:
					break;
			}
		}
	};

	private BroadcastReceiver myBLEBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("com.gzgamut.max.bluetooth.le.ACTION_DEVICE_FOUND")) {
				// Every scan result goes through matchDevice, which ignores devices whose name
				// does not fit and ignores any result while a connection exists.
				BluetoothDevice device = intent.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);
				matchDevice(device, mService);

			} else if (action.equals("com.gzgamut.max.bluetooth.le.ACTION_GATT_CONNECTED")) {
				// The profile is read again on connect, so data from this session goes to the
				// profile selected at that moment.
				profileID = initProfileID(BluetoothActivity.this);
				
				DialogHelper.hideDialog(dialog_connecting);
				// Connecting in time ends the 10 s scan timeout.
				if (timer_stop_scan != null) {
					timer_stop_scan.cancel();
				}
				
				showSyncDialog();
			} else if (action.equals("com.gzgamut.max.bluetooth.le.ACTION_GATT_CONNECTED_FAIL")) {
				myHandler.sendEmptyMessage(11);
			} else if (action.equals("com.gzgamut.max.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
				Log.i(TAG, "disconnect, ble type:" + TYPE_BLE);

				// Every disconnect clears history dated after tomorrow and broadcasts a history
				// change, whether or not the sync succeeded.
				DatabaseProvider.deleteHistoryAfterTommorrow(BluetoothActivity.this);
				SyncHelper.sendHistoryDataChangeBroadcast(BluetoothActivity.this);
				
				myHandler.sendEmptyMessage(12);

				// TYPE_BLE tells why the link dropped: 1, 2 and 3 mean a request was in flight, 4
				// means the session was ended on purpose, and 5 means notifications were never
				// confirmed.
				if (TYPE_BLE == 2) {
					Log.i(TAG, "sync fail, 在同步所有蓝牙数据的时候");
					Toast.makeText(BluetoothActivity.this, getString(R.string.sync_fail), Toast.LENGTH_SHORT).show();
					myHandler.sendEmptyMessage(15);
				} else if (TYPE_BLE == 1) {
					// If every hour request was written (index equals list size, for example 3 of
					// 3), the drop is not reported as a failure, but a rescan still follows.
					if (requestHourLabelIndex != hourLabelList.size()) {
						Log.i(TAG, "sync fail, 在同步一个小时数据的时候");
						Toast.makeText(BluetoothActivity.this, getString(R.string.sync_fail), Toast.LENGTH_SHORT).show();
					}
					myHandler.sendEmptyMessage(15);
				} else if (TYPE_BLE == 3) {
					Toast.makeText(BluetoothActivity.this, getString(R.string.sync_fail), Toast.LENGTH_SHORT).show();
					myHandler.sendEmptyMessage(15);
				} else if (TYPE_BLE == 4) {
					Log.i(TAG, "back press disconnected");
				} else if (TYPE_BLE == 5) {
					Log.i(TAG, "notify fail and reconncet");
					myHandler.sendEmptyMessage(15);
				}
			} else if (action.equals("com.gzgamut.max.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")) {
				// Enables notifications; the confirmation comes back as WRITE_DESCRIPTOR, which
				// also cancels the reconnect mark.
				mService.setNotifyTrue();
				mechanismSetReConnectMark(myHandler);
			} else if (action.equals("com.gzgamut.max.bluetooth.le.WRITE_DESCRIPTOR")) {
				// Notifications are now on, so the request for the current mode is sent. A new
				// session arrives with TYPE_BLE 4 or 5, takes the last branch and starts with the
				// all-data request.
				Log.i(TAG, "receive write descriptor success");
				if (timer_reconnect != null) {
					timer_reconnect.cancel();
				}
				if (TYPE_BLE == 2) {
					mService.requestAllBLEData(BluetoothActivity.this);
				} else if (TYPE_BLE == 1) {
					if (requestHourLabelIndex < hourLabelList.size()) {
						mService.request1HourBLEData(hourLabelList.get(requestHourLabelIndex));
					} else {
						// All hours were already requested, so the session moves on to the
						// all-data request.
						TYPE_BLE = 2;
						mService.requestAllBLEData(BluetoothActivity.this);
					}
				} else if (TYPE_BLE == 3) {
					mService.requestScreenData();
				} else {
					TYPE_BLE = 2;
					mService.requestAllBLEData(BluetoothActivity.this);
				}
			} else if (action.equals("com.gzgamut.max.bluetooth.le.ACTION_WRITE_CHARACTERISTIC_SUCCESS")) {
				// Only hour mode advances on a write success, sending the next hour without
				// waiting for its data. For labels [3, 7, 12], the three successes move the index
				// to 1, 2 and then 3, and at 3 nothing more is sent.
				if (TYPE_BLE == 2) {
				} else if (TYPE_BLE == 1) {
					requestHourLabelIndex++;
					if (requestHourLabelIndex < hourLabelList.size()) {
						mService.request1HourBLEData(hourLabelList.get(requestHourLabelIndex));
					}
				} else if (TYPE_BLE == 3) {

				}
			} else if (action.equals("com.gzgamut.max.bluetooth.le.ACTION_WRITE_CHARACTERISTIC_FAIL")) {
				Log.i(TAG, "write characteristic fail");
				// A failed write sends the same request again; the hour index does not move, so
				// the same hour is retried.
				if (TYPE_BLE == 2) {
					mService.requestAllBLEData(BluetoothActivity.this);
				} else if (TYPE_BLE == 1) {
					if (requestHourLabelIndex < hourLabelList.size()) {
						mService.request1HourBLEData(hourLabelList.get(requestHourLabelIndex));
					}
				} else if (TYPE_BLE == 3) {
					mService.requestScreenData();
				}
			} else if (action.equals("com.gzgamut.max.bluetooth.le.ACTION_DATA_AVAILABLE")) {
				// receive broadcast, when response to begin scan
				// parser value, save to DB
				// TYPE_BLE: 1 代表请求一小时数据， 2代表请求所有数据
				byte[] value = intent.getByteArrayExtra("com.gzgamut.max.le.UPADTEDATA");
				if (TYPE_BLE == 2) {
					Log.i(TAG, "全部蓝牙数据返回");
					// When flag byte 19 is 1, today's history is deleted and the session ends
					// without the screen and hour steps.
					if (value[19] == 1) {
						Log.i(TAG, "存在掉电标记");
						SyncHelper.deleteAllHistoryToday(BluetoothActivity.this, profileID, deviceID, Calendar.getInstance());
						mechanismFinishSync();
					} else {
						Log.i(TAG, "不存在掉电标记");
						HistoryHour historyHour = ParserHelper.parserBLEValue(value);
						SyncHelper.saveHistoryHour(BluetoothActivity.this, historyHour, profileID, deviceID);

						// After a normal all-data reply, the screen request follows 1.5 s later.
						mechanismGetScreenData(mService);
					}
				} else if (TYPE_BLE == 1) {
					Log.i(TAG, "1小时蓝牙数据返回");
					HistoryHour historyHour = ParserHelper.parserBLEValue(value);
					SyncHelper.saveHistoryHour(BluetoothActivity.this, historyHour, profileID, deviceID);
					receiveHourAmount++;
					Log.i(TAG, "receive hour amount:" + receiveHourAmount);
					// Each hour reply restarts the 1 s finish timer, so the session ends 1 s after
					// the last reply.
					mechanismFinishSync();
				} else if (TYPE_BLE == 3) {
					Log.i(TAG, "screen数据返回");
					// Screen data arrived, so the 5 s sync timeout is no longer needed.
					if (timer_stop_sync != null) {
						timer_stop_sync.cancel();
					}
					ScreenData screen = ParserHelper.parserScreenValue(value);
					SyncHelper.saveScreenData(BluetoothActivity.this, screen, profileID, deviceID);
					// Screen data leads into the hour pass, which requests only the hours still
					// missing from the database.
					mechanismCheckData();
				}
			} else if (action.equals("com.gzgamut.max.ACTION_BLUETOOTH_ENABLE_CONFORM")) {
				Log.i(TAG, "receive bluetooth enable");
				// method, if the sdk int is bigger than or equal to 18
				// begin scan device, else show a hint
				Log.i(TAG, "sdk int : " + android.os.Build.VERSION.SDK_INT);
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					beginScanDevice();
				} else {
					Toast.makeText(BluetoothActivity.this, getString(R.string.can_not_use_BLE), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	private void sync35mm(byte[] value) {

		// The flag is set before the volume changes, so onStop can restore the volume if the
		// screen stops mid-sync.
		isJackSyncing = true;
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
		// The request goes out as audio at full stream volume; currentVolume is restored on
		// success, after the third timeout, or in onStop.
		mAudioTrack.SendDataInModulation(value);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Listening starts 500 ms after sending begins, and its outcome reaches
				// my35mmBroadcastReceiver as ACTION_DECODER_OK or ACTION_TIME_OUT.
				RecordTask recordTask = new RecordTask(BluetoothActivity.this);
				recordTask.execute();
			}
		}, 500);
	}

	/**
	 * Consecutive jack timeouts. It is reset by a decoded reply or by unplugging, so it carries
	 * over from the history request to the screen request.
	 */
	private int timeoutCount = 0;

	private BroadcastReceiver my35mmBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("ACTION_DECODER_OK")) {
				Log.i(TAG, "ACTION_DECODER_OK");
				byte[] dat_bit = intent.getByteArrayExtra("result");

				// In history mode, a reply is saved only when it is exactly 20 bytes, but the
				// screen request follows whatever the length.
				if (TYPE_JACK == 2) {
					// history data
					if (dat_bit != null && dat_bit.length == 20) {
						Log.i(TAG, "掉电标志" + dat_bit[18]);
						// Byte 18 chooses the action: 0 saves the parsed history, 1 deletes
						// today's history, and any other value saves nothing.
						if (dat_bit[18] == 0x00) {
							DataRead read = ParserHelper.parser35mmValue(dat_bit);

							// delete history data after tomorrow
							DatabaseProvider.deleteHistoryAfterTommorrow(BluetoothActivity.this);
							SyncHelper.saveHistoryDate(BluetoothActivity.this, read, profileID);
						}else if (dat_bit[18] == 0x01){
							SyncHelper.deleteAllHistoryToday(BluetoothActivity.this, profileID, deviceID, Calendar.getInstance());
						}
						
						timeoutCount = 0;
					}

					// request screen data
					audioRequestScreenData();
				} else if (TYPE_JACK == 1) {
					// screen data
					ScreenData screen = ParserHelper.parserScreenValue(dat_bit);
					// Screen data is the last jack step, so the dialog closes, the volume is
					// restored and listeners are told history changed.
					SyncHelper.saveScreenData(BluetoothActivity.this, screen, profileID, deviceID);
					timeoutCount = 0;

					DialogHelper.cancelDialog(dialog_sync);
					Toast.makeText(BluetoothActivity.this, getString(R.string.sync_finish), Toast.LENGTH_SHORT).show();
					setBackToOriginalVolume();
					SyncHelper.sendHistoryDataChangeBroadcast(BluetoothActivity.this);
				}
			} else if (action.equals("ACTION_TIME_OUT")) {
				Log.i(TAG, "time out");
				timeoutCount++;

				// The first two timeouts resend the current request and the third ends the sync,
				// so each failing sequence gets three attempts in total.
				if (timeoutCount < 3) {
					if (TYPE_JACK == 2) {
						audioRequestHistoryData();
					} else if (TYPE_JACK == 1) {
						audioRequestScreenData();
					}
				} else {
					Log.i(TAG, "time out count above 2, stop sycn");
					setBackToOriginalVolume();
					DialogHelper.cancelDialog(dialog_sync);
					Toast.makeText(context, getString(R.string.mm35_sync_fail_please_light_up_your_device_and_try_again), Toast.LENGTH_SHORT).show();
				}
			} else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				Log.i(TAG, "headset plug state change");
				if (intent.hasExtra("state")) {
					// Unplugging resets the retry count and switches to screen mode, so a stale
					// history request is not resent.
					if (intent.getIntExtra("state", 0) == 0) {
						Log.i(TAG, "Audio jack disconnected");
						timeoutCount = 0;
						// set mode
						TYPE_JACK = 1;
					} else if (intent.getIntExtra("state", 0) == 1 && audioManager != null
							&& (!isInitialStickyBroadcast() || isJackSyncing)) {

						// Plugging in starts the jack sync with the history request. The plug state
						// replayed when the screen starts only resumes a sync that its stop cut off.
						showSyncDialog();

						// The jack sync always begins with the history request.
						Log.i(TAG, "Audio jack connected");
						Log.i(TAG, "send sync request");
						// set mode
						audioRequestHistoryData();
					}
				}
			}
		}
	};

	// Communication with Bluetooth Service.
	private ServiceConnection myServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the reference when the service dies, so later BLE steps see null and do
			// nothing.
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((MaxBLEService.LocalBinder) service).getService();
		}
	};

	private void initAudio() {
		// The volume keys then control the music stream, the stream the jack sync uses.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		// getStreamVolume():获取当前通道的音量大小
		// getStreamMaxVolume():获取当前通道的最大音量大小
		currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// The maximum is read once and later applied to send the modulated request.
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mAudioTrack = new AudioTrackManager();
	}

	private void initServiceConnection() {
		Intent bindIntent = new Intent(this, MaxBLEService.class);
		// Starting the service before binding keeps it alive independently of the binding until
		// onDestroy stops it.
		startService(bindIntent);
		// The binding completes later, in onServiceConnected; until then mService is null and a
		// scan attempt does nothing.
		isServiceBound = bindService(bindIntent, myServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void initBroadcastReceiver() {
		// BLE broadcast
		IntentFilter intentFilter = new IntentFilter();
		// Each action added here needs a matching branch in myBLEBroadcastReceiver.
		intentFilter.addAction("com.gzgamut.max.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.gzgamut.max.bluetooth.le.ACTION_GATT_CONNECTED_FAIL");
		intentFilter.addAction("com.gzgamut.max.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.gzgamut.max.bluetooth.le.ACTION_DEVICE_FOUND");
		intentFilter.addAction("com.gzgamut.max.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.gzgamut.max.bluetooth.le.WRITE_DESCRIPTOR");
		intentFilter.addAction("com.gzgamut.max.bluetooth.le.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.gzgamut.max.bluetooth.le.ACTION_WRITE_CHARACTERISTIC_SUCCESS");
		intentFilter.addAction("com.gzgamut.max.bluetooth.le.ACTION_WRITE_CHARACTERISTIC_FAIL");
		intentFilter.addAction("com.gzgamut.max.ACTION_BLUETOOTH_ENABLE_CONFORM");
		registerAppReceiver(myBLEBroadcastReceiver, intentFilter);

		// 35mm broadcast
		IntentFilter intentFilter2 = new IntentFilter();
		intentFilter2.addAction("ACTION_DECODER_OK");
		intentFilter2.addAction("ACTION_TIME_OUT");
		// ACTION_HEADSET_PLUG is sticky, so registering replays the current plug state at once;
		// the receiver uses isInitialStickyBroadcast to tell a replay from a new plug.
		intentFilter2.addAction(Intent.ACTION_HEADSET_PLUG);
		registerAppReceiver(my35mmBroadcastReceiver, intentFilter2);
	}

	// Receives broadcasts from this app and the system only.
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// RECEIVER_NOT_EXPORTED exists from API 33; older levels use the two-argument
		// registerReceiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Static so other screens can resolve the active profile without an instance of this activity.
	 */
	public static int initProfileID(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("KEY_MAX", Context.MODE_PRIVATE);
		// When no name is stored, the lookup uses the name "NAME".
		String key_profile_name = sharedPreferences.getString("KEY_PROFILE_NAME", "NAME");

		Profile profileInUsed = DatabaseProvider.queryProfile(context, key_profile_name);

		if (profileInUsed != null) {
			return profileInUsed.getID();
		} else {
			// Falls back to profile ID 1 when the named profile is not in the database.
			return 1;
		}
	}

	private void initUI() {
		// Set these fonts to text view
		String path = "fonts/EurostileExtended-Roman-DTC.ttf";
		// One typeface from the assets is applied to every label below.
		Typeface face = Typeface.createFromAsset(getAssets(), path);
		TextView text_title = findViewById(R.id.text_title);
		text_title.setTypeface(face);
		TextView text_sync = findViewById(R.id.text_sync);
		text_sync.setTypeface(face);
		TextView text_to_device = findViewById(R.id.text_to_device);
		text_to_device.setTypeface(face);
		TextView text_update_1 = findViewById(R.id.text_update_1);
		text_update_1.setTypeface(face);
		TextView text_update_2 = findViewById(R.id.text_update_2);
		text_update_2.setTypeface(face);
		ImageView image_circle = findViewById(R.id.image_circle);
		image_circle.setOnClickListener(myOnClickListener);
		TextView image_skip = findViewById(R.id.image_skip);
		image_skip.setOnClickListener(myOnClickListener);
		image_skip.setTypeface(face);

		GoalProgressbar progress_goal = findViewById(R.id.progress_goal);
		// The progress value is a fixed 75 and is never updated by the sync.
		progress_goal.setProgress(75);
	}

}
