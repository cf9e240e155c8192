/*
 * Inflates the scanner layout, gives its line view a background of the gradient bitmap repeated
 * horizontally, and starts the trans animation on that line each time the view is created.
 */
package com.syrelio.aist.fragments;

import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;

import com.syrelio.aist.R;

public class ScannerFragment extends Fragment{

    View rootView;
    
    public ScannerFragment() {
    	// Required empty public constructor
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	this.rootView = inflater.inflate(R.layout.fragment_scaner, container, false);
        View line = rootView.findViewById(R.id.line);

        // Without a Resources argument this constructor does not scale the bitmap for screen
        // density.
        BitmapDrawable bg = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.gradient));
        bg.setTileModeX(Shader.TileMode.REPEAT);
        line.setBackgroundDrawable(bg);
        // Started in onCreateView, so the animation runs again on every recreated view.
        line.startAnimation(AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.trans));

        return rootView;
    }


    
}
