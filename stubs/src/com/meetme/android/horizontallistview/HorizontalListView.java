// Replacement for the MeetMe HorizontalListView library
// (com.meetme.android.horizontallistview.HorizontalListView): a list that shows a ListAdapter's
// views side by side, scrolls and flings sideways, recycles the views that leave it, follows the
// adapter's data changes and reports a tap on an item to its OnItemClickListener.
package com.meetme.android.horizontallistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    private boolean dataChanged;
    // Scroll position in content pixels: the content x shown at the left edge.
    private int scrollPos;
    // Largest scroll position, known once the last item has been laid out.
    private int maxScroll = Integer.MAX_VALUE;
    // Adapter position of the first child and its left edge in content pixels.
    private int firstPos;
    private int firstLeft;
    // Views out of use, per adapter view type, and the type each view was made for.
    private final List<ArrayDeque<View>> recycled = new ArrayList<>();
    private final Map<View, Integer> viewTypes = new HashMap<>();

    private final OverScroller scroller;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private float downX;
    private float lastX;
    private boolean dragging;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            scrollPos = 0;
            dataChanged = true;
            requestLayout();
            invalidate();
        }
    };

    private final Runnable flingStep = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                scrollPos = scroller.getCurrX();
                requestLayout();
                if (!scroller.isFinished()) {
                    postOnAnimation(this);
                }
            }
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        setWillNotDraw(false);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        removeAllViewsInLayout();
        adapter = newAdapter;
        recycled.clear();
        viewTypes.clear();
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            for (int i = 0; i < adapter.getViewTypeCount(); i++) {
                recycled.add(new ArrayDeque<View>());
            }
        }
        scrollPos = 0;
        dataChanged = true;
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Brings the item to the left edge if its view is laid out; items out of sight are left alone.
     */
    @Override
    public void setSelection(int position) {
        int index = position - firstPos;
        if (index >= 0 && index < getChildCount()) {
            scrollTo(firstLeft + getChildAt(index).getLeft() - getChildAt(0).getLeft());
        }
    }

    /**
     * Jumps to content position x (0 is the start); the position is kept within the list.
     */
    public void scrollTo(int x) {
        scroller.forceFinished(true);
        scrollPos = x;
        requestLayout();
    }

    @Override
    public int getCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Children are measured against the list's height.
        dataChanged = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null) {
            return;
        }
        if (dataChanged) {
            // Rebuild from the start, keeping the scroll position where the list still reaches it.
            while (getChildCount() > 0) {
                recycleChild(getChildCount() - 1);
            }
            firstPos = 0;
            firstLeft = 0;
            maxScroll = Integer.MAX_VALUE;
            dataChanged = false;
        }
        fill();

        int x = getPaddingLeft() + firstLeft - scrollPos;
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        invalidate();
    }

    /**
     * Brings the children in line with scrollPos: drops those out of sight, adds those coming in,
     * and clamps scrollPos to the list's ends.
     */
    private void fill() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int count = adapter.getCount();
        if (scrollPos < 0) {
            scrollPos = 0;
        }
        // Drop children left of the window.
        while (getChildCount() > 0 && firstLeft + getChildAt(0).getMeasuredWidth() <= scrollPos) {
            firstLeft += getChildAt(0).getMeasuredWidth();
            firstPos++;
            recycleChild(0);
        }
        int right = dropRight(width);
        // Add children on the right, passing over items that lie wholly left of the window.
        while (firstPos + getChildCount() < count && right < scrollPos + width) {
            View child = addChild(firstPos + getChildCount(), getChildCount());
            right += child.getMeasuredWidth();
            if (getChildCount() == 1 && right <= scrollPos) {
                recycleChild(0);
                firstPos++;
                firstLeft = right;
            }
        }
        // At the end of the list the scroll position may go no further than its last item allows.
        if (firstPos + getChildCount() >= count) {
            maxScroll = Math.max(0, right - width);
            if (scrollPos > maxScroll) {
                scrollPos = maxScroll;
                scroller.forceFinished(true);
            }
        }
        // Add children on the left.
        while (firstPos > 0 && firstLeft > scrollPos) {
            View child = addChild(firstPos - 1, 0);
            firstPos--;
            firstLeft -= child.getMeasuredWidth();
            dropRight(width);
        }
        if (firstPos == 0 && firstLeft != 0) {
            // Items changed size on the way back; realign the first one with the list's start.
            scrollPos -= firstLeft;
            firstLeft = 0;
        }
    }

    /**
     * Drops the children right of the window; returns the right edge of those left, in content
     * pixels.
     */
    private int dropRight(int width) {
        int right = firstLeft + childrenWidth();
        while (getChildCount() > 0) {
            View last = getChildAt(getChildCount() - 1);
            if (right - last.getMeasuredWidth() < scrollPos + width) {
                break;
            }
            right -= last.getMeasuredWidth();
            recycleChild(getChildCount() - 1);
        }
        return right;
    }

    private int childrenWidth() {
        int sum = 0;
        for (int i = 0; i < getChildCount(); i++) {
            sum += getChildAt(i).getMeasuredWidth();
        }
        return sum;
    }

    private View obtainView(int position) {
        int type = adapter.getItemViewType(position);
        View convertView = type >= 0 && type < recycled.size() ? recycled.get(type).poll() : null;
        View view = adapter.getView(position, convertView, this);
        viewTypes.put(view, type);
        return view;
    }

    private View addChild(int position, int index) {
        View child = obtainView(position);
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = generateDefaultLayoutParams();
        }
        addViewInLayout(child, index, params, true);
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int heightSpec;
        if (params.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
        } else if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        }
        int widthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(widthSpec, heightSpec);
        return child;
    }

    private void recycleChild(int index) {
        View child = getChildAt(index);
        removeViewInLayout(child);
        Integer type = viewTypes.get(child);
        if (type != null && type >= 0 && type < recycled.size()) {
            recycled.get(type).add(child);
        } else {
            viewTypes.remove(child);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                // A touch during a fling stops it and keeps the gesture here.
                dragging = !scroller.isFinished();
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    startDrag(ev.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                scroller.forceFinished(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    startDrag(ev.getX());
                }
                if (dragging) {
                    int dx = (int) (lastX - ev.getX());
                    lastX -= dx;
                    scrollPos += dx;
                    requestLayout();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocity = (int) velocityTracker.getXVelocity();
                    if (Math.abs(velocity) > minFlingVelocity) {
                        scroller.fling(scrollPos, 0, -velocity, 0, 0, maxScroll, 0, 0);
                        postOnAnimation(flingStep);
                    }
                } else {
                    tapAt(ev.getX(), ev.getY());
                }
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                return true;
        }
        return true;
    }

    private void startDrag(float x) {
        dragging = true;
        lastX = x;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private void endTouch() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void tapAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                int position = firstPos + i;
                performItemClick(child, position, adapter.getItemId(position));
                return;
            }
        }
    }
}
