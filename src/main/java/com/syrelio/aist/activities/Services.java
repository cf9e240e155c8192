/*
 * Builds a tariff picker and saves the user's choices in OrderPrefs for the calling screen to
 * read. Radio buttons come from TariffStore, filtered by the saved "city_id". Checking one stores
 * its name under "tab_tariff_radio" and its id under "tariff_id". Checkbox options are kept in
 * selectedOptions and stored as one ";"-joined string under "tab_tariff_checkbox", which onCreate
 * splits back apart. Leaving by back, by home, or after the second checked event returns RESULT_OK
 * with an empty intent; the data travels only through OrderPrefs.
 */
package com.syrelio.aist.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.syrelio.aist.R;

import app.database.TariffStore;
import app.helper.OrderPrefs;
import app.model.ValueQuad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Services extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    private OrderPrefs prefs;
    /**
     * Checkbox labels currently selected, in the order they were checked; this list is the source
     * for the joined preference string.
     */
    private List<String> selectedOptions;
    /**
     * Counts every transition to checked, including those caused by setChecked calls in onCreate.
     * Unchecking never lowers it.
     */
    int counter = 0;

    // override default OS behavior of back navigation button
    @Override
    public void onBackPressed() {
        // The intent carries no extras; the caller learns only that the screen closed with
        // RESULT_OK.
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    // handler for tariff selection
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            buttonView.setBackgroundResource(R.color.service_checked);

            // The view's tag_button_type tag, "radio" or "box", decides which preference the
            // change goes to.
            if (buttonView.getTag(R.id.tag_button_type).toString().trim().equals("radio")) {
                this.prefs.writeValue("tab_tariff_radio", buttonView.getText().toString().trim());
                this.prefs.writeValue("tariff_id", buttonView.getTag(R.id.tag_button_tariffid).toString());
            }

            else if (buttonView.getTag(R.id.tag_button_type).toString().trim().equals("box")) {
                // The contains check keeps the list free of duplicates when a restored option
                // fires the listener again.
                if (!this.selectedOptions.contains(buttonView.getText().toString().trim())) {
                    this.selectedOptions.add(buttonView.getText().toString().trim());
                }
            }

            this.counter++;
        }

        else {
            buttonView.setBackgroundResource(R.color.color_white);

            if (buttonView.getTag(R.id.tag_button_type).toString().trim().equals("box")) {
                // Removes the first matching label; with no duplicates, that is the only one.
                this.selectedOptions.remove(buttonView.getText().toString().trim());
            }
        }


        // The joined string is rebuilt after every checkbox change. For example, ["A","B"] builds
        // "A;B;", and the trailing ";" is cut to give "A;B"; an empty list stores "".
        if (buttonView.getTag(R.id.tag_button_type).toString().trim().equals("box")) {
            StringBuilder stringBuilder = new StringBuilder();
            for (String item : this.selectedOptions) {
                stringBuilder.append(item)
                        .append(";");
            }

            if (stringBuilder.toString().length() > 0) {
                this.prefs.writeValue("tab_tariff_checkbox", stringBuilder.toString().substring(0, stringBuilder.toString().length() - 1));
            } else {
                this.prefs.writeValue("tab_tariff_checkbox", "");
            }
        }


        // Closes on the second checked event. If a saved radio choice was restored in onCreate,
        // that already counted once, so the user's first pick closes the screen.
        if (this.counter > 1) {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.services);

        // configure toolbar in activity
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.text_btn_tariff2));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // save props/defaults
        prefs = new OrderPrefs(this);
        List<String> options;
        options = new ArrayList<>();
        selectedOptions = new ArrayList<>();


        // The inverse of the join in onCheckedChanged: "A;B" is split into "A" and "B". An empty
        // value is skipped, because splitting "" would add one empty label.
        if (prefs.readValue("tab_tariff_checkbox").length() > 0) {
            String[] values = this.prefs.readValue("tab_tariff_checkbox").split(";");
            Collections.addAll(this.selectedOptions, values);
        }


        // local definitions for tariffs
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout checkboxLayout = (LinearLayout) findViewById(R.id.checkboxes_layout);
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_layout);
        TariffStore tariff = new TariffStore(this);
        // Only tariffs whose cityid matches the city saved in OrderPrefs are listed.
        List<ValueQuad> tariffs = new ArrayList<>(tariff.findTariffs("cityid", prefs.readValue("city_id")));
        int checked = -1;


        // actual radiobutton creation for tariffs
        LinearLayout.LayoutParams radioParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int childIndex = 0; // child index in the group; each button is followed by a divider
        for (ValueQuad tar : tariffs) {
            RadioButton r = new RadioButton(this);
            r.setPadding(0,0,20,0);
            r.setText(tar.getFirstValue());
            r.setOnCheckedChangeListener(this);
            r.setTag(R.id.tag_button_type, "radio");
            // The tariff id rides on the button tag so onCheckedChanged can store it under
            // "tariff_id" without looking it up again.
            r.setTag(R.id.tag_button_tariffid, tar.getSecondValue());
            r.setButtonDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.custom_button_radio));

            r.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

            // The saved choice is matched by display name. If two tariffs share a name, the later
            // one is selected.
            if (prefs.readValue("tab_tariff_radio").equals(tar.getFirstValue())) {
                checked = childIndex;
            }

            radioGroup.addView(r, radioParams);

            View divider1 = inflater.inflate(R.layout.divider, null, false);
            radioGroup.addView(divider1);

            // Because of the dividers, the third tariff sits at child index 4, which is what
            // getChildAt needs below.
            childIndex += 2;
        }


        // The check is made after every button is in the group. It fires onCheckedChanged, which
        // rewrites both radio preferences and increments counter.
        if (checked >= 0) {
            ((RadioButton) radioGroup.getChildAt(checked)).setChecked(true);
        }


        // actual checkbox creation for tariffs
        for (String opt : options) {
            CheckBox c = new CheckBox(this);
            c.setPadding(0, 0, 20, 0);

            View divider = inflater.inflate(R.layout.divider, null, false);

            c.setText(opt);
            c.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            // Unchecked options start white; onCheckedChanged swaps the background to
            // service_checked when one is checked.
            c.setBackgroundResource(R.color.color_white);
            c.setOnCheckedChangeListener(this);
            c.setTag(R.id.tag_button_type, "box");
            c.setButtonDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.custom_button_checkbox));


            // Restoring a saved option this way fires the listener, which also raises counter.
            if (this.selectedOptions.contains(opt)) {
                c.setChecked(true);
            }

            checkboxLayout.addView(c);
            checkboxLayout.addView(divider);
        }
    }


    // override default button behavior in toolbar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home button goes through onBackPressed so the RESULT_OK result is set before
            // finishing.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
