/*
 * Inflates the scanner layout and gives its line view a background made from the gradient bitmap,
 * repeated horizontally, then starts the trans2 animation on that line.
 */
package com.syrelio.veset.fragments;

import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.syrelio.veset.R;

public class FragmentScaner extends Fragment {
	
	View v;

	public FragmentScaner() { 
	}
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	 	 v = inflater.inflate(R.layout.fragment_scaner, container, false);
	 	final View vw =   v.findViewById(R.id.line);
	     
		  final BitmapDrawable tileGradient = new
		  BitmapDrawable(BitmapFactory.decodeResource(getResources(),
		  R.drawable.gradient));
		  // Only the horizontal axis is set to repeat, so the bitmap tiles across the width of the
		  // line view.
		  tileGradient.setTileModeX(Shader.TileMode.REPEAT);
		  vw.setBackgroundDrawable(tileGradient); 
	     
		  // The animation is loaded with the application context and applies only to the line
		  // view, not to the whole fragment layout.
		  final Animation anim2 = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.trans2 );
		  vw.startAnimation(anim2);
	    	
	    return v;
	    }
    
}
