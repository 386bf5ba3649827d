/*
 * Carries one text message (text, date, incoming flag, sender) between Android components as a
 * Parcelable, and builds it from JSON. DbHelper stores these fields in the messages table and
 * reads rows back into this type. The Parcel constructor and writeToParcel must stay in the same
 * order.
 */
package com.bribevia.zunalert.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.security.InvalidParameterException;

import org.json.JSONException;
import org.json.JSONObject;

public class ParcelableMessageEntry implements Parcelable {
    public final String texto_mensaje;
    public final String fecha_mensaje;
    public final Boolean entrada;
    public final String emisor;

    public ParcelableMessageEntry(String _txtmensaje, String _fechamensaje, Boolean _entrada, String _emisor){
        this.texto_mensaje = _txtmensaje;
        this.fecha_mensaje = _fechamensaje;
        this.entrada = _entrada;
        this.emisor = _emisor;
    }

    /**
     * Reads in writeToParcel's order: text, date, flag as a one-element boolean array, then
     * sender.
     */
    protected ParcelableMessageEntry(Parcel in){
        texto_mensaje = in.readString();
        fecha_mensaje = in.readString();
        boolean[] _entrada = new boolean[1];
        in.readBooleanArray(_entrada);
        entrada = _entrada[0];
        emisor = in.readString();
    }

    public static final Creator<ParcelableMessageEntry> CREATOR = new Creator<ParcelableMessageEntry>() {
        @Override
        public ParcelableMessageEntry createFromParcel(Parcel in) {
            return new ParcelableMessageEntry(in);
        }

        @Override
        public ParcelableMessageEntry[] newArray(int size) {
            return new ParcelableMessageEntry[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(texto_mensaje);
        dest.writeString(fecha_mensaje);
        // entrada is a Boolean unboxed here, so it must be non-null when parcelling.
        dest.writeBooleanArray(new boolean[] { entrada });
        dest.writeString(emisor);
    }

    /**
     * The JSON keys differ from the field names ("mensaje", "fecha", "mensaje_entrante",
     * "emisor"). Any missing or wrongly typed key throws InvalidParameterException wrapping the
     * JSONException.
     */
    public static ParcelableMessageEntry unserialize(JSONObject json) {
        try {
            String mensaje = json.getString("mensaje");
            String fecha = json.getString("fecha");
            Boolean mensajeEntrante = json.getBoolean("mensaje_entrante");
            String emisor = json.getString("emisor");

            return new ParcelableMessageEntry(mensaje, fecha, mensajeEntrante,emisor);
        }
        catch(JSONException e) {
            throw (InvalidParameterException)new InvalidParameterException("Invalid ParcelableMessageEntry object").initCause(e);
        }
    }
}
