/*
 * Fragment whose whole view is a layout chosen by the caller: newInstance stores the layout
 * resource id in the arguments, and onCreateView inflates it.
 */
package com.zenlevia.cnj.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class WelcomeFragment extends Fragment {

    public static WelcomeFragment newInstance(int layoutId) {
        WelcomeFragment frag = new WelcomeFragment();
        Bundle args = new Bundle();
        args.putInt("layoutid", layoutId);
        // The framework keeps arguments, unlike plain fields, when it recreates the fragment, so
        // the layout id survives.
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getArguments().getInt("layoutid", -1), container, false);
    }
}
