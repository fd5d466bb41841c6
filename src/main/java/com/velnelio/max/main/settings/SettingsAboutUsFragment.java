/*
 * Shows the about screen in one of three layouts chosen by the same stored color preference, and
 * fills it with the app's version name and with text assembled from string resources. The logo,
 * manual and back buttons share one listener. Back hands control to SettingsFragment.actionBack,
 * which removes this screen and restores the settings menu. The manual button instead adds the
 * manual screen and removes this one by its tag.
 */
package com.velnelio.max.main.settings;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnelio.max.R;
import com.velnelio.max.global.Global;
import com.velnelio.max.helper.FragmentHelper;
import com.velnelio.max.main.ActivityFragment;
import com.velnelio.max.main.SettingsFragment;

public class SettingsAboutUsFragment extends Fragment {


	private View view ;
	private SharedPreferences sp;
	/**
	 * Set lazily on first use in actionClickUserManual.
	 */
	private FragmentManager fMgr;

	private OnClickListener myOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_title_logo:
				ActivityFragment.actionClickLogo(getActivity());
				break;
				
			case R.id.button_manual:
				actionClickUserManual();
				break;
				
			case R.id.button_back:
				// Passes this instance so that actionBack removes exactly this screen before
				// showing the menu.
				SettingsFragment.actionBack(getActivity(), SettingsAboutUsFragment.this);
				break;
				
			default: 
				break;
			}
		}
		
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		sp=getActivity().getSharedPreferences("color", Activity.MODE_PRIVATE);
		// 2 and 3 pick the numbered layout variants; the default 1 or any other value picks the
		// base layout.
		int whatcolor=sp.getInt("what", 1);
		if (whatcolor==2) {
			view = inflater.inflate(R.layout.fragment_settings_about_us1, container, false);
		}else if (whatcolor==3) {
			view = inflater.inflate(R.layout.fragment_settings_about_us2, container, false);
		}else {
			view = inflater.inflate(R.layout.fragment_settings_about_us, container, false);
		}
		
		initUI(view);
		
		return view;
	}

	private void actionClickUserManual() {
		if (fMgr == null) {
			fMgr = getFragmentManager();
		}
			
		// The manual screen is added before this one is removed. The about fragment is found by
		// its tag, so a copy added under another tag would stay.
		Fragment fragment_manual = new SettingsManualFragment();
		FragmentHelper.addFragment(fMgr, fragment_manual, Global.FRAGMENT_SETTINGS_USER_MANUAL);
		
		Fragment fragment_about_us = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_ABOUT_US);
		FragmentHelper.removeFragment(fMgr, fragment_about_us);
	}

	private void initUI(View view) {
		Typeface face = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/EurostileExtended-Roman-DTC.ttf");

		TextView text_title = view.findViewById(R.id.text_title);
		text_title.setTypeface(face);

		// version
		TextView text_version = view.findViewById(R.id.text_version);
		text_version.setTypeface(face);

		TextView text_version_code = view
				.findViewById(R.id.text_version_code);
		text_version_code.setTypeface(face);
		String versionName = getVersionName();
		// A version name of 1.2 shows as "v 1.2"; when the package lookup fails, the label reads
		// "v " alone.
		text_version_code.setText("v " + versionName);
		
		// Button
		Button button_back = view.findViewById(R.id.button_back);
		button_back.setOnClickListener(myOnClickListener);
		
		Button button_manual = view.findViewById(R.id.button_manual);
		button_manual.setOnClickListener(myOnClickListener);
		button_manual.setTypeface(face);
		
		// ImageView
		ImageView image_logo = view.findViewById(R.id.image_title_logo);
		image_logo.setOnClickListener(myOnClickListener);
		
		// Content Top
		TextView text_abous_us_content_top = view.findViewById(R.id.text_about_us_top);
		text_abous_us_content_top.setTypeface(face);
		// append keeps any text the layout already gives this view and adds the built content
		// after it.
		text_abous_us_content_top.append(getAboutUsContentTop());
		
		// Content Bottom
		TextView text_about_us_content_bottom = view.findViewById(R.id.text_about_us_bottom);
		text_about_us_content_bottom.setTypeface(face);
		text_about_us_content_bottom.append(getAboutUsContentBottom());

	}
	

	/**
	 * Reads versionName from the running package; on NameNotFoundException the trace is printed
	 * and the empty string is returned.
	 */
	private String getVersionName() {
		String versionName = "";
		PackageManager pm = (getActivity()).getPackageManager();

		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(getActivity().getPackageName(), 0);

			versionName = pi.versionName;

		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}
		
		return versionName;
	}
	
	// content
	private String getAboutUsContentTop() {
		// Three paragraphs joined by blank lines, with no trailing newline.
		StringBuffer sb = new StringBuffer();
		sb.append(getString(R.string.about_us_1) + "\n\n").append(getString(R.string.about_us_2) + "\n\n")
		  .append(getString(R.string.about_us_3));
		
		return sb.toString();
	}
	
	private String getAboutUsContentBottom() {
		StringBuffer sb = new StringBuffer();
		// Each label is followed by a space and its value; the address line ends with a blank
		// line, and the call and website entries follow on one line.
		sb.append(getString(R.string.about_us_4) + " ").append(getString(R.string.company_address) + "\n\n")
		  .append(getString(R.string.about_us_5) + " ").append(getString(R.string.company_call) + " ")
		  .append(getString(R.string.about_us_6) + " ").append(getString(R.string.company_website));
		
		return sb.toString();
	}
}
