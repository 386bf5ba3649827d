// Stand-in for android-maps-utils' KmlLayer: the served one draws through the real GoogleMap of
// Google Play services. This one parses the placemarks of a KML stream (name, Point, LineString
// and Polygon coordinates) and adds them to the stand-in map, points as markers and the others as
// lines.
package com.google.maps.android.data.kml;

import android.content.Context;
import android.util.Xml;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class KmlLayer {
    private final GoogleMap map;
    private final List<String> names = new ArrayList<>();
    private final List<Boolean> isPoint = new ArrayList<>();
    private final List<List<LatLng>> shapes = new ArrayList<>();

    public KmlLayer(GoogleMap map, InputStream stream, Context context) throws XmlPullParserException, IOException {
        this.map = map;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, null);
            String name = null;
            String geometry = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if (tag.equals("Placemark")) {
                    name = null;
                } else if (tag.equals("name")) {
                    name = parser.nextText().trim();
                } else if (tag.equals("Point") || tag.equals("LineString") || tag.equals("Polygon")) {
                    geometry = tag;
                } else if (tag.equals("coordinates")) {
                    names.add(name);
                    isPoint.add("Point".equals(geometry));
                    shapes.add(parseCoordinates(parser.nextText()));
                }
            }
        } finally {
            stream.close();
        }
    }

    /** "lon,lat[,alt]" tuples separated by white space. */
    private static List<LatLng> parseCoordinates(String text) {
        List<LatLng> points = new ArrayList<>();
        for (String tuple : text.trim().split("\\s+")) {
            String[] parts = tuple.split(",");
            points.add(new LatLng(Double.parseDouble(parts[1]), Double.parseDouble(parts[0])));
        }
        return points;
    }

    /**
     * Only positions, names and lines are drawn. Styles, icons and polygon fills in the KML are
     * dropped, which the library applies.
     */
    public void addLayerToMap() throws XmlPullParserException, IOException {
        for (int i = 0; i < shapes.size(); i++) {
            if (isPoint.get(i)) {
                map.addMarker(new MarkerOptions().position(shapes.get(i).get(0)).title(names.get(i)));
            } else {
                map.addPolyline(new PolylineOptions().addAll(shapes.get(i)));
            }
        }
    }
}
