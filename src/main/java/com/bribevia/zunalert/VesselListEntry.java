/*
 * Binds one vessel to a row of the vessel list: its name, the relative time of its last report,
 * alert icons, a send-acknowledgement button, a messages button and an unread badge. The vessel's
 * alert type codes decide which icons show, and several icons carry a string resource id as their
 * tag rather than text. The messages button hands the vessel's identifiers to the
 * MessagesClickListener given to the constructor. The acknowledgement button starts a SendAckTask
 * unless TaskManager already counts one under that task type.
 */
package com.bribevia.zunalert;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import com.bribevia.zunalert.async.SendAckTask;
import com.bribevia.zunalert.data.ParcelableVesselEntry;

/**
 * Representa un elemento de la lista de embarcaciones.
 */
public class VesselListEntry implements AdapterEntry {
    /**
     * Looks up each child view once from the row layout created by onCreateView, so binding does
     * not search the view tree again.
     */
    public static class VesselListEntryViewHolder extends RecyclerView.ViewHolder {
        private TextView label, snippet, badge_messages;
        private AppCompatImageButton sos, fueraDeZona, velocidadLenta, transmision, view_messages;
        private Button sendAck;


        public VesselListEntryViewHolder(View view) {
            super(view);
            label = view.findViewById(R.id.widget_label);
            snippet = view.findViewById(R.id.widget_snippet);
            sos = view.findViewById(R.id.alerta_sos);
            fueraDeZona = view.findViewById(R.id.alerta_fuera_de_zona);
            velocidadLenta = view.findViewById(R.id.alerta_velocidad_lenta);
            transmision = view.findViewById(R.id.alerta_transmission);
            sendAck = view.findViewById(R.id.send_ack);
            view_messages = view.findViewById(R.id.view_messages);
            badge_messages = view.findViewById(R.id.badge_messages);

        }
    }

    public final ParcelableVesselEntry vessel;
    private final int userId;
    private final MessagesClickListener mOnMsgClickListener;
    private static final int COLOR_ALTERNATE_ROW = Color.parseColor("#EEEEEE");
    private static final int COLOR_TRANSMITTING = Color.parseColor("#00cb00");
    private static final int COLOR_NO_TRANSMITTING = Color.parseColor("#ffff00");
    /**
     * A ColorStateList with a single empty state set matches every state, so the tint stays one
     * fixed color whatever state the button is in.
     */
    private static final ColorStateList TRANSMITTING = new ColorStateList(new int[][]{ new int[0] }, new int[]{ COLOR_TRANSMITTING });
    private static final ColorStateList NO_TRANSMITTING = new ColorStateList(new int[][]{ new int[0] }, new int[]{ COLOR_NO_TRANSMITTING });

    public VesselListEntry(ParcelableVesselEntry vessel, int userId, MessagesClickListener onMsgClickListener) {
        this.vessel = vessel;
        this.userId = userId;
        this.mOnMsgClickListener = onMsgClickListener;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.widget_vessel_list_entry, parent, false);
    }

    @SuppressWarnings("ResourceType")
    public void bindViewHolder(RecyclerView.ViewHolder uncastedHolder) {
        if (!(uncastedHolder instanceof VesselListEntryViewHolder))
            return;

        final VesselListEntryViewHolder holder = (VesselListEntryViewHolder)uncastedHolder;

        // Odd adapter positions get the grey background and even ones get white, so position 3 is
        // grey. Both branches set a color so a recycled row does not keep its old one.
        if ((holder.getAdapterPosition() % 2) != 0) {
            holder.itemView.setBackgroundColor(COLOR_ALTERNATE_ROW);
        } else {
            holder.itemView.setBackgroundColor(Color.WHITE);
        }

        holder.label.setText(vessel.name);

        holder.snippet.setText(vessel.getRelativeTimeSpanString());

        // Códigos de tipo de alerta: 6 SOS, 4 sin transmisión, 1/9 área prohibida,
        // 11 aviso de geocerca, 2/8 velocidad
        if (vessel.checkType(6)) {
            // An acknowledged SOS (estadoSOS 2) shows a check image; otherwise image 0 clears the
            // icon. The chosen string id goes into the tag.
            int text = 0;
            if (vessel.estadoSOS==2) {
                holder.sos.setImageResource(R.drawable.ic_check_black_20dp);
                text = R.string.popup_notification_sos_ack;
            } else {
                holder.sos.setImageResource(0);
                text = R.string.popup_notification_sos;
            }
            holder.sos.setTag(text);
            holder.sos.setVisibility(View.VISIBLE);

            // The send button appears only for an SOS alert in state 1 that has no type 4 alert;
            // estadoACK 2 switches its label to resend.
            boolean ack = (
                !vessel.checkType(4) &&
                (vessel.estadoSOS == 1));
            int ackText = (vessel.estadoACK == 2?R.string.action_resend_ack:R.string.action_send_ack);

            holder.sendAck.setVisibility(ack ?View.VISIBLE:View.GONE);
            holder.sendAck.setText(ackText);
        } else {
            // INVISIBLE keeps the icon's space so the other icons do not shift, while the send
            // button is removed from the layout.
            holder.sos.setVisibility(View.INVISIBLE);
            holder.sendAck.setVisibility(View.GONE);
        }

        holder.view_messages .setVisibility((vessel.gestion_mensajes > 0) ? View.VISIBLE : View.GONE);
        // Blue when messages are available or any SOS state is set, grey otherwise.
        int messagesColor = (vessel.num_mensajes_disponibles > 0 || vessel.estadoSOS > 0) ? Color.BLUE : Color.GRAY;
        holder.view_messages.setColorFilter(messagesColor);

        // The click listener is attached only while the button is visible. It passes the vessel
        // id, last download date, name, isn and a pending-messages flag, which is computed by the
        // same rule as the color above.
        if (holder.view_messages.getVisibility() == View.VISIBLE) {
            holder.view_messages.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                           Boolean hayMensajePendiente= false;

                            if (vessel.num_mensajes_disponibles > 0 || vessel.estadoSOS > 0 )  hayMensajePendiente= true;
                            mOnMsgClickListener.onElementClick(
                                    vessel.id_isn_imei,
                                    vessel.fecha_ult_descarga,
                                    vessel.name,
                                    vessel.isn, hayMensajePendiente);

                        }
                    }
            );
        }

        holder.badge_messages.setVisibility((vessel.num_mensajes_sin_leer > 0) ? View.VISIBLE : View.GONE);

        if (holder.badge_messages.getVisibility()==View.VISIBLE) {

            // Moves the badge by a pixel offset chosen by digit count: 12 unread sets x to 0, and
            // 3 unread sets x to 8.
            if (vessel.num_mensajes_sin_leer >= 10) {
                holder.badge_messages.setX(0);
            } else {
                holder.badge_messages.setX(8);

            }
            holder.badge_messages.setText(String.valueOf(vessel.num_mensajes_sin_leer));
        }

        if (holder.sendAck.getVisibility() == View.VISIBLE) {
            holder.sendAck.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Only one acknowledgement request may be registered at a time across all
                        // rows, because the check is on the task type category and not on this
                        // vessel.
                        if (TaskManager.count(SendAckTask.TASK_TYPE)>0) {
                            // Ya hay uno en ejecución. Salir sin solicitar otro.
                            return;
                        }

                        new SendAckTask(userId, vessel.isn).execute((Void) null);

                        // The label changes to resend right after launching, without waiting for
                        // the task's result.
                        holder.sendAck.setText(R.string.action_resend_ack);
                    }
                }
            );
        }

        // Tint lists need API 21, so older devices get a plain background color instead. Yellow
        // marks a type 4 alert, and green is used otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.transmision.setBackgroundTintList((vessel.checkType(4) ? NO_TRANSMITTING : TRANSMITTING));
        } else {
            holder.transmision.setBackgroundColor(vessel.checkType(4) ? COLOR_NO_TRANSMITTING : COLOR_TRANSMITTING);
        }
        holder.transmision.setTag((vessel.checkType(4) ? R.string.popup_notification_no_transmission : R.string.popup_notification_transmitting));

        // The geofence warning (11) is checked first, so when both it and a prohibited-area code
        // are set, only the geofence text goes into the tag.
        if (vessel.checkType(11)) {
            holder.fueraDeZona.setVisibility(View.VISIBLE);
            holder.fueraDeZona.setTag(R.string.popup_notification_geofence_warning);
        } else if (vessel.checkType(1) || vessel.checkType(9)) {
            holder.fueraDeZona.setVisibility(View.VISIBLE);
            holder.fueraDeZona.setTag(R.string.popup_notification_prohibited_area);
        } else {
            holder.fueraDeZona.setVisibility(View.INVISIBLE);
        }

        // The low-speed icon shows for codes 2 or 8, and otherwise stays INVISIBLE to hold its
        // place.
        holder.velocidadLenta.setVisibility((vessel.checkType(2) || vessel.checkType(8) ? View.VISIBLE : View.INVISIBLE));
    }
}
