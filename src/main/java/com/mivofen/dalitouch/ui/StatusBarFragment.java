/*
 * Inflates the status bar layout and keeps its status TextView in statusText for updates from
 * elsewhere. themesClickListener holds the shared ActivityClickListener instance.
 */
package com.mivofen.dalitouch.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivofen.dalitouch.R;

import app.layout.ActivityClickListener;

public class StatusBarFragment extends Fragment {
    public TextView statusText;
    public final ActivityClickListener themesClickListener = ActivityClickListener.INSTANCE;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_status_bar, container, false);
        // statusText stays null until this runs.
        statusText = v.findViewById(R.id.txtStatus);
        return v;
    }
}
