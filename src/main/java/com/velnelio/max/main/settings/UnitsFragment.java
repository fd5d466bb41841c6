/*
 * Lets the user pick metric or imperial units, stored as an int under "units" (1 metric, 2
 * imperial) in the "color" preferences that also hold the theme. The choice lives in whatunits and
 * the row highlight until actionSave commits it and removes the fragment tagged as the activity
 * fragment. Back instead removes this fragment and shows the profile settings fragment, creating
 * it if needed. The theme value picks both the layout and the highlight drawable.
 */
package com.velnelio.max.main.settings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnelio.max.R;
import com.velnelio.max.global.Global;
import com.velnelio.max.helper.FragmentHelper;
import com.velnelio.max.helper.KeyBoardHelper;

public class UnitsFragment extends Fragment {

	private View view;

	private NewStartFinishListener mCallback;

	private SharedPreferences sp;
	private int whatunits, whatcolor;
	private RelativeLayout danwei_metric, layout_imperial;
	private ImageView green_image, red_image, purple_image;
	private TextView color_text;

	private Button button_back, button_save;
	/**
	 * Cached lazily by actionBack; it may stay null until then.
	 */
	private FragmentManager fMgr;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		sp = getActivity().getSharedPreferences("color", Context.MODE_PRIVATE);
		// Read before initUI, because selectUnits uses both this value and the colour to highlight
		// the current choice.
		whatunits = sp.getInt("units", 1);
		whatcolor = sp.getInt("what", 1);
		if (whatcolor == 2) {
			view = inflater.inflate(R.layout.fragment_settings_change_units1,
					container, false);
		} else if (whatcolor == 3) {
			view = inflater.inflate(R.layout.fragment_settings_change_units2,
					container, false);
		} else {
			view = inflater.inflate(R.layout.fragment_settings_change_units,
					container, false);
		}

		initUI(view);

		return view;
	}

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.button_back:
				KeyBoardHelper.hideKeyboard(getActivity());
				actionBack();
				break;
			case R.id.button_save:
				actionSave();
				break;
			case R.id.danwei_metric:
				selectUnits(1);
				break;
			case R.id.layout_imperial:
				selectUnits(2);
				break;
			default:
				break;
			}
			return;
		}
	};

	/**
	 * Removes this fragment first, then reuses the profile fragment found by its tag or adds a new
	 * one under that tag.
	 */
	private void actionBack() {

		if (fMgr == null) {
			fMgr = getFragmentManager();
		}
		FragmentHelper.removeFragment(fMgr, this);
		Fragment settingsProfileFragment = fMgr
				.findFragmentByTag(Global.FRAGMENT_SETTINGS_PROFILE);

		if (settingsProfileFragment == null) {
			settingsProfileFragment = new SettingsProfileFragment();
			FragmentHelper.addFragment(fMgr, settingsProfileFragment,
					Global.FRAGMENT_SETTINGS_PROFILE);
		} else {
			FragmentHelper.showFragment(fMgr, settingsProfileFragment);
		}
	}

	private void initUI(View view) {
		Typeface face = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/EurostileExtended-Roman-DTC.ttf");
		TextView units_text = view
				.findViewById(R.id.units_text);
		units_text.setTypeface(face);
		TextView text_metric = view.findViewById(R.id.text_metric);
		text_metric.setTypeface(face);
		TextView text_metric1 = view
				.findViewById(R.id.text_metric1);
		text_metric1.setTypeface(face);
		TextView text_imperial = view
				.findViewById(R.id.text_imperial);
		text_imperial.setTypeface(face);
		TextView text_imperial1 = view
				.findViewById(R.id.text_imperial1);
		text_imperial1.setTypeface(face);
		danwei_metric = view.findViewById(R.id.danwei_metric);
		danwei_metric.setOnClickListener(myOnClickListener);
		layout_imperial = view
				.findViewById(R.id.layout_imperial);
		layout_imperial.setOnClickListener(myOnClickListener);

		button_back = view.findViewById(R.id.button_back);
		button_back.setOnClickListener(myOnClickListener);
		button_save = view.findViewById(R.id.button_save);
		button_save.setOnClickListener(myOnClickListener);
		button_save.setTypeface(face);
		selectUnits(whatunits);
	}

	/**
	 * Saves the selection with commit, which writes synchronously, and then removes the activity
	 * fragment. Leaving by back keeps the old stored value, because selectUnits changes only the
	 * field.
	 */
	private void actionSave() {

		SharedPreferences.Editor edit = sp.edit();
		edit.putInt("units", whatunits);
		edit.commit();
		// fMgr may still be null here if back was never used; removeActivityFragment fetches the
		// manager itself in that case.
		removeActivityFragment(fMgr);

		Toast.makeText(getActivity(), R.string.save_success_, Toast.LENGTH_SHORT)
				.show();
		return;
	}

	public interface NewStartFinishListener {
		public void onNewStartFinish();
	}

	/**
	 * Removes the fragment tagged FRAGMENT_ACTIVITY in a single transaction; if none is found, an
	 * empty transaction is committed. This fragment itself is not removed here.
	 */
	public void removeActivityFragment(FragmentManager fMgr) {

		if (fMgr == null) {
			fMgr = getFragmentManager();
		}

		FragmentTransaction ft = fMgr.beginTransaction();

		Fragment fragment_activity = fMgr.findFragmentByTag(Global.FRAGMENT_ACTIVITY);
		if (fragment_activity != null) {
			ft.remove(fragment_activity);
		}

		ft.commit();

		return;

	}

	/**
	 * Stores the choice and highlights it: the chosen row gets the theme's drawable (1 base, 2 and
	 * 3 variants) and the other row gets button_red_hui. Any value except 2 counts as metric; for
	 * example, i 2 with whatcolor 3 gives imperial button_red2 and metric button_red_hui.
	 */
	protected void selectUnits(int i) {
		whatunits = i;
		if (i==2) {// imperial
			danwei_metric.setBackgroundResource(R.drawable.button_red_hui);
			if (whatcolor ==2) {
				layout_imperial.setBackgroundResource(R.drawable.button_red1);
			}else if (whatcolor ==3) {
				layout_imperial.setBackgroundResource(R.drawable.button_red2);
			}else {
				layout_imperial.setBackgroundResource(R.drawable.button_red);
			}
		} else {// metric
			layout_imperial.setBackgroundResource(R.drawable.button_red_hui);
			if (whatcolor ==2) {
				danwei_metric.setBackgroundResource(R.drawable.button_red1);
			}else if (whatcolor ==3) {
				danwei_metric.setBackgroundResource(R.drawable.button_red2);
			}else {
				danwei_metric.setBackgroundResource(R.drawable.button_red);
			}

		}

	}

}
