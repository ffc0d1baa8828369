/*
 * Robolectric tests of the station update check made at app start, and of two API calls made
 * without any screen. The tests that launch MainActivity first set the stored preferences, such as
 * the first-update flag, last update date and user token. They then watch the result through the
 * preferences, the update banner, toasts and the local station database. The call helper turns a
 * Retrofit callback into a plain return value by waiting until either branch fills a shared slot.
 * The server-down test stops the shared stub server and starts a new one on the same port before
 * it ends.
 */
package com.dorbelio.estacionesdeservicio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dorbelio.estacionesdeservicio.api.ApiAdapterEstacionesDeServicio;
import com.dorbelio.estacionesdeservicio.api.ApiServiceEstacionesDeServicio;
import com.dorbelio.estacionesdeservicio.api.response.RatesResponse;
import com.dorbelio.estacionesdeservicio.database.DatabaseStations;
import com.dorbelio.estacionesdeservicio.model.Station;
import com.dorbelio.estacionesdeservicio.preference.PreferencesCommon;
import com.dorbelio.estacionesdeservicio.ui.MainActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import stubserver.StubApiServer;

public class UpdateTest extends AppTest {

    /** Asks the API for an answer and waits for it on the main thread. */
    private static <T> Object call(java.util.function.Consumer<Callback<T>> request) {
        // A one-element array holds the answer because the anonymous callback cannot assign a
        // local variable of this method.
        Object[] answer = new Object[1];
        request.accept(new Callback<T>() {
            @Override
            public void success(T body, Response response) {
                answer[0] = body;
            }

            @Override
            public void failure(RetrofitError error) {
                answer[0] = error;
            }
        });
        // A null slot counts as no answer yet, so the wait lasts until success or failure has run.
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    /** A later start finds stations changed since the last update and shows the banner. */
    @Test
    public void laterStartShowsUpdateBanner() throws Exception {
        PreferencesCommon preferences = signedInAsAna();
        // With the first update marked as done, the launch takes the later-start path that looks
        // for changed stations.
        preferences.setFirstUpdate(false);
        MainActivity activity = launch();

        waitFor(preferences::isUpdateAvailable);
        waitFor(() -> activity.findViewById(R.id.layout_update).getVisibility() == View.VISIBLE);
        // The check only flags the update and shows the banner; nothing is stored until the user
        // accepts it.
        assertTrue(storedStations().isEmpty());
    }

    /** Nothing to update (1002) is silent; no token or a bad one is said. */
    @Test
    public void checkStationsBranches() throws Exception {
        PreferencesCommon preferences = signedInAsAna();
        preferences.setFirstUpdate(false);
        // With the last update set to now, the server reports nothing newer, so neither a toast
        // nor the update flag follows.
        preferences.setLastUpdate(new Date());
        launch();
        assertFalse(ShadowToast.showedToast("Actualizacion: " + app.getString(R.string.response_1002)));
        assertFalse(preferences.isUpdateAvailable());

        // Each launch reads the same preferences, so changing the token between launches picks
        // which branch the check takes.
        preferences.setUserToken("");
        launch();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.update_need_login)));

        // A token the server rejects comes back as code 8004, shown with the 'Actualizacion: '
        // prefix, unlike the need-login message.
        preferences.setUserToken("caducado");
        launch();
        assertTrue(ShadowToast.showedToast("Actualizacion: " + app.getString(R.string.response_8004)));
    }

    /** The banner's update replaces the changed stations by id and hides the banner. */
    @Test
    public void bannerUpdateReplacesStations() throws Exception {
        PreferencesCommon preferences = signedInAsAna();
        preferences.setFirstUpdate(false);
        // This date format lets Gson parse the date fields in the server's station JSON.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        // The first server station, renamed, is the only stored row, so the update must overwrite
        // it by id rather than add a copy.
        Station old = gson.fromJson(server.data().getAsJsonArray("stations").get(0), Station.class);
        old.setName("Nombre viejo");
        DatabaseStations db = new DatabaseStations(app);
        db.open();
        db.resetStations(Collections.singletonList(old));
        db.close();
        MainActivity activity = launch();
        waitFor(preferences::isUpdateAvailable);

        click(activity, R.id.textView_update);
        confirm();
        waitFor(() -> storedStations().size() == 4);
        DatabaseStations check = new DatabaseStations(app);
        check.open();
        // The stored s-ypf row now carries the server's name instead of 'Nombre viejo'.
        assertEquals("YPF Obelisco", check.getStation("s-ypf").getName());
        check.close();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_update).getVisibility());
        assertEquals(3, markerViews(mapFragment(activity)).size());
    }

    /** With the server out of reach the app says there is a connection problem. */
    @Test
    public void serverDownShowsConnectionProblem() throws Exception {
        int port = Integer.parseInt(server.url().replaceAll(".*:", ""));
        server.stop();
        try {
            launch();
            waitFor(() -> app.getString(R.string.connection_problem).equals(lastToast()));
            // The failed check leaves the first update pending.
            assertTrue(new PreferencesCommon(app).isFirstUpdate());
        } finally {
            // This runs in finally, so the server field points at a running server again even when
            // an assertion fails.
            server = new StubApiServer(port, StubApiServer.readData("stubs/data.json"));
        }
    }

    /** getRates and deleteReport are answered from the server's data. */
    @Test
    public void ratesAndReportDeletionWithoutScreen() throws Exception {
        seed("rates", "{'_id':'t-1','userId':'u-ana','stationId':'s-ypf','rate':4,'review':'Bien'}");
        seed("reports", "{'_id':'r-1','userId':'u-ana','stationId':'s-ypf','stationName':'YPF'}");
        ApiServiceEstacionesDeServicio api = ApiAdapterEstacionesDeServicio.getApiService();
        String token = token("ana@estaciones.example", "ana12345");

        RatesResponse rates = (RatesResponse) UpdateTest.<RatesResponse>call(c -> api.getRates("myOWNapiKEY", token, c));
        assertEquals("s-ypf", rates.getRates().get(0).getStationId());
        // The values are compared as doubles with zero tolerance, so the rate must be exactly 4.
        assertEquals(4, rates.getRates().get(0).getRate(), 0);
        // The deletion is made with the admin token, while getRates used Ana's.
        String admin = token("admin@estaciones.example", "admin123");
        call(c -> api.deleteReport("myOWNapiKEY", admin, "r-1", c));
        // The delete call's answer is not checked; only the row's absence on the server is.
        assertNull(serverRow("reports", "r-1"));
    }
}
