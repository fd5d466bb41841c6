/*
 * Picks one of three layouts from the color preference, loads the current profile and device IDs
 * and the goals, and then fills three number labels and three GoalProgressbar rings from today's
 * database rows. The figures are queried again on every onStart, on each
 * ACTION_RECEIVE_HISTORY_DATA broadcast, and when the host calls actionProfileUpdate or
 * actionGoalUpdate. onCreateView must run before any of these, because it sets the IDs and goals
 * and assigns the views that queryDataAndUpdateUI writes to. Taps on the value labels go back to
 * the host activity through ProgressCheckListener, which onAttach requires the activity to
 * implement.
 */
package com.velnelio.max.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnelio.max.R;
import com.velnelio.max.been.Goal;
import com.velnelio.max.been.HistoryDay;
import com.velnelio.max.been.HistoryHour;
import com.velnelio.max.been.ScreenData;
import com.velnelio.max.database.DatabaseProvider;
import com.velnelio.max.helper.CalendarHelper;
import com.velnelio.max.helper.ChartHelper;
import com.velnelio.max.helper.ProgressHelper;
import com.velnelio.max.helper.SyncHelper;
import com.velnelio.max.splash.BluetoothActivity;
import com.velnelio.max.view.GoalProgressbar;

import java.util.Calendar;
import java.util.List;

/**
 * Shows today's calories, steps and sleep against the current profile's goals. Tapping a figure
 * asks the host to open the Activity tab on that chart.
 */
public class ProgressFragment extends Fragment {

	/**
	 * The host activity implements this. Each method is called from a view click listener, so it
	 * runs on the main thread.
	 */
	public interface ProgressCheckListener {
		public void onProgressCheckSteps();

		public void onProgressCheckBurn();

		public void onProgressCheckSleep();
	}

	/**
	 * Cast from the host in onAttach and used by myOnClickListener for the three value labels.
	 */
	private ProgressCheckListener mCallback;

	private TextView text_burn_value;
	private TextView text_step_value;
	private TextView text_sleep_value;
	private GoalProgressbar progress_burn;
	private GoalProgressbar progress_step;
	private GoalProgressbar progress_sleep;

	// Goals; the defaults are those of the Activity tab and the goal settings
	private double goalStep;
	private double goalBurn;
	private double goalSleep;

	// For querying the data
	private int profileID = -1;
	/**
	 * Both IDs start at -1 and are set in onCreateView. While profileID is -1, initGoalValue keeps
	 * the default goals.
	 */
	private int deviceID = -1;

	// Broadcast Receiver: new history refreshes today's figures
	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ACTION_RECEIVE_HISTORY_DATA")) {
				// The device ID is read again before the query, so rows stored under a device ID
				// saved since onCreateView are found.
				deviceID = SyncHelper.getDeviceID(getActivity());
				queryDataAndUpdateUI(); // Update UI
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the listener fails here when the fragment attaches,
			// not on the first tap.
			mCallback = (ProgressCheckListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ProgressCheckListener");
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;
		// The preference value 2 or 3 picks one of the alternative layouts. Any other value,
		// including the default of 1 for a missing key, gives the standard layout. All three must
		// hold the same view IDs that initUI looks up.
		SharedPreferences sp = getActivity().getSharedPreferences("color", Activity.MODE_PRIVATE);
		int whatcolor = sp.getInt("what", 1);
		if (whatcolor == 2) {
			view = inflater.inflate(R.layout.fragment_progress1, container, false);
		} else if (whatcolor == 3) {
			view = inflater.inflate(R.layout.fragment_progress2, container, false);
		} else {
			view = inflater.inflate(R.layout.fragment_progress, container, false);
		}
		// The IDs must be set before initGoalValue, which looks up the goal by profileID.
		profileID = BluetoothActivity.initProfileID(getActivity());
		deviceID = SyncHelper.getDeviceID(getActivity());
		initGoalValue(); // Initialize Goal Information
		initUI(view); // Initialize UI
		// Registered on the activity here and unregistered in onDestroy through the same activity.
		initReceiver(); // Initialize Broadcast Receiver
		return view;
	}

	public void onStart() {
		super.onStart();
		// Runs each time the fragment starts, so rows written while it was stopped are picked up.
		queryDataAndUpdateUI();
	}

	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(myBroadcastReceiver);
	}

	/**
	 * The profile's goals differ from profile to profile, so they are re-read as well.
	 */
	public void actionProfileUpdate() {
		profileID = BluetoothActivity.initProfileID(getActivity());
		actionGoalUpdate();
	}

	/**
	 * The figures are redrawn even if the data is unchanged, because each ring's fill depends on
	 * its goal.
	 */
	public void actionGoalUpdate() {
		initGoalValue(); // re-select the goal info
		queryDataAndUpdateUI(); // UPDATE UI
	}

	//  DB Function
	/**
	 * Steps and calories come from today's screen row (0 without one), sleep from today's hourly
	 * rows and day row, counted as the Activity tab counts them.
	 */
	private void queryDataAndUpdateUI() {
		Calendar date_today = CalendarHelper.getToday();
		// Without a screen row for today, steps and calories stay at 0.
		int step = 0;
		double burn = 0;
		ScreenData screen = DatabaseProvider.queryScreen(getActivity(), date_today,
				profileID, deviceID);
		if (screen != null) {
			step = screen.getStep();
			burn = screen.getBurn();
		}

		// The hourly query covers the two calendars built for today. Each hour row adds its steps
		// to totalStep, and it adds one hour of sleep when its sleep movement maps to pattern 1 or
		// 2.
		Calendar[] calArray = CalendarHelper.getTodayToTomorrow(date_today);
		List<HistoryHour> historyList = DatabaseProvider.queryHistoryHour(
				getActivity(), profileID, deviceID, calArray[0], calArray[1]);
		HistoryDay history_date = DatabaseProvider.queryHistoryDate(getActivity(),
				profileID, date_today);
		int sleep = 0;
		int totalStep = 0;
		if (historyList != null) {
			for (HistoryHour historyHour : historyList) {
				if (historyHour != null) {
					totalStep += historyHour.getStep();
					// Null rows in the list are skipped and count neither steps nor sleep.
					int sleepPattern = ChartHelper.getSleepPattern(historyHour.getSleepMove());
					if (sleepPattern == 2 || sleepPattern == 1) { // deep or light
						sleep++;
					}
				}
			}
		}
		// The day row's deep plus light sleep hours replace the hourly count when the day row
		// holds at least as many steps as the hourly rows add up to. For example, a day row of
		// 8000 steps against an hourly total of 6500 uses the day row's sleep, while a day row of
		// 3000 keeps the hourly count.
		if (history_date != null && history_date.getStep() >= totalStep) {
			sleep = history_date.getDeepSleepHour() + history_date.getLightSleepHour();
		}

		// Calories are a double, so String.valueOf shows 200 as "200.0".
		text_burn_value.setText(String.valueOf(burn));
		text_step_value.setText(String.valueOf(step));
		text_sleep_value.setText(String.valueOf(sleep));
		// Each ring gets its value together with the goal that initGoalValue chose.
		ProgressHelper.setProgress(burn, goalBurn, progress_burn);
		ProgressHelper.setProgress(step, goalStep, progress_step);
		ProgressHelper.setProgress(sleep, goalSleep, progress_sleep);
	}

	//  Initialize function

	private void initGoalValue() {
		// The defaults are set first, so a profile without a goal row does not keep the previous
		// profile's goals.
		goalStep = 10000; // DEFAULT STEP
		goalBurn = 2500; // DEFAULT BURN
		goalSleep = 8.5; // DEFAULT SLEEP

		if (profileID != -1) {
			Goal goal = DatabaseProvider.queryGoal(getActivity(), profileID);
			if (goal != null) {
				goalStep = goal.getStep();
				goalBurn = goal.getBurn();
				goalSleep = goal.getSleep();
			}
		}
	}

	private void initReceiver() {
		IntentFilter f = new IntentFilter();
		f.addAction("ACTION_RECEIVE_HISTORY_DATA");
		getActivity().registerReceiver(myBroadcastReceiver, f);
	}

	private void initUI(View view) {
		// The typeface is loaded from assets on every onCreateView and applied to the title, the
		// labels, the units and the three values.
		Typeface face = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/EurostileExtended-Roman-DTC.ttf");
		int[] textIds = { R.id.text_title, R.id.text_burn_label, R.id.text_burn_measure,
				R.id.text_step_label, R.id.text_step_measure, R.id.text_sleep_label,
				R.id.text_sleep_measure };
		for (int id : textIds) {
			((TextView) view.findViewById(id)).setTypeface(face);
		}

		// The logo and the three value labels share one listener, which switches on the view ID.
		view.findViewById(R.id.image_title_logo).setOnClickListener(myOnClickListener);

		text_burn_value = view.findViewById(R.id.text_burn_value);
		text_burn_value.setTypeface(face);
		text_burn_value.setOnClickListener(myOnClickListener);
		text_step_value = view.findViewById(R.id.text_step_value);
		text_step_value.setTypeface(face);
		text_step_value.setOnClickListener(myOnClickListener);
		text_sleep_value = view.findViewById(R.id.text_sleep_value);
		text_sleep_value.setTypeface(face);
		text_sleep_value.setOnClickListener(myOnClickListener);

		// The rings are only looked up here. Their fill is set in queryDataAndUpdateUI.
		progress_burn = view.findViewById(R.id.progress_burn);
		progress_step = view.findViewById(R.id.progress_step);
		progress_sleep = view.findViewById(R.id.progress_sleep);
	}

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_title_logo: // Logo
				ActivityFragment.actionClickLogo(getActivity());
				break;
			case R.id.text_burn_value: // Calories
				mCallback.onProgressCheckBurn();
				break;
			case R.id.text_step_value: // Steps
				mCallback.onProgressCheckSteps();
				break;
			case R.id.text_sleep_value: // Sleep
				mCallback.onProgressCheckSleep();
				break;
			default:
				break;
			}
		}
	};

}
