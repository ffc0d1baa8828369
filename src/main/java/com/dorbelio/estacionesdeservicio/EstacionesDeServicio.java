/*
 * Application subclass that, when the process starts, runs the parent setup and then obtains the
 * Firebase Analytics instance.
 */
package com.dorbelio.estacionesdeservicio;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

public class EstacionesDeServicio extends Application {

    @Override
    public void onCreate(){
        super.onCreate();
        // Obtain the Firebase Analytics instance.
        FirebaseAnalytics.getInstance(this);
    }

}
