/*
 * Exercises the rate screen of station s-ypf, reached by tapping the YPF marker and then the
 * card's rate text. Each test checks what lands in the stub server's rates table and in the local
 * store's average for that station. The caller signs in before rateScreenOfYpf, and server writes
 * are awaited with waitFor because the answers arrive on network threads.
 */
package com.dorbelio.estacionesdeservicio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dorbelio.estacionesdeservicio.database.DatabaseStations;
import com.dorbelio.estacionesdeservicio.ui.MainActivity;
import com.dorbelio.estacionesdeservicio.ui.MapFragment;
import com.dorbelio.estacionesdeservicio.ui.RateFragment;
import com.google.gson.JsonObject;

import org.junit.Test;

public class RateTest extends AppTest {

    /**
     * Does not sign in itself; the caller's preferences decide whether the rate screen opens.
     */
    private MainActivity rateScreenOfYpf() {
        MainActivity activity = launch();
        waitFor(() -> markerViews(mapFragment(activity)).size() == 3);
        markerView(activity, "YPF").performClick();
        click(activity, R.id.textView_info_rate);
        return activity;
    }

    /**
     * Opens and closes its own database handle on each call, so waitFor can poll it.
     */
    private float storedRateOfYpf() {
        DatabaseStations db = new DatabaseStations(app);
        db.open();
        float rate = db.getStation("s-ypf").getRate();
        db.close();
        return rate;
    }

    private void saveRate(MainActivity activity, float stars, String review) {
        ((RatingBar) activity.findViewById(R.id.ratingBar_user)).setRating(stars);
        type(activity, R.id.editText_user_review, review);
        click(activity, R.id.imageView_user_rate);
    }

    /** Rating a station creates the user's rate; the station's new average reaches the store. */
    @Test
    public void rateCreatesRateAndBringsAverage() throws Exception {
        signedInAsAna();
        MainActivity activity = rateScreenOfYpf();
        assertTrue(shown(activity) instanceof RateFragment);

        // The rate button is pressed once before saveRate fills in the stars and the review and
        // presses it again.
        click(activity, R.id.imageView_user_rate);
        saveRate(activity, 5, "Excelente atención");
        waitFor(() -> server.data().getAsJsonArray("rates").size() == 1);
        JsonObject rate = server.data().getAsJsonArray("rates").get(0).getAsJsonObject();
        assertEquals("u-ana", rate.get("userId").getAsString());
        assertEquals("s-ypf", rate.get("stationId").getAsString());
        assertEquals("Excelente atención", rate.get("review").getAsString());
        waitFor(() -> storedRateOfYpf() == 5);
    }

    /** The average counts every rate, the list leaves out the user's own, a save updates it. */
    @Test
    public void existingRateIsShownApartAndUpdated() throws Exception {
        // Ana's 3 and the admin's 5 average to 4, shown as 4.00. The list then holds only the
        // admin's review, written as its text with the rate in brackets.
        seed("rates", "{'_id':'t-ana','userId':'u-ana','stationId':'s-ypf','rate':3,'review':'Regular'}",
                "{'_id':'t-admin','userId':'u-admin','stationId':'s-ypf','rate':5,'review':'Excelente'}");
        signedInAsAna();
        MainActivity activity = rateScreenOfYpf();

        assertEquals("4.00", ((TextView) activity.findViewById(R.id.textView_rate_general)).getText().toString());
        ListView reviews = activity.findViewById(R.id.listView_reviews);
        assertEquals(1, reviews.getAdapter().getCount());
        assertEquals("Excelente (5.0)", reviews.getAdapter().getItem(0).toString());
        assertEquals("Regular", ((TextView) activity.findViewById(R.id.textView_user_review)).getText().toString());

        click(activity, R.id.imageView_user_rate);
        saveRate(activity, 4, "Mejoró");
        // The rates table still holds two rows, so the save updated t-ana instead of adding a row.
        // The stored average becomes (4 + 5) / 2 = 4.5.
        waitFor(() -> "Mejoró".equals(serverRow("rates", "t-ana").get("review").getAsString()));
        assertEquals(2, server.data().getAsJsonArray("rates").size());
        waitFor(() -> storedRateOfYpf() == 4.5f);
    }

    /** The screen is rebuilt while its rates are on their way; the answers find it gone. */
    @Test
    public void ratesAnsweredAfterLeaving() throws Exception {
        seed("rates", "{'_id':'t-admin','userId':'u-admin','stationId':'s-ypf','rate':5,'review':'Excelente'}");
        signedInAsAna();
        MainActivity activity = launch();
        waitFor(() -> markerViews(mapFragment(activity)).size() == 3);
        markerView(activity, "YPF").performClick();
        // The only checks are inside leaveBeforeAnswer: no dialog still shows after the rebuild,
        // and the late answers must not throw.
        leaveBeforeAnswer(true, () -> click(activity, R.id.textView_info_rate));
    }

    /** An empty review is not sent; without a session the rate screen does not open. */
    @Test
    public void rateNeedsReviewAndSession() throws Exception {
        signedInAsAna();
        MainActivity activity = rateScreenOfYpf();
        click(activity, R.id.imageView_user_rate);
        saveRate(activity, 2, "");
        // An empty review stops the save on the device: a toast appears and no row reaches the
        // server.
        assertEquals(app.getString(R.string.rate_need_review), lastToast());
        assertEquals(0, server.data().getAsJsonArray("rates").size());

        // Overwrites the session with an empty token and launches a second activity. The rate text
        // then gives a toast, and the map stays shown.
        signedIn("", "", false);
        MainActivity anonymous = rateScreenOfYpf();
        assertEquals(app.getString(R.string.rate_need_login), lastToast());
        assertTrue(shown(anonymous) instanceof MapFragment);
    }
}
