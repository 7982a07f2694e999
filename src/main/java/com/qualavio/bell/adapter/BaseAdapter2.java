package com.qualavio.bell.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over the caller's own list: dataList and items are that same list, so the caller's
 * changes show after notifyDataSetChanged().
 */
public abstract class BaseAdapter2<T> extends BaseAdapter {
    protected Context baseContext;
    protected List<T> dataList;
    protected List<T> items;

    public BaseAdapter2(Context context, List<T> list) {
        this.baseContext = context;
        this.dataList = list;
        this.items = list;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public T getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
