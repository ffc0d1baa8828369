package com.dorbelio.estacionesdeservicio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;


import com.dorbelio.estacionesdeservicio.database.DatabaseStations;
import com.dorbelio.estacionesdeservicio.model.Station;
import com.dorbelio.estacionesdeservicio.preference.PreferencesCommon;
import com.dorbelio.estacionesdeservicio.ui.MainActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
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
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** A user who has signed in before (J6), so the app starts on the map. */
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
            shadowOf(Looper.getMainLooper()).idle();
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
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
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
