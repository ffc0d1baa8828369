/*
 * Checks the admin report screens through a signed-in admin session against the stub server. Four
 * reports are seeded before each test: three pending and one already processed, with creation
 * dates that fix the expected list order. Tests read the visible list rows, switch the type
 * spinner, open a report by its listed name and accept, reject or compare it, then read the
 * server's rows once processDate appears. Some tests leave the app before an answer arrives and
 * still check that the server applied the change.
 */
package com.dorbelio.estacionesdeservicio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorbelio.estacionesdeservicio.ui.AdminReportCompareFragment;
import com.dorbelio.estacionesdeservicio.ui.AdminReportFragment;
import com.dorbelio.estacionesdeservicio.ui.AdminReportsFragment;
import com.dorbelio.estacionesdeservicio.ui.MainActivity;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubApiServer;

/** A tall screen, so the list lays out every pending report. */
@Config(qualifiers = "h1200dp")
public class AdminTest extends AppTest {

    /**
     * Station fields shared by every seeded report; variants change one value with String.replace,
     * so a target that no longer matches leaves the shared value in place.
     */
    private static final String FIELDS = "'userId':'u-ana','stationStatus':1,'stationTrademark':'YPF','stationDescription':'-',"
            + "'stationAddress':'Av. Corrientes 1000','stationLatitude':-34.6037,'stationLongitude':-58.3816,'stationPetrol':true";

    @Before
    public void seedReports() {
        // creationDate orders the pending reports r-change, r-new, r-closed; r-done carries a
        // processDate and so must not be listed. r-new has no stationId, and r-closed reports
        // status 2.
        seed("reports",
                "{'_id':'r-new','stationName':'Nueva',"
                        + FIELDS.replace("'YPF'", "'Axion'") + ",'creationDate':'2021-02-01T10:00:00'}",
                "{'_id':'r-change','stationId':'s-ypf','stationName':'YPF Centro'," + FIELDS + ",'creationDate':'2021-01-01T10:00:00'}",
                "{'_id':'r-closed','stationId':'s-shell','stationName':'Shell Congreso'," + FIELDS.replace("'stationStatus':1", "'stationStatus':2")
                        + ",'creationDate':'2021-03-01T10:00:00'}",
                "{'_id':'r-done','stationId':'s-gnc','stationName':'Hecho'," + FIELDS
                        + ",'creationDate':'2020-12-01T10:00:00','processDate':'2020-12-02T10:00:00'}");
    }

    private MainActivity reportList() throws Exception {
        signedInAsAdmin();
        MainActivity activity = launch();
        menu(activity, R.id.action_reports);
        assertTrue(shown(activity) instanceof AdminReportsFragment);
        return activity;
    }

    /**
     * Reads the laid-out child views in screen order, not the adapter.
     */
    private List<String> listedNames(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView_reports);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.list_item_name)).getText().toString());
        }
        return names;
    }

    /**
     * Positions as the tests use them: 0 all pending, 1 new stations, 2 closed, 3 changes.
     */
    private void showType(MainActivity activity, int position) {
        ((Spinner) activity.findViewById(R.id.spinner_type)).setSelection(position);
        settle();
    }

    private MainActivity openReport(String name) throws Exception {
        MainActivity activity = reportList();
        RecyclerView list = activity.findViewById(R.id.recyclerView_reports);
        // The row is found by its index among the names read from the same list, then clicked.
        list.getChildAt(listedNames(activity).indexOf(name)).performClick();
        settle();
        assertTrue(shown(activity) instanceof AdminReportFragment);
        return activity;
    }

    private JsonObject processedReport(String id) {
        // Processing is asynchronous, so the row is read only once the server has stamped
        // processDate.
        waitFor(() -> serverRow("reports", id).has("processDate"));
        return serverRow("reports", id);
    }

    /** Pending reports, oldest first, filtered by the chosen type. */
    @Test
    public void pendingReportsListedOldestFirst() throws Exception {
        MainActivity activity = reportList();
        // Oldest creationDate first: r-change, r-new, r-closed; the processed r-done is left out.
        assertEquals(Arrays.asList("YPF Centro", "Nueva", "Shell Congreso"), listedNames(activity));

        showType(activity, 1);
        assertEquals(Arrays.asList("Nueva"), listedNames(activity));
    }

    /** The closed-station and changed-station types. */
    @Test
    public void reportTypesFilter() throws Exception {
        MainActivity activity = reportList();
        showType(activity, 2);
        assertEquals(Arrays.asList("Shell Congreso"), listedNames(activity));
        showType(activity, 3);
        assertEquals(Arrays.asList("YPF Centro"), listedNames(activity));
    }

    /** Accepting a new-station report creates the station and marks the report processed. */
    @Test
    public void acceptNewStationCreatesIt() throws Exception {
        MainActivity activity = openReport("Nueva");
        menu(activity, R.id.action_accept);
        confirm();

        JsonObject report = processedReport("r-new");
        String description = report.get("processDescription").getAsString();
        assertTrue(description.startsWith("Aceptado, nueva estacion creada. ID:"));
        // The new station's id follows the first colon of the description and is used to fetch the
        // created row.
        JsonObject station = serverRow("stations", description.substring(description.indexOf(':') + 1));
        assertEquals("Nueva", station.get("name").getAsString());
        assertEquals("Axion", station.get("trademark").getAsString());
        waitFor(() -> shown(activity) instanceof AdminReportsFragment);
    }

    /** Accepting a change updates the station; rejecting only marks the report. */
    @Test
    public void acceptChangeAndReject() throws Exception {
        MainActivity activity = openReport("YPF Centro");
        menu(activity, R.id.action_accept);
        confirm();
        assertEquals("Aceptado, estacion actualizada.", processedReport("r-change").get("processDescription").getAsString());
        // The stored station now carries the report's name.
        assertEquals("YPF Centro", serverRow("stations", "s-ypf").get("name").getAsString());

        MainActivity admin = openReport("Shell Congreso");
        menu(admin, R.id.action_reject);
        confirm();
        assertEquals("Rechazado", processedReport("r-closed").get("processDescription").getAsString());
        // Rejecting a closure report leaves the station's status at 1, not the reported 2.
        assertEquals(1, serverRow("stations", "s-shell").get("status").getAsInt());
    }

    /** Answers that come after the admin left: a reject, an accept, the list's failure. */
    @Test
    public void adminAnswersAfterLeaving() throws Exception {
        MainActivity activity = openReport("Shell Congreso");
        // Reject while leaving with Home, then accept with a rebuild; each report must still end
        // up processed on the server.
        leaveBeforeAnswer(false, () -> {
            menu(activity, R.id.action_reject);
            confirm();
        });
        processedReport("r-closed");
        MainActivity accepting = openReport("YPF Centro");
        leaveBeforeAnswer(true, () -> {
            menu(accepting, R.id.action_accept);
            confirm();
        });
        reportList();
        // The port is saved so the replacement server listens where the app already sends
        // requests.
        int port = URI.create(server.url()).getPort();
        // The server goes down, so the search that the next resume starts gets no answer at all.
        server.stop();
        try {
            // Pausing and resuming the last activity starts the list search that now fails; the
            // replacement server reuses the old data so the test base still finds it.
            leaveBeforeAnswer(true, () -> launched.get(launched.size() - 1).pause().resume());
        } finally {
            server = new StubApiServer(port, server.data());
        }
    }

    /** Compare shows the stored station beside the report, with its marker on the map. */
    @Test
    public void compareShowsStoredStationBesideReport() throws Exception {
        MainActivity activity = openReport("YPF Centro");
        menu(activity, R.id.action_compare);
        assertTrue(shown(activity) instanceof AdminReportCompareFragment);

        // The stored station's name shows beside the report's own name for the same station id.
        assertEquals("YPF Obelisco", ((TextView) activity.findViewById(R.id.textView_station_name)).getText().toString());
        assertEquals("YPF Centro", ((TextView) activity.findViewById(R.id.textView_report_name)).getText().toString());
        SupportMapFragment map = (SupportMapFragment) shown(activity).getChildFragmentManager().findFragmentById(R.id.map_compare);
        // Exactly one marker is on the compare map, and it carries an icon drawable.
        assertEquals(1, markerViews(map).size());
        assertNotNull(markerViews(map).get(0).getCompoundDrawables()[0]);
    }
}
