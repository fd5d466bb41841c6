/*
 * Syncs step history from a wearable over two transports: Bluetooth LE through the bound
 * MaxBLEService, and an audio-jack link that sends requests as sound on the music stream and then
 * records the reply. On the BLE side, broadcasts arrive in myBLEBroadcastReceiver and TYPE_BLE
 * decides what each one means. One-shot Timers post numbered messages to myHandler, which cancels
 * timers, closes dialogs and disconnects on the main thread. A full BLE pass asks for all data,
 * then screen data, then each of the last 72 hours that has no database row, and finishes one
 * second after the last reply. The jack path runs in my35mmBroadcastReceiver, driven by
 * headset-plug broadcasts and decoder results, with TYPE_JACK and a retry counter.
 */
package com.velnelio.max.splash;

import android.app.Activity;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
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
import com.velnelio.max.service.MaxBLEService;
import com.velnelio.max.view.GoalProgressbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothActivity2 extends Activity {
	private String TAG = "BluetoothActivity";

	private View view;
	/**
	 * Both dialogs are created on first use and then reused. Pressing back in the connecting
	 * dialog posts message 14; in the sync dialog it posts 16.
	 */
	private ProgressDialog dialog_connecting, dialog_sync;

	private BluetoothAdapter mBtAdapter = null;
	/**
	 * Stays null until onServiceConnected runs and becomes null again after onServiceDisconnected,
	 * so most callers check it before use.
	 */
	private MaxBLEService mService = null;

	/**
	 * Each timer runs one task. The mechanism methods cancel the old Timer and build a new one,
	 * because a cancelled java.util.Timer cannot schedule again. cancelAllTimer stops all seven.
	 */
	private Timer timer_stop_scan, timer_connect, timer_get_screen,
			timer_check_data, timer_finish_sync, timer_stop_sync,
			timer_reconnect;

	private AudioManager audioManager;
	private AudioTrackManager mAudioTrack;
	/**
	 * currentVolume is read once in initAudio and restored after a jack sync; maxVolume is the
	 * level sync35mm raises the music stream to.
	 */
	private int currentVolume, maxVolume;

	/**
	 * initProfileID falls back to 1, so after onCreate this is never -1.
	 */
	private int profileID = -1;
	/**
	 * mechanismCheckData rebuilds this list for every hourly pass and sorts it ascending before
	 * any request is sent.
	 */
	private List<Integer> hourLabelList = new ArrayList<>();// 需要请求的hourLabel列表
	/**
	 * Moves forward on write success, not on data arrival. It equals the list size once every
	 * request has been written.
	 */
	private int requestHourLabelIndex = 0; // 请求的hourLabel索引
	/**
	 * Only incremented and logged; no decision depends on it.
	 */
	private int receiveHourAmount = 0;// 请求并接受数据个数

	/**
	 * Starts idle at 4. The write-descriptor branch treats any value other than 1, 2 or 3 as the
	 * start of a full sync, so a fresh connection (4) and a late descriptor (5) both request all
	 * data.
	 */
	private int TYPE_BLE = 4;
	/**
	 * <br>
	 * 1: 请求时间段数据; <br>
	 * 2: 请求所有数据; <br>
	 * 3: 只请求看screen数据; <br>
	 * 4: 无任何请求； <br>
	 * 5: 重连标记，当回调notify fail的时候，到那时重新scan，scan到device后connec，假如connect
	 * fail的话，就直接自动connect device；假如connect success的话，discover service
	 * success，就先start notification，等待回调notification
	 * descriptor回调，当回调不超过2秒，就说明是reconnect，否则就是普通同步。
	 */

	private int TYPE_JACK = 3;
	/**
	 * <br>
	 * 1: 只同步screen数据 <br>
	 * 2: 同步所有数据（存在time_collect，sleep数据） <br>
	 * 3: 无任何请求
	 */

	private int deviceID = -1;

	private SharedPreferences sp;
	/**
	 * Values 2 and 3 choose the alternate layouts; the default of 1, or any other value, chooses
	 * the standard one.
	 */
	private int whatcolor;

	/* handles timeouts, failures and the end of a BLE sync */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every case except the default begins with cancelAllTimer, so a pending task cannot
			// post a later message against a connection that is already torn down.
			switch (msg.what) {
			// scan or connect timeout
			case 11:
				cancelAllTimer();
				DialogHelper.hideDialog(dialog_connecting);
				// Message 11 comes from both the 10-second scan timer and a failed GATT connect,
				// so either one ends the same way.
				disconnectDevice(mService);

				Toast.makeText(BluetoothActivity2.this,
						getString(R.string.connect_timeout), Toast.LENGTH_SHORT)
						.show();
				break;
			// disconnected
			case 12:
				// The disconnect branch posts this before it posts any 15. Messages are handled in
				// order, so teardown finishes before the rescan begins.
				cancelAllTimer();
				DialogHelper.hideDialog(dialog_sync);
				disconnectDevice(mService);
				break;
			// finish sync
			case 13:
				cancelAllTimer();
				// TYPE_BLE goes back to 4 before disconnecting, so the disconnect broadcast this
				// causes reaches the idle branch, which neither shows a failure toast nor rescans.
				TYPE_BLE = 4;
				DialogHelper.hideDialog(dialog_sync);
				disconnectDevice(mService);

				Toast.makeText(BluetoothActivity2.this,
						getString(R.string.sync_finish), Toast.LENGTH_SHORT)
						.show();
				break;
			// stop connecting
			case 14:
				cancelAllTimer();
				disconnectDevice(mService);
				Toast.makeText(BluetoothActivity2.this,
						getString(R.string.stop_connecting),
						Toast.LENGTH_SHORT).show();
				break;
			// re-scan, disconnect fail, and re-scan
			case 15:
				cancelAllTimer();
				disconnectDevice(mService);
				// beginScanDevice scans again only when Bluetooth is on, the service is bound and
				// nothing is connected.
				beginScanDevice();
				break;
			// stop sync
			case 16:
				cancelAllTimer();
				// As in case 13, going idle first keeps the coming disconnect broadcast from
				// starting a rescan.
				TYPE_BLE = 4;
				disconnectDevice(mService);
				Toast.makeText(BluetoothActivity2.this,
						getString(R.string.stop_sync), Toast.LENGTH_SHORT)
						.show();
				break;
			// sync time out
			case 18:
				Log.w(TAG, "sync time out");
				cancelAllTimer();
				DialogHelper.hideDialog(dialog_sync);
				disconnectDevice(mService);

				// Reached 5 seconds after a screen request with no reply.
				TYPE_BLE = 4;
				Toast.makeText(BluetoothActivity2.this,
						getString(R.string.sync_timeout), Toast.LENGTH_SHORT)
						.show();
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 获取已经设置的颜色
		sp = getSharedPreferences("color", Context.MODE_PRIVATE);
		whatcolor = sp.getInt("what", 1);

		if (whatcolor == 2) {
			setContentView(R.layout.activity_bluetooth1);
		} else if (whatcolor == 3) {
			setContentView(R.layout.activity_bluetooth2);
		} else
			setContentView(R.layout.activity_bluetooth);

		// The profile is read before the UI is built. Binding finishes asynchronously, so a tap on
		// the circle before onServiceConnected finds mService null and does nothing.
		profileID = initProfileID(BluetoothActivity2.this);
		initUI();
		initAudio();
		initServiceConnection();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Receivers live from onStart to onStop. Headset plug is a sticky broadcast, so each
		// registration replays the current jack state, and the jack receiver checks
		// isInitialStickyBroadcast to tell that replay apart.
		initBroadcastReceiver();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Volume is restored here, but isJackSyncing is left true, so the plug state replayed in
		// the next onStart starts the jack sync again.
		if (isJackSyncing)
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
		unregisterReceiver(myBLEBroadcastReceiver);
		unregisterReceiver(my35mmBroadcastReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Scanning stops before the service is stopped and unbound, while mService is still
		// usable.
		if (mService != null)
			mService.scan(false);
		stopService(new Intent(BluetoothActivity2.this, MaxBLEService.class));
		unbindService(myServiceConnection);

		// Timers are cancelled after unbinding so no queued task posts to myHandler once the
		// activity is gone.
		cancelAllTimer();
		DialogHelper.cancelDialog(dialog_connecting);
		DialogHelper.cancelDialog(dialog_sync);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 打开蓝牙的回执
		if (requestCode == 11) {
			// bluetooth is enable
			if (resultCode == Activity.RESULT_OK) {
				Log.i(TAG, "enable bluetooth");
				// The enable result becomes a broadcast that this activity's own BLE receiver
				// handles with the same action, and that receiver starts the scan.
				Intent intent = new Intent();
				intent.setAction("com.gzgamut.max.ACTION_BLUETOOTH_ENABLE_CONFORM");
				sendBroadcast(intent);
				Log.i(TAG, "send com.gzgamut.max.ACTION_MAX_BLUETOOTH_ENABLE");
			}
			// bluetooth is disable
			else {
				Log.i(TAG, "disable bluetooth");
				Toast.makeText(BluetoothActivity2.this,
						getString(R.string.Please_enable_bluetooth),
						Toast.LENGTH_SHORT).show();
			}
		}// end of if
	}

	private BroadcastReceiver myBLEBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// hava been found the correct bluetooth device
			if (action.equals("com.gzgamut.max.bluetooth.le.ACTION_DEVICE_FOUND")) {
				BluetoothDevice device = intent.getExtras().getParcelable(
						BluetoothDevice.EXTRA_DEVICE);
				// matchDevice decides whether this device is connected to; every other device
				// found is ignored.
				matchDevice(device, mService);
			}
			// connected device
			else if (action.equals("com.gzgamut.max.bluetooth.le.ACTION_GATT_CONNECTED")) {
				// The profile is read again on connect, so data from this session is saved under
				// the profile selected now.
				profileID = initProfileID(BluetoothActivity2.this);
				DialogHelper.hideDialog(dialog_connecting);

				// Cancelling the scan timer stops message 11 from firing after a connection that
				// succeeded.
				if (timer_stop_scan != null)
					timer_stop_scan.cancel();

				// Data is not requested yet. That waits until services are discovered and the
				// notification descriptor write is confirmed.
				showSyncDialog();
			}
			// can't connect to device
			else if (action.equals("com.gzgamut.max.bluetooth.le.ACTION_GATT_CONNECTED_FAIL")) {
				myHandler.sendEmptyMessage(11);
			}
			// disconnect from device
			else if (action.equals("com.gzgamut.max.bluetooth.le.ACTION_GATT_DISCONNECTED")) {

				Log.i(TAG, "disconnect, ble type:" + TYPE_BLE);
				// delete all history data of tommorrow first
				DatabaseProvider.deleteHistoryAfterTommorrow(BluetoothActivity2.this);
				SyncHelper.sendHistoryDataChangeBroadcast(BluetoothActivity2.this);
				myHandler.sendEmptyMessage(12);

				// 1. on sync all data
				if (TYPE_BLE == 2) {
					Log.i(TAG, "sync fail, 在同步所有蓝牙数据的时候");
					Toast.makeText(BluetoothActivity2.this,
							getString(R.string.sync_fail), Toast.LENGTH_SHORT)
							.show();
					myHandler.sendEmptyMessage(15);
				}
				// 2. on sync one hour data
				else if (TYPE_BLE == 1) {
					// Example: labels [3,7,9] all written leaves index 3, equal to the size, so
					// there is no failure toast, but a rescan still follows.
					if (requestHourLabelIndex != hourLabelList.size()) {
						Log.i(TAG, "sync fail, 在同步一个小时数据的时候");
						Toast.makeText(BluetoothActivity2.this,
								getString(R.string.sync_fail),
								Toast.LENGTH_SHORT).show();
					}
					myHandler.sendEmptyMessage(15);
				}
				// 3. on sync screen data
				else if (TYPE_BLE == 3) {
					Toast.makeText(BluetoothActivity2.this,
							getString(R.string.sync_fail), Toast.LENGTH_SHORT)
							.show();
					myHandler.sendEmptyMessage(15);
				}// end of if
				// 4. none sync
				else if (TYPE_BLE == 4) {
					Log.i(TAG, "back press disconnected");
				}
				// 5.reconnect success, and reboot notification
				else if (TYPE_BLE == 5) {
					Log.i(TAG, "notify fail and reconncet");
					myHandler.sendEmptyMessage(15);
				}
			}
			// discover service of bluetooth device
			else if (action.equals("com.gzgamut.max.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")) {
				// when connect or reconnect, discovered success is to
				// start notification of standard read
				mService.setNotifyTrue();
				// Enabling notifications should lead to a WRITE_DESCRIPTOR broadcast. If it takes
				// more than 2 seconds, the timer started here sets TYPE_BLE to 5.
				mechanismSetReConnectMark(myHandler);
			}
			// set notification of standard read true
			else if (action.equals("com.gzgamut.max.bluetooth.le.WRITE_DESCRIPTOR")) {
				// Cancelling timer_reconnect first stops a late reconnect mark from overwriting
				// the state chosen below.
				Log.i(TAG, "receive write descriptor success");

				// reconnect or normal
				if (timer_reconnect != null)
					timer_reconnect.cancel();

				// 同步所有数据
				if (TYPE_BLE == 2) {
					mService.requestAllBLEData(BluetoothActivity2.this);
				}
				// 同步一小时数据
				else if (TYPE_BLE == 1) {
					// After a reconnect the hourly pass resumes at the current index. If every
					// hour was already requested, it falls back to a full sync.
					if (requestHourLabelIndex < hourLabelList.size()) {
						mService.request1HourBLEData(hourLabelList
								.get(requestHourLabelIndex));
					} else {
						TYPE_BLE = 2;
						mService.requestAllBLEData(BluetoothActivity2.this);
					}
				}
				// 只同步screen数据
				else if (TYPE_BLE == 3) {
					mService.requestScreenData();
				}
				// reconnect
				else {
					// Example: a fresh connection arrives with TYPE_BLE 4, ends up here and
					// becomes 2. A descriptor that came after the 2-second mark (5) ends up here
					// too.
					TYPE_BLE = 2;
					mService.requestAllBLEData(BluetoothActivity2.this);
				}
			}
			// write success
			else if (action
					.equals("com.gzgamut.max.bluetooth.le.ACTION_WRITE_CHARACTERISTIC_SUCCESS")) {
				// 同步所有数据
				if (TYPE_BLE == 2) {
				}
				// 同步一小时数据
				else if (TYPE_BLE == 1) {
					// Hourly requests are chained off write confirmations. Example with [3,7,9]: 3
					// is written first, success moves the index to 1 and writes 7, the next
					// success writes 9, and the third success reaches 3 and stops.
					requestHourLabelIndex++;
					if (requestHourLabelIndex < hourLabelList.size())
						mService.request1HourBLEData(hourLabelList
								.get(requestHourLabelIndex));

				}
				// 只同步screen数据
				else if (TYPE_BLE == 3) {
				}
			}
			// write fail
			else if (action.equals("com.gzgamut.max.bluetooth.le.ACTION_WRITE_CHARACTERISTIC_FAIL")) {
				Log.i(TAG, "write characteristic fail");
				// 同步所有数据
				if (TYPE_BLE == 2) {
					// A failed write is retried by sending the same full request again.
					mService.requestAllBLEData(BluetoothActivity2.this);
				}
				// 同步一小时数据
				else if (TYPE_BLE == 1) {
					// The index does not move on failure, so the same hour label is written again.
					if (requestHourLabelIndex < hourLabelList.size())
						mService.request1HourBLEData(hourLabelList
								.get(requestHourLabelIndex));

				}
				// 只同步screen数据
				else if (TYPE_BLE == 3) {
					mService.requestScreenData();
				}
			}
			// new data from device available
			else if (action.equals("com.gzgamut.max.bluetooth.le.ACTION_DATA_AVAILABLE")) {
				byte[] value = intent
						.getByteArrayExtra("com.gzgamut.max.le.UPADTEDATA");
				// A broadcast without the byte extra is dropped and the state does not change.
				if (value == null) {
					Log.w(TAG, "data available without value");
					return;
				}
				// request all data
				if (TYPE_BLE == 2) {
					Log.i(TAG, "全部蓝牙数据返回");
					// value[19] is read next, so replies shorter than 20 bytes are logged and
					// skipped.
					if (value.length < 20) {
						Log.w(TAG, "unexpected data length: " + value.length);
						return;
					}
					// Byte 19 set to 1 is what the log calls the power-loss flag. Today's history
					// for this profile and device is deleted, and the sync finishes without the
					// screen and hourly steps.
					if (value[19] == 1) {
						Log.i(TAG, "存在掉电标记");
						// delete all record of today
						SyncHelper.deleteAllHistoryToday(
								BluetoothActivity2.this, profileID, deviceID,
								Calendar.getInstance());
						mechanismFinishSync();
					}// if 掉电标记
					else {
						Log.i(TAG, "不存在掉电标记");
						// Otherwise the reply is parsed as one hour record and saved, and screen
						// data is requested 1.5 seconds later.
						HistoryHour historyHour = ParserHelper
								.parserBLEValue(value);
						SyncHelper.saveHistoryHour(BluetoothActivity2.this,
								historyHour, profileID, deviceID);

						// get screen
						mechanismGetScreenData(mService);
					}// end of if 不存在掉电标记
				}
				// 同步1小时
				else if (TYPE_BLE == 1) {
					Log.i(TAG, "1小时蓝牙数据返回");
					HistoryHour historyHour = ParserHelper.parserBLEValue(value);
					SyncHelper.saveHistoryHour(BluetoothActivity2.this,
							historyHour, profileID, deviceID);

					receiveHourAmount++;
					Log.i(TAG, "receive hour amount:" + receiveHourAmount);
					// Each hourly reply restarts the 1-second finish timer. Replies at 0.0, 0.4
					// and 0.8 s make the finish message fire at about 1.8 s.
					mechanismFinishSync();
				} else if (TYPE_BLE == 3) {// 只同步screen数据
					Log.i(TAG, "screen数据返回");
					// This reply arrived in time, so the 5-second timeout started with the screen
					// request is cancelled.
					if (timer_stop_sync != null)
						timer_stop_sync.cancel();
					ScreenData screen = ParserHelper.parserScreenValue(value);
					SyncHelper.saveScreenData(BluetoothActivity2.this, screen,
							profileID, deviceID);

					// Moves on to looking for missing hours. mechanismCheckData sets TYPE_BLE to
					// 1.
					mechanismCheckData();
				}// end of if TYPE_BLE == 3
			}// end of if action is true
			else if (action.equals("com.gzgamut.max.ACTION_BLUETOOTH_ENABLE_CONFORM")) {
				Log.i(TAG, "receive bluetooth enable");
				int sdk = Build.VERSION.SDK_INT;
				Log.i(TAG, "sdk int : " + sdk);
				// BLE scanning needs API 18 (JELLY_BEAN_MR2); older systems only get a toast.
				if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR2)
					beginScanDevice();
				else {
					Toast.makeText(BluetoothActivity2.this,
							getString(R.string.can_not_use_BLE),
							Toast.LENGTH_SHORT).show();
				}
			}
		}// onReceive
	};// BraodcastReceiver

	/**
	 * Counts jack timeouts in a row. It resets on a decoded reply or an unplug, not when the sync
	 * moves from the history phase to the screen phase.
	 */
	private int timeoutCount = 0;
	/**
	 * Set by sync35mm and cleared by setBackToOriginalVolume. onStop and the plug replay both read
	 * it.
	 */
	private boolean isJackSyncing = false;
	private BroadcastReceiver my35mmBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("ACTION_DECODER_OK")) { // decode data
														// successful
				Log.i(TAG, "ACTION_DECODER_OK");
				byte[] dat_bit = intent.getByteArrayExtra("result");

				// 同步所有数据
				if (TYPE_JACK == 2) {
					// Only exactly 20-byte replies are stored. Byte 18 is 0 for a valid record and
					// 1 for the power-loss flag; other values store nothing.
					if (dat_bit != null && dat_bit.length == 20) {
						Log.i(TAG, "掉电标志" + dat_bit[18]);

						// 有效数据
						if (dat_bit[18] == 0) {
							DataRead dataRead = ParserHelper
									.parser35mmValue(dat_bit);
							// Rows after tomorrow are removed before the parsed record is saved.
							DatabaseProvider.deleteHistoryAfterTommorrow(BluetoothActivity2.this);
							SyncHelper
									.saveHistoryDate(BluetoothActivity2.this,
											dataRead, profileID);
						}// end of if 有效数据
							// 掉电标志
						else if (dat_bit[18] == 1) {
							SyncHelper.deleteAllHistoryToday(
									BluetoothActivity2.this, profileID,
									deviceID, Calendar.getInstance());
						}// end of if 掉电标志

						// reset timeout count
						timeoutCount = 0;
					}// end of if
					// The screen request always follows, even when the reply was null or the wrong
					// length.
					audioRequestScreenData();
				}// end of if TYPE_JACK == 2
					// 只同步screen数据
				else if (TYPE_JACK == 1) {
					// A null payload is not saved, but the sync is still reported as finished.
					if (dat_bit != null) {
						ScreenData screenData = ParserHelper
								.parserScreenValue(dat_bit);
						SyncHelper.saveScreenData(BluetoothActivity2.this,
								screenData, profileID, deviceID);
					}

					// reset timeout count
					timeoutCount = 0;
					DialogHelper.cancelDialog(dialog_sync);
					Toast.makeText(BluetoothActivity2.this,
							getString(R.string.sync_finish), Toast.LENGTH_SHORT)
							.show();
					// Restores the volume saved in initAudio and clears isJackSyncing.
					setBackToOriginalVolume();
					SyncHelper.sendHistoryDataChangeBroadcast(BluetoothActivity2.this);
				}// end of if TYPE_JACK == 1
			} else if (action.equals("ACTION_TIME_OUT")) { // time out
				Log.i(TAG, "time out");
				// Example: starting from 0, the first and second timeouts retry and the third
				// reaches 3 and stops. The count carries from the history phase into the screen
				// phase, so timeouts in both phases add up.
				timeoutCount++;
				// after three timeouts without response from the 35mm device,
				// stop sync
				if (timeoutCount < 3) {
					// 同步所有数据
					if (TYPE_JACK == 2) {
						// A retry sends the whole request for the current phase again.
						audioRequestHistoryData();
					}
					// 只同步screen
					else if (TYPE_JACK == 1) {
						audioRequestScreenData();
					}
				}// end of if
				else {
					// Only the volume and the dialog are reset here. TYPE_JACK and timeoutCount
					// keep their values until the next plug event or decoded reply.
					Log.i(TAG, "time out count above 2, stop sycn");
					setBackToOriginalVolume();
					DialogHelper.cancelDialog(dialog_sync);
					Toast.makeText(
							context,
							getString(R.string.mm35_sync_fail_please_light_up_your_device_and_try_again),
							Toast.LENGTH_SHORT).show();
				}
			} else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				Log.i(TAG, "headset plug state change");
				if (intent.hasExtra("state")) {
					// disconnect from jack
					if (intent.getIntExtra("state", 0) == 0) {
						Log.i(TAG, "Audio jack disconnected");
						// After an unplug, TYPE_JACK is 1, so a later decoded reply is treated as
						// screen data and a later timeout retries a screen request.
						timeoutCount = 0;
						TYPE_JACK = 1;
					}// end of if disconnect audio
					// the state replayed on onStart only resumes a sync cut off by onStop
					else if (intent.getIntExtra("state", 0) == 1
							&& (!isInitialStickyBroadcast() || isJackSyncing)) {
						// Plugging in always starts with the history request; the screen request
						// follows once the history reply is decoded.
						showSyncDialog();
						Log.i(TAG, "Audio jack connected");

						Log.i(TAG, "send sync request");
						audioRequestHistoryData();
					}// end of if connect from audio
				}// end of if contain state
			}
		}
	};

	private ServiceConnection myServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so that later calls see no service rather than one that is gone.
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((MaxBLEService.LocalBinder) service).getService();
		}
	};

	private void audioRequestScreenData() {
		// don't receive history state
		TYPE_JACK = 1;
		// TYPE_JACK is set before sending, so the decoded reply goes to the screen-data branch.
		byte[] value = ParserHelper.requestScreenData();
		sync35mm(value);
	}

	private void audioRequestHistoryData() {
		// TYPE_JACK 2 makes the decoded reply be read as a 20-byte history record.
		TYPE_JACK = 2;
		byte[] value = ParserHelper.requestAllData(BluetoothActivity2.this, 0);
		sync35mm(value);
	}

	private void setBackToOriginalVolume() {
		// Clearing the flag first stops onStop from changing the volume again.
		isJackSyncing = false;
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
	}

	/*****************************************
	 * This is onclick listener
	 *****************************************/
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// image_skip closes the activity; image_circle starts a BLE scan.
			switch (v.getId()) {
			case R.id.image_skip:
				actionSkip();
				break;
			case R.id.image_circle:
				int sdk = android.os.Build.VERSION.SDK_INT;
				Log.i(TAG, "sdk int : " + sdk);
				if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR2)
					beginScanDevice();
				else {
					Toast.makeText(BluetoothActivity2.this,
							getString(R.string.can_not_use_BLE),
							Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
		}
	};

	private void showConnectingDialog() {
		if (dialog_connecting == null) {
			// The key listener returns false, so the dialog's own back handling still runs after
			// message 14 is posted.
			dialog_connecting = DialogHelper.showProgressDialog(
					BluetoothActivity2.this,
					getString(R.string.bluetooth_connecting));
			dialog_connecting.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK)
						myHandler.sendEmptyMessage(14);
					return false;
				}
			});// end of setOnKeyListener
			// Touches outside cannot close it, so the back key is the only way to stop connecting.
			dialog_connecting.setCanceledOnTouchOutside(false);
			dialog_connecting.show();
		} else {
			dialog_connecting.show();
		}// end of if
	}

	private void showSyncDialog() {
		if (dialog_sync == null) {
			dialog_sync = DialogHelper.showProgressDialog(
					BluetoothActivity2.this,
					getString(R.string.synchronizing));
			// Same pattern as the connecting dialog, but back posts 16 to stop the sync.
			dialog_sync.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK)
						myHandler.sendEmptyMessage(16);
					return false;
				}
			});// end of setOnKeyListener
			dialog_sync.setCanceledOnTouchOutside(false);
			dialog_sync.show();
		} else {
			dialog_sync.show();
		}// end of if
	}

	private void actionSkip() {
		finish();
	}

	private void beginScanDevice() {
		// A null adapter means the phone has no Bluetooth, which is the else branch below.
		mBtAdapter = SyncHelper.initBluetooth_manual(BluetoothActivity2.this);
		if (mBtAdapter != null) {
			// If Bluetooth is off or the service is not yet bound, this call does nothing and
			// shows no message.
			if (mBtAdapter.isEnabled() && mService != null) {
				// scan only when the service is bound and no device is connected
				Log.i(TAG, "connnectionState:" + mService.getConnectionState());
				if (mService.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
					Log.i(TAG, "no connected device, begin to scan");
					mService.scan(true);
					showConnectingDialog();

					// Starts the 10-second limit. Only a GATT connect or cancelAllTimer cancels
					// it, so it covers both scanning and connecting.
					mechanismScanTimeOut();
				}
			}
		}
		// no bluetooth hardware
		else {
			Toast.makeText(BluetoothActivity2.this,
					getString(R.string.No_bluetooth_in_device),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void matchDevice(BluetoothDevice device, MaxBLEService mService) {
		// scan a device, stop scan, connect to it unless already connected or
		// connecting
		if (mService != null
				&& mService.getConnectionState() != BluetoothProfile.STATE_CONNECTED
				&& mService.getConnectionState() != BluetoothProfile.STATE_CONNECTING
				&& device != null && device.getName() != null
				&& device.getName().startsWith(Global.DEVICE_NAME)) {
			// The parameter hides the field. Only a device whose name starts with
			// Global.DEVICE_NAME is accepted, and only while idle. Scanning stops and any stale
			// link is dropped before connecting.
			mService.scan(false);
			mService.disconnect();
			mechanismConnect(device, mService);
		}
	}

	private void disconnectDevice(MaxBLEService mService) {
		if (mService != null) {
			// Scanning also stops here, so a disconnect during a scan ends both.
			mService.scan(false);
			mService.disconnect();
		}
	}

	private void cancelAllTimer() {
		if (timer_stop_scan != null)
			timer_stop_scan.cancel();

		if (timer_finish_sync != null)
			timer_finish_sync.cancel();

		if (timer_check_data != null)
			timer_check_data.cancel();

		if (timer_connect != null)
			timer_connect.cancel();

		if (timer_get_screen != null)
			timer_get_screen.cancel();

		if (timer_stop_sync != null)
			timer_stop_sync.cancel();

		if (timer_reconnect != null)
			timer_reconnect.cancel();
	}

	private void mechanismScanTimeOut() {
		if (timer_stop_scan != null)
			timer_stop_scan.cancel();

		// Ten seconds with no GATT connection posts message 11.
		timer_stop_scan = new Timer();
		TimerTask _task = new TimerTask() {
			@Override
			public void run() {
				// stop scan
				myHandler.sendEmptyMessage(11);
			}
		};
		timer_stop_scan.schedule(_task, 10000);
	}

	private void mechanismConnect(final BluetoothDevice device,
			final MaxBLEService mService) {
		if (timer_connect != null)
			timer_connect.cancel();

		// Connecting waits 1 second after the scan stops. The task runs on the Timer thread.
		timer_connect = new Timer();
		TimerTask _task = new TimerTask() {
			@Override
			public void run() {
				// save device address
				String deviceAddress = device.getAddress();

				SyncHelper.saveLastSyncDeviceAddress(
						BluetoothActivity2.this,
						deviceAddress);

				// deviceID is set before connect is called, so every record saved later in this
				// session carries it.
				deviceID = SyncHelper
						.getDeviceID(BluetoothActivity2.this);

				// connect to device
				if (mService != null)
					mService.connect(device.getAddress(), false);

			}
		};
		timer_connect.schedule(_task, 1000);
	}

	private void mechanismSetReConnectMark(Handler myHandler) {
		// every time access notify descriptor
		if (timer_reconnect != null)
			timer_reconnect.cancel();

		// If the descriptor confirmation has not arrived within 2 seconds, TYPE_BLE becomes 5,
		// marking a reconnect.
		timer_reconnect = new Timer();
		TimerTask _task = new TimerTask() {
			@Override
			public void run() {
				Log.i(TAG, "set reconnect mark");
				TYPE_BLE = 5;
			}
		};
		timer_reconnect.schedule(_task, 2000);
	}

	private void mechanismGetScreenData(MaxBLEService mService) {
		if (timer_get_screen != null)
			timer_get_screen.cancel();

		timer_get_screen = new Timer();
		TimerTask _task = new TimerTask() {
			@Override
			public void run() {
				// TYPE_BLE is set to 3 before the request goes out, so the reply is parsed as
				// screen data; a 5-second timeout is started with it.
				TYPE_BLE = 3;
				if (mService != null) {
					mService.requestScreenData();
					// 当发送看屏数据命令时，开启定时器，等待指定时间没有数据返回再返回timeout
					mechanismSyncTimeout();
				}
			}
		};
		// The 1.5-second delay comes after the history record is saved.
		timer_get_screen.schedule(_task, 1500);
	}

	private void mechanismCheckData() {
		if (timer_check_data != null)
			timer_check_data.cancel();

		timer_check_data = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// The index, list and count reset on every pass, so earlier progress is not
				// reused.
				TYPE_BLE = 1;

				hourLabelList.clear();
				requestHourLabelIndex = 0;
				receiveHourAmount = 0;

				// check which of the last 72 hours lack data
				Map<Integer, Calendar> hourMap = CalendarHelper
						.get72HourMap();
				// Each key is an hour label from get72HourMap. A label whose hour has no row for
				// this profile and device is added to the request list.
				Set<Integer> keySet = hourMap.keySet();
				for (Integer hourLabel : keySet) {
					Calendar cal = hourMap.get(hourLabel);
					HistoryHour temp = DatabaseProvider.queryHistoryHour(
							BluetoothActivity2.this, profileID, deviceID, cal);
					if (temp == null) {
						System.out.println("数据库没有数据， " + hourLabel + ", "
								+ Global.sdf_1.format(cal.getTime()));
						hourLabelList.add(hourLabel);
					} else
						System.out.println(hourLabel + ", "
								+ Global.sdf_1.format(cal.getTime()) + ", "
								+ temp.getStep());
				}

				// sort hour label list in ascension order
				hourLabelList = CalculateHelper.getASCsort(hourLabelList);

				// The loops below run on the Timer thread because the delay is 0, which keeps the
				// database queries off the main thread.
				Log.i(TAG, "request hour label list size: " + hourLabelList.size());
				for (int i = 0; i < hourLabelList.size(); i++) {
					Log.i(TAG, "hour label:" + hourLabelList.get(i));
				}
				Log.i(TAG, "****************************");

				// With nothing missing, the sync finishes 1 second later.
				if (hourLabelList.size() == 0) {
					mechanismFinishSync();
				}// end of if size == 0
				else {
					if (mService != null) {
						// Only the first label is requested here. Write-success broadcasts chain
						// the rest.
						if (mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED
								&& requestHourLabelIndex < hourLabelList.size()) {
							mService.request1HourBLEData(hourLabelList
									.get(requestHourLabelIndex));
						}
					}
				}// end of if size != 0
			}
		};
		timer_check_data.schedule(task, 0);
	}

	private void mechanismFinishSync() {
		if (timer_finish_sync != null)
			timer_finish_sync.cancel();

		// Each call replaces the pending task, so message 13 fires only after a full second with
		// no new call.
		timer_finish_sync = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Log.i(TAG, "finish sync");
				myHandler.sendEmptyMessage(13);
			}
		};
		timer_finish_sync.schedule(task, 1000);
	}

	private void mechanismSyncTimeout() {
		if (timer_stop_sync != null)
			timer_stop_sync.cancel();

		// Five seconds without a cancel posts message 18.
		timer_stop_sync = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// 5s无返回数据 则认为失败
				myHandler.sendEmptyMessage(18);
			}
		};
		timer_stop_sync.schedule(task, 5000);
	}

	private void sync35mm(byte[] value) {
		isJackSyncing = true;
		// The music stream is raised to maximum so the modulated request is played loudly enough.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
		mAudioTrack.SendDataInModulation(value); // send syn data
		// Recording starts 500 ms after the request is sent. The reply is expected as
		// ACTION_DECODER_OK or ACTION_TIME_OUT.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				new RecordTask(BluetoothActivity2.this).execute();
			}
		}, 500);

	}

	private void initAudio() {
		// Volume keys control the music stream, the one the jack sync uses.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		audioManager = (AudioManager) BluetoothActivity2.this
				.getSystemService(Context.AUDIO_SERVICE);
		// This baseline is taken only once, in onCreate, so volume changes the user makes later
		// are overwritten when a jack sync ends.
		currentVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		mAudioTrack = new AudioTrackManager();
	}

	private void initServiceConnection() {
		Intent bindIntent = new Intent(BluetoothActivity2.this,
				MaxBLEService.class);
		startService(bindIntent);
		// The service is both started and bound; onDestroy stops it and unbinds it.
		bindService(bindIntent, myServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void initBroadcastReceiver() {
		IntentFilter intentFilter_ble = new IntentFilter();
		intentFilter_ble.addAction("com.gzgamut.max.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter_ble.addAction("com.gzgamut.max.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter_ble.addAction("com.gzgamut.max.bluetooth.le.ACTION_DEVICE_FOUND");
		intentFilter_ble.addAction("com.gzgamut.max.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter_ble.addAction("com.gzgamut.max.bluetooth.le.WRITE_DESCRIPTOR");
		intentFilter_ble.addAction("com.gzgamut.max.bluetooth.le.ACTION_DATA_AVAILABLE");
		intentFilter_ble.addAction("com.gzgamut.max.bluetooth.le.ACTION_WRITE_CHARACTERISTIC_SUCCESS");
		intentFilter_ble.addAction("com.gzgamut.max.bluetooth.le.ACTION_WRITE_CHARACTERISTIC_FAIL");
		intentFilter_ble.addAction("com.gzgamut.max.ACTION_BLUETOOTH_ENABLE_CONFORM");

		registerReceiver(myBLEBroadcastReceiver, intentFilter_ble);

		IntentFilter intentFilter_35mm = new IntentFilter();
		intentFilter_35mm.addAction("ACTION_DECODER_OK");
		intentFilter_35mm.addAction("ACTION_TIME_OUT");
		intentFilter_35mm.addAction(Intent.ACTION_HEADSET_PLUG);

		// The jack receiver also listens for ACTION_HEADSET_PLUG; registering it replays the
		// current plug state.
		registerReceiver(my35mmBroadcastReceiver, intentFilter_35mm);
	}

	/*****************************************************************************
	 * 初始化profile id, 根据key值从SharedPreferrence中获取当前使用的是哪个profile
	 *****************************************************************************/
	public static int initProfileID(Context context) {
		SharedPreferences preferences = context
				.getSharedPreferences("KEY_MAX",
						Context.MODE_PRIVATE);
		// With no stored name, the lookup uses the default "NAME".
		String userName = preferences.getString("KEY_PROFILE_NAME",
				"NAME");
		Profile profile = DatabaseProvider
				.queryProfile(context, userName);
		// If no profile matches, ID 1 is used.
		if (profile != null)
			return profile.getID();
		else
			return 1;
	}

	private void initUI() {

		// The font is loaded from assets each time the activity is created and used on every text
		// label.
		Typeface face = Typeface.createFromAsset(this.getAssets(),
				"fonts/EurostileExtended-Roman-DTC.ttf");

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

		GoalProgressbar progressbar = findViewById(R.id.progress_goal);
		// The goal progress bar is always shown at 75.
		progressbar.setProgress(75);
	}
}
