/*
 * Shows an administrator a stored station next to a user report about it, with the station's
 * location on a small fixed map. newInstance copies both objects into static fields and returns an
 * empty fragment, and onResume later reads those statics. On each resume the view references are
 * looked up and filled from station and report, and the map is requested only while none is held.
 * onMapReady then centres the map on the station and adds a marker whose icon depends on the
 * station's image id.
 */
package com.dorbelio.estacionesdeservicio.ui;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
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
import com.dorbelio.estacionesdeservicio.model.Report;
import com.dorbelio.estacionesdeservicio.model.Station;

public class AdminReportCompareFragment extends Fragment implements OnMapReadyCallback {

  /**
   * Static, so shared by every instance: each fragment shows the pair stored by the latest
   * newInstance call, and neither is saved in the fragment's arguments.
   */
  private static Report report;
  private static Station station;
  private Toolbar mToolbar;
  /**
   * Null until onMapReady runs; setUpMapIfNeeded checks it so the map is requested once per
   * fragment instance.
   */
  private GoogleMap mMap;
  /**
   * These station views and the matching report views below form two parallel sets of four texts
   * and four check boxes, filled from the same attributes so each pair can be compared.
   */
  private AppCompatTextView textViewStationTrademark, textViewStationName,
      textViewStationAddress, textViewStationDescription;
  private AppCompatCheckBox checkBoxStationPetrol, checkBoxStationGnc, checkBoxStationShop,
      checkBoxStationToilet;
  private AppCompatTextView textViewReportName, textViewReportAddress, textViewReportDescription,
      textViewReportTrademark;
  private AppCompatCheckBox checkBoxReportPetrol, checkBoxReportGnc, checkBoxReportShop,
      checkBoxReportToilet;
  /**
   * Kept after the first inflation, so later onCreateView calls return the same view tree instead
   * of inflating again.
   */
  private View inflatedView;

  public AdminReportCompareFragment() {
  }

  /**
   * Stores copies made by each class's copy constructor, then returns a fresh fragment; a null
   * report throws NullPointerException in the Report copy constructor.
   */
  public static AdminReportCompareFragment newInstance(Station station, Report report) {
    AdminReportCompareFragment.station = new Station(station);
    AdminReportCompareFragment.report = new Report(report);
    return new AdminReportCompareFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Lets this fragment add items to the options menu of the toolbar installed below.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Inflate the layout for this fragment
    if (inflatedView == null)
      inflatedView = inflater
          .inflate(R.layout.fragment_admin_reports_compare, container, false);
    // The cast below needs the host to be an AppCompatActivity; the toolbar becomes its support
    // action bar each time the view is created.
    mToolbar = (Toolbar) inflatedView.findViewById(R.id.toolbar_admin_reports_compare);
    if (mToolbar != null) {
      ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
    }
    return inflatedView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Order matters: loadViews must run before showViewsContent, which reads the fields it fills,
    // and the map request comes last.
    mToolbar.setTitle(getString(R.string.title_admin_reports_compare));
    loadViews();
    showViewsContent();
    setUpMapIfNeeded();
  }

  /**
   * Carga las referencias a las Views
   */
  private void loadViews() {
    // Lookups go through the activity, which searches its whole window hierarchy; this fragment's
    // views are part of it once attached, which holds by onResume.
    textViewStationTrademark = (AppCompatTextView) getActivity()
        .findViewById(R.id.textView_station_trademark);
    textViewStationName = (AppCompatTextView) getActivity()
        .findViewById(R.id.textView_station_name);
    textViewStationAddress = (AppCompatTextView) getActivity()
        .findViewById(R.id.textView_station_address);
    textViewStationDescription = (AppCompatTextView) getActivity()
        .findViewById(R.id.textView_station_description);
    checkBoxStationPetrol = (AppCompatCheckBox) getActivity()
        .findViewById(R.id.checkBox_station_petrol);
    checkBoxStationGnc = (AppCompatCheckBox) getActivity()
        .findViewById(R.id.checkBox_station_gnc);
    checkBoxStationShop = (AppCompatCheckBox) getActivity()
        .findViewById(R.id.checkBox_station_shop);
    checkBoxStationToilet = (AppCompatCheckBox) getActivity()
        .findViewById(R.id.checkBox_station_toilet);
    textViewReportTrademark = (AppCompatTextView) getActivity()
        .findViewById(R.id.textView_report_trademark);
    textViewReportName = (AppCompatTextView) getActivity()
        .findViewById(R.id.textView_report_name);
    textViewReportAddress = (AppCompatTextView) getActivity()
        .findViewById(R.id.textView_report_address);
    textViewReportDescription = (AppCompatTextView) getActivity()
        .findViewById(R.id.textView_report_description);
    checkBoxReportPetrol = (AppCompatCheckBox) getActivity()
        .findViewById(R.id.checkBox_report_petrol);
    checkBoxReportGnc = (AppCompatCheckBox) getActivity()
        .findViewById(R.id.checkBox_report_gnc);
    checkBoxReportShop = (AppCompatCheckBox) getActivity()
        .findViewById(R.id.checkBox_report_shop);
    checkBoxReportToilet = (AppCompatCheckBox) getActivity()
        .findViewById(R.id.checkBox_report_toilet);
  }

  /**
   * Carga los datos en las Views
   */
  private void showViewsContent() {
    // Mostrar los datos de la estación
    textViewStationTrademark.setText(station.getTrademark());
    textViewStationName.setText(station.getName());
    textViewStationAddress.setText(station.getAddress());
    textViewStationDescription.setText(station.getDescription());
    // A difference in a service flag shows as one box ticked on the station side and its report
    // partner unticked.
    checkBoxStationPetrol.setChecked(station.isPetrol());
    checkBoxStationGnc.setChecked(station.isGnc());
    checkBoxStationShop.setChecked(station.isShop());
    checkBoxStationToilet.setChecked(station.isToilets());

    // Mostrar los datos del informe
    textViewReportTrademark.setText(report.getStationTrademark());
    textViewReportName.setText(report.getStationName());
    textViewReportAddress.setText(report.getStationAddress());
    textViewReportDescription.setText(report.getStationDescription());
    checkBoxReportPetrol.setChecked(report.isStationPetrol());
    checkBoxReportGnc.setChecked(report.isStationGnc());
    checkBoxReportShop.setChecked(report.isStationShop());
    checkBoxReportToilet.setChecked(report.isStationToilets());
  }

  /**
   * Muestra el mapa
   */
  private void setUpMapIfNeeded() {
    try {
      // getMapAsync answers later through onMapReady. Any failure, such as the map fragment being
      // absent from the child manager, is caught and only printed.
      if (mMap == null) {
        ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_compare))
            .getMapAsync(this);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Realiza las configuraciones iniciales del mapa. Se mueve la cámara para hacer zoom en la
   * ubicación de la estación de servicio y se agrega un marcador con el ícono de su marca.
   */
  private void setUpMap() {

    // Muevo la cámara para hacer zoom en la posición de la estación
    LatLng latLng = new LatLng(station.getLatitude(),
        station.getLongitude());
    // Centres the camera on the station's coordinates at zoom 15; the next three lines remove the
    // location button, zoom controls and scroll gestures so the view stays on that point.
    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.0F));
    mMap.getUiSettings().setMyLocationButtonEnabled(false);
    mMap.getUiSettings().setZoomControlsEnabled(false);
    mMap.getUiSettings().setScrollGesturesEnabled(false);

    // One descriptor per trademark drawable, the same eight ids that Report.getImagen can return.
    BitmapDescriptor iconoAgira = BitmapDescriptorFactory.fromBitmap(
        BitmapFactory.decodeResource(getResources(), R.drawable.point_agira));
    BitmapDescriptor iconoEsso = BitmapDescriptorFactory.fromBitmap(
        BitmapFactory.decodeResource(getResources(), R.drawable.point_esso));
    BitmapDescriptor iconoOil = BitmapDescriptorFactory.fromBitmap(
        BitmapFactory.decodeResource(getResources(), R.drawable.point_oil));
    BitmapDescriptor iconoPdv = BitmapDescriptorFactory.fromBitmap(
        BitmapFactory.decodeResource(getResources(), R.drawable.point_pdv));
    BitmapDescriptor iconoPetrobras = BitmapDescriptorFactory.fromBitmap(
        BitmapFactory.decodeResource(getResources(), R.drawable.point_petrobras));
    BitmapDescriptor iconoShell = BitmapDescriptorFactory.fromBitmap(
        BitmapFactory.decodeResource(getResources(), R.drawable.point_shell));
    BitmapDescriptor iconoYpf = BitmapDescriptorFactory.fromBitmap(
        BitmapFactory.decodeResource(getResources(), R.drawable.point_ypf));
    BitmapDescriptor iconoGenerico = BitmapDescriptorFactory.fromBitmap(
        BitmapFactory.decodeResource(getResources(), R.drawable.point_generico));

    // The marker sits at the station's stored position; the report's own coordinates are not
    // drawn.
    MarkerOptions marker = new MarkerOptions();
    marker.position(latLng);
    if (station != null) {
      // Maps the image id to its decoded descriptor; for example point_oil selects iconoOil, and
      // any id outside the seven listed cases gets the generic icon.
      switch (station.getImage()) {
        case R.drawable.point_agira:
          marker.icon(iconoAgira);
          break;
        case R.drawable.point_esso:
          marker.icon(iconoEsso);
          break;
        case R.drawable.point_oil:
          marker.icon(iconoOil);
          break;
        case R.drawable.point_pdv:
          marker.icon(iconoPdv);
          break;
        case R.drawable.point_petrobras:
          marker.icon(iconoPetrobras);
          break;
        case R.drawable.point_shell:
          marker.icon(iconoShell);
          break;
        case R.drawable.point_ypf:
          marker.icon(iconoYpf);
          break;
        default:
          marker.icon(iconoGenerico);
          break;
      }
    }
    else {
      marker.icon(iconoGenerico);
    }
    // Crear el marcador
    mMap.addMarker(marker);
  }


  /**
   * Called once the map is ready; storing it first lets setUpMap use it and makes later resumes
   * skip the request.
   */
  @Override
  public void onMapReady(GoogleMap googleMap) {
    mMap = googleMap;
    setUpMap();
  }
}
