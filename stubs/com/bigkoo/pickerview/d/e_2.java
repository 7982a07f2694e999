// Stand-in for PickerView's OnOptionsSelectListener under its obfuscated name d.e_2 (not served).
package com.bigkoo.pickerview.d;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

public interface e_2 extends OnOptionsSelectListener {
}
