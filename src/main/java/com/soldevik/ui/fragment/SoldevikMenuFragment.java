package com.soldevik.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldevik.R;

/**
 * Shows the soldevik_menu layout; it has no behavior of its own.
 */
public class SoldevikMenuFragment extends Fragment{
    
    
    @Override
public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
    return inflater.inflate(R.layout.soldevik_menu, container, false);
    }
}
