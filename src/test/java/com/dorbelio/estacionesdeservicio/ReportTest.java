/*
 * Exercises reports sent from the station edit screen, reached by tapping the YPF marker and then
 * the edit button, and from a long press on the map for a new station. Each send goes through a
 * confirmation dialog. onlyReport waits for the stub server's reports table to hold exactly one
 * row before reading it.
 */
package com.dorbelio.estacionesdeservicio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbelio.estacionesdeservicio.ui.MainActivity;
import com.dorbelio.estacionesdeservicio.ui.MapFragment;
import com.dorbelio.estacionesdeservicio.ui.ReportFragment;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ReportTest extends AppTest {

    private MainActivity reportScreenOfYpf() {
        MainActivity activity = launch();
        waitFor(() -> markerViews(mapFragment(activity)).size() == 3);
        markerView(activity, "YPF").performClick();
        click(activity, R.id.floatingButton_edit);
        return activity;
    }

    /**
     * Fails after ten seconds if no report arrives, or more than one.
     */
    private JsonObject onlyReport() {
        waitFor(() -> server.data().getAsJsonArray("reports").size() == 1);
        return server.data().getAsJsonArray("reports").get(0).getAsJsonObject();
    }

    /** A change to a station is sent as a report with the edited fields. */
    @Test
    public void changeIsReported() throws Exception {
        signedInAsAna();
        MainActivity activity = reportScreenOfYpf();
        assertTrue(shown(activity) instanceof ReportFragment);
        type(activity, R.id.editText_station_name, "YPF Centro");
        menu(activity, R.id.action_save);
        assertTrue(dialogTexts().contains(app.getString(R.string.report_station_modified)));
        confirm();

        JsonObject report = onlyReport();
        assertEquals("s-ypf", report.get("stationId").getAsString());
        assertEquals("YPF Centro", report.get("stationName").getAsString());
        // Status 1 marks an edited station; closedStationIsReported checks 2 for a station that no
        // longer exists.
        assertEquals(1, report.get("stationStatus").getAsInt());
        assertEquals("u-ana", report.get("userId").getAsString());
        // After the send the app returns to the map and shows the success toast.
        waitFor(() -> shown(activity) instanceof MapFragment);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.report_send_ok)));
    }

    /** "no existe" reports the station closed (status 2). */
    @Test
    public void closedStationIsReported() throws Exception {
        signedInAsAna();
        MainActivity activity = reportScreenOfYpf();
        menu(activity, R.id.action_no_exist);
        confirm();

        assertEquals(2, onlyReport().get("stationStatus").getAsInt());
    }

    /** Nothing changed, or no session: a toast, and nothing sent. */
    @Test
    public void reportNeedsChangeAndSession() throws Exception {
        signedInAsAna();
        MainActivity activity = reportScreenOfYpf();
        menu(activity, R.id.action_save);
        assertEquals(app.getString(R.string.report_no_changes), lastToast());

        // The session is dropped while the screen stays open, so only the login check is left to
        // stop the changed report.
        signedIn("", "", false);
        type(activity, R.id.editText_station_name, "YPF Centro");
        menu(activity, R.id.action_save);
        assertEquals(app.getString(R.string.report_station_modified_need_login), lastToast());
        assertEquals(0, server.data().getAsJsonArray("reports").size());
    }

    /** The app is left while a report is on its way (Home, then a rebuilt screen). */
    @Test
    public void reportAnsweredAfterLeaving() throws Exception {
        signedInAsAna();
        MainActivity activity = reportScreenOfYpf();
        // The step runs before the activity is rebuilt, so the captured activity is still the live
        // one on both calls.
        Runnable send = () -> {
            menu(activity, R.id.action_no_exist);
            confirm();
        };
        leaveBeforeAnswer(false, send);
        leaveBeforeAnswer(true, send);
        // Both reports still reach the server, one for each way of leaving.
        assertEquals(2, server.data().getAsJsonArray("reports").size());
    }

    /** A long press on the map reports a new station at that point. */
    @Test
    public void newStationIsReportedAtPressedPoint() throws Exception {
        signedInAsAna();
        MainActivity activity = launch();
        waitFor(() -> markerViews(mapFragment(activity)).size() == 3);
        // The long press carries no point, and the report holds the camera's default target, the
        // same coordinates MapTest checks.
        mapFragment(activity).getView().performLongClick();
        settle();
        type(activity, R.id.editText_station_trademark, "Axion");
        type(activity, R.id.editText_station_name, "Axion Sur");
        menu(activity, R.id.action_save);
        assertTrue(dialogTexts().contains(app.getString(R.string.report_station_new)));
        confirm();

        JsonObject report = onlyReport();
        // A new station has no stationId, which tells it apart from a change to an existing one.
        assertFalse(report.has("stationId"));
        assertEquals("Axion Sur", report.get("stationName").getAsString());
        assertEquals(-34.603736, report.get("stationLatitude").getAsDouble(), 1e-9);
        assertEquals(-58.381567, report.get("stationLongitude").getAsDouble(), 1e-9);
    }
}
