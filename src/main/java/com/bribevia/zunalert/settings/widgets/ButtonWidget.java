/*
 * Plain button row with no preference key: it relies on BaseWidget for layout, label and click
 * listener, and its getView only delegates.
 */
package com.bribevia.zunalert.settings.widgets;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bribevia.zunalert.R;

public class ButtonWidget extends BaseWidget<ButtonWidget> {
    public ButtonWidget(String label){
        super("", label);
    }

    @Override
    public View getView(LayoutInflater inflater, ViewGroup parent) {
        return super.getView(inflater, parent);
    }

    @Override
    public int getLayout() {
        return R.layout.widget_button;
    }
}
