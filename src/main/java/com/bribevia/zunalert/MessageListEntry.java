/*
 * Adapts one stored message to a list row. onCreateView inflates message_list_row, and
 * bindViewHolder fills a MessageListEntryViewHolder built on that layout with the message text,
 * the sender and a date converted from its database form to a local string.
 */
package com.bribevia.zunalert;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bribevia.zunalert.data.ParcelableMessageEntry;

/**
 * One message row of a vessel: text, sender and local date.
 */
public class MessageListEntry implements AdapterEntry {
    public final ParcelableMessageEntry message;

    /**
     * The user and vessel name the list passes along are not shown: the list is one vessel's.
     */
    public MessageListEntry(ParcelableMessageEntry message, int userId, String nombre_barco, String isn) {
        this.message = message;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.message_list_row, parent, false);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder uncastedHolder) {
        // A holder of another type is left unbound rather than cast.
        if (!(uncastedHolder instanceof MessageListEntryViewHolder))
            return;

        MessageListEntryViewHolder holder = (MessageListEntryViewHolder) uncastedHolder;
        holder.text.setText(message.texto_mensaje);
        holder.sender.setText(message.emisor);
        // The date is converted from its stored format to a local string on each bind.
        holder.date.setText(CalendarUtils.convertDbDateTimeToLocalString(message.fecha_mensaje));
    }

    public static class MessageListEntryViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per row view, so binding only sets text.
         */
        private final TextView text, sender, date;

        public MessageListEntryViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.message_text);
            sender = view.findViewById(R.id.message_sender);
            date = view.findViewById(R.id.message_date);
        }
    }
}
