/*
 * Shows one station's detail screen: a list header with its index or concentration, health band,
 * weather readings and location, followed by PM10 and PM2.5 rows handed to AQIDataAdapter. A flag
 * chosen at creation switches between AQI mode and concentration mode. The flag changes which JSON
 * keys are read, how numbers are formatted and which header parts are visible. initializeViews
 * builds everything during onCreateView, and its steps depend on their order, since the band
 * lookup both writes to header views and returns the colour that later steps test.
 */
package com.dalviza.meteoapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalviza.meteoapp.MeteoReadingActivity;
import com.dalviza.meteoapp.R;
import com.dalviza.meteoapp.adapters.AQIDataAdapter;
import com.dalviza.meteoapp.models.AQI;
import com.dalviza.meteoapp.models.Station;
import com.dalviza.meteoapp.utils.Utility;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class AQIFragment extends Fragment {

    private final static String TAG = AQIFragment.class.getSimpleName();
    private TextView tvStationName, tvDateTime, tvAQIState, tvAQIStateDescription, tvAQIIndicator, tvValueIndicator;
    private ListView listView;
    private boolean showConcentrationUnit;
    private LinearLayout llAQIState, llConcentrationGuidelines;
    private MeteoReadingActivity activity;
    private Station station;
    private ImageView ivAqiIndicator;
    /**
     * Colour resource returned by getValueEquivalent; materialTextDark here means that no band
     * matched.
     */
    private int equivalentStationValue;
    /**
     * Two-decimal formatter for concentration values; for example, 12.3456 becomes "12.35".
     */
    private DecimalFormat df = new DecimalFormat("0.00");

    /**
     * Fields are set directly rather than through arguments; the instance is retained, so they
     * outlast a configuration change such as a rotation.
     */
    public static AQIFragment createInstance(Station station, boolean showConcentrationUnit) {
        AQIFragment aqiFragment = new AQIFragment();
        aqiFragment.station = station;
        aqiFragment.showConcentrationUnit = showConcentrationUnit;
        aqiFragment.setRetainInstance(true);
        return aqiFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The host must be MeteoReadingActivity; it also supplies the inflater and the colours
        // used below.
        activity = (MeteoReadingActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_aqi, container, false);
        initializeViews(view);
        return view;
    }

    private void initializeViews(View view) {
        listView = (ListView) view.findViewById(R.id.listView);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Inflated without a parent because ListView.addHeaderView attaches the header itself.
        View mListViewHeader = inflater.inflate(R.layout.aqi_view_header, null);
        ivAqiIndicator = (ImageView) mListViewHeader.findViewById(R.id.ivAqiIndicator);
        tvStationName = (TextView) mListViewHeader.findViewById(R.id.tvStationName);
        tvDateTime = (TextView) mListViewHeader.findViewById(R.id.tvDateTime);
        llAQIState = (LinearLayout) mListViewHeader.findViewById(R.id.ll_aqi_state_remarks);
        llConcentrationGuidelines = (LinearLayout) mListViewHeader.findViewById(R.id.ll_concentration_guidelines);
        tvAQIState = (TextView) mListViewHeader.findViewById(R.id.tvAQICondition);
        tvAQIStateDescription = (TextView) mListViewHeader.findViewById(R.id.tvAQIConditionDescription);
        tvAQIIndicator = (TextView) mListViewHeader.findViewById(R.id.tvAQIUnitIndicator);
        tvValueIndicator = (TextView) mListViewHeader.findViewById(R.id.tvValueIndicator);
        tvDateTime.setCompoundDrawablesWithIntrinsicBounds(station.isOnline() ? R.drawable.ic_online : R.drawable.ic_offline,0,0,0);
        tvDateTime.setCompoundDrawablePadding(5);
        TextView tvAqiValue = (TextView) mListViewHeader.findViewById(R.id.tvAqiValue);
        // "--" is shown as it is. In concentration mode "12.3456" becomes "12.35", and in AQI mode
        // the raw index string is shown.
        tvAqiValue.setText(station.getIndex().equals("--") ? "--" : showConcentrationUnit ? new DecimalFormat("0.00").format(Float.parseFloat(station.getIndex()))  : station.getIndex());
        tvValueIndicator .setText(showConcentrationUnit ? "Value" : "AQI");
        // Must run after the header views above are found, because getValueEquivalent writes the
        // station name, state text and icon into them.
        equivalentStationValue = getValueEquivalent(station);
        llAQIState.setBackgroundColor(ContextCompat.getColor(activity, equivalentStationValue));
        // The text takes the band colour only for an online station in AQI mode; in every other
        // case it is black.
        tvAqiValue.setTextColor(ContextCompat.getColor(activity, station.isOnline() ? showConcentrationUnit ? R.color.black : equivalentStationValue : R.color.black));
        // These assignments run after getValueEquivalent and override the visibility it set, so in
        // concentration mode the band box stays hidden even when a band matched.
        llAQIState.setVisibility(showConcentrationUnit ? View.GONE : View.VISIBLE);
        llConcentrationGuidelines.setVisibility(showConcentrationUnit ? View.VISIBLE : View.GONE);
        tvAQIIndicator.setText(showConcentrationUnit ? "(\u03BCg/Ncm)" : "Air Quality Index");
        ivAqiIndicator.setVisibility(showConcentrationUnit ? View.INVISIBLE : View.VISIBLE);

        // No band matched, for example with index "--" or a value below 1, so the band box and
        // icon are removed from the layout.
        if (equivalentStationValue == R.color.materialTextDark) {
            llAQIState.setVisibility(View.GONE);
            ivAqiIndicator.setVisibility(View.GONE);
        }
        TextView tvWind = (TextView) mListViewHeader.findViewById(R.id.tvWind);
        TextView tvRain = (TextView) mListViewHeader.findViewById(R.id.tvRain);
        TextView tvTemp = (TextView) mListViewHeader.findViewById(R.id.tvTemp);
        // One try covers all these steps. A missing update_stamp throws JSONException and skips
        // wind, rain, temperature and the station details, which keep their layout text.
        try {
            tvDateTime.setText(new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.getDefault()).format(Utility.parseDate(station.getData().getString("update_stamp"))));
            // isNull is true both for an absent key and for a JSON null, so either case shows
            // "--".
            tvWind.setText(station.getData().isNull("ws_val_1hr") ? "--" : station.getData().getString("ws_val_1hr"));
            tvRain.setText(station.getData().isNull("rain_gauge_val_1hr") ? "--" : station.getData().getString("rain_gauge_val_1hr"));
            tvTemp.setText(station.getData().isNull("temp_val_1hr") ? "--" : station.getData().getString("temp_val_1hr"));
            setUpStationDetails(mListViewHeader);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listView.addHeaderView(mListViewHeader);

        // Walks every key of the station's JSON but keeps only the one-hour PM10 and PM2.5 entries
        // for the current mode: *_aqi_1hr in AQI mode, *_val_1hr in concentration mode. Row order
        // follows the JSONObject's key iteration order.
        List<AQI> modelList = new ArrayList<>();
        Iterator<String> iter = station.getData().keys();
        while (iter.hasNext()){
            try {
                String key = iter.next();
                if (key.equals(showConcentrationUnit ? "pm10_val_1hr" : "pm10_aqi_1hr") ) {
                    String value = station.getData().getString(key);
                    // A null value becomes "--". Concentration mode reformats the value to two
                    // decimals, and AQI mode keeps the raw string.
                    value = station.getData().isNull(key) ? "--" : showConcentrationUnit ? df.format(Double.parseDouble(value)) : value;
                    AQI aqi = new AQI("PM10", value, "", "");
                    if (!showConcentrationUnit) {
                        // AQI mode gives the row both the aqi and val key prefixes; concentration
                        // mode gives only val.
                        aqi.setKey(new String[]{"pm10_aqi", "pm10_val"});
                    }else{
                        aqi.setKey(new String[]{"pm10_val"});
                    }
                    modelList.add(aqi);
                }
                if (key.equals(showConcentrationUnit ? "pm25_val_1hr" : "pm25_aqi_1hr") ) {
                    String value = station.getData().getString(key);
                    value = station.getData().isNull(key) ? "--" : showConcentrationUnit ? df.format(Double.parseDouble(value)) : value;
                    AQI aqi = new AQI("PM2.5", value, "", "");
                    if (!showConcentrationUnit) {
                        aqi.setKey(new String[]{"pm25_aqi", "pm25_val"});
                    }else{
                        aqi.setKey(new String[]{"pm25_val"});
                    }
                    modelList.add(aqi);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        AQIDataAdapter adapter = new AQIDataAdapter(activity, station, modelList, false, showConcentrationUnit);
        listView.setAdapter(adapter);
    }

    private void setUpStationDetails(View view) {
        TextView tvAddress = (TextView) view.findViewById(R.id.tvAddress);
        TextView tvMapCoordinates = (TextView) view.findViewById(R.id.tvMapCoordinates);
        TextView tvAreaType = (TextView) view.findViewById(R.id.tvAreaType);
        TextView tvStationType = (TextView) view.findViewById(R.id.tvStationType);
        tvAddress.setText(Utility.fromHtml("<b><font color='black'>Address: </font></b>" + this.station.getAddress()));
        // Latitude and longitude go through Utility.convertLatLng before they are shown.
        tvMapCoordinates.setText(Utility.fromHtml("<b><font color='black'>Map Coordinates: </font></b>" + Utility.convertLatLng(this.station.getPosition().latitude, this.station.getPosition().longitude)));
        tvAreaType.setText(Utility.fromHtml("<b><font color='black'>Area Type: </font></b>" + this.station.getStationLocation()));
        tvStationType.setText(Utility.fromHtml("<b><font color='black'>Station Type: </font></b>" + this.station.getStationType()));
    }

    /**
     * Maps the index to a band and returns the band colour. As side effects, it fills the header's
     * name, state title, description and icon. Bands: 1–50 GOOD green2, 51–100 MODERATE yellow2,
     * 101–150 orange, 151–200 red, 201–300 purple, 301 and above maroon. The index is parsed as a
     * double, so "75.5" gives MODERATE. "--" hides the band box and keeps materialTextDark, and a
     * parse failure is logged and also returns materialTextDark.
     */
    private int getValueEquivalent(Station station){
        double value;
        int color = R.color.materialTextDark;
        try {
            // Suffix added to the station name only in AQI mode.
            String aqi = "'s Air Quality Index";
            if(station.getIndex().equals("--")){
                tvStationName.setText(station.getName() + (showConcentrationUnit ? "" : aqi));
                llAQIState.setVisibility(View.GONE);
                ivAqiIndicator.setVisibility(View.INVISIBLE);
            }else {
                tvStationName.setText(station.getName() + (showConcentrationUnit ? "" : aqi));
                value = Double.parseDouble(station.getIndex());
                llAQIState.setVisibility(View.VISIBLE);
                ivAqiIndicator.setVisibility(View.VISIBLE);
                if (value >= 1 && value <= 50) {
                    tvAQIState.setText("GOOD");
                    tvAQIStateDescription.setText("Air Quality is considered satisfactory and air pollution poses little or no risk");
                    ivAqiIndicator.setImageResource(R.drawable.ic_aqi_good);
                    color = R.color.green2;
                }
                if (value >= 51 && value <= 100) {
                    ivAqiIndicator.setImageResource(R.drawable.ic_aqi_moderate);
                    tvAQIState.setText("MODERATE");
                    tvAQIStateDescription.setText("Air Quality is acceptable; however for some pollutants " +
                            "there may be a moderate health risk concern for a very small number of people " +
                            "who are unusually sensitive to air pollution.");
                    color = R.color.yellow2;
                }
                if (value >= 101 && value <= 150) {
                    ivAqiIndicator.setImageResource(R.drawable.ic_unhealthy_groups);
                    tvAQIState.setText("UNHEALTHY FOR SENSITIVE GROUPS");
                    tvAQIStateDescription.setText("Although the general public is not likely to be affected at this AQI range, " +
                            "People with lung disease, older adults and children are at a greater risk from exposure " +
                            "to ozone, whereas persons with heart and lung disease, older adults and children are at a " +
                            "greater risk from the presence of particles in the air.");

                    color = R.color.orange;
                }
                if (value >= 151 && value <= 200) {
                    ivAqiIndicator.setImageResource(R.drawable.ic_aqi_unhealthy);
                    tvAQIState.setText("UNHEALTHY");
                    tvAQIStateDescription.setText("Everyone may begin to experience health effects; members of " +
                            "sensitive groups may experience more serious health effects.");
                    color = R.color.red;
                }
                if (value >= 201 && value <= 300) {
                    tvAQIState.setText("VERY UNHEALTHY");
                    tvAQIStateDescription.setText("Health Alert: Everyone may experience more serious health effects.");
                    ivAqiIndicator.setImageResource(R.drawable.ic_aqi_very_unhealthy);
                    color = R.color.purple;
                }
                if ((value >= 301 && value <= 500) || value >= 500) {
                    ivAqiIndicator.setImageResource(R.drawable.ic_aqi_hazardous);
                    tvAQIState.setText("HAZARDOUS");
                    tvAQIStateDescription.setText("Health warnings of emergency conditions." +
                            " The entire population is more likely to be affected.");
                    color = R.color.maroon;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return color;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nothing is restored while the activity itself is finishing.
        if(!getActivity().isFinishing()){
            // flContent holds the fragment now shown. If it is the map, the map-type action is
            // made visible again.
            Fragment lastFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.flContent);
            if(lastFragment != null && lastFragment instanceof MapFragment){
                ((MeteoReadingActivity)getActivity()).setMapTypeActionVisibility(true);
            }
        }
    }
}
