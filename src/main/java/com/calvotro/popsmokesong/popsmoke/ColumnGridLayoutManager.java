/*
 * Grid layout manager that, on large screens, picks a span count for the RecyclerView's real width
 * so columns stay close to the width they would have at the design width, and keeps the designed
 * count elsewhere. The count is computed when the manager is attached; if the view is not measured
 * yet, a one-shot global layout listener computes it after layout. columnCount keeps the designed
 * count because computed counts bypass the setSpanCount override.
 */
package com.calvotro.popsmokesong.popsmoke;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{

	/**
	 * Weak so the manager does not keep a detached view alive; onDetachedFromWindow clears it.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	/**
	 * Set only through the setSpanCount override, so it holds the count asked for, not the
	 * computed one.
	 */
	protected int columnCount;

	protected final int computeSpanCount(int design)
	{
		RecyclerView recyclerView = this.recyclerViewRef.get();
		if (recyclerView == null)
		{
			// Without an attached view there is no width to fit.
			return design;
		}

		// Delay if not measured yet
		if (recyclerView.getWidth() == 0)
		{
			// Each call made while the width is 0 adds a listener; the listener removes itself
			// after its first layout pass.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
			return design;
		}

		Context context = recyclerView.getContext();
		if (ScreenUtils.isLargeScreen(context))
		{
			int width = recyclerView.getWidth();
			int designWidth = ScreenUtils.getDesignWidth(context);
			int currentSize = designWidth / design;
			int currentBestFit = Integer.MAX_VALUE;
			int bestFitCount = design;
			int lastProximity = Integer.MAX_VALUE;

			// Tries at most nine counts, from design up to design plus eight, stopping early once
			// columns start drifting away from the target size. With design width 600 and design 2
			// the target is 300; for width 1000, 2 columns give 500 (off by 200), 3 give 333 (off
			// by 33), 4 give 250 (off by 50, worse than before), so the loop stops and 3 is
			// returned.
			for (int i = 0; i < 7 + 2; ++i)
			{
				int columns = design + i;
				int size = width / columns;
				int proximity = Math.abs(size - currentSize);
				if (proximity < currentBestFit)
				{
					bestFitCount = columns;
					currentBestFit = proximity;
				}
				else if (proximity > lastProximity)
				{
					break;
				}
				lastProximity = proximity;
			}

			return bestFitCount;
		}
		else
		{
			// Keep the designed column count
			return design;
		}
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		this.columnCount = spanCount;
	}

	public ColumnGridLayoutManager(Context context, int design)
	{
		super(context, design);
	}

	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);
		this.recyclerViewRef = new WeakReference<RecyclerView>(view);
		// The computed count goes past the override, so columnCount keeps the designed count
		super.setSpanCount(computeSpanCount(this.columnCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		this.recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	// Recomputes the span count once the view has been laid out.
	protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener
	{

		private RecyclerView recyclerView;

		public SpanUpdateListener(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}

		@Override
		@SuppressWarnings("deprecation")
		public final void onGlobalLayout()
		{
			View view = this.recyclerView;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				// removeGlobalOnLayoutListener is the name used before Jelly Bean, where
				// removeOnGlobalLayoutListener is not available.
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			// Recomputes from the designed count, not the current span count, so repeated layouts
			// do not compound earlier changes.
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
		}
	}
}
