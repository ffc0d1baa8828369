/*
 * Lets the user propose changes to an existing station, report a new station at a tapped point, or
 * report that a station does not exist, and posts that report to the server. One of the two static
 * factories fills the shared static fields: station holds the untouched original (null for a new
 * station) and reportStation holds a copy that the text watchers and check box listeners rewrite
 * as the user edits. onResume binds those views, copies the original into them and requests the
 * map, which onMapReady turns into a single fixed marker. A menu action goes through
 * askSendReport, a confirmation dialog and sendReport, which posts reportStation and returns to
 * the previous screen on success.
 */
package com.dorbelio.estacionesdeservicio.ui;

import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorbelio.estacionesdeservicio.R;
import com.dorbelio.estacionesdeservicio.api.ApiAdapterEstacionesDeServicio;
import com.dorbelio.estacionesdeservicio.api.ApiMessage;
import com.dorbelio.estacionesdeservicio.api.response.ErrorResponse;
import com.dorbelio.estacionesdeservicio.api.response.ReportResponse;
import com.dorbelio.estacionesdeservicio.model.Station;
import com.dorbelio.estacionesdeservicio.preference.PreferencesCommon;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ReportFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Static, so the values set by newInstance are not tied to one instance and are shared by
     * every ReportFragment; station is the reference kept for comparison and is null in
     * new-station mode, while reportStation is the working copy that the form edits and sendReport
     * posts.
     */
    private static Station station, reportStation;

    /**
     * Kept across view recreation: onCreateView inflates the layout only the first time and
     * returns this same view afterwards.
     */
    private View inflatedView;
    private Toolbar mToolbar;

    private AppCompatEditText editTextStationTrademark,
            editTextStationName, editTextStationAddress, editTextStationDescription;
    private AppCompatCheckBox checkBoxStationPetrol, checkBoxStationGnc,
            checkBoxStationShop, checkBoxStationToilet;


    /**
     * Stays null until the first sendReport creates it, which is why onDestroy checks it before
     * dismissing.
     */
    private AlertDialog progressDialog;
    /**
     * Keys of requests still running; the dialog is created when the first key is added and
     * dismissed when the last one is removed, so overlapping requests share one dialog.
     */
    private ArrayList <String> progresKeysArray = new ArrayList<>();

    /**
     * Null until onMapReady delivers it; setUpMapIfNeeded only asks for the map while this is
     * still null.
     */
    private GoogleMap mMap;



    /**
     * Two separate copies, so the listeners can edit reportStation while station keeps the values
     * stationChange compares against.
     */
    public static ReportFragment newInstance(Station tmp) {
        // report of existing station
        station = new Station(tmp);
        reportStation = new Station(tmp);
        return new ReportFragment();

    }

    /**
     * Leaves station null, which the title, the hidden no-exist action and the generic marker all
     * test for; the empty id and the tapped coordinates are what sendReport posts for a new
     * station.
     */
    public static ReportFragment newInstance(LatLng point) {
        // report of new station
        station = null;
        reportStation = new Station();
        reportStation.setId("");
        reportStation.setLongitude(point.longitude);
        reportStation.setLatitude(point.latitude);
        return new ReportFragment();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are never
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (inflatedView == null) {
            inflatedView = inflater.inflate(R.layout.fragment_report, container, false);
        }
        mToolbar = (Toolbar) inflatedView.findViewById(R.id.toolbar_report);

        // The layout may lack the toolbar; only when it is found does it become the activity's
        // action bar.
        if (mToolbar != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        }
        return inflatedView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if ( station != null ){
            mToolbar.setTitle(getString(R.string.report_change));
        } else {
            mToolbar.setTitle(getString(R.string.report_new_station));
        }
        // loadViews must run first so the fields exist and have listeners; the setText and
        // setChecked calls in showViewsContent then fire those listeners, which write the same
        // values back into reportStation. For a new station the fields keep whatever the layout
        // shows.
        loadViews();
        if ( station !=  null){
            showViewsContent();
        }
        // Done last because the map callback reads reportStation and station to place the marker.
        setUpMapIfNeeded();
    }

    // The progress dialog goes with the screen; answers that come later find it detached.
    @Override
    public void onDestroy() {
        super.onDestroy();
        if ( progressDialog != null ) progressDialog.dismiss();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.create_report, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        // Saving is offered in both modes; only the no-exist action depends on station.
        item = menu.findItem(R.id.action_save);
        item.setVisible(true);

        // a new station cannot be reported as non-existent
        item = menu.findItem(R.id.action_no_exist);
        item.setVisible(true);
        if ( station == null )
            item.setVisible(false);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Save asks with exist true, no-exist asks with exist false; any other id is left to the
        // superclass.
        switch (id){
            case R.id.action_save:
                askSendReport(true);

                return true;
            case R.id.action_no_exist:
                askSendReport(false);

                return true;
       }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Looks views up through the activity rather than inflatedView, so it relies on the fragment
     * view being attached, which holds by onResume. Each listener copies one field of
     * reportStation on every change, so reportStation always matches the form and nothing has to
     * be read back before sending.
     */
    private void loadViews (){

        editTextStationTrademark = (AppCompatEditText) getActivity().findViewById(R.id.editText_station_trademark);
        editTextStationTrademark.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s carries the whole new text, so each keystroke stores the complete field value,
                // not just the typed characters.
                reportStation.setTrademark(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editTextStationName = (AppCompatEditText) getActivity().findViewById(R.id.editText_station_name);
        editTextStationName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                reportStation.setName(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editTextStationAddress = (AppCompatEditText) getActivity().findViewById(R.id.editText_station_address);
        editTextStationAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                reportStation.setAddress(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editTextStationDescription = (AppCompatEditText) getActivity().findViewById(R.id.editText_station_description);
        editTextStationDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                reportStation.setDescription(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Check box listeners fire on user taps and on setChecked alike, so showViewsContent also
        // passes through here.
        checkBoxStationPetrol = (AppCompatCheckBox) getActivity().findViewById(R.id.checkBox_station_petrol);
        checkBoxStationPetrol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                reportStation.setPetrol(b);
            }
        });

        checkBoxStationGnc = (AppCompatCheckBox) getActivity().findViewById(R.id.checkBox_station_gnc);
        checkBoxStationGnc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                reportStation.setGnc(b);
            }
        });

        checkBoxStationShop = (AppCompatCheckBox) getActivity().findViewById(R.id.checkBox_station_shop);
        checkBoxStationShop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                reportStation.setShop(b);
            }
        });

        checkBoxStationToilet = (AppCompatCheckBox) getActivity().findViewById(R.id.checkBox_station_toilet);
        checkBoxStationToilet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                reportStation.setToilets(b);
            }
        });

    }

    /**
     * Fills the form from reportStation, which at this point is still equal to the original
     * station.
     */
    private void showViewsContent() {
        editTextStationTrademark.setText(reportStation.getTrademark());
        editTextStationName.setText(reportStation.getName());
        editTextStationAddress.setText(reportStation.getAddress());
        editTextStationDescription.setText(reportStation.getDescription());

        checkBoxStationPetrol.setChecked(reportStation.isPetrol());
        checkBoxStationGnc.setChecked(reportStation.isGnc());
        checkBoxStationShop.setChecked(reportStation.isShop());
        checkBoxStationToilet.setChecked(reportStation.isToilets());

    }

    /**
     * getMapAsync hands the map to onMapReady on this fragment. If the child map fragment is
     * missing or of another type, the resulting exception is caught and only printed, and the
     * screen simply shows no map.
     */
    private void setUpMapIfNeeded() {
        try {
            // Do a null check to confirm that we have not already instantiated the map.
            if (mMap == null) {
                // Try to obtain the map from the SupportMapFragment.
                ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_report))
                        .getMapAsync(this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Needs mMap set, so it is only reached from onMapReady. Centres at zoom 15 on reportStation's
     * coordinates and turns off the location button, zoom controls and scrolling, so the view
     * stays on the point being reported.
     */
    private void setUpMap() {

        LatLng position  =  new LatLng(
                reportStation.getLatitude(), reportStation.getLongitude());

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setScrollGesturesEnabled(false);

        // icons
        BitmapDescriptor iconAgira = BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(getResources(),
                        R.drawable.point_agira));
        BitmapDescriptor iconEsso = BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(getResources(),
                        R.drawable.point_esso));
        BitmapDescriptor iconOil = BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(getResources(),
                        R.drawable.point_oil));
        BitmapDescriptor iconPdv = BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(getResources(),
                        R.drawable.point_pdv));
        BitmapDescriptor iconPetrobras = BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(getResources(),
                        R.drawable.point_petrobras));
        BitmapDescriptor iconShell = BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(getResources(),
                        R.drawable.point_shell));
        BitmapDescriptor iconYpf = BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(getResources(),
                        R.drawable.point_ypf));
        BitmapDescriptor iconGeneric = BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(getResources(),
                        R.drawable.point_generico));

        MarkerOptions markerOptions = new MarkerOptions()
                .position(position);

        // station.getImage() returns a drawable resource id; it is matched against the seven
        // branded point drawables, and any other id gets the generic icon.
        if ( station != null ) {
            switch (station.getImage()) {
                case R.drawable.point_agira:
                    markerOptions.icon(iconAgira);
                    break;

                case R.drawable.point_esso:
                    markerOptions.icon(iconEsso);
                    break;

                case R.drawable.point_oil:
                    markerOptions.icon(iconOil);
                    break;

                case R.drawable.point_pdv:
                    markerOptions.icon(iconPdv);
                    break;

                case R.drawable.point_petrobras:
                    markerOptions.icon(iconPetrobras);
                    break;

                case R.drawable.point_shell:
                    markerOptions.icon(iconShell);
                    break;

                case R.drawable.point_ypf:
                    markerOptions.icon(iconYpf);
                    break;

                default:
                    markerOptions.icon(iconGeneric);
                    break;
            }

        } else {
            // A new station has no image to match, so it always gets the generic icon.
            markerOptions.icon(iconGeneric);
        }

        mMap.addMarker(markerOptions);
    }



    /**
     * An empty stored token counts as logged out and only shows a toast. With exist true, an
     * existing station must differ from the original before the dialog opens, while a new station
     * opens it at once; exist false goes straight to the non-existence question. Example: ticking
     * only the shop box makes stationChange return true and shows the modified message, while
     * opening and saving with no edits shows report_no_changes.
     */
    private void askSendReport ( boolean exist ) {

        if ( !new PreferencesCommon(getActivity()).getUserToken().equals("")) {
            // send report to api if logged user

            if ( exist ) {
                if (station != null) {
                    if (stationChange()) {
                        alertSendReport(true, false);
                    } else {
                        Toast.makeText(getActivity(),
                                getString(R.string.report_no_changes),
                                Toast.LENGTH_LONG).show();

                    }
                } else {
                    alertSendReport(true, true);
                }

            } else {
                // station no exist
                alertSendReport(false, false);
            }

        } else {
            Toast.makeText(getActivity(),
                    getString(R.string.report_station_modified_need_login),
                    Toast.LENGTH_LONG).show();

        }
    }

    /**
     * exist is what sendReport receives; isNew only picks the message text. Only the yes button
     * sends; the no button does nothing.
     */
    private void alertSendReport(final boolean exist, boolean isNew) {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getString(R.string.report));

        if ( exist ) {
            if (isNew) {
                alert.setMessage(getString(R.string.report_station_new));
            } else {
                alert.setMessage(getString(R.string.report_station_modified));
            }
        } else {
            alert.setMessage(getString(R.string.report_station_no_exist));
        }

        alert.setPositiveButton(getString(R.string.dialog_yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendReport(exist);
                    }

                });
        alert.setNegativeButton(getString(R.string.dialog_no),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
        alert.show();

    }

    /**
     * Only the first key builds and shows the non-cancellable dialog; later keys just join the
     * list. A key added twice is stored twice and needs two hideProgressMessage calls.
     */
    private void showProgressMessage( String key ) {
        if ( progresKeysArray.size() == 0 ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View dialogView = getActivity().getLayoutInflater().inflate(
                    R.layout.progress, null);
            AppCompatTextView textViewMessage =
                    (AppCompatTextView) dialogView.findViewById(R.id.textview_message);

            builder.setView(dialogView);
            progressDialog = builder.create();
            textViewMessage.setText(getActivity().getResources().
                    getString(R.string.progress_dialog_espere));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        progresKeysArray.add(key);
    }

    private void hideProgressMessage( String key ){
        // remove(Object) drops one matching entry, and the dialog goes away only when no key is
        // left.
        progresKeysArray.remove(key);
        if ( progresKeysArray.size() == 0 ) {
            progressDialog.dismiss();
        }
    }



    /**
     * A non-existence report is sent with a fixed status of 2 instead of reportStation's own
     * status; every other field comes from reportStation as the listeners left it.
     */
    private void sendReport( boolean exist ) {
        int status;

        if ( exist ) {
            status = reportStation.getStatus();
        } else {
            status = 2;
        }

        String token = new PreferencesCommon(getActivity()).getUserToken();

        // Shown before the request starts so the non-cancellable dialog blocks further input until
        // a callback releases it.
        showProgressMessage("sendReport");

        if ( !token.equals("") ) {
            // Posts the whole working copy, including the empty id of a new station. The callback
            // arrives later, so the fragment may be detached by the time it runs.
            ApiAdapterEstacionesDeServicio.getApiService().postReport("myOWNapiKEY",
                    token,
                    reportStation.getId(),
                    status,
                    reportStation.getName(),
                    reportStation.getTrademark(),
                    reportStation.getDescription(),
                    reportStation.getAddress(),
                    reportStation.getLongitude(),
                    reportStation.getLatitude(),
                    reportStation.isPetrol(),
                    reportStation.isGnc(),
                    reportStation.isShop(),
                    reportStation.isToilets(),
                    new Callback<ReportResponse>() {
                        @Override
                        public void success(final ReportResponse reportResponse,
                                            Response response) {

                            // Released before the isAdded check so the key list stays consistent
                            // even when the screen is gone; getActivity and getString below need
                            // the fragment attached.
                            hideProgressMessage("sendReport");
                            if (!isAdded()) return;

                            Toast.makeText(getActivity(),
                                    getString(R.string.report_send_ok),
                                    Toast.LENGTH_LONG).show();

                            // return to previous screen; in the background (state saved) a pop would throw
                            if (!isStateSaved()) getFragmentManager().popBackStack();
                        }

                        @Override
                        public void failure(RetrofitError error) {

                            hideProgressMessage("sendReport");
                            if (!isAdded()) return;
                            // A NETWORK error means no connection, a null response means the
                            // server sent nothing, and otherwise the body is parsed as
                            // ErrorResponse and its code turned into text by ApiMessage; if
                            // parsing fails, no message is shown.
                            if (error.getKind() == RetrofitError.Kind.NETWORK) {
                                Toast.makeText(getActivity(),
                                        getString(R.string.connection_problem),
                                        Toast.LENGTH_LONG).show();
                            } else if (error.getResponse() == null) {
                                Toast.makeText(getActivity(),
                                        getString(R.string.no_server_response),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // some other retrofit error
                                try {
                                    ErrorResponse errorResponse = (ErrorResponse)
                                            error.getBodyAs(ErrorResponse.class);
                                    Toast.makeText(getActivity(),
                                            "Reportes: " +
                                                    ApiMessage.getMessage(getActivity(),
                                                            errorResponse.getCode()),
                                            Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    // if it cannot process error response, can do nothing
                                }
                            }

                        }
                    });
        }

    }

    /**
     * Requires station to be non-null, which askSendReport makes sure of, and non-null string
     * fields on the original, since equals is called on them. Returns true as soon as any text
     * field or flag differs.
     */
    private boolean stationChange (){
        if (!station.getName().equals(reportStation.getName())
                || !station.getTrademark().equals(reportStation.getTrademark())
                || !station.getDescription().equals(reportStation.getDescription())
                || !station.getAddress().equals(reportStation.getAddress())
                || !station.getName().equals(reportStation.getName())
                || station.isPetrol() != reportStation.isPetrol()
                || station.isGnc() != reportStation.isGnc()
                || station.isShop() != reportStation.isShop()
                || station.isToilets() != reportStation.isToilets()) {
            return true;
        }
        return false;

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before setUpMap, which reads mMap, and so that setUpMapIfNeeded does not request
        // the map again.
        mMap = googleMap;
        setUpMap();
    }
}
