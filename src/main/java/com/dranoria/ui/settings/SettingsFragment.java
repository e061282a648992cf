/*
 * Settings page with sound and vibrate switches, whose state is held in soundOn and vibrateOn and
 * saved through DataSaver. Stored settings are applied when the view is built. After that, each
 * switch change updates the current MainActivity's beep or vibrate behaviour and saves both flags
 * together, and tapping a row flips its switch. applySettings also works with no view, pushing the
 * flags straight to the activity.
 */
package com.dranoria.ui.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ihandysoft.barcode.R;
import com.tormerio.push.BaseFragment;
import com.tormerio.util.AppUtils;
import com.dranoria.MainActivity;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.commons.util.image.DataSaver;

import java.util.HashMap;
import java.util.Map;

public class SettingsFragment extends BaseFragment {
    public View rootView;
    public RelativeLayout soundLayout;
    public RelativeLayout vibrateLayout;
    public CheckBox soundCheckBox=null;
    public CheckBox vibrateCheckBox=null;
    /**
     * Both flags default to true, which stays in effect when DataSaver.GetSettings returns null.
     */
    public boolean soundOn=true;
    public boolean vibrateOn=true;
    public TextView soundText=null;
    public TextView vibrateText=null;
    public TextView settingsText=null;
    @Override
    public String getPageName() {
        return "Settings";
    }

    /**
     * With a non-null map, both "sounds" and "vibrate" must hold Boolean values, because a missing
     * key fails when unboxed. Before onCreateView has bound the checkboxes, the flags go directly
     * to the activity; afterwards they only set the checkboxes, which reach the activity through
     * their listeners once those are attached.
     */
    public void applySettings(Map settings)
    {
        if(settings!=null)
        {
            soundOn=(Boolean)settings.get("sounds");
            vibrateOn=(Boolean)settings.get("vibrate");
        }
        if(soundCheckBox==null||vibrateCheckBox==null)
        {
            if(soundOn)
            {
                ((MainActivity)AppUtils.currentActivity).EnablePlayBeep();
                Log.d("DDD","The sound is open!");
            }
            else
            {
                ((MainActivity)AppUtils.currentActivity).DisablePlayBeep();
            }
            if(vibrateOn)
            {
                ((MainActivity)AppUtils.currentActivity).EnableVibrate();
                Log.d("DDD","The vibrate is open!");
            }
            else
            {
                ((MainActivity)AppUtils.currentActivity).DisableVibrate();
            }
        }
        else
        {
            soundCheckBox.setChecked(soundOn);
            vibrateCheckBox.setChecked(vibrateOn);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.settings, container, false);
        soundCheckBox= (CheckBox)rootView.findViewById(R.id.Setting_Sound);
        vibrateCheckBox=(CheckBox)rootView.findViewById(R.id.Setting_Vibrate);
        soundLayout=(RelativeLayout)rootView.findViewById(R.id.setting_sound_layout);
        vibrateLayout=(RelativeLayout)rootView.findViewById(R.id.setting_vibrate_layout);
        soundLayout.requestFocus();
        vibrateLayout.requestFocus();

        soundText=(TextView)soundLayout.findViewById(R.id.settings_sound_text);
        soundText.setTypeface(ScannerUtils.secondaryTypeface);

        vibrateText=(TextView)vibrateLayout.findViewById(R.id.settings_vibrate_text);
        vibrateText.setTypeface(ScannerUtils.secondaryTypeface);
        settingsText=(TextView)rootView.findViewById(R.id.setting_textview);
        settingsText.setTypeface(ScannerUtils.quaternaryTypeface);


        // No listener is attached yet, so this call only loads the flags and sets the boxes,
        // without touching the activity or saving.
        applySettings(DataSaver.GetSettings());
        soundCheckBox.setChecked(soundOn);
        vibrateCheckBox.setChecked(vibrateOn);

        soundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("DDD","The sound has been clicked!");
                // Setting the opposite of soundOn fires the checkbox listener, which updates the
                // flag, the activity and the saved settings.
                soundCheckBox.setChecked(!soundOn);

            }
        });

        vibrateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The vibrate row toggles the same way, and the box's listener does the rest.
                vibrateCheckBox.setChecked(!vibrateOn);
            }
        });

        soundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Log.d("DDD","The sound has been changed!");
                if(isChecked)
                {
                    Log.d("DDD","The ischeked = true");
                    ((MainActivity)getActivity()).EnablePlayBeep();
                    soundOn=true;
                }
                else
                {
                    Log.d("DDD","The ischeked = false");
                    ((MainActivity)getActivity()).DisablePlayBeep();
                    soundOn=false;
                }
                // A new map with both keys is saved each time, in the form applySettings reads;
                // for example, unchecking sound with vibrate on saves sounds=false and
                // vibrate=true.
                Map newSettings=new HashMap();
                newSettings.put("sounds",soundOn);
                newSettings.put("vibrate",vibrateOn);
                DataSaver.saveSettings(newSettings);
            }
        });

        vibrateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Log.d("DDD","The vibrate has been changed!");
                if(isChecked)
                {
                    ((MainActivity)getActivity()).EnableVibrate();
                    vibrateOn=true;
                }
                else
                {
                    ((MainActivity)getActivity()).DisableVibrate();
                    vibrateOn=false;
                }
                Map newSettings=new HashMap();
                newSettings.put("sounds",soundOn);
                newSettings.put("vibrate",vibrateOn);
                DataSaver.saveSettings(newSettings);
            }
        });
        // The listeners are attached now, but CompoundButton notifies only on a change, so a
        // listener runs, updating the activity and saving, only where the stored value differs
        // from the box's current state.
        applySettings(DataSaver.GetSettings());
        return rootView;
    }
}
