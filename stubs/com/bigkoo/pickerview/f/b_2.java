// Stand-in for PickerView's OptionsPickerView under its obfuscated name f.b_2 (not served).
package com.bigkoo.pickerview.f;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

public class b_2 extends OptionsPickerView {

    public b_2(Context context, OnOptionsSelectListener listener) {
        super(context, listener);
    }
}
