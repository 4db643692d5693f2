/*
 * Opens the map from the owner's menu and hands MapsActivity a mocked GoogleMap that records every
 * marker it adds. The marker options are compared with the rows of user.php. The first marker is
 * then made to report a different position, so the periodic refresh has to move it. The captured
 * setPosition calls are checked with small vector helpers: each step must lie on the great circle
 * through the old and new points, get steadily farther from the old one, and end on the new one.
 */
package com.pridenex.rimo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyFloat;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pridenex.rimo.konfigurasi.KonfigSistem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

public class MapsTest extends AppTest {

    /**
     * The map opened from the main screen's menu puts a marker per user at its stored position
     * with its name and time; the 10-second refresh moves a marker standing elsewhere step by step
     * along the great circle to the position user.php gives, ending on it.
     */
    @Test
    public void mapMarksEachUserAndAnimatesMovedOnes() throws Exception {
        MainActivity main = (MainActivity) login("owner", "owner123");
        shadowOf(main).clickMenuItem(R.id.menuPeta);
        MapsActivity maps = next(main);
        GoogleMap map = mock(GoogleMap.class);
        List<Marker> markers = new ArrayList<>();
        // Each added marker is a mock whose getPosition returns the position it was added with, so
        // the activity sees markers standing where it put them; the markers list keeps them in add
        // order.
        when(map.addMarker(any())).thenAnswer(call -> {
            Marker marker = mock(Marker.class);
            when(marker.getPosition()).thenReturn(((MarkerOptions) call.getArgument(0)).getPosition());
            markers.add(marker);
            return marker;
        });
        // BitmapDescriptorFactory and CameraUpdateFactory are static-mocked only around
        // onMapReady, so the icon and camera calls made there return mocks instead of needing the
        // Maps runtime.
        try (MockedStatic<BitmapDescriptorFactory> bdf = Mockito.mockStatic(BitmapDescriptorFactory.class);
             MockedStatic<CameraUpdateFactory> cuf = Mockito.mockStatic(CameraUpdateFactory.class)) {
            bdf.when(() -> BitmapDescriptorFactory.fromResource(anyInt())).thenReturn(mock(BitmapDescriptor.class));
            cuf.when(() -> CameraUpdateFactory.newLatLngZoom(any(LatLng.class), anyFloat())).thenReturn(mock(CameraUpdate.class));
            maps.onMapReady(map);
            idle();
        }

        JSONArray users = rows(KonfigSistem.SERVER_API + "user.php");
        ArgumentCaptor<MarkerOptions> added = ArgumentCaptor.forClass(MarkerOptions.class);
        // There is one addMarker per user row; the loop below assumes markers are added in row
        // order.
        verify(map, times(users.length())).addMarker(added.capture());
                for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            MarkerOptions options = added.getAllValues().get(i);
            assertEquals(user.getString("nama"), options.getTitle());
            assertEquals(user.getString("waktu"), options.getSnippet());
            assertEquals(new LatLng(user.getDouble("latitude"), user.getDouble("longitude")), options.getPosition());
        }

        LatLng lama = new LatLng(-6.2, 106.8);
        LatLng baru = added.getAllValues().get(0).getPosition();
        Marker marker = markers.get(0);
        // Marker 0 now reports a distant point, so the refresh finds it away from its user's
        // position and has to move it.
        when(marker.getPosition()).thenReturn(lama);
        // idle(10) reaches the refresh, and idle(4) gives the stepped movement time to reach its
        // last step before the captures are read.
        idle(10);
        idle(4);
        verify(marker).setSnippet(users.getJSONObject(0).getString("waktu"));
        ArgumentCaptor<LatLng> steps = ArgumentCaptor.forClass(LatLng.class);
        verify(marker, atLeast(3)).setPosition(steps.capture());
        List<LatLng> path = steps.getAllValues();
        assertEquals(baru.latitude, path.get(path.size() - 1).latitude, 1e-9);
        assertEquals(baru.longitude, path.get(path.size() - 1).longitude, 1e-9);
        // n is normal to the plane through the sphere's centre, the old point and the new point; a
        // point lies on their great circle exactly when its unit vector is perpendicular to n. For
        // example, (0,0) gives (1,0,0) and (0,90) gives (0,1,0); n is then (0,0,1), and every
        // point on the equator has zero z.
        double[] n = cross(unit(lama), unit(baru));
        // The dot product of two unit vectors is at most 1, so starting at 2 lets the first step
        // pass. Each later step must have a cosine to the old point no larger than the step
        // before, so it is no closer to the old point.
        double sebelum = 2;
        for (LatLng p : path) {
            double[] u = unit(p);
            assertEquals(0, (u[0] * n[0] + u[1] * n[1] + u[2] * n[2]) / Math.sqrt(dot(n, n)), 1e-9);
            double jarak = dot(u, unit(lama));
            assertTrue(jarak <= sebelum + 1e-12);
            sebelum = jarak;
        }
        // The middle step lies strictly between the two latitudes, so the marker passed through
        // intermediate points instead of jumping.
        assertTrue(path.get(path.size() / 2).latitude < lama.latitude && path.get(path.size() / 2).latitude > baru.latitude);
    }

    /**
     * Maps a latitude and longitude in degrees to a point on the unit sphere.
     */
    private static double[] unit(LatLng p) {
        double lat = Math.toRadians(p.latitude), lng = Math.toRadians(p.longitude);
        return new double[]{Math.cos(lat) * Math.cos(lng), Math.cos(lat) * Math.sin(lng), Math.sin(lat)};
    }

    /**
     * Cross product of two 3-vectors; the result is perpendicular to both.
     */
    private static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}
