// Stand-in for PickerView's OnTimeSelectListener under its obfuscated name d.g (not served): a() gets the
// chosen date.
package com.bigkoo.pickerview.d;

import android.view.View;

import java.util.Date;

public interface g {
    void a(Date date, View v);
}
