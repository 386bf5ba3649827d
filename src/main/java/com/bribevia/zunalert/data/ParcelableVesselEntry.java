/*
 * Represents one vessel or device entry with an alert bitmask, a last-report date, SOS/ACK states
 * and message counters, and passes it between Android components as a Parcelable. The Parcel
 * constructor and writeToParcel must list the twelve fields in the same order.
 * getRelativeTimeSpanString turns date into relative-time text and caches it, and checkType tests
 * single bits of alertas.
 */
package com.bribevia.zunalert.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ParcelableVesselEntry implements Parcelable {
    public final int id;
    public final String isn;
    public final String name;
    public final int alertas;
    public final String date;
    public final int estadoSOS , estadoACK;
    public final int id_isn_imei;
    public final int gestion_mensajes;
    public final int num_mensajes_disponibles;      // nº de mensajes de texto disponibles
    public       int num_mensajes_sin_leer;         // nº de mensajes de texto sin leer
    public       String fecha_ult_descarga;         // fecha última descarga de mensajes de este dispositivo
    /**
     * Cache for getRelativeTimeSpanString. It is not written to the Parcel, so an unparcelled copy
     * computes it again.
     */
    private String relativeTimeSpan;

    public ParcelableVesselEntry(int _id, String _isn, String _name, int _alertas, String _date, int _estadoSOS, int _estadoACK, int _id_isn_imei,int _gestion_mensajes, int _num_mensajes_disponibles, int _num_mensajes_sin_leer, String _fecha_ult_descarga )
    {
        this.id = _id;
        this.isn = _isn;
        this.name = _name;
        this.alertas = _alertas;
        this.date = _date;
        this.estadoSOS = _estadoSOS;
        this.estadoACK = _estadoACK;
        this.id_isn_imei = _id_isn_imei;
        this.gestion_mensajes = _gestion_mensajes;
        this.num_mensajes_disponibles = _num_mensajes_disponibles;
        this.num_mensajes_sin_leer = _num_mensajes_sin_leer;
        this.fecha_ult_descarga = _fecha_ult_descarga;

    }

    protected ParcelableVesselEntry(Parcel in) {
        id = in.readInt();
        isn = in.readString();
        name = in.readString();
        alertas = in.readInt();
        date = in.readString();
        estadoSOS = in.readInt();
        estadoACK = in.readInt();
        id_isn_imei = in.readInt();
        gestion_mensajes = in.readInt();
        num_mensajes_disponibles = in.readInt();
        num_mensajes_sin_leer = in.readInt();
        fecha_ult_descarga = in.readString();
    }

    public static final Creator<ParcelableVesselEntry> CREATOR = new Creator<ParcelableVesselEntry>() {
        @Override
        public ParcelableVesselEntry createFromParcel(Parcel in) {
            return new ParcelableVesselEntry(in);
        }

        @Override
        public ParcelableVesselEntry[] newArray(int size) {
            return new ParcelableVesselEntry[size];
        }
    };

    /**
     * Returns false when alertas is -1, even though -1 has every bit set. For example, alertas = 5
     * (binary 101) makes checkType(0) and checkType(2) true and checkType(1) false.
     */
    public boolean checkType(int type) {
        return alertas != -1 && (alertas >> type & 1) == 1;
    }

    /**
     * date must hold at least 14 digits laid out as yyyyMMddHHmmss and is read as UTC. A shorter
     * string throws StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
     * The text is computed once and returned unchanged on later calls, even as time passes.
     */
    public String getRelativeTimeSpanString() {
        if (relativeTimeSpan == null) {
            // now is captured before calendar.set reuses the same instance. set leaves the
            // milliseconds field at its current value.
            Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
            long now = calendar.getTimeInMillis();

            calendar.set(
                    Integer.parseInt(date.substring(0, 4)),
                    Integer.parseInt(date.substring(4, 6)) - 1, // Calendar.MONTH starts at zero.
                    Integer.parseInt(date.substring(6, 8)),
                    Integer.parseInt(date.substring(8, 10)),
                    Integer.parseInt(date.substring(10, 12)),
                    Integer.parseInt(date.substring(12, 14))
            );

            // MINUTE_IN_MILLIS is the minimum resolution, so gaps shorter than a minute are
            // reported in minutes rather than seconds.
            relativeTimeSpan = DateUtils.getRelativeTimeSpanString(calendar.getTimeInMillis(), now, DateUtils.MINUTE_IN_MILLIS).toString();
        }

        return relativeTimeSpan;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(isn);
        dest.writeString(name);
        dest.writeInt(alertas);
        dest.writeString(date);
        dest.writeInt(estadoSOS);
        dest.writeInt(estadoACK);
        dest.writeInt(id_isn_imei);
        dest.writeInt(gestion_mensajes);
        dest.writeInt(num_mensajes_disponibles);
        dest.writeInt(num_mensajes_sin_leer);
        dest.writeString(fecha_ult_descarga);
    }

    /**
     * Returns name, so views that render objects through toString, such as ArrayAdapter, show the
     * vessel name.
     */
    @Override
    public String toString() {
        return name;
    }
}
