// Stand-in for PickerView's TimePickerView (not served): show(), returnData() (gives the wheels' date,
// kept within the range, to the listener), dismiss().
// A dialog shows the custom layout (handed to the custom listener) and one NumberPicker wheel per field
// the type array turns on (year, month, day, hour, minute, second). The wheels go into the layout's
// ViewGroup with id "timepicker" if it has one, else below the layout.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class TimePickerView {

    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    private final Dialog dialog;
    private final OnTimeSelectListener listener;
    private final Calendar startDate, endDate;
    private final NumberPicker[] wheels = new NumberPicker[6];
    private final Calendar selected = Calendar.getInstance();

    public TimePickerView(Context context, OnTimeSelectListener listener, Calendar date, Calendar startDate, Calendar endDate,
               int layoutRes, CustomListener customListener, boolean[] type, final String[] labels) {
        this.listener = listener;
        this.startDate = startDate;
        this.endDate = endDate;
        if (date != null) {
            selected.setTimeInMillis(date.getTimeInMillis());
        }
        // Always shown in a Dialog here, whereas PickerView by default adds the picker to the
        // activity's decor view and uses a dialog only when asked to.
        dialog = new Dialog(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        ViewGroup wheelBox = null;
        if (layoutRes != 0) {
            View custom = LayoutInflater.from(context).inflate(layoutRes, content, false);
            content.addView(custom);
            int boxId = context.getResources().getIdentifier("timepicker", "id", context.getPackageName());
            View box = boxId == 0 ? null : custom.findViewById(boxId);
            if (box instanceof ViewGroup) {
                wheelBox = (ViewGroup) box;
                wheelBox.removeAllViews();
            }
            if (customListener != null) {
                customListener.customLayout(custom);
            }
        }
        // Without a custom layout, or when that layout has no ViewGroup with id timepicker, the
        // wheels are placed below the layout. PickerView instead looks for that id in the custom
        // layout and does not supply a fallback.
        if (wheelBox == null) {
            wheelBox = new LinearLayout(context);
            content.addView(wheelBox);
        }
        for (int i = 0; i < FIELDS.length; i++) {
            NumberPicker wheel = new NumberPicker(context);
            final String label = labels[i];
            wheel.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    return value + label;
                }
            });
            wheel.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    readWheels();
                    setWheels();
                }
            });
            wheels[i] = wheel;
            if (type[i]) {
                wheelBox.addView(wheel, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
        }
        setWheels();
        dialog.setContentView(content);
    }

    private void readWheels() {
        int day = wheels[2].getValue();
        selected.set(Calendar.DAY_OF_MONTH, 1);
        selected.set(Calendar.YEAR, wheels[0].getValue());
        selected.set(Calendar.MONTH, wheels[1].getValue() - 1);
        selected.set(Calendar.DAY_OF_MONTH, Math.min(day, selected.getActualMaximum(Calendar.DAY_OF_MONTH)));
        for (int i = 3; i < FIELDS.length; i++) {
            selected.set(FIELDS[i], wheels[i].getValue());
        }
    }

    private void setWheels() {
        setWheel(0, startDate == null ? 1900 : startDate.get(Calendar.YEAR),
                endDate == null ? 2100 : endDate.get(Calendar.YEAR), selected.get(Calendar.YEAR));
        setWheel(1, 1, 12, selected.get(Calendar.MONTH) + 1);
        setWheel(2, 1, selected.getActualMaximum(Calendar.DAY_OF_MONTH), selected.get(Calendar.DAY_OF_MONTH));
        setWheel(3, 0, 23, selected.get(Calendar.HOUR_OF_DAY));
        setWheel(4, 0, 59, selected.get(Calendar.MINUTE));
        setWheel(5, 0, 59, selected.get(Calendar.SECOND));
    }

    private void setWheel(int i, int min, int max, int value) {
        wheels[i].setMinValue(min);
        wheels[i].setMaxValue(max);
        wheels[i].setValue(value);
    }

    public void show() {
        dialog.show();
    }

    public void returnData() {
        readWheels();
        Calendar result = (Calendar) selected.clone();
        if (startDate != null && result.before(startDate)) {
            result.setTimeInMillis(startDate.getTimeInMillis());
        }
        if (endDate != null && result.after(endDate)) {
            result.setTimeInMillis(endDate.getTimeInMillis());
        }
        listener.onTimeSelect(result.getTime(), null);
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
