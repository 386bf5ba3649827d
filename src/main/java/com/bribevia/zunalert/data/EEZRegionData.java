/*
 * Holds one immutable region record (id, name, optional URL, enabled flag) that is built either
 * from a JSON object or from an Android Parcel. unserialize fills the private builder and passes
 * it to the private constructor. writeToParcel and the Parcel constructor must keep the same field
 * order: int, string, URL as string, then a one-element boolean array.
 */
package com.bribevia.zunalert.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;

import org.json.JSONException;
import org.json.JSONObject;

public class EEZRegionData implements Parcelable {
    public final int id;
    public final String name;
    public final URL url;
    public final boolean enabled;

    private EEZRegionData(EEZRegionDataBuilder builder) {
        id = builder.id;
        name = builder.name;
        url = builder.url;
        enabled = builder.enabled;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A null or malformed URL string
     * leaves url null instead of failing.
     */
    protected EEZRegionData(Parcel in) {
        id = in.readInt();
        name = in.readString();
        URL _url = null;

        try {
            String tmp = in.readString();

            if (tmp != null) {
                _url = new URL(tmp);
            }
        }
        catch(MalformedURLException e) {

        }

        url = _url;

        // The flag travels as a one-element boolean array, matching writeToParcel.
        boolean[] enabledBool = new boolean[1];
        in.readBooleanArray(enabledBool);
        enabled = enabledBool[0];
    }

    public static final Creator<EEZRegionData> CREATOR = new Creator<EEZRegionData>() {
        @Override
        public EEZRegionData createFromParcel(Parcel in) {
            return new EEZRegionData(in);
        }

        @Override
        public EEZRegionData[] newArray(int size) {
            return new EEZRegionData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(url != null ? url.toString() : null);
        dest.writeBooleanArray(new boolean[] { enabled });
    }

    /**
     * A missing "url" key gives a null url. A missing or wrongly typed id, name or enabled, or a
     * malformed url, throws InvalidParameterException with the original exception as its cause.
     */
    public static EEZRegionData unserialize(JSONObject json) {
        try {
            EEZRegionDataBuilder builder = new EEZRegionDataBuilder();
            builder.id = json.getInt("id");
            builder.name = json.getString("name");
            builder.url = json.has("url") ? new URL(json.getString("url")) : null;
            builder.enabled = json.getBoolean("enabled");

            return new EEZRegionData(builder);
        }
        catch(JSONException | MalformedURLException e) {
            throw (InvalidParameterException)new InvalidParameterException("Invalid EEZRegionData object").initCause(e);
        }
    }

    /**
     * Mutable holder, so unserialize can set the final fields through a single constructor call.
     */
    static private class EEZRegionDataBuilder {
        private int id;
        private String name;
        private URL url;
        private boolean enabled;
    }
}
