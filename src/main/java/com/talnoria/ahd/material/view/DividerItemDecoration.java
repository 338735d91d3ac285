/*
 * Reserves space for list dividers in a RecyclerView with a LinearLayoutManager and draws them.
 * The drawable comes from the theme's listDivider attribute; if it is missing, no space is
 * reserved and nothing is drawn. getItemOffsets adds a gap before each item except position 0,
 * unless showFirstDivider is set, and a gap after the final item when showLastDivider is set.
 * onDrawOver paints the drawable into those gaps for the attached children. The orientation is
 * read from the layout manager on first use and cached; any other layout manager causes an
 * IllegalStateException.
 */
package com.talnoria.ahd.material.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Adds dividers to a RecyclerView with a LinearLayoutManager or its subclasses.
 * <p>
 * Can be a {@link LinearLayoutManager#VERTICAL} or
 * {@link LinearLayoutManager#HORIZONTAL}.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Null when the theme has no listDivider; every method checks this before using it.
     */
    private Drawable divider;

    private boolean showFirstDivider = false;
    private boolean showLastDivider = false;

    /**
     * -1 means not yet resolved; once cached, later orientation changes on the layout manager are
     * not picked up.
     */
    int orientation = -1;

    /**
     * Creates a divider {@link RecyclerView.ItemDecoration} that can be used with a
     * {@link LinearLayoutManager}.
     *
     * @param context     Current context, it will be used to access resources.
     */
    public DividerItemDecoration(Context context, AttributeSet attrs) {
        // The array holds the one requested attribute, so index 0 is listDivider; recycle must
        // follow the read because the TypedArray is released for reuse.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
    }

    private int resolveOrientation(RecyclerView parent) {
        if (orientation == -1) {
            if (parent.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
                orientation = layoutManager.getOrientation();
            } else {
                throw new IllegalStateException(
                        "DividerItemDecoration can only be used with a LinearLayoutManager.");
            }
        }
        return orientation;
    }

    @Override
    public void getItemOffsets(
            Rect outRect,
            View view,
            RecyclerView parent,
            RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        if (divider == null) {
            return;
        }

        // Views with no adapter position (NO_POSITION) get no gap.
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION
                || (position == 0 && !showFirstDivider)) {
            return;
        }

        if (orientation == -1) {
            resolveOrientation(parent);
        }

        if (orientation == LinearLayoutManager.VERTICAL) {
            // The gap equals the drawable's size, e.g. an intrinsic height of 2 leaves 2 px above
            // each item.
            outRect.top = divider.getIntrinsicHeight();
            // The final adapter item also gets an equal gap below it.
            if (showLastDivider && position == state.getItemCount() - 1) {
                outRect.bottom = outRect.top;
            }
        } else {
            outRect.left = divider.getIntrinsicWidth();
            if (showLastDivider && position == state.getItemCount() - 1) {
                outRect.right = outRect.left;
            }
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent,
                           RecyclerView.State state) {
        if (divider == null) {
            super.onDrawOver(c, parent, state);
            return;
        }

        // Initialized so every bound is definitely assigned
        int left = 0, right = 0, top = 0, bottom = 0, size;
        // Uses the cached value or resolves and caches it now; this local shadows the field for
        // the rest of the method.
        int orientation = this.orientation != -1 ? this.orientation : resolveOrientation(parent);
        int childCount = parent.getChildCount();

        // Vertical dividers span the padded width and horizontal ones the padded height; only the
        // other two bounds change per child.
        if (orientation == LinearLayoutManager.VERTICAL) {
            size = divider.getIntrinsicHeight();
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
        } else { //horizontal
            size = divider.getIntrinsicWidth();
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
        }

        // Indices count attached children in layout order, not adapter positions.
        for (int i = (showFirstDivider ? 0 : 1); i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            if (orientation == LinearLayoutManager.VERTICAL) {
                // Places the divider in the gap above the top margin, e.g. child top 100,
                // topMargin 4 and size 2 give 94 to 96.
                top = child.getTop() - params.topMargin - size;
                bottom = top + size;
            } else { //horizontal
                left = child.getLeft() - params.leftMargin - size;
                // With child left 50, leftMargin 0 and size 2, the bounds are 48 to 50.
                right = left + size;
            }
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }

        if (showLastDivider && childCount > 0) {
            View lastChild = parent.getChildAt(childCount - 1);
            int lastPosition = parent.getChildAdapterPosition(lastChild);
            // Drawn only when the last attached child is the final adapter item, matching the
            // extra offset from getItemOffsets.
            if (lastPosition == state.getItemCount() - 1) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) lastChild.getLayoutParams();

                if (orientation == LinearLayoutManager.VERTICAL) {
                    // Starts right below the child's bottom margin, in the gap reserved by
                    // outRect.bottom.
                    top = lastChild.getBottom() + params.bottomMargin;
                    bottom = top + size;
                } else {
                    left = lastChild.getRight() + params.rightMargin;
                    right = left + size;
                }
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }
}
