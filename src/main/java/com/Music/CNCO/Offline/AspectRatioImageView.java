/*
 * Measures an ImageView so its drawable keeps its own aspect ratio, letting one or both sides
 * follow the space the parent offers. The constructor reads the lock flags, an ancestor id and two
 * ratios from XML attributes into final fields. Each onMeasure pass first works out the content
 * area: the spec size minus padding, optionally capped by a fraction of that ancestor's size. It
 * then picks a measuring branch from the lock flags.
 */
package com.Music.CNCO.Offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	/**
	 * With only widthLocked set, the width spec passes through unchanged and the height is derived
	 * from the drawable's proportions; heightLocked alone is the mirror case.
	 */
	private final boolean widthLocked;
	private final boolean heightLocked;
	/**
	 * Id of an ancestor whose size, multiplied by widthRatio and heightRatio, can shrink the
	 * available space; View.NO_ID turns this off.
	 */
	private final int ratioReferenceId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Lock flags: bit 1 locks the width, bit 2 locks the height
		widthLocked = ((a.getInt(R.styleable.AspectRatioImageView_aspectLock, 0) & 1) == 1);
		heightLocked = ((a.getInt(R.styleable.AspectRatioImageView_aspectLock, 0) & 2) == 2);
		// The attribute indexes here must match the order of
		// R.styleable.AspectRatioImageView.
		ratioReferenceId = a.getResourceId(R.styleable.AspectRatioImageView_ratioReference, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
		// maxWidth and maxHeight hold the content box: the spec size minus padding. All the
		// scaling below divides into these values.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		
		// The ancestor search is skipped when no reference id is set or when both ratios are left
		// at 1.0.
		if (ratioReferenceId != View.NO_ID && !(widthRatio == 1.0 && heightRatio == 1.0))
		{
			// Walks up the parent chain and stops at the first ancestor with a matching id, or at
			// the root, whose parent is not a View.
			for (ViewParent viewParent = this.getParent(); viewParent instanceof View; viewParent = viewParent.getParent())
			{
				View parent = (View) viewParent;
				if (parent.getId() == ratioReferenceId)
				{
					ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
					if (layoutParams != null)
					{
						// A fixed positive layout size wins; MATCH_PARENT and WRAP_CONTENT are
						// negative, so the ancestor's last measured size is used instead.
						double parentWidth = layoutParams.width > 0 ? layoutParams.width : parent.getMeasuredWidth();
						double parentHeight = layoutParams.height > 0 ? layoutParams.height : parent.getMeasuredHeight();
						// Example: ancestor 400 px wide, widthRatio 0.5, padding 20 gives
						// ratioWidth 180. maxWidth drops to 180 only if it was larger, and results
						// of zero or below are ignored.
						double ratioWidth = parentWidth * widthRatio - paddingWidth;
						double ratioHeight = parentHeight * heightRatio - paddingHeight;
						if (ratioWidth > 0 && maxWidth > ratioWidth)
						{
							maxWidth = ratioWidth;
						}
						if (ratioHeight > 0 && maxHeight > ratioHeight)
						{
							maxHeight = ratioHeight;
						}
					}
					break;
				}
			}
		}
		
		Drawable drawable = getDrawable();
		
		if (drawable != null)
		{
			if (widthLocked && heightLocked)
			{
				double width = drawable.getIntrinsicWidth();
				double height = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1; they fall back to ordinary
				// ImageView measuring.
				if (width > 0 && height > 0)
				{
					// Uses the smaller scale so the image fits inside both limits. Example: a
					// 200x100 drawable in a 300x300 box gives scales 1.5 and 3; 1.5 wins, giving
					// 300x150 plus padding. Math.abs keeps the scale positive if padding exceeds
					// the spec size.
					double scale = Math.min(Math.abs(maxWidth / width), Math.abs(maxHeight / height));
					// Adding 0.5 before the int cast rounds to the nearest pixel; both specs
					// become EXACTLY.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (width * scale + 0.5) + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (height * scale + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (widthLocked)
			{
				double width = drawable.getIntrinsicWidth();
				if (width > 0)
				{
					// Example: maxWidth 300 and a 150x100 drawable give scale 2, so the height is
					// forced to 200 plus padding.
					double scale = maxWidth / width;
					double height = drawable.getIntrinsicHeight() * scale;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (height + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (heightLocked)
			{
				double height = drawable.getIntrinsicHeight();
				if (height > 0)
				{
					double scale = maxHeight / height;
					double width = drawable.getIntrinsicWidth() * scale;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (width + 0.5) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				// Without lock flags the view measures like a plain ImageView.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
