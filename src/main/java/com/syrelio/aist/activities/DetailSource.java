/*
 * Lets the user enter the detailed parts of an address (house, housing, building, porch, apartment
 * and, for the pickup point, a comment) once city and street are known, for either the "from" or
 * the "to" point chosen by the "act" extra. The launching intent supplies city, street, prefilled
 * parts, "type_source" and coordinates, and a "public_place" type hides the detail fields. On
 * confirm, the trimmed parts are hashed with MD5 and saved through AddressDao unless that hash is
 * already stored. They are then written into OrderPrefs under "from_" or "to_" keys, with
 * coordinates first cleared and then refilled from the extras, before the Source screen opens. A
 * porch helper label appears after ten seconds of focus and fills in a fixed word, which is saved
 * in a shorter form.
 */
package com.syrelio.aist.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.transition.TransitionManager;

import app.database.AddressDao;
import app.helper.Md5Util;
import app.helper.OrderPrefs;
import app.model.AddressDetails;

import com.syrelio.aist.R;

public class DetailSource extends AppCompatActivity {
    /**
     * Detail inputs bound once in onCreate; the confirm handler reads them with trim() both for
     * the hash and for the stored and saved values.
     */
    private EditText houseInput, housingInput, buildingInput, porchInput, apartInput, commentInput;
    private OrderPrefs prefs;
    public TextView porchLastLabel;
    /**
     * Holds the handler made on the latest focus gain of the porch field, so that losing focus can
     * cancel its pending reveal of the label.
     */
    private Handler handler;

    @Override
    public void onBackPressed() {
        Bundle extras = getIntent().getExtras();
        String back = extras.getString("back");
        if (back != null && back.equals("main")) {
            Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.right_out);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_source);

        prefs = new OrderPrefs(getApplicationContext());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        Bundle extras = getIntent().getExtras();
        // The title is set only for "from" or "to"; any other or missing value keeps the toolbar's
        // default title.
        String act = extras.getString("act");
        if (act != null && act.equals("from")) {
            toolbar.setTitle(this.getResources().getString(R.string.text_btn_from));
        } else if (act != null && act.equals("to")) {
            toolbar.setTitle(this.getResources().getString(R.string.text_btn_to));
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        houseInput = (EditText) findViewById(R.id.source_house);
        housingInput = (EditText) findViewById(R.id.source_housing);
        buildingInput = (EditText) findViewById(R.id.source_building);
        porchInput = (EditText) findViewById(R.id.source_porch);
        porchLastLabel = (TextView) findViewById(R.id.source_porch_last);
        apartInput = (EditText) findViewById(R.id.source_apart);
        commentInput = (EditText) findViewById(R.id.source_comment);
        porchLastLabel = (TextView) findViewById(R.id.source_porch_last);
        porchLastLabel.setVisibility(View.INVISIBLE);

        TextView detail_title1 = (TextView) findViewById(R.id.detail_title1);
        String source_city = extras.getString("source_city");
        String source_street = extras.getString("source_street");
        // Bundle.getString returns null for a missing key, so a missing city or street shows as
        // "null" in this title.
        detail_title1.setText(source_city + ", " + source_street);

        // From here on the "act" extra must be present, because it is dereferenced with no null
        // check, unlike the title branch above.
        String act1 = getIntent().getExtras().getString("act");
        if (!act1.equals("from")) {
            commentInput.setVisibility(View.GONE);
            findViewById(R.id.source_comment_info).setVisibility(View.GONE);
        }

        // Prefills the comment saved by an earlier confirm on the "from" screen; that confirm
        // overwrites it with whatever the field holds, empty included.
        if (!prefs.readValue("comment").isEmpty()) {
            commentInput.setText(prefs.readValue("comment"));
        }

        // The public-place flag for the current point is reset to "false" on every open. For
        // "from" the block below sets it back to "true" when the type is a public place; for "to"
        // only the reset happens here.
        String act2 = getIntent().getExtras().getString("act");
        if (act2.equals("from")) {
            prefs.writeValue("public_place", "false");
        }
        String act3 = getIntent().getExtras().getString("act");
        if (act3.equals("to")) {
            prefs.writeValue("public_place_to", "false");
        }

        // With no "type_source" extra, getString returns null and equals throws; the catch
        // swallows it, so every field stays visible and empty.
        try {
            String type_source = getIntent().getExtras().getString("type_source");

            if (type_source.equals("public_place")) {
                houseInput.setVisibility(View.GONE);
                housingInput.setVisibility(View.GONE);
                buildingInput.setVisibility(View.GONE);
                porchInput.setVisibility(View.GONE);
                apartInput.setVisibility(View.GONE);
                String currentAct = getIntent().getExtras().getString("act");
                if (currentAct.equals("from")) {
                    prefs.writeValue("public_place", "true");
                }
            } else {
                houseInput.setText(getIntent().getExtras().getString("source_house"));
                housingInput.setText(getIntent().getExtras().getString("source_housing"));
                buildingInput.setText(getIntent().getExtras().getString("source_building"));
                porchInput.setText(getIntent().getExtras().getString("source_porch"));
                apartInput.setText(getIntent().getExtras().getString("source_apart"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Tapping the label fills the porch with a fixed word that the confirm handler recognises
        // and saves in its short form.
        porchLastLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                porchInput.setText("последний");
            }
        });

        porchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // After ten seconds (10000 ms) of continuous focus the label fades in through a
                // delayed transition on the porch row. Losing focus first removes every pending
                // callback, so the label does not appear.
                if (hasFocus) {
                    handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.bottom_sheet_porch);
                            TransitionManager.beginDelayedTransition(linearLayout);
                            porchLastLabel.setVisibility(View.VISIBLE);
                        }
                    }, 10000);
                } else {
                    handler.removeCallbacksAndMessages(null);
                }
            }
        });

        porchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // The key listener is replaced on each text change, so the length it captures is
                // always the text length after the latest change; for example, after typing "3"
                // the length is 1, so the next non-delete key hides the keyboard, while at "34"
                // the length is 2 and keys pass through.
                final int length = cs.toString().length();
                // hide the keyboard on any key but delete while the porch field holds at most one character
                porchInput.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_DEL || length > 1)
                            return false;
                        try {
                            InputMethodManager imm = (InputMethodManager) getSystemService(DetailSource.INPUT_METHOD_SERVICE);
                            // The exception is ignored so that a missing focused view or a null
                            // window token cannot break key handling; returning false lets the key
                            // event continue either way.
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        } catch (Exception e) {

                        }
                        return false;
                    }
                });
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        findViewById(R.id.button_mainconfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                AddressDao addressDao = new AddressDao(getApplicationContext());
                AddressDetails addressDetails = new AddressDetails();

                try {
                    // The hash key joins city, street, house, housing, building, porch and
                    // apartment with "|", trimmed, with the long porch word swapped for its short
                    // form. For example, city "A", street "B", house "12", porch "3" and the rest
                    // empty give "A|B|12|||3|". Trimming makes entries that differ only in spaces
                    // hash the same.
                    String hashS = getIntent().getExtras().getString("source_city") + "|" + getIntent().getExtras().getString("source_street") + "|" + houseInput.getText().toString().trim() + "|" + housingInput.getText().toString().trim() + "|" + buildingInput.getText().toString().trim() + "|" + (porchInput.getText().toString().trim().equals("последний") ? "посл" : porchInput.getText().toString().trim()) + "|" + apartInput.getText().toString().trim();

                    String note = Md5Util.md5Hex(hashS);

                    // store the address only if no saved entry has the same hash
                    if (addressDao.findAddresses("hash", note).size() == 0) {

                        addressDetails.setStreet(getIntent().getExtras().getString("source_city"));
                        addressDetails.setCity(getIntent().getExtras().getString("source_street"));
                        addressDetails.setHouse(houseInput.getText().toString().trim());
                        addressDetails.setHousing(housingInput.getText().toString().trim());
                        addressDetails.setBuilding(buildingInput.getText().toString().trim());
                        if (porchInput.getText().toString().trim().equals("последний")) {
                            addressDetails.setPorch("посл");
                        } else addressDetails.setPorch(porchInput.getText().toString().trim());
                        addressDetails.setApart(apartInput.getText().toString().trim());

                        // The MD5 hex string is kept as the note; this is the value that
                        // findAddresses matches on the "hash" key.
                        addressDetails.setNote(note);

                        addressDetails.setChecked("false");
                        try {
                            // A missing "type_source" throws here and is caught, leaving region
                            // and coordinates unset, but the insert below still runs because it
                            // sits outside this inner try.
                            String type_source_2 = getIntent().getExtras().getString("type_source");
                            if (type_source_2.length() > 0) {
                                String type_source = getIntent().getExtras().getString("type_source");
                                String lat = getIntent().getExtras().getString("lat_source");
                                String lon = getIntent().getExtras().getString("lon_source");
                                addressDetails.setRegion(type_source);
                                addressDetails.setLat(lat);
                                addressDetails.setLon(lon);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        addressDao.insertAddress(addressDetails);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Writes the same trimmed values under the prefix for the current point; the
                // comment is saved only for "from", matching the field being hidden for "to".
                String act = getIntent().getExtras().getString("act");
                if (act.equals("from")) {
                    prefs.writeValue("from_city", getIntent().getExtras().getString("source_city"));
                    prefs.writeValue("from_street", getIntent().getExtras().getString("source_street"));
                    prefs.writeValue("from_house", houseInput.getText().toString().trim());
                    prefs.writeValue("from_housing", housingInput.getText().toString().trim());
                    prefs.writeValue("from_building", buildingInput.getText().toString().trim());
                    if (porchInput.getText().toString().trim().equals("последний")) {
                        prefs.writeValue("from_porch", "посл");
                    } else {
                        prefs.writeValue("from_porch", porchInput.getText().toString().trim());
                    }

                    prefs.writeValue("from_apart", apartInput.getText().toString().trim());
                    prefs.writeValue("comment", commentInput.getText().toString().trim());
                } else if (act.equals("to")) {
                    prefs.writeValue("to_city", getIntent().getExtras().getString("source_city"));
                    prefs.writeValue("to_street", getIntent().getExtras().getString("source_street"));
                    prefs.writeValue("to_house", houseInput.getText().toString().trim());
                    prefs.writeValue("to_housing", housingInput.getText().toString().trim());
                    prefs.writeValue("to_building", buildingInput.getText().toString().trim());
                    if (porchInput.getText().toString().trim().equals("последний")) {
                        prefs.writeValue("to_porch", "посл");
                    } else {
                        prefs.writeValue("to_porch", porchInput.getText().toString().trim());
                    }

                    prefs.writeValue("to_apart", apartInput.getText().toString().trim());
                }

                // Coordinates for the current point are cleared before the block below may refill
                // them, so an intent without a type does not leave coordinates from an earlier
                // choice.
                if (getIntent().getExtras().getString("act").equals("from")) {
                    prefs.writeValue("from_lat", "");
                    prefs.writeValue("from_lon", "");
                }
                if (getIntent().getExtras().getString("act").equals("to")) {
                    prefs.writeValue("to_lat", "");
                    prefs.writeValue("to_lon", "");
                }

                try {
                    String type_source_1 = getIntent().getExtras().getString("type_source");
                    // Coordinates are copied only when a type is present and non-empty; a missing
                    // type makes the call above throw, the catch ignores it, and the cleared empty
                    // values stay.
                    if (type_source_1.length() > 0) {
                        if (getIntent().getExtras().getString("act").equals("from")) {
                            prefs.writeValue("from_lat", getIntent().getExtras().getString("lat_source"));
                            prefs.writeValue("from_lon", getIntent().getExtras().getString("lon_source"));
                        } else if (getIntent().getExtras().getString("act").equals("to")) {
                            prefs.writeValue("to_lat", getIntent().getExtras().getString("lat_source"));
                            prefs.writeValue("to_lon", getIntent().getExtras().getString("lon_source"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs after both the database and preference steps, whatever exceptions they
                // caught, so confirming always moves on to Source.
                Intent intent = new Intent(getApplicationContext(), Source.class);
                startActivity(intent);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through onBackPressed, so it follows the same "back" extra
        // routing as the hardware back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are inflated; returning true still lets the menu be displayed, and the up
        // arrow comes from the action bar setup instead.
        return true;
    }
}
