/*
 * Radio option row: every option sharing a key stores its own int value under that key when it is
 * checked. An option counts as checked when the stored int equals its value. The click handler
 * checks this option, unchecks the other checked options in its group, updates rows that depend on
 * the key, then calls any caller listener. getSelected scans a group for the checked option.
 */
package com.bribevia.zunalert.settings.widgets;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.bribevia.zunalert.R;
import com.bribevia.zunalert.settings.SettingGroup;

import java.util.List;

public class RadioButtonWidget extends BaseWidget<RadioButtonWidget> {
    private boolean currentState = false;
    private boolean initialized = false;
    /**
     * The int written under the key when this option is checked.
     */
    private final int value;

    private SettingGroup group = null;

    public RadioButtonWidget(String key, int value, String label){
        super(key, label);
        this.value = value;
    }

    @Override
    public View getView(LayoutInflater inflater, ViewGroup parent) {
        View view = super.getView(inflater, parent);

        if(!initialized){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(view.getContext().getApplicationContext());
            // The contains test matters because getInt would return this option's own value as the
            // default. For example, with value 2 and nothing stored, the option starts unchecked
            // instead of checked.
            currentState = preferences.contains(key) && preferences.getInt(key, value) == value;
        }

        setChecked(currentState);

        if (onClickListener == null)
            setOnClickListener(null);

        return view;
    }

    @Override
    public RadioButtonWidget setOnClickListener(View.OnClickListener listener) {
        Log.d("CHECKBOX_WIDGET", "SET");
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("QUERY_EEZ_REGIONS", "CLICKED CUSTOM | DEFAULT ASSIGNED = " + (listener != null));
                RadioButton rb = v.findViewById(R.id.widget_radiobutton);
                // RadioButton.toggle does nothing on a button that is already checked, so clicking
                // the checked option leaves it checked.
                rb.toggle();
                setChecked(rb.isChecked());

                // Uncheck the other radio buttons of the same group
                if (group != null) {
                    List<RadioButtonWidget> widgets = group.getChildren(RadioButtonWidget.class);
                    for (RadioButtonWidget widget : widgets) {
                        // BaseWidget does not override equals, so this compares identity and skips
                        // only the clicked widget.
                        if (widget.isChecked() && !widget.equals(RadioButtonWidget.this))
                            widget.setChecked(false);
                    }
                }

                if (dependencies.containsKey(key)) {
                    for (BaseWidget widget : dependencies.get(key)) {
                        if (widget != null)
                            widget.setLocked(!rb.isChecked());
                    }
                }

                if (listener != null)
                    listener.onClick(v);
            }
        });
        return this;
    }

    public RadioButtonWidget setChecked(boolean checked){
        currentState = checked;
        initialized = true;

        if(view != null) {
            RadioButton rb = view.findViewById(R.id.widget_radiobutton);
            rb.setChecked(checked);

            // Unchecking writes nothing. The option being checked writes its value, which replaces
            // the stored one.
            if(checked) {
                if (key != null && !key.isEmpty()) {
                    Log.d("RADIO_BUTTON", "Changing value to " + this.value);
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(view.getContext().getApplicationContext());
                    preferences.edit().putInt(key, this.value).apply();
                }
            }
        }
        return this;
    }

    public boolean isChecked(){
        return currentState;
    }

    @Override
    public int getLayout() {
        return R.layout.widget_radiobutton;
    }

    public RadioButtonWidget setGroup(SettingGroup group){
        this.group = group;
        return this;
    }

    /**
     * Uses the in-memory checked state, not preferences. Returns the first checked child, or null
     * when none is checked.
     */
    public static RadioButtonWidget getSelected(SettingGroup group){
        List<RadioButtonWidget> widgets = group.getChildren(RadioButtonWidget.class);
        for(RadioButtonWidget widget : widgets){
            if(widget.isChecked())
                return widget;
        }
        return null;
    }
}
