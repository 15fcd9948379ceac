/*
 * Sets a grid's span count by searching upward from a base column count for the count whose item
 * width is closest to a reference grid width from ScreenUtils. The base count given to the
 * constructor is kept in columns by setSpanCount, the span count is recomputed on attach, and if
 * the view has no width yet, a one-shot layout listener recomputes it after layout.
 */
package com.lanvelin.ratihpurwasihmp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * This field has no initializer because the super constructor calls setSpanCount, which sets
     * it; an initializer would run afterwards and overwrite that value.
     */
    protected int columns;
    /**
     * Weak, so a detached view is not kept alive by the manager; it is reset to empty on detach.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    /**
     * Removes itself on its first call, so each registration runs the recomputation once.
     */
    @SuppressWarnings("deprecation")
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener only exists from JELLY_BEAN on; older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // recompute span-count
            ((GridLayoutManager)recyclerView.getLayoutManager()).
                    setSpanCount(computeSpanCount(columns));
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<>(view);
        setSpanCount(computeSpanCount(columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // clear reference
        recyclerView = new WeakReference<>(null);
    }

    /**
     * Returns columns unchanged when there is no view, no width yet, or no grid width. Example
     * with columns 2, grid width 600 (item width 300) and view width 1000: 2 columns give a
     * difference of 200, 3 give 33, and 4 give 50, which is larger than 33, so the search stops
     * and returns 3.
     */
    protected final int computeSpanCount(int columns) {
        // acquire recyclerView
        final RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return columns;
        }

        // if we are here with width as zero -> let's approach it differently
        if (recyclerView.getWidth() == 0) {
            final ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            // A new listener is registered on each call made at zero width.
            viewTreeObserver.addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return columns;
        }

        final Context context = recyclerView.getContext();
        if (!ScreenUtils.hasGridWidth(context)) {
            return columns;
        }

        int minDiff = Integer.MAX_VALUE;
        int prevDiff = Integer.MAX_VALUE;
        final int recyclerWidth = recyclerView.getWidth();
        // Integer division truncates, so the reference width may be slightly below the true share.
        final int itemWidth = ScreenUtils.getGridWidth(context) / columns;

        // pick the column count whose item width comes closest to the reference width
        int count = columns;
        int diff;
        // At most nine counts are tried, from columns to columns + 8.
        for (int i = 0; i < 9; i++) {
            final int col = columns + i;
            diff = Math.abs(recyclerWidth / col - itemWidth);

            if (diff < minDiff) {
                minDiff = diff;
                count = col;

            } else if (diff > prevDiff) {
                break;
            }
            prevDiff = diff;
        }

        return count;
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Only the constructor's call sets the base count that each computation divides the
        // reference width by and searches upward from; a computed count would make it drift.
        if (columns == 0) {
            columns = spanCount;
        }
    }
}
