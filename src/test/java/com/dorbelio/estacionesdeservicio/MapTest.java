/*
 * Drives the map screen of a signed-in start against the stub server's stations: markers and their
 * icons, clusters and the icon size for each count, the type filter, location fixes that move the
 * camera, the station card, and navigation. Most tests go through mapWithStations, then read
 * markers back through the text views under the map, whose tags hold the Marker objects. Location
 * is faked through Robolectric's LocationManager shadow and permission grants. Each step that
 * starts work is followed by settle or waitFor, so the main looper has run the callbacks before
 * anything is asserted.
 */
package com.dorbelio.estacionesdeservicio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.dorbelio.estacionesdeservicio.ui.MainActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;


public class MapTest extends AppTest {

    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Signs in with an empty token and user id, which is enough for the app to start on the map.
     * It then waits up to ten seconds for exactly the given number of markers; the stub data
     * yields three, and every caller passes 3.
     */
    private MainActivity mapWithStations(int markers) {
        signedIn("", "", false);
        MainActivity activity = launch();
        waitFor(() -> markerViews(mapFragment(activity)).size() == markers);
        return activity;
    }

    private List<String> markerTitles(MainActivity activity) {
        return markerViews(mapFragment(activity)).stream().map(v -> v.getText().toString()).collect(Collectors.toList());
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Builds a GPS fix with 5 m accuracy and current wall-clock and elapsed-realtime stamps, and
     * feeds it to the shadowed LocationManager's listeners. It then settles so that the app's
     * location callbacks on the main looper have run.
     */
    private void giveFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(fix);
        settle();
    }

    private static void assertCameraAt(GoogleMap map, double latitude, double longitude) {
        CameraPosition camera = map.getCameraPosition();
        assertEquals(latitude, camera.target.latitude, 1e-6);
        assertEquals(longitude, camera.target.longitude, 1e-6);
    }

    /** One marker per open station, with its brand's icon; camera at the default point. */
    @Test
    public void mapShowsOpenStationsWithBrandIcons() {
        MainActivity activity = mapWithStations(3);

        assertEquals(Arrays.asList("YPF", "Shell", "Gas Once"), markerTitles(activity));
        Marker ypf = (Marker) markerView(activity, "YPF").getTag();
        // The pixel at (16, 16) of each marker's icon bitmap must be the colour its brand gets;
        // Gas Once must get a different one from YPF.
        assertEquals(Color.rgb(21, 101, 192), ypf.getIcon().bitmap.getPixel(16, 16));
        Marker other = (Marker) markerView(activity, "Gas Once").getTag();
        assertEquals(Color.rgb(117, 117, 117), other.getIcon().bitmap.getPixel(16, 16));
        assertCameraAt(map(mapFragment(activity)), -34.603736, -58.381567);
    }

    /** Nearby stations show as one cluster icon; tapping it zooms in on it. */
    @Test
    public void clusterShowsAndZoomsIn() {
        // Replaces the stations with ten deep copies of the first one, ids s0 to s9, each 0.00001
        // degrees further in latitude and longitude. The whole set spans 0.00009 degrees, so at
        // zoom 10 it falls into one cluster; deepCopy keeps each change on its own row.
        JsonObject data = server.data();
        JsonArray stations = new JsonArray();
        for (int i = 0; i < 10; i++) {
            JsonObject station = data.getAsJsonArray("stations").get(0).getAsJsonObject().deepCopy();
            station.addProperty("_id", "s" + i);
            station.addProperty("latitude", -34.6 + i * 0.00001);
            station.addProperty("longitude", -58.4 + i * 0.00001);
            stations.add(station);
        }
        data.add("stations", stations);
        server.load(data);
        signedIn("", "", false);
        MainActivity activity = launch();
        waitFor(() -> storedStations().size() == 10);
        GoogleMap map = map(mapFragment(activity));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-34.6, -58.4), 10));

        // At zoom 10 the first marker view is the cluster. Ten markers fall in the 10 to 99 range,
        // whose icon is 56 px wide, as in clusterIconFollowsCountRanges.
        TextView clusterView = markerViews(mapFragment(activity)).get(0);
        Marker cluster = (Marker) clusterView.getTag();
        assertTrue(cluster.isCluster());
        assertEquals(56, cluster.getIcon().bitmap.getWidth());
        // Tapping the cluster must set zoom 16 exactly and centre the camera on the cluster's own
        // position.
        clusterView.performClick();
        assertEquals(16, map.getCameraPosition().zoom, 0);
        assertCameraAt(map, cluster.getPosition().latitude, cluster.getPosition().longitude);
    }

    /** The cluster icon for each count range: m1 below 10, ... m5 from 10000. */
    @Test
    public void clusterIconFollowsCountRanges() {
        // The provider is built straight from resources, with no map. Lists of null markers of
        // each size probe both edges of every range: 9 gives 48 px, 10 and 99 give 56, 100 and 999
        // give 64, 1000 and 9999 give 72, and 10000 gives 80.
        EstacionesServicioClusterOptionsProvider provider = new EstacionesServicioClusterOptionsProvider(app.getResources());
        int[] counts = {9, 10, 99, 100, 999, 1000, 9999, 10000};
        int[] widths = {48, 56, 56, 64, 64, 72, 72, 80};
        for (int i = 0; i < counts.length; i++) {
            List<Marker> markers = Collections.nCopies(counts[i], (Marker) null);
            assertEquals(widths[i], provider.getClusterOptions(markers).getIcon().bitmap.getWidth());
        }
    }

    /** The filter cycles petrol, GNC, both, all; markers and subtitle follow. */
    @Test
    public void filterCyclesStationTypes() {
        MainActivity activity = mapWithStations(3);
        Toolbar toolbar = activity.findViewById(R.id.toolbar_map);
        // Each row holds a subtitle resource name, then the marker titles expected after one more
        // tap. Petrol keeps YPF and Shell, GNC keeps YPF and Gas Once, both keeps only YPF, and
        // the fourth tap brings back all three, closing the cycle.
        String[][] cycle = {{"title_section_petrol", "YPF", "Shell"}, {"title_section_gnc", "YPF", "Gas Once"},
                {"title_section_petrol_gnc", "YPF"}, {"title_section_all", "YPF", "Shell", "Gas Once"}};
        for (String[] step : cycle) {
            click(activity, R.id.floatingButton_filter);
            // The subtitle is resolved by name so the table can hold plain strings; getIdentifier
            // returns 0 for an unknown name, and getString then throws.
            int title = app.getResources().getIdentifier(step[0], "string", app.getPackageName());
            assertEquals(app.getString(title), toolbar.getSubtitle().toString());
            assertEquals(Arrays.asList(step).subList(1, step.length), markerTitles(activity));
        }
    }

    /** Once the user grants location, the camera follows each fix. */
    @Test
    public void grantedLocationMovesCameraToFix() {
        MainActivity activity = mapWithStations(3);
        // The grant comes after launch, so the request made at start is still pending, and its
        // code is read back from the shadow.
        shadowOf(app).grantPermissions(LOCATION);
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        // The permission dialog covers the map, so the answer comes while the map is paused.
        launched.get(0).pause();
        activity.onRequestPermissionsResult(requestCode, LOCATION,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        launched.get(0).resume();
        settle();

        giveFix(-34.58, -58.42);
        GoogleMap map = map(mapFragment(activity));
        assertCameraAt(map, -34.58, -58.42);
        assertEquals(16, map.getCameraPosition().zoom, 0);
    }

    /** A marker opens its station's card; the same marker again, or the map, closes it. */
    @Test
    public void markerOpensAndClosesCard() {
        MainActivity activity = mapWithStations(3);
        View card = activity.findViewById(R.id.linearLayout_info);

        markerView(activity, "YPF").performClick();
        assertEquals(View.VISIBLE, card.getVisibility());
        // Only the first five texts are compared, in layout order: the station name, the brand,
        // the rate label, the opening hours and the address.
        assertEquals(Arrays.asList("YPF Obelisco", "YPF", app.getString(R.string.title_rate), "Abierta 24 horas",
                "Av. Corrientes 1000"), texts(card).subList(0, 5));
        // The GNC box follows the tapped station: checked for YPF, unchecked for Shell.
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBox_info_gnc)).isChecked());
        markerView(activity, "YPF").performClick();
        assertEquals(View.GONE, card.getVisibility());

        markerView(activity, "Shell").performClick();
        assertFalse(((CheckBox) activity.findViewById(R.id.checkBox_info_gnc)).isChecked());
        mapFragment(activity).getView().performClick();
        assertEquals(View.GONE, card.getVisibility());
    }

    /** Navigate asks, then sends the map app from the fix to the station. */
    @Test
    public void navigateSendsRouteFromFixToStation() {
        // Granted before launch, so no permission request stands between the start and the fix.
        shadowOf(app).grantPermissions(LOCATION);
        MainActivity activity = mapWithStations(3);
        giveFix(-34.58, -58.42);
        markerView(activity, "YPF").performClick();
        click(activity, R.id.floatingButton_navigate);
        confirm();

        Intent navigation = shadowOf(activity).getNextStartedActivity();
        // saddr is the fix given above and daddr is the YPF station, as the app formats them.
        assertEquals("http://maps.google.com/maps?saddr=-34.58,-58.42&daddr=-34.6037,-58.3816", navigation.getDataString());
        assertEquals("com.google.android.maps.MapsActivity", navigation.getComponent().getClassName());
    }

    /** With no fix navigation says so; with both providers off the settings dialog opens. */
    @Test
    public void locationMissing() {
        // With no permission and no fix, navigation ends in a toast after confirming, not in an
        // intent.
        MainActivity activity = mapWithStations(3);
        markerView(activity, "YPF").performClick();
        click(activity, R.id.floatingButton_navigate);
        confirm();
        assertEquals(app.getString(R.string.navigation_need_locations_service), lastToast());

        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Clicking the map closes the open card before the location button is pressed.
        mapFragment(activity).getView().performClick();
        click(activity, R.id.floatingButton_location);
        assertTrue(dialogTexts().contains(app.getString(R.string.location_dialog_title)));
    }
}
