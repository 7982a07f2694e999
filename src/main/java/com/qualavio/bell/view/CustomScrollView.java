/*
 * Scroll view that reports its vertical scroll offset to a listener while it is touched, and keeps
 * reporting after the finger lifts until scrolling settles. onTouchEvent records and reports the
 * offset on every event. On ACTION_UP it starts a handler loop that runs every 5 ms, compares the
 * offset with the last recorded one and schedules itself again while the offset still changes.
 */
package com.qualavio.bell.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {
    private int lastScrollY;

    private Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int scrollY = getScrollY();

            // 此时的距离和记录下的距离不相等，在隔5毫秒给handler发送消息
            if(lastScrollY != scrollY){
                lastScrollY = scrollY;
                scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(), 5);
            }
            // The listener is called on every tick, including the final one where the offset has
            // stopped changing. For example, after lifting at 300, ticks that read 340, 360 and
            // 360 report all three values, and the loop stops at the third.
            if(scrollListener != null){
                scrollListener.onScroll(scrollY);
            }

        }
    };
    private ScrollListener scrollListener;

    public CustomScrollView(Context context) {
        this(context, null);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(scrollListener != null) {
            lastScrollY = getScrollY();
            scrollListener.onScroll(lastScrollY);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(), 5);
                break;
        }

        return super.onTouchEvent(ev);
    }

    public interface ScrollListener{
        void onScroll(int scrollY);
    }
}
