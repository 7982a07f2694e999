// Stand-in for PickerView's OptionsPickerBuilder (not served): build().
package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

/**
 * Hands the stored context and selection listener to a new OptionsPickerView on each build() call,
 * with no other settings.
 */
public class OptionsPickerBuilder {

    protected final Context context;
    protected final OnOptionsSelectListener listener;

    public OptionsPickerBuilder(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public OptionsPickerView build() {
        return new OptionsPickerView(context, listener);
    }
}
