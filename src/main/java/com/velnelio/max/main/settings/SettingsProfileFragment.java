/*
 * Shows and edits the current user's profile: name, gender, height, weight and display language.
 * onCreateView picks a layout from the "what" key of the "color" preferences. It reads the current
 * profile name from the "KEY_MAX" preferences, wires the views in initUI and then fills them from
 * the database in initProfileData. One click listener routes the taps on the screen's buttons and
 * rows. Saving builds a Profile from the widgets, inserts or updates it by name, stores the name
 * and language in preferences, applies the locale and notifies the host activity through
 * ProfileUpdateListener, which onAttach requires the activity to implement. When the "units"
 * preference is 2, height and weight are shown and parsed through ChangeUnit.
 */
package com.velnelio.max.main.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velnelio.max.R;
import com.velnelio.max.been.Profile;
import com.velnelio.max.database.DatabaseProvider;
import com.velnelio.max.global.Global;
import com.velnelio.max.helper.FragmentHelper;
import com.velnelio.max.helper.KeyBoardHelper;
import com.velnelio.max.helper.WheelHelper;
import com.velnelio.max.main.ActivityFragment;
import com.velnelio.max.main.MainActivity;
import com.velnelio.max.main.SettingsFragment;
import com.velnelio.max.until.ChangeUnit;

import java.util.List;
import java.util.Locale;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class SettingsProfileFragment extends Fragment {
	private View view;
	
	private TextView text_language;
	private RadioButton radio_man;
	private RadioButton radio_woman;
	private EditText edit_height;
	private EditText edit_weight;
	private TextView text_name;
	private ArrayWheelAdapter<String> adapter_language;
	private WheelView wheel_language;
	
	private View view_language_select;
	private View view_language_label;
	
	/**
	 * The "color" preferences, opened in onCreateView and also read for the "units" key, so it
	 * must be set before initUI, initProfileData or getProfileAccordingUI run.
	 */
	private SharedPreferences sp;
	private FragmentManager fMgr;
	/**
	 * Opened lazily by saveCurrentUseProfileName or saveLanguage, whichever runs first; both write
	 * to the same "KEY_MAX" file that getCurrentUseProfileName reads.
	 */
	private SharedPreferences mPrefs = null;
	
	private String profile_name = null;
	private TextView text_label_height;
	private TextView text_label_weight;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Layout choice: 2 gives fragment_settings_profile1, 3 gives fragment_settings_profile2,
		// and any other value, including the default 1, gives the base layout.
		sp = getActivity().getSharedPreferences("color",
				Context.MODE_PRIVATE);
		int whatcolor = sp.getInt("what", 1);
		if (whatcolor == 2) {
			view = inflater.inflate(R.layout.fragment_settings_profile1,
					container, false);
        }else if(whatcolor == 3){
        	view = inflater.inflate(R.layout.fragment_settings_profile2,
					container, false);
        }else{
        	view = inflater.inflate(R.layout.fragment_settings_profile,
    				container, false);
        }
		
		// initUI must run before initProfileData, because initProfileData writes into the widget
		// fields that initUI assigns.
		profile_name = getCurrentUseProfileName(getActivity());
		initUI(view);
		initProfileData(profile_name);
		return view;
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails at attach time if the activity lacks the interface, so mCallback is non-null
		// whenever actionSave runs.
		try {
			mCallback = (ProfileUpdateListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() 
					+ " must implement ProfileUpdateListener");
		}
	}

	/**
	 * Every branch except the logo hides the soft keyboard before acting.
	 */
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_title_logo:
				ActivityFragment.actionClickLogo(getActivity());
				break;
			case R.id.button_back:
				KeyBoardHelper.hideKeyboard(getActivity());
				actionBack();
				break;
			case R.id.button_save:
				KeyBoardHelper.hideKeyboard(getActivity());
				actionSave();
				break;
			case R.id.layout_name:
				KeyBoardHelper.hideKeyboard(getActivity());
				actionClickName();
				break;
			case R.id.layout_language:
				KeyBoardHelper.hideKeyboard(getActivity());
				actionClickLanguage();
				break;
			case R.id.layout_color:
				KeyBoardHelper.hideKeyboard(getActivity());
				changeStyle();
				break;
			case R.id.layout_cizhi:
				KeyBoardHelper.hideKeyboard(getActivity());
				changeUnits();
				break;
			case R.id.button_one_wheel_commit:
				KeyBoardHelper.hideKeyboard(getActivity());
				actionClickLanguageCommit();
				break;
			default:
				break;
			}
		}
	};

	private void actionBack() {
		SettingsFragment.actionBack(getActivity(), this);
	}
	
	/**
	 * Reuses the color fragment if one is already registered under its tag and otherwise creates
	 * and adds it. Then the fragment found under the profile tag is passed to
	 * FragmentHelper.removeFragment.
	 */
	protected void changeStyle() { 
		if (fMgr == null) {
			fMgr = getFragmentManager();
		}
		
		Fragment colorFragment = fMgr.findFragmentByTag(Global.SETTINGS_PROFILE_FRAGMENT_CHANGE_COLOR);
		if (colorFragment == null) {
			colorFragment = new testfragment();
			FragmentHelper.addFragment(fMgr, colorFragment, Global.SETTINGS_PROFILE_FRAGMENT_CHANGE_COLOR);
		} else {
			FragmentHelper.showFragment(fMgr, colorFragment);
		}
		Fragment fragment_profile = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_PROFILE);
		FragmentHelper.removeFragment(fMgr, fragment_profile);
	}


	/**
	 * Follows the same find-or-add-then-remove pattern as changeStyle, using the units tag and
	 * UnitsFragment.
	 */
	protected void changeUnits() {
		if (fMgr == null) {
			fMgr = getFragmentManager();
		}
		
		Fragment unitsFragment = fMgr.findFragmentByTag(Global.SETTINGS_PROFILE_FRAGMENT_CHANGE_UMITS);
		if (unitsFragment == null) {
			unitsFragment = new UnitsFragment();
			FragmentHelper.addFragment(fMgr, unitsFragment, Global.SETTINGS_PROFILE_FRAGMENT_CHANGE_UMITS);
		} else {
			FragmentHelper.showFragment(fMgr, unitsFragment);
		}
		Fragment fragment_profile = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_PROFILE);
		FragmentHelper.removeFragment(fMgr, fragment_profile);
	}
	
	
	/**
	 * The order matters. The profile row and the current name are stored before onProfileUpdate,
	 * so the host reads the saved data. checkWhetherChangeAppLanguage applies the locale before
	 * the language is stored and onLanguageChange fires. The success toast is skipped while
	 * MainActivity reports a new startup.
	 */
	private void actionSave() {
		saveProfileToDB();
		saveCurrentUseProfileName();
		
		mCallback.onProfileUpdate();
		
		String language = text_language.getText().toString();
		boolean isChangeLanguage = checkWhetherChangeAppLanguage(language);
		saveLanguage(language);
		if(isChangeLanguage){
			mCallback.onLanguageChange();
		}else{
			mCallback.onLanguageChange();
		}
		
		if(!MainActivity.getIsNewStartup()){
			Toast.makeText(getActivity(), getString(R.string.Save_succeeded), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The name is the lookup key: a null query result inserts a row, otherwise the row with that
	 * name is updated. After a rename through actionClickName, the new name finds no row, so a new
	 * row is inserted and the old one stays.
	 */
	private void saveProfileToDB(){
		
		Profile profile = getProfileAccordingUI();
		String name = profile.getName();
		Profile temp = DatabaseProvider.queryProfile(getActivity(), name);
		if(temp == null){
			DatabaseProvider.insertProfile(getActivity(), profile);
		}else{
			DatabaseProvider.updateProfile(getActivity(), name, profile);
		}
	}
	
	/**
	 * Gender is 0 for man and 1 for woman, and is left unset if neither radio is checked. An empty
	 * height or weight field skips its setter.
	 */
	private Profile getProfileAccordingUI(){
		
		Profile profile = new Profile();
		
		if(radio_man.isChecked()){
			profile.setGender(0);
		}else if(radio_woman.isChecked()){
			profile.setGender(1);
		}
		String name = text_name.getText().toString();
		profile.setName(name);
		String language = text_language.getText().toString();
		profile.setLanguage(language);
		
		String heightStr = edit_height.getText().toString();
		if(heightStr!=null && !heightStr.equals("")){
			// A comma becomes a dot so "1,75" parses as 1.75. Text that still isn't numeric makes
			// parseDouble throw NumberFormatException.
			double height = Double.parseDouble(heightStr.replace(',', '.'));
			// In units mode 2 the typed value goes through ChangeUnit and its string result is
			// parsed back. The stored number is then in the form that mode 1 displays directly.
			if(sp.getInt("units", 1)==2){
				height = Double.parseDouble(ChangeUnit.changeFttoCm(height).replace(',', '.'));
			}
			profile.setHeight(height);
		}
		String weightStr = edit_weight.getText().toString();
		if(weightStr!=null && !weightStr.equals("")){
			double weight = Double.parseDouble(weightStr.replace(',', '.'));
			if(sp.getInt("units", 1)==2){
				weight = Double.parseDouble(ChangeUnit.changeLbtoKg(weight).replace(',', '.'));
			}
			profile.setWeight(weight);
		}
		
		// Every save writes these fixed times, and they pass checkDatatime: hour 23 is greater
		// than hour 7.
		profile.setDatetimeBegin("07:00");
		profile.setDatetimeEnd("23:00");
		
		return profile;
	}
	
	private void saveCurrentUseProfileName() {
		
		if(mPrefs == null){
			mPrefs = getActivity().getSharedPreferences("KEY_MAX", Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString("KEY_PROFILE_NAME", text_name.getText().toString());
		editor.commit();
	}

	private String getCurrentUseProfileName(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("KEY_MAX", Context.MODE_PRIVATE);
		// Falls back to "NAME" when no name has been saved yet. That key is then used for the
		// database lookup in initProfileData.
		return prefs.getString("KEY_PROFILE_NAME", "NAME");
	}
	
	private void saveLanguage(String language) {
		if(mPrefs == null){
			mPrefs = getActivity().getSharedPreferences("KEY_MAX", Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString("KEY_SELECT_LANGUAGE", language);
		editor.commit();
	}
	
	private boolean checkWhetherChangeAppLanguage(String selectLanguage){
		boolean res = false;
		// Returns true for any non-empty string, even one not in ARRAY_LANGUAGE; changeLanguage
		// then falls through to the default locale.
		if(selectLanguage!=null && !selectLanguage.equals("")){
			changeLanguage(selectLanguage);
			res = true;
		}
		return res;
	}
	/**
	 * 改变程序的语言
	 */
	private void changeLanguage(String selectLanguage){
		// Matching is by exact string against fixed indices 0 to 9 of Global.ARRAY_LANGUAGE, so
		// reordering that array changes which locale each entry selects. The result is applied
		// with updateConfiguration and the current display metrics.
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		DisplayMetrics dm = resources.getDisplayMetrics();
		
		if(selectLanguage.equals(Global.ARRAY_LANGUAGE[0])){// English
			config.locale = Locale.ENGLISH;
		}else if(selectLanguage.equals(Global.ARRAY_LANGUAGE[1])){// France
			config.locale = Locale.FRENCH;
		}else if(selectLanguage.equals(Global.ARRAY_LANGUAGE[2])){// Denmark
			config.locale = new Locale("da");
		}else if(selectLanguage.equals(Global.ARRAY_LANGUAGE[3])){// Netherlands
			config.locale = new Locale("nl");
		}else if(selectLanguage.equals(Global.ARRAY_LANGUAGE[4])){// Deutsch
			// Unlike its neighbours, this entry sets a language plus country locale rather than a
			// language-only one.
			config.locale = Locale.GERMANY;
		}else if(selectLanguage.equals(Global.ARRAY_LANGUAGE[5])){// Greece
			config.locale = new Locale("el");
		}else if(selectLanguage.equals(Global.ARRAY_LANGUAGE[6])){// Italiano
			config.locale = Locale.ITALIAN;
		}else if(selectLanguage.equals(Global.ARRAY_LANGUAGE[7])){// Russian
			config.locale = new Locale("ru");
		}else if(selectLanguage.equals(Global.ARRAY_LANGUAGE[8])){// Spain
			config.locale = new Locale("es");
		}else if(selectLanguage.equals(Global.ARRAY_LANGUAGE[9])){// Svenska
			config.locale = new Locale("sv");
		}else{
			config.locale = Locale.getDefault();
		}
		resources.updateConfiguration(config, dm);
	}
	private void actionClickName() {
		// The entered name only updates text_name; nothing is stored until Save. Only the empty
		// string is rejected, so a name of spaces is accepted. Cancel does nothing.
		final EditText inputName = new EditText(getActivity());
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.Enter_your_name)
				.setView(inputName)
				.setPositiveButton(R.string.Commit,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								String name = inputName.getEditableText()
										.toString();
								if (!name.equals("")) {
									text_name.setText(name);
								} else {
									Toast.makeText(getActivity(),
											R.string.name_can_not_be_empty, Toast.LENGTH_SHORT).show();
								}
							}
						})
				.setNegativeButton(R.string.Cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).show();
	}

	private void actionClickLanguage() {
		// The wheel is positioned on the current language only when the "select" label is hidden,
		// meaning a language is already showing. Otherwise the wheel keeps its last position.
		WheelHelper.showWheel(view_language_select);

		if (!view_language_label.isShown()) {
			String language = text_language.getText().toString();
			WheelHelper.setWheelCurrentItem(language, Global.ARRAY_LANGUAGE,
					wheel_language);
		}
	}

	private void actionClickLanguageCommit() {
		WheelHelper.hideWheel(view_language_select);
		// The wheel adapter is built from ARRAY_LANGUAGE, so the current item index maps straight
		// into that array.
		String language = Global.ARRAY_LANGUAGE[wheel_language.getCurrentItem()];
		view_language_label.setVisibility(View.GONE);
		text_language.setVisibility(View.VISIBLE);
		text_language.setText(language);
	}



	/**
	 * Compares only the first two characters as hours and ignores minutes. For example "07:00" and
	 * "23:00" give 7 < 23, which is true, while equal hours give false. A null argument returns
	 * false, and a string shorter than two characters throws.
	 */
	public static boolean checkDatatime(String datetime_begin, String datetime_end) {
		boolean res = false;
		if(datetime_begin != null && datetime_end != null){
			String hour_begin = datetime_begin.substring(0,2);
			String hour_end = datetime_end.substring(0,2);
			
			int begin = Integer.parseInt(hour_begin);
			int end = Integer.parseInt(hour_end);
			if(end > begin){
				res = true;
			}
		}
		return res;
	}
	
	/**
	 * With no matching row the widgets get defaults: the NAME string, man checked, empty height
	 * and weight, and the language label shown. Any gender other than 0 checks woman.
	 */
	private Profile initProfileData(String nameQuery) {
		int whatunits = sp.getInt("units", 1);
		Profile profile = DatabaseProvider.queryProfile(getActivity(), nameQuery);
		if (profile != null) {
			String name = profile.getName();
			int gender = profile.getGender();
			double height = profile.getHeight();
			double weight = profile.getWeight();
			String language = profile.getLanguage();

			text_name.setText(name);
			if (gender == 0) {
				radio_man.setChecked(true);
			} else {
				radio_woman.setChecked(true);
			}

			// A height or weight of 0.0 counts as unset and leaves the field as initUI left it.
			// Otherwise the value is shown through ChangeUnit in mode 2, or through
			// Global.df_int_1.
			if (height != 0.0) {
				String newheight = null;
				if(whatunits==2){
				   newheight = ChangeUnit.changeCmtoFt(height);
				}else{
					newheight = Global.df_int_1.format(height);
				}
				edit_height.setText(newheight);
				System.out.println(newheight + "-----newheight---");
			}
			if (weight != 0.0) {
				String newweight = null;
				if(whatunits==2){
					newweight = ChangeUnit.changeKgtoLb(weight);
				}else{
					newweight = Global.df_int_1.format(weight);
				}
				System.out.println(newweight + "-----newweight---");
				edit_weight.setText(newweight);
			}
			// An empty stored language shows the "select" label instead of text_language;
			// actionClickLanguage relies on this visibility to decide whether to sync the wheel.
			if (!language.equals("")) {
				view_language_label.setVisibility(View.GONE);
				text_language.setVisibility(View.VISIBLE);
				text_language.setText(language);
			} else {
				view_language_label.setVisibility(View.VISIBLE);
				text_language.setVisibility(View.GONE);
			}
		} else {
			text_name.setText(getString(R.string.NAME));
			radio_man.setChecked(true);
			edit_height.setText("");
			edit_weight.setText("");
			view_language_label.setVisibility(View.VISIBLE);
			text_language.setVisibility(View.GONE);
		}

		// Logs the ID and name of every stored profile. The returned profile is not used by
		// onCreateView.
		List<Profile> profileList = DatabaseProvider.queryProfile(getActivity());
		Log.i(getTag(),"*********** all profile  ****************");
		for(Profile test:profileList){
			Log.i(getTag(), test.getID() + "," + test.getName());
		}
		Log.i(getTag(),"*****************************************");
		
		return profile;
	}

	private void initUI(View view) {
		// The font is loaded from assets on every view creation; createFromAsset throws if the
		// file is absent.
		Typeface face = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/EurostileExtended-Roman-DTC.ttf");

		Button button_back = view.findViewById(R.id.button_back);
		button_back.setOnClickListener(myOnClickListener);
		
		Button button_save = view.findViewById(R.id.button_save);
		button_save.setOnClickListener(myOnClickListener);
		button_save.setTypeface(face);
		
		radio_man = view.findViewById(R.id.radio_man);
		// Man is the default until initProfileData applies a stored gender.
		radio_man.setChecked(true);
		
		radio_woman = view.findViewById(R.id.radio_woman);

		TextView text_title = view.findViewById(R.id.text_title);
		text_title.setTypeface(face);

		TextView text_male = view.findViewById(R.id.text_male);
		text_male.setTypeface(face);

		TextView text_female = view.findViewById(R.id.text_female);
		text_female.setTypeface(face);
		
		TextView text_color = view.findViewById(R.id.text_color);
		text_color.setTypeface(face);
		
		TextView text_cizhi = view.findViewById(R.id.text_cizhi);
		text_cizhi.setTypeface(face);
		
		text_label_height = view.findViewById(R.id.text_label_height);
		text_label_height.setTypeface(face);

		text_label_weight = view.findViewById(R.id.text_label_weight);
		text_label_weight.setTypeface(face);


		int whatunits = sp.getInt("units", 1);
		// The labels switch to pounds and feet only in mode 2; otherwise the text from the layout
		// stays, matching the parsing rules in getProfileAccordingUI.
		if(whatunits==2){
			text_label_weight.setText(getString(R.string.Weight_lbs));
			text_label_height.setText(getString(R.string.Height_feet));
		}
		
		
		edit_height = view.findViewById(R.id.edit_height);
		edit_height.setTypeface(face);

		edit_weight = view.findViewById(R.id.edit_weight);
		edit_weight.setTypeface(face);

		text_name = view.findViewById(R.id.text_name);
		text_name.setTypeface(face);

		text_language = view.findViewById(R.id.text_language);
		text_language.setTypeface(face);

		TextView text_select = view.findViewById(R.id.text_select);
		text_select.setTypeface(face);

		TextView text_label_language = view
				.findViewById(R.id.text_label_language);
		text_label_language.setTypeface(face);

		view_language_label = view.findViewById(R.id.layout_label_language);
		View view_name = view.findViewById(R.id.layout_name);
		view_name.setOnClickListener(myOnClickListener);
		View view_style = view.findViewById(R.id.layout_color);
		view_style.setOnClickListener(myOnClickListener);
		View layout_cizhi = view.findViewById(R.id.layout_cizhi);
		layout_cizhi.setOnClickListener(myOnClickListener);
		View view_language = view.findViewById(R.id.layout_language);
		view_language.setOnClickListener(myOnClickListener);

		ImageView image_logo = view
				.findViewById(R.id.image_title_logo);
		image_logo.setOnClickListener(myOnClickListener);

		view_language_select = view.findViewById(R.id.layout_wheel_language);
		Button button_language_commit = view
				.findViewById(R.id.button_one_wheel_commit);
		button_language_commit.setOnClickListener(myOnClickListener);
		adapter_language = new ArrayWheelAdapter<String>(getActivity(), Global.ARRAY_LANGUAGE);
		wheel_language = view.findViewById(R.id.wheel_wheel);
		wheel_language.setViewAdapter(adapter_language);
	}

	
	/**
	 * Assigned in onAttach; it stays null before attach.
	 */
	private ProfileUpdateListener mCallback; 
	
	/**
	 * 回调接口，用户信息或语言改变时通知宿主Activity
	 *
	 */
	public interface ProfileUpdateListener{
		/**
		 * Called after the profile row and the current name have been saved.
		 */
		public void onProfileUpdate();
		/**
		 * Called at the end of a save, after the language has been applied and stored in
		 * preferences.
		 */
		public void onLanguageChange();
	}
}
