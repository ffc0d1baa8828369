/*
 * Shows one station report for an administrator to review and lets them edit its fields, then
 * accept or reject it on the server. The fragment works on a private copy of the report held in a
 * static field. Text watchers and checkbox listeners write every edit straight into that copy, and
 * a child map fragment shows the station's position. Accepting first creates or updates the
 * station through the API and, only after that succeeds, marks the report processed. Rejecting
 * goes straight to marking it processed. A key-counted progress dialog covers each request.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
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
import com.dorbelio.estacionesdeservicio.api.response.StationResponse;
import com.dorbelio.estacionesdeservicio.database.DatabaseStations;
import com.dorbelio.estacionesdeservicio.model.Report;
import com.dorbelio.estacionesdeservicio.model.Station;
import com.dorbelio.estacionesdeservicio.preference.PreferencesCommon;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fragmento para procesar un reporte
 */
public class AdminReportFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Static, so it is shared by every instance of this fragment: the most recent newInstance call
     * decides what any instance shows and edits. newInstance must therefore run before the
     * fragment reaches onResume, which reads it.
     */
    private static Report reporte;

    /**
     * Kept across onCreateView calls so the layout is inflated only once per fragment instance.
     */
    private View inflatedView;
    private Toolbar mToolbar;
    /**
     * Stays null until onMapReady delivers the map; setUpMapIfNeeded checks it so the async
     * request is made only while no map has arrived.
     */
    private GoogleMap mMap;

    private AppCompatEditText editTextStationTrademark;
    private AppCompatEditText editTextStationName;
    private AppCompatEditText editTextStationAddress;
    private AppCompatEditText editTextStationDescription;
    private AppCompatTextView textViewNoExist;
    private AppCompatCheckBox checkBoxStationPetrol;
    private AppCompatCheckBox checkBoxStationGnc;
    private AppCompatCheckBox checkBoxStationShop;
    private AppCompatCheckBox checkBoxStationToilet;

    /**
     * Built lazily by showProgressMessage; one dialog can be shared by several overlapping
     * requests.
     */
    private AlertDialog progressDialog;
    /**
     * One entry per request still in flight. The dialog is shown when the list goes from empty to
     * one entry and dismissed when it returns to empty.
     */
    private ArrayList<String> progresKeysArray = new ArrayList<>();

    /**
     * The fragment itself carries no arguments, so the report lives only in the static field and
     * is not restored from a Bundle.
     */
    public static AdminReportFragment newInstance(Report report) {

        //Copia para que los setters no modifiquen el reporte recibido
        reporte = new Report(report);

        return new AdminReportFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the framework would not call onCreateOptionsMenu or
        // onPrepareOptionsMenu, and the accept, reject and compare actions would never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing the stored view keeps the same widgets when the fragment comes back from the
        // back stack, for example after the compare screen.
        if (inflatedView == null) inflatedView = inflater.inflate(R.layout.fragment_report, container, false);
        mToolbar = (Toolbar) inflatedView.findViewById(R.id.toolbar_report);
        // Making this toolbar the activity's action bar is what places the inflated menu items on
        // it.
        if (mToolbar != null) ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        return inflatedView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume, since the toolbar becomes the activity's action bar,
        // which other screens may also change.
        mToolbar.setTitle(getString(R.string.title_admin_report));

        // loadViews must run first: showViewsContent writes into the widget fields it assigns.
        // Because the listeners are already attached, each setText or setChecked there also fires
        // them and writes the same value back into the report copy.
        loadViews();
        showViewsContent();
        // Runs after the fields are filled, so the map is requested last; the marker is added
        // later in the onMapReady callback.
        setUpMapIfNeeded();
    }


    // The progress dialog goes with the screen; answers that come later find it detached.
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the accept, reject and compare actions; onPrepareOptionsMenu then decides which
        // of them show.
        inflater.inflate(R.menu.process_report, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // All three actions are made visible first, so the hiding below starts from a known state
        // each time the menu is prepared.
        MenuItem itemComparar = menu.findItem(R.id.action_compare);
        itemComparar.setVisible(true);

        MenuItem itemAceptar = menu.findItem(R.id.action_accept);
        itemAceptar.setVisible(true);

        MenuItem itemRechazar = menu.findItem(R.id.action_reject);
        itemRechazar.setVisible(true);

        //Si la estacion esta cerrada o es nueva no se muestra comparar
        if (reporte.getStationStatus() == 2 || reporte.getStationId() == null) {
            // Compare looks up the stored station by id, so it is hidden when there is no id. It
            // is also hidden for status 2, which the code treats as a closed station.
            itemComparar.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_accept) {
            aceptarReporte();
            return true;
        }
        if (item.getItemId() == R.id.action_reject) {
            rechazarReporte();
            return true;
        }
        if (item.getItemId() == R.id.action_compare) {
            // The database is opened for this single lookup and closed again right away. The found
            // station and the edited report copy are both passed to the compare screen.
            final DatabaseStations db = new DatabaseStations(getActivity());
            db.open();
            Station station = db.getStation(reporte.getStationId());
            db.close();

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            AdminReportCompareFragment fragment = AdminReportCompareFragment.newInstance(station, reporte);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Replacing the container with a tagged transaction that is added to the back stack
            // lets Back return to this screen with its edits intact, because the report copy is
            // static.
            fragmentTransaction.replace(R.id.container, fragment, "adminReportsCompareFragment");
            fragmentTransaction.addToBackStack("adminReportsCompareFragment");
            fragmentTransaction.commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds each widget through the activity, which works only once this fragment's layout is
     * attached; onResume meets that.
     */
    private void loadViews() {
        editTextStationTrademark = (AppCompatEditText) getActivity().findViewById(R.id.editText_station_trademark);
        editTextStationTrademark.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every keystroke, so the report copy always matches the field and later
                // requests send the edited text without reading the views again.
                reporte.setStationTrademark(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editTextStationName = (AppCompatEditText) getActivity().findViewById(R.id.editText_station_name);
        editTextStationName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                reporte.setStationName(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editTextStationAddress = (AppCompatEditText) getActivity().findViewById(R.id.editText_station_address);
        editTextStationAddress.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                reporte.setStationAddress(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editTextStationDescription = (AppCompatEditText) getActivity().findViewById(R.id.editText_station_description);
        editTextStationDescription.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                reporte.setStationDescription(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Only its visibility is changed, and only in showViewsContent, for a closed station.
        textViewNoExist = (AppCompatTextView) getActivity().findViewById(R.id.textView_no_exist);

        // Each checkbox mirrors one boolean service flag of the report copy in the same way the
        // text fields mirror their strings.
        checkBoxStationPetrol = (AppCompatCheckBox) getActivity().findViewById(R.id.checkBox_station_petrol);
        checkBoxStationPetrol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                reporte.setStationPetrol(isChecked);
            }
        });
        checkBoxStationGnc = (AppCompatCheckBox) getActivity().findViewById(R.id.checkBox_station_gnc);
        checkBoxStationGnc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                reporte.setStationGnc(isChecked);
            }
        });
        checkBoxStationShop = (AppCompatCheckBox) getActivity().findViewById(R.id.checkBox_station_shop);
        checkBoxStationShop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                reporte.setStationShop(isChecked);
            }
        });
        checkBoxStationToilet = (AppCompatCheckBox) getActivity().findViewById(R.id.checkBox_station_toilet);
        checkBoxStationToilet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                reporte.setStationToilets(isChecked);
            }
        });
    }

    /**
     * Copies the report into the widgets. For status 2, the closed case, it also locks every
     * editable field so a closure is reviewed as it came in.
     */
    private void showViewsContent() {
        editTextStationTrademark.setText(reporte.getStationTrademark());
        editTextStationName.setText(reporte.getStationName());
        editTextStationAddress.setText(reporte.getStationAddress());
        editTextStationDescription.setText(reporte.getStationDescription());
        // The widgets are disabled here but never re-enabled in this class. Because inflatedView
        // is reused, they stay disabled for this fragment instance.
        if (reporte.getStationStatus() == 2) {
            textViewNoExist.setVisibility(View.VISIBLE);
            editTextStationTrademark.setEnabled(false);
            editTextStationName.setEnabled(false);
            editTextStationAddress.setEnabled(false);
            editTextStationDescription.setEnabled(false);
            checkBoxStationPetrol.setEnabled(false);
            checkBoxStationGnc.setEnabled(false);
            checkBoxStationShop.setEnabled(false);
            checkBoxStationToilet.setEnabled(false);
        }
        // The checked state is set after any disabling; setChecked still fires the listeners on a
        // disabled box, so the report copy keeps the same values.
        checkBoxStationPetrol.setChecked(reporte.isStationPetrol());
        checkBoxStationGnc.setChecked(reporte.isStationGnc());
        checkBoxStationShop.setChecked(reporte.isStationShop());
        checkBoxStationToilet.setChecked(reporte.isStationToilets());
    }

    /**
     * getMapAsync answers later through onMapReady. A missing map child fragment would surface as
     * an exception, which is printed and leaves the map empty.
     */
    private void setUpMapIfNeeded() {
        try {
            if (mMap == null) {
                SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager()
                        .findFragmentById(R.id.map_report);
                supportMapFragment.getMapAsync(this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws a fixed preview of the station: one marker at the report's coordinates, with the
     * camera centred on it.
     */
    private void setUpMap() {
        LatLng position = new LatLng(reporte.getStationLatitude(), reporte.getStationLongitude());
        // Zoom 15 frames a few streets around the station.
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(position, 15);
        mMap.moveCamera(cu);
        // The location button, zoom buttons and scrolling are switched off, so the admin cannot
        // pan away from the reported spot.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setScrollGesturesEnabled(false);

        // All eight bitmaps are decoded on every call, although only one becomes the marker icon.
        BitmapDescriptor agiraIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.point_agira));
        BitmapDescriptor essoIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.point_esso));
        BitmapDescriptor oilIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.point_oil));
        BitmapDescriptor pdvIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.point_pdv));
        BitmapDescriptor petrobrasIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.point_petrobras));
        BitmapDescriptor shellIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.point_shell));
        BitmapDescriptor ypfIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.point_ypf));
        BitmapDescriptor genericoIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.point_generico));

        MarkerOptions options = new MarkerOptions();
        options.position(position);

        //Si hay reporte uso el drawable de su estacion
        if (reporte != null) {
            // The report stores a drawable resource id. For example, a value equal to
            // R.drawable.point_shell selects the Shell pin, and any id not listed falls through to
            // the generic pin.
            switch (reporte.getImage()) {
                case R.drawable.point_agira:
                    options.icon(agiraIcon);
                    break;
                case R.drawable.point_esso:
                    options.icon(essoIcon);
                    break;
                case R.drawable.point_oil:
                    options.icon(oilIcon);
                    break;
                case R.drawable.point_pdv:
                    options.icon(pdvIcon);
                    break;
                case R.drawable.point_petrobras:
                    options.icon(petrobrasIcon);
                    break;
                case R.drawable.point_shell:
                    options.icon(shellIcon);
                    break;
                case R.drawable.point_ypf:
                    options.icon(ypfIcon);
                    break;
                default:
                    options.icon(genericoIcon);
                    break;
            }
        } else options.icon(genericoIcon);

        // Only one marker is added, and setUpMap runs once per map delivery, so this view never
        // gains more than one marker.
        mMap.addMarker(options);
    }

    /**
     * Asks for confirmation first. On yes, a report without a station id creates a new station and
     * any other report updates its existing station. Either path then marks the report processed
     * on success.
     */
    private void aceptarReporte() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.report_title));
        builder.setMessage(getString(R.string.report_station_accept));
        builder.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
            //YES
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Compruebo si es una estacion nueva, de ser asi se la crea
                if (reporte.getStationId() == null)
                    crearEstacion();
                else
                    actualizaEstacion();
            }
        });
        builder.setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
            //NO
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //No hago nada
            }
        });
        // Choosing no, or leaving the dialog, sends nothing and leaves the edits in the report
        // copy.
        builder.show();
    }

    /**
     * Also asks for confirmation, but skips any station change and only marks the report
     * processed.
     */
    private void rechazarReporte() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.report_title));
        builder.setMessage(getString(R.string.report_station_reject));
        builder.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
            //YES
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Rejection sends the report with the plain action text "Rechazado".
                procesarReporte("Rechazado");
            }
        });
        builder.setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
            //NO
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //No hago nada
            }
        });
        builder.show();
    }

    /**
     * Sends the report's current, possibly edited, fields together with an action text that
     * records the outcome. It is called directly for rejections and as the second step after a
     * successful station create or update.
     */
    private void procesarReporte(String action) {
        PreferencesCommon preferencesCommon = new PreferencesCommon(getActivity());
        String token = preferencesCommon.getUserToken();
        // With an empty stored token the method returns without any request, dialog or message.
        if (!token.equals("")) {
            // The key must match the one passed to hideProgressMessage in both callbacks, or the
            // dialog count would never fall back to zero.
            showProgressMessage("processReport");
            // Longitude is passed before latitude here, as in the two station calls below.
            ApiAdapterEstacionesDeServicio.getApiService().putReport("myOWNapiKEY", token, reporte.getId(), reporte.getStationStatus()
                    , reporte.getStationName(), reporte.getStationTrademark(), reporte.getStationDescription()
                    , reporte.getStationAddress(), reporte.getStationLongitude(), reporte.getStationLatitude()
                    , reporte.isStationPetrol(), reporte.isStationGnc(), reporte.isStationShop()
                    , reporte.isStationToilets(), true, action, new Callback<ReportResponse>() {
                @Override
                public void success(ReportResponse reportResponse, Response response) {
                    // The key is released before the isAdded check, so the count stays balanced
                    // even when the fragment is gone and the callback returns early.
                    hideProgressMessage("processReport");
                    // After a detach getActivity() returns null and getString would throw, so the
                    // rest is skipped.
                    if (!isAdded()) return;
                    Toast.makeText(getActivity(), getString(R.string.report_update_ok), Toast.LENGTH_LONG).show();
                    // Once the report is processed, leaves this screen; in the background (state
                    // saved) a pop would throw.
                    if (!isStateSaved()) getFragmentManager().popBackStack();
                }

                @Override
                public void failure(RetrofitError error) {
                    hideProgressMessage("processReport");
                    if (!isAdded()) return;
                    // Errors are sorted in order: a network failure, then no HTTP response at all,
                    // then an HTTP error whose body is read as an ErrorResponse code and mapped
                    // through ApiMessage to a message.
                    if (error.getKind() == RetrofitError.Kind.NETWORK)
                        Toast.makeText(getActivity(), getString(R.string.connection_problem), Toast.LENGTH_LONG).show();
                    else if (error.getResponse() == null)
                        Toast.makeText(getActivity(), getString(R.string.no_server_response), Toast.LENGTH_LONG).show();
                    else {
                        try {
                            // If the body cannot be read as an ErrorResponse, the exception is
                            // swallowed and no message is shown for that failure.
                            ErrorResponse errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);
                            Toast.makeText(getActivity(), "Reportes: " + ApiMessage.getMessage(getActivity(), errorResponse.getCode()), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            //De esta forma evitamos un exception si por casualidad la respuesta es nula
                        }
                    }
                }
            });
        }
    }

    /**
     * Used for reports with no station id. It posts the reported fields as a new station, and on
     * success it passes the new id into the report's action text.
     */
    private void crearEstacion() {
        PreferencesCommon preferencesCommon = new PreferencesCommon(getActivity());
        String token = preferencesCommon.getUserToken();
        if (!token.equals("")) {
            showProgressMessage("createStation");
            ApiAdapterEstacionesDeServicio.getApiService().postStation("myOWNapiKEY", token, reporte.getStationStatus()
                    , reporte.getStationName(), reporte.getStationTrademark(), reporte.getStationDescription()
                    , reporte.getStationAddress(), reporte.getStationLongitude(), reporte.getStationLatitude()
                    , reporte.isStationPetrol(), reporte.isStationGnc(), reporte.isStationShop(), reporte.isStationToilets(), new Callback<StationResponse>() {

                @Override
                public void success(StationResponse stationResponse, Response response) {
                    hideProgressMessage("createStation");
                    if (!isAdded()) return;
                    // The toast shows before the report step. The report step opens a new progress
                    // dialog under its own key, because this request's key has already been
                    // released.
                    Toast.makeText(getActivity(), getString(R.string.station_created_ok), Toast.LENGTH_LONG).show();
                    //Poner reporte como procesado
                    procesarReporte("Aceptado, nueva estacion creada. ID:" + stationResponse.getStation().getId());
                }

                @Override
                public void failure(RetrofitError error) {
                    hideProgressMessage("createStation");
                    if (!isAdded()) return;
                    if (error.getKind() == RetrofitError.Kind.NETWORK)
                        Toast.makeText(getActivity(), getString(R.string.connection_problem), Toast.LENGTH_LONG).show();
                    else if (error.getResponse() == null)
                        Toast.makeText(getActivity(), getString(R.string.no_server_response), Toast.LENGTH_LONG).show();
                    else {
                        try {
                            ErrorResponse errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);
                            Toast.makeText(getActivity(), "Estaciones: " + ApiMessage.getMessage(getActivity(), errorResponse.getCode()), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            //De esta forma evitamos un exception si por casualidad la respuesta es nula
                        }
                    }
                }
            });
        }
    }

    /**
     * Used for reports that name a station. It puts the edited fields onto that station id,
     * including the status, so a status 2 report closes the station on the server.
     */
    private void actualizaEstacion() {
        PreferencesCommon preferencesCommon = new PreferencesCommon(getActivity());
        String token = preferencesCommon.getUserToken();
        if (!token.equals("")) {
            showProgressMessage("updateStation");
            ApiAdapterEstacionesDeServicio.getApiService().putStation("myOWNapiKEY", token, reporte.getStationId(), reporte.getStationStatus()
                    , reporte.getStationName(), reporte.getStationTrademark(), reporte.getStationDescription()
                    , reporte.getStationAddress(), reporte.getStationLongitude(), reporte.getStationLatitude()
                    , reporte.isStationPetrol(), reporte.isStationGnc(), reporte.isStationShop(), reporte.isStationToilets(), new Callback<StationResponse>() {

                @Override
                public void success(StationResponse stationResponse, Response response) {
                    hideProgressMessage("updateStation");
                    if (!isAdded()) return;
                    // The action text is chosen from the same status field: status 2 records a
                    // closed station, and any other value records an updated one.
                    Toast.makeText(getActivity(), getString(R.string.station_updated_ok), Toast.LENGTH_LONG).show();
                    //Poner reporte como procesado
                    if (reporte.getStationStatus() == 2)
                        procesarReporte("Aceptado, estacion cerrada.");
                    else
                        procesarReporte("Aceptado, estacion actualizada.");
                }

                @Override
                public void failure(RetrofitError error) {
                    hideProgressMessage("updateStation");
                    if (!isAdded()) return;
                    if (error.getKind() == RetrofitError.Kind.NETWORK)
                        Toast.makeText(getActivity(), getString(R.string.connection_problem), Toast.LENGTH_LONG).show();
                    else if (error.getResponse() == null)
                        Toast.makeText(getActivity(), getString(R.string.no_server_response), Toast.LENGTH_LONG).show();
                    else {
                        try {
                            ErrorResponse errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);
                            Toast.makeText(getActivity(), "Estaciones: " + ApiMessage.getMessage(getActivity(), errorResponse.getCode()), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            //De esta forma evitamos un exception si por casualidad la respuesta es nula
                        }
                    }
                }
            });
        }
    }

    /**
     * Only the first of several overlapping requests builds and shows the dialog; later ones just
     * add their key.
     */
    private void showProgressMessage(String key) {
        // When the count is empty the previous dialog, if any, has already been dismissed, so a
        // fresh one is built instead of reshowing the old one.
        if (progresKeysArray.size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            final View dialoglayout = inflater.inflate(R.layout.progress, null);
            final TextView message = dialoglayout.findViewById(R.id.textview_message);
            builder.setView(dialoglayout);
            progressDialog = builder.create();
            message.setText(getActivity().getResources().getString(R.string.progress_dialog_espere));
            //Seteo que no puede cerrarse el cuadro de dialogo
            progressDialog.setCancelable(false);
            // Made non-cancellable just above, so the admin cannot dismiss it by tapping outside
            // or pressing Back while a request is running.
            progressDialog.show();
        }
        // Duplicate keys are kept. Two requests under the same key need two hide calls before the
        // dialog closes.
        progresKeysArray.add(key);
    }

    /**
     * Only called from request callbacks, each after its matching show, so progressDialog is
     * already built when the count reaches zero.
     */
    private void hideProgressMessage(String key) {
        // ArrayList.remove(Object) drops a single matching entry. For example, the list
        // [updateStation] becomes empty, and the next line dismisses the dialog.
        progresKeysArray.remove(key);
        if (progresKeysArray.size() == 0) progressDialog.dismiss();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored before setUpMap runs, because setUpMap uses mMap for the camera and
        // the marker.
        mMap = googleMap;
        setUpMap();
    }
}
