/*
 * Edits one profile's reminder settings: an on/off switch, begin and end times, an interval in
 * minutes and seven weekday toggles, all stored through DatabaseProvider. onCreateView inflates a
 * layout chosen by the colour theme, wires the widgets in initUI and then fills them from the
 * stored record in initReminder; actionSave reads the widgets back into a Reminder. The three
 * value fields share one pair of wheels in a pop-up panel, so clickTimeType records which field
 * opened it and actionTimeCommit writes the chosen values back to that field. The switch decides
 * whether the other controls accept input.
 */
package com.velnelio.max.main.settings;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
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
import com.velnelio.max.been.Reminder;
import com.velnelio.max.database.DatabaseProvider;
import com.velnelio.max.global.Global;
import com.velnelio.max.helper.WheelHelper;
import com.velnelio.max.main.ActivityFragment;
import com.velnelio.max.main.SettingsFragment;
import com.velnelio.max.splash.BluetoothActivity;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class SettingsReminderFragment extends Fragment {

	/**
	 * Holds the theme preferences; only the "what" key is read here, to choose the layout.
	 */
	private SharedPreferences sp;
	private View view;
	/**
	 * Row key for the reminder in the database; stays -1 when no profile is known, and actionSave
	 * then writes nothing.
	 */
	private int profileID = -1;
	private TextView text_time_begin, text_time_end, text_interval;

	/**
	 * view_time is the wheel pop-up; the real and fake weekday rows are swapped according to the
	 * switch state.
	 */
	private View view_time, view_week_button, view_week_button_fake;
	private WheelView wheel_hour, wheel_minute;
	private ArrayWheelAdapter<String> adapter_interval,
			adapter_interval_measure, adapter_hour, adapter_minute;
	/**
	 * Which field opened the wheel panel: 1 begin time, 2 end time, 3 interval, 0 none yet. The
	 * click listener sets it and actionTimeCommit reads it, so a field click must come before the
	 * commit.
	 */
	private int clickTimeType = 0;
	private ToggleButton button_switch, button_mon, button_tue, button_wed,
			button_thu, button_fri, button_sat, button_sun;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		sp = getActivity().getSharedPreferences("color", Context.MODE_PRIVATE);
		// Theme values 2 and 3 select alternative layouts; 1 (the default) and any other value
		// fall back to the base layout. Every variant must carry the same view ids, because initUI
		// looks them all up.
		int whatcolor = sp.getInt("what", 1);
		if (whatcolor == 2) {
			view = inflater.inflate(R.layout.fragment_settings_reminder1,
					container, false);
		} else if (whatcolor == 3) {
			view = inflater.inflate(R.layout.fragment_settings_reminder2,
					container, false);
		} else {
			view = inflater.inflate(R.layout.fragment_settings_reminder,
					container, false);
		}
		// The profile id must be known before initReminder, which queries by it.
		profileID = BluetoothActivity.initProfileID(getActivity());
		initUI(view);
		// initReminder runs after initUI because it writes into the widgets that initUI finds.
		initReminder();

		return view;
	}

	/**
	 * Builds a Reminder from the current widget contents and inserts or updates it for the
	 * profile. Flags use 0 for on and 1 for off, matching the decoding in initReminder. Nothing is
	 * written if checkDatatime rejects the begin/end pair; the hours are set on the object before
	 * that check, but the object is then discarded.
	 */
	private void actionSave() {
		Reminder reminder = new Reminder();

		// stored flags: 0 = checked, 1 = unchecked
		if (button_switch.isChecked()) {
			reminder.setState(0);
		} else {
			reminder.setState(1);
		}

		// Only the hour before the colon is kept: "08:30" gives index 2, substring "08" and hour
		// 8. The minutes are dropped, and initReminder later shows them as :00.
		String time_begin = text_time_begin.getText().toString();
		int index = time_begin.indexOf(":");
		String beginHourStr = time_begin.substring(0, index);

		int beginHour = Integer.parseInt(beginHourStr);
		reminder.setBegin_hour(beginHour);

		String time_end = text_time_end.getText().toString();
		int index2 = time_end.indexOf(":");
		String endHourStr = time_end.substring(0, index2);

		int endHour = Integer.parseInt(endHourStr);
		reminder.setEnd_hour(endHour);

		// The full begin and end strings are passed here, minutes included, not the parsed hours.
		if (!SettingsProfileFragment.checkDatatime(
				time_begin, time_end)) {
			Toast.makeText(getActivity(),
					getString(R.string.Reminder_save_fail), Toast.LENGTH_SHORT)
					.show();
		} else {

			// Strips the minutes suffix added by actionTimeCommit or initReminder, so only digits
			// reach parseInt; for example, "15" followed by the suffix gives 15.
			String intervalStr = text_interval.getText().toString();
			int interval = Integer.parseInt(intervalStr.replace(
					getString(R.string.mins), ""));
			reminder.setInterval(interval);

			if (button_mon.isChecked()) {
				reminder.setMonday(0);
			} else {
				reminder.setMonday(1);
			}

			if (button_tue.isChecked()) {
				reminder.setTuesday(0);
			} else {
				reminder.setTuesday(1);
			}

			if (button_wed.isChecked()) {
				reminder.setWednesday(0);
			} else {
				reminder.setWednesday(1);
			}

			if (button_thu.isChecked()) {
				reminder.setThursday(0);
			} else {
				reminder.setThursday(1);
			}

			if (button_fri.isChecked()) {
				reminder.setFriday(0);
			} else {
				reminder.setFriday(1);
			}

			if (button_sat.isChecked()) {
				reminder.setSaturday(0);
			} else {
				reminder.setSaturday(1);
			}

			if (button_sun.isChecked()) {
				reminder.setSunday(0);
			} else {
				reminder.setSunday(1);
			}

			// Queries first, so an existing row is updated and a missing one inserted; with
			// profileID -1 the database is skipped, and the success toast below shows either way.
			if (profileID != -1) {
				Reminder temp = DatabaseProvider.queryReminder(getActivity(),
						profileID);
				if (temp == null) {
					DatabaseProvider.insertReminder(getActivity(), profileID,
							reminder);
				} else {
					DatabaseProvider.updateReminder(getActivity(), profileID,
							reminder);
				}
			}
			Toast.makeText(getActivity(), getString(R.string.Save_succeeded),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * One listener serves the header buttons, the three value fields and the wheel commit button,
	 * dispatching by view id.
	 */
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.image_title_logo:
				ActivityFragment.actionClickLogo(getActivity());
				break;
			case R.id.button_back:
				SettingsFragment.actionBack(getActivity(),
						SettingsReminderFragment.this);
				break;
			case R.id.button_save:
				actionSave();
				break;
			case R.id.text_time_begin:
				clickTimeType = 1;
				actionClickTime();
				break;
			case R.id.text_time_end:
				clickTimeType = 2;
				actionClickTime();
				break;
			case R.id.text_interval:
				clickTimeType = 3;
				actionClickTime();
				break;
			case R.id.button_two_wheel_commit:
				actionTimeCommit();
				break;
			default:
				break;
			}
			return;
		}
	};

	/**
	 * Loads the adapters for the field being edited into the shared wheels, positions them on the
	 * field's current value and shows the panel.
	 */
	private void actionClickTime() {
		if (clickTimeType == 1 || clickTimeType == 2) {
			wheel_hour.setViewAdapter(adapter_hour);
			wheel_minute.setViewAdapter(adapter_minute);

			String time = null;
			if (clickTimeType == 1) {
				time = text_time_begin.getText().toString();
			} else if (clickTimeType == 2) {
				time = text_time_end.getText().toString();
			}

			if (time != null) {
				// Splits "hh:mm" at the colon; for example, "21:05" gives hour "21" and minute
				// "05", which WheelHelper matches against the hour and minute arrays.
				int index = time.indexOf(":");
				String hourStr = time.substring(0, index);
				String minuteStr = time.substring(index + 1, time.length());

				WheelHelper.setWheelCurrentItem(hourStr, Global.ARRAY_HOUR,
						wheel_hour);

				WheelHelper.setWheelCurrentItem(minuteStr,
						Global.ARRAY_MINUTE_ONE, wheel_minute);
			}
		} else if (clickTimeType == 3) {
			// For the interval, the first wheel holds the durations and the second holds only the
			// unit label, so the second is always reset to item 0.
			wheel_hour.setViewAdapter(adapter_interval);
			wheel_minute.setViewAdapter(adapter_interval_measure);

			String interval = text_interval.getText().toString();
			interval = interval.replaceAll(getString(R.string.mins), "");
			WheelHelper.setWheelCurrentItem(interval, Global.ARRAY_DURATION,
					wheel_hour);
			wheel_minute.setCurrentItem(0);
		}
		WheelHelper.showWheel(view_time);
	}

	/**
	 * Hides the panel and writes the wheel selection into the field chosen by clickTimeType; with
	 * type 0 only the hide happens.
	 */
	private void actionTimeCommit() {
		WheelHelper.hideWheel(view_time);

		if (clickTimeType == 1) {
			// Times are written as hour, colon, minute, so that actionSave and actionClickTime can
			// split them again at the colon.
			String hour = Global.ARRAY_HOUR[wheel_hour.getCurrentItem()];
			String minute = Global.ARRAY_MINUTE_ONE[wheel_minute
					.getCurrentItem()];
			text_time_begin.setText(hour + ":" + minute);

		} else if (clickTimeType == 2) {
			String hour = Global.ARRAY_HOUR[wheel_hour.getCurrentItem()];
			String minute = Global.ARRAY_MINUTE_ONE[wheel_minute
					.getCurrentItem()];
			text_time_end.setText(hour + ":" + minute);

		} else if (clickTimeType == 3) {
			String interval = Global.ARRAY_DURATION[wheel_hour.getCurrentItem()];
			String measure = getString(R.string.mins);
			// Only the duration wheel is read here; the unit wheel has a single entry, and the
			// suffix comes from the string resource.
			text_interval.setText(interval + measure);
		}
	}

	/**
	 * Fires only when the switch state actually changes, including changes made by setChecked in
	 * initReminder.
	 */
	private CompoundButton.OnCheckedChangeListener myOnCheckListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

			if (isChecked) {
				reminderSwitchOnState();
			} else {
				reminderSwitchOffState();
			}
			return;
		}
	};

	/**
	 * Makes the settings editable: closes any open wheel panel, shows the real weekday row in
	 * place of the fake one, re-attaches the field click listeners and enables the weekday
	 * toggles.
	 */
	private void reminderSwitchOnState() {

		view_time.setVisibility(View.GONE);

		view_week_button.setVisibility(View.VISIBLE);
		view_week_button_fake.setVisibility(View.GONE);

		text_time_begin.setOnClickListener(myOnClickListener);
		text_time_end.setOnClickListener(myOnClickListener);
		text_interval.setOnClickListener(myOnClickListener);

		button_mon.setClickable(true);
		button_tue.setClickable(true);
		button_wed.setClickable(true);
		button_thu.setClickable(true);
		button_fri.setClickable(true);
		button_sat.setClickable(true);
		button_sun.setClickable(true);

		return;
	}

	/**
	 * Locks the settings: closes the wheel panel, shows the fake weekday row, detaches the field
	 * listeners so no wheel can open, and makes the weekday toggles non-clickable. Their checked
	 * state is kept and is still saved by actionSave.
	 */
	private void reminderSwitchOffState() {

		view_time.setVisibility(View.GONE);

		view_week_button.setVisibility(View.GONE);
		view_week_button_fake.setVisibility(View.VISIBLE);

		text_time_begin.setOnClickListener(null);
		text_time_end.setOnClickListener(null);
		text_interval.setOnClickListener(null);

		button_mon.setClickable(false);
		button_tue.setClickable(false);
		button_wed.setClickable(false);
		button_thu.setClickable(false);
		button_fri.setClickable(false);
		button_sat.setClickable(false);
		button_sun.setClickable(false);

		return;
	}

	/**
	 * Fills the widgets from the stored reminder, or with defaults when the query returns null,
	 * and then applies the matching switch state.
	 */
	private void initReminder() {
		Reminder reminder = DatabaseProvider.queryReminder(getActivity(),
				profileID);
		if (reminder != null) {

			int state = reminder.getState();
			int beginHour = reminder.getBegin_hour();
			int endHour = reminder.getEnd_hour();
			int interval = reminder.getInterval();
			int monday = reminder.getMonday();
			int tuesday = reminder.getTuesday();
			int wednesday = reminder.getWednesday();
			int thursday = reminder.getThursday();
			int friday = reminder.getFriday();
			int saturday = reminder.getSaturday();
			int sunday = reminder.getSunday();

			// 0 means on for the switch and for every weekday, the reverse of the checked boolean.
			if (state == 0) {
				button_switch.setChecked(true);
			} else {
				button_switch.setChecked(false);
			}

			// Only hours are stored, so the minutes always show as :00.
			text_time_begin.setText(Global.df_int_2.format(beginHour) + ":00");
			text_time_end.setText(Global.df_int_2.format(endHour) + ":00");
			text_interval.setText(interval + getString(R.string.mins));

			if (monday == 0) {
				button_mon.setChecked(true);
			} else {
				button_mon.setChecked(false);
			}

			if (tuesday == 0) {
				button_tue.setChecked(true);
			} else {
				button_tue.setChecked(false);
			}

			if (wednesday == 0) {
				button_wed.setChecked(true);
			} else {
				button_wed.setChecked(false);
			}

			if (thursday == 0) {
				button_thu.setChecked(true);
			} else {
				button_thu.setChecked(false);
			}

			if (friday == 0) {
				button_fri.setChecked(true);
			} else {
				button_fri.setChecked(false);
			}

			if (saturday == 0) {
				button_sat.setChecked(true);
			} else {
				button_sat.setChecked(false);
			}

			if (sunday == 0) {
				button_sun.setChecked(true);
			} else {
				button_sun.setChecked(false);
			}
		} else {
			button_switch.setChecked(false);
			// Defaults are: switch off, the first duration, no weekdays, and the begin and end
			// texts taken from resources.
			text_interval.setText(Global.ARRAY_DURATION[0]
					+ getString(R.string.mins));
			button_mon.setChecked(false);
			button_tue.setChecked(false);
			button_wed.setChecked(false);
			button_thu.setChecked(false);
			button_fri.setChecked(false);
			button_sat.setChecked(false);
			button_sun.setChecked(false);
			text_time_begin.setText(getString(R.string.reminder_begin_time));
			text_time_end.setText(getString(R.string.reminder_end_time));
		}

		// Applied explicitly because setChecked calls the listener only on a change; when the new
		// state equals the current one, the on or off layout would otherwise never be applied.
		if (button_switch.isChecked()) {
			reminderSwitchOnState();
		} else {
			reminderSwitchOffState();
		}

		return;
	}

	/**
	 * Looks up every widget, applies the font, attaches the listeners and builds the wheel
	 * adapters. Must run before initReminder and before any click, since those paths use the
	 * fields set here.
	 */
	private void initUI(View view) {
		Typeface face = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/EurostileExtended-Roman-DTC.ttf");
		Button button_back = view.findViewById(R.id.button_back);
		button_back.setOnClickListener(myOnClickListener);

		Button button_save = view.findViewById(R.id.button_save);
		button_save.setOnClickListener(myOnClickListener);
		button_save.setTypeface(face);
		ImageView image_logo = view
				.findViewById(R.id.image_title_logo);
		image_logo.setOnClickListener(myOnClickListener);
		button_switch = view
				.findViewById(R.id.button_reminder_switch);
		button_switch.setOnCheckedChangeListener(myOnCheckListener);

		TextView text_title = view.findViewById(R.id.text_title);
		text_title.setTypeface(face);
		TextView text_label_reminder = view
				.findViewById(R.id.text_label_reminder);
		text_label_reminder.setTypeface(face);
		TextView text_label_begintime = view
				.findViewById(R.id.text_label_begintime);
		text_label_begintime.setTypeface(face);
		TextView text_label_endtime = view
				.findViewById(R.id.text_label_endtime);
		text_label_endtime.setTypeface(face);
		TextView text_label_interval = view
				.findViewById(R.id.text_label_interval);
		text_label_interval.setTypeface(face);

		Button button_fake_mon = view
				.findViewById(R.id.button_fake_mon);
		button_fake_mon.setTypeface(face);
		Button button_fake_tue = view
				.findViewById(R.id.button_fake_tue);
		button_fake_tue.setTypeface(face);
		Button button_fake_wed = view
				.findViewById(R.id.button_fake_wed);
		button_fake_wed.setTypeface(face);
		Button button_fake_thu = view
				.findViewById(R.id.button_fake_thu);
		button_fake_thu.setTypeface(face);
		Button button_fake_fri = view
				.findViewById(R.id.button_fake_fri);
		button_fake_fri.setTypeface(face);
		Button button_fake_sat = view
				.findViewById(R.id.button_fake_sat);
		button_fake_sat.setTypeface(face);
		Button button_fake_sun = view
				.findViewById(R.id.button_fake_sun);
		button_fake_sun.setTypeface(face);

		view_week_button = view.findViewById(R.id.layout_week_button);
		view_week_button_fake = view.findViewById(R.id.layout_week_button_fake);

		text_time_begin = view.findViewById(R.id.text_time_begin);
		text_time_begin.setTypeface(face);
		// Click listeners are attached here and detached again by reminderSwitchOffState while the
		// switch is off.
		text_time_begin.setOnClickListener(myOnClickListener);
		text_interval = view.findViewById(R.id.text_interval);
		text_interval.setTypeface(face);
		text_interval.setOnClickListener(myOnClickListener);
		text_time_end = view.findViewById(R.id.text_time_end);
		text_time_end.setTypeface(face);
		text_time_end.setOnClickListener(myOnClickListener);

		adapter_hour = new ArrayWheelAdapter<String>(getActivity(),
				Global.ARRAY_HOUR);
		adapter_minute = new ArrayWheelAdapter<String>(getActivity(),
				Global.ARRAY_MINUTE_ONE);
		adapter_interval = new ArrayWheelAdapter<String>(getActivity(),
				Global.ARRAY_DURATION);

		// One-entry adapter for the unit label shown beside the interval wheel.
		String[] array_interval_measure = new String[1];
		array_interval_measure[0] = getString(R.string.mins);
		adapter_interval_measure = new ArrayWheelAdapter<String>(getActivity(),
				array_interval_measure);

		wheel_hour = view.findViewById(R.id.wheel_hour);
		wheel_minute = view.findViewById(R.id.wheel_minute);
		view_time = view.findViewById(R.id.layout_wheel_time_begin);
		Button button_time_begin_commit = view
				.findViewById(R.id.button_two_wheel_commit);
		button_time_begin_commit.setOnClickListener(myOnClickListener);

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

	}
}
