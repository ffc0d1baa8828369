/*
 * Counts app launches in shared preferences and, once enough launches and time have passed, shows
 * a dialog asking the user to rate the app in the store. launch is the entry point: it reads and
 * updates a launch counter, a last-prompt timestamp and a never-show flag through
 * PreferencesCommon, and calls showDialog when both thresholds are met. The dialog's buttons open
 * the store listing, simply close it, or set the never-show flag.
 */
package com.dorbelio.estacionesdeservicio.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.dorbelio.estacionesdeservicio.R;
import com.dorbelio.estacionesdeservicio.preference.PreferencesCommon;

public class Rate {

    private final Activity activity;

    public Rate(Activity activity) {
        this.activity = activity;
    }

    public void launch() {
        PreferencesCommon preferencesCommon = new PreferencesCommon(activity);
        if (preferencesCommon.getCalificatorNoShow()) {
            return;
        }
        // The incremented count is saved even when no dialog follows, so it builds up across
        // calls; a stored 3 becomes 4 and nothing is shown yet.
        long launchCount = preferencesCommon.getCalificatorLaunchCount() + 1;
        preferencesCommon.setCalificatorLaunchCount(launchCount);
        long lastDate = preferencesCommon.getCalificatorLastDate();
        // Zero is treated as never set, so the first call stores the current time and the two-day
        // wait counts from that launch instead of being met at once.
        if (lastDate == 0) {
            lastDate = System.currentTimeMillis();
            preferencesCommon.setCalificatorLastDate(lastDate);
        }
        // Ask after at least 5 launches and two days since the last prompt
        if (launchCount >= 5 && System.currentTimeMillis() >= lastDate + 172800000) {
            showDialog();
            // Resetting both values after showing means the next prompt again needs five more
            // launches and two more days, whichever button the user later presses.
            preferencesCommon.setCalificatorLastDate(System.currentTimeMillis());
            preferencesCommon.setCalificatorLaunchCount(0L);
        }
    }

    private void showDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.rate, null);
        AppCompatTextView textViewRate = view.findViewById(R.id.textview_rate);
        AppCompatButton buttonRate = view.findViewById(R.id.button_rate);
        AppCompatButton buttonLater = view.findViewById(R.id.button_later);
        AppCompatButton buttonNoShow = view.findViewById(R.id.button_no_show);
        alertDialogBuilder.setTitle(activity.getResources().getString(R.string.rate_title));
        alertDialogBuilder.setView(view);
        // The dialog is created before the listeners are attached so each click handler can
        // capture it and dismiss it.
        final AlertDialog alertDialog = alertDialogBuilder.create();
        textViewRate.setText(activity.getResources().getString(R.string.rate_message));
        buttonRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Appending the package name makes the link point to this app's own store
                    // listing.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    // No store app: the store's web page instead
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                }
                alertDialog.dismiss();
            }
        });
        buttonLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Later only closes the dialog, since launch has already reset the counters that
                // schedule the next prompt.
                alertDialog.dismiss();
            }
        });
        buttonNoShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Makes every later call to launch return at its first check.
                new PreferencesCommon(activity).setCalificatorNoShow(true);
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

}
