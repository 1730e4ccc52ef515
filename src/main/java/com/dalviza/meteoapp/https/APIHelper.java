/*
 * Builds the app's Volley GET and POST requests to the meteo API and passes each outcome to a
 * RequestCallback. The methods only build requests; the caller enqueues them, for example through
 * the shared queue from getQueue. Both request types send the same Build-Number header and use the
 * same long retry policy. A 403 reply is handled apart from other errors: an alert is shown and
 * the callback is never called. Its OK button finishes the calling activity.
 */
package com.dalviza.meteoapp.https;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dalviza.meteoapp.MeteoReadingActivity;
import com.dalviza.meteoapp.utils.Utility;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class APIHelper {

    private static final String TAG = APIHelper.class.getSimpleName();

    /**
     * Sent as the Build-Number header on every request built here; a 403 reply is read as this
     * value being refused.
     */
    private static final String BUILD_VERSION = "7.0";

    /**
     * The API server; the system property meteoapp.base_url points the app at another one.
     */
    public static final String BASE_URL = System.getProperty("meteoapp.base_url", "http://203.0.113.10:3000");
    /**
     * The endpoints are joined to BASE_URL once, when the class loads, so the system property must
     * be set before the first use of APIHelper.
     */
    public static final String STATIONS = BASE_URL + "/stations/latest/all";
    public static final String STATION_DATA = BASE_URL + "/data";

    private static RequestQueue queue;

    /**
     * The one request queue of the app, so its dispatcher threads are started only once.
     */
    public static RequestQueue getQueue(Context context) {
        // The application context is used so that the long-lived queue does not hold on to the
        // activity that first asked for it.
        if (queue == null)
            queue = Volley.newRequestQueue(context.getApplicationContext());
        return queue;
    }

    /**
     * Returns an un-enqueued GET request. Any Volley success is reported as status 200, whatever
     * code the server sent.
     */
    public static StringRequest getRequest(final Context context, String URL, final RequestCallback requestCallback) {
        Log.d(TAG, "Url: " + URL);
        StringRequest request = new StringRequest(Request.Method.GET, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                requestCallback.onResponse(HttpURLConnection.HTTP_OK, response, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // On 403 the callback is skipped. The OK handler casts the context to
                // MeteoReadingActivity, so callers must pass that activity, or the click throws
                // ClassCastException.
                if (error.networkResponse != null && error.networkResponse.statusCode == 403) {
                    Utility.showAlert(context, "This version is not authorized", "Please check with your provider for the latest version", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((MeteoReadingActivity) context).finish();
                        }
                    });
                } else {
                    // Every other failure reports status 0 here, even when the server did reply
                    // with a code.
                    requestCallback.onResponse(0, null, error);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getHeader();
            }
        };
        // Volley's retry policy: a 240000 ms (4 minute) first timeout and up to 2 retries. A
        // multiplier of 1.0 doubles the timeout on each retry: 4, then 8, then 16 minutes.
        request.setRetryPolicy(new DefaultRetryPolicy(240000, 2, 1.0f));
        return request;
    }

    public static JsonObjectRequest postRequest(final Context context, final String URL, final JSONObject data, final RequestCallback requestCallback) {
        Log.d(TAG, "Url: " + URL);
        // data must not be null, because its toString is called here before the request is built.
        Log.d(TAG, "Data: " + data.toString());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, URL, data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The parsed JSON reply is turned back into text, so both request types hand the
                // callback a String.
                requestCallback.onResponse(HttpURLConnection.HTTP_OK, response.toString(), null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (error.networkResponse != null) {
                    if (error.networkResponse.statusCode == 403) {
                        Utility.showAlert(context, "This version is not authorized", "Please check with your provider for the latest version", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((MeteoReadingActivity) context).finish();
                            }
                        });
                    } else {
                        // Unlike getRequest, a server error reply passes its real status code, for
                        // example 500, to the callback.
                        requestCallback.onResponse(error.networkResponse.statusCode, null, error);
                    }
                } else {
                    // Status 0 marks a failure with no HTTP response at all, such as a timeout or
                    // no connection.
                    requestCallback.onResponse(0, null, error);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getHeader();
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(240000, 2, 1.0f));
        return request;
    }

    /**
     * A new map is built for each request, so no header state is shared between requests.
     */
    private static HashMap<String, String> getHeader() {
        HashMap<String, String> header = new HashMap<>();
        header.put("Build-Number", BUILD_VERSION);
        return header;
    }

    /**
     * Only writes to the debug log; it does not change or send anything.
     */
    public static void showResponse(String url, int statusCode, String response) {
        Log.d(TAG, "showResponse() with: \nURL = [" + url + "], \nStatus code = [" + statusCode + "], \napiResponse = [" + response + "]");
    }

    /**
     * On success the callback gets 200, the reply text and a null exception. On failure it gets a
     * null response, the VolleyError, and either the server's status or 0.
     */
    public interface RequestCallback {
        void onResponse(final int statusCode, final String response, final Exception exception);
    }
}
