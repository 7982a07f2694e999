// Stand-in for PickerView's CustomListener under its obfuscated name d.a_2 (not served): a() gets the
// view inflated from the picker's custom layout.
package com.bigkoo.pickerview.d;

import android.view.View;

public interface a_2 {
    void a(View v);
}
