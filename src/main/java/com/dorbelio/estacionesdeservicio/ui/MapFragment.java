/*
 * Shows fuel stations from the local database as clustered, brand-coloured markers on a map,
 * filters them by fuel type, and tracks the device with a LOST location client plus the
 * orientation sensor. onCreate loads allStationList and builds the location request once
 * permission is held. onResume connects the client, binds the activity's buttons and card views,
 * and asks for the map. onMapReady then wires the map listeners and draws markers through
 * updateStationType and loadStationsMarkers, which fill visibleMarkers with station id to marker.
 * Fixes flow through onLocationChanged, which stamps them with the sensor bearing and hands them
 * to the map's listener. routeMarker, userMoveMap and station_type carry the selected marker, the
 * panning state and the active filter between callbacks.
 */
package com.dorbelio.estacionesdeservicio.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.OnMapReadyCallback;
import com.androidmapsextensions.SupportMapFragment;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.dorbelio.estacionesdeservicio.EstacionesServicioClusterOptionsProvider;
import com.dorbelio.estacionesdeservicio.R;
import com.dorbelio.estacionesdeservicio.database.DataBaseUpdater;
import com.dorbelio.estacionesdeservicio.database.DatabaseStations;
import com.dorbelio.estacionesdeservicio.model.Station;
import com.dorbelio.estacionesdeservicio.preference.PreferencesCommon;
import com.mapzen.android.lost.api.LocationListener;
import com.mapzen.android.lost.api.LocationRequest;
import com.mapzen.android.lost.api.LocationServices;
import com.mapzen.android.lost.api.LostApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapFragment extends Fragment implements SensorEventListener, LocationListener, LocationSource, OnMapReadyCallback {
    /**
     * Requested together under request code 1, which onRequestPermissionsResult matches; only the
     * first entry of the grant results is checked there.
     */
    String[] PERMISSIONS = {android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Set by TouchableWrapper on any drag and cleared by goToMyPosition; while true, location
     * changes no longer recenter the camera.
     */
    private boolean userMoveMap;
    private LostApiClient client;
    private SensorManager sensorManager;
    /**
     * Last accepted compass heading in degrees, already corrected for screen rotation;
     * onLocationChanged writes it into each location's bearing.
     */
    private float actualBearing;
    /**
     * Raised only while goToMyPosition runs, during which onSensorChanged ignores readings.
     */
    private boolean stopBearing;
    private LocationRequest mLocationRequest;
    private Location mLocation;
    private View inflatedView;
    private GoogleMap mMap;
    private Toolbar mToolbar;
    private SupportMapFragment supportMapFragment;
    /**
     * Active filter, 0 petrol, 1 GNC, 2 petrol and GNC, 3 all; the filter button cycles it and the
     * database receiver reuses it.
     */
    private int station_type = 3;
    private InterstitialAd mInterstitialAd;
    /**
     * Station id to the marker drawn for it, rebuilt on every redraw; showCardInfo uses it in
     * reverse to find the station behind a tapped marker.
     */
    private HashMap<String, Marker> visibleMarkers = new HashMap<>();
    /**
     * Marker whose card is open, or null; a second tap on it closes the card instead of reopening
     * it.
     */
    private Marker routeMarker;
    private TouchableWrapper mTouchView;
    //Floating buttons
    private FloatingActionButton floatingButtonLocation;
    private FloatingActionButton floatingButtonFilter;
    //Layouts
    private LinearLayout layoutInfo;
    //Card Info Views
    private AppCompatCheckBox checkBoxInfoPetrol;
    private AppCompatCheckBox checkBoxInfoGNC;
    private AppCompatCheckBox checkBoxInfoToilet;
    private AppCompatCheckBox checkBoxInfoShop;
    private AppCompatTextView textViewInfoName;
    private AppCompatTextView textViewInfoRate;
    private AppCompatTextView textViewInfoTrademark;
    private AppCompatTextView textViewInfoDescription;
    private AppCompatTextView textViewInfoAddress;
    private FloatingActionButton floatingButtonEdit;
    private FloatingActionButton floatingButtonNavigate;
    private RatingBar ratingBar;
    //Stations
    private List<Station> allStationList;
    /**
     * Subset of allStationList that passes the current filter and is not in status 2; only these
     * get markers.
     */
    private List<Station> inMapStationList;

    /**
     * Listener handed in by the map's my-location layer through activate, and null after
     * deactivate.
     */
    private OnLocationChangedListener mListener;
    private String mLastLocationUpdateTime;

    /**
     * Reacts to the local "db-update-finish" broadcast by rereading the stations, redrawing them
     * with the current filter and refreshing the update banner.
     */
    private BroadcastReceiver dbUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadStations();

            // Guards updateStationType, which walks allStationList without its own null check.
            if (allStationList != null)
                updateStationType(station_type);

            loadUpdateMessage();
        }
    };

    /**
     * Only refreshes the update banner, since the "api-last-update-finish" broadcast changes no
     * station data.
     */
    private BroadcastReceiver apiLastUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadUpdateMessage();
        }
    };

    /**
     * Linear scan comparing markers with equals; if several entries match, the key of the last one
     * visited wins, and an empty string means no match, which showCardInfo treats as nothing
     * selected.
     */
    public static String getKeyByValue(HashMap<String, Marker> map, Marker value) {
        String key = "";
        for (Map.Entry<String, Marker> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                key = entry.getKey();
            }
        }
        return key;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The client is built here but connected only in onResume and disconnected in onPause.
        client = new LostApiClient.Builder(getActivity()).build();

        // Restores the last location so onMapReady can open the camera there instead of at the
        // fixed fallback point.
        if (savedInstanceState != null)
            updateValuesFromBundle(savedInstanceState);

        // The list survives while the fragment instance does, so the database is read only on the
        // first create.
        if (allStationList == null)
            loadStations();

        setHasOptionsMenu(true);
        // Without permission the location request stays null, so startLocationUpdates and
        // stopLocationUpdates do nothing until the grant arrives.
        if (!hasPermissions(getActivity(), PERMISSIONS))
            requestPermissions(PERMISSIONS, 1);
        else
            createLocationRequest();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout and its touch wrapper are kept in fields, so a recreated view
        // returns the same wrapper and the existing map child fragment instead of inflating again.
        if (inflatedView == null) {
            // Inflate the layout for this fragment
            inflatedView = inflater.inflate(R.layout.fragment_map, container, false);
            // TouchableWrapper
            mTouchView = new TouchableWrapper(getActivity());
            mTouchView.addView(inflatedView);
        }

        // Installed as the activity's action bar only once; updateStationType later writes the
        // filter name into its subtitle.
        if (mToolbar == null) {
            mToolbar = (Toolbar) inflatedView.findViewById(R.id.toolbar_map);
            if (mToolbar != null) {
                ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
                mToolbar.setTitle(getString(R.string.app_name));
            }
        }

        //Ad
        prepareIntersticialAdd();

        // The wrapper is returned rather than the layout so that every touch passes through
        // TouchableWrapper before reaching the map.
        return mTouchView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // TYPE_ORIENTATION delivers azimuth in values[0]; without such a sensor only a toast
        // appears and the bearing stays at its last value.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        if (orientation != null)
            sensorManager.registerListener(this, orientation, SensorManager.SENSOR_DELAY_GAME);
        else
            Toast.makeText(getActivity(), getResources().getString(R.string.orientation_no_sensor), Toast.LENGTH_LONG).show();

        // Connecting comes before startLocationUpdates because that method skips the request while
        // the client is not connected.
        client.connect();
        startLocationUpdates();

        // Buttons and card views live in the activity layout and are looked up again on each
        // resume, so their listeners are always bound to this instance.
        loadLocationButton();
        loadFilterButton();
        loadCardInfo();
        loadUpdateMessage();

        // On the first resume this requests the map asynchronously; later resumes only turn the
        // my-location layer back on.
        setUpMapIfNeeded();

        // Receivers are registered here and unregistered in onPause, so database and update
        // broadcasts are handled only while the screen is in front.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dbUpdatedReceiver, new IntentFilter("db-update-finish"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(apiLastUpdatedReceiver, new IntentFilter("api-last-update-finish"));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Updates are removed before the client disconnects, mirroring the connect then request
        // order in onResume.
        stopLocationUpdates();
        client.disconnect();
        // Stops orientation readings while paused, so onSensorChanged cannot run against a hidden
        // screen.
        sensorManager.unregisterListener(this);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dbUpdatedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(apiLastUpdatedReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the current location state
        savedInstanceState.putParcelable("location_key", mLocation);
        // Stored under the same keys that updateValuesFromBundle looks for.
        savedInstanceState.putString("location_time_key", mLastLocationUpdateTime);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.map, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Every item is first made visible and then hidden according to login state, so a state
        // change between menu openings is always reflected.
        MenuItem login = menu.findItem(R.id.action_login);
        login.setVisible(true);

        MenuItem update = menu.findItem(R.id.action_update_database);
        update.setVisible(true);

        MenuItem reports = menu.findItem(R.id.action_reports);
        reports.setVisible(true);

        MenuItem logout = menu.findItem(R.id.action_logout);
        logout.setVisible(true);

        PreferencesCommon preferences = new PreferencesCommon(getActivity());
        String userName = preferences.getUserToken();
        // An empty token means logged out: login stays, while logout, database update and reports
        // are hidden. Logged in hides login, and reports stay only for admins.
        if (!userName.equals("")) {
            login.setVisible(false);

            //Check if user is admin = True
            if (!preferences.isAdmin())
                reports.setVisible(false);
        } else {
            logout.setVisible(false);
            update.setVisible(false);
            reports.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        int id = item.getItemId();
        switch (id) {
            case R.id.action_login: {
                //Open Login Fragment
                Fragment signInFragment = SignInFragment.newInstance(true);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.container, signInFragment, "signInFragment");
                transaction.addToBackStack("signInFragment");
                transaction.commit();
                return true;
            }
            case R.id.action_logout: {
                PreferencesCommon settings = new PreferencesCommon(getActivity());
                // Clearing token, id and admin flag is the whole logout; the menu reflects it the
                // next time onPrepareOptionsMenu runs.
                settings.setUserToken("");
                settings.setUserId("");
                settings.setAdmin(false);
                return true;
            }
            case R.id.action_reports: {
                //Open AdminReportsFragment Fragment
                Fragment adminReportsFragment = new AdminReportsFragment();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.container, adminReportsFragment, "reportsFragment");
                transaction.addToBackStack("reportsFragment");
                transaction.commit();
                return true;
            }
            case R.id.action_update_database: {
                // Asks for confirmation before DataBaseUpdater runs; "later" only closes the
                // dialog.
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(getString(R.string.update_dialog_title));
                alert.setMessage(getString(R.string.update_dialog_description));
                alert.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //Update database
                        DataBaseUpdater dataBaseUpdater = new DataBaseUpdater(getActivity());
                        dataBaseUpdater.updateStations();
                    }
                });

                alert.setNegativeButton(getString(R.string.dialog_later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //Do nothing
                    }
                });
                alert.show();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 1, the one issued from onCreate, is handled; other codes fall through
        // without effect.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Repeats the location wiring of onMapReady now that permission has been
                    // granted. The answer comes while the permission dialog keeps this screen
                    // paused, so the updates start in onResume, once the client is connected.
                    createLocationRequest();
                    startLocationUpdates();
                    // Same map wiring as in onMapReady; without it the my-location layer would
                    // stay unbound when permission arrives after the map.
                    mMap.setLocationSource(this);
                    mMap.setMyLocationEnabled(true);
                    mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                        @Override
                        public void onMyLocationChange(Location location) {
                            mLocation = location;
                            if (!userMoveMap)
                                goToMyPosition(false);
                        }
                    });
                    goToMyPosition(false);
                } else {
                    // A denial leaves the location request null, so the map keeps working without
                    // tracking.
                    Toast.makeText(getActivity(), "Los permisos de localizacion son necesarios para poder ubicarte en el mapa.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Checks each key before reading it, so a bundle missing one value leaves that field as it
     * was.
     */
    private void updateValuesFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Update the value of mLocation from the Bundle
            if (savedInstanceState.keySet().contains("location_key")) {
                mLocation = savedInstanceState.getParcelable("location_key");
            }
            // Update the value of mLastLocationUpdateTime from the Bundle
            if (savedInstanceState.keySet().contains("location_time_key")) {
                mLastLocationUpdateTime = savedInstanceState.getString("location_time_key");
            }
        }
    }

    /**
     * Interval 500 ms, fastest 200 ms and a 10 m smallest displacement at high accuracy, so a
     * stationary device produces few callbacks even with short intervals.
     */
    protected void createLocationRequest() {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(500L);
        mLocationRequest.setSmallestDisplacement(10.0F);
        mLocationRequest.setFastestInterval(200L);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Does nothing until createLocationRequest has run, which happens only once permission is
     * known to be granted, or while the client is disconnected (onPause to onResume).
     */
    protected void startLocationUpdates() {
        // Request location updates
        if (mLocationRequest != null && client.isConnected())
            LocationServices.FusedLocationApi.requestLocationUpdates(mLocationRequest, this);
    }

    /**
     * Guarded by mLocationRequest, which exists only once permission was held, so pausing before a
     * grant skips the removal.
     */
    protected void stopLocationUpdates() {
        // Stop location updates
        if (mLocationRequest != null)
            LocationServices.FusedLocationApi.removeLocationUpdates(this);
    }

    /**
     * A new interstitial is created and loaded on every onCreateView; displayInterstitial only
     * shows whichever one has finished loading.
     */
    private void prepareIntersticialAdd() {
        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Called before the filter, location and update actions; when no ad is ready it only logs, so
     * those actions are never blocked.
     */
    public void displayInterstitial() {
        if (mInterstitialAd.isLoaded())
            mInterstitialAd.show();
        else
            Log.d("TAG", "The interstitial wasn't loaded yet.");
    }

    // Adds the map fragment if needed and requests the extended map
    private void setUpMapIfNeeded() {
        // The map fragment is looked up by container id first, so a recreated view reuses the
        // existing one; any exception is printed and setup is skipped until the next resume.
        try {
            if (mMap == null) {
                supportMapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.map);
                if (supportMapFragment == null) {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    supportMapFragment = SupportMapFragment.newInstance();
                    fragmentTransaction.replace(R.id.map, supportMapFragment);
                    fragmentTransaction.commit();
                }

                // getExtendedMapAsync hands the extension library's map to onMapReady with this
                // fragment as callback.
                if (supportMapFragment != null)
                    supportMapFragment.getExtendedMapAsync(this);
            } else {
                mMap.setMyLocationEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMapReady(GoogleMap aMap) {
        // Every map listener is attached here, so nothing reacts to map taps before this callback
        // has run.
        mMap = aMap;

        // Fixed fallback coordinates used when no location has been restored or received.
        LatLng defaultLocation = new LatLng(-34.603736, -58.381567);
        // Saves the old location if there is one
        if (mLocation != null)
            defaultLocation = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());

        //Clustering settings with custom cluster icons
        ClusteringSettings settings = new ClusteringSettings();
        // Custom cluster icons come from the provider; markers are added dynamically and a cluster
        // needs a minimum count of eight markers.
        settings.clusterOptionsProvider(new EstacionesServicioClusterOptionsProvider(getResources()));
        settings.addMarkersDynamically(true);
        settings.minMarkersCount(8);
        mMap.setClustering(settings);

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLocation, 16.0F));
        // A long press opens a report for the pressed coordinates, pushed on the back stack so
        // Back returns to the map.
        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                //Open ReportFragment fragment
                Fragment reportFragment = ReportFragment.newInstance(latLng);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.container, reportFragment, "ReportFragment");
                transaction.addToBackStack("ReportFragment");
                transaction.commit();
            }
        });
        // Tapping empty map closes the card, brings the floating buttons back and clears the
        // selection.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                //Hide markers info
                hideCardInfo();

                //Show floating buttons
                showFloatingButtons();

                routeMarker = null;
            }
        });

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // A cluster tap zooms to 16 at the cluster position instead of opening a card.
                if (marker.isCluster()) {
                    CameraPosition.Builder position = new CameraPosition.Builder();
                    position.zoom(16.0F);
                    position.target(marker.getPosition());
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(position.build()));
                } else {
                    if (routeMarker != null) {
                        // isSameMarker compares positions, so tapping the open marker, or another
                        // marker at exactly the same coordinates, closes the card.
                        if (!isSameMarker(marker, routeMarker)) {
                            //Show markers info
                            showCardInfo(marker);
                        } else {
                            //Hide markers info
                            hideCardInfo();

                            //Show floating buttons
                            showFloatingButtons();

                            routeMarker = null;
                        }
                    } else {
                        //Show markers info
                        showCardInfo(marker);
                    }
                }

                // Returning true consumes the tap, so the map's own info window and camera move do
                // not happen.
                return true;
            }
        });

        UiSettings mapSettings;
        mapSettings = mMap.getUiSettings();
        // The built-in location button is turned off because floatingButtonLocation takes its
        // place.
        mapSettings.setMyLocationButtonEnabled(false);
        mapSettings.setZoomControlsEnabled(false);

        // The map's location dot is fed from this fragment through activate and onLocationChanged
        // rather than from its own provider.
        mMap.setLocationSource(this);
        mMap.setMyLocationEnabled(true);
        // Each new fix is stored and recenters the camera, unless the user has dragged the map
        // since the last goToMyPosition.
        mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                mLocation = location;
                if (!userMoveMap)
                    goToMyPosition(false);
            }
        });

        // Centers immediately if a location is already known; otherwise only the location button
        // is darkened.
        goToMyPosition(false);

        // The first draw uses type 3, all stations, whatever station_type holds.
        if (allStationList != null)
            updateStationType(3);
    }

    /**
     * With promptForLocation true, as from the location button, it also offers the location
     * settings when both providers are off.
     */
    public void goToMyPosition(boolean promptForLocation) {
        // Clearing userMoveMap lets later location changes follow the device again.
        userMoveMap = false;
        stopBearing = true;

        if (mLocation != null) {
            //Zoom to my LatLng
            CameraPosition.Builder position = new CameraPosition.Builder();
            // Zooms in to at least 16 but never zooms out: a zoom of 12 becomes 16, while 18 stays
            // 18.
            if (mMap.getCameraPosition().zoom < 16.0F)
                position.zoom(16.0F);
            else
                position.zoom(mMap.getCameraPosition().zoom);
            position.target(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(position.build()));

            // The button color tells whether a location is known: primary when centered, primary
            // dark when not.
            floatingButtonLocation.setColorNormalResId(R.color.primary_color);
        } else {
            floatingButtonLocation.setColorNormalResId(R.color.primary_dark_color);
        }

        if (promptForLocation) {
            //check if GPS is enabled
            LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean provider_enabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // The dialog appears only when both GPS and network providers are off; either one
            // being on is enough to skip it.
            if (!gps_enabled && !provider_enabled) {
                floatingButtonLocation.setColorNormalResId(R.color.primary_dark_color);
                enableLocation();
            }
        }

        stopBearing = false;
    }

    /**
     * Opens the system location settings on confirmation; nothing here re-checks the providers
     * afterwards.
     */
    private void enableLocation() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getString(R.string.location_dialog_title));
        alert.setMessage(getString(R.string.location_dialog_description));
        alert.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 0);
                dialog.dismiss();
            }
        });

        alert.setNegativeButton(getString(R.string.dialog_later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Opens, reads and closes the database in one call on the calling thread, replacing
     * allStationList.
     */
    public void loadStations() {
        DatabaseStations db = new DatabaseStations(getActivity().getApplicationContext());
        db.open();
        allStationList = db.getAllStations();
        db.close();
    }

    // Station types: 0 petrol, 1 GNC, 2 petrol and GNC, 3 all
    public void updateStationType(final int stationType) {
        // Both the marker map and the map itself are cleared first, so every call redraws from
        // scratch.
        visibleMarkers.clear();

        if (mMap != null)
            mMap.clear();

        inMapStationList = new ArrayList<>();
        inMapStationList.clear();
        for (int i = 0; i < allStationList.size(); i++) {
            Boolean gnc = allStationList.get(i).isGnc();
            Boolean petrol = allStationList.get(i).isPetrol();
            //Show Station with Status not closed
            if (!(allStationList.get(i).getStatus() == 2)) {
                if (stationType == 0 && petrol) {
                    inMapStationList.add(allStationList.get(i));
                } else if (stationType == 1 && gnc) {
                    inMapStationList.add(allStationList.get(i));
                } else if (stationType == 2 && gnc && petrol) {
                    inMapStationList.add(allStationList.get(i));
                } else if (stationType > 2) {//Show All
                    inMapStationList.add(allStationList.get(i));
                }
            }
        }

        // An empty result leaves the map cleared and the subtitle showing the previous filter.
        if (inMapStationList != null && inMapStationList.size() > 0) {
            //Show Stations being inMap
            loadStationsMarkers();

            // The subtitle follows the argument, so only 0 to 3 set one; type 3 shows the
            // all-stations title.
            if (stationType == 0) {
                mToolbar.setSubtitle(getResources().getString(R.string.title_section_petrol));
            } else if (stationType == 1) {
                mToolbar.setSubtitle(getResources().getString(R.string.title_section_gnc));
            } else if (stationType == 2) {
                mToolbar.setSubtitle(getResources().getString(R.string.title_section_petrol_gnc));
            } else if (stationType == 3) {
                mToolbar.setSubtitle(getResources().getString(R.string.title_section_all));
            }
        }
    }

    /**
     * Adds no marker before the map has arrived; onMapReady draws the stations then. Each icon is
     * decoded once per rebuild and shared by all markers that use it.
     */
    private void loadStationsMarkers() {
        visibleMarkers.clear();

        //Create Bitmaps Descriptors for Each Gas Brand
        BitmapDescriptor iconAgira = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.point_agira));
        BitmapDescriptor iconEsso = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.point_esso));
        BitmapDescriptor iconOil = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.point_oil));
        BitmapDescriptor iconPdv = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.point_pdv));
        BitmapDescriptor iconPetrobras = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.point_petrobras));
        BitmapDescriptor iconShell = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.point_shell));
        BitmapDescriptor iconYpf = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.point_ypf));
        BitmapDescriptor iconGeneric = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.point_generico));

        // The icons are still decoded when the map is missing, but no marker is added then.
        if (inMapStationList != null && mMap != null) {
            for (int i = 0; i < inMapStationList.size(); i++) {
                Station station = inMapStationList.get(i);
                Marker gasStation;
                String titleMaker;
                String snippetMaker;
                LatLng position = new LatLng(station.getLatitude(), station.getLongitude());

                titleMaker = station.getTrademark();
                snippetMaker = station.getName();

                MarkerOptions options = new MarkerOptions();
                options.position(position);
                options.title(titleMaker);
                options.snippet(snippetMaker);

                // Icons are chosen by the station's drawable id; any id outside the seven branded
                // drawables gets the generic point.
                switch (station.getImage()) {
                    case R.drawable.point_agira:
                        options.icon(iconAgira);
                        break;
                    case R.drawable.point_esso:
                        options.icon(iconEsso);
                        break;
                    case R.drawable.point_oil:
                        options.icon(iconOil);
                        break;
                    case R.drawable.point_pdv:
                        options.icon(iconPdv);
                        break;
                    case R.drawable.point_petrobras:
                        options.icon(iconPetrobras);
                        break;
                    case R.drawable.point_shell:
                        options.icon(iconShell);
                        break;
                    case R.drawable.point_ypf:
                        options.icon(iconYpf);
                        break;
                    default:
                        options.icon(iconGeneric);
                        break;
                }

                gasStation = mMap.addMarker(options);
                // Keyed by station id, so two stations with the same id keep only the last marker
                // in visibleMarkers.
                visibleMarkers.put(station.getId(), gasStation);
            }
        }
    }

    /**
     * Compares exact latitude and longitude values; marker identity is not checked.
     */
    private boolean isSameMarker(Marker marker1, Marker marker2) {
        LatLng position1 = marker1.getPosition();
        LatLng position2 = marker2.getPosition();
        return (position1.latitude == position2.latitude && position1.longitude == position2.longitude);
    }

    /**
     * Asks before leaving the app; with no known location or no destination it shows a toast
     * instead of navigating.
     */
    private void launchNavigation(final LatLng destination) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getString(R.string.navigation_dialog_title));
        alert.setMessage(getString(R.string.navigation_dialog_description));
        alert.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //Start Google Maps Navigation
                if (mLocation != null && destination != null)
                    navigateToDestination(destination);
                else
                    Toast.makeText(getActivity(), getResources().getString(R.string.navigation_need_locations_service), Toast.LENGTH_LONG).show();
            }
        });

        alert.setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                //Do nothing for now
            }
        });
        alert.show();
    }

    /**
     * Requires mLocation, which launchNavigation checks first.
     */
    public void navigateToDestination(LatLng destination) {
        double latitudeFrom = mLocation.getLatitude();
        double longitudeFrom = mLocation.getLongitude();
        double latitudeTo = destination.latitude;
        double longitudeTo = destination.longitude;
        // Builds a directions URL with start and end as "lat,lng": from 1.5, 2.5 to 3.0, 4.0 gives
        // saddr=1.5,2.5&daddr=3.0,4.0. The explicit class name sends it straight to the Google
        // Maps app.
        Intent navigation = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?saddr=" + latitudeFrom + "," + longitudeFrom + "&daddr=" + latitudeTo + "," + longitudeTo));
        navigation.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        startActivity(navigation);
    }

    /**
     * The banner lives in the activity layout; the preference flag alone decides whether it shows,
     * and its click shows an ad and then asks before updating.
     */
    private void loadUpdateMessage() {
        PreferencesCommon preferencesCommon = new PreferencesCommon(getActivity());
        if (preferencesCommon.isUpdateAvailable()) {
            RelativeLayout layoutUpdate = (RelativeLayout) getActivity().findViewById(R.id.layout_update);
            layoutUpdate.setVisibility(View.VISIBLE);

            AppCompatTextView updateView = (AppCompatTextView) getActivity().findViewById(R.id.textView_update);
            updateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Show ad
                    displayInterstitial();

                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(getResources().getString(R.string.update_dialog_title));
                    alert.setMessage(getResources().getString(R.string.update_dialog_description));
                    alert.setPositiveButton(getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            //Update database
                            DataBaseUpdater dataBaseUpdater = new DataBaseUpdater(getActivity());
                            dataBaseUpdater.updateStations();
                        }
                    });

                    alert.setNegativeButton(getResources().getString(R.string.dialog_later), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            //Do nothing for now
                        }
                    });
                    alert.show();
                }
            });
        } else {
            RelativeLayout layoutUpdate = (RelativeLayout) getActivity().findViewById(R.id.layout_update);
            layoutUpdate.setVisibility(View.GONE);
        }
    }

    /**
     * Each tap recenters with the settings prompt and then tries to show an interstitial.
     */
    private void loadLocationButton() {
        floatingButtonLocation = (FloatingActionButton) getActivity().findViewById(R.id.floatingButton_location);
        floatingButtonLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMyPosition(true);

                //Show ad
                displayInterstitial();
            }
        });
    }

    /**
     * The cycle is 0, 1, 2, 3 and back to 0, so the first tap from the default 3 switches to
     * petrol; the redraw is skipped until stations are loaded.
     */
    private void loadFilterButton() {
        floatingButtonFilter = (FloatingActionButton) getActivity().findViewById(R.id.floatingButton_filter);
        floatingButtonFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Show ad
                displayInterstitial();

                //Cycle through the station types
                if (station_type == 0)
                    station_type = 1;
                else if (station_type == 1)
                    station_type = 2;
                else if (station_type == 2)
                    station_type = 3;
                else if (station_type == 3)
                    station_type = 0;

                if (allStationList != null)
                    updateStationType(station_type);
            }
        });
    }

    /**
     * Only finds the card's views; showCardInfo fills them and binds their listeners each time a
     * marker is chosen.
     */
    private void loadCardInfo() {
        /* Card Info Layout */
        layoutInfo = (LinearLayout) getActivity().findViewById(R.id.linearLayout_info);
        /* Card Info Views */
        textViewInfoName = (AppCompatTextView) getActivity().findViewById(R.id.textView_info_name);
        textViewInfoRate = (AppCompatTextView) getActivity().findViewById(R.id.textView_info_rate);
        textViewInfoTrademark = (AppCompatTextView) getActivity().findViewById(R.id.textView_info_trademark);
        textViewInfoDescription = (AppCompatTextView) getActivity().findViewById(R.id.textView_info_description);
        textViewInfoAddress = (AppCompatTextView) getActivity().findViewById(R.id.textView_info_address);

        floatingButtonEdit = (FloatingActionButton) getActivity().findViewById(R.id.floatingButton_edit);
        floatingButtonNavigate = (FloatingActionButton) getActivity().findViewById(R.id.floatingButton_navigate);

        checkBoxInfoPetrol = (AppCompatCheckBox) getActivity().findViewById(R.id.checkBox_info_petrol);
        checkBoxInfoGNC = (AppCompatCheckBox) getActivity().findViewById(R.id.checkBox_info_gnc);
        checkBoxInfoToilet = (AppCompatCheckBox) getActivity().findViewById(R.id.checkBox_info_toilet);
        checkBoxInfoShop = (AppCompatCheckBox) getActivity().findViewById(R.id.checkBox_info_shop);

        ratingBar = (RatingBar) getActivity().findViewById(R.id.ratingBar);
    }

    /**
     * The marker is traced back to its station id through visibleMarkers and then to the station
     * in allStationList; a marker with no key closes the card.
     */
    private void showCardInfo(final Marker marker) {
        String key = getKeyByValue(visibleMarkers, marker);
        if (key.equals("")) {
            hideCardInfo();

            //Show floating buttons
            showFloatingButtons();
        } else {
            for (int i = 0; i < allStationList.size(); i++) {
                if (allStationList.get(i).getId().equals(key)) {
                    // The card and its listeners work on a copy of the station, so actions started
                    // from the card cannot change the list entry.
                    final Station station = new Station(allStationList.get(i));

                    //Hide floating buttons
                    hideFloatingButtons();

                    //Show Layout
                    layoutInfo.setVisibility(View.VISIBLE);
                    // Set only when a matching station is found, so an unmatched id leaves the
                    // previous selection.
                    routeMarker = marker;

                    checkBoxInfoPetrol.setChecked(station.isPetrol());
                    checkBoxInfoGNC.setChecked(station.isGnc());
                    checkBoxInfoToilet.setChecked(station.isToilets());
                    checkBoxInfoShop.setChecked(station.isShop());
                    textViewInfoRate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openRate(station);
                        }
                    });

                    ratingBar.setRating(station.getRate());
                    // The touch listener returns true for every event, so the stars never change
                    // by touch; a finger lift opens rating instead.
                    ratingBar.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                openRate(station);
                            }
                            return true;
                        }
                    });

                    textViewInfoName.setText(station.getName());
                    textViewInfoTrademark.setText(station.getTrademark());

                    // Description and address are hidden when null or equal to the app's empty
                    // string resource.
                    if (station.getDescription() != null && !station.getDescription().equals(getResources().getString(R.string.empty))) {
                        textViewInfoDescription.setVisibility(View.VISIBLE);
                        textViewInfoDescription.setText(station.getDescription());
                    } else {
                        textViewInfoDescription.setVisibility(View.GONE);
                    }

                    if (station.getAddress() != null && !station.getAddress().equals(getResources().getString(R.string.empty))) {
                        textViewInfoAddress.setVisibility(View.VISIBLE);
                        textViewInfoAddress.setText(station.getAddress());
                    } else {
                        textViewInfoAddress.setVisibility(View.GONE);
                    }

                    // Edit, navigate and rate listeners are rebound on every selection so they
                    // always capture the current station and marker.
                    floatingButtonEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //Open ReportFragment Fragment
                            Fragment reportFragment = ReportFragment.newInstance(station);
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.replace(R.id.container, reportFragment, "ReportFragment");
                            transaction.addToBackStack("ReportFragment");
                            transaction.commit();
                        }
                    });

                    floatingButtonNavigate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //Launch navigation
                            launchNavigation(marker.getPosition());
                        }
                    });

                    // Stops at the first station with that id.
                    break;
                }
            }
        }
    }

    /**
     * Only hides the card; callers restore the floating buttons and clear routeMarker themselves
     * when needed.
     */
    private void hideCardInfo() {
        layoutInfo.setVisibility(View.GONE);
    }

    private void showFloatingButtons() {
        floatingButtonLocation.setVisibility(View.VISIBLE);
        floatingButtonFilter.setVisibility(View.VISIBLE);
    }

    private void hideFloatingButtons() {
        floatingButtonLocation.setVisibility(View.GONE);
        floatingButtonFilter.setVisibility(View.GONE);
    }

    /**
     * Rating is allowed only with a non-empty user token; otherwise a toast asks the user to log
     * in.
     */
    private void openRate(final Station station) {
        //Check if User is Login
        PreferencesCommon preferencesCommon = new PreferencesCommon(getActivity());
        if (!preferencesCommon.getUserToken().equals("")) {
            //Open RateFragment Fragment
            Fragment rateFragment = RateFragment.newInstance(station);
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, rateFragment, "RateFragment");
            transaction.addToBackStack("RateFragment");
            transaction.commit();
        } else {
            Toast.makeText(getActivity(), getString(R.string.rate_need_login), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Pushes the last known location at once, so the location dot appears without waiting for the
     * next fix.
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        mListener = listener;
        if (mLocation != null)
            mListener.onLocationChanged(mLocation);
    }

    @Override
    public void deactivate() {
        mListener = null;
    }

    /**
     * Called by the location client and by onSensorChanged; the bearing is written into the
     * location before it is stored and forwarded.
     */
    @Override
    public void onLocationChanged(Location location) {
        location.setBearing(actualBearing);
        mLocation = location;

        if (mListener != null)
            mListener.onLocationChanged(mLocation);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The azimuth is rounded to whole degrees, then corrected for rotation: 10 with the screen
        // at ROTATION_90 becomes 100, and at ROTATION_180 becomes -170.
        float bearing = Math.round(event.values[0]);
        if (mLocation == null || stopBearing || getActivity().getSystemService(Context.WINDOW_SERVICE) == null)
            return;

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                bearing += 90;
                break;
            case Surface.ROTATION_180:
                bearing -= 180;
                break;
            case Surface.ROTATION_270:
                bearing -= 90;
                break;
        }

        // Changes of 5 degrees or less are ignored: from 100, a reading of 103 is dropped while
        // 107 is accepted and re-published with the current location.
        if (Math.abs(actualBearing - bearing) > 5) {
            actualBearing = bearing;
            onLocationChanged(mLocation);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // Below API 23, or with a null context or array, it reports true without checking;
        // otherwise it fails on the first permission not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                    return false;
            }
        }
        return true;
    }

    /**
     * Frame around the fragment layout that watches every touch before the map receives it.
     */
    private class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_UP:
                    break;
                // Any drag marks the map as moved by the user, so location changes stop
                // recentering, and darkens the location button to show it.
                case MotionEvent.ACTION_MOVE:
                    userMoveMap = true;
                    floatingButtonLocation.setColorNormalResId(R.color.primary_dark_color);
                    break;
            }
            // The event is always passed on, so the map still gets every touch it would get
            // without the wrapper.
            return super.dispatchTouchEvent(event);
        }
    }
}
