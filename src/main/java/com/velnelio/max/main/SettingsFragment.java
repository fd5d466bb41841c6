/*
 * Shows the settings menu in one of three layouts chosen by a stored preference, and turns each
 * row tap into a sub-screen: the menu fragment, found by its tag, is hidden and a new child
 * fragment is added through FragmentHelper. Child screens come back through the static actionBack,
 * which removes them and then shows the tagged menu, or creates a fresh one if it is gone. fMgr is
 * filled lazily on first use and then shared by all handlers. Two static helpers serve other code:
 * one maps a device address to a database id, inserting a row when missing, and one stores the
 * last synced address.
 */
package com.velnelio.max.main;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnelio.max.R;
import com.velnelio.max.database.DatabaseProvider;
import com.velnelio.max.global.Global;
import com.velnelio.max.helper.FragmentHelper;
import com.velnelio.max.main.settings.BluetoothFragment;
import com.velnelio.max.main.settings.SettingsAboutUsFragment;
import com.velnelio.max.main.settings.SettingsAlarmFragment;
import com.velnelio.max.main.settings.SettingsGoalFragment;
import com.velnelio.max.main.settings.SettingsLostModeFragment;
import com.velnelio.max.main.settings.SettingsProfileFragment;
import com.velnelio.max.main.settings.SettingsReminderFragment;

public class SettingsFragment extends Fragment {

	private View view;
	private SharedPreferences sp;
	/**
	 * Filled lazily by hideSettingFragment or actionClickBluetooth; the add calls in the handlers
	 * rely on it being set before they run.
	 */
	private FragmentManager fMgr;
	/**
	 * One listener serves the logo and every clickable row, dispatching on the view id; ids not
	 * listed are ignored.
	 */
	private OnClickListener myOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_title_logo:
				ActivityFragment.actionClickLogo(getActivity());
				break;
			case R.id.layout_profile:
				actionClickProfile();
				break;
			case R.id.layout_goal:
				actionClickGoal();
				break;
			case R.id.layout_reminder:
				actionClickReminder();
				break;
			case R.id.layout_alarm:
				actionClickAlarm();
				break;
			case R.id.layout_lost_mode:
				// Hiding first also fills fMgr, which the add call on the next line needs.
				hideSettingFragment();
				FragmentHelper.addFragment(fMgr, new SettingsLostModeFragment(), Global.FRAGMENT_SETTINGS_LOST_MODE);
				break;
			case R.id.layout_about_us:
				actionClickAboutUs();
				break;
			case R.id.layout_lanya:
				actionClickBluetooth();
				break;
			default:
				break;
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The "what" value in the "color" preferences picks the layout: 2 and 3 choose the
		// numbered variants, while 1 (the default when unset) or any other value falls back to the
		// base layout.
		sp=getActivity().getSharedPreferences("color", Activity.MODE_PRIVATE);
		int whatcolor=sp.getInt("what", 1);
		if (whatcolor==2) {
			view = inflater.inflate(R.layout.fragment_settings1, container, false);
		}else if (whatcolor==3) {
			view = inflater.inflate(R.layout.fragment_settings2, container, false);
		}else {
			view = inflater.inflate(R.layout.fragment_settings, container, false);	
		}
		
		// initUI looks up the same ids in whichever layout was inflated, so every variant must
		// contain all of them, or a lookup returns null and the following call throws.
		initUI(view);

		return view;
	}

	protected void actionClickBluetooth() {
		if (fMgr == null) {
			fMgr = getFragmentManager();
		}

		// An existing bluetooth fragment is reused and only shown; a new one is created only when
		// the tag lookup finds none, so repeated taps don't stack copies.
		Fragment fragment_bluetooth = fMgr
				.findFragmentByTag(Global.SETTINGS_BLUETOOTHFRAGMENT);
		if (fragment_bluetooth == null) {
			fragment_bluetooth = new BluetoothFragment();
			FragmentHelper.addFragment(fMgr, fragment_bluetooth,
					Global.SETTINGS_BLUETOOTHFRAGMENT);
		} else {
			FragmentHelper.showFragment(fMgr, fragment_bluetooth);
		}

		hideSettingFragment();
	}

	/**
	 * Hides the menu by its tag rather than by this instance, so nothing is hidden when no
	 * fragment holds that tag. It must run before the add calls in the handlers, since this is
	 * where fMgr gets filled.
	 */
	private void hideSettingFragment() {
		if (fMgr == null) {
			fMgr = getActivity().getFragmentManager();
		}
		SettingsFragment fragment_settings = (SettingsFragment) fMgr
				.findFragmentByTag(Global.FRAGMENT_SETTINGS);
		if (fragment_settings != null) {
			FragmentTransaction ft = fMgr.beginTransaction();
			ft.hide(fragment_settings);
			ft.commit();
		}
	}

	/**
	 * Each of these handlers hides the menu first and then always adds a new sub-screen instance;
	 * unlike bluetooth, no existing instance is looked up.
	 */
	private void actionClickProfile() {
		hideSettingFragment();
		Fragment fragment_profile = new SettingsProfileFragment();
		FragmentHelper.addFragment(fMgr, fragment_profile,
				Global.FRAGMENT_SETTINGS_PROFILE);
	}

	private void actionClickGoal() {
		hideSettingFragment();
		Fragment fragment_goal = new SettingsGoalFragment();
		FragmentHelper.addFragment(fMgr, fragment_goal,
				Global.FRAGMENT_SETTINGS_GOAL);
	}

	private void actionClickReminder() {
		hideSettingFragment();
		Fragment fragment_reminder = new SettingsReminderFragment();
		FragmentHelper.addFragment(fMgr, fragment_reminder,
				Global.FRAGMENT_SETTINGS_REMINDER);
	}

	private void actionClickAlarm() {
		hideSettingFragment();
		Fragment fragment_alarm = new SettingsAlarmFragment();
		FragmentHelper.addFragment(fMgr, fragment_alarm,
				Global.FRAGMENT_SETTINGS_ALARM);
	}

	private void actionClickAboutUs() {
		hideSettingFragment();
		Fragment fragment_about_us = new SettingsAboutUsFragment();
		FragmentHelper.addFragment(fMgr, fragment_about_us,
				Global.FRAGMENT_SETTINGS_ABOUT_US);
	}

	/**
	 * Called by sub-screens on back: removes the given fragment, then shows the tagged menu, or
	 * adds a new menu under that tag when none is found.
	 */
	public static void actionBack(Activity activity, Fragment fragment_remove) {
		FragmentManager fMgr = activity.getFragmentManager();
		FragmentHelper.removeFragment(fMgr, fragment_remove);
		Fragment fragment_settings = fMgr
				.findFragmentByTag(Global.FRAGMENT_SETTINGS);
		if (fragment_settings != null) {
			FragmentHelper.showFragment(fMgr, fragment_settings);
		} else {
			fragment_settings = new SettingsFragment();
			FragmentHelper.addFragment(fMgr, fragment_settings,
					Global.FRAGMENT_SETTINGS);
		}
	}

	/**
	 * A query result of -1 means no row exists, so a row is inserted and the query run again; that
	 * second result is returned without a further check.
	 */
	public static int getDeviceID(Context context, String deviceAddress) {
		int id = DatabaseProvider.queryDevice(context, deviceAddress);
		if (id == -1) { // insert if not exist
			DatabaseProvider.insertDevice(context, deviceAddress);
			id = DatabaseProvider.queryDevice(context, deviceAddress);
		}
		return id;
	}

	public static void saveLastSyncDeviceAddress(Context context,
			String deviceAddress) {
		// commit writes synchronously, and its success flag is ignored.
		SharedPreferences mPrefs = context.getSharedPreferences("KEY_MAX",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString("KEY_LAST_SYNC_DEVICE_ADDRESS", deviceAddress);
		editor.commit();
	}

	private void initUI(View view) {
		// The font is loaded from assets on every view creation and applied to each label.
		Typeface face = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/EurostileExtended-Roman-DTC.ttf");

		TextView text_title = view.findViewById(R.id.text_title);
		text_title.setTypeface(face);

		TextView text_profile = view.findViewById(R.id.text_profile);
		text_profile.setTypeface(face);

		TextView text_goal = view.findViewById(R.id.text_goal);
		text_goal.setTypeface(face);

		TextView text_reminder = view
				.findViewById(R.id.text_reminder);
		text_reminder.setTypeface(face);

		TextView text_alarm = view.findViewById(R.id.text_alarm);
		text_alarm.setTypeface(face);

		TextView text_about_us = view
				.findViewById(R.id.text_about_us);
		text_about_us.setTypeface(face);

		TextView text_lanya = view.findViewById(R.id.text_lanya);
		text_lanya.setTypeface(face);

		((TextView) view.findViewById(R.id.text_lost_mode)).setTypeface(face);

		// Button
		ImageView image_logo = view
				.findViewById(R.id.image_title_logo);
		image_logo.setOnClickListener(myOnClickListener);

		View view_profile = view.findViewById(R.id.layout_profile);
		view_profile.setOnClickListener(myOnClickListener);

		View view_goal = view.findViewById(R.id.layout_goal);
		view_goal.setOnClickListener(myOnClickListener);

		View view_reminder = view.findViewById(R.id.layout_reminder);
		view_reminder.setOnClickListener(myOnClickListener);

		View view_alarm = view.findViewById(R.id.layout_alarm);
		view_alarm.setOnClickListener(myOnClickListener);

		View view_about_us = view.findViewById(R.id.layout_about_us);
		view_about_us.setOnClickListener(myOnClickListener);

		View layout_lanya = view.findViewById(R.id.layout_lanya);
		layout_lanya.setOnClickListener(myOnClickListener);

		view.findViewById(R.id.layout_lost_mode).setOnClickListener(myOnClickListener);
	}
}
