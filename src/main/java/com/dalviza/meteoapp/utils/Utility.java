/*
 * Gathers static helpers shared by the screens: dialogs, date parsing and formatting, clean-up of
 * reading values, export storage, HTML text, coordinate text, input listeners, and the map, Play
 * services and network checks. Reading values pass through setNegativeToNull before getExtreme
 * compares them, so a missing reading never becomes a minimum or maximum. The class holds no
 * state. Its one constant is the request code that isPlayServicesAvailable passes, and an
 * activity's onActivityResult must match it.
 */
package com.dalviza.meteoapp.utils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.DatePicker;
import android.widget.EditText;

import com.dalviza.meteoapp.R;
import com.dalviza.meteoapp.models.AQI;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utility {

    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * The loader cannot be dismissed by back or an outside tap, so the caller must keep the
     * returned dialog and dismiss it when its work ends or fails.
     */
    public static ProgressDialog getLoader(Context context, String title, String message) {
        ProgressDialog progressDialog = ProgressDialog.show(context, title, message);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    public static void showAlert(Context context, String title, String message) {
        showAlert(context, title, message, null);
    }

    /**
     * The alert can be dismissed without pressing OK only when okListener is null, so an OK that
     * carries an action cannot be skipped by back or an outside tap.
     */
    public static void showAlert(Context context, String title, String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(okListener == null)
                .setPositiveButton("OK", okListener)
                .show();
    }

    /**
     * Retry calls retryListener; Cancel only closes the alert.
     */
    public static void showAlertWithRetry(Context context, String title, String message, DialogInterface.OnClickListener retryListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Retry", retryListener)
                .setNegativeButton("Cancel", null)
                .show();
    }

    public static void showActions(Context context, String title, String message, DialogInterface.OnClickListener openFolderListener, DialogInterface.OnClickListener openFileListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("Open folder", openFolderListener)
                .setPositiveButton("Open file", openFileListener)
                .show();
    }

    /**
     * Reads the server's "yyyy-MM-dd HH:mm:ss" stamps; null when the text does not match.
     */
    public static Date parseDate(String date) {
        try {
            // The US locale keeps parsing of the server's stamps independent of the device's
            // language. A new formatter on each call avoids sharing a SimpleDateFormat, which is
            // not thread-safe.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String convertDate(long millis, String pattern) {
        // Formats in the device locale, so month names follow the device's language, unlike
        // parseDate's fixed US locale.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * The server sends negative numbers for missing readings: they become null, any other text
     * ("--" included) is returned unchanged.
     */
    public static String setNegativeToNull(String value) {
        try {
            // For example, "-1" gives null, "42" and "0" stay unchanged, and null skips the parse
            // and is returned as null.
            if (value != null && Double.parseDouble(value) < 0) {
                return null;
            }
        } catch (NumberFormatException e) {
            // not a number: kept as it is
        }
        return value;
    }

    public static AQI getMinimumAverage(List<AQI> aqis) {
        return getExtreme(aqis, -1);
    }

    public static AQI getMaximumAverage(List<AQI> aqis) {
        return getExtreme(aqis, 1);
    }

    /**
     * The reading whose value compares as sign says (1 highest, -1 lowest); rows without a number
     * are skipped and the earliest is kept on a tie.
     */
    private static AQI getExtreme(List<AQI> aqis, int sign) {
        AQI extreme = null;
        // The starting 0 is never compared: the first row with a number takes its place because
        // extreme is still null.
        double extremeValue = 0;
        for (AQI aqi : aqis) {
            String value = setNegativeToNull(aqi.getValue());
            try {
                // A null value, from a missing or negative reading, throws NullPointerException
                // here, and text such as "--" throws NumberFormatException; either way the row is
                // skipped.
                double number = Double.parseDouble(value);
                // With sign 1 a row wins only when it is strictly greater, with -1 only when it is
                // strictly smaller. For example, values 30, --, 57, 27, 57 give the first 57 as
                // maximum and 27 as minimum.
                if (extreme == null || Double.compare(number, extremeValue) * sign > 0) {
                    extreme = aqi;
                    extremeValue = number;
                }
            } catch (NumberFormatException | NullPointerException e) {
                // no number in this row
            }
        }
        // Null when the list is empty or no row holds a non-negative number.
        return extreme;
    }

    public static boolean isMemorySpaceAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && Environment.getExternalStorageDirectory().getUsableSpace() > 0;
    }

    /**
     * The export folder on external storage, created when missing.
     */
    public static File getStorageDirectory() {
        File dir = new File(Environment.getExternalStorageDirectory(), "MeteoApp");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static String getMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        // Lowers the extension so an upper-case file ending is looked up like the lower-case one.
        return extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // Android N and later take a flags argument; legacy mode keeps the older single-argument
        // result on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /**
     * Degrees, minutes and seconds, e.g. 14.5995, 120.9842 gives 14°35'58.2"N 120°59'3.1"E.
     */
    public static String convertLatLng(double latitude, double longitude) {
        // The hemisphere letter comes from the sign and toDms works on the absolute value. For
        // example, -33.5 gives 33°30'0.0" and S.
        return toDms(latitude, latitude < 0 ? "S" : "N") + " " + toDms(longitude, longitude < 0 ? "W" : "E");
    }

    private static String toDms(double coordinate, String hemisphere) {
        // Rounds once, to tenths of an arc-second (36000 per degree), before splitting, so the
        // seconds never show 60.0. Degrees are tenths/36000, minutes are tenths/600 mod 60, and
        // seconds are tenths mod 600 over 10. For example, 14.5995 gives 525582 tenths, which
        // splits into 14, 35 and 58.2.
        long tenths = Math.round(Math.abs(coordinate) * 36000);
        return String.format(Locale.US, "%d°%d'%.1f\"%s", tenths / 36000, tenths / 600 % 60, tenths % 600 / 10.0, hemisphere);
    }

    public static void setTextListener(EditText editText, final TextChangeCallback callback) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Passes the whole new text on each change, not the changed range; the before and
                // after hooks do nothing.
                callback.onChanged(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * A click listener that opens a date picker on the calendar's date and hands the picked date
     * to callback.
     */
    public static View.OnClickListener getCalendarEvent(final Activity activity, final Calendar calendar, final DateSelectCallback callback) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on the calendar's date as read at click time, and the month is
                // zero-based both going in and coming back. This code does not update calendar, so
                // the callback must do so if later clicks should open on the picked day.
                new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                        callback.onDateSet(year, monthOfYear, dayOfMonth);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        };
    }

    public static MapView initializeMap(Activity activity, View view, Bundle savedInstanceState, OnMapReadyCallback callback) {
        MapView mapView = (MapView) view.findViewById(R.id.mapView);
        // onCreate must reach the MapView before getMapAsync. The caller keeps the returned view
        // to forward the other lifecycle calls that MapView needs.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(callback);
        return mapView;
    }

    /**
     * When Play services is missing but the user can fix it, the fix dialog is shown; its result
     * comes back to onActivityResult with request code PLAY_SERVICES_RESOLUTION_REQUEST.
     */
    public static boolean isPlayServicesAvailable(Activity activity) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        // Returns false whenever the check fails, even when the fix dialog has been shown; the
        // caller learns of a fix only through onActivityResult.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network or it is not connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public interface TextChangeCallback {
        void onChanged(String s);
    }

    public interface DateSelectCallback {
        void onDateSet(int year, int monthOfYear, int dayOfMonth);
    }
}
