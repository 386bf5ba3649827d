/*
 * Holds one vessel position report read from JSON and turns it into a Google Maps marker. Each
 * instance built by unserialize is also stored in a static map under up to three string keys, and
 * the marker snippet carries one of those same keys so a tapped marker can be looked up again
 * through getById. The marker's icon depends on isOldPosition, id and the tipo bits, and its tint
 * comes from getColor. The class is Parcelable, so writeToParcel and the Parcel constructor must
 * read and write the fields in the same order.
 */
package com.bribevia.zunalert.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bribevia.zunalert.R;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VesselData implements Parcelable {
    public final String fecha;
    public final int id;
    public final int isnImeiId;
    public final String isn;
    public final String finContrato;
    public final String name;
    public final LatLng coords;
    public final float rotation;
    public final String speed;
    /**
     * Chooses the "T" or "L" suffix of every lookup key and the smaller icon set in getMarker.
     */
    public final boolean isOldPosition;
    /**
     * Bit flags tested through checkType; unserialize stores -1 when the JSON has no "tipo", and
     * getColor then falls back to sos and alerta.
     */
    public final int tipo;
    public final int estadoSOS;

    private final boolean alerta;
    private final boolean sos;

    /**
     * Keys look like "id:7_<fecha>_L"; one instance can sit under several keys, and the first
     * instance stored for a key keeps it.
     */
    private static final Map<String, VesselData> vesselDataInstances = new HashMap<>();

    /**
     * Reads fields in exactly the order writeToParcel writes them. Unlike the builder constructor,
     * it does not register the instance in the lookup map.
     */
    protected VesselData(Parcel in) {
        fecha = in.readString();
        id = in.readInt();
        isnImeiId = in.readInt();
        isn = in.readString();
        name = in.readString();
        coords = in.readParcelable(LatLng.class.getClassLoader());
        rotation = in.readFloat();
        speed = in.readString();
        // The three booleans travel as one array, so its size and index order must match
        // writeToParcel.
        boolean[] myBoolArray = new boolean[3];
        in.readBooleanArray(myBoolArray);
        isOldPosition = myBoolArray[0];
        alerta = myBoolArray[1];
        sos = myBoolArray[2];
        tipo = in.readInt();
        estadoSOS = in.readInt();
        finContrato = in.readString();
    }

    public static final Creator<VesselData> CREATOR = new Creator<VesselData>() {
        @Override
        public VesselData createFromParcel(Parcel in) {
            return new VesselData(in);
        }

        @Override
        public VesselData[] newArray(int size) {
            return new VesselData[size];
        }
    };

    private VesselData(VesselDataBuilder in) {
        this.fecha = in.fecha;
        this.id = in.id;
        this.isnImeiId = in.isnImeiId;
        this.isn = in.isn;
        this.name = in.name;
        this.coords = in.coords;
        this.rotation = in.rotation;
        this.speed = in.speed;
        this.isOldPosition = in.isOldPosition;
        this.alerta = in.alerta;
        this.sos = in.sos;
        this.tipo = in.tipo;
        this.estadoSOS = in.estadoSOS;
        this.finContrato = in.finContrato;

        // With id 7 and isOldPosition true, the key is "id:7_<fecha>_T".
        String key = "id:" + this.id + "_" + this.fecha + "_" + (this.isOldPosition ? "T" : "L");
        // Ids of zero or less, including the -1 default from unserialize, are not registered. An
        // existing entry is never replaced, so a later instance with the same key cannot be
        // reached through getById.
        if (this.id > 0 && !vesselDataInstances.containsKey(key)) {
            vesselDataInstances.put(key, this);
        }

        key = "isn:" + this.isn + "_" + this.fecha + "_" + (this.isOldPosition ? "T" : "L");
        // A null or empty isn is skipped; unserialize stores "" when "isn" is missing.
        if (this.isn != null && !this.isn.isEmpty() && !vesselDataInstances.containsKey(key)) {
            vesselDataInstances.put(key, this);
        }

        key = "isn_imei_id:" + this.isnImeiId + "_" + this.fecha + "_" + (this.isOldPosition ? "T" : "L");
        if (this.isnImeiId > 0 && !vesselDataInstances.containsKey(key)) {
            vesselDataInstances.put(key, this);
        }
    }

    public MarkerOptions getMarker(final Context context) {
        MarkerOptions markerOptions = new MarkerOptions()
                .position(this.coords)
                .title(this.name)
                .rotation(this.rotation)
                .anchor(0.5f, 0.5f)
                .infoWindowAnchor(0.5f, 0.5f);

        Drawable icon;

        // Old positions with bit 2 or 8 set get a small circle. Other old positions get a small
        // arrow. Current positions get a large arrow when id > 0 and a large circle otherwise.
        if (isOldPosition && (checkType(2) || checkType(8))) {
             icon = ResourcesCompat.getDrawable(
                     context.getApplicationContext().getResources(),
                     R.drawable.ic_circle_black_12dp,
                     null
             );
        } else {
            icon = ResourcesCompat.getDrawable(
                    context.getApplicationContext().getResources(),
                    isOldPosition ? R.drawable.ic_navigation_black_12dp : (this.id > 0 ? R.drawable.ic_navigation_black_24dp : R.drawable.ic_circle_black_24dp),
                    null
            );
        }

        if (icon != null) {
            // mutate keeps the tint off the shared drawable state. The multiply value zeroes the
            // RGB channels and the add value then supplies getColor's RGB, so every pixel takes
            // that colour and keeps its own alpha.
            icon.mutate().setColorFilter(new LightingColorFilter(0xFF000000, this.getColor()));
            markerOptions.icon(getMarkerIconFromDrawable(icon));
        }

        // Each snippet call overwrites the one before it, so the isn_imei_id key wins over the isn
        // key, and the isn key wins over the id key. The chosen string equals a key the
        // constructor stored.
        if (this.id > 0) {
            markerOptions.snippet("id:" + this.id + "_" + this.fecha + "_" + (this.isOldPosition ? "T" : "L"));
        }

        if (this.isn != null && !this.isn.isEmpty()) {
            markerOptions.snippet("isn:" + this.isn + "_" + this.fecha + "_" + (this.isOldPosition ? "T" : "L"));
        }

        if (this.isnImeiId > 0) {
            markerOptions.snippet("isn_imei_id:" + this.isnImeiId + "_" + this.fecha + "_" + (this.isOldPosition ? "T" : "L"));
        }

        return markerOptions;
    }

    /**
     * When tipo is -1, sos beats alerta. Otherwise bits are checked in priority order 6, 4, then
     * 1/9/11, then 2/8. For example, tipo 80 (bits 4 and 6) gives red, because bit 6 is tested
     * first.
     */
    public int getColor() {
        if (this.tipo == -1) {
            if (this.sos) {
                return Color.RED;
            } else if (this.alerta) {
                return Color.parseColor("#cc8400");
            } else {
                return Color.parseColor("#00cb00");
            }
        } else {
            if (checkType(6)) {
                return Color.RED;
            } else if (checkType(4)) {
                return Color.YELLOW;
            } else if (checkType(1) || checkType(9) || checkType(11)) {
                return Color.parseColor("#ff69b4");
            } else if (checkType(2) || checkType(8)) {
                return Color.parseColor("#cc8400");
            } else {
                return Color.parseColor("#00cb00");
            }
        }
    }

    /**
     * Shifts the chosen bit into the lowest place and tests it. With tipo 20 (binary 10100), bit 2
     * gives 20>>2 = 5, which is odd, so true; bit 3 gives 2, which is even, so false. tipo -1 is
     * excluded on its own because all of its bits are set.
     */
    public boolean checkType(int bit) {
        int shift = this.tipo >> bit;

        // Logs on every call, so a single getMarker can log many lines.
        Log.d("CHECK_TYPE", this.name + "(bit " + bit + ") => " + this.tipo + " = " +
                (this.tipo != -1 && (shift & 1) == 1) + " = " + shift);

        return this.tipo != -1 && (shift & 1) == 1;
    }

    /**
     * Renders the drawable at its intrinsic size onto an ARGB_8888 bitmap. Bitmap.createBitmap
     * throws if that width or height is not positive.
     */
    private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Returns null for an unknown key. The log marks old positions "S" and current ones "M".
     */
    public static VesselData getById(String key) {
        VesselData instance = vesselDataInstances.get(key);
        if (instance != null) {
            Log.d("RQ_TRACE", "[" + (instance.isOldPosition ? "S" : "M") + "] " + key);
        }
        return instance;
    }

    /**
     * "coords" (with string "lat" and "long"), "fecha", "nombre_barco", "rumbo" and "alerta" are
     * required, and the other fields get defaults. A missing key or wrong JSON type is rethrown as
     * InvalidParameterException. A non-numeric coordinate or heading string throws
     * NumberFormatException, which is not caught here.
     */
    public static VesselData unserialize(JSONObject jsonResponse, boolean oldPosition) {
        try {
            VesselDataBuilder vesselDataBuilder = new VesselDataBuilder();
            JSONObject coords = jsonResponse.getJSONObject("coords");

            vesselDataBuilder.coords = new LatLng(
                Double.parseDouble(coords.getString("lat")),
                Double.parseDouble(coords.getString("long"))
            );

            vesselDataBuilder.fecha = jsonResponse.getString("fecha");
            vesselDataBuilder.name = jsonResponse.getString("nombre_barco");
            vesselDataBuilder.rotation = Float.parseFloat(jsonResponse.getString("rumbo"));
            vesselDataBuilder.speed = jsonResponse.has("velocidad") ? jsonResponse.getString("velocidad") : "";
            vesselDataBuilder.isOldPosition = oldPosition;
            vesselDataBuilder.alerta = jsonResponse.getBoolean("alerta");
            // "sos" is read only when the key is present, so a missing key gives false.
            vesselDataBuilder.sos = jsonResponse.has("sos") && jsonResponse.getBoolean("sos");
            vesselDataBuilder.tipo = jsonResponse.has("tipo") ? jsonResponse.getInt("tipo") : -1;
            vesselDataBuilder.estadoSOS = jsonResponse.has("estado_sos") ? jsonResponse.getInt("estado_sos") : 0;
            vesselDataBuilder.finContrato = jsonResponse.has("fin_contrato") ? jsonResponse.getString("fin_contrato") : "";
            vesselDataBuilder.isn = jsonResponse.has("isn") ? jsonResponse.getString("isn") : "";
            vesselDataBuilder.id = jsonResponse.has("id") ? jsonResponse.getInt("id") : -1;
            vesselDataBuilder.isnImeiId = jsonResponse.has("isn_imei_id") ? jsonResponse.getInt("isn_imei_id") : -1;


            // Building the instance also registers it in the lookup map.
            return new VesselData(vesselDataBuilder);
        } catch (JSONException e) {
            throw (InvalidParameterException) new InvalidParameterException("Invalid VesselData object").initCause(e);
        }
    }

    @Override
    public int describeContents() {
        // Zero, because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fecha);
        dest.writeInt(id);
        dest.writeInt(isnImeiId);
        dest.writeString(isn);
        dest.writeString(name);
        dest.writeParcelable(coords, flags);
        dest.writeFloat(rotation);
        dest.writeString(speed);
        boolean[] myBoolArray = new boolean[3];
        myBoolArray[0] = isOldPosition;
        myBoolArray[1] = alerta;
        myBoolArray[2] = sos;
        dest.writeBooleanArray(myBoolArray);
        dest.writeInt(tipo);
        dest.writeInt(estadoSOS);
        dest.writeString(finContrato);
    }

    /**
     * A mutable holder that unserialize fills field by field before the final fields are set in
     * one constructor call.
     */
    private static class VesselDataBuilder {
        private String fecha;
        private int id;
        private int isnImeiId;
        private String isn;
        public String finContrato;
        private int tipo;
        private int estadoSOS;
        private String name;
        private LatLng coords;
        private float rotation;
        private String speed;
        private boolean isOldPosition;
        private boolean alerta;
        private boolean sos;
    }
}
