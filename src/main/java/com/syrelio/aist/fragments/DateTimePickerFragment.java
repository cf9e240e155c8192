/*
 * Shows a dialog with a date picker and a 24-hour time picker, prefilled from the "date"
 * preference, and records the chosen moment in OrderPrefs. The confirm button formats the picks as
 * dd.MM.yyyy HH:mm and turns them into an instant using the device zone's offset. Only a moment
 * inside an allowed window is stored, after which BooleanHolder(true) is posted on EventBus and
 * the dialog closes. The cancel button and the Back key post false, and the third button clears
 * the date and posts true. Reflection on the pickers' private spinner fields stretches them and
 * hides the year.
 */
package com.syrelio.aist.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import app.helper.OrderPrefs;
import app.events.BooleanHolder;

import com.syrelio.aist.R;
import com.syrelio.aist.activities.MainActivity;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTimePickerFragment extends DialogFragment implements View.OnClickListener {

    /**
     * datePicker, timePicker and storage are assigned in onCreateDialog and read later by the
     * button listeners when they are clicked.
     */
    private DatePicker datePicker;
    private TimePicker timePicker;
    private OrderPrefs storage;
    /**
     * Private field names looked up by reflection in adjustPickerLayout; getDeclaredField throws
     * for a name the platform class lacks, and because the catch sits outside the loop, that ends
     * the pass for the remaining names.
     */
    private final static String[] dateSpinnerIds = { "mDaySpinner", "mMonthSpinner", "mYearSpinner" };
    private final static String[] timeSpinnerIds = { "mHourSpinner", "mMinuteSpinner", "mAmPmSpinner" };

    public static DateTimePickerFragment newInstance() {
        return new DateTimePickerFragment();
    }


    /**
     * For each suffix, reads the private field of that name from rootLayout, which must be a
     * picker of the kind named by pickerNamePrefix, and sets height and top and bottom margins on
     * the widget's layout params. A prefix other than "timePicker" or "datePicker" leaves tmpField
     * null, so nothing changes; any exception is printed and stops the loop.
     */
    public static void adjustPickerLayout(FrameLayout rootLayout, String pickerNamePrefix, String[] widgetsSuffixes, int desiredHeight, int marginTop, int marginBottom) {
        try {
            Field tmpField = null;
            for (String suffix : widgetsSuffixes) {
                if (pickerNamePrefix.equals("timePicker")) {
                    tmpField = TimePicker.class.getDeclaredField(suffix);
                } else if (pickerNamePrefix.equals("datePicker")) {
                    tmpField = DatePicker.class.getDeclaredField(suffix);
                }
                if (tmpField != null) {
                    tmpField.setAccessible(true);
                    // Field.get needs the picker instance itself, and the value is cast to View,
                    // so the field must hold a widget.
                    View tmpWidget = ((View)tmpField.get(rootLayout));
                    // The params object is changed in place with no setLayoutParams call, so the
                    // new values take effect at the widget's next layout.
                    ViewGroup.MarginLayoutParams pars = (ViewGroup.MarginLayoutParams)tmpWidget.getLayoutParams();
                    pars.height = desiredHeight;
                    pars.topMargin = marginTop;
                    pars.bottomMargin = marginBottom;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater localInflater = getActivity().getLayoutInflater();
        // The inflater is cloned into a Holo Light ContextThemeWrapper, so the layout's widgets
        // are styled by that theme instead of the activity's.
        ContextThemeWrapper wr = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light);
        // No parent is given because the view is handed to the AlertDialog through setView below.
        @SuppressLint("InflateParams") final View v = localInflater.cloneInContext(wr).inflate(R.layout.fragment_picker, null, false);
        storage = new OrderPrefs(getActivity().getApplicationContext());

        datePicker = v.findViewById(R.id.datePicker1);
        // MATCH_PARENT height with zero margins lets each spinner fill its picker vertically.
        adjustPickerLayout(datePicker, "datePicker", dateSpinnerIds, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
        timePicker = v.findViewById(R.id.timePicker1);
        adjustPickerLayout(timePicker, "timePicker", timeSpinnerIds, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
        // Time picker view
        timePicker.setIs24HourView(Boolean.TRUE);
        v.findViewById(R.id.time_but_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Single-digit values get a leading zero: day 5, getMonth() 2, hour 9 and minute 7
                // give "05.03.<year> 09:07".
                StringBuilder thisDate = new StringBuilder();
                String day_of_mnth = (String.valueOf(datePicker.getDayOfMonth()).length() == 1) ? "0" + String.valueOf(datePicker.getDayOfMonth()) : String.valueOf(datePicker.getDayOfMonth());
                thisDate.append(day_of_mnth).append(".");
                // getMonth() is zero-based, hence the +1 before formatting.
                String mnth = (String.valueOf(datePicker.getMonth() + 1).length() == 1) ? "0" + String.valueOf(datePicker.getMonth() + 1) : String.valueOf(datePicker.getMonth() + 1);
                thisDate.append(mnth).append(".");
                thisDate.append(datePicker.getYear()).append(" ");

                String hours = (String.valueOf(timePicker.getCurrentHour()).length() == 1) ? "0" + String.valueOf(timePicker.getCurrentHour()) : String.valueOf(timePicker.getCurrentHour());
                thisDate.append(hours).append(":");

                String minute = (String.valueOf(timePicker.getCurrentMinute()).length() == 1) ? "0" + String.valueOf(timePicker.getCurrentMinute()) : String.valueOf(timePicker.getCurrentMinute());
                thisDate.append(minute);

                // The picked fields go into a cleared UTC calendar, so getTimeInMillis reads the
                // wall-clock values as if they were UTC; clear() drops the seconds and
                // milliseconds left from getInstance.
                Calendar mCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                mCalendar.clear();
                mCalendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                        timePicker.getCurrentHour(),
                        timePicker.getCurrentMinute());
                TimeZone timeZone = TimeZone.getDefault();

                final int timeOffsetInMinutes;

                // The offset is counted in minutes and includes DST when it is in effect at the
                // picked time. Example: raw +5:30 gives 19800000 / 60000 = 330, and 330 * 60000 ms
                // is then subtracted.
                if (timeZone.inDaylightTime(new Date(mCalendar.getTimeInMillis() - timeZone.getRawOffset()))) {
                    timeOffsetInMinutes = (timeZone.getRawOffset() + timeZone.getDSTSavings()) / (60*1000);
                } else {
                    timeOffsetInMinutes = (timeZone.getRawOffset()) / (60*1000);
                }

                long seltime = mCalendar.getTimeInMillis();
                // Subtracting the local offset turns the UTC reading into the real instant: at
                // +3:00 (180 minutes), a picked 12:00 becomes 09:00 UTC.
                seltime -= (timeOffsetInMinutes*60*1000);

                // A moment is accepted only when it is more than 540000 ms (9 minutes) after now
                // and less than 2678400000 ms (31 days) ahead; otherwise a toast is shown and the
                // dialog stays open.
                if (seltime - 540000 <= Calendar.getInstance().getTime().getTime()) {
                    MainActivity.showBottomToast(getContext(), getResources().getString(R.string.text_info_timeorder_min));
                } else if (seltime - 2678400000D >= Calendar.getInstance().getTime().getTime()) {
                    MainActivity.showBottomToast(getContext(), getResources().getString(R.string.text_info_timeorder_max));
                } else {
                    // "date" and "this_date" get the same text, while "date_unix" gets the
                    // calendar value before the offset subtraction, that is, the wall-clock fields
                    // read as UTC.
                    storage.writeValue("date", thisDate.toString());
                    storage.writeValue("this_date", thisDate.toString());
                    storage.writeValue("date_unix", String.valueOf(mCalendar.getTimeInMillis()));
                    EventBus.getDefault().post(new BooleanHolder(true));
                    getDialog().cancel();
                }

            }
        });
        v.findViewById(R.id.time_but_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves every stored value as it is and only reports false.
                EventBus.getDefault().post(new BooleanHolder(false));
                getDialog().cancel();
            }
        });
        v.findViewById(R.id.time_but_second).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears both text keys but keeps "date_unix", and still posts true.
                storage.writeValue("date", "");
                storage.writeValue("this_date", "");
                EventBus.getDefault().post(new BooleanHolder(true));
                getDialog().cancel();
            }
        });

        // Prefill expects the "dd.MM.yyyy HH:mm" text written by the confirm button; the month is
        // turned back to zero-based with -1 for updateDate.
        String old_date = storage.readValue("date");
        String[] data_time = old_date.split(" ");
        String[] time = data_time[1].split(":");
        String[] data = data_time[0].split("\\.");
        // An index past what the splits produced, or a null, is caught here and handled like a
        // cancel: false is posted and the dialog is cancelled.
        try {
            timePicker.setCurrentHour(Integer.parseInt(time[0]));
            timePicker.setCurrentMinute(Integer.parseInt(time[1]));
            datePicker.updateDate(Integer.parseInt(data[2]), Integer.parseInt(data[1])-1, Integer.parseInt(data[0]));
        } catch (ArrayIndexOutOfBoundsException e) {
            EventBus.getDefault().post(new BooleanHolder(false));
            getDialog().cancel();
        } catch (NullPointerException e) {
            EventBus.getDefault().post(new BooleanHolder(false));
            getDialog().cancel();
        }

        // Hide the year selector of the date picker
        try {
            // Only fields declared on the picker's own runtime class are scanned; whichever of the
            // two year names exists is hidden, and a failure leaves the year visible.
            for(Field f : datePicker.getClass().getDeclaredFields()){
                if(f.getName().equals("mYearPicker") || f.getName().equals("mYearSpinner")) {
                    f.setAccessible(true);
                    ((View) f.get(datePicker)).setVisibility(View.GONE);
                }
            }
        } catch (SecurityException | IllegalAccessException | IllegalArgumentException ex) {
        }


        // Back posts false, cancels and consumes the event; every other key is passed on.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    EventBus.getDefault().post(new BooleanHolder(false));
                    dialog.cancel();
                    return true;
                }
                return false;
            }
        });
        builder.setView(v);

        return builder.create();

    }

    @Override
    public void onClick(View v) {

    }


}
