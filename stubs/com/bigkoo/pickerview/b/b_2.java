// Stand-in for PickerView's TimePickerBuilder under its obfuscated name b.b_2 (not served): a(Calendar)
// setDate, a(Calendar, Calendar) setRangDate, a(int, a_2) setLayoutRes, a(boolean[]) setType,
// a(String x6) setLabel, a() build; the text size, line spacing, offsets, centre-label and divider
// colour settings are taken and not used by the stand-in's plain wheels.
package com.bigkoo.pickerview.b;

import android.content.Context;

import com.bigkoo.pickerview.d.a_2;
import com.bigkoo.pickerview.d.g;
import com.bigkoo.pickerview.f.c_2;

import java.util.Calendar;

public class b_2 {

    private final Context context;
    private final g listener;
    private Calendar date, startDate, endDate;
    private int layoutRes;
    private a_2 customListener;
    private boolean[] type = {true, true, true, false, false, false};
    private String[] labels = {"", "", "", "", "", ""};

    public b_2(Context context, g listener) {
        this.context = context;
        this.listener = listener;
    }

    public b_2 a(Calendar date) {
        this.date = date;
        return this;
    }

    public b_2 a(Calendar startDate, Calendar endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        return this;
    }

    public b_2 a(int layoutRes, a_2 customListener) {
        this.layoutRes = layoutRes;
        this.customListener = customListener;
        return this;
    }

    public b_2 i(int textSize) {
        return this;
    }

    public b_2 a(boolean[] type) {
        this.type = type;
        return this;
    }

    public b_2 a(String year, String month, String day, String hours, String mins, String seconds) {
        labels = new String[]{year, month, day, hours, mins, seconds};
        return this;
    }

    public b_2 a(float lineSpacingMultiplier) {
        return this;
    }

    public b_2 a(int year, int month, int day, int hours, int mins, int seconds) {
        return this;
    }

    public b_2 e(boolean centerLabel) {
        return this;
    }

    public b_2 j(int dividerColor) {
        return this;
    }

    public c_2 a() {
        return new c_2(context, listener, date, startDate, endDate, layoutRes, customListener, type, labels);
    }
}
