/*
 * Drives a wearable's data sync from a settings screen, over Bluetooth LE or, when an audio jack
 * is plugged in, over the audio path. A tap on the circle starts a scan. When a device whose name
 * matches is found, it is connected after a 1 s delay. The BLE receiver then walks the field
 * TYPE_BLE through its stages: all data (2), then screen data (3), then the missing hours one at a
 * time (1), and finally idle (4). Each delayed step runs on its own java.util.Timer, whose task
 * posts a numbered message to myHandler. The handler stops every timer, closes dialogs,
 * disconnects and, where needed, scans again. The service reference, stage fields and hour list
 * are shared by the receiver callbacks and the timer threads.
 */
package com.velnelio.max.main.settings;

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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnelio.max.R;
import com.velnelio.max.audio.AudioTrackManager;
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
import com.velnelio.max.main.SettingsFragment;
import com.velnelio.max.service.MaxBLEService;
import com.velnelio.max.splash.BluetoothActivity;
import com.velnelio.max.view.GoalProgressbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothFragment extends Fragment {
	private View view;
	private SharedPreferences sp;
	private int whatcolor;
	
	private String TAG = BluetoothActivity.class.getSimpleName();

	private MaxBLEService mService = null;
	private BluetoothAdapter mBtAdapter = null;
	// profile ID, update ID while different user enter the app
	private int profileID = -1;
	
	/**
	 * Each timer holds one pending delayed step. The schedule methods cancel the previous timer
	 * before creating a new one, so at most one task of each kind is pending, and cancelAllTimer
	 * stops all of them at once.
	 */
	private Timer timer_stop_scan;
	private Timer timer_finish_sync;
	private Timer timer_check_data;
	private Timer timer_connect;
	private Timer timer_get_screen;
	private Timer timer_stop_sync;
	private Timer timer_reconnect;

	/**
	 * Set while the fragment is hidden; onDestroyView unregisters the BLE receiver only when this
	 * is false.
	 */
	private boolean isHidden = false;
	/**
	 * Hour labels from the 72-hour window that have no stored history, sorted ascending and
	 * requested in order while TYPE_BLE is 1.
	 */
	private List<Integer> hourLabelList = new ArrayList<Integer>();
	// index of request Hour Label ; in case of the fail of request, need to
	// request again
	private int requestHourLabelIndex = 0;
	/**
	 * Counts hours received in the one-hour stage; it is only logged and does not decide when the
	 * sync ends.
	 */
	private int receiveHourAmount = 0;
	private ProgressDialog dialog_connecting;
	private ProgressDialog dialog_sync;

	/**
	 * Sync stage read by every BLE callback: 1 requests missing hours one by one, 2 requests all
	 * data, 3 requests screen data, 4 is idle (no retry on disconnect), and 5 means the descriptor
	 * write was not confirmed within 2 s.
	 */
	private int TYPE_BLE = 4;

	// id field of device in device table
	private int deviceID = -1;
	private AudioManager audioManager;
	// save the current media volume
	private int currentVolume;
	// audio jack sync type 1:screen, 2:history
	private int TYPE_JACK = 3;
	private int maxVolume;
	private AudioTrackManager mAudioTrack;

	/**
	 * Runs the outcomes posted from timer threads and broadcast callbacks on the thread that
	 * created the handler. Every case first cancels all timers, so a stale delayed task cannot
	 * fire after the outcome.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 11:
				// connect time out, disconnect device, stop all timer
				cancelAllTimer();
				DialogHelper.hideDialog(dialog_connecting);
				disconnectDevice(mService);
				Toast.makeText(getActivity(),
						getString(R.string.connect_timeout), Toast.LENGTH_SHORT)
						.show();
				break;
			case 12:
				// device disconnected, hide sync dialog
				cancelAllTimer();
				DialogHelper.hideDialog(dialog_sync);
				disconnectDevice(mService);
				break;
			case 13:
				// sync finish
				cancelAllTimer();
				// The stage is reset to 4 before disconnecting, so the disconnect broadcast that
				// follows takes the no-retry branch instead of scanning again.
				TYPE_BLE = 4;
				DialogHelper.hideDialog(dialog_sync);
				disconnectDevice(mService);
				Toast.makeText(getActivity(), getString(R.string.sync_finish),
						Toast.LENGTH_SHORT).show();
				break;
			case 14:
				// stop the action of connect device
				cancelAllTimer();
				disconnectDevice(mService);
				Toast.makeText(getActivity(),
						getString(R.string.stop_connecting), Toast.LENGTH_SHORT)
						.show();
				break;
			case 15:
				// disconnect and scan again to reconnect
				cancelAllTimer();
				disconnectDevice(mService);
				// Message 15 is the retry path: a full disconnect, then a new scan whose 10 s
				// timeout and connecting dialog start over.
				beginScanDevice();
				break;
			case 16:
				// stop the action of sync device
				cancelAllTimer();
				TYPE_BLE = 4;
				disconnectDevice(mService);
				Toast.makeText(getActivity(), getString(R.string.stop_sync),
						Toast.LENGTH_SHORT).show();
				break;
			case 18:
				// sync time out, stop the action of sync device
				Log.w(TAG, "sync time out");
				cancelAllTimer();
				DialogHelper.hideDialog(dialog_sync);
				disconnectDevice(mService);
				TYPE_BLE = 4;
				Toast.makeText(getActivity(), getString(R.string.sync_timeout),
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	private static FragmentManager fMgr;

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_circle:
				// begin to scan device

				int sdk = Build.VERSION.SDK_INT;
				Log.i(TAG, "sdk int : " + sdk);
				// The BLE scan API exists only from API 18 (Jelly Bean MR2), so older devices get
				// a toast instead of a scan.
				if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					beginScanDevice();
				} else {
					Toast.makeText(getActivity(),
							getString(R.string.can_not_use_BLE),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.image_skip:
				actionSkip();
				break;
			}
		}
	};

	private BroadcastReceiver myBLEBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Each scan result is passed to matchDevice, which ignores it unless the name matches
			// and no connection is open or opening.
			if (action.equals("com.gzgamut.max.bluetooth.le.ACTION_DEVICE_FOUND")) {
				BluetoothDevice device = intent.getExtras().getParcelable(
						BluetoothDevice.EXTRA_DEVICE);
				matchDevice(device, mService);
			} else if (action.equals("com.gzgamut.max.bluetooth.le.ACTION_GATT_CONNECTED")) {
				// The profile id is read again on every connection, so a user switch made since
				// the view was created is reflected in the saved rows.
				profileID = BluetoothActivity.initProfileID(getActivity());
				DialogHelper.hideDialog(dialog_connecting);
				if (timer_stop_scan != null) {
					timer_stop_scan.cancel();
				}
				// Only the dialog appears here; the first request waits for the
				// services-discovered and descriptor-written callbacks.
				showSyncDialog();
			} else if (action.equals("com.gzgamut.max.bluetooth.le.ACTION_GATT_CONNECTED_FAIL")) {
				myHandler.sendEmptyMessage(11);
			} else if (action.equals("com.gzgamut.max.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
				// delete wrong data that max has not reach
				DatabaseProvider.deleteHistoryAfterTommorrow(getActivity());
				// Listeners are told that history changed even when the sync failed, because rows
				// may have been saved or deleted before the link dropped.
				SyncHelper.sendHistoryDataChangeBroadcast(getActivity());

				// Message 12 is queued before any retry message 15, so the sync dialog is closed
				// and the link dropped before the new scan starts.
				myHandler.sendEmptyMessage(12);
				// if disconnected while syncing, scan and connect again to
				// retry
				if (TYPE_BLE == 2) {
					Log.i(TAG, "*****sync fail, 在同步所有蓝牙数据的时候");
					Toast.makeText(getActivity(),
							getString(R.string.sync_fail), Toast.LENGTH_SHORT)
							.show();
					myHandler.sendEmptyMessage(15);
				} else if (TYPE_BLE == 1) {

					// When the index equals the list size, every missing hour has already been
					// requested. The drop then gets no failure toast, but it still triggers a
					// reconnect.
					if (requestHourLabelIndex != hourLabelList.size()) {
						// sync a hour

						Log.i(TAG, "*****sync fail, 在同步一个小时数据的时候");
						Toast.makeText(getActivity(),
								getString(R.string.sync_fail),
								Toast.LENGTH_SHORT).show();
					}
					// retry to connect device
					myHandler.sendEmptyMessage(15);
				} else if (TYPE_BLE == 3) {
					// sync screen

					Toast.makeText(getActivity(),
							getString(R.string.sync_fail), Toast.LENGTH_SHORT)
							.show();

					// retry to connect device
					myHandler.sendEmptyMessage(15);
				} else if (TYPE_BLE == 4) {
					// Stage 4 is set after a finished, stopped or timed-out sync, or when
					// Bluetooth is switched off, so this disconnect is expected and nothing is
					// retried.
					Log.i(TAG, "back press disconnected");
				} else if (TYPE_BLE == 5) {
					Log.i(TAG, "notify fail and reconncet");
					// retry to connect device
					myHandler.sendEmptyMessage(15);
				}
			} else if (action.equals("com.gzgamut.max.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")) {
				// If the WRITE_DESCRIPTOR broadcast does not arrive within 2 s, the stage becomes
				// 5. A later disconnect then reconnects, and a later descriptor write restarts
				// from the all-data request.
				mService.setNotifyTrue();
				// set reconnect mark 2s later unless the descriptor write is
				// confirmed
				mechanismSetReConnectMark(myHandler);
			} else if (action.equals("com.gzgamut.max.bluetooth.le.WRITE_DESCRIPTOR")) {

				// descriptor written: cancel the reconnect mark and send the
				// request of the current sync stage
				Log.i(TAG, "receive write descriptor success");
				// A confirmed descriptor write cancels the pending stage-5 switch before the
				// request for the current stage is sent.
				if (timer_reconnect != null) {
					timer_reconnect.cancel();
				}

				if (TYPE_BLE == 2) {
					mService.requestAllBLEData(getActivity());
				} else if (TYPE_BLE == 1) {
					if (requestHourLabelIndex < hourLabelList.size()) {
						mService.request1HourBLEData(hourLabelList
								.get(requestHourLabelIndex));
					} else {
						TYPE_BLE = 2;
						mService.requestAllBLEData(getActivity());
					}
				} else if (TYPE_BLE == 3) {
					mService.requestScreenData();
				} else {
					// Stages 4 and 5 both fall through to a fresh all-data request, which begins
					// the sequence 2, 3, 1.
					TYPE_BLE = 2;
					mService.requestAllBLEData(getActivity());
				}

			} else if (action
					.equals("com.gzgamut.max.bluetooth.le.ACTION_WRITE_CHARACTERISTIC_SUCCESS")) {

				if (TYPE_BLE == 2) {
					// if it is the action request all data, begin to get
					// screen data when receiving
					// last hour data

				} else if (TYPE_BLE == 1) {

					// request the next missing hour
					requestHourLabelIndex = requestHourLabelIndex + 1;
					// A successful write of hour request N advances the index and sends request
					// N+1. For example, with labels [3, 7, 9] and index 0, one success sends the
					// request for 7. After the last success the index equals the size and nothing
					// more is sent.
					if (requestHourLabelIndex < hourLabelList.size()) {
						mService.request1HourBLEData(hourLabelList
								.get(requestHourLabelIndex));
					}

				} else if (TYPE_BLE == 3) {
					// screen

				}
			} else if (action
					.equals("com.gzgamut.max.bluetooth.le.ACTION_WRITE_CHARACTERISTIC_FAIL")) {
				Log.i(TAG, "write characteristic fail");
				// A failed write resends the request of the current stage; in stage 1 the index is
				// not advanced, so the same hour is asked for again.
				if (TYPE_BLE == 2) {
					mService.requestAllBLEData(getActivity());
				} else if (TYPE_BLE == 1) {
					// re send the current hour
					if (requestHourLabelIndex < hourLabelList.size()) {
						mService.request1HourBLEData(hourLabelList
								.get(requestHourLabelIndex));
					}
				} else if (TYPE_BLE == 3) {
					mService.requestScreenData();
				}
			} else if (action.equals("com.gzgamut.max.bluetooth.le.ACTION_DATA_AVAILABLE")) {
				// Packets are read from the service's update extra; a missing array is logged and
				// dropped so the parsers never see null.
				byte[] value = intent
						.getByteArrayExtra("com.gzgamut.max.le.UPADTEDATA");
				if (value == null) {
					Log.w(TAG, "data available without value");
					return;
				}
				if (TYPE_BLE == 2) {
					// sync whole data & get screen data
					Log.i(TAG, "全部蓝牙数据返回");
					// The all-data branch reads byte 19, so packets shorter than 20 bytes are
					// logged and ignored.
					if (value.length < 20) {
						Log.w(TAG, "unexpected data length: " + value.length);
						return;
					}
					// When byte 19 is 1, today's history for this profile and device is deleted
					// and the sync ends as a success, without the screen or hour stages.
					if (value[19] == 1) {
						// 掉电标记，删除当天所有的数据，也算是同步成功了
						Log.i(TAG, "存在掉电标记");
						SyncHelper.deleteAllHistoryToday(getActivity(),
								profileID, deviceID, Calendar.getInstance());
						mechanismFinishSync();
					} else {
						Log.i(TAG, "不存在掉电标记");
						HistoryHour historyHour = ParserHelper
								.parserBLEValue(value);
						SyncHelper.saveHistoryHour(getActivity(), historyHour,
								profileID, deviceID);
						// Otherwise the hour is saved and, 1.5 s later on a timer thread, the
						// stage switches to 3 and the screen request is sent with a 5 s timeout.
						mechanismGetScreenData(mService);
					}

				} else if (TYPE_BLE == 1) {
					// just sync 1 hour data
					Log.i(TAG, "1小时蓝牙数据返回");
					HistoryHour historyHour = ParserHelper
							.parserBLEValue(value);
					SyncHelper.saveHistoryHour(getActivity(), historyHour,
							profileID, deviceID);
					// Each hour reply also restarts the 1 s finish timer through
					// mechanismFinishSync, which cancels the previous one. Message 13 therefore
					// fires only when no further hour arrives within 1 s of the last.
					receiveHourAmount++;
					Log.i(TAG, "receive hour amount:" + receiveHourAmount);
					// finish sync 1s after the last received hour

					mechanismFinishSync();
				} else if (TYPE_BLE == 3) {
					Log.i(TAG, "screen数据返回");
					// Screen data arrived, so the 5 s sync timeout that mechanismGetScreenData
					// started must not fire.
					if (timer_stop_sync != null) {
						timer_stop_sync.cancel();
					}
					ScreenData screen = ParserHelper.parserScreenValue(value);
					SyncHelper.saveScreenData(getActivity(), screen, profileID,
							deviceID);
					// Saving the screen data starts the hour check at once (delay 0), which moves
					// the sync to stage 1.
					mechanismCheckData();
				}
			} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				Log.i(TAG, "bluetooth state change");
				int state = intent
						.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
				// Only a full STATE_OFF resets the stage to idle. Transitional states such as
				// turning off or turning on leave it unchanged, and a missing extra counts as off.
				if (state != BluetoothAdapter.STATE_ON) {
					if (state == BluetoothAdapter.STATE_OFF) {
						TYPE_BLE = 4;
						Log.i(TAG, "bluetooth disable");
					}
				}
			} else if (action.equals("com.gzgamut.max.ACTION_BLUETOOTH_ENABLE_CONFORM")) {
				Log.i(TAG, "bluetooth enable");
				int sdk = Build.VERSION.SDK_INT;
				Log.i(TAG, "sdk int : " + sdk);
				// Same entry as a tap on the circle, so a scan starts once the user has confirmed
				// enabling Bluetooth.
				if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					beginScanDevice();
				} else {
					Toast.makeText(getActivity(),
							getString(R.string.can_not_use_BLE),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	/**
	 * Consecutive audio-jack timeouts; any decoded packet resets it to 0.
	 */
	private int timeoutCount = 0;

	private BroadcastReceiver my35mmBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Audio-jack sync runs history first (TYPE_JACK 2) and then screen (TYPE_JACK 1). Each
			// decoded result either saves data and moves to the next request or ends the sync.
			if (action.equals("ACTION_DECODER_OK")) {
				Log.i(TAG, "ACTION_DECODER_OK");
				byte[] dat_bit = intent.getByteArrayExtra("result");

				if (TYPE_JACK == 2) {
					// sync whole history data
					if (dat_bit != null) {
						// Only a 20-byte history result is parsed. Other lengths or null skip the
						// save and do not reset the timeout count, but the screen request is still
						// sent.
						if (dat_bit.length == 20) {

							Log.i(TAG, "掉电标志" + dat_bit[18]);
							// Byte 18 selects the action: 0 means parse and save the day's data
							// after deleting future-dated history, and 1 means delete all of
							// today's history. Other values change nothing.
							if (dat_bit[18] == 0) {

								DataRead read = ParserHelper
										.parser35mmValue(dat_bit);
								// delete wrong data that max has not reach
								DatabaseProvider
										.deleteHistoryAfterTommorrow(getActivity());
								SyncHelper.saveHistoryDate(getActivity(),
										read, profileID);
							} else if (dat_bit[18] == 1) {
								SyncHelper.deleteAllHistoryToday(getActivity(),
										profileID, deviceID,
										Calendar.getInstance());
							}
							timeoutCount = 0;
						}
					}
					// The screen request is sent whatever the history packet held, so the two
					// requests always run in this order.
					audioRequestScreenData();
				} else if (TYPE_JACK == 1) {
					// sync screen data
					ScreenData screen = ParserHelper
							.parserScreenValue(dat_bit);
					// This is the last audio step: it saves the screen, closes the dialog,
					// restores the media volume and tells listeners that history changed.
					SyncHelper.saveScreenData(getActivity(), screen, profileID,
							deviceID);
					timeoutCount = 0;
					DialogHelper.cancelDialog(dialog_sync);
					Toast.makeText(getActivity(),
							getString(R.string.sync_finish), Toast.LENGTH_SHORT)
							.show();
					setBackToOriginalVolume();
					SyncHelper.sendHistoryDataChangeBroadcast(getActivity());
				}

			} else if (action.equals("ACTION_TIME_OUT")) {
				Log.i(TAG, "time out");
				timeoutCount = timeoutCount + 1;
				// Up to two timeouts resend the current request; the third ends the sync. For
				// example, the count goes 1 (resend), then 2 (resend), then 3, which restores the
				// volume and shows the failure toast.
				if (timeoutCount < 3) {
					// re send sync request
					if (TYPE_JACK == 2) {
						audioRequestHistoryData();
					} else if (TYPE_JACK == 1) {
						audioRequestScreenData();
					}
				} else {
					Log.i(TAG, "time out count above 2, stop sycn");
					setBackToOriginalVolume();

					// sync fail
					DialogHelper.cancelDialog(dialog_sync);
					Toast.makeText(
							context,
							getString(R.string.mm35_sync_fail_please_light_up_your_device_and_try_again),
							Toast.LENGTH_SHORT).show();
				}
			} else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				Log.i(TAG, "headset plug state change");
				if (intent.hasExtra("state")) {
					// State 0 is unplugged and 1 is plugged; unplugging only resets the counter
					// and the stage, without closing the dialog.
					if (intent.getIntExtra("state", 0) == 0) {
						Log.i(TAG, "Audio jack disconnected");
						timeoutCount = 0;
						TYPE_JACK = 1;
					} else if (intent.getIntExtra("state", 0) == 1) {

						// Plugging in starts the audio sync at the history stage.
						showSyncDialog();

						Log.i(TAG, "Audio jack connected");
						Log.i(TAG, "send sync request");
						audioRequestHistoryData();
					}
				}
			}
		}
	};
	private ServiceConnection myServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so beginScanDevice, matchDevice and disconnectDevice skip their service
			// calls while the service is unbound.
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((MaxBLEService.LocalBinder) service).getService();
		}
	};

	/**
	 * Both audio request helpers set TYPE_JACK before sending, so the next decoded or timeout
	 * broadcast is handled for the stage just requested.
	 */
	private void audioRequestScreenData() {
		TYPE_JACK = 1;
		ParserHelper.requestScreenData();
	}

	private void audioRequestHistoryData() {
		TYPE_JACK = 2;
		ParserHelper.requestAllData(getActivity(), 0);
	}

	/**
	 * Writes the saved volume back to the music stream with no flags, so no volume UI is shown.
	 */
	private void setBackToOriginalVolume() {
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume,
				0);
	}

	/**
	 * Each dialog is built once and reused; later calls only show it again. Its back-key listener
	 * posts message 14, which stops connecting.
	 */
	private void showConnectingDialog() {
		if (dialog_connecting == null) {
			dialog_connecting = DialogHelper.showProgressDialog(getActivity(),
					getString(R.string.bluetooth_connecting));
			dialog_connecting.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						myHandler
								.sendEmptyMessage(14);
					}
					// Returning false leaves the back key to the dialog's default handling, so the
					// dialog still closes after the stop message is posted.
					return false;
				}
			});
			dialog_connecting.setCanceledOnTouchOutside(false);
			dialog_connecting.show();
		} else {
			dialog_connecting.show();
		}

	}

	/**
	 * The sync dialog's back key posts message 16, which resets the stage to idle so the resulting
	 * disconnect does not start a retry.
	 */
	private void showSyncDialog() {
		if (dialog_sync == null) {
			dialog_sync = DialogHelper.showProgressDialog(getActivity(),
					getString(R.string.synchronizing));
			dialog_sync.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						myHandler
								.sendEmptyMessage(16);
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

	private void actionSkip() {
		SettingsFragment.actionBack(getActivity(), this);
	}
	
	/**
	 * Does nothing until the service is bound, or while a link is already connected. Otherwise it
	 * scans, shows the connecting dialog and arms the 10 s scan timeout.
	 */
	private void beginScanDevice() {
		if (mService == null) {
			return; // the service is not bound
		}
		Log.i(TAG, "connnectionState:" + mService.getConnectionState());

		if (mService.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
			Log.i(getTag(), "no connected device, begin to scan");
			mService.scan(true);
			showConnectingDialog();
			mechanismScanTimeOut();
		}
	}

	private void matchDevice(BluetoothDevice device, MaxBLEService mService) {
		if (mService != null) {
			/**
			 * connect state can not be connected or connecting
			 */
			if (!(mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED || mService
					.getConnectionState() == BluetoothProfile.STATE_CONNECTING)) {
				// Scan results with no device or no name are dropped before the prefix check.
				if (device == null) {
					return;
				} else if (device.getName() == null) {
					return;
				} else if (device.getName().startsWith(Global.DEVICE_NAME)) {
					// The scan is stopped and any earlier link is closed before the connect timer
					// is armed. Later results are ignored once the state becomes connecting.
					mService.scan(false);
					mService.disconnect();
					mechanismConnect(device, mService);
				} else {
					return;
				}
			}
		}
	}

	/**
	 * Used by every handler outcome; both calls are skipped when the service is unbound.
	 */
	private void disconnectDevice(MaxBLEService mService) {
		if (mService != null) {
			mService.scan(false);
			mService.disconnect();
		}
	}

	/**
	 * Each cancel is guarded because a timer field stays null until its mechanism has run at least
	 * once.
	 */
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

	private void mechanismScanTimeOut() {
		if (timer_stop_scan != null) {
			timer_stop_scan.cancel();
		}

		// If no connection cancels this within 10 s, message 11 ends the attempt with a timeout
		// toast.
		timer_stop_scan = new Timer();
		timer_stop_scan.schedule(new TimerTask() {

			@Override
			public void run() {
				myHandler.sendEmptyMessage(11);
			}
		}, 10000);
	}

	private void mechanismConnect(final BluetoothDevice device,
			final MaxBLEService mService) {
		if (timer_connect != null) {
			timer_connect.cancel();
		}

		// After 1 s on the timer thread, the address is saved as the last synced device and
		// deviceID is read before connecting, so saved rows carry that device's id.
		timer_connect = new Timer();
		timer_connect.schedule(new TimerTask() {

			@Override
			public void run() {
				SyncHelper.saveLastSyncDeviceAddress(getActivity(),
						device.getAddress());
				deviceID = SyncHelper.getDeviceID(getActivity());

				if (mService != null) {
					mService.connect(device.getAddress(), false);
				}
			}
		}, 1000);
	}

	private void mechanismSetReConnectMark(Handler myHandler) {
		if (timer_reconnect != null) {
			timer_reconnect.cancel();
		}

		// Armed when services are discovered and cancelled by the WRITE_DESCRIPTOR broadcast; it
		// fires only if that broadcast has not arrived within 2 s.
		timer_reconnect = new Timer();
		timer_reconnect.schedule(new TimerTask() {

			@Override
			public void run() {
				Log.i(TAG, "set reconnect mark");
				TYPE_BLE = 5;
			}
		}, 2000);
	}

	private void mechanismGetScreenData(final MaxBLEService mService) {
		if (timer_get_screen != null) {
			timer_get_screen.cancel();
		}

		timer_get_screen = new Timer();
		timer_get_screen.schedule(new TimerTask() {

			@Override
			public void run() {
				// The stage changes before the request is sent, so the reply is parsed as screen
				// data. Message 18 follows after 5 s unless the screen reply cancels it.
				TYPE_BLE = 3;
				if (mService != null) {
					mService.requestScreenData();
					// time out mechanism
					mechanismSyncTimeout();
				}
			}
		}, 1500);
	}

	private void mechanismCheckData() {
		if (timer_check_data != null) {
			timer_check_data.cancel();
		}

		timer_check_data = new Timer();
		timer_check_data.schedule(new TimerTask() {

			@Override
			public void run() {
				// Resets the one-hour stage: the stage becomes 1, the list is cleared and the
				// index and counter go back to 0 before the 72-hour window is scanned again.
				TYPE_BLE = 1;
				hourLabelList.clear();
				requestHourLabelIndex = 0;
				receiveHourAmount = 0;
				Map<Integer, Calendar> hourMap = CalendarHelper
						.get72HourMap();
				Set<Integer> keySet = hourMap.keySet();
				for (Integer hourLabel : keySet) {
					Calendar cal = hourMap.get(hourLabel);

					HistoryHour temp = DatabaseProvider.queryHistoryHour(
							getActivity(), profileID, deviceID, cal);
					// An hour with no stored row for this profile and device is added to the
					// request list; stored hours are only printed.
					if (temp == null) {
						System.out.println("数据库没有数据， " + hourLabel + ", "
								+ Global.sdf_1.format(cal.getTime()));
						hourLabelList.add(hourLabel);
					} else {
						System.out.println(hourLabel + ", "
								+ Global.sdf_1.format(cal.getTime()) + ", "
								+ temp.getStep());
					}
				}

				// sort ascending
				hourLabelList = CalculateHelper.getASCsort(hourLabelList);
				// The list is sorted ascending so the hours are requested in label order, whatever
				// order the map's keys came in.
				Log.i(TAG, "request hour label list size: "
						+ hourLabelList.size());
				for (int i = 0; i < hourLabelList.size(); i++) {
					Log.i(TAG, "hour label:" + hourLabelList.get(i));
				}
				Log.i(TAG, "****************************");
				// With no missing hours the sync finishes 1 s later; otherwise only the first hour
				// is requested here, and write-success callbacks request the rest.
				if (hourLabelList.size() == 0) {
					mechanismFinishSync();
				} else {
					// The first hour is requested only while the link is still connected;
					// otherwise nothing is sent from here.
					if (mService != null
							&& mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
						if (requestHourLabelIndex < hourLabelList.size()) {
							mService.request1HourBLEData(hourLabelList
									.get(requestHourLabelIndex));
						}
					}
				}
			}
		}, 0);
	}

	private void mechanismFinishSync() {
		if (timer_finish_sync != null) {
			timer_finish_sync.cancel();
		}

		timer_finish_sync = new Timer();
		// After 1 s message 13 ends the sync with a success toast and a disconnect. Rescheduling
		// before then pushes the end back.
		timer_finish_sync.schedule(new TimerTask() {

			@Override
			public void run() {
				Log.i(TAG, "finish sync");
				myHandler.sendEmptyMessage(13);
			}
		}, 1000);
	}

	private void mechanismSyncTimeout() {
		if (timer_stop_sync != null) {
			timer_stop_sync.cancel();
		}

		// Unless cancelled by screen data or another outcome, message 18 ends the sync as timed
		// out after 5 s.
		timer_stop_sync = new Timer();
		timer_stop_sync.schedule(new TimerTask() {

			@Override
			public void run() {
				myHandler.sendEmptyMessage(18);
			}
		}, 5000);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		sp=getActivity().getSharedPreferences("color", Context.MODE_PRIVATE);
		whatcolor=sp.getInt("what", 1);
		// The stored color value picks the layout: 2 and 3 select the alternative layouts, and any
		// other value, including the default 1, selects the standard one.
		if(whatcolor==2)
		{	view=inflater.inflate(R.layout.activity_bluetooth1, container, false);}
		else if(whatcolor==3)
		{	view=inflater.inflate(R.layout.activity_bluetooth2, container, false);}
		else
		{view=inflater.inflate(R.layout.activity_bluetooth, container, false);}
		// Looked up before the service is bound, so data saved before a connection uses this id
		// until the connect callback reads it again.
		profileID = initProfileID(getActivity());
		
		initUI(view);
		initServiceConnection();
		// The receiver is registered before the service connects; beginScanDevice returns early
		// until onServiceConnected has set mService.
		initBroadcastReceiver();
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The receiver is unregistered only when the fragment is not hidden. The scan and link are
		// stopped before the service is unbound, and timers and dialogs are cleaned up last.
		if (!isHidden) {
			getActivity().unregisterReceiver(myBLEBroadcastReceiver);
		}
		if (mService != null) {
			mService.scan(false);
			mService.disconnect();
		}
		getActivity().unbindService(myServiceConnection);
		cancelAllTimer();
	
		DialogHelper.cancelDialog(dialog_connecting);
		DialogHelper.cancelDialog(dialog_sync);
	
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding only sets the flag; the receiver stays registered. Showing an attached fragment
		// calls initBroadcastReceiver again.
		if (hidden) {
			isHidden = true;
		} else if (isAdded()) {
			// A hide committed while this fragment's removal is still pending arrives after the
			// removal as a show of the detached fragment: no receiver then.
			initBroadcastReceiver();
		
			isHidden = false;
		}
	}

	private void initServiceConnection() {

		Intent bindIntent = new Intent(getActivity(), MaxBLEService.class);
		// BIND_AUTO_CREATE starts the service if needed; the reference arrives later through
		// myServiceConnection.
		getActivity().bindService(bindIntent, myServiceConnection,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * Registers the service's connection, scan, write and data actions, plus the platform
	 * Bluetooth state change and the enable-confirm action, all on the one BLE receiver.
	 */
	private void initBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.gzgamut.max.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.gzgamut.max.bluetooth.le.ACTION_GATT_CONNECTED_FAIL");
		intentFilter.addAction("com.gzgamut.max.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.gzgamut.max.bluetooth.le.ACTION_DEVICE_FOUND");
		intentFilter.addAction("com.gzgamut.max.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.gzgamut.max.bluetooth.le.WRITE_DESCRIPTOR");
		intentFilter.addAction("com.gzgamut.max.bluetooth.le.ACTION_DATA_AVAILABLE");
		intentFilter
				.addAction("com.gzgamut.max.bluetooth.le.ACTION_WRITE_CHARACTERISTIC_SUCCESS");
		intentFilter.addAction("com.gzgamut.max.bluetooth.le.ACTION_WRITE_CHARACTERISTIC_FAIL");
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction("com.gzgamut.max.ACTION_BLUETOOTH_ENABLE_CONFORM");

		getActivity()
				.registerReceiver(myBLEBroadcastReceiver, intentFilter);
	}

	public static int initProfileID(Context context) {
		SharedPreferences sp = context.getSharedPreferences("KEY_MAX",
				Context.MODE_PRIVATE);
		// Reads the active profile name, with the stored default if none is saved, and maps it to
		// a database id.
		String name = sp.getString("KEY_PROFILE_NAME", "NAME");

		int profileID = -1;
		Profile profileInUsed = DatabaseProvider.queryProfile(context, name);
		if (profileInUsed != null) {
			profileID = profileInUsed.getID();
		} else {
			// When no stored profile matches the name, id 1 is used, so the method never returns
			// -1.
			profileID = 1;
		}

		return profileID;
	}

	private void initUI(View view) {

		// The same asset font is applied to the title, labels and skip text; the circle and skip
		// views share one click listener.
		Typeface face = Typeface.createFromAsset(
				getActivity().getAssets(),
				"fonts/EurostileExtended-Roman-DTC.ttf");

		TextView text_title = view.findViewById(R.id.text_title);
		text_title.setTypeface(face);

		TextView text_sync = view.findViewById(R.id.text_sync);
		text_sync.setTypeface(face);

		TextView text_to_device = view
				.findViewById(R.id.text_to_device);
		text_to_device.setTypeface(face);

		TextView text_update_1 = view
				.findViewById(R.id.text_update_1);
		text_update_1.setTypeface(face);

		TextView text_update_2 = view
				.findViewById(R.id.text_update_2);
		text_update_2.setTypeface(face);

		
		ImageView image_circle = view
				.findViewById(R.id.image_circle);
		image_circle.setOnClickListener(myOnClickListener);
		
		TextView image_skip = view.findViewById(R.id.image_skip);
		image_skip.setOnClickListener(myOnClickListener);
		image_skip.setTypeface(face);
		
		GoalProgressbar progress_goal = view
				.findViewById(R.id.progress_goal);
		// The progress bar is given a fixed value of 75 and is not changed elsewhere in this
		// class.
		progress_goal.setProgress(75);
	}
}
