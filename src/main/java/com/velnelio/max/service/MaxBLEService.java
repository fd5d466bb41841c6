/*
 * Bound service that owns the app's single BLE link. Callers bind through LocalBinder, start and
 * stop the LE scan, connect by address and write frames to the communication characteristic, and
 * every GATT event is turned into a broadcast limited to this package. The expected order is scan,
 * connect, wait for ACTION_GATT_SERVICES_DISCOVERED, setNotifyTrue, and then the request methods.
 * A write made before discovery finds no characteristic and is dropped without a broadcast.
 * mBluetoothGatt, mConnectionState and isDeleteSent are volatile because they are written from the
 * GATT callbacks and read by callers on other threads.
 */
package com.velnelio.max.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.velnelio.max.global.Global;
import com.velnelio.max.helper.ParserHelper;

import java.util.UUID;

/**
 * Talks to one band over BLE: LE scan, one BluetoothGatt, and broadcasts of what happens. The
 * frames are described in ParserHelper.
 * Broadcasts (all "com.gzgamut.max.bluetooth.le." + name, except the last):
 * ACTION_DEVICE_FOUND (BluetoothDevice.EXTRA_DEVICE) for each scan result; ACTION_GATT_CONNECTED,
 * then services are discovered; ACTION_GATT_CONNECTED_FAIL when connectGatt gives no gatt;
 * ACTION_GATT_DISCONNECTED; ACTION_GATT_SERVICES_DISCOVERED; WRITE_DESCRIPTOR when notifications
 * are switched on; ACTION_WRITE_CHARACTERISTIC_SUCCESS / _FAIL for each write;
 * ACTION_DATA_AVAILABLE ("com.gzgamut.max.le.UPADTEDATA": the 20 bytes) for each notification;
 * READ_REMOVE_RSSI ("KEY_RSSI_VALUE") for each RSSI read; and "ACTION_RETURN_SPECIAL_KEY" instead of
 * ACTION_DATA_AVAILABLE for the notification that answers the delete frame.
 */
public class MaxBLEService extends Service {
	private static final String TAG = "MaxBLEService";
	private static final String ACTION_PREFIX = "com.gzgamut.max.bluetooth.le.";

	/**
	 * The same binder is returned to every client. getService hands back the service instance
	 * itself.
	 */
	private final IBinder mBinder = new LocalBinder();
	private BluetoothAdapter mBluetoothAdapter;
	private volatile BluetoothGatt mBluetoothGatt;
	private volatile int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
	// The last frame written was the settings frame with the delete reason (command 1).
	private volatile boolean isDeleteSent = false;

	public class LocalBinder extends Binder {
		public MaxBLEService getService() {
			return MaxBLEService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// getAdapter gives null on hardware without Bluetooth, which scan checks for.
		mBluetoothAdapter = manager.getAdapter();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The scan is stopped and the gatt closed, so no further callbacks reach a destroyed
		// service.
		scan(false);
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	public void scan(boolean enable) {
		// A device without Bluetooth has no adapter; the screens still stop the scan on leaving.
		if (mBluetoothAdapter == null) {
			return;
		}
		if (enable) {
			// The same callback instance is passed to start and to stop. stopLeScan matches by
			// instance, so a new callback object would not stop this scan.
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	public void connect(String address, boolean autoConnect) {
		// getRemoteDevice throws IllegalArgumentException for a malformed address.
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// One gatt at a time: a link still open is dropped without a broadcast.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		// STATE_CONNECTING holds until onConnectionStateChange reports connected or disconnected,
		// or until connectGatt returns null.
		mConnectionState = BluetoothProfile.STATE_CONNECTING;
		// With autoConnect true, Android waits for the band to come into range instead of making
		// one direct attempt.
		mBluetoothGatt = device.connectGatt(this, autoConnect, mGattCallback);
		if (mBluetoothGatt == null) {
			mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
			broadcast(new Intent(ACTION_PREFIX + "ACTION_GATT_CONNECTED_FAIL"));
		}
	}

	// The gatt is closed when the disconnect is reported, so ACTION_GATT_DISCONNECTED still goes out.
	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	/**
	 * The state is written only in connect and in onConnectionStateChange.
	 */
	public int getConnectionState() {
		return mConnectionState;
	}

	/**
	 * Must follow ACTION_GATT_SERVICES_DISCOVERED. Before discovery, getService finds nothing and
	 * the call does nothing.
	 */
	public void setNotifyTrue() {
		setCharactoristicNotifyAndWriteDescriptor(Global.UUID_SERVICE, Global.UUID_CHARACTERISTIC_COMMUNICATION,
				Global.UUID_DESCRIPTOR_CONFIGURATION);
	}

	public void setCharactoristicNotifyAndWriteDescriptor(UUID serviceUUID, UUID characteristicUUID, UUID descriptorUUID) {
		BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characteristicUUID);
		if (characteristic == null) {
			return;
		}
		// This only enables delivery on the phone side. The band starts notifying after the
		// descriptor write, and a successful write comes back as WRITE_DESCRIPTOR.
		mBluetoothGatt.setCharacteristicNotification(characteristic, true);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUUID);
		if (descriptor == null) {
			return;
		}
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
	}

	// Nothing is written (and nothing broadcast) without a link to the band's characteristic.
	public void writeCharacteristic(UUID serviceUUID, UUID characteristicUUID, byte[] value) {
		BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characteristicUUID);
		if (characteristic == null) {
			return;
		}
		// value[1] is compared against command 1. The flag is set before the write is confirmed
		// and stays set until a frame with another command byte is written, so {x, 1, ...} sets it
		// and {x, 0, ...} clears it. A frame shorter than two bytes throws
		// ArrayIndexOutOfBoundsException.
		isDeleteSent = value[1] == 1;
		characteristic.setValue(value);
		// The outcome arrives later in onCharacteristicWrite as
		// ACTION_WRITE_CHARACTERISTIC_SUCCESS or _FAIL.
		mBluetoothGatt.writeCharacteristic(characteristic);
	}

	/**
	 * The three request methods only build a frame with ParserHelper and pass it to
	 * writeCharacteristic, so without a discovered service they send nothing.
	 */
	public void requestAllBLEData(Context context) {
		writeCharacteristic(Global.UUID_SERVICE, Global.UUID_CHARACTERISTIC_COMMUNICATION, ParserHelper.requestAllData(context, 0));
	}

	public void request1HourBLEData(int hourLabel) {
		writeCharacteristic(Global.UUID_SERVICE, Global.UUID_CHARACTERISTIC_COMMUNICATION, ParserHelper.request1HourData(hourLabel));
	}

	public void requestScreenData() {
		writeCharacteristic(Global.UUID_SERVICE, Global.UUID_CHARACTERISTIC_COMMUNICATION, ParserHelper.requestScreenData());
	}

	/**
	 * The reading arrives through onReadRemoteRssi as READ_REMOVE_RSSI, with the value in
	 * KEY_RSSI_VALUE.
	 */
	public void getRssiVal() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.readRemoteRssi();
		}
	}

	private BluetoothGattCharacteristic getCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
		// Returns null when there is no gatt, or when discovery has not yet found the service.
		// Every caller then returns without acting.
		if (mBluetoothGatt == null) {
			return null;
		}
		BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
		if (service == null) {
			return null;
		}
		return service.getCharacteristic(characteristicUUID);
	}

	// Only this app's receivers get the broadcasts.
	private void broadcast(Intent intent) {
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Nothing is filtered here, so the same band can be reported many times during one
			// scan.
			Intent intent = new Intent(ACTION_PREFIX + "ACTION_DEVICE_FOUND");
			intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
			broadcast(intent);
		}
	};

	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.i(TAG, "connection state " + newState + ", status " + status);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mConnectionState = BluetoothProfile.STATE_CONNECTED;
				broadcast(new Intent(ACTION_PREFIX + "ACTION_GATT_CONNECTED"));
				// Discovery starts only after the connected broadcast has gone out. Its result
				// arrives as ACTION_GATT_SERVICES_DISCOVERED.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// The gatt from the callback is closed and the field cleared, so a later connect
				// opens a fresh gatt and disconnect() does nothing until then.
				gatt.close();
				mBluetoothGatt = null;
				mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
				broadcast(new Intent(ACTION_PREFIX + "ACTION_GATT_DISCONNECTED"));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcast(new Intent(ACTION_PREFIX + "ACTION_GATT_SERVICES_DISCOVERED"));
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcast(new Intent(ACTION_PREFIX + "WRITE_DESCRIPTOR"));
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcast(new Intent(ACTION_PREFIX + "ACTION_WRITE_CHARACTERISTIC_SUCCESS"));
			} else {
				broadcast(new Intent(ACTION_PREFIX + "ACTION_WRITE_CHARACTERISTIC_FAIL"));
			}
		}

		// Also reached from the three-argument form (API 33+), whose default calls this one.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// While the flag is set, only the bare action goes out and the notification's bytes
			// are not forwarded.
			if (isDeleteSent) {
				broadcast(new Intent("ACTION_RETURN_SPECIAL_KEY"));
			} else {
				Intent intent = new Intent(ACTION_PREFIX + "ACTION_DATA_AVAILABLE");
				// The characteristic's current value is placed in the intent as a byte array.
				intent.putExtra("com.gzgamut.max.le.UPADTEDATA", characteristic.getValue());
				broadcast(intent);
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			Intent intent = new Intent(ACTION_PREFIX + "READ_REMOVE_RSSI");
			intent.putExtra("KEY_RSSI_VALUE", rssi);
			broadcast(intent);
		}
	};
}
