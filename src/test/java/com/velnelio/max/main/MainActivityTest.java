/*
 * Drives MainActivity under Robolectric through the first-launch settings flow, the settings rows,
 * the Progress and Activity tabs and the history-refresh broadcast. Each test seeds the database
 * or the "KEY_MAX" preferences first, then calls start, which builds the activity with a
 * "KEY_IS_NEW_START_UP" extra. Every tap and broadcast is followed by idle, so posted fragment
 * transactions and receivers have run before the checks. Fragments are looked up by the Global tag
 * they were added with, and shown asserts that a fragment is both present and visible.
 */
package com.velnelio.max.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velnelio.max.R;
import com.velnelio.max.StartApp;
import com.velnelio.max.been.Goal;
import com.velnelio.max.been.HistoryDay;
import com.velnelio.max.been.HistoryHour;
import com.velnelio.max.been.ScreenData;
import com.velnelio.max.database.DatabaseProvider;
import com.velnelio.max.global.Global;
import com.velnelio.max.helper.CalendarHelper;
import com.velnelio.max.helper.ShowValueHelper;
import com.velnelio.max.helper.SyncHelper;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's tabs and the new start-up flow. Profile 1, no synced device. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Built once per test instance, before any time-zone change a test makes.
	 */
	private final Calendar today = CalendarHelper.getToday();
	private final Calendar yesterday = CalendarHelper.getYesterday(today);
	/**
	 * Set by start and replaced after a recreate, because the old instance is destroyed.
	 */
	private MainActivity main;
	private ActivityController<MainActivity> controller;

	/**
	 * Runs before each test so the activity finds its permissions and service. The plug test
	 * denies the permissions again to reach the asked-for path.
	 */
	@Before
	public void allow() {
		shadowOf(app).grantPermissions(Global.ARRAY_PERMISSION);
		StartApp.hostService(app);
	}

	/**
	 * In the new start-up flow each Save opens the next settings screen. The preference flag is
	 * already cleared when the manual appears, and Back from the manual lands on Progress with its
	 * radio checked.
	 */
	@Test
	public void newStartUpGoesProfileGoalAlarmManualThenProgress() {
		start(true);
		assertTrue(radio(R.id.radio_settings).isChecked());
		tap(shown(Global.FRAGMENT_SETTINGS_PROFILE), R.id.button_save);
		tap(shown(Global.FRAGMENT_SETTINGS_GOAL), R.id.button_save);
		tap(shown(Global.FRAGMENT_SETTINGS_ALARM), R.id.button_save);
		Fragment manual = shown(Global.FRAGMENT_SETTINGS_USER_MANUAL);
		assertFalse(app.getSharedPreferences("KEY_MAX", Context.MODE_PRIVATE)
				.getBoolean("KEY_IS_NEW_START_UP", true));
		tap(manual, R.id.button_back);
		shown(Global.FRAGMENT_PROGRESS);
		assertTrue(radio(R.id.radio_progress).isChecked());
	}

	/**
	 * After a recreate, the profile Save only toasts success and opens no goal screen, so the flow
	 * is not resumed.
	 */
	@Test
	public void afterTheFlowARecreatedMainActivityOpensPlainSettingsAndProfileSaveJustSaves() {
		start(true);
		tap(shown(Global.FRAGMENT_SETTINGS_PROFILE), R.id.button_save);
		tap(shown(Global.FRAGMENT_SETTINGS_GOAL), R.id.button_save);
		tap(shown(Global.FRAGMENT_SETTINGS_ALARM), R.id.button_save);
		tap(shown(Global.FRAGMENT_SETTINGS_USER_MANUAL), R.id.button_back);
		main.recreate(); // as the colour theme's Save does
		idle();
		// recreate builds a new instance; main must follow MainActivity.instance, or the later
		// finds would search the destroyed activity.
		main = (MainActivity) MainActivity.instance;
		radio(R.id.radio_settings).performClick();
		tap(shown(Global.FRAGMENT_SETTINGS), R.id.layout_profile);
		tap(shown(Global.FRAGMENT_SETTINGS_PROFILE), R.id.button_save);
		assertEquals(app.getString(R.string.Save_succeeded), ShadowToast.getTextOfLatestToast());
		assertNull(fragment(Global.FRAGMENT_SETTINGS_GOAL));
	}

	/**
	 * Back on the goal screen returns to the profile, and Back on the alarm screen returns to the
	 * goal; neither Save nor Back shows a toast during the flow.
	 */
	@Test
	public void newStartUpBackStepsBackThroughTheFlowWithoutToasts() {
		start(true);
		tap(shown(Global.FRAGMENT_SETTINGS_PROFILE), R.id.button_save);
		tap(shown(Global.FRAGMENT_SETTINGS_GOAL), R.id.button_back);
		tap(shown(Global.FRAGMENT_SETTINGS_PROFILE), R.id.button_save);
		tap(shown(Global.FRAGMENT_SETTINGS_GOAL), R.id.button_save);
		tap(shown(Global.FRAGMENT_SETTINGS_ALARM), R.id.button_back);
		shown(Global.FRAGMENT_SETTINGS_GOAL);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Each Settings row opens its tagged screen while Settings stays hidden. The title text
	 * returns to Settings and removes the child rather than hiding it, and the title logo then
	 * switches to Progress.
	 */
	@Test
	public void settingsRowsOpenTheirScreensTitleReturnsLogoShowsProgress() {
		start(false);
		main.findViewById(R.id.radio_settings).performClick();
		int[] rows = { R.id.layout_profile, R.id.layout_goal, R.id.layout_reminder,
				R.id.layout_alarm, R.id.layout_about_us, R.id.layout_lanya };
		String[] tags = { Global.FRAGMENT_SETTINGS_PROFILE, Global.FRAGMENT_SETTINGS_GOAL,
				Global.FRAGMENT_SETTINGS_REMINDER, Global.FRAGMENT_SETTINGS_ALARM,
				Global.FRAGMENT_SETTINGS_ABOUT_US, Global.SETTINGS_BLUETOOTHFRAGMENT };
		for (int i = 0; i < rows.length; i++) {
			tap(shown(Global.FRAGMENT_SETTINGS), rows[i]);
			shown(tags[i]);
			assertTrue(tags[i], fragment(Global.FRAGMENT_SETTINGS).isHidden());
			main.findViewById(R.id.text_settings).performClick();
			idle();
			assertNull(tags[i], fragment(tags[i]));
		}
		tap(shown(Global.FRAGMENT_SETTINGS), R.id.image_title_logo);
		shown(Global.FRAGMENT_PROGRESS);
		assertTrue(radio(R.id.radio_progress).isChecked());
	}

	/**
	 * Storing a last-sync address lets SyncHelper.getDeviceID give the device the screen row is
	 * saved under. 4000 of goal 8000 draws a 180-degree arc and burn 500 of 2000 draws 90. Tapping
	 * the step value then opens Activity with Step selected, showing the same 4000.
	 */
	@Test
	public void progressShowsTodayAgainstGoalAndStepsOpensActivityOnSteps() {
		app.getSharedPreferences("KEY_MAX", Context.MODE_PRIVATE).edit()
				.putString("KEY_LAST_SYNC_DEVICE_ADDRESS", "00:11:22:33:44:55").commit();
		Goal goal = new Goal();
		goal.setStep(8000);
		goal.setBurn(2000);
		goal.setSleep(8);
		DatabaseProvider.insertGoal(app, 1, goal);
		screen(4000, 500, SyncHelper.getDeviceID(app));
		start(false);
		Fragment progress = shown(Global.FRAGMENT_PROGRESS);
		assertEquals("4000", text(progress, R.id.text_step_value));
		assertEquals("500.0", text(progress, R.id.text_burn_value));
		assertEquals(180f, sweep(progress, R.id.progress_step), 0.01f);
		assertEquals(90f, sweep(progress, R.id.progress_burn), 0.01f);

		tap(progress, R.id.text_step_value);
		Fragment activity = shown(Global.FRAGMENT_ACTIVITY);
		assertTrue(radio(R.id.radio_activity).isChecked());
		assertTrue(((RadioButton) activity.getView().findViewById(R.id.radio_step)).isChecked());
		assertEquals("4000", text(activity, R.id.text_big_circle_value));
	}

	/**
	 * Yesterday adds up to 300 + 200 = 500 steps, shown as 5%, and 12.5 + 7.5 = 20.0 burn. Its
	 * 0.25 distance is 500 steps at the 50 cm no-profile step. Moving right back to today shows no
	 * toast; a second move right toasts and leaves the date unchanged.
	 */
	@Test
	public void activityTabShowsPastDayAndMovesNoFurtherThanToday() {
		hour(yesterday, 9, 300, 12.5, 0);
		hour(yesterday, 10, 200, 7.5, 0);
		Fragment activity = openActivityTab();
		String todayText = text(activity, R.id.text_date);
		tap(activity, R.id.button_date_left);
		assertEquals("5%", text(activity, R.id.text_big_circle_value));
		assertEquals("20.0", text(activity, R.id.text_small_circle_1_value));
		assertEquals("0.25", text(activity, R.id.text_small_circle_2_value));
		assertEquals("500", text(activity, R.id.text_small_circle_3_value));

		tap(activity, R.id.button_date_right);
		assertEquals(todayText, text(activity, R.id.text_date));
		assertNull(ShadowToast.getTextOfLatestToast());
		tap(activity, R.id.button_date_right);
		assertEquals(app.getString(R.string.can_t_travel_through_time_and_space_),
				ShadowToast.getTextOfLatestToast());
		assertEquals(todayText, text(activity, R.id.text_date));
	}

	/**
	 * The tab is opened at UTC-12 and pushed to today, then the zone moves to UTC+14, a later
	 * calendar day, and the activity restarts. Moving right must stop at the date shown after the
	 * restart, so the limit is taken again on restart. The finally block restores the zone for
	 * later tests.
	 */
	@Test
	public void aRestartOnALaterDayStillStopsAtTheNewToday() {
		TimeZone zone = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"));
			Fragment activity = openActivityTab();
			tap(activity, R.id.button_date_right); // can't travel: today is saved
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+14:00")); // a later calendar day
			controller.pause().stop().restart().resume();
			String todayText = text(activity, R.id.text_date);
			tap(activity, R.id.button_date_right);
			assertEquals(todayText, text(activity, R.id.text_date));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/**
	 * With permissions denied, a headset plug with state 1 must open no dialog.
	 */
	@Test
	public void aPlugWhilePermissionsAreAskedStartsNoSync() {
		shadowOf(app).denyPermissions(Global.ARRAY_PERMISSION);
		start(false);
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		idle();
		assertNull(ShadowDialog.getLatestDialog());
	}

	/**
	 * Yesterday's day row has 400 steps, fewer than the 500 in its hour rows, so the hourly 500
	 * steps and 20.0 burn are shown. The day before has 600 in its row against 100 hourly, so the
	 * row's 600 and 30.0 win.
	 */
	@Test
	public void pastDayTakesTheDayRowOnlyWhenItHasAtLeastTheHourlySteps() {
		hour(yesterday, 9, 500, 20, 0);
		day(yesterday, 400, 99);
		Calendar before = CalendarHelper.getDateBeforeYesterday(today);
		hour(before, 9, 100, 5, 0);
		day(before, 600, 30);
		Fragment activity = openActivityTab();
		tap(activity, R.id.button_date_left);
		assertEquals("500", text(activity, R.id.text_small_circle_3_value));
		assertEquals("20.0", text(activity, R.id.text_small_circle_1_value));
		tap(activity, R.id.button_date_left);
		assertEquals("600", text(activity, R.id.text_small_circle_3_value));
		assertEquals("30.0", text(activity, R.id.text_small_circle_1_value));
	}

	/**
	 * A 70 px swipe from x 50 to 120 leaves the date alone, while 150 px to 200 moves back one
	 * day. The expected text is built with setDateInformation in "en".
	 */
	@Test
	public void swipeRightShowsThePreviousDayShortMovesDoNothing() {
		Fragment activity = openActivityTab();
		String todayText = text(activity, R.id.text_date);
		View area = activity.getView().findViewById(R.id.qwerty);
		swipe(area, 50, 120);
		assertEquals(todayText, text(activity, R.id.text_date));
		swipe(area, 50, 200);
		TextView expected = new TextView(main);
		CalendarHelper.setDateInformation(yesterday, expected, "en");
		assertEquals(expected.getText().toString(), text(activity, R.id.text_date));
	}

	/**
	 * Sleep moves 10, 30 and 80 fall in patterns 2, 1 and 0, so two hours count. The added day row
	 * has 0 steps, at least the hourly 0, so after the broadcast its 3 + 4 = 7 hours replace that
	 * count.
	 */
	@Test
	public void progressSleepCountsDeepAndLightHoursUnlessTheDayRowHasMoreSteps() {
		hour(today, 1, 0, 0, 10);
		hour(today, 2, 0, 0, 30);
		hour(today, 3, 0, 0, 80);
		start(false);
		Fragment progress = shown(Global.FRAGMENT_PROGRESS);
		assertEquals("2", text(progress, R.id.text_sleep_value));
		HistoryDay day = new HistoryDay();
		day.setDate(today);
		day.setDeepSleepHour(3);
		day.setLightSleepHour(4);
		DatabaseProvider.insertHistoryDate(app, 1, day);
		app.sendBroadcast(new Intent("ACTION_RECEIVE_HISTORY_DATA"));
		idle();
		assertEquals("7", text(progress, R.id.text_sleep_value));
	}

	/**
	 * Moving over the chart at the x of slot 9 of 24 makes the value line draw that hour's 321
	 * steps and its "09:00" label.
	 */
	@Test
	public void touchingTheChartShowsThatHoursValue() {
		hour(today, 9, 321, 12, 0);
		Fragment activity = openActivityTab();
		tap(activity, R.id.radio_step);
		View chart = ((ViewGroup) activity.getView().findViewById(R.id.layout_chart)).getChildAt(0);
		float x = ShowValueHelper.calculateXArray(main, 24)[9];
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 10, 0));
		Canvas canvas = new Canvas();
		activity.getView().findViewById(R.id.linevalue).draw(canvas);
		assertEquals("321", shadowOf(canvas).getDrawnTextEvent(0).text);
		assertEquals("09:00", shadowOf(canvas).getDrawnTextEvent(1).text);
	}

	/**
	 * The tab starts at "0.0" with no data. A device -1 screen row for today and the history
	 * broadcast then update burn and steps without reopening the tab.
	 */
	@Test
	public void historyBroadcastRefreshesTheActivityTab() {
		Fragment activity = openActivityTab();
		assertEquals("0.0", text(activity, R.id.text_small_circle_1_value));
		screen(1234, 56.5, -1);
		app.sendBroadcast(new Intent("ACTION_RECEIVE_HISTORY_DATA"));
		idle();
		assertEquals("56.5", text(activity, R.id.text_small_circle_1_value));
		assertEquals("1234", text(activity, R.id.text_small_circle_3_value));
	}

	/**
	 * Only DOWN and UP are sent, both at y 10, so the swipe length is toX minus fromX.
	 */
	private static void swipe(View area, int fromX, int toX) {
		area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
		area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 10, 0));
	}

	/**
	 * setup runs the activity through create, start and resume; the extra picks between the
	 * first-launch flow and a plain launch.
	 */
	private void start(boolean newStartUp) {
		Intent intent = new Intent(app, MainActivity.class).putExtra("KEY_IS_NEW_START_UP", newStartUp);
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		main = controller.get();
		idle();
	}

	private Fragment openActivityTab() {
		start(false);
		main.findViewById(R.id.radio_activity).performClick();
		return shown(Global.FRAGMENT_ACTIVITY);
	}

	private Fragment fragment(String tag) {
		return main.getFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Idles first so pending transactions finish, and uses the tag as the failure message.
	 */
	private Fragment shown(String tag) {
		idle();
		Fragment fragment = fragment(tag);
		assertTrue(tag, fragment != null && fragment.isVisible());
		return fragment;
	}

	private void tap(Fragment fragment, int id) {
		fragment.getView().findViewById(id).performClick();
		idle();
	}

	private RadioButton radio(int id) {
		return main.findViewById(id);
	}

	private static String text(Fragment fragment, int id) {
		return ((TextView) fragment.getView().findViewById(id)).getText().toString();
	}

	/**
	 * Index 1 is the second arc drawn on the canvas, the one whose sweep the tests expect to
	 * follow the value.
	 */
	private static float sweep(Fragment fragment, int id) {
		Canvas canvas = new Canvas();
		fragment.getView().findViewById(id).draw(canvas);
		return shadowOf(canvas).getDrawnArc(1).sweepAngle;
	}

	/**
	 * Runs everything posted to the main looper, so fragment commits and broadcast deliveries are
	 * done before the next check.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clones day so the shared today and yesterday fields are not changed, and saves under id 1
	 * with device -1.
	 */
	private void hour(Calendar day, int hourOfDay, int step, double burn, int sleepMove) {
		HistoryHour hour = new HistoryHour();
		Calendar date = (Calendar) day.clone();
		date.set(Calendar.HOUR_OF_DAY, hourOfDay);
		hour.setDate(date);
		hour.setStep(step);
		hour.setBurn(burn);
		hour.setSleepMove(sleepMove);
		DatabaseProvider.insertHistoryHour(app, 1, -1, hour);
	}

	private void day(Calendar date, int step, double burn) {
		HistoryDay day = new HistoryDay();
		day.setDate(date);
		day.setStep(step);
		day.setBurn(burn);
		DatabaseProvider.insertHistoryDate(app, 1, day);
	}

	private void screen(int step, double burn, int deviceID) {
		ScreenData screen = new ScreenData();
		screen.setDate(today);
		screen.setStep(step);
		screen.setBurn(burn);
		DatabaseProvider.insertScreen(app, 1, deviceID, screen);
	}
}
