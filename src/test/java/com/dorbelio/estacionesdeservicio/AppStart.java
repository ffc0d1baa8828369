package com.dorbelio.estacionesdeservicio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dorbelio.estacionesdeservicio.preference.PreferencesCommon;
import com.dorbelio.estacionesdeservicio.ui.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on its host here, Robolectric (README: mvn -q test -Dtest=AppStart): the stub
 * API server on loopback, MainActivity launched as the launcher does, the first download
 * answered; prints the screen's visible texts and saves it as a PNG.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        System.out.println("Stub API server: " + server.url());
        MainActivity activity = launch();
        waitFor(() -> !new PreferencesCommon(app).isFirstUpdate());

        View screen = activity.getWindow().getDecorView();
        System.out.println("Visible texts of the screen:");
        for (String text : texts(screen)) {
            System.out.println("  " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
        server.stop();
        server = null;
    }
}
