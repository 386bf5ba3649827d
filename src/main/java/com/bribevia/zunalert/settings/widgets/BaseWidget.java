/*
 * Builds one settings row lazily and keeps it cached. Each row has a label, an optional snippet,
 * and enabled and locked flags that together decide whether the row is clickable. A widget given a
 * depends key reads that boolean preference on its first getView to set its locked flag. It also
 * registers itself in the shared dependencies map, so a subclass click handler on that key can
 * lock or unlock it later. Setters return the concrete subclass so calls can be chained, and the
 * data bundle carries extra values that subclasses read.
 */
package com.bribevia.zunalert.settings.widgets;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bribevia.zunalert.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * T is the concrete subclass, so every setter can return it through the unchecked cast and keep a
 * chain typed.
 */
public abstract class BaseWidget<T extends  BaseWidget> {
    protected View view = null;
    protected final String key;
    private String label = null;
    protected View.OnClickListener onClickListener = null;
    private String snippet = null;
    private String depends = null;
    /**
     * The row is active only when enabled is true and locked is false. Callers set enabled, while
     * locked follows the depends preference.
     */
    private boolean enabled = true;
    private boolean locked = false;

    protected Bundle data = new Bundle();

    /**
     * Shared by every widget. It maps a preference key to the widgets that are locked while that
     * key is unchecked. Entries are added in getView, read by the click handlers of the
     * checkbox, radio button and switch, and dropped by release when their screen is gone.
     */
    protected static Map<String, List<BaseWidget> > dependencies = new HashMap<>();

    /**
     * The key may be an empty string for rows that store no preference.
     */
    BaseWidget(String key, String label){
        this.key = key;
        this.label = label;
    }

    public View getView(LayoutInflater inflater, ViewGroup parent) {
        // The view is inflated only once. Later calls return it as is, so a snippet set after the
        // first call is never shown and the widget is not registered again.
        if (view == null) {
            view = inflater.inflate(getLayout(), parent, false);

            TextView labelView = view.findViewById(R.id.widget_label);
            if (labelView != null)
                labelView.setText(label);

            TextView snippetView = view.findViewById(R.id.widget_snippet);
            if(snippetView != null){
                if(snippet != null && !snippet.isEmpty()){
                    snippetView.setText(snippet);
                    snippetView.setVisibility(View.VISIBLE);
                }else{
                    snippetView.setVisibility(View.GONE);
                }
            }

            if(depends != null){
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(view.getContext().getApplicationContext());
                // A key that has never been stored reads as true, so a new dependent row starts
                // unlocked.
                setLocked(!preferences.getBoolean(depends, true));

                if(!dependencies.containsKey(depends))
                    dependencies.put(depends, new ArrayList<>());
                dependencies.get(depends).add(this);
            }

            // Enabled or locked values set before the view existed were only stored in fields, so
            // they are applied to the view here.
            updateViewState();

            if(onClickListener != null)
                view.setOnClickListener(onClickListener);
        }
        return view;
    }


    /**
     * The static map holds each registered widget and, through it, its view, until this is called.
     */
    public void release(){
        if(depends != null && dependencies.containsKey(depends))
            dependencies.get(depends).remove(this);
    }

    public T setOnClickListener(View.OnClickListener listener){
        this.onClickListener = listener;

        if(view != null){
            boolean hadListeners = view.hasOnClickListeners();
            // Clearing first means the listener that follows replaces any earlier one, rather than
            // both running.
            view.setOnClickListener(null);

            Log.d("QUERY_EEZ_REGIONS", "Before: " + hadListeners + " | After: " +
                    view.hasOnClickListeners());

            view.setOnClickListener(onClickListener);
        }

        return (T) this;
    }

    public T setDepends(String key){
        this.depends = key;
        return (T) this;
    }

    public T setEnabled(boolean enabled){
        this.enabled = enabled;
        updateViewState();
        return (T) this;
    }

    protected T setLocked(boolean locked){
        this.locked = locked;
        updateViewState();
        return (T) this;
    }

    public T setSnippet(String snippet){
        this.snippet = snippet;
        return (T) this;
    }

    private void updateViewState(){
        if(view != null){
            Log.d("LOCK_STATE", "Key = " + (key == null ? "?" : key) + " | Locked = " + this.locked +
                    " | Enabled = " + this.enabled + " | Result = " + (!this.locked && this.enabled));

            view.setEnabled(this.enabled && !this.locked);
            // For example, enabled true and locked true gives a disabled row drawn at half
            // opacity.
            view.setAlpha(this.enabled && !this.locked ? 1.0f : 0.5f);
        }
    }

    public T putData(String tag, String entry){
        data.putString(tag, entry);
        return (T) this;
    }

    public T putData(String tag, ArrayList<? extends Parcelable> entry){
        data.putParcelableArrayList(tag, entry);
        return (T) this;
    }

    public T putData(String tag, int entry){
        data.putInt(tag, entry);
        return (T) this;
    }

    public String getStringData(String tag){
        return data.getString(tag);
    }

    public int getIntData(String tag){
        // A tag that was never put returns 0.
        return data.getInt(tag);
    }

    public abstract int getLayout();
}
