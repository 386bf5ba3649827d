/*
 * Builds and posts a system notification through chained setters, and tapping the notification
 * opens MainActivity. show reads the fields set so far, so the setters must come first. For
 * products in MainActivity's logged-in domains, show also tags the intent with the product. For
 * new-message groups it raises MainActivity's static counter and calls its registered callback. On
 * Android O and later it creates the channel inside a channel group derived from the channel name,
 * taking labels from string resources when they exist.
 */
package com.bribevia.zunalert;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.maps.model.LatLng;

public class Notification {
    public static final String PARAM_NOTIFICATION_VIEW = "zunisos_notification_view";

    /**
     * Stays 0 unless set; together with the tag it forms the key for notify, so a later
     * notification with the same tag and id replaces the earlier one.
     */
    private int id;

    private String channel = "default";
    private String tag;

    private String title;
    private String content;
    private String color;
    private String icon;

    private String product;
    private String group;
    private LatLng coords;

    private final Context context;

    //region Constructor
    Notification(Context context)
    {
        this.context = context;
    }
    //endregion

    //region Builder setters
    public Notification setId(int id) {
        this.id = id;
        return this;
    }
    public Notification setId(String id) {
        // Only all-digit strings are parsed; null, "", "-5" or "12a" give 101, and a digit string
        // beyond int range such as "99999999999" makes parseInt throw NumberFormatException.
        this.id = (id == null || !id.matches("^[0-9]+$")) ? 101 : Integer.parseInt(id);
        return this;
    }
    public Notification setChannel(String channel)
    {
        if(channel==null)
            this.channel = "default";
        else
            this.channel = channel.contains("*") ? channel.split("\\*")[0] : channel;
        return this;
    }
    public Notification setTag(String tag) {
        this.tag = tag;
        return this;
    }
    public Notification setTitle(String title) {
        this.title = title;
        return this;
    }
    public Notification setContent(String content) {
        this.content = content;
        return this;
    }
    public Notification setColor(String color) {
        this.color = color;
        return this;
    }
    public Notification setIcon(String icon) {
        this.icon = icon;
        return this;
    }
    public Notification setProduct(String product) {
        this.product = product;
        return this;
    }
    public Notification setGroup(String group) {
        this.group = group;
        return this;
    }
    public Notification setCoords(LatLng coords) {
        this.coords = coords;
        return this;
    }
    //endregion

    public void show()
    {
        // The tap intent always asks MainActivity for the map view through
        // PARAM_NOTIFICATION_VIEW.
        final Intent intent = new Intent(this.context, MainActivity.class);
        intent.putExtra(PARAM_NOTIFICATION_VIEW, "VIEW_MAP");
        if(MainActivity.loggedInDomains.contains(product)) {
            intent.putExtra("triggered-app", this.product);
            Log.d("NOTIFICATION_INTENT","Added notification for " + this.product + ": " + this.title);
        }
        if(this.coords != null) {
            intent.putExtra("coords.lat", this.coords.latitude);
            intent.putExtra("coords.long", this.coords.longitude);
        }
        // The counter and callback move only for a logged-in product whose group is
        // "nuevo_mensaje"; the callback is skipped while none is registered.
        if( MainActivity.loggedInDomains.contains(product) && this.group != null && this.group != "" && this.group.equals("nuevo_mensaje")) {
            MainActivity.Notificaciones_SMS++;

            if (MainActivity.onNotificationArrived != null)
                MainActivity.onNotificationArrived.onNotificationArrived();


        }

        // Extras do not count when PendingIntents are matched, so every call matches the previous
        // one. FLAG_CANCEL_CURRENT cancels that one and creates a new one with this call's extras,
        // leaving older notifications with cancelled tap intents.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // A missing or unknown icon name falls back to a system alert icon.
        int iconId = icon != null ? context.getResources().getIdentifier(icon, "drawable", context.getPackageName()) : 0;
        // Color.parseColor accepts forms such as "#FF0000" or "red" and throws
        // IllegalArgumentException on other text; BigTextStyle shows the full content when the
        // notification is expanded.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, channel)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(iconId != 0 ? iconId : android.R.drawable.ic_dialog_alert)
                        .setColor(color != null ? Color.parseColor(color) : NotificationCompat.COLOR_DEFAULT)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setSound(defaultSoundUri)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                        .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Resources res = this.context.getResources();
                NotificationChannel exist = notificationManager.getNotificationChannel(this.channel);
                // A channel that exists without a group is deleted so it can be recreated inside a
                // group; for a channel that already exists, creating it again only updates its
                // name and description.
                if(exist != null && exist.getGroup() == null)
                    notificationManager.deleteNotificationChannel(exist.getId());
                // Channel and group labels come from string resources named after them, falling
                // back to the raw ids when no such resource exists.
                int resId = res.getIdentifier("channel_name_" + this.channel, "string", this.context.getPackageName());
                String channelName = resId != 0 ? res.getText(resId).toString() : this.channel;
                // The group id is the channel text before the first "_", so "alerts_high" goes to
                // group "alerts" and "default" to group "default".
                String groupId= this.channel.split("_")[0];
                int resIdGroup = res.getIdentifier("channel_group_name_" + groupId, "string", this.context.getPackageName());
                String groupName = resIdGroup != 0 ? res.getText(resIdGroup).toString() : groupId;
                notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(groupId, groupName));
                NotificationChannel channel = new NotificationChannel(this.channel, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setGroup(groupId);
                int descrId = res.getIdentifier("channel_description_" + this.channel, "string", this.context.getPackageName());
                if(descrId != 0)
                    channel.setDescription(res.getText(descrId).toString());
                notificationManager.createNotificationChannel(channel);
            }
            // Posting is skipped when the notification service is unavailable.
            notificationManager.notify(this.tag, this.id, notificationBuilder.build());
        }
    }
}
