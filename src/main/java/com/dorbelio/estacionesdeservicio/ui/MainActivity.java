/*
 * Acts as the app's entry screen. It applies the theme and layout, then requires Google Play
 * Services before it builds any content. If the services need a user fix, a dialog with request
 * code 1001 is shown and onActivityResult builds the screen once it returns. createActivity clears
 * the back stack, chooses sign-in or map as the first fragment, and then either warns about no
 * connection or updates the station database. It ends by launching the rating prompt. Screen
 * orientation is locked to the current one, and mobile ads are initialized on every creation.
 */
package com.dorbelio.estacionesdeservicio.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dorbelio.estacionesdeservicio.R;
import com.dorbelio.estacionesdeservicio.database.DataBaseUpdater;
import com.dorbelio.estacionesdeservicio.preference.PreferencesCommon;
import com.dorbelio.estacionesdeservicio.utilities.ConnectionDetector;
import com.dorbelio.estacionesdeservicio.utilities.Rate;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Modify style type, before the views are inflated
        setTheme(R.style.AppTheme);

        //Set content view
        setContentView(R.layout.activity_main);

        //Validate Google Play Services
        if (checkGooglePlayServices()) {
            // When the check fails, content is built later from onActivityResult or never, because
            // a non-recoverable result finishes the activity.
            createActivity(savedInstanceState);
        }

        //Determine screen orientation
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The sensor variants lock the screen to the orientation it started in while still
            // allowing the 180-degree flip. Landscape, for example, can turn to reverse landscape
            // but not to portrait.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Runs whatever the Play Services check returned. The completion listener does nothing.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the request code given to the Play Services error dialog in
        // checkGooglePlayServices.
        if (requestCode == 1001) {
            if (resultCode == RESULT_CANCELED) {
                //No Google Play Services
                Toast.makeText(this, getString(R.string.googleplayservices_validator_no_installed), Toast.LENGTH_SHORT).show();
                // Cancelling the recovery dialog closes the app, because the app can't run without
                // the services.
                finish();
            } else {
                //Create activity
                createActivity(null);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private boolean checkGooglePlayServices() {
        // Check Google Play Services
        int googlePlayServiceStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Only SUCCESS lets onCreate build content directly.
        if (googlePlayServiceStatus == ConnectionResult.SUCCESS) {
            return true;
        } else {
            if (GooglePlayServicesUtil.isUserRecoverableError(googlePlayServiceStatus)) {
                // The dialog's outcome comes back to onActivityResult under request code 1001, and
                // false is returned meanwhile.
                GooglePlayServicesUtil.getErrorDialog(googlePlayServiceStatus, this, 1001).show();
            } else {
                //No Google Play Services compatible
                Toast.makeText(this, getString(R.string.googleplayservices_validator_no_support), Toast.LENGTH_LONG).show();
                // If the error can't be recovered, the activity finishes after the toast.
                finish();
            }
            return false;
        }
    }

    /**
     * When called from onActivityResult, savedInstanceState is null, so the map fragment is always
     * placed unless this is the first start.
     */
    private void createActivity(Bundle savedInstanceState) {
        //Clean backstack
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        //Instance Objects
        PreferencesCommon mSharedPreferences = new PreferencesCommon(this);
        // Created before the connection check but used only when a connection is available.
        DataBaseUpdater mDataBaseUpdater = new DataBaseUpdater(this);

        //Set initial fragment
        if (mSharedPreferences.isFirstStart()) {
            //Sign In Fragment
            SignInFragment signInFragment = SignInFragment.newInstance(false);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.container, signInFragment, "signInFragment");
            fragmentTransaction.commit();
        } else {
            // If state was restored, the fragment manager already holds the previous fragment, so
            // the map isn't placed again.
            if (savedInstanceState == null) {
                //Map Fragment
                MapFragment mapFragment = new MapFragment();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.container, mapFragment, "mapFragment");
                fragmentTransaction.commit();
            }
        }

        //Validate internet connection and update data base
        if (!ConnectionDetector.connectionAvailable(this)) {
            //No Internet Connection
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(this.getString(R.string.no_internet_dialog_title));
            alertDialogBuilder.setMessage(this.getString(R.string.no_internet_dialog_description));
            alertDialogBuilder.setPositiveButton(this.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Close dialog
                }
            });
            // With no connection, only this dialog is shown and no database update is attempted.
            alertDialogBuilder.show();
        } else {
            // The first update downloads all stations. Later starts only check the stations
            // through checkStations.
            if (mSharedPreferences.isFirstUpdate()) {
                mDataBaseUpdater.downloadStations(false);
            } else {
                mDataBaseUpdater.checkStations();
            }
        }

        //Launch rate prompt
        Rate rate = new Rate(this);
        // Launched on every createActivity, with or without a connection.
        rate.launch();
    }

}
