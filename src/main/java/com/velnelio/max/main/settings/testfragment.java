/*
 * Shows a settings screen where the user picks one of three color themes and saves it; the themes
 * are stored as 1, 2 or 3 under the key "what" in the "color" preferences. onCreateView reads the
 * stored theme to choose one of three layouts. initUI then binds the views, attaches one shared
 * click listener and highlights the current choice through selectColor. Tapping a row changes only
 * the in-memory whatcolor and the highlight; nothing is written until save, which commits the
 * value, recreates the main activity and restyles the buttons. Back removes this fragment and
 * shows or adds the profile settings fragment, and a static helper clears a fixed set of tagged
 * fragments in one transaction.
 */
package com.velnelio.max.main.settings;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnelio.max.R;
import com.velnelio.max.global.Global;
import com.velnelio.max.helper.FragmentHelper;
import com.velnelio.max.helper.KeyBoardHelper;
import com.velnelio.max.main.MainActivity;

public class testfragment extends Fragment {
	/**
	 * Set from the host activity in onAttach; the cast there makes implementing TestUpdateListener
	 * a precondition for attaching.
	 */
	private TestUpdateListener mCallback_;
	private NewStartFinishListener mCallback;
	/**
	 * Static, so every instance of this class shares it; onCreateView refreshes it and actionBack
	 * fetches it again when it is null.
	 */
	private static FragmentManager fMgr;
	private View view;
	/**
	 * Theme code 1, 2 or 3, where any other value is handled like 1. It holds the unsaved
	 * selection between a tap and save.
	 */
	private int whatcolor;
	private SharedPreferences sp;
	private Button button_back,button_save;
	
	private ImageView red_image,purple_image,green_image;
	private TextView color_text,red_text1,purple_text,purple_text1,
	green_text,green_text1,red_text2;

	
	public interface TestUpdateListener {
		void onColorChange();
	}
	public interface NewStartFinishListener {
		void onNewStartFinish();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fMgr = getFragmentManager();
		sp = getActivity().getSharedPreferences("color", Context.MODE_PRIVATE);
		// The default of 1 lets a first run with nothing stored use the base layout and the red
		// highlight.
		whatcolor = sp.getInt("what", 1);
		
		// Example: a stored 2 inflates fragment_settings_change_color1, a 3 inflates
		// fragment_settings_change_color2, and 1 or any unknown value gets the base layout.
		if (whatcolor==2) {
			view = inflater.inflate(R.layout.fragment_settings_change_color1,
					container, false);
		}else if (whatcolor==3) {
			view = inflater.inflate(R.layout.fragment_settings_change_color2,
					container, false);
		}else{
			view = inflater.inflate(R.layout.fragment_settings_change_color,
					container, false);
		}
		
		// Must run after inflation because initUI looks its views up in the inflated tree.
		initUI(view);
		return view;
	
	}
	
	/**
	 * Removes this fragment first, then reuses the profile fragment if the manager still holds it
	 * under its tag, so no second copy is added; otherwise it creates and adds a new one.
	 */
	private void actionBack() {
		if(fMgr == null) {
			fMgr = getFragmentManager();
		}
		FragmentHelper.removeFragment(fMgr, this);
		Fragment fragment = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_PROFILE);
		if (fragment == null) {
			fragment = new SettingsProfileFragment();
			FragmentHelper.addFragment(fMgr, fragment, Global.FRAGMENT_SETTINGS_PROFILE);
		}else{
			FragmentHelper.showFragment(fMgr, fragment);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails fast when the host lacks the interface and rethrows with a message naming the
			// activity.
			mCallback_ = (TestUpdateListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement TestUpdateListener");
		}
	}
		
	private void initUI(View view) {
		// The lookups below assume each of the three layouts defines all these ids; a missing one
		// yields a null view, and the next call on it throws.
		Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/EurostileExtended-Roman-DTC.ttf");		
		color_text = view.findViewById(R.id.color_text);
        color_text.setTypeface(typeface);
		
        red_text2 = view.findViewById(R.id.red_text2);
        red_text2.setTypeface(typeface);
        red_image = view.findViewById(R.id.red_image);
        red_text1 = view.findViewById(R.id.red_text1);
        red_text1.setTypeface(typeface);
        purple_text = view.findViewById(R.id.purple_text);
        purple_text.setTypeface(typeface);
        purple_image = view.findViewById(R.id.purple_image);
        purple_text1 = view.findViewById(R.id.purple_text1);
        purple_text1.setTypeface(typeface);
        green_text = view.findViewById(R.id.green_text);
        green_text.setTypeface(typeface);
        green_image = view.findViewById(R.id.green_image);
        green_text1 = view.findViewById(R.id.green_text1);
        green_text1.setTypeface(typeface);
		
		// All three rows share myOnClickListener, which dispatches on the view id.
		RelativeLayout changer_red = view.findViewById(R.id.changer_red);
		changer_red.setOnClickListener(myOnClickListener);
		RelativeLayout changer_purple = view.findViewById(R.id.changer_purple);
		changer_purple.setOnClickListener(myOnClickListener);
		RelativeLayout changer_green = view.findViewById(R.id.changer_green);
		changer_green.setOnClickListener(myOnClickListener);
		
		button_back = view.findViewById(R.id.button_back);
        button_back.setOnClickListener(myOnClickListener);
        
        button_save = view.findViewById(R.id.button_save);
        button_save.setOnClickListener(myOnClickListener);
        button_save.setTypeface(typeface);      
        
        // Highlights the stored choice so the screen opens matching what was saved.
        selectColor(whatcolor);
	}
	
	/**
	 * Purely visual. The chosen row's labels turn opaque black and its image gets alpha 225, while
	 * the other two rows get translucent black (#77 alpha) and alpha 50; color_text takes the
	 * theme's color. Example: 3 gives #00ff00 and a full green row, with red and purple dimmed.
	 * Values other than 2 or 3 take the red branch.
	 */
	protected void selectColor(int color) {
		if (color==2) {
			color_text.setTextColor(Color.parseColor("#A757A8"));
			
			purple_text.setTextColor(Color.parseColor("#000000"));
			purple_text1.setTextColor(Color.parseColor("#000000"));
			
			green_text.setTextColor(Color.parseColor("#77000000"));
			green_text1.setTextColor(Color.parseColor("#77000000"));
			
			red_text2.setTextColor(Color.parseColor("#77000000"));
			red_text1.setTextColor(Color.parseColor("#77000000"));
			
			red_image.setAlpha(50);
			purple_image.setAlpha(225);
			green_image.setAlpha(50);
		}else if(color==3){
			color_text.setTextColor(Color.parseColor("#00ff00"));
			
			green_text.setTextColor(Color.parseColor("#000000"));
			green_text1.setTextColor(Color.parseColor("#000000"));
			
			purple_text.setTextColor(Color.parseColor("#77000000"));
			purple_text1.setTextColor(Color.parseColor("#77000000"));
			
			red_text2.setTextColor(Color.parseColor("#77000000"));
			red_text1.setTextColor(Color.parseColor("#77000000"));
			
			red_image.setAlpha(50);
			purple_image.setAlpha(50);
			green_image.setAlpha(225);
		}else{
			color_text.setTextColor(Color.parseColor("#ff0000"));
			
			red_text2.setTextColor(Color.parseColor("#000000"));
			red_text1.setTextColor(Color.parseColor("#000000"));
			
			green_text.setTextColor(Color.parseColor("#77000000"));
			green_text1.setTextColor(Color.parseColor("#77000000"));
			
			purple_text.setTextColor(Color.parseColor("#77000000"));
			purple_text1.setTextColor(Color.parseColor("#77000000"));
			
			red_image.setAlpha(225);
			purple_image.setAlpha(50);
			green_image.setAlpha(50);
		}
	}
	
	/**
	 * One listener serves back, save and the three rows; unknown ids reach default and are
	 * ignored.
	 */
	private    OnClickListener myOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.button_back:
				// Hides the soft keyboard before leaving so it does not stay over the next
				// fragment.
				KeyBoardHelper.hideKeyboard(getActivity());
				actionBack();
				break;
			case R.id.changer_red:
				// Each row records the code before repainting, so whatcolor and the highlight stay
				// in step; red is 1, purple 2 and green 3, matching the layout choice in
				// onCreateView.
				changerColor(1);
				selectColor(1);
				break;
			case R.id.changer_green:
				changerColor(3);
				selectColor(3);
				break;
			case R.id.changer_purple:
				changerColor(2);
				selectColor(2);
				break;
			case R.id.button_save:
				actionSave();
				break;				
			default:
				break;				
			}
		}


	};
	
	/**
	 * commit writes synchronously, so the value is stored before MainActivity.instance is
	 * recreated and reads it for the new theme.
	 */
	private void actionSave() {
		Editor editor = sp.edit();
		editor.putInt("what", whatcolor);
		editor.commit();
		MainActivity.instance.recreate();
	
		// Reads the preference back rather than trusting whatcolor, so the buttons reflect what
		// was actually stored.
		applySavedColor();
	}
	
	/**
	 * Chooses the back and save drawables and the title color per theme. For example, 3 gives
	 * button_back2, button_save2 and #00ff00, while 1 or an unknown value gives the base drawables
	 * and #ff0000.
	 */
	private void applySavedColor() {
		whatcolor = sp.getInt("what", 1);
		if(whatcolor==2){
 			color_text.setTextColor(Color.parseColor("#A757A8"));
 			button_back.setBackgroundResource(R.drawable.button_back1);
 			button_save.setBackgroundResource(R.drawable.button_save1);
		}else if(whatcolor==3){
 			color_text.setTextColor(Color.parseColor("#00ff00"));
 			button_back.setBackgroundResource(R.drawable.button_back2);
 			button_save.setBackgroundResource(R.drawable.button_save2);
		}else{
			button_back.setBackgroundResource(R.drawable.button_back);
			button_save.setBackgroundResource(R.drawable.button_save);
 			color_text.setTextColor(Color.parseColor("#ff0000"));
		}
	}

	/**
	 * Only records the choice; callers pair it with selectColor, and it is persisted only in
	 * actionSave.
	 */
	protected void changerColor(int i) {
		whatcolor = i;
	}



	/**
	 * Gathers a removal for each tagged fragment that is present into one transaction and commits
	 * once, so they leave together. Absent tags are skipped, and the method uses no instance
	 * state.
	 */
	public static void removeAllFragment(FragmentManager fMgr) {
		FragmentTransaction ft = fMgr.beginTransaction();
		
		Fragment fragment_progress = fMgr.findFragmentByTag(Global.FRAGMENT_PROGRESS);
		if (fragment_progress != null) {
			ft.remove(fragment_progress);
		}
		
		Fragment fragment_activity = fMgr.findFragmentByTag(Global.FRAGMENT_ACTIVITY);
		if (fragment_activity != null) {
			ft.remove(fragment_activity);
		}
		
		Fragment fragment_settings = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS);
		if (fragment_settings != null) {
			ft.remove(fragment_settings);
		}
		
		Fragment fragment_profile = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_PROFILE);
		if (fragment_profile != null) {
			ft.remove(fragment_profile);
		}
		
		Fragment fragment_goal = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_GOAL);
		if (fragment_goal != null) {
			ft.remove(fragment_goal);
		}
		
		Fragment fragment_reminder = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_REMINDER);
		if (fragment_reminder != null) {
			ft.remove(fragment_reminder);
		}
		
		Fragment fragment_alarm = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_ALARM);
		if (fragment_alarm != null) {
			ft.remove(fragment_alarm);
		}
		
		Fragment fragment_about_us = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_ABOUT_US);
		if (fragment_about_us != null) {
			ft.remove(fragment_about_us);
		}
		
		Fragment fragment_manual = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_USER_MANUAL);
		if (fragment_manual != null) {
			ft.remove(fragment_manual);
		}
		
		Fragment unitsFragment = fMgr.findFragmentByTag(Global.SETTINGS_PROFILE_FRAGMENT_CHANGE_UMITS);
		if (unitsFragment != null) {
			ft.remove(unitsFragment);
		}
		
		Fragment framgent_lost_mode = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_LOST_MODE);
		if (framgent_lost_mode != null) {
			ft.remove(framgent_lost_mode);
		}
		ft.commit();
	}

}
