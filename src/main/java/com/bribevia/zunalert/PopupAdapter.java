/*
 * Fills the inner contents of a Google Maps marker info window for a vessel. The marker's snippet
 * is used as an id to look up VesselData, and the result fills one popup view that is inflated
 * once and refilled on each call. getInfoWindow returns null, so the map keeps its default frame
 * and asks getInfoContents for the inner view. Alert rows, the title and the details text are
 * rebuilt on every call, and the whole popup is hidden when no vessel matches the id.
 */
package com.bribevia.zunalert;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.bribevia.zunalert.data.VesselData;

import java.util.Locale;

/**
 * Adaptador para información del barco.
 */
public class PopupAdapter implements GoogleMap.InfoWindowAdapter {

    /**
     * Taken from the inflater in the constructor and used only to resolve the end-of-contract
     * label.
     */
    private Context context;

    /**
     * Created on the first getInfoContents call and reused afterwards, so every view inside it
     * must be reset on each call rather than assumed fresh.
     */
    private View popup = null;
    private LayoutInflater inflater = null;

    public PopupAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
        this.context = inflater.getContext();
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return(null);
    }

    @SuppressWarnings("ResourceType")
    @Override
    public View getInfoContents(Marker marker) {
        if (popup == null)
            popup=inflater.inflate(R.layout.map_popup, null);

        // The snippet carries the vessel id, not display text; a null result means no matching
        // vessel and leads to the hidden popup at the end.
        VesselData vessel = VesselData.getById(marker.getSnippet());

        String fecha, registro, contrato;

        if (vessel != null) {
            popup.setVisibility(View.VISIBLE);

            fecha = CalendarUtils.convertDbDateTimeToLocalString(vessel.fecha);
            registro = CalendarUtils.convertDbDateTimeToVesselString(vessel.fecha, vessel.coords, vessel.name);
            contrato = CalendarUtils.convertDbDateTimeToGMTString(vessel.finContrato);

            TextView title = popup.findViewById(R.id.title);
            // Visibility depends on the vessel's name, but the text shown is the marker's title.
            if (vessel.name != null && !vessel.name.isEmpty()) {
                title.setText(marker.getTitle());
                title.setVisibility(View.VISIBLE);
            } else {
                title.setVisibility(View.GONE);
            }


            LinearLayout problems = popup.findViewById(R.id.problems);
            // Clears the rows from the previous call, because the popup view is reused; without
            // this, alerts from earlier markers would pile up.
            problems.removeAllViews();

            int count = 0;

            // Códigos de tipo de alerta: 6 SOS, 4 sin transmisión, 1/9 área prohibida,
            // 11 aviso de geocerca, 2/8 velocidad
            if (vessel.checkType(6)) {
                TextView alert = new TextView(inflater.getContext());
                if (vessel.estadoSOS==2)
                    alert.setText(R.string.popup_notification_sos_ack);
                else
                    alert.setText(R.string.popup_notification_sos);
                alert.setBackgroundColor(Color.RED);
                alert.setTextColor(Color.WHITE);
                problems.addView(alert);
                count++;
            }
            if (vessel.checkType(4)) {
                TextView alert = new TextView(inflater.getContext());
                alert.setText(R.string.popup_notification_no_transmission);
                alert.setBackgroundColor(Color.YELLOW);
                alert.setTextColor(Color.BLACK);
                problems.addView(alert);
                count++;
            }
            // Rows are added in this fixed order, so when several alerts apply the SOS row sits
            // above the others.
            if (vessel.checkType(1) || vessel.checkType(9)) {
                TextView alert = new TextView(inflater.getContext());
                alert.setText(R.string.popup_notification_prohibited_area);
                alert.setBackgroundColor(Color.parseColor("#ff69b4"));
                alert.setTextColor(Color.WHITE);
                problems.addView(alert);
                count++;
            }
            if (vessel.checkType(11)) {
                TextView alert = new TextView(inflater.getContext());
                alert.setText(R.string.popup_notification_geofence_warning);
                alert.setBackgroundColor(Color.parseColor("#ff69b4"));
                alert.setTextColor(Color.WHITE);
                problems.addView(alert);
                count++;
            }
            if (vessel.checkType(2) || vessel.checkType(8)) {
                TextView alert = new TextView(inflater.getContext());
                alert.setText(R.string.popup_notification_low_speed);
                alert.setBackgroundColor(Color.parseColor("#cc8400"));
                alert.setTextColor(Color.WHITE);
                problems.addView(alert);
                count++;
            }

            // The count lets the container collapse when no alert applied; a vessel with only type
            // 11 gives a count of 1 and a visible container.
            if (count > 0) {
                problems.setVisibility(View.VISIBLE);
            } else {
                problems.setVisibility(View.GONE);
            }

            TextView snippet = popup.findViewById(R.id.snippet);
            // The details block is shown only when a speed string exists. Speed is parsed as a
            // number and shown with two decimals, so "3.456" becomes 3.46 Kn with the default
            // locale's separator. Rotation is shown as the course with one decimal.
            if (vessel.speed != null && !vessel.speed.isEmpty()) {
                String snip = formatCoords(vessel.coords) + "\n" +
                        String.format(Locale.getDefault(), "S: %.2f Kn", Double.parseDouble(vessel.speed)) + "\n" +
                        String.format(Locale.getDefault(), "C: %.1f\u00B0", vessel.rotation);
                // The contract line is skipped when the converted date is empty or the literal
                // text "null"; otherwise only its first ten characters are kept.
                if (!contrato.isEmpty() && !"null".equals(contrato))
                    snip += "\n"+context.getString(R.string.popup_end_of_contract)+": "+contrato.substring(0,10);
                snip += "\n\n"+fecha+"\n"+registro;
                snippet.setText(snip);
                snippet.setVisibility(View.VISIBLE);

            } else {
                snippet.setVisibility(View.GONE);
            }

        } else {
            popup.setVisibility(View.GONE);
        }

        return popup;
    }

    /**
     * Turns a LatLng into degrees and decimal minutes on two lines. For example, latitude -12.5
     * gives 12 whole degrees and 0.5 × 60 = 30 minutes, so the result is "Lat: 12° 30.00' S". The
     * hemisphere letter uses a strict > 0 test, so exactly 0 is labelled S or W. Numbers follow
     * the default locale, so the decimal mark may be a comma.
     */
    private String formatCoords(LatLng coords) {
        String label, value;
        int val;

        label = "";

        // Flooring the absolute value splits negative coordinates the same way as positive ones,
        // and the sign is carried only by the letter.
        val = (int)Math.floor(Math.abs(coords.latitude));
        value = String.format(Locale.getDefault(), "%d\u00B0 %.2f'", val, (Math.abs(coords.latitude)-val)*60);
        label += "Lat: " + value + (coords.latitude > 0 ? " N" : " S")+"\nLong: ";

        val = (int)Math.floor(Math.abs(coords.longitude));
        value = String.format(Locale.getDefault(), "%d\u00B0 %.2f'", val, (Math.abs(coords.longitude)-val)*60);
        label += value + (coords.longitude > 0 ? " E" : " W");

        return label;
    }
}
