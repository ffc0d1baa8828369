/*
 * Drives the account screens through a launched MainActivity against the stub server of the shared
 * test base, typing and clicking as a user would, then checking the stored preferences, the screen
 * shown and the server's rows. Requests are answered asynchronously, so each test waits for the
 * next screen or toast before asserting. The server starts with two users, u-admin and u-ana,
 * which invalidFormIsNotSent counts; some tests change a password and read it back through
 * serverRow.
 */
package com.dorbelio.estacionesdeservicio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.dorbelio.estacionesdeservicio.preference.PreferencesCommon;
import com.dorbelio.estacionesdeservicio.ui.MainActivity;
import com.dorbelio.estacionesdeservicio.ui.MapFragment;
import com.dorbelio.estacionesdeservicio.ui.ResetPasswordFragment;
import com.dorbelio.estacionesdeservicio.ui.SignInFragment;
import com.google.gson.JsonObject;

import org.junit.Test;

public class AccountTest extends AppTest {

    /**
     * Typing goes through the EditTexts, so the fragment's text watchers update its validity flags
     * as they would on a device.
     */
    private void fillSignIn(MainActivity activity, String userName, String email, String password) {
        type(activity, R.id.editText_sign_in_user_name, userName);
        type(activity, R.id.editText_sign_in_email, email);
        type(activity, R.id.editText_sign_in_password, password);
    }

    /** Signing in on first start stores the session and opens the map. */
    @Test
    public void signInStoresSessionAndOpensMap() {
        MainActivity activity = launch();
        fillSignIn(activity, "admin", "admin@estaciones.example", "admin123");
        click(activity, R.id.button_sign_in);
        // The token request is answered asynchronously; waiting for the map proves the callback
        // ran before the preferences are read.
        waitFor(() -> shown(activity) instanceof MapFragment);

        PreferencesCommon preferences = new PreferencesCommon(app);
        assertFalse(preferences.getUserToken().isEmpty());
        assertEquals("u-admin", preferences.getUserId());
        assertTrue(preferences.isAdmin());
        assertFalse(preferences.isFirstStart());
    }

    /** Opened from the map's login item, signing in goes back to the map. */
    @Test
    public void signInFromMapGoesBack() {
        // A stored session with empty token and id, not admin: launch opens on the map, whose
        // login item pushes sign-in with fromMap set.
        signedIn("", "", false);
        MainActivity activity = launch();
        menu(activity, R.id.action_login);
        assertTrue(shown(activity) instanceof SignInFragment);

        fillSignIn(activity, "ana", "ana@estaciones.example", "ana12345");
        click(activity, R.id.button_sign_in);
        waitFor(() -> shown(activity) instanceof MapFragment);
        assertEquals("u-ana", new PreferencesCommon(app).getUserId());
        // Zero entries shows the sign-in entry was popped; had the map been put in by replace,
        // that entry would still count as one.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** Registering creates the account and signs in with it. */
    @Test
    public void registerCreatesAccountAndSignsIn() {
        MainActivity activity = launch();
        fillSignIn(activity, "beto", "beto@estaciones.example", "beto1234");
        click(activity, R.id.button_register);
        waitFor(() -> shown(activity) instanceof MapFragment);

        String userId = new PreferencesCommon(app).getUserId();
        // The new account is found by the id that sign-in stored, which ties registration and
        // sign-in to the same user.
        JsonObject user = serverRow("users", userId);
        assertEquals("beto@estaciones.example", user.get("email").getAsString());
        assertFalse(user.get("admin").getAsBoolean());
    }

    /** The reset screen sets a new password, which then signs in. */
    @Test
    public void resetPasswordThenSignInWithIt() {
        MainActivity activity = launch();
        click(activity, R.id.button_forgot_password);
        assertTrue(shown(activity) instanceof ResetPasswordFragment);
        type(activity, R.id.editText_email, "ana@estaciones.example");
        type(activity, R.id.editText_password, "nueva123");
        type(activity, R.id.editText_password_confirmation, "nueva123");
        click(activity, R.id.button_reset_password);
        waitFor(() -> shown(activity) instanceof SignInFragment);
        // The stub keeps the password as typed, so the new value can be read back directly.
        assertEquals("nueva123", serverRow("users", "u-ana").get("password").getAsString());

        // With an empty user name, the email and the new password are enough for this sign-in to
        // reach the map.
        fillSignIn(activity, "", "ana@estaciones.example", "nueva123");
        click(activity, R.id.button_sign_in);
        waitFor(() -> shown(activity) instanceof MapFragment);
    }

    /** An invalid email or password gives its toast and sends nothing. */
    @Test
    public void invalidFormIsNotSent() {
        MainActivity activity = launch();
        // The email lacks a domain, so the register click stops at formValid and shows the email
        // toast.
        fillSignIn(activity, "ana", "ana@", "ana12345");
        click(activity, R.id.button_register);
        assertEquals(app.getString(R.string.invalid_email), lastToast());

        click(activity, R.id.button_forgot_password);
        type(activity, R.id.editText_email, "ana@estaciones.example");
        // Neither reset attempt may reach the server: the short password, then the mismatched
        // confirmation, each stop with their own toast.
        type(activity, R.id.editText_password, "123");
        click(activity, R.id.button_reset_password);
        assertEquals(app.getString(R.string.invalid_password), lastToast());
        type(activity, R.id.editText_password_confirmation, "nueva123");
        click(activity, R.id.button_reset_password);
        assertEquals(app.getString(R.string.password_mismatch), lastToast());
        // Nothing was sent: the password is unchanged and the rejected register added no user.
        assertEquals("ana12345", serverRow("users", "u-ana").get("password").getAsString());
        assertEquals(2, server.data().getAsJsonArray("users").size());
    }

    /** Answers that come after the app was left: a reset (Home, then rebuilt), a sign-in. */
    @Test
    public void accountAnswersAfterLeaving() {
        MainActivity activity = launch();
        click(activity, R.id.button_forgot_password);
        type(activity, R.id.editText_email, "ana@estaciones.example");
        type(activity, R.id.editText_password, "nueva123");
        type(activity, R.id.editText_password_confirmation, "nueva123");
        // The same reset is sent twice, leaving the app a different way each time; the server
        // holds the new password whichever answer the screen missed.
        leaveBeforeAnswer(false, () -> click(activity, R.id.button_reset_password));
        leaveBeforeAnswer(true, () -> click(activity, R.id.button_reset_password));
        assertEquals("nueva123", serverRow("users", "u-ana").get("password").getAsString());

        // After the rebuild, sign-in runs on the activity that the first launch now holds.
        MainActivity rebuilt = launched.get(0).get();
        fillSignIn(rebuilt, "ana", "ana@estaciones.example", "nueva123");
        leaveBeforeAnswer(true, () -> click(rebuilt, R.id.button_sign_in));
        // The sign-in answer reached a detached fragment, which wrote nothing, so first start is
        // still set.
        assertTrue(new PreferencesCommon(app).isFirstStart());
    }

    /** A server error code reaches the user through ApiMessage. */
    @Test
    public void wrongPasswordShowsServerMessage() {
        MainActivity activity = launch();
        fillSignIn(activity, "ana", "ana@estaciones.example", "otra1234");
        click(activity, R.id.button_sign_in);
        // response_8007 is the text that ApiMessage gives for the server's code here; the screen
        // stays on sign-in and no session is stored.
        waitFor(() -> app.getString(R.string.response_8007).equals(lastToast()));
        assertTrue(shown(activity) instanceof SignInFragment);
        assertTrue(new PreferencesCommon(app).isFirstStart());
    }

    /** Logging out clears the session; the menu then offers only login. */
    @Test
    public void logoutClearsSession() throws Exception {
        signedInAsAdmin();
        MainActivity activity = launch();
        menu(activity, R.id.action_logout);

        PreferencesCommon preferences = new PreferencesCommon(app);
        assertEquals("", preferences.getUserToken());
        assertEquals("", preferences.getUserId());
        assertFalse(preferences.isAdmin());
        // The menu is rebuilt and the looper run so that item visibility reflects the cleared
        // session before it is read.
        activity.supportInvalidateOptionsMenu();
        settle();
        Menu items = ((Toolbar) activity.findViewById(R.id.toolbar_map)).getMenu();
        assertTrue(items.findItem(R.id.action_login).isVisible());
        assertFalse(items.findItem(R.id.action_logout).isVisible());
        assertFalse(items.findItem(R.id.action_update_database).isVisible());
        assertFalse(items.findItem(R.id.action_reports).isVisible());
    }
}
