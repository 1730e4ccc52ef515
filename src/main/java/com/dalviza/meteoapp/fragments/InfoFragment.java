package com.dalviza.meteoapp.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalviza.meteoapp.R;

/**
 * Shows the AQI scale: the six bands with their colours, indicators and descriptions.
 */
public class InfoFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself. Passing true would attach it twice and throw.
        return inflater.inflate(R.layout.fragment_info, container, false);
    }
}
