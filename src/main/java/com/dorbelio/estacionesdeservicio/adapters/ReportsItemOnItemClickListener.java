/*
 * Callback that receives the clicked row view and its adapter position.
 */
package com.dorbelio.estacionesdeservicio.adapters;

import android.view.View;

public interface ReportsItemOnItemClickListener {
    public void onReportItemClick(View v, int position);
}
