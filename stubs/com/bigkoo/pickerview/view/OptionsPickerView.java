// Stand-in for PickerView's OptionsPickerView (not served): setPicker(), show(). A dialog lists
// the items (their toString()); a tap dismisses it and gives the item's index to the listener.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.List;

public class OptionsPickerView {

    private final Dialog dialog;
    private final ListView listView;

    public OptionsPickerView(Context context, final OnOptionsSelectListener listener) {
        dialog = new Dialog(context);
        listView = new ListView(context);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                listener.onOptionsSelect(position, 0, 0, null);
            }
        });
        dialog.setContentView(listView);
    }

    public void setPicker(List<?> items) {
        listView.setAdapter(new ArrayAdapter<Object>(dialog.getContext(),
                android.R.layout.simple_list_item_1, items.toArray()));
    }

    public void show() {
        dialog.show();
    }
}
