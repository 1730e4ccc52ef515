/*
 * Feeds a list of AQI readings to a list view, one row per reading showing the pollutant name and
 * its value. Rows are recycled: getView inflates a row and attaches a ViewHolder only when no old
 * view is passed in, and setData rebinds that holder to the current position. Tapping a row opens
 * a parameter dialog for the station and that pollutant, passing along the concentration-only flag
 * given to the constructor.
 */
package com.dalviza.meteoapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalviza.meteoapp.R;
import com.dalviza.meteoapp.models.AQI;
import com.dalviza.meteoapp.models.Station;
import com.dalviza.meteoapp.utils.DialogParameterBar;

import java.util.List;

public class AQIDataAdapter extends BaseAdapter {

    private static final String TAG = AQIDataAdapter.class.getSimpleName();

    private Context context;
    private List<AQI> aqis;
    private boolean useSmallText;
    private Station station;
    /**
     * Not read by the adapter itself; it is only handed to each row's dialog.
     */
    private boolean downloadOnlyConcentration;

    public AQIDataAdapter(final Context context, final Station station, final List<AQI> aqis, final boolean useSmallText, final boolean downloadOnlyConcentration) {
        this.context = context;
        this.aqis = aqis;
        this.station = station;
        this.useSmallText = useSmallText;
        this.downloadOnlyConcentration = downloadOnlyConcentration;
    }

    @Override
    public int getCount() {
        return aqis.size();
    }

    @Override
    public AQI getItem(final int i) {
        return aqis.get(i);
    }

    @Override
    public long getItemId(final int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        final ViewHolder viewHolder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.row_aqi_data, parent, false);
            viewHolder = new ViewHolder(view);
            // Stored in the view's tag so a recycled view can reach its child views without
            // looking them up again.
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.setData(position);
        return view;
    }

    public class ViewHolder {
        private TextView tvPollutant, tvValue;
        private LinearLayout llRow;

        public ViewHolder(final View view) {
            tvPollutant = (TextView) view.findViewById(R.id.tvPollutant);
            tvValue = (TextView) view.findViewById(R.id.tvValue);
            llRow = (LinearLayout) view.findViewById(R.id.llRow);
        }

        public void setData(final int position) {
            final AQI aqi = aqis.get(position);
            tvPollutant.setText(aqi.getPollutantName());
            // A null value is shown as two dashes.
            tvValue.setText(aqi.getValue() == null ? "--" : aqi.getValue());
            // A new listener replaces the old one on each bind, so a recycled row opens the dialog
            // for the reading it now shows.
            llRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    new DialogParameterBar(context, station, aqi.getPollutantName(), aqi.getKey(), downloadOnlyConcentration).show();
                }
            });
            // setTextSize with a plain number uses scaled pixels.
            if (useSmallText) {
                tvPollutant.setTextSize(15);
                tvValue.setTextSize(15);
            }
        }
    }
}
