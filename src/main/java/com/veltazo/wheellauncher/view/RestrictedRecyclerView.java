/*
 * RecyclerView whose measured height is capped by the max_recycler_size dimension.
 */
package com.veltazo.wheellauncher.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncherfull.R;

public class RestrictedRecyclerView extends RecyclerView {
    public RestrictedRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RestrictedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int maxHeight = getContext().getResources().getDimensionPixelSize(R.dimen.max_recycler_size);
        // The parent's height spec is replaced by AT_MOST the cap, so a shorter list keeps its own
        // height and a longer one stops at the cap: 800 px of items with a 600 px cap measure 600
        // px.
        heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        super.onMeasure(widthSpec, heightSpec);
    }
}
