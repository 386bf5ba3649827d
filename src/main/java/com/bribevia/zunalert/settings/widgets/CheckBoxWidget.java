/*
 * Boolean setting row stored in the default SharedPreferences under its key. The first getView
 * reads the stored value, defaulting to false, and setValue puts it on the checkbox and writes it
 * back. The click handler wraps any caller listener: it toggles, saves, locks or unlocks rows that
 * depend on this key, then calls the caller's listener.
 */
package com.bribevia.zunalert.settings.widgets;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.bribevia.zunalert.R;

public class CheckBoxWidget extends BaseWidget<CheckBoxWidget> {
    private boolean currentValue = false;
    /**
     * setValue sets this flag, so a value set before the view exists is not overwritten by the
     * preference read in getView.
     */
    private boolean initialized = false;

    public CheckBoxWidget(String key, String label){
        super(key, label);
    }

    @Override
    public View getView(LayoutInflater inflater, ViewGroup parent) {
        View view = super.getView(inflater, parent);

        if(!initialized){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(view.getContext().getApplicationContext());
            currentValue = preferences.getBoolean(key, false);
        }

        setValue(currentValue);

        // This installs the toggle wrapper even when no caller listener was given. A caller's
        // listener set earlier is already wrapped.
        if (onClickListener == null)
            setOnClickListener(null);

        return view;
    }

    @Override
    public CheckBoxWidget setOnClickListener(View.OnClickListener listener) {
        Log.d("CHECKBOX_WIDGET", "SET");
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("QUERY_EEZ_REGIONS", "CLICKED CUSTOM | DEFAULT ASSIGNED = " + (listener != null));
                // v is the whole row, so the checkbox is found inside it; a click anywhere on the
                // row toggles it.
                CheckBox cb = v.findViewById(R.id.widget_checkbox);
                cb.toggle();
                setValue(cb.isChecked());

                if (dependencies.containsKey(key)) {
                    for (BaseWidget widget : dependencies.get(key)) {
                        if (widget != null)
                            widget.setLocked(!cb.isChecked());
                    }
                }

                if (listener != null)
                    listener.onClick(v);
            }
        });
        return this;
    }

    public CheckBoxWidget setValue(boolean value){
        currentValue = value;
        initialized = true;
        // Before the view exists, only the field changes and nothing is written to preferences.
        if(view != null){
            CheckBox cb = view.findViewById(R.id.widget_checkbox);
            cb.setChecked(value);

            // An empty key leaves the preferences untouched.
            if (key != null && !key.isEmpty()) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(view.getContext().getApplicationContext());
                preferences.edit().putBoolean(key, value).apply();
            }
        }
        return this;
    }

    public boolean isChecked(){
        return currentValue;
    }

    @Override
    public int getLayout() {
        return R.layout.widget_checkbox;
    }
}
