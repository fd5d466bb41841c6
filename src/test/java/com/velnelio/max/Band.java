/*
 * Test double for the band. It is a communication characteristic that the test puts in a GATT
 * service, so the app's writes land in setValue and are recorded in frames. connect feeds one scan
 * result to the app's LE scan callback, waits for the app to open a gatt, then makes the service
 * discoverable and reports the connection. play then answers each recorded frame in order through
 * send, which raises onCharacteristicChanged on the app's gatt callback.
 */
package com.velnelio.max;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.velnelio.max.global.Global;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/** The band, played through Robolectric's Bluetooth shadows: its characteristic records each frame the app writes and carries the replies. */
public class Band extends BluetoothGattCharacteristic {
	public static final String ADDRESS = "00:11:22:33:44:55";
	/**
	 * Every frame the app writes, in order.
	 */
	public final List<byte[]> frames = new CopyOnWriteArrayList<byte[]>();
	public BluetoothGatt gatt;
	/**
	 * Index of the next frame in frames to answer. Only play advances it.
	 */
	private int answered = 0;

	public Band() {
		super(Global.UUID_CHARACTERISTIC_COMMUNICATION, PROPERTY_WRITE | PROPERTY_NOTIFY, PERMISSION_WRITE);
		addDescriptor(new BluetoothGattDescriptor(Global.UUID_DESCRIPTOR_CONFIGURATION,
				BluetoothGattDescriptor.PERMISSION_WRITE));
	}

	@Override
	public boolean setValue(byte[] value) {
		// The app's write sets the value through this method, so each outgoing frame is recorded
		// here. send bypasses it, so replies are not recorded as frames.
		frames.add(value);
		return super.setValue(value);
	}

	/** Shows up in the scan the app started, then accepts the app's connect. */
	public void connect() throws InterruptedException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName(Global.DEVICE_NAME + "-01");
		// The scan callback the app registered receives the device at RSSI -50 with an empty scan
		// record.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
		// The test fails if the app has not opened a gatt for the device within five seconds.
		assertTrue(StartApp.waitFor(() -> !shadowOf(device).getBluetoothGatts().isEmpty(), 5000));
		gatt = shadowOf(device).getBluetoothGatts().get(0);
		BluetoothGattService service = new BluetoothGattService(Global.UUID_SERVICE,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(this);
		shadowOf(gatt).addDiscoverableService(service);
		// The service is added before the connection is reported, so the discovery the app starts
		// after connecting finds it.
		shadowOf(gatt).notifyConnection(ADDRESS);
	}

	/** Answers each new frame with a notification until done holds. */
	public boolean play(Function<byte[], byte[]> answer, BooleanSupplier done, long millis) throws InterruptedException {
		return StartApp.waitFor(() -> {
			// Replies can make the app write more frames. The loop keeps answering until every
			// frame seen so far has a reply, and only then checks done.
			while (answered < frames.size()) {
				send(answer.apply(frames.get(answered++)));
			}
			return done.getAsBoolean();
		}, millis);
	}

	public void send(byte[] value) {
		// The reply is set through super.setValue, so it is not recorded as a frame.
		super.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, this);
	}
}
