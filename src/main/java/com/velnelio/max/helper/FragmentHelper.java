/*
 * Manages the fragments in the R.id.layout_content container through a FragmentManager passed in
 * by the caller. Fragments are added under string tags, and showFragment first hides every
 * fragment found under one of the Global tags listed in hideAllFragment and then shows the
 * requested one. Each method commits its own transaction, so showFragment commits twice, hides
 * first and show second. A fragment added under a tag missing from that list stays visible when
 * another is shown.
 */
package com.velnelio.max.helper;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.velnelio.max.R;
import com.velnelio.max.global.Global;

public class FragmentHelper {
	
	/**
	 * Add fragment
	 * @param fMgr
	 * @param fragment
	 * @param fragmentTag
	 */
	public static void addFragment(FragmentManager fMgr, Fragment fragment, String fragmentTag) {
		// A null manager makes the call do nothing.
		if (fMgr != null) {
			FragmentTransaction ft = fMgr.beginTransaction();
			// With a null fragment the opened transaction is never committed, so nothing changes.
			if (fragment != null) {
				
				// Pass one of the Global tags listed in hideAllFragment, or showFragment will not
				// hide this fragment later.
				ft.add(R.id.layout_content, fragment, fragmentTag);
				ft.commit();
			}
		}
	}
	
	/**
	 * Show fragment and hide other fragment
	 * @param fMgr
	 * @param fragment
	 */
	public static void showFragment(FragmentManager fMgr, Fragment fragment) {
		// hide other fragment
		hideAllFragment(fMgr);
		// fMgr must not be null here; hideAllFragment has already dereferenced it.
		FragmentTransaction ft = fMgr.beginTransaction();
		if (fragment != null) {
			
			// Show fragment
			ft.show(fragment);
			ft.commit();
		}
	}
	
	
	/**
	 * Remove Fragment from FragmentManager
	 * @param fMgr
	 * @param fragment
	 */
	public static void removeFragment(FragmentManager fMgr, Fragment fragment) {
		// A null fragment does nothing, but fMgr must still be non-null.
		if (fragment != null) {
			FragmentTransaction ft = fMgr.beginTransaction();
			// Remove Fragment
			ft.remove(fragment);
			ft.commit();
		}
	}
	
	/**
	 * Hide all Fragment
	 * @param fMgr
	 */
	public static void hideAllFragment(FragmentManager fMgr) {
		FragmentTransaction ft = fMgr.beginTransaction();
		
		// findFragmentByTag returns null for a tag never added, so each lookup is checked before
		// hiding.
		Fragment fragment_progress = fMgr.findFragmentByTag(Global.FRAGMENT_PROGRESS);
		if (fragment_progress != null) {
			ft.hide(fragment_progress);
		}
		Fragment fragment_activity = fMgr.findFragmentByTag(Global.FRAGMENT_ACTIVITY);
		if (fragment_activity != null) {
			ft.hide(fragment_activity);
		}
		Fragment fragment_settings = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS);
		if (fragment_settings != null) {
			ft.hide(fragment_settings);
		}
		Fragment fragment_profile = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_PROFILE);
		if (fragment_profile != null) {
			ft.hide(fragment_profile);
		}
		Fragment fragment_goal = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_GOAL);
		if (fragment_goal != null) {
			ft.hide(fragment_goal);
		}
		Fragment fragment_reminder = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_REMINDER);
		if (fragment_reminder != null) {
			ft.hide(fragment_reminder);
		}
		Fragment fragment_alarm = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_ALARM);
		if (fragment_alarm != null) {
			ft.hide(fragment_alarm);
		}
		Fragment fragment_about_us = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_ABOUT_US);
		if (fragment_about_us != null) {
			ft.hide(fragment_about_us);
		}
		Fragment fragment_manual = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_USER_MANUAL);
		if (fragment_manual != null) {
			ft.hide(fragment_manual);
		}

		Fragment change_color = fMgr.findFragmentByTag(Global.SETTINGS_PROFILE_FRAGMENT_CHANGE_COLOR);
		if (change_color != null) {
			ft.hide(change_color);
		}
		Fragment fragment_bluetooth = fMgr.findFragmentByTag(Global.SETTINGS_BLUETOOTHFRAGMENT);
		if (fragment_bluetooth != null) {
			ft.hide(fragment_bluetooth);
		}
		Fragment unitsFragment = fMgr.findFragmentByTag(Global.SETTINGS_PROFILE_FRAGMENT_CHANGE_UMITS);
		if (unitsFragment != null) {
			ft.hide(unitsFragment);
		}

		Fragment framgent_lost_mode = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_LOST_MODE);
		if (framgent_lost_mode != null) {
			ft.hide(framgent_lost_mode);
		}
		
		// One commit applies all the hides together; Android runs a committed transaction later on
		// the main thread, not at once.
		ft.commit();
	}
}
