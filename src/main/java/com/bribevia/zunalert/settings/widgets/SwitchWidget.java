/*
 * Boolean toggle row with a default value used until its key has been stored. A key containing
 * "{vessels}" is resolved with vessel ids from the "vessels" list in the data bundle. A read uses
 * the first vessel, while a write goes to every vessel in the list. The click handler toggles,
 * saves, locks or unlocks rows that depend on the key, then calls any caller listener.
 */
package com.bribevia.zunalert.settings.widgets;

import android.content.SharedPreferences;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.bribevia.zunalert.R;
import com.bribevia.zunalert.data.ParcelableVesselEntry;

import java.util.ArrayList;

public class SwitchWidget extends BaseWidget<SwitchWidget> {
    private boolean currentValue = false;
    private boolean initialized = false;
    private final boolean defaultValue;

    public SwitchWidget(String key, String label, boolean defaultValue){
        super(key, label);
        this.defaultValue = defaultValue;
    }

    public SwitchWidget(String key, String label){
        // Without an explicit default, a key that was never stored reads as off.
        this(key, label, false);
    }

    @Override
    public View getView(LayoutInflater inflater, ViewGroup parent) {
        View view = super.getView(inflater, parent);

        if(!initialized){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(view.getContext().getApplicationContext());
            // defaultValue applies only while the key has never been stored. A "{vessels}" key is
            // read for the first attached vessel.
            ArrayList<ParcelableVesselEntry> vessels = data.getParcelableArrayList("vessels");
            boolean perVessel = key != null && key.contains("{vessels}") && vessels != null && !vessels.isEmpty();
            // Example: key "alert_{vessels}" with vessels 7 and 9 reads "alert_7". With no
            // vessels, the raw key, placeholder included, is read.
            currentValue = preferences.getBoolean(perVessel ? key.replace("{vessels}", String.valueOf(vessels.get(0).id)) : key, defaultValue);
        }

        // This writes the value back at once. With vessels 7 and 9 where only "alert_7" is true,
        // "alert_9" becomes true as well.
        setValue(currentValue);

        if (onClickListener == null)
            setOnClickListener(null);

        return view;
    }

    @Override
    public SwitchWidget setOnClickListener(View.OnClickListener listener) {
        Log.d("SWITCH_WIDGET", "SET");
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("QUERY_EEZ_REGIONS", "CLICKED CUSTOM | DEFAULT ASSIGNED = " + (listener != null));
                Switch sw = v.findViewById(R.id.widget_switch);
                // The switch is found inside the clicked row, so a click anywhere on the row flips
                // it.
                sw.toggle();
                setValue(sw.isChecked());

                if(dependencies.containsKey(key)){
                    for(BaseWidget widget : dependencies.get(key)){
                        if(widget != null)
                            widget.setLocked(!sw.isChecked());
                    }
                }

                if(listener != null)
                    listener.onClick(v);
            }
        });
        return this;
    }

    public SwitchWidget setValue(boolean value){
        currentValue = value;
        initialized = true;
        if(view != null){
            Switch sw = view.findViewById(R.id.widget_switch);
            sw.setChecked(value);

            // A "{vessels}" placeholder in the key stores one value per attached vessel
            if(key != null && key.contains("{vessels}")){
                // A null list writes nothing, and entries that are not ParcelableVesselEntry are
                // skipped.
                ArrayList<Parcelable> vessels = data.getParcelableArrayList("vessels");
                if(vessels != null){
                    for(Parcelable vessel : vessels){
                        if(vessel instanceof ParcelableVesselEntry){
                            String keyResolved = key.replace("{vessels}", String.valueOf(((ParcelableVesselEntry)vessel).id));
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(view.getContext().getApplicationContext());
                            preferences.edit().putBoolean(keyResolved, value).apply();
                        }
                    }
                }
            }else {
                // Keys without the placeholder are written as they are.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(view.getContext().getApplicationContext());
                preferences.edit().putBoolean(key, value).apply();
            }
        }
        return this;
    }

    @Override
    public int getLayout() {
        return R.layout.widget_switch;
    }
}
