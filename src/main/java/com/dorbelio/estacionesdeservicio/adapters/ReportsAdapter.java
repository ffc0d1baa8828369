/*
 * Shows a list of Report objects in a RecyclerView, one item_report row per list element.
 * onCreateViewHolder inflates a row, wraps it in a ViewHolderReports that keeps its five
 * TextViews, and routes row clicks to the listener given to the constructor; onBindViewHolder then
 * fills those TextViews from the report at the bound position. The list is read again on every
 * bind and count call, so changes to it show once the adapter is notified.
 */
package com.dorbelio.estacionesdeservicio.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorbelio.estacionesdeservicio.R;
import com.dorbelio.estacionesdeservicio.model.Report;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ReportsAdapter extends RecyclerView.Adapter<ReportsAdapter.ViewHolderReports> {

    ReportsItemOnItemClickListener reportsItemOnItemClickListener ;
    /**
     * Stored as passed in; the adapter reads this same list object rather than a separate one.
     */
    ArrayList<Report> reports;

    public ReportsAdapter(ArrayList<Report> reports, ReportsItemOnItemClickListener reportsItemOnItemClickListener) {
        this.reports = reports;
        this.reportsItemOnItemClickListener = reportsItemOnItemClickListener;
    }

    @Override
    public ViewHolderReports onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because the RecyclerView adds the row to its own layout.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_report, viewGroup, false);
        final ViewHolderReports mViewHolder = new ViewHolderReports(view);
        // The holder is final so the anonymous listener can capture it; the position is read when
        // the click happens, so it follows rows that have moved since creation.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportsItemOnItemClickListener.onReportItemClick(view, mViewHolder.getPosition());
            }
        });
        return mViewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolderReports holder, int position) {
        // Formats the creation date as two-digit day, two-digit month and four-digit year,
        // separated by slashes; the formatter is built again on every bind.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        String date = simpleDateFormat.format(reports.get(position).getCreationDate());
        holder.trademark.setText(reports.get(position).getStationTrademark());
        holder.date.setText(date);
        holder.name.setText(reports.get(position).getStationName());
        holder.address.setText(reports.get(position).getStationAddress());
        holder.description.setText(reports.get(position).getStationDescription());
    }

    @Override
    public int getItemCount() {
        return reports.size();
    }

    public class ViewHolderReports extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView trademark, date, name, address, description;

        public ViewHolderReports(View viewHolder) {

            super(viewHolder);
            // Each cast assumes that id exists in item_report as a TextView; a different view type
            // there throws ClassCastException while the holder is created.
            name = (TextView) viewHolder.findViewById(R.id.list_item_name);
            date = (TextView) viewHolder.findViewById(R.id.list_item_date);
            trademark = (TextView) viewHolder.findViewById(R.id.list_item_trademark);
            description = (TextView) viewHolder.findViewById(R.id.list_item_description);
            address = (TextView) viewHolder.findViewById(R.id.list_item_address);
        }

        @Override
        public void onClick(View v) {
            reportsItemOnItemClickListener.onReportItemClick(v, getAdapterPosition());
        }
    }
}
