/*
 * Builds a dialog that lists the cities returned by CityChooser as radio buttons, one per city,
 * and stores the position of the tapped city through CityChooser.selectCity before closing. The
 * city list is fetched while the dialog is built and kept in a field. The change listener uses
 * that list to map the clicked button back to an index, by comparing the button's label with each
 * city's primary value.
 */
package com.syrelio.aist.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.syrelio.aist.R;

import app.helper.CityChooser;
import app.model.ValueTriple;

import java.util.List;

public class CityDialogFragment extends DialogFragment {

    private CityChooser cityRepository;
    private List<ValueTriple> cities;
    private View dialogView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keeps this fragment instance across configuration changes, so the repository, list and
        // view fields stay with it.
        setRetainInstance(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.fragment_city, null);

        RadioGroup rg = (RadioGroup) dialogView.findViewById(R.id.radiogroup2);
        cityRepository = new CityChooser(getActivity().getApplicationContext());
        cities = cityRepository.getCities();

        // Buttons are added in list order, and each label is the city's primary value, which the
        // listener matches against later.
        for (ValueTriple city : cities) {
            RadioButton rb = new RadioButton(getActivity().getApplicationContext());
            rb.setText(city.getPrimary());
            rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            rb.setTextColor(ContextCompat.getColor(getContext(), R.color.btn_textcolor_blue));
            rb.setButtonDrawable(ContextCompat.getDrawable(getContext(), R.drawable.custom_button_radio));
            rg.addView(rb);
        }

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                RadioButton radioButton = (RadioButton) dialogView.findViewById(checkedId);

                // The checked button's trimmed text is compared with every city's primary value.
                // For example, tapping the third button, whose label is unique, calls
                // selectCity(2).
                for (int n = 0; n < cities.size(); n++) {
                    if (radioButton.getText().toString().trim().equals(cities.get(n).getPrimary())) {

                        cityRepository.selectCity(n);

                        getDialog().dismiss();

                    }
                }
            }
        });

        builder.setView(dialogView);

        return builder.create();
    }
}
