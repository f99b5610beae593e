/*
 * A RecyclerView that detaches its adapter whenever it leaves the window; the three constructors
 * only forward to RecyclerView.
 */
package com.Music.CNCO.Offline;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // With true, the current item views are removed and recycled along with the old adapter.
        swapAdapter(null, true);
    }
}
