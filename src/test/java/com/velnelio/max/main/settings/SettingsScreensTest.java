/*
 * Walks each settings screen the way a user does: it opens MainActivity on a later launch, picks
 * the Settings tab and taps a row. It then drives the fragment's views by tag and checks what
 * lands in the database, shared preferences, toasts and the activity's locale or colours. Every
 * click goes through tap, which idles the main looper so that the fragment transaction or dialog
 * it posts exists before the next lookup. Wheels are turned directly through setCurrentItem before
 * their commit button is tapped.
 */
package com.velnelio.max.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnelio.max.R;
import com.velnelio.max.StartApp;
import com.velnelio.max.been.Alarm;
import com.velnelio.max.been.Goal;
import com.velnelio.max.been.Profile;
import com.velnelio.max.been.Reminder;
import com.velnelio.max.been.ScreenData;
import com.velnelio.max.database.DatabaseProvider;
import com.velnelio.max.global.Global;
import com.velnelio.max.helper.CalendarHelper;
import com.velnelio.max.main.MainActivity;

import java.util.Arrays;
import java.util.Locale;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The settings screens as the user reaches them: MainActivity, Settings tab, then the row. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity activity;

	/** A later launch (no new start-up) on the Settings tab, then the row with this id. */
	private void openSettingsRow(int row) {
		shadowOf(app).grantPermissions(Global.ARRAY_PERMISSION);
		StartApp.hostService(app);
		// The later launch is marked by the KEY_IS_NEW_START_UP intent extra set to false; no
		// preference is written for it here.
		Intent intent = new Intent(app, MainActivity.class).putExtra("KEY_IS_NEW_START_UP", false);
		activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		activity.findViewById(R.id.radio_settings).performClick();
		idle();
		tap(Global.FRAGMENT_SETTINGS, row);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends View> T view(String tag, int id) {
		// findFragmentByTag gives null when no fragment with that tag is added, so a wrong or not
		// yet shown tag fails here with a NullPointerException.
		return activity.getFragmentManager().findFragmentByTag(tag).getView().findViewById(id);
	}

	private void tap(String tag, int id) {
		view(tag, id).performClick();
		idle();
	}

	/** Opens the screen's wheel with one tap, turns it to the value and presses the commit button. */
	private void pick(String tag, int field, int wheel, String[] values, String value, int commit) {
		// Tapping the field opens the wheel; value must be one of values, since indexOf gives -1
		// for an item not in the array.
		tap(tag, field);
		((WheelView) view(tag, wheel)).setCurrentItem(Arrays.asList(values).indexOf(value));
		tap(tag, commit);
	}

	private void enterName(String name) {
		tap(Global.FRAGMENT_SETTINGS_PROFILE, R.id.layout_name);
		// The name dialog's custom view is the EditText itself, so it is cast directly.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private void storeProfile(String name, double height, double weight) {
		Profile profile = new Profile();
		profile.setName(name);
		profile.setHeight(height);
		profile.setWeight(weight);
		profile.setLanguage("English");
		DatabaseProvider.insertProfile(app, profile);
		// The name preference is stored along with the row so that the profile screen opens on
		// this profile, which the shown 5,91 and 154,32 in the imperial test rely on.
		prefs("KEY_MAX").edit().putString("KEY_PROFILE_NAME", name).commit();
	}

	private String text(String tag, int id) {
		return ((TextView) view(tag, id)).getText().toString();
	}

	@Test
	public void profileNameGenderMeasuresAndLanguageAreSavedByName() {
		String tag = Global.FRAGMENT_SETTINGS_PROFILE;
		openSettingsRow(R.id.layout_profile);
		// An empty name is refused with a toast and the label keeps the R.string.NAME placeholder;
		// only the second entry is taken.
		enterName("");
		assertEquals(app.getString(R.string.name_can_not_be_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.NAME), text(tag, R.id.text_name));
		enterName("Ann");
		assertEquals("Ann", text(tag, R.id.text_name));
		// radio_woman is saved as gender 1, as asserted below.
		tap(tag, R.id.radio_woman);
		((EditText) view(tag, R.id.edit_height)).setText("165");
		((EditText) view(tag, R.id.edit_weight)).setText("55");
		pick(tag, R.id.layout_language, R.id.wheel_wheel, Global.ARRAY_LANGUAGE, "Français",
				R.id.button_one_wheel_commit);
		assertEquals("Français", text(tag, R.id.text_language));
		tap(tag, R.id.button_save);

		Profile saved = DatabaseProvider.queryProfile(app, "Ann");
		assertEquals(1, saved.getGender());
		assertEquals(165, saved.getHeight(), 0);
		assertEquals(55, saved.getWeight(), 0);
		assertEquals("Français", saved.getLanguage());
		assertEquals("Ann", prefs("KEY_MAX").getString("KEY_PROFILE_NAME", null));
		// Saving the language also switches the activity's locale, French here giving fr.
		assertEquals("fr", activity.getResources().getConfiguration().locale.getLanguage());

		// The profile screen is rebuilt with the saved profile; saving it again updates that row.
		((EditText) view(tag, R.id.edit_weight)).setText("56");
		tap(tag, R.id.button_save);
		// One row after two saves: the second save updated the profile instead of inserting
		// another.
		assertEquals(1, DatabaseProvider.queryProfile(app).size());
		assertEquals(56, DatabaseProvider.queryProfile(app, "Ann").getWeight(), 0);
	}

	@Test
	public void imperialProfileSavedUnchangedKeepsCentimetresAndKilograms() {
		Locale.setDefault(Locale.GERMANY); // a device whose numbers take a decimal comma
		// units 2 in the color preferences selects imperial, the value the units screen stores for
		// it in imperialUnitsShowFeetPoundsAndMiles.
		prefs("color").edit().putInt("units", 2).commit();
		storeProfile("Bob", 180, 70);
		String tag = Global.FRAGMENT_SETTINGS_PROFILE;
		openSettingsRow(R.id.layout_profile);
		// Worked: 180 cm / 30.48 = 5.9055 ft, shown as 5,91, and 70 kg × 2.20462 = 154.32 lb.
		// Saving the shown text converts back to 5.91 ft = 180.14 cm and 154.32 lb = 69.998 kg,
		// inside the tolerances below.
		assertEquals("5,91", text(tag, R.id.edit_height));
		assertEquals("154,32", text(tag, R.id.edit_weight));
		tap(tag, R.id.button_save);

		// Shown to 0.01 ft (0.3 cm) and 0.01 lb
		Profile saved = DatabaseProvider.queryProfile(app, "Bob");
		assertEquals(180, saved.getHeight(), 0.15);
		assertEquals(70, saved.getWeight(), 0.005);
	}

	@Test
	public void greenThemeIsStoredAndMainActivityComesBackGreen() {
		openSettingsRow(R.id.layout_profile);
		tap(Global.FRAGMENT_SETTINGS_PROFILE, R.id.layout_color);
		String tag = Global.SETTINGS_PROFILE_FRAGMENT_CHANGE_COLOR;
		tap(tag, R.id.changer_green);
		tap(tag, R.id.button_save);

		// 3 is the stored choice for green; the 1 passed here is only the default for a missing
		// key.
		assertEquals(3, prefs("color").getInt("what", 1));
		// Choosing a theme recreates MainActivity, so the bottom bar is read from the new instance
		// in MainActivity.instance.
		assertNotSame(activity, MainActivity.instance);
		ColorDrawable bottom = (ColorDrawable) MainActivity.instance.findViewById(R.id.layout_bottom).getBackground();
		assertEquals(0xFF1B5E20, bottom.getColor());
	}

	@Test
	public void imperialUnitsShowFeetPoundsAndMiles() {
		openSettingsRow(R.id.layout_profile);
		tap(Global.FRAGMENT_SETTINGS_PROFILE, R.id.layout_cizhi);
		String tag = Global.SETTINGS_PROFILE_FRAGMENT_CHANGE_UMITS;
		// The imperial choice is stored when Save is tapped, giving units 2 and the save toast.
		tap(tag, R.id.layout_imperial);
		tap(tag, R.id.button_save);
		assertEquals(2, prefs("color").getInt("units", 1));
		assertEquals(app.getString(R.string.save_success_), ShadowToast.getTextOfLatestToast());

		// Back returns to the profile screen, whose height and weight labels must now name feet
		// and pounds.
		tap(tag, R.id.button_back);
		assertEquals(app.getString(R.string.Height_feet), text(Global.FRAGMENT_SETTINGS_PROFILE, R.id.text_label_height));
		assertEquals(app.getString(R.string.Weight_lbs), text(Global.FRAGMENT_SETTINGS_PROFILE, R.id.text_label_weight));
		// The Activity tab must switch its distance unit to miles as well.
		activity.findViewById(R.id.radio_activity).performClick();
		idle();
		assertEquals(app.getString(R.string.mi), text(Global.FRAGMENT_ACTIVITY, R.id.text_small_circle_2_measure));
	}

	@Test
	public void goalWheelsAreSavedAndProgressFollowsTheNewGoal() {
		ScreenData screen = new ScreenData();
		screen.setDate(CalendarHelper.getToday());
		screen.setStep(5000);
		// Today's screen row with 5000 steps for profile 1 and device -1 is what the progress
		// fragment reads.
		DatabaseProvider.insertScreen(app, 1, -1, screen);
		openSettingsRow(R.id.layout_goal);
		View progressStep = activity.getFragmentManager().findFragmentByTag(Global.FRAGMENT_PROGRESS)
				.getView().findViewById(R.id.progress_step);
		// 50 % for 5000 steps means the step goal starts at 10000. Once the goal is set to 5000
		// below, the same steps must read 100.
		assertEquals(50, (int) ReflectionHelpers.getField(progressStep, "progress"));

		String tag = Global.FRAGMENT_SETTINGS_GOAL;
		int commit = R.id.button_two_wheel_commit;
		pick(tag, R.id.button_step, R.id.wheel_hour, Global.ARRAY_GOAL_STEP, "5000", commit);
		pick(tag, R.id.button_burn, R.id.wheel_hour, Global.ARRAY_GOAL_BURN, "1500", commit);
		// The half-hour sleep goal is picked by its text, 7.5, in ARRAY_GOAL_SLEEP.
		pick(tag, R.id.button_sleep, R.id.wheel_hour, Global.ARRAY_GOAL_SLEEP, "7.5", commit);
		tap(tag, R.id.button_save);

		Goal goal = DatabaseProvider.queryGoal(app, 1);
		assertEquals(5000, goal.getStep());
		assertEquals(1500, goal.getBurn());
		assertEquals(7.5, goal.getSleep(), 0);
		assertEquals(100, (int) ReflectionHelpers.getField(progressStep, "progress"));
	}

	@Test
	public void reminderIsSavedOnlyWhenItEndsAfterItBegins() {
		openSettingsRow(R.id.layout_reminder);
		String tag = Global.FRAGMENT_SETTINGS_REMINDER;
		int commit = R.id.button_two_wheel_commit;
		// One tap on the switch leads to state 0 in the saved row, here and for the alarm.
		tap(tag, R.id.button_reminder_switch);
		pick(tag, R.id.text_time_begin, R.id.wheel_hour, Global.ARRAY_HOUR, "09", commit);
		pick(tag, R.id.text_time_end, R.id.wheel_hour, Global.ARRAY_HOUR, "09", commit);
		// Begin and end both at 09 are refused with Reminder_save_fail and no row is written; an
		// end later than the begin is accepted below.
		tap(tag, R.id.button_save);
		assertEquals(app.getString(R.string.Reminder_save_fail), ShadowToast.getTextOfLatestToast());
		assertNull(DatabaseProvider.queryReminder(app, 1));

		pick(tag, R.id.text_time_end, R.id.wheel_hour, Global.ARRAY_HOUR, "18", commit);
		pick(tag, R.id.text_interval, R.id.wheel_hour, Global.ARRAY_DURATION, "30", commit);
		// Tapped days are saved as 0 and untouched ones as 1, so Monday and Friday give 0 and
		// Tuesday gives 1.
		tap(tag, R.id.button_mon);
		tap(tag, R.id.button_fri);
		tap(tag, R.id.button_save);

		Reminder reminder = DatabaseProvider.queryReminder(app, 1);
		assertEquals(0, reminder.getState());
		assertEquals(9, reminder.getBegin_hour());
		assertEquals(18, reminder.getEnd_hour());
		assertEquals(30, reminder.getInterval());
		assertEquals(0, reminder.getMonday());
		assertEquals(1, reminder.getTuesday());
		assertEquals(0, reminder.getFriday());
	}

	@Test
	public void alarmIsSavedWithCheckedFlagsAsZero() {
		openSettingsRow(R.id.layout_alarm);
		String tag = Global.FRAGMENT_SETTINGS_ALARM;
		int commit = R.id.button_two_wheel_commit;
		tap(tag, R.id.button_alarm_switch);
		tap(tag, R.id.text_time);
		((WheelView) view(tag, R.id.wheel_hour)).setCurrentItem(7);
		((WheelView) view(tag, R.id.wheel_minute)).setCurrentItem(30);
		// The wheels were set to indices 7 and 30 and show 07:30, so each wheel's index equals its
		// hour or minute.
		tap(tag, commit);
		assertEquals("07:30", text(tag, R.id.text_time));
		pick(tag, R.id.text_duration, R.id.wheel_hour, Global.ARRAY_DURATION, "15", commit);
		// Saturday and Sunday are tapped and save 0, while the untouched Monday keeps 1.
		tap(tag, R.id.button_sat);
		tap(tag, R.id.button_sun);
		tap(tag, R.id.button_save);

		Alarm alarm = DatabaseProvider.queryAlarm(app, 1);
		assertEquals(0, alarm.getState());
		assertEquals(7, alarm.getHour());
		assertEquals(30, alarm.getMinute());
		assertEquals(15, alarm.getDuration());
		assertEquals(1, alarm.getMonday());
		assertEquals(0, alarm.getSaturday());
		assertEquals(0, alarm.getSunday());
	}

	@Test
	@Config(qualifiers = "fr")
	public void aboutUsShowsTheVersionAndOpensTheManualInTheLanguage() {
		// Under the fr qualifier the manual image must come from the French drawable, checked by
		// the resource id it was created from.
		openSettingsRow(R.id.layout_about_us);
		assertEquals("v 1.0", text(Global.FRAGMENT_SETTINGS_ABOUT_US, R.id.text_version_code));
		tap(Global.FRAGMENT_SETTINGS_ABOUT_US, R.id.button_manual);
		ImageView first = view(Global.FRAGMENT_SETTINGS_USER_MANUAL, R.id.image_manual_1);
		assertEquals(R.drawable.image_user_manual_1_fr, shadowOf(first.getDrawable()).getCreatedFromResId());
	}
}
