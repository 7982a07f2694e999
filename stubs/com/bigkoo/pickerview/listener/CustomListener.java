// Stand-in for PickerView's CustomListener (not served): customLayout() gets the
// view inflated from the picker's custom layout.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface CustomListener {
    void customLayout(View v);
}
