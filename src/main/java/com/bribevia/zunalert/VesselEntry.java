/*
 * Builds a RecyclerView list entry that shows an optional title above a vertical group of setting
 * widgets. Widgets are collected through the chainable add and colorIntercalation calls before
 * binding. bindViewHolder then asks each widget for its view through the stored inflater and
 * places the views, in insertion order, into the holder's members layout. getChildren lets callers
 * pull back the widgets of one type.
 */
package com.bribevia.zunalert;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bribevia.zunalert.settings.widgets.BaseWidget;

import java.util.ArrayList;
import java.util.List;

public class VesselEntry implements AdapterEntry {
    private ArrayList<BaseWidget> settings = new ArrayList<BaseWidget>();
    private LayoutInflater inflater = null;
    private final String title;
    private boolean colorIntercalation = false;
    private Context context;

    /**
     * Caches the title and members views found in the group layout created by onCreateView.
     */
    public static class SettingGroupViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private LinearLayout membersView;

        public SettingGroupViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.group_title);
            membersView = view.findViewById(R.id.group_members);
        }
    }

    public VesselEntry(Context context, LayoutInflater inflater, String title) {
        this.inflater = inflater;
        this.context = context;
        this.title = title;
    }

    public VesselEntry(Context context, LayoutInflater inflater) {
        this(context, inflater, null);
    }

    public VesselEntry colorIntercalation(boolean colorIntercalation) {
        this.colorIntercalation = colorIntercalation;
        return this;
    }

    /**
     * Returns this so calls can be chained while the group is built.
     */
    public VesselEntry add(BaseWidget widget) {
        if (settings != null) {
            settings.add(widget);
        }
        return this;
    }

    /**
     * Filters by runtime class with isInstance, so subclasses of clazz are included. Results keep
     * insertion order, and an empty list is returned when none match.
     */
    public <T extends BaseWidget<T>> List<T> getChildren(Class<T> clazz) {
        List<T> ret = new ArrayList<T>();

        for (BaseWidget widget : settings) {
            if (clazz.isInstance(widget)) {
                ret.add(clazz.cast(widget));
            }
        }

        return ret;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.fragment_settings_list_group, parent, false);
    }

    @SuppressWarnings("ResourceType")
    public void bindViewHolder(RecyclerView.ViewHolder uncastedHolder) {
        // Holders of another type are ignored, and the row is left as it was.
        if (!(uncastedHolder instanceof SettingGroupViewHolder))
            return;

        SettingGroupViewHolder holder = (SettingGroupViewHolder)uncastedHolder;

        if (holder.titleView != null) {
            if (title != null) {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(title);
                Log.d("WIDGET_LOG", "Title set");
            } else {
                holder.titleView.setVisibility(View.GONE);
                Log.d("WIDGET_LOG", "Title NOT set");
            }
        }

        // Views from the previous bind are removed because the holder may be recycled from another
        // entry.
        holder.membersView.removeAllViews();

        if (holder.membersView != null) {
            if (settings.size() > 0) {
                holder.membersView.setVisibility(View.VISIBLE);

                int idx = 0;
                for (BaseWidget child : settings) {
                    View view = child.getView(inflater, holder.membersView);

                    // Alternates backgrounds by position within the group: index 0 is white, 1 is
                    // light grey, 2 is white, and so on.
                    if (colorIntercalation) {
                        view.setBackgroundColor(idx % 2 == 0 ? Color.WHITE : Color.parseColor("#EEEEEE"));
                    }

                    holder.membersView.addView(view);

                    idx++;
                }
            } else {
                // An empty group hides its members area, while the title, if set, stays visible.
                holder.membersView.setVisibility(View.GONE);
            }
        }
    }
}
