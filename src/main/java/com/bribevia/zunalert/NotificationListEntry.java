/*
 * Holds one notification row parsed from a JSON object and binds it into a RecyclerView row.
 * unserialize fills a builder from the JSON keys, where datetime, subject, content and stackable
 * are required and the rest optional. The private constructor then copies the builder, converting
 * the datetime to a local display string. bindViewHolder writes the fields into a
 * NotificationListEntryViewHolder and highlights critical entries. It also sets the entry as the
 * tag of the row's details and map buttons.
 */
package com.bribevia.zunalert;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import java.security.InvalidParameterException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple data class to store notification data somewhere
 */
public class NotificationListEntry implements AdapterEntry
{
    /**
     * Holds the converted local display string, not the raw value from the JSON.
     */
    public final String datetime;
    public final String content;
    public final String subject;
    /**
     * Null when the JSON has no notification_id.
     */
    public final String id;
    /**
     * Empty when the JSON has no isn; vesselId is 0 without a vessel key, and coords stays null
     * unless both coordinates are given.
     */
    public final String isn;
    public final int vesselId;
    public final LatLng coords;

    /**
     * Decides, together with the holder's detailsEnabled, whether the details button is shown.
     */
    public final boolean stackable;
    public final boolean critical;

    private NotificationListEntry(NotificationListEntryBuilder notificationListEntryBuilder)
    {
        this.datetime = CalendarUtils.convertDbDateTimeToLocalString(notificationListEntryBuilder.datetime);
        this.subject = notificationListEntryBuilder.subject;
        this.content = notificationListEntryBuilder.content;
        this.id = notificationListEntryBuilder.id;
        this.isn = notificationListEntryBuilder.isn;
        this.vesselId = notificationListEntryBuilder.vesselId;
        this.coords = notificationListEntryBuilder.coords;
        this.stackable = notificationListEntryBuilder.stackable;
        this.critical = notificationListEntryBuilder.critical;
    }

    /**
     * Any missing required key or value of the wrong type raises JSONException, which is rethrown
     * as InvalidParameterException with the original as its cause. getBoolean also accepts the
     * strings "true" and "false".
     */
    public static NotificationListEntry unserialize(JSONObject json_data)
    {
        NotificationListEntryBuilder nleb;

        nleb = new NotificationListEntryBuilder();
        try
        {
            nleb.datetime = json_data.getString("datetime");
            nleb.subject = json_data.getString("subject");
            nleb.content = json_data.getString("content");
            nleb.id = json_data.has("notification_id") ? json_data.getString("notification_id") : null;
            nleb.stackable = json_data.getBoolean("stackable");
            // Absent means false, but a present value that is not a boolean still throws.
            nleb.critical = json_data.has("critical") && json_data.getBoolean("critical");

            nleb.isn = json_data.has("isn") ? json_data.getString("isn") : "";
            nleb.vesselId = json_data.has("vessel") ? json_data.getInt("vessel") : 0;

            // Coordinates are kept only when both lat and long exist. Each is read as a string and
            // parsed, so 43.3 and "43.3" both give 43.3, while unparsable text throws
            // NumberFormatException, which the JSONException handler does not catch.
            if(json_data.has("coords"))
            {
                JSONObject coords = json_data.getJSONObject("coords");
                if (coords.has("lat") && coords.has("long"))
                {
                    nleb.coords = new LatLng(
                            Double.parseDouble(coords.getString("lat")),
                            Double.parseDouble(coords.getString("long")));
                }
            }

        } catch (JSONException exc)
        {
            // initCause returns Throwable, hence the cast back to InvalidParameterException.
            throw (InvalidParameterException) new InvalidParameterException("Invalid VesselData object")
                    .initCause(exc);
        }

        return new NotificationListEntry(nleb);
    }

    /**
     * Its fields are private but readable and writable from the enclosing class, which is the only
     * code here that fills them.
     */
    public static class NotificationListEntryBuilder
    {
        private String datetime;
        private String subject;
        private String content;
        private String id;
        private boolean stackable;
        private boolean critical;

        private String isn;
        private int vesselId;

        private LatLng coords;


        public NotificationListEntryBuilder()
        {
            this.stackable = false;
            this.critical = false;
        }
    }

    //region Implementación de los métodos de la interfaz
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        // Inflated without attaching to the parent, because the RecyclerView adds the row itself.
        return inflater.inflate(R.layout.fragment_notification_list_row, parent, false);
    }

    @Override
    public void bindViewHolder(final RecyclerView.ViewHolder holder) {
        // Holders of any other type are left untouched.
        if(holder instanceof NotificationListEntryViewHolder)
        {
            NotificationListEntryViewHolder myViewHolder = (NotificationListEntryViewHolder) holder;

            if (myViewHolder.titleView != null)
            {
                myViewHolder.titleView.setText(this.subject);
                // Critical entries get a red title bar with white text and equal padding on all
                // sides; the others get a transparent bar, black text and no bottom padding.
                myViewHolder.titleView.setBackgroundColor(this.critical ? Color.RED : Color.TRANSPARENT);
                myViewHolder.titleView.setTextColor(this.critical ? Color.WHITE : Color.BLACK);
                myViewHolder.titleView.setPadding(16, 16, 16, this.critical ? 16 : 0);
            }
            if (myViewHolder.contentView != null)
                myViewHolder.contentView.setText(this.content);
            if (myViewHolder.timeView != null)
                myViewHolder.timeView.setText(this.datetime);

            if (myViewHolder.listChildrenView != null) {
                // The details button appears only when the entry is stackable and the holder was
                // created with details enabled; when it is visible, its tag points to this entry.
                if (this.stackable && myViewHolder.detailsEnabled) {
                    myViewHolder.listChildrenView.setTag(this);
                    myViewHolder.listChildrenView.setVisibility(View.VISIBLE);
                } else
                    myViewHolder.listChildrenView.setVisibility(View.GONE);
            }
            if(myViewHolder.locateView != null)
                myViewHolder.locateView.setTag(this);
        }
    }
    //endregion

    //region Clase ViewHolder
    public static class NotificationListEntryViewHolder extends RecyclerView.ViewHolder
    {
        private TextView titleView, contentView, timeView;
        private ImageButton listChildrenView, locateView;
        private boolean detailsEnabled;

        /**
         * enableDetails is fixed per holder at creation; any view missing from the layout stays
         * null, which bindViewHolder checks before use.
         */
        public NotificationListEntryViewHolder(View itemView, boolean enableDetails) {
            super(itemView);

            this.titleView = itemView.findViewById(R.id.notification_title);
            this.contentView = itemView.findViewById(R.id.notification_content);
            this.timeView = itemView.findViewById(R.id.notification_time);
            this.listChildrenView = itemView.findViewById(R.id.notification_button);
            this.locateView = itemView.findViewById(R.id.map_button);
            this.detailsEnabled = enableDetails;
        }
    }
    //endregion
}
