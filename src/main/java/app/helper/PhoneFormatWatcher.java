/*
 * Reformats phone input as the user types, keeping only digits and showing them as 8 (XXX)
 * XXX-XXXX. onTextChanged computes the formatted text into current, and afterTextChanged writes it
 * back into the field.
 */
package app.helper;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Locale;

public class PhoneFormatWatcher implements TextWatcher {
    private String current;
    private boolean updating;

    @Override
    public void afterTextChanged(Editable s) {
        // Replacing the text fires this watcher again; the updating flag stops that re-entry.
        if (updating) {
            return;
        }
        updating = true;
        s.clear();
        s.insert(0, current);
        updating = false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.toString().equals(current) || updating) return;

        String clean = s.toString().replaceAll("\\D", "");
        int cleanLength = clean.length();

        // The first digit is always shown as 8, and at most 11 digits are kept. For example,
        // "7916" gives "8 (916", "7916123" gives "8 (916) 123", and "79161234567" gives "8 (916)
        // 123-4567".
        if (cleanLength <= 1) current = clean;
        else {

            if (cleanLength > 11) {
                clean = clean.substring(0, 11);
            }
            String p1, p2, p3;
            if (cleanLength <= 4)
                current = String.format(Locale.US, "%s (%s", "8", clean.substring(1));
            else {
                if (cleanLength <= 7) {
                    p1 = clean.substring(1, 4);
                    p2 = clean.substring(4);
                    current = String.format(Locale.US, "%s (%s) %s", "8", p1, p2);
                } else {
                    p1 = clean.substring(1, 4);
                    p2 = clean.substring(4, 7);
                    p3 = clean.substring(7);
                    current = String.format(Locale.US, "%s (%s) %s-%s", "8", p1, p2, p3);
                }
            }
        }
    }
}
