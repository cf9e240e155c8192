/*
 * Hosts the address list screen inside a toolbar activity. onCreate places a SourceListFragment,
 * built from the "return_source" intent extra, into the adr_container view. Back and toolbar Up
 * both go through onBackPressed, which picks a destination from the "return_activity" extra. The
 * launching intent must carry both extras.
 */
package com.syrelio.aist.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syrelio.aist.R;
import com.syrelio.aist.fragments.SourceListFragment;

public class AddressList extends AppCompatActivity
{

    @Override
    public void onBackPressed()
    {

        // When "return_activity" is "source", the user is sent up to FindSource instead of the
        // previous back-stack entry. The "return_source" value is passed on as "act", and a
        // fade/slide-right transition is played. Any other value falls through to default back
        // handling.
        if (getIntent().getExtras().getString("return_activity").equals("source")) {
            Intent backIntent = new Intent(getApplicationContext(),FindSource.class);

            backIntent.putExtra("act", getIntent().getExtras().getString("return_source"));
            NavUtils.navigateUpTo(this, backIntent);
            overridePendingTransition(R.anim.fade_in, R.anim.right_out);

        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.address_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_my_address));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // The fragment receives the same "return_source" value that onBackPressed later forwards,
        // so both sides agree on which source screen is involved.
        SourceListFragment sourceListFragment = SourceListFragment.newInstance(getIntent().getExtras().getString("return_source"));

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.adr_container, sourceListFragment);
        fragmentTransaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // Up is routed through onBackPressed so the toolbar arrow and the system Back key pick the
        // same destination.
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
