/*
 * Keeps a RecyclerView from holding its adapter after the view leaves the window. The adapter is
 * removed at detach, so a view that is attached again shows nothing until an adapter is set again.
 */
package com.mivorio.dev378700.app435370;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach. Passing true also removes and recycles the child views
        // the layout currently shows.
        swapAdapter(null, true);
    }
}
