/*
 * Shows a live proximity readout for a Bluetooth LE device while this screen is open. On creation
 * it inflates a layout picked by the stored colour theme, starts and binds MaxBLEService, and
 * registers a receiver for the service's broadcasts. Once the service is bound and disconnected, a
 * scan runs; then each step follows its broadcast: device found, connect, services discovered,
 * notifications enabled, lost-mode begin packet sent and RSSI polling started. Each RSSI reading
 * picks one of four signal bands for the UI, and a disconnect resets the UI and rescans after 500
 * ms. onDestroy sends the end packet, stops scanning, disconnects, and stops and unbinds the
 * service.
 */
package com.velnelio.max.main.settings;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnelio.max.R;
import com.velnelio.max.global.Global;
import com.velnelio.max.helper.ParserHelper;
import com.velnelio.max.helper.SyncHelper;
import com.velnelio.max.main.ActivityFragment;
import com.velnelio.max.service.MaxBLEService;

import java.util.Timer;
import java.util.TimerTask;

public class SettingsLostModeFragment extends Fragment
{	
	/**
	 * Preferences file "color"; its "what" key picks which of three layouts is inflated.
	 */
	private SharedPreferences sp;
	private View view = null;
	private ImageView image_signal = null; 
	private TextView text_status = null;
	private TextView text_distance = null;
	
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; the RSSI poll checks it for
	 * null before each read.
	 */
	private MaxBLEService mService = null;
	private BluetoothAdapter mBtAdapter = null;
	
	/**
	 * Both timers are cancelled in onDestroy so no poll or rescan runs after teardown.
	 */
	private Timer timer_read_rssi = null;
	private Timer timer_scan = null;
	
	private String TAG = this.getTag();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		sp = getActivity().getSharedPreferences("color",Context.MODE_PRIVATE); 					
		// A stored 2 or 3 selects a themed layout; any other value, including the default 1 when
		// the key is absent, uses the base layout.
		int whatcolor = sp.getInt("what",1);		
		if(whatcolor == 2){
			view = inflater.inflate(R.layout.fragment_settings_lost_mode1, container, false);			
		}else if(whatcolor == 3){
			view = inflater.inflate(R.layout.fragment_settings_lost_mode2, container, false);			
		}else{
			view = inflater.inflate(R.layout.fragment_settings_lost_mode, container, false);					
		}
		// The views must be looked up before the receiver is registered, because updateUI and
		// setDisconnecState write to them from broadcasts.
		initUI(view);
		initServiceConnection();
		initBroadcastReceiver();
		return view;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(timer_read_rssi != null){
			timer_read_rssi.cancel();
		}
		if(timer_scan != null){
			timer_scan.cancel();
		}
		getActivity().unregisterReceiver(myBLEBroadcastReceiver);
		if(mService != null){
			// The end packet is written before scanning stops and the link drops, so it is sent
			// while still connected.
			mService.writeCharacteristic(Global.UUID_SERVICE, Global.UUID_CHARACTERISTIC_COMMUNICATION, ParserHelper.getLostModeEndData());
			mService.scan(false);
			mService.disconnect();
		}
		// The service was also started with startService, so unbinding alone would leave it
		// running; it is stopped explicitly.
		getActivity().stopService(new Intent(getActivity(), MaxBLEService.class));
		getActivity().unbindService(myServiceConnection);
	}
	
	@Override
	public void onDestroyView()
	{	
		super.onDestroyView();		
	}
	
	private View.OnClickListener myOnClickListener = new View.OnClickListener()
	{		
		@Override
		public void onClick(View v)
		{			
			switch(v.getId())
			{
			case R.id.image_title_logo:
				ActivityFragment.actionClickLogo(getActivity());
				break;
			}
		}
	};	
	
	private ServiceConnection myServiceConnection = new ServiceConnection()
	{	
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			mService = null;			
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			mService = ((MaxBLEService.LocalBinder) service).getService();
			int connectState = mService.getConnectionState();
			
			// Connected and connecting states need no action here; progress arrives later through
			// the broadcasts.
			if(connectState == BluetoothProfile.STATE_CONNECTED){									
				
			}
			else if(connectState == BluetoothProfile.STATE_CONNECTING){
				
			}
			else if(connectState == BluetoothProfile.STATE_DISCONNECTED){
				mBtAdapter = SyncHelper.initBluetooth_auto(getActivity());
				// With the adapter off, enable() is requested instead; the later STATE_ON
				// broadcast calls disconnectReScan, which starts the scan.
				if(mBtAdapter.isEnabled()){
					mService.scan(true);
				} else {
					mBtAdapter.enable();
				}
			}			
		}
	};
	
	private BroadcastReceiver myBLEBroadcastReceiver = new BroadcastReceiver()
	{		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Actions arrive in the order device found, services discovered, descriptor written,
			// then repeated RSSI readings; the GATT_CONNECTED case needs no work.
			if(action.equals("com.gzgamut.max.bluetooth.le.ACTION_GATT_CONNECTED"))
			{							
								
			}
			else if(action.equals("com.gzgamut.max.bluetooth.le.ACTION_GATT_DISCONNECTED"))
			{						
				// The UI shows "Searching" first, then the link is closed and a new scan is
				// scheduled to find the device again.
				setDisconnecState();
				mService.disconnect();
				disconnectReScan();
			}
			else if(action.equals("com.gzgamut.max.bluetooth.le.ACTION_DEVICE_FOUND"))
			{
				// The scanned device travels in the EXTRA_DEVICE extra and is handed to SyncHelper
				// to start the GATT connection.
				BluetoothDevice bleDevices = intent.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);
				SyncHelper.connectToBLEDevice(bleDevices, mService);				
			}
			else if(action.equals("com.gzgamut.max.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"))
			{	
				// Enabling notifications on the communication characteristic leads to the
				// WRITE_DESCRIPTOR broadcast handled next.
				mService.setCharactoristicNotifyAndWriteDescriptor(Global.UUID_SERVICE, Global.UUID_CHARACTERISTIC_COMMUNICATION, Global.UUID_DESCRIPTOR_CONFIGURATION);
			}
			else if(action.equals("com.gzgamut.max.bluetooth.le.WRITE_DESCRIPTOR"))
			{				
				// Only after the descriptor write is the begin packet sent and polling started, so
				// replies on the characteristic can be notified.
				mService.writeCharacteristic(Global.UUID_SERVICE, Global.UUID_CHARACTERISTIC_COMMUNICATION, ParserHelper.getLostModeBeginData());				
				readRSSI();
			}
			else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
			{
				Log.i(TAG, "bluetooth state change");
				// A missing state extra defaults to STATE_OFF, which only logs.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
				if(state == BluetoothAdapter.STATE_ON){
					Log.i(TAG, "bluetooth enable");
					disconnectReScan();					
				}else if(state == BluetoothAdapter.STATE_OFF){
					Log.i(TAG, "bluetooth disable");
				}
			}
			else if(action.equals("com.gzgamut.max.bluetooth.le.READ_REMOVE_RSSI"))
			{			
				// A missing value defaults to 0, which updateUI treats as the strongest band.
				int value = intent.getIntExtra("KEY_RSSI_VALUE", 0);
				updateUI(value);				
			}			
		}
	};
	
	private void disconnectReScan()
	{
		// One-shot timer: runs a single scan 500 ms later on the timer thread.
		timer_scan = new Timer();
		timer_scan.schedule(new TimerTask()
		{						
			@Override
			public void run()
			{
				mService.scan(true);			
			}
		}, 500);
	}
	
	private void updateUI(int rssi)
	{
		// The four ranges cover every int, e.g. -60 gives high, -70 medium, -80 low, -95 none;
		// only the icon and distance text change, the status text is the same in all.
		if(rssi > -65)
		{
			image_signal.setImageResource(R.drawable.image_lost_mode_signal_high);
			text_status.setText(getString(R.string.Found_Within));
			text_distance.setVisibility(View.VISIBLE);
			text_distance.setText(getString(R.string.distance_1));			
		}
		else if(rssi > -75 && rssi <= -65)
		{
			image_signal.setImageResource(R.drawable.image_lost_mode_siganl_midum);
			text_status.setText(getString(R.string.Found_Within));
			text_distance.setVisibility(View.VISIBLE);
			text_distance.setText(getString(R.string.distance_2));
		}
		else if(rssi > -90 && rssi <= -75)
		{
			image_signal.setImageResource(R.drawable.image_lost_mode_signal_low);
			text_status.setText(getString(R.string.Found_Within));
			text_distance.setVisibility(View.VISIBLE);
			text_distance.setText(getString(R.string.distance_3));			
		}
		else if(rssi <= -90)
		{
			image_signal.setImageResource(R.drawable.image_lost_mode_signal_null);
			text_status.setText(getString(R.string.Found_Within));
			text_distance.setVisibility(View.VISIBLE);
			text_distance.setText(getString(R.string.distance_4));
		}
	}
	
	private void setDisconnecState()
	{		
		// The distance line is hidden until the next RSSI reading makes it visible again.
		image_signal.setImageResource(R.drawable.image_lost_mode_signal_null);
		text_status.setText(getString(R.string.Searching));
		text_distance.setVisibility(View.GONE);
		text_distance.setText(getString(R.string.distance_1));
	}
	
	private void readRSSI(){
		// Fires immediately and then every 500 ms. The readings for updateUI arrive through the
		// READ_REMOVE_RSSI broadcast handled above. A reconnect replaces the earlier poll.
		if(timer_read_rssi != null){
			timer_read_rssi.cancel();
		}
		timer_read_rssi = new Timer();
		timer_read_rssi.schedule(new TimerTask()
		{						
			@Override
			public void run()
			{
				// This only asks the service for a reading from the timer thread; the view updates
				// come from the broadcast on the main thread.
				if(mService != null){
					if(mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED){
						mService.getRssiVal();
					}
				}													
			}
		}, 0, 500);
	}
	
	private void initServiceConnection(){
		Intent bindIntent = new Intent(getActivity(), MaxBLEService.class);
		// Starting before binding keeps the service alive independent of the binding until
		// onDestroy stops it.
		getActivity().startService(bindIntent);
		getActivity().bindService(bindIntent, myServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void initBroadcastReceiver()
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.gzgamut.max.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.gzgamut.max.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.gzgamut.max.bluetooth.le.ACTION_DEVICE_FOUND");
		intentFilter.addAction("com.gzgamut.max.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.gzgamut.max.bluetooth.le.WRITE_DESCRIPTOR");
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction("com.gzgamut.max.bluetooth.le.READ_REMOVE_RSSI");
		// Registered on the activity, so onDestroy must unregister it there.
		getActivity().registerReceiver(myBLEBroadcastReceiver, intentFilter);
	}

	private void initUI(View view)
	{		
		// The same asset font is applied to the title, status and distance texts.
		Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/EurostileExtended-Roman-DTC.ttf");
	
		TextView text_title = view.findViewById(R.id.text_title);
		text_title.setTypeface(face);

		text_status = view.findViewById(R.id.text_status);
		text_status.setTypeface(face);
		
		text_distance = view.findViewById(R.id.text_distance);
		text_distance.setTypeface(face);
				
		image_signal = view.findViewById(R.id.image_signal);	
		
		ImageView image_logo = view.findViewById(R.id.image_title_logo);
		image_logo.setOnClickListener(myOnClickListener);
	}    
}
