/*
 * Downloads and parses a KML document from a URL into a KmlLayer off the UI thread, then adds the
 * layer to the Google Map on the UI thread. Parsing needs the application context, which comes
 * from the map fragment's activity. The constructor is package-private, so tasks are created from
 * within this package, as QueryEEZFilesTask does.
 */
package com.bribevia.zunalert.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.data.kml.KmlLayer;
import com.bribevia.zunalert.views.MapFragment;

import java.io.IOException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParserException;

public class LoadKmlLayoutTask extends AsyncTask<Void, Void, KmlLayer> {

    private final MapFragment parent;
    private final GoogleMap map;
    private final URL url;

    LoadKmlLayoutTask(GoogleMap map, URL url, MapFragment parent) {
        this.map = map;
        this.url = url;
        this.parent = parent;
    }

    @Override
    protected KmlLayer doInBackground(Void... voids) {
        Log.d("KML_RUN", "Generating KmlLayer for " + url.toString());
        Context applicationContext;
        FragmentActivity fragmentActivity = parent.getActivity();
        if (fragmentActivity != null) {
            applicationContext = fragmentActivity.getApplicationContext();
        } else {
            // With no activity the task cancels itself and returns null, so onCancelled runs
            // instead of onPostExecute.
            cancel(true);
            return null;
        }

        try {
            // The layer is built from the stream here, but it is not attached to the map until the
            // UI thread runs onPostExecute.
            KmlLayer layer = new KmlLayer(map, url.openStream(), applicationContext);
            Log.d("KML_RUN", "KmlLayer requested");
            return layer;
        } catch (ArrayIndexOutOfBoundsException | XmlPullParserException | IOException e) {
            Log.e("KML_ERROR", url.toString() + "\n" + Log.getStackTraceString(e));
            return null;
        }
    }

    @Override
    protected void onPostExecute(KmlLayer layer) {
        if (layer != null) {
            try {
                // The layer is attached to the map here because map changes must happen on the UI
                // thread.
                layer.addLayerToMap();
            } catch (XmlPullParserException | IOException e) {
                Log.e("KML_ERROR", Log.getStackTraceString(e));
            }
        } else {
            Log.e("KML_ERROR", "Null provided as a layer in " + url.toString());
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
