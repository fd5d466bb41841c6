/*
 * Displays a user manual of six images whose drawables are chosen by the device's language, inside
 * one of three layouts picked by the stored colour theme. onAttach requires the host activity to
 * implement NewStartFinishListener and keeps it as the callback. The back button removes this
 * fragment; during a new startup it then calls onNewStartFinish on the host, otherwise it shows
 * the about-us fragment, reusing the one found under Global.FRAGMENT_SETTINGS_ABOUT_US or creating
 * and adding it. The logo click is passed to ActivityFragment.actionClickLogo.
 */
package com.velnelio.max.main.settings;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnelio.max.R;
import com.velnelio.max.global.Global;
import com.velnelio.max.helper.FragmentHelper;
import com.velnelio.max.main.ActivityFragment;
import com.velnelio.max.main.MainActivity;

public class SettingsManualFragment extends Fragment
{
	private SharedPreferences sp;
	private View view = null;	
	private FragmentManager fMgr = null;
	/**
	 * Set in onAttach to the host activity; only used by actionBack on the new-startup path.
	 */
	private NewStartFinishListener mCallback;
	/**
	 * The six manual pages are filled in by initUI and given drawables by
	 * setImageAccordingLanguage; views 5 and 6 show pages 5_1 and 5_2.
	 */
	private ImageView image_manual_1 = null;
	private ImageView image_manual_2 = null;
	private ImageView image_manual_3 = null;
	private ImageView image_manual_4 = null;
	private ImageView image_manual_5 = null;
	private ImageView image_manual_6 = null;
	
	 // Container Activity must implement this interface
	public interface NewStartFinishListener
	{
		/**
		 * Invoked by actionBack right after this fragment removes itself, so the host can continue
		 * its first-run flow.
		 */
		public void onNewStartFinish();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
		sp = getActivity().getSharedPreferences("color",Context.MODE_PRIVATE); 					
		// A stored 2 or 3 selects a themed layout; any other value, including the default 1 when
		// the key is absent, uses the base layout.
		int whatcolor = sp.getInt("what",1);		
		if(whatcolor == 2){
			view = inflater.inflate(R.layout.fragment_settings_user_manual1,container, false);					
		}else if(whatcolor == 3){
			view = inflater.inflate(R.layout.fragment_settings_user_manual2,container, false);						
		}else{
			view = inflater.inflate(R.layout.fragment_settings_user_manual,container, false);					
		}
		// initUI must run first because it assigns the image fields that setImageAccordingLanguage
		// writes to.
		initUI(view);
		setImageAccordingLanguage();
		return view;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// A host that does not implement the interface fails here at attach time rather than
			// later when back is pressed.
			mCallback = (NewStartFinishListener) activity;
		}
		catch (ClassCastException e)
		{
			// The rethrown exception names the offending activity so the failure is easy to trace.
			throw new ClassCastException(activity.toString() + " must implement NewStartFinishListener");
		}
	}
	
	private View.OnClickListener myOnClickListener = new View.OnClickListener()
	{		
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
			case R.id.image_title_logo:
				ActivityFragment.actionClickLogo(getActivity());
				break;
			case R.id.button_back:
				actionBack();
				break;
			}
		}
	};	
	
	private void actionBack()
	{
		Fragment fragment_about_us = null;
		if(MainActivity.getIsNewStartup())
		{
			// The manager is fetched once and cached; on this path it comes from the activity, on
			// the other from getFragmentManager().
			if(fMgr == null)
			{
				fMgr = getActivity().getFragmentManager();
			}
			// Removal comes before the callback so the host acts with this fragment already gone.
			FragmentHelper.removeFragment(fMgr, this);
			
			mCallback.onNewStartFinish();			
		}		
		else
		{
			if(fMgr == null)
			{
				fMgr = getFragmentManager();
			}
			FragmentHelper.removeFragment(fMgr, this);
			
			// An about-us fragment still held by the manager is shown again rather than
			// duplicated; a new one is added only when the tag lookup finds nothing.
			fragment_about_us = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_ABOUT_US);
			if(fragment_about_us == null)
			{
				fragment_about_us = new SettingsAboutUsFragment();
				FragmentHelper.addFragment(fMgr, fragment_about_us, Global.FRAGMENT_SETTINGS_ABOUT_US);
			}
			else
			{
				FragmentHelper.showFragment(fMgr, fragment_about_us);			
			}
		}
	}	
	
	private void setImageAccordingLanguage(){
		// Only the language code is compared, so "fr" from any French locale, e.g. fr_CA, picks
		// the French images.
		String locale = getResources().getConfiguration().locale.getLanguage();
		if(locale.equals("fr") ){
			image_manual_1.setImageResource(R.drawable.image_user_manual_1_fr);
			image_manual_2.setImageResource(R.drawable.image_user_manual_2_fr);
			image_manual_3.setImageResource(R.drawable.image_user_manual_3_fr);
			image_manual_4.setImageResource(R.drawable.image_user_manual_4_fr);
			image_manual_5.setImageResource(R.drawable.image_user_manual_5_1_fr);
			image_manual_6.setImageResource(R.drawable.image_user_manual_5_2_fr);
		}
		else if(locale.equals("da") ){
			image_manual_1.setImageResource(R.drawable.image_user_manual_1_da);
			image_manual_2.setImageResource(R.drawable.image_user_manual_2_da);
			image_manual_3.setImageResource(R.drawable.image_user_manual_3_da);
			image_manual_4.setImageResource(R.drawable.image_user_manual_4_da);
			image_manual_5.setImageResource(R.drawable.image_user_manual_5_1_da);
			image_manual_6.setImageResource(R.drawable.image_user_manual_5_2_da);
		}else if(locale.equals("nl") ){
			image_manual_1.setImageResource(R.drawable.image_user_manual_1_nl);
			image_manual_2.setImageResource(R.drawable.image_user_manual_2_nl);
			image_manual_3.setImageResource(R.drawable.image_user_manual_3_nl);
			image_manual_4.setImageResource(R.drawable.image_user_manual_4_nl);
			image_manual_5.setImageResource(R.drawable.image_user_manual_5_1_nl);
			image_manual_6.setImageResource(R.drawable.image_user_manual_5_2_nl);
		}else if(locale.equals("de") ){
			image_manual_1.setImageResource(R.drawable.image_user_manual_1_de);
			image_manual_2.setImageResource(R.drawable.image_user_manual_2_de);
			image_manual_3.setImageResource(R.drawable.image_user_manual_3_de);
			image_manual_4.setImageResource(R.drawable.image_user_manual_4_de);
			image_manual_5.setImageResource(R.drawable.image_user_manual_5_1_de);
			image_manual_6.setImageResource(R.drawable.image_user_manual_5_2_de);
		}else if(locale.equals("el") ){
			image_manual_1.setImageResource(R.drawable.image_user_manual_1_el);
			image_manual_2.setImageResource(R.drawable.image_user_manual_2_el);
			image_manual_3.setImageResource(R.drawable.image_user_manual_3_el);
			image_manual_4.setImageResource(R.drawable.image_user_manual_4_el);
			image_manual_5.setImageResource(R.drawable.image_user_manual_5_1_el);
			image_manual_6.setImageResource(R.drawable.image_user_manual_5_2_el);
		}else if(locale.equals("it") ){
			image_manual_1.setImageResource(R.drawable.image_user_manual_1_it);
			image_manual_2.setImageResource(R.drawable.image_user_manual_2_it);
			image_manual_3.setImageResource(R.drawable.image_user_manual_3_it);
			image_manual_4.setImageResource(R.drawable.image_user_manual_4_it);
			image_manual_5.setImageResource(R.drawable.image_user_manual_5_1_it);
			image_manual_6.setImageResource(R.drawable.image_user_manual_5_2_it);
		}else if(locale.equals("ru") ){
			image_manual_1.setImageResource(R.drawable.image_user_manual_1_ru);
			image_manual_2.setImageResource(R.drawable.image_user_manual_2_ru);
			image_manual_3.setImageResource(R.drawable.image_user_manual_3_ru);
			image_manual_4.setImageResource(R.drawable.image_user_manual_4_ru);
			image_manual_5.setImageResource(R.drawable.image_user_manual_5_1_ru);
			image_manual_6.setImageResource(R.drawable.image_user_manual_5_2_ru);
		}else if(locale.equals("es") ){
			image_manual_1.setImageResource(R.drawable.image_user_manual_1_es);
			image_manual_2.setImageResource(R.drawable.image_user_manual_2_es);
			image_manual_3.setImageResource(R.drawable.image_user_manual_3_es);
			image_manual_4.setImageResource(R.drawable.image_user_manual_4_es);
			image_manual_5.setImageResource(R.drawable.image_user_manual_5_1_es);
			image_manual_6.setImageResource(R.drawable.image_user_manual_5_2_es);
		}else if(locale.equals("sv") ){
			image_manual_1.setImageResource(R.drawable.image_user_manual_1_sv);
			image_manual_2.setImageResource(R.drawable.image_user_manual_2_sv);
			image_manual_3.setImageResource(R.drawable.image_user_manual_3_sv);
			image_manual_4.setImageResource(R.drawable.image_user_manual_4_sv);
			image_manual_5.setImageResource(R.drawable.image_user_manual_5_1_sv);
			image_manual_6.setImageResource(R.drawable.image_user_manual_5_2_sv);
		}else {
			// Any language not matched above, e.g. "en" or "ja", uses the unsuffixed drawables.
			image_manual_1.setImageResource(R.drawable.image_user_manual_1);
			image_manual_2.setImageResource(R.drawable.image_user_manual_2);
			image_manual_3.setImageResource(R.drawable.image_user_manual_3);
			image_manual_4.setImageResource(R.drawable.image_user_manual_4);
			image_manual_5.setImageResource(R.drawable.image_user_manual_5_1);
			image_manual_6.setImageResource(R.drawable.image_user_manual_5_2);
		}
	}

	private void initUI(View view)
	{
		// The font is only applied to the manual's title text; the images need none.
		Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/EurostileExtended-Roman-DTC.ttf");
		
		ImageView image_logo = view.findViewById(R.id.image_title_logo);
		image_logo.setOnClickListener(myOnClickListener);
		
		Button button_back = view.findViewById(R.id.button_back);
		button_back.setOnClickListener(myOnClickListener);
		
		TextView text_user_manual = view.findViewById(R.id.text_user_manual);
		text_user_manual.setTypeface(face);
		
		// These lookups must succeed for every layout variant, since the language step sets images
		// on all six without null checks.
		image_manual_1 = view.findViewById(R.id.image_manual_1);
		image_manual_2 = view.findViewById(R.id.image_manual_2);
		image_manual_3 = view.findViewById(R.id.image_manual_3);
		image_manual_4 = view.findViewById(R.id.image_manual_4);
		image_manual_5 = view.findViewById(R.id.image_manual_5);
		image_manual_6 = view.findViewById(R.id.image_manual_6);
	}    
}
