/*
 * Caches child view lookups in a SparseArray kept as the row's tag, so a found id is searched once
 * per row view; the tag must be null or that SparseArray, or the cast throws.
 */
package com.qualavio.bell.adapter;

import android.util.SparseArray;
import android.view.View;

public class ViewHolderUtils {
	@SuppressWarnings("unchecked")
	public static <T extends View> T findView(View convertView, int id) {
		SparseArray<View> viewHolder = (SparseArray<View>) convertView.getTag();

		if (viewHolder == null) {
			viewHolder = new SparseArray<>();
			convertView.setTag(viewHolder);
		}

		View childView = viewHolder.get(id);

		if (childView == null) {
			childView = convertView.findViewById(id);
			viewHolder.put(id, childView);
		}

		return (T) childView;
	}
}
