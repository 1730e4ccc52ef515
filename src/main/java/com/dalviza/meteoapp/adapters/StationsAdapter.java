/*
 * Feeds a searchable list of stations into a ListView, one row per station showing its name,
 * index, address, types and last update time. The adapter keeps two lists: a snapshot taken at
 * construction, which filtering always reads, and the displayed list, which the filter replaces
 * with its matches. Tapping a row asks the hosting activity to show the detail fragment for that
 * station, so the context passed in must be that activity. The colour behind the index comes from
 * mapping the numeric index into bands.
 */
package com.dalviza.meteoapp.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalviza.meteoapp.MeteoReadingActivity;
import com.dalviza.meteoapp.R;
import com.dalviza.meteoapp.fragments.AQIFragment;
import com.dalviza.meteoapp.models.Station;
import com.dalviza.meteoapp.utils.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StationsAdapter extends BaseAdapter implements Filterable {

    private Context context;
    private MeteoReadingActivity activity;
    private List<Station> stations;
    /**
     * Copy of the initial stations, which the filter searches. A narrower query typed after a
     * wider one therefore still starts from the full set.
     */
    private List<Station> origStations;
    private CityFilter mFilter = new CityFilter();

    public StationsAdapter(Context context, List<Station> stations) {
        this.context = context;
        // The cast throws ClassCastException if the adapter is built with any other kind of
        // context.
        activity = (MeteoReadingActivity)context;
        this.stations = stations;
        origStations = new ArrayList<>();
        origStations.addAll(stations);
    }

    @Override
    public int getCount() {
        return this.stations.size();
    }

    @Override
    public Station getItem(int i) {
        return this.stations.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // View recycling: a holder is created only for a freshly inflated row and stored in its
        // tag, and recycled rows reuse that holder.
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_cities, viewGroup, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)convertView.getTag();
        }
        viewHolder.setData(this.stations.get(position));
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class CityFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence cs) {
            // Case-insensitive substring match on the station name. An empty query matches every
            // station, so clearing the search restores the full list. For example, "nor" keeps
            // "North Station" and "Northgate".
            String charText = cs.toString().toLowerCase();
            FilterResults result = new FilterResults();
            List<Station> list = origStations;
            int count = list.size();
            final ArrayList<Station> nlist = new ArrayList<>(count);
            Station station;
            for (int i = 0; i < count; i++) {
                station = list.get(i);
                if (station.getName().toLowerCase().contains(charText)) {
                    nlist.add(station);
                }
            }
            result.values = nlist;
            result.count = nlist.size();

            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
           // Swaps the displayed list rather than editing it, so getCount and getView stop reading
           // the list given to the constructor.
           stations = (ArrayList<Station>)results.values;
           notifyDataSetChanged();
        }
    }

    public class ViewHolder {

        private LinearLayout llRow;
        private TextView tvCityName;
        private TextView tvCityIndex;
        private TextView tvAddress;
        private TextView tvAreaType;
        private TextView tvStationType;
        private TextView tvCurrentDateTime;

        public ViewHolder(View view) {
            tvCityName = (TextView) view.findViewById(R.id.tvCityName);
            tvCityIndex = (TextView) view.findViewById(R.id.tvCityIndex);
            llRow = (LinearLayout) view.findViewById(R.id.llRow);
            tvAddress = (TextView) view.findViewById(R.id.tvAddress);
            tvAreaType = (TextView) view.findViewById(R.id.tvAreaType);
            tvStationType = (TextView) view.findViewById(R.id.tvStationType);
            tvCurrentDateTime = (TextView) view.findViewById(R.id.tv_current_time_date);
        }

        public void setData(final Station station) {
            this.tvCityName.setText(station.getName());
            // An offline station shows "--" and the offline colour whatever its index is.
            this.tvCityIndex.setText(station.isOnline() ? station.getIndex() : "--");
            this.tvCityIndex.setBackgroundColor(ContextCompat.getColor(context, station.isOnline() ? StationsAdapter.this.getValueEquivalent(station) : R.color.stationOffline));
            // A new listener is set on each bind, so a recycled row opens the station it currently
            // shows and not the one it was first built for.
            this.llRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(getClass().getSimpleName(), "onClick: station name: "+station.getName());
                    // false asks AQIFragment for its AQI mode rather than its concentration mode.
                    activity.replaceContainer("AQI", AQIFragment.createInstance(station, false), true);
                }
            });
            tvCityName.setCompoundDrawablesWithIntrinsicBounds(station.isOnline() ? R.drawable.ic_online : R.drawable.ic_offline,0,0,0);
            this.tvAddress.setText(station.getAddress());
            this.tvAreaType.setText(station.getStationLocation());
            this.tvStationType.setText(station.getStationType());
            // "--" marks a missing stamp. Any other value must be a string that Utility.parseDate
            // accepts.
            if(station.getUpdateStamp().equals("--")){
                tvCurrentDateTime.setText("--");
            }else{
                String dateParsed = new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.getDefault()).format(Utility.parseDate(station.getUpdateStamp()));
                this.tvCurrentDateTime.setText("("+dateParsed+")");
            }
        }
    }

    /**
     * Maps an index to a colour resource by band: 1–50 green2, 51–100 yellow2, 101–150 orange,
     * 151–200 red, 201–300 purple, 301–500 maroon. "--" gives stationOnline. Anything else falls
     * through to materialTextDark, including 0, values above 500 and text that Integer.parseInt
     * rejects such as "42.5". For example, "120" returns orange.
     */
    private int getValueEquivalent(Station station){
        int value;
        try {
            Log.d(getClass().getSimpleName(), "getValueEquivalent station name: "+station.getName() +", value: "+station.getIndex());
            if(station.getIndex().equals("--")){
                return R.color.stationOnline;
            }
            value = Integer.parseInt(station.getIndex());
            if (value >= 1 && value <= 50) {
                return R.color.green2;
            }
            if (value >= 51 && value <= 100) {
                return R.color.yellow2;
            }
            if (value >= 101 && value <= 150) {
                return R.color.orange;
            }
            if (value >= 151 && value <= 200) {
                return R.color.red;
            }
            if (value >= 201 && value <= 300) {
                return R.color.purple;
            }
            if (value >= 301 && value <= 500) {
                return R.color.maroon;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return R.color.materialTextDark;
    }

}
