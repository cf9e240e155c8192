/*
 * Finishes itself immediately after creation, so launching it shows no screen.
 */
package com.syrelio.aist.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class ClosedActivity extends FragmentActivity
{


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		finish();
	}

}
