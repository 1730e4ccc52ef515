/*
 * Binds a list of AQI readings to RecyclerView rows, each row showing the reading's date,
 * reformatted with the pattern given at construction, and its value. Rows are inflated from one
 * layout, and each holder looks up its two text views once, so binding only sets text.
 */
package com.dalviza.meteoapp.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalviza.meteoapp.R;
import com.dalviza.meteoapp.models.AQI;
import com.dalviza.meteoapp.utils.Utility;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ReportListAdapter extends RecyclerView.Adapter<ReportListAdapter.ListHolder> {

    /**
     * Pattern for SimpleDateFormat, applied to each row's date after Utility.parseDate has turned
     * the stored string into a Date.
     */
    private String dateFormat;
    private List<AQI> aqis;
    private Context context;

    public ReportListAdapter(Context context, List<AQI> aqis, String dateFormat) {
        this.aqis = aqis;
        this.dateFormat = dateFormat;
        this.context = context;
    }

    @Override
    public ListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.row_report_list, parent, false);
        return new ListHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ListHolder holder, int position) {
        AQI aqi = aqis.get(position);
        // A new formatter is built for every bind with the device's default locale, so month and
        // day names follow the system language.
        holder.tvTime.setText(new SimpleDateFormat(dateFormat, Locale.getDefault()).format(Utility.parseDate(aqi.getDate())));
        holder.tvValue.setText(aqi.getValue());
    }


    @Override
    public int getItemCount() {
        return aqis.size();
    }

    /**
     * Caches the time and value views so that onBindViewHolder needs no findViewById call on each
     * bind.
     */
    public class ListHolder extends RecyclerView.ViewHolder {
        public TextView tvTime;
        public TextView tvValue;

        public ListHolder(View view) {
            super(view);
            tvTime = (TextView) view.findViewById(R.id.tvTime);
            tvValue = (TextView) view.findViewById(R.id.tvValue);
        }
    }
}
