/*
 * Turns single taps on a RecyclerView's children into item-click callbacks. The gesture detector
 * reports true only for the up event of a tap, because its one override returns true from
 * onSingleTapUp. onInterceptTouchEvent finds the child under the touch and asks the detector about
 * the event. It calls the listener with that child's adapter position and intercepts only that
 * event. The other two interface methods do nothing.
 */
package com.qualavio.bell.touch;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Description :recylerview点击事件
 */

public class ItemClickTouchListener implements RecyclerView.OnItemTouchListener {
    private OnItemClickListener mItemClickListener;
    GestureDetector mGestureDetector;
    public ItemClickTouchListener(Context context, OnItemClickListener  itemClickListener){
        this.mItemClickListener = itemClickListener;
        // The detector gives a true result only for the up event of a single tap, so presses,
        // scrolls and flings are not reported as clicks.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });

    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        boolean isHandeled = false;
        View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
        // Because of short-circuiting, the detector only receives events that land on a child
        // while a listener is set.
        if(childView != null && mItemClickListener != null && mGestureDetector.onTouchEvent(e)){
            // getChildAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter is
            // changing, so listeners should check for it.
            mItemClickListener.onItemClick(childView,recyclerView.getChildAdapterPosition(childView));
            isHandeled = true;
        }
        return isHandeled;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {

    }

    public interface OnItemClickListener {
        void onItemClick(View childView, int position);
    }
}
