// Stand-in for the Google Maps SDK's BitmapDescriptor: a marker image, which the stand-in map
// does not draw.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {}
}
