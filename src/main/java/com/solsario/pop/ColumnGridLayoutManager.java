package com.solsario.pop;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Basically a RecyclerView aware GridLayoutManager that allows for columns to be defined as an explicit
 * amount for a desired space within the view.
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * A weak reference to the RecyclerView that attached this LayoutManager.
	 */
	protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);

	/**
	 * The span count that was set last.
	 */
	protected int spanCount;

	/**
	 * Constructor
	 * @param span The initial number of spans
	 */
	public ColumnGridLayoutManager(Context context, int span) {
		super(context, span);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Computed counts also pass through here, so each recalculation starts from the previous
		// result rather than the first request.
		this.spanCount = spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);

		// Held weakly so the layout manager does not keep a detached view alive.
		recyclerView = new WeakReference<RecyclerView>(view);

		this.setSpanCount(calculateSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);

		recyclerView = new WeakReference<RecyclerView>(null);
	}

	/**
	 * Calculates the span count based on the current view and the provided columns count.
	 * Likely the RecyclerView didn't have a width yet so no matter what we want to estimate
	 * an approximation and then check again on the width.
	 *
	 * @param columns The requested number of columns
	 * @return The number of columns to use.
	 */
	protected final int calculateSpanCount(int columns) {
		RecyclerView view = recyclerView.get();
		if (view == null) {
			return columns; // Not attached, do nothing
		}

		// Width is 0 before the first layout pass.
		if (view.getWidth() == 0) {
			// No width yet, ask again after layout
			view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(view));
			return columns;
		}

		Context context = view.getContext();

		if (ScreenUtils.isLargeScreen(context)) {
			int currentWidth = view.getWidth();

			// Columns must be at least 1. Example: a 1200 px screen with 3 columns gives a 400 px
			// target; a 1000 px view gives 333 px at 3 columns (diff 67) and 250 px at 4 (diff
			// 150), so 3 wins.
			int targetWidth = ScreenUtils.getScreenWidth(context) / columns;

			int bestSpanCount = columns;
			int minDiff = Integer.MAX_VALUE;

			// Lets calculate the previous difference to check if we've "crested the hill"
			//   meaning that we went from worse to better but now got worse again
			int lastDiff = minDiff;

			// Since the column could be in any range we will scan a "sample set/range" of 9 columns
			for (int i = 0; i < 9; i++) {
				int test = columns + i;
				int testWidth = (currentWidth / test);
				int diff = Math.abs(testWidth - targetWidth);
				// Found a better diff? Was there an improvement? Remember that
				if (diff < minDiff) {
					minDiff = diff;
					bestSpanCount = test;
				} else if (diff > lastDiff) {
					// We cant be on the ideal values anymore we've gone away from the best values now
					break;
				}
				lastDiff = diff;
			}

			return bestSpanCount;
		} else {
			return columns;
		}
	}

	/**
	 * OnGlobalLayoutListener that is responsible to re calculate the span count based on the
	 *   size of the RecyclerView
	 */
	protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		/**
		 * The recycler view that is bound
		 */
		private RecyclerView recyclerView;

		/**
		 * Constructor
		 * @param recyclerView The view whose layout is observed
		 */
		public SpanCountLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			// Remove ourselves as we need to only be called once
			View v = this.recyclerView;
			// Before API 16 only the deprecated name exists.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			// Get the grid layout manager
			GridLayoutManager grid = (GridLayoutManager)this.recyclerView.getLayoutManager();

			// Update the columns
			grid.setSpanCount(calculateSpanCount(spanCount));
		}
	}
}
