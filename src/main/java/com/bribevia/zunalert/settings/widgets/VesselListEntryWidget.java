/*
 * Shows one vessel's alert state as a list row in two ways: through the BaseWidget getView, or as
 * a RecyclerView entry via onCreateView and bindViewHolder. Both paths set icon visibility from
 * vessel.checkType codes and estadoSOS. Both show a send-ack button that starts a SendAckTask for
 * this user and vessel isn unless one is already counted as running. The bind path also shows the
 * sosAck icon, and for type 11 tags the zone icon with a different popup message.
 */
package com.bribevia.zunalert.settings.widgets;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bribevia.zunalert.AdapterEntry;
import com.bribevia.zunalert.R;
import com.bribevia.zunalert.TaskManager;
import com.bribevia.zunalert.async.SendAckTask;
import com.bribevia.zunalert.data.ParcelableVesselEntry;

public class VesselListEntryWidget extends BaseWidget<VesselListEntryWidget> implements AdapterEntry {
    private final ParcelableVesselEntry vessel;
    private final int userId;

    public VesselListEntryWidget(ParcelableVesselEntry vessel, int userId){
        // The vessel name is the label; the empty key means no preference is read or written.
        super("", vessel.name);
        this.vessel = vessel;
        this.userId = userId;
    }

    @Override
    public View getView(LayoutInflater inflater, ViewGroup parent) {
        // The base view is cached, but the icon and button state below is worked out again on
        // every call.
        View view = super.getView(inflater, parent);

        ImageButton sos = view.findViewById(R.id.alerta_sos);
        ImageButton fueraDeZona = view.findViewById(R.id.alerta_fuera_de_zona);
        ImageButton velocidadLenta = view.findViewById(R.id.alerta_velocidad_lenta);
        ImageButton transmision = view.findViewById(R.id.alerta_transmission);
        Button sendAck = view.findViewById(R.id.send_ack);

        if (vessel.checkType(6)) {
            // The ack button needs type 6, no type 4, and estadoSOS 1. For example, types 6 and 4
            // with estadoSOS 1 show the SOS icon but hide the button.
            boolean ack = !vessel.checkType(4) && vessel.estadoSOS == 1;
            Log.d("ESTADO_SOS", "" + vessel.estadoSOS);
            sos.setVisibility(vessel.estadoSOS == 1 ? View.VISIBLE : View.GONE);
            sendAck.setVisibility(ack ? View.VISIBLE : View.GONE);
            // estadoACK 2 picks the resend label.
            sendAck.setText(vessel.estadoACK == 2 ? R.string.action_resend_ack : R.string.action_send_ack);
        }else{
            // INVISIBLE keeps the icon's space in the layout, whereas GONE on the button removes
            // it.
            sos.setVisibility(View.INVISIBLE);
            sendAck.setVisibility(View.GONE);
        }

        // The click listener is attached only while the button is visible.
        if (sendAck.getVisibility() == View.VISIBLE) {
            sendAck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skip while an acknowledgement is still being sent
                    if (TaskManager.count(SendAckTask.TASK_TYPE) > 0)
                        return;
                    new SendAckTask(userId, vessel.isn).execute((Void) null);
                    // The label changes to resend as soon as the task starts, without waiting for
                    // its result.
                    sendAck.setText(R.string.action_resend_ack);
                }
            });
        }
        // Type 4 removes the transmission icon from the layout.
        transmision.setVisibility(vessel.checkType(4) ? View.GONE : View.VISIBLE);

        if (vessel.checkType(1) || vessel.checkType(9)) {
            fueraDeZona.setVisibility(View.VISIBLE);
        } else {
            fueraDeZona.setVisibility(View.INVISIBLE);
        }

        velocidadLenta.setVisibility(vessel.checkType(2) || vessel.checkType(8) ? View.VISIBLE : View.INVISIBLE);


        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        // Inflates the same layout as getLayout without filling anything; bindViewHolder fills the
        // views.
        return inflater.inflate(R.layout.widget_vessel_list_entry, parent, false);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder) {
        // Holders of any other type are left untouched.
        if(holder instanceof VesselListEntryWidgetViewHolder) {
            final VesselListEntryWidgetViewHolder vesselHolder = ((VesselListEntryWidgetViewHolder) holder);
            vesselHolder.label.setText(vessel.name);
            // The snippet shows the vessel's relative time text, not the widget's snippet field.
            vesselHolder.snippet.setText(vessel.getRelativeTimeSpanString());

            if (vessel.checkType(6)) {
                boolean ack = !vessel.checkType(4) && vessel.estadoSOS == 1;
                Log.d("ESTADO_SOS", "" + vessel.estadoSOS);
                vesselHolder.sos.setVisibility(vessel.estadoSOS == 1 ? View.VISIBLE : View.GONE);
                // The SOS icon needs estadoSOS 1 and this one needs 2, so no more than one of them
                // is visible.
                vesselHolder.sosAck.setVisibility(vessel.estadoSOS == 2 ? View.VISIBLE : View.GONE);
                vesselHolder.sendAck.setVisibility(ack ? View.VISIBLE : View.GONE);
                vesselHolder.sendAck.setText(vessel.estadoACK == 2 ? R.string.action_resend_ack : R.string.action_send_ack);
            } else {
                vesselHolder.sos.setVisibility(View.INVISIBLE);
                vesselHolder.sosAck.setVisibility(View.GONE);
                vesselHolder.sendAck.setVisibility(View.GONE);
            }

            if (vesselHolder.sendAck.getVisibility() == View.VISIBLE) {
                vesselHolder.sendAck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Skip while an acknowledgement is still being sent
                        if (TaskManager.count(SendAckTask.TASK_TYPE) > 0)
                            return;
                        new SendAckTask(userId, vessel.isn).execute((Void) null);
                        vesselHolder.sendAck.setText(R.string.action_resend_ack);
                    }
                });
            }

            // Type 11 takes precedence over 1 and 9. The tag holds the string resource id for the
            // popup text, so types 11 and 1 together tag the geofence warning.
            if (vessel.checkType(11)) {
                vesselHolder.fueraDeZona.setVisibility(View.VISIBLE);
                vesselHolder.fueraDeZona.setTag(R.string.popup_notification_geofence_warning);
            } else if (vessel.checkType(1) || vessel.checkType(9)) {
                vesselHolder.fueraDeZona.setVisibility(View.VISIBLE);
                vesselHolder.fueraDeZona.setTag(R.string.popup_notification_prohibited_area);
            } else {
                vesselHolder.fueraDeZona.setVisibility(View.INVISIBLE);
            }

            // Types 2 and 8 both show the slow-speed icon; otherwise it keeps its space but stays
            // invisible.
            vesselHolder.velocidadLenta.setVisibility(vessel.checkType(2) || vessel.checkType(8) ? View.VISIBLE : View.INVISIBLE);
            vesselHolder.transmision.setVisibility(vessel.checkType(4) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public int getLayout() {
        return R.layout.widget_vessel_list_entry;
    }

    /**
     * Looks up each child view once per inflated row. The private fields are still readable by the
     * enclosing widget class.
     */
    public static class VesselListEntryWidgetViewHolder extends RecyclerView.ViewHolder{
        private TextView label;
        private TextView snippet;
        private ImageButton sos;
        private ImageButton sosAck;
        private ImageButton fueraDeZona;
        private ImageButton velocidadLenta;
        private ImageButton transmision;
        private Button sendAck;

        public VesselListEntryWidgetViewHolder(View view) {
            super(view);
            Log.e("TEST", "SE LLAMA A ESTA FUNCION");
            label = view.findViewById(R.id.widget_label);
            snippet = view.findViewById(R.id.widget_snippet);
            sos = view.findViewById(R.id.alerta_sos);
            sosAck = view.findViewById(R.id.alerta_sos_ack);
            fueraDeZona = view.findViewById(R.id.alerta_fuera_de_zona);
            velocidadLenta = view.findViewById(R.id.alerta_velocidad_lenta);
            transmision = view.findViewById(R.id.alerta_transmission);
            sendAck = view.findViewById(R.id.send_ack);
        }
    }
}
