package com.syrelio.aist.activities;

import android.os.Bundle;

import androidx.fragment.app.d_2;

public class ClosedActivity extends d_2
{


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		finish();
	}

}
