package com.dorbelio.estacionesdeservicio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;


import com.dorbelio.estacionesdeservicio.database.DatabaseStations;
import com.dorbelio.estacionesdeservicio.model.Station;
import com.dorbelio.estacionesdeservicio.preference.PreferencesCommon;
import com.dorbelio.estacionesdeservicio.ui.MainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubApiServer;

/**
 * Starts the app as the launcher does, against the stub API server (one per Robolectric sandbox,
 * its data reloaded from stubs/data.json before each test).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static StubApiServer server;

    protected Application app;
    protected final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        if (server == null) {
            server = new StubApiServer(0, StubApiServer.readData("stubs/data.json"));
            System.setProperty("estacionesdeservicio.endpoint", server.url());
        } else {
            server.load(StubApiServer.readData("stubs/data.json"));
        }
        app = RuntimeEnvironment.getApplication();
    }

    /** MainActivity from the launcher's intent, resumed, with the first answers handled. */
    protected MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        launched.add(controller);
        settle();
        return controller.get();
    }

    /**
     * Runs the step with the server's answers held back, and leaves before they come: the app goes
     * to the background (Home) and back, or its activity is rebuilt, as on a configuration change,
     * which takes every progress dialog down with the screen.
     */
    protected void leaveBeforeAnswer(boolean rebuild, Runnable step) {
        ActivityController<MainActivity> controller = launched.get(launched.size() - 1);
        synchronized (server) {
            step.run();
            if (rebuild) {
                controller.recreate();
                assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
            } else {
                controller.pause().stop();
            }
        }
        settle();
        if (!rebuild) {
            controller.restart().resume();
        }
    }

    /** Closes the app, so what it holds in statics (LOST's client) lets go of this test's context. */
    @After
    public void closeApp() {
        for (ActivityController<MainActivity> controller : launched) {
            controller.pause().stop().destroy();
        }
    }

    /** A token from the server, as GET /tokens gives it to the sign-in screen. */
    protected static String token(String email, String password) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/tokens").openConnection();
        connection.setRequestProperty("x-access-email", email);
        connection.setRequestProperty("x-access-password", password);
        try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject().get("token").getAsString();
        }
    }

    protected PreferencesCommon signedInAsAna() throws IOException {
        return signedIn(token("ana@estaciones.example", "ana12345"), "u-ana", false);
    }

    protected PreferencesCommon signedInAsAdmin() throws IOException {
        return signedIn(token("admin@estaciones.example", "admin123"), "u-admin", true);
    }

    /** A user who has signed in before, so the app starts on the map. */
    protected PreferencesCommon signedIn(String token, String userId, boolean admin) {
        PreferencesCommon preferences = new PreferencesCommon(app);
        preferences.setFirstStart(false);
        preferences.setUserToken(token);
        preferences.setUserId(userId);
        preferences.setAdmin(admin);
        return preferences;
    }

    /** Runs the main looper until the condition holds; Retrofit answers on its own threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            sleep(10);
        }
    }

    /** Lets every request in flight be answered and handled. */
    protected static void settle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(10);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    protected static void menu(MainActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static List<String> dialogTexts() {
        return texts(dialog().getWindow().getDecorView());
    }

    /** "Sí" (or "Aceptar") on the dialog shown last. */
    protected static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    protected static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The map stand-in of the map screen. */
    protected static SupportMapFragment mapFragment(MainActivity activity) {
        return (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
    }

    protected static GoogleMap map(SupportMapFragment fragment) {
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(googleMap -> map[0] = googleMap);
        return map[0];
    }

    /** The views of the markers that the map shows. */
    protected static List<TextView> markerViews(SupportMapFragment fragment) {
        ViewGroup list = (ViewGroup) ((ViewGroup) fragment.getView()).getChildAt(0);
        List<TextView> views = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            views.add((TextView) list.getChildAt(i));
        }
        return views;
    }

    protected static TextView markerView(MainActivity activity, String title) {
        for (TextView view : markerViews(mapFragment(activity))) {
            if (title.equals(view.getText().toString())) {
                return view;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected List<Station> storedStations() {
        DatabaseStations db = new DatabaseStations(app);
        db.open();
        List<Station> stations = db.getAllStations();
        db.close();
        return stations;
    }

    /** Adds rows, given as JSON text, to a table of the server's data. */
    protected static void seed(String table, String... rows) {
        JsonObject data = server.data();
        for (String row : rows) {
            data.getAsJsonArray(table).add(JsonParser.parseString(row));
        }
        server.load(data);
    }

    /** A row of the server's state by id, or null. */
    protected static JsonObject serverRow(String table, String id) {
        for (JsonElement row : server.data().getAsJsonArray(table)) {
            if (row.getAsJsonObject().get("_id").getAsString().equals(id)) {
                return row.getAsJsonObject();
            }
        }
        return null;
    }

    protected static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The visible texts under a view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
