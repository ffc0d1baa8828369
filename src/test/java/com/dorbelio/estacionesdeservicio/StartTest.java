package com.dorbelio.estacionesdeservicio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbelio.estacionesdeservicio.preference.PreferencesCommon;
import com.dorbelio.estacionesdeservicio.ui.MainActivity;
import com.dorbelio.estacionesdeservicio.ui.MapFragment;
import com.dorbelio.estacionesdeservicio.ui.SignInFragment;

import org.junit.Test;

public class StartTest extends AppTest {

    /** J1, J2: the first start shows the sign-in screen and downloads every station. */
    @Test
    public void firstStartShowsSignInAndDownloadsStations() {
        MainActivity activity = launch();

        assertTrue(shown(activity) instanceof SignInFragment);
        waitFor(() -> storedStations().size() == 4);
        PreferencesCommon preferences = new PreferencesCommon(app);
        assertFalse(preferences.isFirstUpdate());
        assertFalse(preferences.isUpdateAvailable());
    }

    /** J1: a later start shows the map. */
    @Test
    public void laterStartShowsMap() {
        signedIn("", "", false);
        MainActivity activity = launch();

        assertTrue(shown(activity) instanceof MapFragment);
    }
}
