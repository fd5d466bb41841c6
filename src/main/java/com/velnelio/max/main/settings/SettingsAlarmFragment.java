/*
 * Edits the one alarm stored for the current profile: an on/off switch, a start time, a duration
 * in minutes and seven weekday toggles. onCreateView picks a layout from a stored colour choice,
 * resolves the profile id, binds the views in initUI and then fills them in initAlarm. The same
 * two wheels serve both the time picker and the duration picker, and clickType records which text
 * view opened them so that the commit button writes back to the matching one. Saving reads the
 * values back from the displayed text and toggles, stores 0 for checked and 1 for unchecked, and
 * then inserts or updates the profile's row.
 */
package com.velnelio.max.main.settings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.velnelio.max.R;
import com.velnelio.max.been.Alarm;
import com.velnelio.max.database.DatabaseProvider;
import com.velnelio.max.global.Global;
import com.velnelio.max.helper.FragmentHelper;
import com.velnelio.max.helper.WheelHelper;
import com.velnelio.max.main.ActivityFragment;
import com.velnelio.max.main.MainActivity;
import com.velnelio.max.main.SettingsFragment;
import com.velnelio.max.splash.BluetoothActivity;

import java.util.Calendar;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class SettingsAlarmFragment extends Fragment {
	private WheelView wheel_hour;
	private WheelView wheel_minute;
	private ArrayWheelAdapter<String> adapter_hour;
	private ArrayWheelAdapter<String> adapter_minute;
	/**
	 * In duration mode these two adapters are placed on wheel_hour and wheel_minute in place of
	 * the hour and minute adapters.
	 */
	private ArrayWheelAdapter<String> adapter_duration;
	private ArrayWheelAdapter<String> adapter_duration_measure;
	
	/**
	 * A value of -1 means no profile; saveAlarmToDatabase writes nothing while it stays -1.
	 */
	private int profileID=-1;
	
	private ToggleButton button_switch;
	private ToggleButton button_mon;
	private ToggleButton button_tue;
	private ToggleButton button_wed;
	private ToggleButton button_thu;
	private ToggleButton button_fri;
	private ToggleButton button_sat;
	private ToggleButton button_sun;
	
	/**
	 * Only one of the real weekday row and its placeholder is visible at a time, chosen by the
	 * switch state; view_time is the wheel panel.
	 */
	private View view_week_button;
	private View view_time;
	private View view_week_button_fake;
	
	private TextView text_time;
	private TextView text_duration;
	
	/**
	 * Set by the click handler before the wheels open and read again on commit, so it must not
	 * change in between; any value other than 1 is treated as duration.
	 */
	private int clickType;//1:time  2:duration
	
	
	//-----------------------------------------------------
	private View view;
	private SharedPreferences sp;
	//背景色
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		//背景色
		sp=this.getActivity().getSharedPreferences("color",Context.MODE_PRIVATE);
		// A value of 2 selects alarm1 and 3 selects alarm2; any other value, including the default
		// of 1, uses the base layout.
		int whatcolor=sp.getInt("what", 1);
		if(whatcolor==2){
			view = inflater.inflate(R.layout.fragment_settings_alarm1, container, false);
		}else if(whatcolor==3){
			view = inflater.inflate(R.layout.fragment_settings_alarm2, container, false);
		}else{
			view = inflater.inflate(R.layout.fragment_settings_alarm, container, false);
		}
		// Must be set before initAlarm, which queries the database by this id.
		profileID = BluetoothActivity.initProfileID(getActivity());
		
		// initUI must run first because initAlarm writes into the views it looks up and relies on
		// the switch listener it registers.
		initUI(view);
		initAlarm();
		return view;
	}
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.image_title_logo:
					ActivityFragment.actionClickLogo(getActivity());
					break;
				case R.id.button_back:
					actionBack();
					break;
				// clickType is set before actionClickTime because that method picks the wheel
				// adapters from it.
				case R.id.text_time:
					clickType = 1;
					actionClickTime();
					break;
				case R.id.text_duration:
					clickType = 2;
					actionClickTime();
					break;
				case R.id.button_save:
					actionSave();
					break;
				case R.id.button_two_wheel_commit:
					actionClickCommit();
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * During first-run setup, back goes to the goal fragment; otherwise SettingsFragment handles
	 * the back step.
	 */
	private void actionBack() {
		boolean isNewsStartup = MainActivity.getIsNewStartup();
		Log.i(getTag(), "is new start up: " + isNewsStartup);
		if (isNewsStartup) {
			FragmentManager fMgr = getActivity().getFragmentManager();
			FragmentHelper.removeFragment(fMgr, this);
			FragmentHelper.addFragment(fMgr, new SettingsGoalFragment(), Global.FRAGMENT_SETTINGS_GOAL);
		} else {
			SettingsFragment.actionBack(getActivity(), this);
		}
	}
	
	/**
	 * Saves first, then either moves first-run setup on to the manual fragment or confirms with a
	 * toast.
	 */
	private void actionSave() {
		saveAlarmToDatabase();
		boolean isNewsStartup = MainActivity.getIsNewStartup();
		Log.i(getTag(), "is new start up: " + isNewsStartup);
		if (isNewsStartup) {
			FragmentManager fMgr = getActivity().getFragmentManager();
			FragmentHelper.removeFragment(fMgr, this);
			FragmentHelper.addFragment(fMgr, new SettingsManualFragment(), Global.FRAGMENT_SETTINGS_USER_MANUAL);
			
			
			// Writes false under KEY_IS_NEW_START_UP in the KEY_MAX preferences; commit writes it
			// synchronously.
			SharedPreferences mPrefs = getActivity().getSharedPreferences("KEY_MAX", Context.MODE_PRIVATE);
			// Store New StartUp value
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean("KEY_IS_NEW_START_UP", false);
			editor.commit();
		} else {
			Toast.makeText(getActivity(), getString(R.string.Save_succeeded), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void saveAlarmToDatabase(){
		// The alarm is built from the displayed widgets, not from the wheels, so any wheel choice
		// that was never committed is ignored.
		Alarm alarm = new Alarm();
		// State uses 0 for on and 1 for off, and every weekday below uses the same encoding;
		// initAlarm reads the values back with the same mapping.
		if(button_switch.isChecked())
			alarm.setState(0);
		else
			alarm.setState(1);
			
		
		// Splits "HH:MM" at the colon, for example "07:05" gives index 2, hour 7 and minute 5;
		// every place that sets text_time includes a colon.
		String time=text_time.getText().toString();
		int index = time.indexOf(":");
		String hourStr = time.substring(0, index);
		String minuteStr = time.substring(index+1, time.length());
		int hour = Integer.parseInt(hourStr);
		int minute = Integer.parseInt(minuteStr);
		alarm.setHour(hour);
		alarm.setMinute(minute);
		
		String durationStr=text_duration.getText().toString();
		// The duration text is an ARRAY_DURATION entry followed by the mins string, so removing
		// that string leaves only the number; replaceAll treats the string as a regular
		// expression.
		int duration = Integer.parseInt(durationStr.replaceAll(getString(R.string.mins), ""));
		alarm.setDuration(duration);
		
		if(button_mon.isChecked())
			alarm.setMonday(0);
		else
			alarm.setMonday(1);
		
		if(button_tue.isChecked())
			alarm.setTuesday(0);
		else
			alarm.setTuesday(1);
		
		if(button_wed.isChecked())
			alarm.setWednesday(0);
		else
			alarm.setWednesday(1);
		
		if(button_thu.isChecked())
			alarm.setThursday(0);
		else
			alarm.setThursday(1);
		
		if(button_fri.isChecked())
			alarm.setFriday(0);
		else
			alarm.setFriday(1);
		
		if(button_sat.isChecked())
			alarm.setSaturday(0);
		else
			alarm.setSaturday(1);
		
		if(button_sun.isChecked())
			alarm.setSunday(0);
		else
			alarm.setSunday(1);
		
		if(profileID!=-1){
			// If no alarm is stored yet for the profile the row is inserted, otherwise it is
			// updated.
			Alarm temp = DatabaseProvider.queryAlarm(getActivity(), profileID);
			if(temp==null){
				DatabaseProvider.insertAlarm(getActivity(), profileID, alarm);
			}else{
				DatabaseProvider.updateAlarm(getActivity(), profileID, alarm);
			}
		}
	}
	
	private void actionClickCommit(){
		// Hides the wheel panel, then copies the selection into whichever text view opened it.
		WheelHelper.hideWheel(view_time);
		if(clickType==1){
			String hour = Global.ARRAY_HOUR[wheel_hour.getCurrentItem()];
			String minute = Global.ARRAY_MINUTE[wheel_minute.getCurrentItem()];
			text_time.setText(hour+":"+minute);
			
		}else{
			// In duration mode wheel_hour carries the ARRAY_DURATION adapter, so its index points
			// into that array; wheel_minute shows only the unit label and is ignored here.
			String duration = Global.ARRAY_DURATION[wheel_hour.getCurrentItem()];
			String min = getString(R.string.mins);
			text_duration.setText(duration+min);
		}
	}
	
	private void actionClickTime(){
		if(clickType==1){
			// Swaps the time adapters onto the shared wheels before positioning them, because the
			// duration mode may have replaced them.
			wheel_hour.setViewAdapter(adapter_hour);
			wheel_minute.setViewAdapter(adapter_minute);
			
			String time=text_time.getText().toString();
			int index = time.indexOf(":");
			String hourStr = time.substring(0, index);
			String minuteStr = time.substring(index+1, time.length());
			// Passes each part of the shown time, with its array, to WheelHelper so the wheels
			// open at the displayed value.
			WheelHelper.setWheelCurrentItem(hourStr, Global.ARRAY_HOUR, wheel_hour);
			WheelHelper.setWheelCurrentItem(minuteStr, Global.ARRAY_MINUTE, wheel_minute);
		}else{
			wheel_hour.setViewAdapter(adapter_duration);
			wheel_minute.setViewAdapter(adapter_duration_measure);
			
			String duration = text_duration.getText().toString();
			String min = getString(R.string.mins);
			duration = duration.replaceAll(min, "");
			WheelHelper.setWheelCurrentItem(duration, Global.ARRAY_DURATION, wheel_hour);
			// The unit wheel holds a single entry, so index 0 is the only choice.
			wheel_minute.setCurrentItem(0);
		}
		WheelHelper.showWheel(view_time);
	}
	
	/**
	 * Fills the widgets from the stored alarm, or with defaults when there is none, then applies
	 * the enabled or disabled state.
	 */
	private void initAlarm() {
		Alarm alarm = DatabaseProvider.queryAlarm(getActivity(), profileID);
		if(alarm!=null){
			int state = alarm.getState();
			int hour = alarm.getHour();
			int minute = alarm.getMinute();
			int duration = alarm.getDuration();
			int monday = alarm.getMonday();
			int tuesday = alarm.getTuesday();
			int wednesday = alarm.getWednesday();
			int thursday = alarm.getThursday();
			int friday = alarm.getFriday();
			int saturday = alarm.getSaturday();
			int sunday = alarm.getSunday();
			
			// Both numbers go through Global.df_int_2 so the text keeps the hour:minute shape that
			// is later split at the colon.
			text_time.setText(Global.df_int_2.format(hour)+":"+Global.df_int_2.format(minute));
			text_duration.setText(duration+getString(R.string.mins));
			
			if(monday==0)
				button_mon.setChecked(true);
			else
				button_mon.setChecked(false);
				
			if(tuesday==0)
				button_tue.setChecked(true);
			else
				button_tue.setChecked(false);
			
			if(wednesday==0)
				button_wed.setChecked(true);
			else
				button_wed.setChecked(false);
			
			if(thursday==0)
				button_thu.setChecked(true);
			else
				button_thu.setChecked(false);
			
			if(friday==0)
				button_fri.setChecked(true);
			else
				button_fri.setChecked(false);
			
			if(saturday==0)
				button_sat.setChecked(true);
			else
				button_sat.setChecked(false);
			
			if(sunday==0)
				button_sun.setChecked(true);
			else
				button_sun.setChecked(false);
			
			
			if(state==0){
				button_switch.setChecked(true);
			}
			else{
				button_switch.setChecked(false);
			}
		}else{
			// With no stored alarm the defaults are: switch off, no days selected, the current
			// clock time, and the first duration entry.
			button_switch.setChecked(false);
			
			button_mon.setChecked(false);
			button_tue.setChecked(false);
			button_wed.setChecked(false);
			button_thu.setChecked(false);
			button_fri.setChecked(false);
			button_sat.setChecked(false);
			button_sun.setChecked(false);
			
			Calendar cal = Calendar.getInstance();
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);
			
			text_time.setText(Global.df_int_2.format(hour)+":"+Global.df_int_2.format(minute));
			text_duration.setText(Global.ARRAY_DURATION[0]+getString(R.string.mins));
		}
		
		// Applied explicitly because setChecked fires the listener only when the checked state
		// actually changes; for example, setting an already unchecked switch to false again gives
		// no callback.
		if(button_switch.isChecked()){
			alarmSwitchOnState();
		}
		else{
			alarmSwitchOffState();
		}
	}
	
	/**
	 * Closes the wheel panel, shows the real weekday row in place of the placeholder, and
	 * reattaches the time and duration click handlers.
	 */
	private void alarmSwitchOnState(){
		//clickable
		view_time.setVisibility(View.GONE);
		view_week_button.setVisibility(View.VISIBLE);
		view_week_button_fake.setVisibility(View.GONE);
		text_time.setOnClickListener(myOnClickListener);
		text_duration.setOnClickListener(myOnClickListener);
		
		button_mon.setClickable(true);
		button_tue.setClickable(true);
		button_wed.setClickable(true);
		button_thu.setClickable(true);
		button_fri.setClickable(true);
		button_sat.setClickable(true);
		button_sun.setClickable(true);
	}
	
	/**
	 * Shows the placeholder row and detaches the time and duration handlers so the wheels cannot
	 * open. The day buttons keep their checked state, so saving still stores them.
	 */
	private void alarmSwitchOffState(){
		//unclickable
		view_time.setVisibility(View.GONE);
		view_week_button.setVisibility(View.GONE);
		view_week_button_fake.setVisibility(View.VISIBLE);
		text_time.setOnClickListener(null);
		text_duration.setOnClickListener(null);
		
		
		button_mon.setClickable(false);
		button_tue.setClickable(false);
		button_wed.setClickable(false);
		button_thu.setClickable(false);
		button_fri.setClickable(false);
		button_sat.setClickable(false);
		button_sun.setClickable(false);
	}
	
	/**
	 * Keeps the widgets' enabled state in step with the switch whenever the user toggles it.
	 */
	private CompoundButton.OnCheckedChangeListener myOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked){
				alarmSwitchOnState();
			}
			else{
				alarmSwitchOffState();
			}
		}
	};
	
	/**
	 * Looks up each view, applies the custom font, wires the listeners and builds the wheel
	 * adapters; the font is loaded from assets on every call.
	 */
	private void initUI(View view){
		Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/EurostileExtended-Roman-DTC.ttf");
		
		Button button_back = view.findViewById(R.id.button_back);
		button_back.setOnClickListener(myOnClickListener);
		
		Button button_save = view.findViewById(R.id.button_save);
		button_save.setOnClickListener(myOnClickListener);
		button_save.setTypeface(face);
		
		ImageView image_logo = view.findViewById(R.id.image_title_logo);
		image_logo.setOnClickListener(myOnClickListener);
		
		TextView text_title=view.findViewById(R.id.text_title);
		text_title.setTypeface(face);
		
		TextView text_label_alarm=view.findViewById(R.id.text_label_alarm);
		text_label_alarm.setTypeface(face);
		
		TextView text_label_time=view.findViewById(R.id.text_label_time);
		text_label_time.setTypeface(face);
		
		TextView text_label_duration=view.findViewById(R.id.text_label_duration);
		text_label_duration.setTypeface(face);
		
		// The placeholder weekday buttons only need the font and get no listeners.
		Button button_fake_mon=view.findViewById(R.id.button_fake_mon);
		button_fake_mon.setTypeface(face);
		
		Button button_fake_tue=view.findViewById(R.id.button_fake_tue);
		button_fake_tue.setTypeface(face);
		
		Button button_fake_wed=view.findViewById(R.id.button_fake_wed);
		button_fake_wed.setTypeface(face);
		
		Button button_fake_thu=view.findViewById(R.id.button_fake_thu);
		button_fake_thu.setTypeface(face);
		
		Button button_fake_fri=view.findViewById(R.id.button_fake_fri);
		button_fake_fri.setTypeface(face);
		
		Button button_fake_sat=view.findViewById(R.id.button_fake_sat);
		button_fake_sat.setTypeface(face);
		
		Button button_fake_sun=view.findViewById(R.id.button_fake_sun);
		button_fake_sun.setTypeface(face);
		
		view_week_button = view.findViewById(R.id.layout_week_button);
		view_week_button_fake = view.findViewById(R.id.layout_week_button_fake);
		
		text_time = view.findViewById(R.id.text_time);
		text_time.setTypeface(face);
		// The listener attached here is removed again by alarmSwitchOffState when initAlarm finds
		// the switch off.
		text_time.setOnClickListener(myOnClickListener);
		
		text_duration = view.findViewById(R.id.text_duration);
		text_duration.setTypeface(face);
		text_duration.setOnClickListener(myOnClickListener);
		
		button_mon = view.findViewById(R.id.button_mon);
		button_mon.setTypeface(face);
		
		button_tue = view.findViewById(R.id.button_tue);
		button_tue.setTypeface(face);
		
		button_wed = view.findViewById(R.id.button_wed);
		button_wed.setTypeface(face);
		
		button_thu = view.findViewById(R.id.button_thu);
		button_thu.setTypeface(face);
		
		button_fri = view.findViewById(R.id.button_fri);
		button_fri.setTypeface(face);
		
		button_sat = view.findViewById(R.id.button_sat);
		button_sat.setTypeface(face);
		
		button_sun = view.findViewById(R.id.button_sun);
		button_sun.setTypeface(face);
		
		button_switch = view.findViewById(R.id.button_alarm_switch);
		// From here on, each switch change calls alarmSwitchOnState or alarmSwitchOffState.
		button_switch.setOnCheckedChangeListener(myOnCheckedChangeListener);
		
		view_time = view.findViewById(R.id.layout_wheel_time);
		Button button_time_commit = view.findViewById(R.id.button_two_wheel_commit);
		button_time_commit.setOnClickListener(myOnClickListener);
		
		adapter_hour = new ArrayWheelAdapter<String>(getActivity(), Global.ARRAY_HOUR);
		adapter_minute = new ArrayWheelAdapter<String>(getActivity(), Global.ARRAY_MINUTE);
		adapter_duration = new ArrayWheelAdapter<String>(getActivity(), Global.ARRAY_DURATION);
		// The unit wheel holds one entry, the mins string, matching the suffix added to the
		// duration text.
		String [] array_duration_measure={getString(R.string.mins)};
		adapter_duration_measure = new ArrayWheelAdapter<String>(getActivity(), array_duration_measure);
		
		// These two wheels are shared: they show hour and minute, or duration and unit, depending
		// on the adapters actionClickTime sets.
		wheel_hour = view.findViewById(R.id.wheel_hour);
		wheel_minute = view.findViewById(R.id.wheel_minute);
	}
}
