// Stand-in for PickerView's OptionsPickerBuilder under its obfuscated name b.a_2 (not served): a() is
// build.
package com.bigkoo.pickerview.b;

import android.content.Context;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.d.e_2;
import com.bigkoo.pickerview.f.b_2;

public class a_2 extends OptionsPickerBuilder {

    public a_2(Context context, e_2 listener) {
        super(context, listener);
    }

    @Override
    public b_2 a() {
        return new b_2(context, listener);
    }
}
