/*
 * Grid layout manager that, once attached, picks a column count at or above the one given at
 * construction so that each column's width comes closest to a reference width split into that many
 * columns. If the view has not been measured yet, it registers a one-shot layout listener that
 * recomputes the count and applies it after the first layout.
 */
package com.ralmevel.nazapp;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	protected int spanCount;
	protected final int minSpanCount;
	/**
	 * Weak, so the manager does not keep a detached view alive; cleared on detach.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		this.minSpanCount = spanCount;
	}

	/**
	 * Falls back to minSpanCount when no view is attached or adaptive columns are off.
	 */
	protected final int calculateSpanCount(int minSpanCount) {
		int desiredSpanCount = minSpanCount;
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null)
			return desiredSpanCount;

		// Width is 0 before the first layout pass, so the real count can only be worked out
		// afterwards.
		if (recyclerView.getWidth() == 0) {
			SpanUpdateListener listener = new SpanUpdateListener(recyclerView);
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
			return desiredSpanCount;
		}

		Context context = recyclerView.getContext();
		if (ScreenUtils.useAdaptiveColumns(context)) {
			int recyclerWidth = recyclerView.getWidth();
			int columnWidth = ScreenUtils.getReferenceWidth(context) / minSpanCount;
			int minColumnDiff = Integer.MAX_VALUE;
			int lastColumnDiff = Integer.MAX_VALUE;
			// Try up to 9 span counts, stopping once the column width moves away from the target
			for(int x=0; x < 9; ++x) {
				// Example: reference 1200 and minimum 3 give a target of 400; a 1600-wide view
				// gives 533 for 3, 400 for 4, 320 for 5; diff 80 exceeds the last diff 0, so it
				// stops at 4.
				int spanCount = x + minSpanCount;
				int spanWidth = recyclerWidth / spanCount;
				int columnDiff = Math.abs(spanWidth - columnWidth);
				if (columnDiff < minColumnDiff) {
					minColumnDiff = columnDiff;
					desiredSpanCount = spanCount;
				}
				else if(columnDiff > lastColumnDiff)
					break;
				lastColumnDiff = columnDiff;
			}
		}
		else {
			desiredSpanCount = minSpanCount;
		}
		return desiredSpanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerViewRef = new WeakReference(view);

		// The count given at construction is the minimum, so a narrower view goes back to it.
		int desiredSpanCount = calculateSpanCount(minSpanCount);
		setSpanCount(desiredSpanCount);
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		// With no view, calculateSpanCount returns the minimum until the next attach.
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanUpdateListener(RecyclerView view) {
			this.recyclerView = view;
		}

		@Override
		public final void onGlobalLayout() {
			// The listener removes itself first so it runs only once; before JELLY_BEAN only the
			// older removeGlobalOnLayoutListener name exists.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			else
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

			int desiredSpanCount = calculateSpanCount(minSpanCount);
			// Applies the count to whatever manager the view now holds, which must be a
			// GridLayoutManager or the cast throws.
			GridLayoutManager gridLayoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
			gridLayoutManager.setSpanCount(desiredSpanCount);
		}
	}
}
