/*
 * Adds per-item spacing and the theme's list divider to a RecyclerView. getItemOffsets reserves
 * room before each item, and onDraw paints the divider at the leading edge of each qualifying
 * child. Both skip adapter position 0, and both ask shouldDrawDivider, which lets a ViewHolder
 * implementing DividerProvider decide for itself. Orientation sets the axis that the offsets and
 * the divider run along.
 */
package com.Music.CNCO.Offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * An implementation of {@link RecyclerView.ItemDecoration} that will let you decide, per-ViewHolder instance, whether or not to show
 * the List divider surrounding the item View.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

  /**
   * Taken from the theme's android:attr/listDivider; its intrinsic height (vertical) or width
   * (horizontal) is the divider thickness used by both getItemOffsets and onDraw.
   */
  private Drawable divider;
  private int orientation;
  /**
   * padding is added before every item that gets a divider, and spacing before the first counted
   * item and after the last one; both start as the same material_padding dimension.
   */
  private int padding;
  private int spacing;
  /**
   * When true, the leading spacing goes on position 1 instead of position 0.
   */
  private boolean skipFirstItem;
  /**
   * Divider choice for ViewHolders that don't implement DividerProvider.
   */
  private boolean showDefaultDivider;

  public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
    TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
    divider = a.getDrawable(0);
    a.recycle();
    // The divider is read before this check, so a bad orientation still throws
    // IllegalArgumentException from the constructor.
    if (orientation != RecyclerView.HORIZONTAL && orientation != RecyclerView.VERTICAL) {
      throw new IllegalArgumentException("invalid orientation");
    }
    this.orientation = orientation;
    skipFirstItem = true;

    padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
    spacing = padding;
  }

  private boolean shouldDrawDivider(View view, RecyclerView parent) {
    RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
    // A holder implementing DividerProvider overrides the default for its own item.
    if (viewHolder instanceof DividerProvider) {
      return ((DividerProvider)viewHolder).isDividerEnabled();
    }
    return showDefaultDivider;
  }

  @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    int position = parent.getChildLayoutPosition(view);
    int itemCount = parent.getAdapter().getItemCount();
    int topOffset = 0;
    int bottomOffset = 0;
    // The else-if means an item that is both the leading position and the last gets only the
    // leading spacing. Example: vertical, padding = spacing = P, divider height H, five items, all
    // with dividers: position 1 gets top H + 2P, position 4 gets top H + P and bottom P, and
    // position 0 gets nothing unless it is the only item.
    if (position == (skipFirstItem ? 1 : 0)) {
      topOffset = spacing;
    } else if (position == parent.getAdapter().getItemCount() - 1) {
      bottomOffset = spacing;
    }
    // Position 0 never gets a divider or the divider padding, whatever its holder returns.
    if (position > 0 && shouldDrawDivider(view, parent)) {
      topOffset += padding;
      if (orientation == RecyclerView.VERTICAL) {
        outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
        outRect.set(0, divider.getIntrinsicHeight() + topOffset, 0, bottomOffset);
      } else {
        // Horizontal mode moves the same values onto the left and right edges.
        outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
        outRect.set(divider.getIntrinsicWidth() + topOffset, 0, bottomOffset, 0);
      }
    } else {
      if (orientation == RecyclerView.VERTICAL) {
        outRect.set(0, topOffset, 0, bottomOffset);
      } else {
        outRect.set(topOffset, 0, bottomOffset, 0);
      }
    }
  }

  @Override public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
    if (orientation == RecyclerView.VERTICAL) {
      final int left = parent.getPaddingLeft();
      final int right = parent.getWidth() - parent.getPaddingRight();
      final int childCount = parent.getChildCount();
      final int height = divider.getIntrinsicHeight();

      // As in getItemOffsets, only adapter position 0 never has a divider drawn before it.
      for (int i = 0; i < childCount; i++) {
        final View child = parent.getChildAt(i);
        if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
          final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
          // The divider starts at the child's outer top edge, excluding its margin. It is shifted
          // by the child's translation rounded to whole pixels, so it follows items while they
          // animate.
          final int top = child.getTop() - params.topMargin + (int)(child.getTranslationY() + 0.5f);
          divider.setBounds(left, top, right, top + height);
          divider.draw(canvas);
        }
      }
    } else {
      final int top = parent.getPaddingTop();
      final int bottom = parent.getHeight() - parent.getPaddingBottom();
      final int childCount = parent.getChildCount();
      final int width = divider.getIntrinsicWidth();

      for (int i = 0; i < childCount; i++) {
        final View child = parent.getChildAt(i);
        if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
          final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
          final int left = child.getLeft() - params.leftMargin + (int)(child.getTranslationX() + 0.5f);
          divider.setBounds(left, top, left + width, bottom);
          divider.draw(canvas);
        }
      }
    }
  }

  /**
   * Implemented by a ViewHolder to choose, per item, whether the divider and its padding appear.
   */
  public interface DividerProvider {
    boolean isDividerEnabled();
  }

}
