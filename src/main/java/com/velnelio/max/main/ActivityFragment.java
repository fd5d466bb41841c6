/*
 * Shows one day of activity for the current profile and device as one of three views (calories,
 * steps or sleep), each made of circle texts, a goal progress bar and a 24-hour line chart.
 * onCreateView picks a layout from the stored colour choice, reads the profile, device and goal,
 * wires the views and registers a broadcast receiver. onStart sets today and the query date, then
 * calls queryDataAndUpdateUI. That method loads hourly, daily and (for today only) screen data
 * into fields, which the radio listener and the chart touch listener reuse without querying again.
 * The date moves back or forward by arrow buttons or horizontal swipes, and stepping past today is
 * refused with a toast.
 */
package com.velnelio.max.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnelio.max.R;
import com.velnelio.max.been.Goal;
import com.velnelio.max.been.HistoryDay;
import com.velnelio.max.been.HistoryHour;
import com.velnelio.max.been.ScreenData;
import com.velnelio.max.database.DatabaseProvider;
import com.velnelio.max.global.Global;
import com.velnelio.max.helper.CalculateHelper;
import com.velnelio.max.helper.CalendarHelper;
import com.velnelio.max.helper.ChartHelper;
import com.velnelio.max.helper.DistanceHelper;
import com.velnelio.max.helper.ProgressHelper;
import com.velnelio.max.helper.ShowValueHelper;
import com.velnelio.max.helper.SyncHelper;
import com.velnelio.max.splash.BluetoothActivity;
import com.velnelio.max.until.ChangeUnit;
import com.velnelio.max.view.GoalProgressbar;
import com.velnelio.max.view.LineValue;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Also acts as the touch listener for the swipe area, so horizontal swipes change the queried day
 * like the arrow buttons do.
 */
public class ActivityFragment extends Fragment
		implements View.OnTouchListener {

	

	/**
	 * Loaded once in initUI and applied to every text view and radio button, and handed to the
	 * chart renderer in showChart.
	 */
	private Typeface face; // Font used for the texts

	private View view;


    /**
     * The "color" preferences file: "what" picks the layout in onCreateView and "units" picks km
     * or miles in setCaloriesValues.
     */
    private SharedPreferences sp;
	private RadioButton radio_burn;
    private RadioButton radio_step;
    private RadioButton radio_sleep;

    private TextView text_date;
    private GoalProgressbar progress_goal;

    private TextView text_big_circle_label;
    private TextView text_big_circle_value;

    private TextView text_small_circle_1_lable;
    private TextView text_small_circle_1_value;
    private TextView text_small_circle_1_measure;

    private TextView text_small_circle_2_lable;
    private TextView text_small_circle_2_value;
    private TextView text_small_circle_2_measure;

    private TextView text_small_circle_3_lable;
    private TextView text_small_circle_3_value;
    private TextView text_small_circle_3_measure;

	/**
	 * Set in onStart and compared with date_query to decide whether screen data applies and
	 * whether the forward step is allowed.
	 */
	private Calendar date_today; // Real Date Today!
	/**
	 * Moved one day at a time by actionClickDateLeft and actionClickDateRight; every query and
	 * date label uses it.
	 */
	private Calendar date_query; // Querying Date

	/**
	 * Set on ACTION_DOWN and compared with endX on ACTION_UP in onTouch; more than 100 px of
	 * horizontal travel counts as a swipe.
	 */
	private int startX; // Swipe start X
	private int startY; // Swipe start Y
	private int endX; // Swipe end X
	private int endY; // Swipe end Y

	// The Value
	private int goalStep;
	/**
	 * A double, so the sleep goal can hold fractional hours such as the 8.5 default from
	 * initGoalValue.
	 */
	private double goalSleep;
	/**
	 * Null for any day other than today; only the today branches of setCaloriesInformation and
	 * setStepInformation read it.
	 */
	private ScreenData screen;
	private HistoryDay history_date;
	/**
	 * Cached by queryDataAndUpdateUI so that switching tabs and the chart touch listener can reuse
	 * it without a new query.
	 */
	private List<HistoryHour> historyList_24hour;

	// The Chart Ids
	private static final int CHART_BURN = 1;
	private static final int CHART_STEP = 2;
	private static final int CHART_SLEEP = 3;

	private Calendar new_date_today;
	/**
	 * Filled by saveTodayDate and compared by millisecond value in actionClickDateRight.
	 */
	private long new_date_today_long;

    private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
	private LinearLayout qwerty;
	private GraphicalView mChartView;

	private RelativeLayout layout_chart;

	/**
	 * Pixel x positions of the 24 hourly chart points, rebuilt in showChart and used by the chart
	 * touch listener to map a finger position to an hour.
	 */
	private float[] xArray;

	// For querying the data
	private int profileID = -1;
	/**
	 * -1 until read from BluetoothActivity and SyncHelper; initGoalValue only queries a stored
	 * goal when profileID is not -1.
	 */
	private int deviceID = -1;

	private String currentLocale = "en";
	/**
	 * Initial tab from the "KEY_TAB" argument; initUI checks the matching radio button, and no
	 * button is checked if the value is not 1, 2 or 3.
	 */
	private int progressCheckType = CHART_BURN;
	private LineValue line_value;

	// Broadcast Receiver
	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Newly synced history may change any of the cached values, so the device id is
			// re-read before the whole day is queried and redrawn.
			if (intent.getAction().equals("ACTION_RECEIVE_HISTORY_DATA")) {
				deviceID = SyncHelper.getDeviceID(getActivity());
				queryDataAndUpdateUI(date_query, date_today); // Update UI
			}
		}
	};

	// Common Interface function
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // "what" value 2 or 3 selects an alternate layout; any other value, including the default
        // 1, uses fragment_activity.
        sp = getActivity().getSharedPreferences("color", Activity.MODE_PRIVATE);
        int whatcolor = sp.getInt("what",1);
        if (whatcolor == 2) {
            view = inflater.inflate(R.layout.fragment_activity1,container, false);
        } else if (whatcolor == 3) {
            view = inflater.inflate(R.layout.fragment_activity2,container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_activity, container, false);
        }
		Configuration cfg = getResources().getConfiguration();
		// Only the language code is kept; CalendarHelper.setDateInformation uses it to format the
		// date label.
		currentLocale = cfg.locale.getLanguage();
		profileID = BluetoothActivity.initProfileID(getActivity());
		deviceID = SyncHelper.getDeviceID(getActivity());
		if (getArguments() != null)
			progressCheckType = getArguments().getInt("KEY_TAB", CHART_BURN);
		// Must run after profileID is set on the line above, because initGoalValue only reads the
		// stored goal for a real profile id.
		initGoalValue(); // Initialize Profile & Goal Information
		initUI(view); // Initialize UI
		initReceiver(); // Initialize Broadcast Receiver
		return view;
	}

	public void onStart() {
		super.onStart();
		// Both calendars come from the same helper so that their millisecond values can match in
		// actionClickDateRight.
		date_today = CalendarHelper.getToday(); // SAVE TODAY DATE
		date_query = CalendarHelper.getToday(); // SAVE DATE TO QUERY
		CalendarHelper.setDateInformation(date_query, text_date, currentLocale); // SHOW THE QUERYING DATE
		queryDataAndUpdateUI(date_query, date_today); // Initialize Chart
	}

	@Override
	public void onResume() {
		super.onResume(); // Activity Resume



	}

	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in initReceiver, which runs from onCreateView.
		getActivity().unregisterReceiver(myBroadcastReceiver);

	}

	// UI Function
	
	private void actionClickDateLeft() { // Yesterday
		// Stepping back has no lower bound; days without records show zeros.
		date_query = CalendarHelper.minADay(date_query);

		// Show date
		CalendarHelper.setDateInformation(date_query, text_date, currentLocale);
		queryDataAndUpdateUI(date_query, date_today); // Update UI
	}

	private void saveTodayDate() // Save the newest date!
	{
		new_date_today_long = date_today.getTimeInMillis();
	}

	public void actionClickDateRight() { // Right BTN is clicked
		// Taken on every click, so it follows date_today, which onStart resets.
		saveTodayDate();
		long date_query_long = date_query.getTimeInMillis();
		// Only an exact millisecond match with today blocks the step, so the comparison relies on
		// date_query and date_today being moved only in whole days from the same starting instant.
		if (date_query_long == new_date_today_long) {
			Toast.makeText(getActivity(),
					R.string.can_t_travel_through_time_and_space_,
					Toast.LENGTH_SHORT).show();
		} else {
			date_query = CalendarHelper.addADay(date_query);
			CalendarHelper.setDateInformation(date_query, text_date, currentLocale);
			queryDataAndUpdateUI(date_query, date_today); // Update UI
		}
	}

	/**
	 * Static, so it only needs an Activity; the listener for ACTION_SHOW_PROGRESS lives outside
	 * this class.
	 */
	public static void actionClickLogo(Activity activity) {
		// When the Logo is clicked, we send a broadcast asking to show
		// the Progress screen
		Intent intent = new Intent("ACTION_SHOW_PROGRESS");
		activity.sendBroadcast(intent);
	}

	public void actionGoalUpdate() {
		// If the goal is changed, update the UI.
		initGoalValue(); // re-select the goal info
		// The new goal changes the percent values and the progress bar, so the current day is
		// redrawn.
		queryDataAndUpdateUI(date_query, date_today); // UPDATE UI
	}

	public void actionProfileUpdate() {
		// If the profile is updated, re-read the locale and the profile ID,
		// then update the UI
		Configuration cfg = getResources().getConfiguration();
		currentLocale = cfg.locale.getLanguage();
		profileID = BluetoothActivity.initProfileID(getActivity());
		queryDataAndUpdateUI(date_query, date_today);
	}

	public void clickProgressStep() {
		// Checking the button fires myOnCheckedChangeListener, which redraws the step view from
		// the cached data without a new query.
		radio_step.setChecked(true);
	}

	public void clickProgressCalories() {
		radio_burn.setChecked(true);
	}

	public void clickProgressSleep() {
		radio_sleep.setChecked(true);
	}

	//  DB Function
	private void queryDataAndUpdateUI(Calendar date_query, Calendar date_today) {
		Calendar[] calArray = CalendarHelper.getTodayToTomorrow(date_query);
		List<HistoryHour> historyList_ble = DatabaseProvider.queryHistoryHour(
				getActivity(), profileID, deviceID, calArray[0], calArray[1]);

		// Query the day data
		history_date = DatabaseProvider.queryHistoryDate(getActivity(),
				profileID, date_query);

		// Query the current Screen data
		if (CalendarHelper.isSameDate(date_query, date_today)) {
			screen = DatabaseProvider.queryScreen(getActivity(), date_query,
					profileID, deviceID);
		} else {
			// Cleared so that a screen value left over from today is never shown for a past date.
			screen = null;
		}

		// Calculate 24hour data with BLE data
		Map<Calendar, HistoryHour> map = CalendarHelper.get24HourMap(date_query);
		// The merged list, not the raw hourly records, feeds every value view and the chart.
		historyList_24hour = CalculateHelper.handleToComplete24Hour(map,
				historyList_ble);

		// Update the chart
		if (radio_burn.isChecked()) {
			setCaloriesInformation(historyList_24hour, history_date, screen);
			showChart(historyList_24hour, CHART_BURN);
		} else if (radio_step.isChecked()) {
			setStepInformation(historyList_24hour, history_date, screen);
			showChart(historyList_24hour, CHART_STEP);
		} else if (radio_sleep.isChecked()) {
			setSleepInformation(historyList_24hour, history_date);
			showChart(historyList_24hour, CHART_SLEEP);
		}
	}

	/**
	 * For a past day, hourly burn and steps are summed. If the day record has at least as many
	 * steps, its steps and burn replace the sums. For example, hourly steps adding up to 4200
	 * against a day record of 5000 give 5000 steps and the day's burn. For today, only the screen
	 * values are used, so a null screen shows all zeros.
	 */
	private void setCaloriesInformation(List<HistoryHour> history_hour_list,
			HistoryDay history_date, ScreenData screen) {
		// Calories, Distance, Step information
		double calories = 0;
		int step = 0;
		double distance = 0;
		double percent = 0;
		if (!CalendarHelper.isSameDate(date_query, date_today)) {
			// For historical date
			// calculate with the BLE
			if (history_hour_list != null && history_hour_list.size() > 0) {
				for (HistoryHour historyHour : history_hour_list) {
					if (historyHour != null) {
						double burn = historyHour.getBurn();
						calories += burn;

						int stepHour = historyHour.getStep();
						step += stepHour;
					}
				}
			}

			// calculate with the Day Data
			if (history_date != null) {
				// Get the max Steps from the BLE and DAY
				int stepDay = history_date.getStep();
				// The larger step count wins; a tie also picks the day record, together with its
				// burn, so calories and steps always come from the same source.
				if (stepDay >= step) {
					step = stepDay;
					calories = history_date.getBurn();
				}
			}

			// Calculate the Percent
			percent = DistanceHelper.calculateGoalPercent(step, goalStep);

			// Calculate the distance
			distance = DistanceHelper.calculateDistance(getActivity(), step);
		} else {
			if (screen != null) {
				calories = screen.getBurn();
				step = screen.getStep();
				distance = screen.getDistance();
				percent = screen.getGoal();
			}
		}


		// Labels are set before values because setCaloriesValues may replace the "km" label with
		// "mi".
		showCaloriesMeasureText();
		setCaloriesValues(percent, calories, distance, step); 

		// The bar follows steps against goalStep even on the calories tab.
		ProgressHelper.setProgress(step, goalStep, progress_goal);
	}

	/**
	 * Active hours are hours whose step count is above zero; for example, steps in 7 of 24 hours
	 * give 7 active and 17 inactive. For a past day, the steps and active hours come from the
	 * hourly sums or from the day record, whichever has more steps. For today, the steps and
	 * percent come from the screen. Active hours are still counted from the hourly data, unless
	 * the day record has at least the screen's step count.
	 */
	private void setStepInformation(List<HistoryHour> history_hour_list,
			HistoryDay history_date, ScreenData screen) {
		int step = 0;
		int activeHours = 0;
		double percent = 0;
		if (!CalendarHelper.isSameDate(date_query, date_today)) {
			// For historical Date
			// calculate with the BLE
			if (history_hour_list != null && history_hour_list.size() > 0) {
				for (HistoryHour historyHour : history_hour_list) {
					if (historyHour != null) {
						int stepHour = historyHour.getStep();
						if (stepHour > 0) {
							activeHours++;
							// Steps only add up for active hours, but zero-step hours add nothing
							// anyway, so the total matches a plain sum.
							step += historyHour.getStep();
						}
					}
				}
			}

			// calculate with the Day Data
			if (history_date != null) {
				// Get the max Steps from the BLE and DAY

				int stepDay = history_date.getStep();

				if (stepDay >= step) {
					step = stepDay;
					activeHours = history_date.getActiveHour();
				}
			}

			// Calculate the Percent
			percent = DistanceHelper.calculateGoalPercent(step, goalStep);
		} else {
			// With no screen record for today, everything stays zero, even if hourly data exists.
			if (screen != null) {
				step = screen.getStep();
				percent = screen.getGoal();
				if (history_hour_list != null && history_hour_list.size() > 0) {
					for (HistoryHour historyHour : history_hour_list) {
						if (historyHour != null) {
							int stepHour = historyHour.getStep();
							if (stepHour > 0) {
								activeHours++;
							}
						}
					}
				}

				// calculate with the Day Data
				if (history_date != null) {
					// Get the max Steps from the BLE and DAY
					int stepDay = history_date.getStep();
					if (stepDay >= step) {
						// Only the active hours are taken from the day record here; the steps stay
						// those of the screen.
						activeHours = history_date.getActiveHour();
					}
				}
			}
		}


		showStepsMeasureText(); 

		setStepsValues(step, activeHours, percent);

		ProgressHelper.setProgress(step, goalStep, progress_goal);
	}

	/**
	 * Sleep hours are counted from the hourly data in the same way for today and past days. Each
	 * hour whose sleep pattern is 2 adds a deep hour, each hour with pattern 1 adds a light hour,
	 * and other patterns add nothing. The day record's sleep hours replace the counts when its
	 * step total is at least the hourly step total, so the step count decides the source even for
	 * sleep.
	 */
	private void setSleepInformation(List<HistoryHour> history_hour_list,
			HistoryDay history_date) {
		int time_sleep_deep = 0;
		int time_sleep_light = 0;
		int totalStep = 0;

		// calculate with the BLE
		if (history_hour_list != null && history_hour_list.size() > 0) {
			for (HistoryHour historyHour : history_hour_list) {
				if (historyHour != null) {
					// Step
					int stepHour = historyHour.getStep();
					totalStep += stepHour;
					// Sleep: pattern 2 is deep, 1 is light
					int sleepMove = historyHour.getSleepMove();
					int sleepPattern = ChartHelper.getSleepPattern(sleepMove);
					if (sleepPattern == 2) {
						time_sleep_deep++;
					} else if (sleepPattern == 1) {
						time_sleep_light++;
					}
				}
			}
		}

		// calculate with the Day Data
		if (history_date != null) {
			// Get the max Steps from the BLE and DAY
			int stepDay = history_date.getStep();
			if (stepDay >= totalStep) {
				time_sleep_deep = history_date.getDeepSleepHour();
				time_sleep_light = history_date.getLightSleepHour();
			}
		}


		showSleepMeasureText(); 

		setSleepValues(time_sleep_deep, time_sleep_light);

		// For example, 3 deep and 4 light hours give 7, measured against goalSleep (8.5 by
		// default).
		int hour_sleep = time_sleep_deep + time_sleep_light;
		ProgressHelper.setProgress(hour_sleep, goalSleep, progress_goal);
	}

	
	/**
	 * Drops the previous chart view and builds a new dataset, renderer and cube line chart for 24
	 * points of the given kind. It attaches the value-readout touch listener and recomputes
	 * xArray, so the readout matches the chart that was just drawn.
	 */
	private void showChart(List<HistoryHour> historyHourList, int index) {
		layout_chart.removeAllViews();
		mDataset = ChartHelper.setDataset_chart_activity(getActivity(),
				historyHourList, index);
		mRenderer = ChartHelper.setRenderer_chart_activity(getActivity(),
				historyHourList, face, 24, index);
		mChartView = ChartFactory.getCubeLineChartView(getActivity(), mDataset,
				mRenderer, 0);
		mChartView.setOnTouchListener(myOnTouchListener);
		xArray = ShowValueHelper.calculateXArray(getActivity(), 24);
		layout_chart.addView(mChartView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Sets the static labels and units for the calories view; the distance unit chosen here is
	 * replaced by setCaloriesValues when miles are selected.
	 */
	private void showCaloriesMeasureText() {
		text_big_circle_label.setText(getString(R.string.GOAL));
		text_big_circle_label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(R.dimen.text_size_activity_calories_goal)); 
		text_small_circle_1_lable.setText(getString(R.string.Burned));
		text_small_circle_1_lable.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(R.dimen.text_size_activity_calories_burned)); 
		text_small_circle_1_measure.setText(getString(R.string.kcals));
		text_small_circle_1_measure.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(R.dimen.text_size_activity_calories_kcals)); 
		text_small_circle_2_lable.setText(getString(R.string.Distance));
		text_small_circle_2_lable.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(R.dimen.text_size_activity_calories_distance)); 
		text_small_circle_2_measure.setText(getString(R.string.km));
		text_small_circle_2_measure.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(R.dimen.text_size_activity_calories_km)); 

		text_small_circle_3_lable.setText(getString(R.string.Steps));
		text_small_circle_3_lable.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(R.dimen.text_size_activity_calories_Steps)); 
		text_small_circle_3_measure.setText(getString(R.string.steps));
		text_small_circle_3_measure.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(R.dimen.text_size_activity_calories_steps)); 
	}

	private void setCaloriesValues(double percent, double calories,
			double distance, int step) {
		String percentText = DistanceHelper.goalFormat(percent);
		// goalFormat gives the number only; the percent sign is appended here.
		text_big_circle_value.setText(percentText + "%");
		text_big_circle_value.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(R.dimen.value_size_activity_calories_goal)); 
		text_small_circle_1_value.setText(String.valueOf(calories));
		text_small_circle_1_value.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(
                        R.dimen.value_size_activity_calories_burned)); 


		String distance_value = "";
		// Units value 2 selects miles through ChangeUnit; any other value, including the default
		// 1, shows km formatted by DistanceHelper.
		int unit = sp.getInt("units",1);
		if (unit == 2)
		{
			distance_value = ChangeUnit.changeKmtoMi(distance);
			text_small_circle_2_measure.setText(getString(R.string.mi));
		}
		else //preset Metric
		{
			distance_value = DistanceHelper.distanceFormat(distance);
			text_small_circle_2_measure.setText(getString(R.string.km));
		}

		text_small_circle_2_value.setText(distance_value);
		text_small_circle_2_value.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(R.dimen.value_size_activity_calories_distance)); 
		text_small_circle_3_value.setText(String.valueOf(step));
		text_small_circle_3_value.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(R.dimen.value_size_activity_calories_steps)); 

	}

	/**
	 * The third circle gets an empty measure text, because setStepsValues puts the formatted goal
	 * percent there with no unit.
	 */
	private void showStepsMeasureText() {
		text_big_circle_label.setText(getString(R.string.STEPS));
		text_big_circle_label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(
						R.dimen.text_size_activity_steps_steps)); 
		text_small_circle_1_lable.setText(getString(R.string.Active));
		text_small_circle_1_lable.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(
						R.dimen.text_size_activity_steps_active)); 
		text_small_circle_1_measure.setText(getString(R.string.hours));
		text_small_circle_1_measure.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(
						R.dimen.text_size_activity_steps_hours)); 
		text_small_circle_2_lable.setText(getString(R.string.In_active));
		text_small_circle_2_lable.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(
						R.dimen.text_size_activity_steps_inactive)); 
		text_small_circle_2_measure.setText(getString(R.string.hours));
		text_small_circle_2_measure.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(
						R.dimen.text_size_activity_steps_hours)); 
		text_small_circle_3_lable.setText(getString(R.string.percent_of_Average));
		text_small_circle_3_lable.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(
						R.dimen.text_size_activity_steps_average)); 
		text_small_circle_3_measure.setText("");
	}

	/**
	 * The big circle shows the raw step count, and the percent goes to the third small circle.
	 */
	private void setStepsValues(int steps, int activeHour, double percent) {
		String percentText = DistanceHelper.goalFormat(percent);
		text_big_circle_value.setText(String.valueOf(steps));
		text_big_circle_value.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(
						R.dimen.value_size_activity_steps_steps)); 
		text_small_circle_1_value.setText(Global.df_double_1.format(activeHour));
		text_small_circle_1_value.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(
						R.dimen.value_size_activity_steps_active)); 
		// Inactive hours are whatever remains of 24; for example, 7 active hours give 17.
		text_small_circle_2_value.setText(Global.df_double_1
				.format(24 - activeHour));
		text_small_circle_2_value.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(
						R.dimen.value_size_activity_steps_inactive)); 
		text_small_circle_3_value.setText(percentText);
		text_small_circle_3_value.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(
						R.dimen.value_size_activity_steps_average)); 
	}

	/**
	 * All three small circles in the sleep view are measured in hours.
	 */
	private void showSleepMeasureText() {
		text_big_circle_label.setText(getString(R.string.SLEEP));
		text_big_circle_label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(
						R.dimen.text_size_activity_sleep_sleep)); 
		text_small_circle_1_lable.setText(getString(R.string.Deep));
		text_small_circle_1_lable.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(
						R.dimen.text_size_activity_sleep_deep)); 
		text_small_circle_1_measure.setText(getString(R.string.hours));
		text_small_circle_1_measure.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(
						R.dimen.text_size_activity_sleep_hours)); 

		text_small_circle_2_lable.setText(getString(R.string.Light));
		text_small_circle_2_lable.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(
						R.dimen.text_size_activity_sleep_light)); 
		text_small_circle_2_measure.setText(getString(R.string.hours));
		text_small_circle_2_measure.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(
						R.dimen.text_size_activity_sleep_hours)); 
		text_small_circle_3_lable.setText(getString(R.string.Awake));
		text_small_circle_3_lable.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(
						R.dimen.text_size_activity_sleep_awake)); 
		text_small_circle_3_measure.setText(getString(R.string.hours));
		text_small_circle_3_measure.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(
						R.dimen.text_size_activity_sleep_hours)); 
	}

	/**
	 * Awake hours are 24 minus deep and light; for example, 3 deep and 4 light show "7h" total and
	 * 17 awake.
	 */
	private void setSleepValues(int deep_sleep, int light_sleep) {
		text_big_circle_value
				.setText(String.valueOf(deep_sleep + light_sleep) + "h");
		text_big_circle_value.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(
						R.dimen.value_size_activity_sleep_sleep)); 
		text_small_circle_1_value.setText(Global.df_double_1.format(deep_sleep));
		text_small_circle_1_value.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(
						R.dimen.value_size_activity_sleep_deep)); 
		text_small_circle_2_value
				.setText(Global.df_double_1.format(light_sleep));
		text_small_circle_2_value.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(
						R.dimen.value_size_activity_sleep_light)); 
		text_small_circle_3_value.setText(Global.df_double_1
				.format(24 - (deep_sleep + light_sleep)));
		text_small_circle_3_value.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(
						R.dimen.value_size_activity_sleep_awake)); 

	}

	//  Initialize function
	
	private void initGoalValue() {
		goalStep = 10000; // DEFAULT STEP
		goalSleep = 8.5; // DEFAULT SLEEP

		// If profileID != -1, we query the goal in the database
		if (profileID != -1) {
			Goal goal = DatabaseProvider.queryGoal(getActivity(), profileID);
			if (goal != null) {
				goalStep = goal.getStep();
				goalSleep = goal.getSleep();
			}
		}
	}

	/**
	 * Registered on the host activity; onDestroy unregisters the same receiver instance.
	 */
	private void initReceiver() {
		IntentFilter f = new IntentFilter();
		f.addAction("ACTION_RECEIVE_HISTORY_DATA");
		getActivity().registerReceiver(myBroadcastReceiver, f);
	}

	/**
	 * Looks up and styles every view, hooks the buttons, the swipe area and the radio buttons to
	 * their listeners, and sets the chart text sizes from the screen density. Checking the initial
	 * radio button at the end fires myOnCheckedChangeListener, so that tab is first drawn from
	 * whatever the data fields hold at this point; onStart then queries the data and redraws.
	 */
	private void initUI(View view) {
		face = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/EurostileExtended-Roman-DTC.ttf");

		// Initialize the Views

		// Initialize the Date & Change Date
		TextView button_date_left = view
				.findViewById(R.id.button_date_left);
		button_date_left.setOnClickListener(myOnClickListener);
		TextView button_date_right = view
				.findViewById(R.id.button_date_right);
		button_date_right.setOnClickListener(myOnClickListener);
		ImageView image_logo = view
				.findViewById(R.id.image_title_logo);
		image_logo.setOnClickListener(myOnClickListener);
		text_date = view.findViewById(R.id.text_date);
		text_date.setTypeface(face);

		qwerty = view.findViewById(R.id.qwerty);
		qwerty.setOnTouchListener(this); // swipe to change the date
		// Initialize the RadioButtons
		radio_burn = view.findViewById(R.id.radio_burn);
		radio_burn.setTypeface(face);
		radio_burn.setOnCheckedChangeListener(myOnCheckedChangeListener);
		radio_step = view.findViewById(R.id.radio_step);
		radio_step.setTypeface(face);
		radio_step.setOnCheckedChangeListener(myOnCheckedChangeListener);
		radio_sleep = view.findViewById(R.id.radio_sleep);
		radio_sleep.setTypeface(face);
		radio_sleep.setOnCheckedChangeListener(myOnCheckedChangeListener);

		// Initialize the CircleView Text

		TextView text_label_today = view.findViewById(R.id.text_label_today);
		text_label_today.setTypeface(face);

		text_big_circle_label = view.findViewById(R.id.text_big_circle_label);
		text_big_circle_label.setTypeface(face);
		text_big_circle_value = view.findViewById(R.id.text_big_circle_value);
		text_big_circle_value.setTypeface(face);
		text_small_circle_1_lable = view.findViewById(R.id.text_small_circle_1_lable);
		text_small_circle_1_lable.setTypeface(face);
		text_small_circle_1_value = view.findViewById(R.id.text_small_circle_1_value);
		text_small_circle_1_value.setTypeface(face);
		text_small_circle_1_measure = view.findViewById(R.id.text_small_circle_1_measure);
		text_small_circle_1_measure.setTypeface(face);
		text_small_circle_2_lable = view.findViewById(R.id.text_small_circle_2_lable);
		text_small_circle_2_lable.setTypeface(face);
		text_small_circle_2_value = view.findViewById(R.id.text_small_circle_2_value);
		text_small_circle_2_value.setTypeface(face);
		text_small_circle_2_measure = view.findViewById(R.id.text_small_circle_2_measure);
		text_small_circle_2_measure.setTypeface(face);
		text_small_circle_3_lable = view.findViewById(R.id.text_small_circle_3_lable);
		text_small_circle_3_lable.setTypeface(face);
		text_small_circle_3_value = view.findViewById(R.id.text_small_circle_3_value);
		text_small_circle_3_value.setTypeface(face);
		text_small_circle_3_measure = view.findViewById(R.id.text_small_circle_3_measure);
		text_small_circle_3_measure.setTypeface(face);
		
		// The same density drives both the chart text size and the LineValue overlay size, so the
		// readout scales with the chart.
		int densityDpi = ChartHelper.getDensityDpi(getActivity());
		ChartHelper.setTextSize(densityDpi);

		// Initialize the Progress
		progress_goal = view.findViewById(R.id.progress_goal);

		// Initialize Line Value
		line_value = view.findViewById(R.id.linevalue);
		line_value.setSize(densityDpi);

		// Initialize Chart
		layout_chart = view.findViewById(R.id.layout_chart);
		
		// Show the Progress information (UI)
		if (progressCheckType == CHART_BURN) {
			radio_burn.setChecked(true);
		} else if (progressCheckType == CHART_STEP) {
			radio_step.setChecked(true);
		} else if(progressCheckType == CHART_SLEEP) {
			radio_sleep.setChecked(true);
		}


	}


	
	/**
	 * One listener serves the two date arrows and the logo, told apart by view id.
	 */
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_date_left: // Previous Day
				actionClickDateLeft();
				break;
			case R.id.button_date_right: // Next Day
				actionClickDateRight();
				break;
			case R.id.image_title_logo: // Logo
				actionClickLogo(getActivity());
				break;
			default:
				break;
			}
		}
	};

	
	/**
	 * Acts only on the button that becomes checked, so unchecking fires nothing. It redraws from
	 * the cached fields, which means switching tabs never queries the database.
	 */
	private CompoundButton.OnCheckedChangeListener myOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isCHecked) {
			switch (buttonView.getId()) {
			case R.id.radio_burn: // Calories
				if (isCHecked) {
					setCaloriesInformation(historyList_24hour, history_date,
							screen);
					showChart(historyList_24hour, CHART_BURN);
				}
				break;
			case R.id.radio_step: // Steps
				if (isCHecked) {
					setStepInformation(historyList_24hour, history_date, screen);
					showChart(historyList_24hour, CHART_STEP);
				}
				break;
			case R.id.radio_sleep: // Sleep
				if (isCHecked) {
					setSleepInformation(historyList_24hour, history_date);
					showChart(historyList_24hour, CHART_SLEEP);
				}
				break;
			default:
				break;
			}
		}
	};

	
	/**
	 * Attached to each chart in showChart. While the finger moves, the x position is matched to a
	 * chart point through xArray, and that hour's value and time are drawn by line_value for the
	 * checked tab. On release, the readout is cleared. It returns false, so the chart view still
	 * handles the event itself.
	 */
	private View.OnTouchListener myOnTouchListener = new View.OnTouchListener() {

		
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE: // TOUCH MOVE
				int x_value = (int) event.getX();

				float set_x_value = ShowValueHelper.getLineXValue(x_value,
						xArray);
				// The same x position gives both the snapped line position and the index into
				// historyList_24hour, so the value and the line refer to the same hour.
				int index = ShowValueHelper.getXValueIndex(x_value, xArray);
				if (radio_burn.isChecked()) {
					String show_value = String.valueOf(ShowValueHelper
							.getBurnValue_hour(historyList_24hour, index));
					String time = ShowValueHelper.getTime_hour(historyList_24hour,
							index);
					line_value.setDrawData(set_x_value, show_value, time);
				} else if (radio_step.isChecked()) {
					String show_value = String.valueOf(ShowValueHelper
							.getStepValue_hour(historyList_24hour, index));
					String time = ShowValueHelper.getTime_hour(historyList_24hour,
							index);
					line_value.setDrawData(set_x_value, show_value, time);
				} else if (radio_sleep.isChecked()) {
					String show_value = String.valueOf(ShowValueHelper
							.getSleepValue_hour(getActivity(),
									historyList_24hour, index));
					String time = ShowValueHelper.getTime_hour(historyList_24hour,
							index);
					line_value.setDrawData(set_x_value, show_value, time);
				}
				break;
			case MotionEvent.ACTION_UP: // FINGER LET GO!
				line_value.setDrawData(0, "", "");
				break;
			default:
				break;
			}
			return false;
		}

	};

	
	/**
	 * Horizontal swipe on the qwerty area. A finger moving right by more than 100 px shows the
	 * previous day, and moving left by more than 100 px shows the next day; for example, down at
	 * x=300 and up at x=150 is 150 px left, so the next day is shown. Vertical travel is recorded
	 * but not used. Returning true consumes ACTION_DOWN, so the later ACTION_UP reaches this
	 * listener.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: // TOUCH DOWN
			startX = (int) event.getX();
			startY = (int) event.getY();
			break;
		case MotionEvent.ACTION_MOVE:

			break;
		case MotionEvent.ACTION_UP: // FINGER LET GO!
			endX = (int) event.getX();
			endY = (int) event.getY();
			if (endX - startX > 100) {
				// Coordinates are reset after a swipe, so a later up event without a new down
				// cannot reuse old positions.
				startX = 0;
				endX = 0;
				endY = 0;
				startY = 0;
				actionClickDateLeft(); // Show Yesterday Data
			} else if (startX - endX > 100) {
				startX = 0;
				endX = 0;
				endY = 0;
				startY = 0;
				actionClickDateRight(); // Show tomorrow Data
			}
			break;
		default:
			break;
		}
		return true;
	}

	
}
