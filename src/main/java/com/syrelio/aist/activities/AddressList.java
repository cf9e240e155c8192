package com.syrelio.aist.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.e_2;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.f_2;
import androidx.fragment.app.m;
import androidx.fragment.app.t;

import com.syrelio.aist.R;
import com.syrelio.aist.fragments.SourceListFragment;

public class AddressList extends e_2
{

    @Override
    public void onBackPressed()
    {

        if (getIntent().getExtras().getString("return_activity").equals("source")) {
            Intent backIntent = new Intent(getApplicationContext(),FindSource.class);

            backIntent.putExtra("act", getIntent().getExtras().getString("return_source"));
            f_2.e(this, backIntent);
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

        L(toolbar);
        E().s(true);

        m fragmentManager = u();

        SourceListFragment sourceListFragment = SourceListFragment.newInstance(getIntent().getExtras().getString("return_source"));

        t fragmentTransaction = fragmentManager.i();
        fragmentTransaction.q(R.id.adr_container, sourceListFragment);
        fragmentTransaction.i();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        if (item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
