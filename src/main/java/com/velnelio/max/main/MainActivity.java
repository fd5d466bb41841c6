/*
 * Hosts the app's three bottom tabs (progress, activity, settings) and runs a data sync with the
 * device over the 3.5 mm headphone jack. Checking any tab radio button fires one shared listener,
 * which swaps fragments by tag through FragmentHelper. Fragment callbacks for profile, goal, new
 * start, progress drill-down, colour, language and test feed back into these same tabs. A jack
 * sync starts when a plug-in broadcast arrives: a history request is played as modulated audio at
 * full volume, a RecordTask listens for the reply, the decoded data is saved, and a screen-data
 * request follows. Receivers live between onStart and onStop, and the audio objects exist only
 * after runtime permissions are granted.
 */
package com.velnelio.max.main;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnelio.max.R;
import com.velnelio.max.audio.AudioTrackManager;
import com.velnelio.max.audio.RecordTask;
import com.velnelio.max.been.DataRead;
import com.velnelio.max.been.ScreenData;
import com.velnelio.max.database.DatabaseProvider;
import com.velnelio.max.global.Global;
import com.velnelio.max.helper.DialogHelper;
import com.velnelio.max.helper.FragmentHelper;
import com.velnelio.max.helper.KeyBoardHelper;
import com.velnelio.max.helper.ParserHelper;
import com.velnelio.max.helper.SyncHelper;
import com.velnelio.max.main.settings.SettingsGoalFragment;
import com.velnelio.max.main.settings.SettingsManualFragment;
import com.velnelio.max.main.settings.SettingsProfileFragment;
import com.velnelio.max.main.settings.testfragment;
import com.velnelio.max.splash.BluetoothActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements the callback interfaces of the settings, progress and test fragments, so each
 * fragment's events are routed through this activity to the other tabs.
 */
public class MainActivity extends Activity implements SettingsProfileFragment.ProfileUpdateListener, SettingsGoalFragment.GoalUpdateListener, SettingsManualFragment.NewStartFinishListener, ProgressFragment.ProgressCheckListener, testfragment.TestUpdateListener {
    /**
     * Set to the newest instance in onCreate and never cleared here, so it can still point at a
     * finished activity.
     */
    public static Activity instance;
    /**
     * Preference file "color". Its int key "what" (default 1) selects the colour theme: 2 and 3
     * pick alternate layouts and drawables, and any other value picks the default set.
     */
    private SharedPreferences sp;
    private int whatcolor;
    private String TAG = "MainActivity";

    /**
     * Fetched while the activity is being constructed. The fragment methods below fetch it again
     * whenever it is null.
     */
    private FragmentManager fMgr = getFragmentManager();

    private RadioButton radio_progress;
    private RadioButton radio_activity;
    private RadioButton radio_settings;
    private ImageView image_progress;
    private ImageView image_activity;
    private ImageView image_settings;
    private RelativeLayout layout_bottom;

    private TextView text_settings;

    private View view;

    /**
     * Zero for a normal tab switch. onProgressCheckBurn, onProgressCheckSteps and
     * onProgressCheckSleep set it to 1, 2 or 3 before checking the activity tab, so the check
     * listener knows the fragment is already shown and only resets this to 0.
     */
    private int tab_activity = 0;
    /**
     * Static, so getIsNewStartup can read it without an instance. It stays true until a tab other
     * than settings is chosen, the settings title is clicked, or onNewStartFinish runs.
     */
    private static boolean isNewStartup;
    private boolean isChangeLanguage = false;

    /**
     * Both stay -1 until onCreate. The jack receiver uses them as keys when it saves or deletes
     * synced data.
     */
    private int profileID = -1;
    private int deviceID = -1;

    private AudioTrackManager mAudioTrack;
    private AudioManager audioManager;
    /**
     * The music volume captured in initAudio. sync35mm raises the stream to maxVolume, and this is
     * the value written back afterwards.
     */
    private int currentVolume;
    private int maxVolume;
    /**
     * The kind of reply being awaited: 2 after a history request, 1 after a screen request. The
     * starting value 3 matches neither branch, so a decoder or timeout broadcast that arrives
     * before any request does nothing.
     */
    private int TYPE_JACK = 3;
    /**
     * While true, the jack receiver ignores every action. The test fragment toggles it through
     * cancelMainAudioListener and restoreMainAudioListener.
     */
    private boolean isStopListenAudioJack = false;
    /**
     * True from the first sync35mm until setBackToOriginalVolume. onStop reads it to decide
     * whether to restore the volume.
     */
    private boolean isJackSyncing = false;

    private ProgressDialog dialog_sync;

    /**
     * Filled only by checkPermissions with the permissions that are still missing. It is never
     * cleared.
     */
    List<String> requestPermissionList = new ArrayList<>();

    /**
     * Consecutive timeouts in the current sync. A successful decode or an unplug resets it to 0.
     */
    private int timeoutCount = 0;

    /**
     * Lets other classes read the static new-start flag.
     */
    public static boolean getIsNewStartup() {
        return isNewStartup;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Picks one of three layouts from the saved colour. onColorChange applies the same
        // 2/3/other mapping to the tab images once the view exists.
        sp = getSharedPreferences("color", Context.MODE_PRIVATE);
        whatcolor = sp.getInt("what",1);
        if(whatcolor == 2){
            setContentView(R.layout.activity_main1);
        }
        else if(whatcolor == 3){
            setContentView(R.layout.activity_main2);
        }
        else {
            setContentView(R.layout.activity_main);
        }

        // Both extras come from the launching intent. They decide which tab initUI checks first.
        isNewStartup = getIntent().getBooleanExtra("KEY_IS_NEW_START_UP", false);
        Log.i(TAG, "is new start up:" + isNewStartup);
        // The IDs are cached now so that broadcasts arriving later can save data without looking
        // them up again.
        profileID = BluetoothActivity.initProfileID(this);
        deviceID = SyncHelper.getDeviceID(this);
        isChangeLanguage = getIntent().getBooleanExtra("KEY_IS_CHANGE_LANGUAGE", false);

        // The UI is built before the permission check. Checking the first tab already shows a
        // fragment, and that does not depend on audio.
        initUI();

        // When any permission is missing, initAudio is deferred to onRequestPermissionsResult, so
        // audioManager stays null until then.
        boolean isLackPermission = checkPermissions();
        if (isLackPermission) {
            requestPermissions(requestPermissionList);
        } else {
            initAudio();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // HEADSET_PLUG is sticky, so registering here delivers the current plug state at once. The
        // receiver's isInitialStickyBroadcast check filters that replay.
        init35mmBroadcastReceiver();
        initClickTitleBroadcastReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Restores the user's volume without clearing isJackSyncing. Because the flag stays true,
        // the replayed plug broadcast on the next onStart can restart the sync.
        if (isJackSyncing) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
        }
        // Each receiver must be registered in onStart before it is unregistered here, because
        // unregistering an unknown receiver throws.
        unregisterReceiver(my35mmBroadcastReceiver);
        unregisterReceiver(myClickTitleBroadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any sync dialog that is still open so it does not outlive the activity's window.
        DialogHelper.cancelDialog(dialog_sync);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 11 marks the Bluetooth enable prompt. On success a broadcast is sent so
        // listeners can continue; otherwise the user is only told to enable Bluetooth.
        if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                Log.i(TAG, "enable bluetooth");
                Intent intent = new Intent();
                intent.setAction("com.gzgamut.max.ACTION_BLUETOOTH_ENABLE_CONFORM");
                sendBroadcast(intent);
                Log.i(TAG, "send com.gzgamut.max.ACTION_MAX_BLUETOOTH_ENABLE");
            } else {
                Log.i(TAG, "disable bluetooth");
                Toast.makeText(MainActivity.this, getString(R.string.Please_enable_bluetooth), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private boolean checkPermissions() {
        boolean ret = false;
        // Below Android M, permissions are granted at install, so the method returns false and
        // audio starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : Global.ARRAY_PERMISSION) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissionList.add(permission);
                }
            }
            // True means at least one permission is still missing, and requestPermissionList holds
            // exactly those.
            if (requestPermissionList.size() > 0) {
                ret = true;
            }
        }
        return ret;
    }

    private void requestPermissions(List<String> permissionList) {
        if (!permissionList.isEmpty()) {
            // An empty list sends no request, so neither initAudio nor finish would run from the
            // result callback.
            String[] permissions = permissionList.toArray(new String[permissionList.size()]);
            // Code 177 must match the check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, permissions, 177);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean hasPermissionDismiss = false;
        if (requestCode == 177) {
            // Scans every result. A single denial is enough to set the flag.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    hasPermissionDismiss = true;
                }
            }
            // Any denied permission closes the activity. If grantResults is empty, for example
            // when the dialog was interrupted, no denial is found and audio starts anyway.
            if (hasPermissionDismiss) {
                finish();
            } else {
                initAudio();
            }
        }
    }

    /**
     * Drives the jack sync state machine. Plug-in sends a history request; a valid history reply
     * leads to a screen request; a screen reply ends the sync. Timeouts retry the current request,
     * and unplugging resets the state.
     */
    private BroadcastReceiver my35mmBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The test fragment can mute this receiver entirely, including plug events.
            if (!isStopListenAudioJack) {
                String action = intent.getAction();
                if (action.equals("ACTION_DECODER_OK")) {
                    Log.i(TAG, "ACTION_DECODER_OK");
                    byte[] dat_bit = intent.getByteArrayExtra("result");
                    // History reply. Only a 20-byte payload is parsed, and byte 18 chooses the
                    // action: 0 deletes history dated after tomorrow and then saves the parsed
                    // reading, while 1 deletes all of today's history for this profile and device.
                    if (TYPE_JACK == 2) {
                        if (dat_bit != null && dat_bit.length == 20) {
                            Log.i(TAG, "掉电标志" + dat_bit[18]);
                            if (dat_bit[18] == 0) {
                                DataRead read = ParserHelper.parser35mmValue(dat_bit);
                                DatabaseProvider.deleteHistoryAfterTommorrow(MainActivity.this);
                                SyncHelper.saveHistoryDate(MainActivity.this, read, profileID);
                            } else if (dat_bit[18] == 1) {
                                SyncHelper.deleteAllHistoryToday(MainActivity.this, profileID, deviceID, Calendar.getInstance());
                            }
                            // timeoutCount is reset only for a 20-byte payload. A payload of any
                            // other length skips saving but still moves on to the screen request
                            // below.
                            timeoutCount = 0;// parser history data success, reset timeoutcount
                        }
                        // The next step always follows, so the sync goes history first, then
                        // screen.
                        audioRequestScreenData();
                    } else if (TYPE_JACK == 1) {
                        // Screen reply. This branch ends the sync: it saves the data, closes the
                        // dialog, restores the volume and announces that the history changed.
                        ScreenData screen;
                        screen = ParserHelper.parserScreenValue(dat_bit);
                        SyncHelper.saveScreenData(MainActivity.this, screen, profileID, deviceID);
                        timeoutCount = 0;// parser screen data success, reset timeoutCount
                        DialogHelper.cancelDialog(dialog_sync);
                        Toast.makeText(MainActivity.this, getString(R.string.sync_finish), Toast.LENGTH_SHORT).show();
                        setBackToOriginalVolume();
                        SyncHelper.sendHistoryDataChangeBroadcast(MainActivity.this);
                    }
                } else if (action.equals("ACTION_TIME_OUT")) {
                    Log.i(TAG, "time out");

                    // Worked example: the first timeout gives 1 and retries, the second gives 2
                    // and retries, and the third gives 3 and stops. That is one request plus two
                    // retries, after which the volume is restored and the dialog closed.
                    timeoutCount++;
                    if (timeoutCount < 3) {
                        if (TYPE_JACK == 2) {
                            audioRequestHistoryData();
                        } else if (TYPE_JACK == 1) {
                            audioRequestScreenData();
                        }
                    } else {
                        Log.i(TAG, "time out count above 2, stop sycn");
                        setBackToOriginalVolume();
                        DialogHelper.cancelDialog(dialog_sync);
                        Toast.makeText(context, MainActivity.this.getString(R.string.mm35_sync_fail_please_light_up_your_device_and_try_again), Toast.LENGTH_SHORT).show();
                    }
                } else if (action.equals("android.intent.action.HEADSET_PLUG")) {
                    Log.i(TAG, "headset plug state change");
                    if (intent.hasExtra("state")) {
                        // State 0 means unplugged. TYPE_JACK is set to 1 so a later timeout would
                        // retry the screen request rather than the history request.
                        if (intent.getIntExtra("state", 0) == 0) {
                            Log.i(TAG, "Audio jack disconnected");
                            timeoutCount = 0;// reset timeoutCount
                            TYPE_JACK = 1;
                        } else if (intent.getIntExtra("state", 0) == 1 && audioManager != null
                                && (!isInitialStickyBroadcast() || isJackSyncing)) {
                            // The plug state replayed on onStart only resumes a sync that onStop cut off.
                            showSyncDialog();
                            Log.i(TAG, "Audio jack connected");
                            Log.i(TAG, "send sync request");
                            audioRequestHistoryData();
                        }
                    }
                }
            }
        }
    };

    /**
     * Records that a screen reply is expected before sending. The receiver uses TYPE_JACK to parse
     * the reply and to choose what a timeout retries.
     */
    private void audioRequestScreenData() {
        TYPE_JACK = 1;
        byte[] value = ParserHelper.requestScreenData();
        sync35mm(value);
    }

    /**
     * Starts a sync with the history request (TYPE_JACK 2). Argument 0 is passed to
     * ParserHelper.requestAllData as is.
     */
    private void audioRequestHistoryData() {
        TYPE_JACK = 2;
        byte[] value = ParserHelper.requestAllData(this, 0);
        sync35mm(value);
    }

    /**
     * Marks a sync as running and plays the request at full music volume. After 500 ms it starts a
     * RecordTask, and the receiver then handles the ACTION_DECODER_OK or ACTION_TIME_OUT outcome.
     * It must run after initAudio, because it uses audioManager and mAudioTrack.
     */
    private void sync35mm(byte[] value) {
        isJackSyncing = true;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
        mAudioTrack.SendDataInModulation(value);
        // The Handler is bound to the calling thread's looper. Calls come from the receiver on the
        // main thread, so the task starts from the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new RecordTask(MainActivity.this).execute();
            }
        }, 500);
    }

    /**
     * Ends a sync: clears the flag so onStop leaves the volume alone, and writes back the volume
     * saved in initAudio.
     */
    private void setBackToOriginalVolume() {
        isJackSyncing = false;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
    }

    /**
     * The dialog is created once and reused on later syncs. It is not cancelable, so the user
     * cannot dismiss it mid-sync; it closes only on finish, on failure after three timeouts, or in
     * onDestroy.
     */
    private void showSyncDialog() {
        if (dialog_sync == null) {
            dialog_sync = DialogHelper.showProgressDialog(this,getString(R.string.synchronizing));
            dialog_sync.setCancelable(false);
            dialog_sync.show();
        } else {
            dialog_sync.show();
        }
    }

    /**
     * Gives the chosen tab its checked icon and marker, and unchecks the other two. Each uncheck
     * fires the shared listener with false, which calls setRadioUnCheckState for that tab.
     */
    private void setRadioCheckState(RadioButton radio) {
        if (radio.getId() == R.id.radio_progress) {
            Drawable drawable = getResources().getDrawable(R.drawable.button_progress_check);
            radio.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable, null, null);
            image_progress.setVisibility(View.VISIBLE);
            radio_activity.setChecked(false);
            radio_settings.setChecked(false);
        } else if (radio.getId() == R.id.radio_activity) {
            Drawable drawable = getResources().getDrawable(R.drawable.button_activity_check);
            radio.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable, null, null);
            image_activity.setVisibility(View.VISIBLE);
            radio_progress.setChecked(false);
            radio_settings.setChecked(false);
        } else if (radio.getId() == R.id.radio_settings) {
            Drawable drawable = getResources().getDrawable(R.drawable.button_settings_check);
            radio.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable, null, null);
            image_settings.setVisibility(View.VISIBLE);
            radio_progress.setChecked(false);
            radio_activity.setChecked(false);
        }
    }

    /**
     * Reverses setRadioCheckState for one tab: unchecked icon and hidden marker. An ID that
     * matches no tab is ignored.
     */
    private void setRadioUnCheckState(RadioButton radio) {
        if (radio.getId() == R.id.radio_progress) {
            Drawable drawable = getResources().getDrawable(R.drawable.button_progress_uncheck);
            radio.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable, null, null);
            image_progress.setVisibility(View.INVISIBLE);
        } else if (radio.getId() == R.id.radio_activity) {
            Drawable drawable = getResources().getDrawable(R.drawable.button_activity_uncheck);
            radio.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable, null, null);
            image_activity.setVisibility(View.INVISIBLE);
        } else if (radio.getId() == R.id.radio_settings) {
            Drawable drawable = getResources().getDrawable(R.drawable.button_settings_uncheck);
            radio.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable, null, null);
            image_settings.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reuses the tagged progress fragment when it exists; otherwise it creates one. Either way
     * every fragment is hidden first so only this tab shows.
     */
    private void showFragmentProgress() {
        if (fMgr == null) {
            fMgr = getFragmentManager();
        }
        Fragment fragment_progress = fMgr.findFragmentByTag(Global.FRAGMENT_PROGRESS);
        if (fragment_progress == null) {
            FragmentHelper.hideAllFragment(fMgr);
            fragment_progress = new ProgressFragment();
            FragmentHelper.addFragment(fMgr, fragment_progress, Global.FRAGMENT_PROGRESS);
        } else {
            FragmentHelper.hideAllFragment(fMgr);
            FragmentHelper.showFragment(fMgr, fragment_progress);
        }
    }

    /**
     * Same reuse-or-create pattern as showFragmentProgress, under the activity tag. It runs only
     * for a plain tab switch, because the drill-down callbacks show the fragment themselves.
     */
    private void showFragmentActivity() {
        if (fMgr == null) {
            fMgr = getFragmentManager();
        }
        Fragment fragment_activity = fMgr.findFragmentByTag(Global.FRAGMENT_ACTIVITY);
        if (fragment_activity == null) {
            FragmentHelper.hideAllFragment(fMgr);
            fragment_activity = new ActivityFragment();
            FragmentHelper.addFragment(fMgr, fragment_activity, Global.FRAGMENT_ACTIVITY);
        } else {
            FragmentHelper.hideAllFragment(fMgr);
            FragmentHelper.showFragment(fMgr, fragment_activity);
        }
    }

    /**
     * Reopens whichever settings sub-pages are still attached, so returning to the tab keeps the
     * user's place. The root settings fragment is shown or created only when no sub-page exists.
     */
    private void showFragmentSettings() {
        if (fMgr == null) {
            fMgr = getFragmentManager();
        }
        Fragment fragment_profile = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_PROFILE);
        if (fragment_profile != null) {
            FragmentHelper.showFragment(fMgr, fragment_profile);
        }
        Fragment fragment_goal = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_GOAL);
        if (fragment_goal != null) {
            FragmentHelper.showFragment(fMgr, fragment_goal);
        }
        Fragment fragment_reminder = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_REMINDER);
        if (fragment_reminder != null) {
            FragmentHelper.showFragment(fMgr, fragment_reminder);
        }
        Fragment fragment_alarm = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_ALARM);
        if (fragment_alarm != null) {
            FragmentHelper.showFragment(fMgr, fragment_alarm);
        }
        Fragment fragment_about_us = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_ABOUT_US);
        if (fragment_about_us != null) {
            FragmentHelper.showFragment(fMgr, fragment_about_us);
        }
        Fragment fragment_manual = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_USER_MANUAL);
        if (fragment_manual != null) {
            FragmentHelper.showFragment(fMgr, fragment_manual);
        }
        Fragment change_color = fMgr.findFragmentByTag(Global.SETTINGS_PROFILE_FRAGMENT_CHANGE_COLOR);
        if (change_color != null) {
            FragmentHelper.showFragment(fMgr, change_color);
        }
        Fragment fragment_bluetooth = fMgr.findFragmentByTag(Global.SETTINGS_BLUETOOTHFRAGMENT);
        if (fragment_bluetooth != null) {
            FragmentHelper.showFragment(fMgr, fragment_bluetooth);
        }
        Fragment unitsFragment = fMgr.findFragmentByTag(Global.SETTINGS_PROFILE_FRAGMENT_CHANGE_UMITS);
        if (unitsFragment != null) {
            FragmentHelper.showFragment(fMgr, unitsFragment);
        }
        Fragment fragment_lost_mode = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_LOST_MODE);
        if (fragment_lost_mode != null) {
            FragmentHelper.showFragment(fMgr, fragment_lost_mode);
        }
        Fragment fragment_user_manual = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_USER_MANUAL);
        if (fragment_user_manual != null) {
            FragmentHelper.showFragment(fMgr, fragment_user_manual);
        }
        // All tracked sub-pages are absent, so this falls back to the root settings page.
        if (fragment_profile == null && fragment_goal == null && fragment_reminder == null && fragment_alarm == null && fragment_about_us == null && fragment_manual == null && fragment_lost_mode == null &&
                change_color == null && unitsFragment == null && fragment_user_manual == null &&
                fragment_bluetooth == null) {
            Fragment fragment_settings = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS);
            if (fragment_settings == null) {
                FragmentHelper.hideAllFragment(fMgr);
                fragment_settings = new SettingsFragment();
                FragmentHelper.addFragment(fMgr, fragment_settings, Global.FRAGMENT_SETTINGS);
            } else {
                FragmentHelper.showFragment(fMgr, fragment_settings);
            }
        }
    }

    /**
     * Used by the settings title: every known sub-page is removed, not hidden, so the next visit
     * to the tab starts at the root, and then the root is shown or created.
     */
    private void removeSettingSonFragmentAndShowSettingsFragment() {
        if (fMgr == null) {
            fMgr = getFragmentManager();
        }
        Fragment fragment_profile = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_PROFILE);
        if (fragment_profile != null) {
            FragmentHelper.removeFragment(fMgr, fragment_profile);
        }
        Fragment fragment_goal = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_GOAL);
        if (fragment_goal != null) {
            FragmentHelper.removeFragment(fMgr, fragment_goal);
        }
        Fragment fragment_reminder = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_REMINDER);
        if (fragment_reminder != null) {
            FragmentHelper.removeFragment(fMgr, fragment_reminder);
        }
        Fragment fragment_alarm = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_ALARM);
        if (fragment_alarm != null) {
            FragmentHelper.removeFragment(fMgr, fragment_alarm);
        }
        Fragment fragment_about_us = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_ABOUT_US);
        if (fragment_about_us != null) {
            FragmentHelper.removeFragment(fMgr, fragment_about_us);
        }
        Fragment fragment_manual = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_USER_MANUAL);
        if (fragment_manual != null) {
            FragmentHelper.removeFragment(fMgr, fragment_manual);
        }
        Fragment  unitsFragment = fMgr.findFragmentByTag(Global.SETTINGS_PROFILE_FRAGMENT_CHANGE_UMITS);
        if (unitsFragment != null) {
            FragmentHelper.removeFragment(fMgr, unitsFragment);
        }
        Fragment change_color = fMgr.findFragmentByTag(Global.SETTINGS_PROFILE_FRAGMENT_CHANGE_COLOR);
        if (change_color != null) {
            FragmentHelper.removeFragment(fMgr, change_color);
        }
        Fragment fragment_bluetooth = fMgr.findFragmentByTag(Global.SETTINGS_BLUETOOTHFRAGMENT);
        if (fragment_bluetooth != null) {
            FragmentHelper.removeFragment(fMgr, fragment_bluetooth);
        }
        Fragment fragment_lost_mode = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_LOST_MODE);
        if (fragment_lost_mode != null) {
            FragmentHelper.removeFragment(fMgr, fragment_lost_mode);
        }
        Fragment fragment_user_manual = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_USER_MANUAL);
        if (fragment_user_manual != null) {
            FragmentHelper.removeFragment(fMgr, fragment_user_manual);
        }
        Fragment fragment_settings = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS);
        if (fragment_settings != null) {
            FragmentHelper.showFragment(fMgr, fragment_settings);
        } else {
            fragment_settings = new SettingsFragment();
            FragmentHelper.addFragment(fMgr, fragment_settings, Global.FRAGMENT_SETTINGS);
        }
    }

    /**
     * Called only after permissions are granted. It captures the user's volume before any sync
     * raises it, and it makes the hardware volume keys control the music stream on this screen.
     */
    private void initAudio() {
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mAudioTrack = new AudioTrackManager();
    }

    /**
     * Listens for both decoder outcomes and for headset plug changes. Registered in onStart,
     * unregistered in onStop.
     */
    private void init35mmBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DECODER_OK");
        intentFilter.addAction("ACTION_TIME_OUT");
        intentFilter.addAction("android.intent.action.HEADSET_PLUG");
        registerReceiver(my35mmBroadcastReceiver, intentFilter);
    }

    /**
     * Lets other components switch to the progress tab by broadcast. Checking the radio runs the
     * same listener path as a tap.
     */
    private BroadcastReceiver myClickTitleBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("ACTION_SHOW_PROGRESS")) {
                radio_progress.setChecked(true);
            }
        }
    };

    private void initClickTitleBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_SHOW_PROGRESS");
        registerReceiver(myClickTitleBroadcastReceiver, intentFilter);
    }

    /**
     * One listener serves all three tabs. Every check also triggers unchecks of the other two,
     * which arrive here with isChecked false.
     */
    private CompoundButton.OnCheckedChangeListener myOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.radio_progress:
                    if (isChecked) {
                        KeyBoardHelper.hideKeyboard(MainActivity.this);
                        isNewStartup = false;
                        setRadioCheckState(radio_progress);
                        showFragmentProgress();
                    } else {
                        setRadioUnCheckState(radio_progress);
                    }
                    break;
                case R.id.radio_activity:
                    if (isChecked) {
                        KeyBoardHelper.hideKeyboard(MainActivity.this);
                        isNewStartup = false;
                        setRadioCheckState(radio_activity);
                        // A non-zero value means a progress drill-down callback has already shown
                        // the activity fragment on the right tab, so only the marker is reset.
                        if (tab_activity == 0) {
                            showFragmentActivity();
                        } else {
                            tab_activity = 0;
                        }
                    } else {
                        setRadioUnCheckState(radio_activity);
                    }
                    break;
                case R.id.radio_settings:
                    // The settings tab does not hide the keyboard or clear isNewStartup, because
                    // during a new start this tab hosts the profile setup.
                    if (isChecked) {
                        setRadioCheckState(radio_settings);
                        text_settings.setVisibility(View.VISIBLE);
                        // During a new start or after a language change, settings opens straight
                        // on the profile page instead of the usual settings root.
                        if (isNewStartup) {
                            Fragment fragment_profile = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_PROFILE);
                            if (fragment_profile == null) {
                                fragment_profile = new SettingsProfileFragment();
                                FragmentHelper.addFragment(fMgr, fragment_profile, Global.FRAGMENT_SETTINGS_PROFILE);
                            } else {
                                FragmentHelper.showFragment(fMgr, fragment_profile);
                            }
                        } else if (isChangeLanguage) {
                            Fragment fragment_profile = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_PROFILE);
                            if (fragment_profile == null) {
                                fragment_profile = new SettingsProfileFragment();
                                FragmentHelper.addFragment(fMgr, fragment_profile, Global.FRAGMENT_SETTINGS_PROFILE);
                            } else {
                                FragmentHelper.showFragment(fMgr, fragment_profile);
                            }
                            // The language flag is used once; later visits to the tab use the
                            // normal settings path.
                            isChangeLanguage = false;
                        } else {
                            showFragmentSettings();
                        }
                    } else {
                        setRadioUnCheckState(radio_settings);
                        text_settings.setVisibility(View.GONE);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * The settings title acts as a back action: it leaves new-start mode and returns to the root
     * settings page.
     */
    private View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.text_settings:
                    KeyBoardHelper.hideKeyboard(MainActivity.this);
                    isNewStartup = false;
                    removeSettingSonFragmentAndShowSettingsFragment();
                    break;

                default:
                    break;
            }
        }
    };
    //初始化各种组件
    private void initUI() {
        // The same font asset is applied to all three tab labels.
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/EurostileExtended-Roman-DTC.ttf");
        radio_progress = findViewById(R.id.radio_progress);
        radio_progress.setOnCheckedChangeListener(myOnCheckedChangeListener);
        radio_progress.setTypeface(face);
        radio_activity = findViewById(R.id.radio_activity);
        radio_activity.setOnCheckedChangeListener(myOnCheckedChangeListener);
        radio_activity.setTypeface(face);
        radio_settings = findViewById(R.id.radio_settings);
        radio_settings.setOnCheckedChangeListener(myOnCheckedChangeListener);
        radio_settings.setTypeface(face);

        image_progress = findViewById(R.id.image_progress);
        image_activity = findViewById(R.id.image_activity);
        image_settings = findViewById(R.id.image_settings);

        text_settings = findViewById(R.id.text_settings);
        text_settings.setOnClickListener(myOnClickListener);
        text_settings.setVisibility(View.GONE);

        layout_bottom = findViewById(R.id.layout_bottom);

        // Checking a tab here fires the listener, which shows the first fragment. All views must
        // be looked up before this point, because the listener touches the markers and
        // text_settings.
        if (isNewStartup) {
            radio_settings.setChecked(true);
        } else if (isChangeLanguage) {
            radio_settings.setChecked(true);
        } else {
            radio_progress.setChecked(true);
        }
    }
    /**
     * 颜色改变后加载各个图标
     */
    @Override
    public void onColorChange() {
        // Re-reads the saved colour rather than trusting whatcolor, because the preference may
        // have changed since onCreate.
        whatcolor = sp.getInt("what",1);
        if(whatcolor == 2){
            image_settings.setImageResource(R.drawable.background_tab_checked1);
            image_progress.setImageResource(R.drawable.background_tab_checked1);
            image_activity.setImageResource(R.drawable.background_tab_checked1);
            layout_bottom.setBackgroundResource(R.drawable.background_main_bottom1);
        }
        else if(whatcolor == 3){
            image_progress.setImageResource(R.drawable.background_tab_checked2);
            image_activity.setImageResource(R.drawable.background_tab_checked2);
            image_settings.setImageResource(R.drawable.background_tab_checked2);
            layout_bottom.setBackgroundResource(R.drawable.background_main_bottom1);
        }
        else {
            image_progress.setImageResource(R.drawable.background_tab_checked);
            image_activity.setImageResource(R.drawable.background_tab_checked);
            image_settings.setImageResource(R.drawable.background_tab_checked);
            layout_bottom.setBackgroundResource(R.drawable.background_main_bottom);
        }
    }

    @Override
    public void onProfileUpdate() {
        // Reloads the profile ID so later jack syncs save under the new profile, then refreshes
        // whichever main fragments already exist.
        profileID = BluetoothActivity.initProfileID(this);
        ProgressFragment progressFragment = (ProgressFragment) fMgr.findFragmentByTag(Global.FRAGMENT_PROGRESS);
        if (progressFragment != null) {
            progressFragment.actionProfileUpdate();
        }
        ActivityFragment activityFragment = (ActivityFragment) fMgr.findFragmentByTag(Global.FRAGMENT_ACTIVITY);
        if (activityFragment != null) {
            activityFragment.actionProfileUpdate();
        }
    }

    @Override
    public void onGoalUpdate() {
        // Forwards the goal change to the progress and activity fragments, but only to those
        // already created.
        if (fMgr == null) {
            fMgr = getFragmentManager();
        }
        ProgressFragment fragment_progress = (ProgressFragment) fMgr.findFragmentByTag(Global.FRAGMENT_PROGRESS);
        if (fragment_progress != null) {
            fragment_progress.actionGoalUpdate();
        }
        ActivityFragment fragment_activity = (ActivityFragment) fMgr.findFragmentByTag(Global.FRAGMENT_ACTIVITY);
        if (fragment_activity != null) {
            fragment_activity.actionGoalUpdate();
        }
    }

    @Override
    public void onProgressCheckSteps() {
        // The value 2 goes into KEY_TAB for a new fragment, or clickProgressStep is called on an
        // existing one. It is then left in tab_activity so the check below skips
        // showFragmentActivity.
        tab_activity = 2;
        if (fMgr == null) {
            fMgr = getFragmentManager();
        }
        ActivityFragment activityFragment = (ActivityFragment) fMgr.findFragmentByTag(Global.FRAGMENT_ACTIVITY);
        if (activityFragment == null) {
            activityFragment = new ActivityFragment();
            Bundle args = new Bundle();
            args.putInt("KEY_TAB", tab_activity);
            activityFragment.setArguments(args);
            FragmentHelper.hideAllFragment(fMgr);
            FragmentHelper.addFragment(fMgr, activityFragment, Global.FRAGMENT_ACTIVITY);
        } else {
            FragmentHelper.showFragment(fMgr, activityFragment);
            activityFragment.clickProgressStep();
        }
        // Switches the tab bar. The listener resets tab_activity to 0 instead of showing the
        // fragment again.
        radio_activity.setChecked(true);
    }

    @Override
    public void onProgressCheckBurn() {
        // Same flow as onProgressCheckSteps, with tab 1 and clickProgressCalories.
        tab_activity = 1;
        if (fMgr == null) {
            fMgr = getFragmentManager();
        }
        ActivityFragment activityFragment = (ActivityFragment) fMgr.findFragmentByTag(Global.FRAGMENT_ACTIVITY);
        if (activityFragment == null) {
            activityFragment = new ActivityFragment();
            Bundle args = new Bundle();
            args.putInt("KEY_TAB", tab_activity);
            activityFragment.setArguments(args);
            FragmentHelper.hideAllFragment(fMgr);
            FragmentHelper.addFragment(fMgr, activityFragment, Global.FRAGMENT_ACTIVITY);
        } else {
            FragmentHelper.showFragment(fMgr, activityFragment);
            activityFragment.clickProgressCalories();
        }
        radio_activity.setChecked(true);
    }

    @Override
    public void onProgressCheckSleep() {
        // Same flow as onProgressCheckSteps, with tab 3 and clickProgressSleep.
        tab_activity = 3;
        if (fMgr == null) {
            fMgr = getFragmentManager();
        }
        ActivityFragment activityFragment = (ActivityFragment) fMgr.findFragmentByTag(Global.FRAGMENT_ACTIVITY);
        if (activityFragment == null) {
            activityFragment = new ActivityFragment();
            Bundle args = new Bundle();
            args.putInt("KEY_TAB", tab_activity);
            activityFragment.setArguments(args);
            FragmentHelper.hideAllFragment(fMgr);
            FragmentHelper.addFragment(fMgr, activityFragment, Global.FRAGMENT_ACTIVITY);
        } else {
            FragmentHelper.showFragment(fMgr, activityFragment);
            activityFragment.clickProgressSleep();
        }
        radio_activity.setChecked(true);
    }

    @Override
    public void onNewStartFinish() {
        // Clears the flag both here and in the intent extra, so an activity rebuilt from the same
        // intent does not restart the new-start flow. Then it moves to the progress tab.
        isNewStartup = false;
        getIntent().putExtra("KEY_IS_NEW_START_UP", false);
        radio_progress.setChecked(true);
    }

    @Override
    public void cancelMainAudioListener() {
        isStopListenAudioJack = true;
    }

    @Override
    public void restoreMainAudioListener() {
        isStopListenAudioJack = false;
    }

    @Override
    public void onLanguageChange() {
        if (fMgr == null) {
            fMgr = getFragmentManager();
        }
        // During a new start, the language change moves setup from the profile page on to the goal
        // page.
        if (isNewStartup) {
            Fragment profile_fragment = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_PROFILE);
            FragmentHelper.removeFragment(fMgr, profile_fragment);
            Fragment goal_fragment = new SettingsGoalFragment();
            FragmentHelper.addFragment(fMgr, goal_fragment, Global.FRAGMENT_SETTINGS_GOAL);
        } else {
            // Otherwise the main and settings fragments are removed so they are rebuilt with the
            // new strings, and a fresh profile page is added in their place.
            Fragment fragment_progress = fMgr.findFragmentByTag(Global.FRAGMENT_PROGRESS);
            FragmentHelper.removeFragment(fMgr, fragment_progress);
            Fragment activity_fragment = fMgr.findFragmentByTag(Global.FRAGMENT_ACTIVITY);
            FragmentHelper.removeFragment(fMgr, activity_fragment);
            Fragment settings_fragment = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS);
            FragmentHelper.removeFragment(fMgr, settings_fragment);
            Fragment profile_fragment = fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS_PROFILE);
            FragmentHelper.removeFragment(fMgr, profile_fragment);
            Fragment new_profile = new SettingsProfileFragment();
            FragmentHelper.addFragment(fMgr, new_profile, Global.FRAGMENT_SETTINGS_PROFILE);
        }
        // The tab labels are outside any fragment, so they are reloaded by hand.
        radio_progress.setText(getString(R.string.Progress));
        radio_activity.setText(getString(R.string.Activity));
        radio_settings.setText(getString(R.string.Settings));
    }
}
