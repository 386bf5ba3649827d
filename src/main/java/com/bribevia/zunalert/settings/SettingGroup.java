/*
 * Shows a titled group of setting widgets as one RecyclerView entry. onCreateView inflates the
 * group layout, SettingGroupViewHolder finds its title and members container, and bindViewHolder
 * rebuilds the member views from the widgets passed to add. Widget views come from the inflater
 * given at construction, not from the one passed to onCreateView. colorIntercalation turns on
 * alternating row backgrounds, and release passes release on to every widget.
 */
package com.bribevia.zunalert.settings;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bribevia.zunalert.AdapterEntry;
import com.bribevia.zunalert.R;
import com.bribevia.zunalert.settings.widgets.BaseWidget;

import java.util.ArrayList;
import java.util.List;

public class SettingGroup implements AdapterEntry {
    private ArrayList<BaseWidget> settings = new ArrayList<>();
    private final String title;
    private LayoutInflater inflater = null;
    private boolean colorIntercalation = false;
    private Context context = null;

    public SettingGroup(Context context, LayoutInflater inflater, String title) {
        this.inflater = inflater;
        this.context = context;
        this.title = title;
    }

    public SettingGroup(Context context, LayoutInflater inflater) {
        this(context, inflater, null);
    }

    /**
     * Returns this so it can be chained with add.
     */
    public SettingGroup colorIntercalation(final boolean colorIntercalation) {
        this.colorIntercalation = colorIntercalation;

        return this;
    }

    public SettingGroup add(BaseWidget setting) {
        if (this.settings != null) {
            this.settings.add(setting);
        }

        return this;
    }

    /**
     * Keeps the insertion order and returns only the widgets that are runtime instances of
     * childType, cast to that type. The result is a new list, so changing it leaves the group
     * unchanged.
     */
    public <T extends BaseWidget<T>> List<T> getChildren(Class<T> childType) {
        List<T> children = new ArrayList<>();
        for (BaseWidget child : this.settings) {
            if (childType.isInstance(child)) {
                children.add(childType.cast(child));
            }
        }

        return children;
    }

    public void release() {
        for (BaseWidget setting : this.settings) {
            setting.release();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.fragment_settings_list_group, parent, false);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder h) {
        // Holders of any other type are left untouched.
        if (h instanceof SettingGroupViewHolder) {
            SettingGroupViewHolder holder = (SettingGroupViewHolder) h;

            if (holder.titleView != null) {
                // A null title, as set by the two-argument constructor, hides the title view.
                if (this.title != null) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(this.title);
                    Log.d("WIDGET_LOG", "Title set");
                } else {
                    holder.titleView.setVisibility(View.GONE);
                    Log.d("WIDGET_LOG", "Title NOT set");
                }
            }

            // Clears the member views left by an earlier bind, so a recycled holder does not show
            // the widgets twice.
            holder.membersView.removeAllViews();

            if (holder.membersView != null) {
                if (this.settings.size() > 0) {
                    holder.membersView.setVisibility(View.VISIBLE);

                    // Every bind asks each widget for a view again.
                    for (int widgetIdx = 0, widgetMax = this.settings.size(); widgetIdx < widgetMax; widgetIdx++) {
                        View member = this.settings.get(widgetIdx).getView(this.inflater, holder.membersView);

                        // Index 0 is white, index 1 is #EEEEEE, index 2 is white again, and so on.
                        if (this.colorIntercalation) {
                            member.setBackgroundColor(
                                    widgetIdx % 2 == 0 ? Color.WHITE : Color.parseColor("#EEEEEE")
                            );
                        }

                        holder.membersView.addView(member);
                    }
                } else {
                    holder.membersView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Looks up the title and members views once, when the holder is created.
     */
    public static class SettingGroupViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private LinearLayout membersView;

        public SettingGroupViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.group_title);
            this.membersView = itemView.findViewById(R.id.group_members);
        }
    }
}
