// Stand-in for handmark PullToRefresh's PullToRefreshBase (not served): a LinearLayout around the
// refreshable view. A drag down at the start or up at the end of the content (as the mode allows), or a
// call to pullFromStart()/pullFromEnd(), sets the current mode, enters the refreshing state and calls
// OnRefreshListener, else OnRefreshListener2 (onPullDownToRefresh: pull from start, onPullUpToRefresh:
// pull from end); onRefreshComplete() ends it. xUtils binds OnRefreshListener2 through the
// setOnRefreshListener(OnRefreshListener2) overload (its @Event names that setter) with a proxy that
// sends every call to the bound method: equals/hashCode are never called on it.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean permits(Mode pull) {
            return this == BOTH || this == pull;
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private Mode mode = Mode.PULL_FROM_START;
    private Mode currentMode = Mode.PULL_FROM_START;
    private boolean refreshing;
    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;
    private float downY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected void onRefreshingChanged(boolean refreshing) {
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
        currentMode = mode == Mode.BOTH ? Mode.PULL_FROM_START : mode;
    }

    public final Mode getCurrentMode() {
        return currentMode;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener2 = listener;
    }

    public final void onRefreshComplete() {
        refreshing = false;
        onRefreshingChanged(false);
    }

    /** What a drag down at the start does; false if the mode does not allow it. */
    public final boolean pullFromStart() {
        return pull(Mode.PULL_FROM_START);
    }

    /** What a drag up at the end does; false if the mode does not allow it. */
    public final boolean pullFromEnd() {
        return pull(Mode.PULL_FROM_END);
    }

    private boolean pull(Mode pull) {
        if (!mode.permits(pull)) {
            return false;
        }
        currentMode = pull;
        refreshing = true;
        onRefreshingChanged(true);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        } else if (onRefreshListener2 != null) {
            if (pull == Mode.PULL_FROM_START) {
                onRefreshListener2.onPullDownToRefresh(this);
            } else {
                onRefreshListener2.onPullUpToRefresh(this);
            }
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && !refreshing) {
            float dy = ev.getY() - downY;
            float minPull = ViewConfiguration.get(getContext()).getScaledTouchSlop() * 4;
            if (dy > minPull && !refreshableView.canScrollVertically(-1)) {
                pullFromStart();
            } else if (dy < -minPull && !refreshableView.canScrollVertically(1)) {
                pullFromEnd();
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
