/*
 * Checks what a launch does, depending on stored preferences: the first start, a start after
 * sign-in, a start with no network, and the rate prompt, which counts launches and elapsed days.
 * Each test sets PreferencesCommon before launch() and reads it back afterwards. Repeated launches
 * in one test each add a controller, which closeApp later destroys.
 */
package com.dorbelio.estacionesdeservicio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.dorbelio.estacionesdeservicio.preference.PreferencesCommon;
import com.dorbelio.estacionesdeservicio.ui.MainActivity;
import com.dorbelio.estacionesdeservicio.ui.MapFragment;
import com.dorbelio.estacionesdeservicio.ui.SignInFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTest {

    /** The first start shows the sign-in screen and downloads every station. */
    @Test
    public void firstStartShowsSignInAndDownloadsStations() {
        MainActivity activity = launch();

        assertTrue(shown(activity) instanceof SignInFragment);
        // All four stations are stored, including the one the map leaves out.
        waitFor(() -> storedStations().size() == 4);
        PreferencesCommon preferences = new PreferencesCommon(app);
        assertFalse(preferences.isFirstUpdate());
        assertFalse(preferences.isUpdateAvailable());
    }

    /** A later start shows the map. */
    @Test
    public void laterStartShowsMap() {
        signedIn("", "", false);
        MainActivity activity = launch();

        assertTrue(shown(activity) instanceof MapFragment);
    }

    /** With no network the app says so and downloads nothing. */
    @Test
    public void noInternetShowsDialogAndDownloadsNothing() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        launch();

        assertTrue(dialogTexts().contains(app.getString(R.string.no_internet_dialog_title)));
        assertTrue(storedStations().isEmpty());
        assertTrue(new PreferencesCommon(app).isFirstUpdate());
    }

    /** After 5 starts and 2 days the prompt opens; "rate" opens the store page. */
    @Test
    public void ratePromptOpensStore() {
        PreferencesCommon preferences = new PreferencesCommon(app);
        // Four earlier launches plus this one make five, and a last date three days back passes
        // the two-day wait.
        preferences.setCalificatorLaunchCount(4L);
        preferences.setCalificatorLastDate(System.currentTimeMillis() - 3 * 86400000L);
        MainActivity activity = launch();

        assertEquals(app.getString(R.string.rate_message),
                ((TextView) dialog().findViewById(R.id.textview_rate)).getText().toString());
        dialog().findViewById(R.id.button_rate).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.dorbelio.estacionesdeservicio", store.getDataString());
        assertEquals(0, preferences.getCalificatorLaunchCount());
    }

    /** The prompt counts starts and waits two days; "never again" stops the counting. */
    @Test
    public void ratePromptCountsStartsAndDays() {
        PreferencesCommon preferences = new PreferencesCommon(app);
        preferences.setCalificatorLaunchCount(3L);
        preferences.setCalificatorLastDate(System.currentTimeMillis() - 3 * 86400000L);
        // The count goes from 3 to 4, under five launches, so there is no prompt even though three
        // days have passed.
        launch();
        assertNull(ShadowDialog.getLatestDialog());

        preferences.setCalificatorLastDate(System.currentTimeMillis() - 86400000L);
        // The count reaches 5, but one day is less than two, so there is still no prompt.
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(5, preferences.getCalificatorLaunchCount());

        preferences.setCalificatorLastDate(System.currentTimeMillis() - 3 * 86400000L);
        // The sixth launch, with three days passed, shows the prompt. After "never again" and one
        // more launch, the count reads 0 and the no-show flag is set.
        launch();
        dialog().findViewById(R.id.button_no_show).performClick();
        launch();
        assertEquals(0, preferences.getCalificatorLaunchCount());
        assertTrue(preferences.getCalificatorNoShow());
    }
}
