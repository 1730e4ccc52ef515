/*
 * Shows a static About page by loading a fixed HTML string into a WebView once the fragment's view
 * has been created from fragment_about.
 */
package com.dalviza.meteoapp.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalviza.meteoapp.R;

public class AboutFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getView() returns the same view that was passed into this method, the one onCreateView
        // inflated.
        WebView wv = (WebView) getView().findViewById(R.id.wvInfo);

        // The page is inline HTML with inline styles and one link, so building it needs no network
        // load.
        String html = "<html> " +
                "<head></head> " +
                "<body style=\"text-align:center;color:black;margin-left:10;margin-right:10;margin-top:10;margin-bottom:10\">" +
                " This application has been developed by <b>NWS (Northwind Software Corp.)</b> and <b>AQA-CD (Air Quality Agency - Central District)</b> for the information and use of the general public." +
                " All information are acquired from stations owned and operated by AQA-CD. <br/><br/>" +
                " <p style=\"margin-left:5em;margin-right:5em;\"><center>You may also check AQA-CD<br/> TripleD real-time data broadcast at<br/> <a href='https://www.screenleap.com/example_account'>https://www.screenleap.com/example_account</a> </center></p>" +
                " <p style=\"margin-left:5em;margin-right:5em;\"><center>For more information, you may visit AQA Central District office at the Sample Plaza Bldg., Example St., Springfield</center></p><br/>" +
                " </body>" +
                "</html>";

        // Loaded as UTF-8 text/html with an empty base URL and an empty history URL.
        wv.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }
}
