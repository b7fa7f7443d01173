/*
 * A RecyclerView that drops its adapter as soon as it leaves the window, so a detached list keeps
 * nothing from the adapter alive; the three constructors only pass through.
 */
package com.nordeto.ushermusicofalbum;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView which releases its adapter when its onDetachedFromWindow method is called.
 */
public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true also removes and recycles the views already laid out, rather than keeping
		// them for a later adapter.
		swapAdapter(null, true);
	}
}
