/*
 * Loads the reports list from the server for an admin user, filters it on the client by the type
 * picked in a spinner, sorts it and shows it in a RecyclerView. Each visit to the screen sets up
 * the spinner and list, then starts a search. The search shows a shared progress dialog, calls the
 * API with the stored user token, and either filters and orders the returned reports or shows a
 * toast for the failure kind. Changing the spinner sets searchType and fetches again. Tapping a
 * row opens the detail fragment for that report.
 */
package com.dorbelio.estacionesdeservicio.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorbelio.estacionesdeservicio.R;
import com.dorbelio.estacionesdeservicio.adapters.ReportsAdapter;
import com.dorbelio.estacionesdeservicio.adapters.ReportsItemOnItemClickListener;
import com.dorbelio.estacionesdeservicio.api.ApiAdapterEstacionesDeServicio;
import com.dorbelio.estacionesdeservicio.api.ApiMessage;
import com.dorbelio.estacionesdeservicio.api.response.ErrorResponse;
import com.dorbelio.estacionesdeservicio.api.response.ReportsResponse;
import com.dorbelio.estacionesdeservicio.model.Report;
import com.dorbelio.estacionesdeservicio.model.StringWithId;
import com.dorbelio.estacionesdeservicio.preference.PreferencesCommon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AdminReportsFragment extends Fragment {

    private Toolbar mToolbar;
    RecyclerView recyclerViewReports;
    private Spinner spinnerType;
    /**
     * Holds the id of the chosen spinner entry and selects a case in filterAndOrderReports. It
     * starts at 0, so a search made before any selection lists every pending report.
     */
    private int searchType;
    /**
     * Holds one entry per request still waiting for an answer. The dialog is shown while the list
     * is non-empty and dismissed when it empties.
     */
    private ArrayList<String> progressKeysArray = new ArrayList<>();
    private AlertDialog progressDialog;
    private ReportsAdapter reportsAdapter;
    /**
     * Backs the current adapter. The row click handler indexes into it, so it must stay the same
     * list the adapter was built from.
     */
    private ArrayList<Report> filteredReports;

    public AdminReportsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_admin_reports, container, false);

        mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar_admin_reports);
        if (mToolbar != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The spinner and RecyclerView are looked up through the activity before searchReports
        // runs, because the search callbacks set adapters on recyclerViewReports.
        loadSpinnerType();
        loadRecyclerViewReports();
        searchReports();
        mToolbar.setTitle(getString(R.string.title_admin_reports));
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    // The progress dialog goes with the screen; answers that come later find it detached.
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) progressDialog.dismiss();
    }

    private void loadSpinnerType() {
        spinnerType = (Spinner) getActivity().findViewById(R.id.spinner_type);
        spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner items are StringWithId values. Their id becomes the filter, and the
                // reports are fetched again from the server rather than refiltered from memory.
                StringWithId stringWithId = (StringWithId) parent.getItemAtPosition(position);
                searchType = stringWithId.id;
                searchReports();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The ids 0 to 3 here are the cases handled in filterAndOrderReports.
        List<StringWithId> typeList = new ArrayList<StringWithId>();
        typeList.add(new StringWithId("Todos los reportes", 0));
        typeList.add(new StringWithId("Estaciones nuevas", 1));
        typeList.add(new StringWithId("Estaciones cerradas", 2));
        typeList.add(new StringWithId("Estaciones con cambios", 3));
        ArrayAdapter<StringWithId> dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, typeList);
        spinnerType.setAdapter(dataAdapter);
    }

    private void loadRecyclerViewReports() {
        recyclerViewReports = (RecyclerView) getActivity().findViewById(R.id.recyclerView_reports);
        recyclerViewReports.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    private void showProgressMessage(String key) {
        // Only the first pending key builds and shows the dialog. Later keys share the dialog that
        // is already open.
        if (progressKeysArray.size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View layout = inflater.inflate(R.layout.progress, null);
            AppCompatTextView textViewMessage = (AppCompatTextView) layout.findViewById(R.id.textview_message);
            builder.setView(layout);
            progressDialog = builder.create();
            textViewMessage.setText(getActivity().getResources().getString(R.string.progress_dialog_espere));
            // Not cancelable, so the user can't close it while requests are still pending.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        progressKeysArray.add(key);
    }

    private void hideProgressMessage(String key) {
        // ArrayList.remove drops a single matching entry. If "searchReports" was added twice, the
        // dialog stays up until both calls have answered.
        progressKeysArray.remove(key);
        if (progressKeysArray.size() == 0) {
            progressDialog.dismiss();
        }
    }

    private void searchReports() {
        PreferencesCommon sharedPreferences = new PreferencesCommon(getActivity());
        // The stored user token is sent with every reports request.
        String token = sharedPreferences.getUserToken();

        //Progress dialog
        showProgressMessage("searchReports");

        ApiAdapterEstacionesDeServicio.getApiService().getReports("YOUR_API_KEY", token, new Callback<ReportsResponse>() {
            @Override
            public void success(ReportsResponse reportsResponse, Response response) {
                // Hiding runs before the isAdded check, so the key count stays balanced even when
                // the fragment has already left its activity.
                hideProgressMessage("searchReports");
                if (!isAdded()) return;

                int code = reportsResponse.getCode();
                String success = reportsResponse.getSuccess();
                String message = reportsResponse.getMessage();
                ArrayList<Report> reports = reportsResponse.getReports();
                filterAndOrderReports(reports);
            }

            @Override
            public void failure(RetrofitError error) {
                hideProgressMessage("searchReports");
                if (!isAdded()) return;

                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    //No network connection
                    Toast.makeText(getActivity(), getActivity().getString(R.string.connection_problem), Toast.LENGTH_LONG).show();
                } else if (error.getResponse() == null) {
                    //No server response
                    Toast.makeText(getActivity(), getActivity().getString(R.string.no_server_response), Toast.LENGTH_LONG).show();
                } else {
                    //Server error
                    try {
                        // If the error body can't be read as an ErrorResponse, control goes to the
                        // catch and no toast is shown.
                        ErrorResponse errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);
                        String errorMessage = ApiMessage.getMessage(getActivity(), errorResponse.getCode());
                        Toast.makeText(getActivity(), "Reportes: " + errorMessage, Toast.LENGTH_LONG).show();
                        // After a server error the list is emptied by removing its adapter.
                        recyclerViewReports.setAdapter(null);
                    } catch (Exception ex) {
                        //Error parsing error
                    }
                }
            }
        });
    }

    /**
     * Only reports with no process date pass any filter. For example, a pending report with a
     * station id and station status 2 appears under types 0 and 2 but not under 1 or 3.
     */
    private void filterAndOrderReports(ArrayList<Report> reports) {
        filteredReports = new ArrayList<>();
        switch (searchType) {
            // An unknown searchType falls through to case 0 and keeps all pending reports.
            default:
            case 0:
                for (int i = 0; i < reports.size(); i++) {
                    if (reports.get(i).getProcessDate() == null) {
                        filteredReports.add(reports.get(i));
                    }
                }
                break;
            case 1:
                for (int i = 0; i < reports.size(); i++) {
                    // Type 1 keeps pending reports that have no station id.
                    if (reports.get(i).getProcessDate() == null && reports.get(i).getStationId() == null) {
                        filteredReports.add(reports.get(i));
                    }
                }
                break;
            case 2:
                for (int i = 0; i < reports.size(); i++) {
                    // getStationStatus is compared with ==, so for this test it has to be a
                    // number, not null.
                    if (reports.get(i).getProcessDate() == null && reports.get(i).getStationStatus() == 2) {
                        filteredReports.add(reports.get(i));
                    }
                }
                break;
            case 3:
                for (int i = 0; i < reports.size(); i++) {
                    // Type 3 excludes status 2 and reports without a station id. Because of that
                    // it never overlaps with types 1 or 2.
                    if (reports.get(i).getProcessDate() == null && reports.get(i).getStationStatus() != 2 && reports.get(i).getStationId() != null) {
                        filteredReports.add(reports.get(i));
                    }
                }
                break;
        }
        // Sorts in ascending creation-date order, oldest first. Collections.sort is stable, so
        // reports with equal dates keep the server's order.
        Collections.sort(filteredReports, new CustomComparator());
        loadReports();
    }

    private void loadReports() {
        // A new adapter is built for each search result instead of updating the old one.
        reportsAdapter = new ReportsAdapter(filteredReports,
                new ReportsItemOnItemClickListener() {
                    @Override
                    public void onReportItemClick(View caller, int index) {
                        // The index is a position in filteredReports, which is the list this
                        // adapter shows.
                        Report report = filteredReports.get(index);
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        AdminReportFragment adminReportFragment = AdminReportFragment.newInstance(report);
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.container, adminReportFragment, "adminReportFragment");
                        // Adding the transaction to the back stack lets Back return to this list.
                        // onResume then runs a fresh search.
                        fragmentTransaction.addToBackStack("adminReportFragment");
                        fragmentTransaction.commit();
                    }
                });
        recyclerViewReports.setAdapter(reportsAdapter);
    }

    class CustomComparator implements Comparator<Report> {
        @Override
        public int compare(Report o1, Report o2) {
            // Compares with the date type's own compareTo, so the order depends on that type's
            // natural ordering.
            return o1.getCreationDate().compareTo(o2.getCreationDate());
        }
    }

}
