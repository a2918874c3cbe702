/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio, using flags and
 * ratios read from XML attributes. During measuring, the parent's offered space can first be
 * capped to a fraction of a chosen ancestor's size. The drawable's proportions then fix one or
 * both sides as exact specs, which are handed to ImageView's own measuring. With no drawable, no
 * flag set, or no positive intrinsic size, measuring falls back to the plain ImageView behavior.
 */
package com.dralalia.terbaikoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean heightRatioEnabled;
    private final double heightRatio;
	private final int ratioTargetId;
	private final boolean widthRatioEnabled;
    private final double widthRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Flags attribute: bit 1 derives the height from the width, bit 2 derives the width from the height
		widthRatioEnabled = (array.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1;
		heightRatioEnabled = (array.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2;
		// No target ancestor means the size is never capped.
		ratioTargetId = array.getResourceId(R.styleable.AspectRatioImageView_aspectTargetId, View.NO_ID);
		widthRatio = array.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0F);
		heightRatio = array.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0F);
		array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
	    int hPadding = getPaddingLeft() + getPaddingRight();
	    int vPadding = getPaddingTop() + getPaddingBottom();
	    double width = widthSize - hPadding;
	    double height = heightSize - vPadding;
	    // The cap is skipped when no target is set or when both ratios are 1.0, so a target with
	    // default ratios has no effect.
	    if (!(this.ratioTargetId == View.NO_ID || (this.widthRatio == 1.0d && this.heightRatio == 1.0d))) {
	        // Limit the available size to a fraction of the target ancestor's size
	        ViewParent p = getParent();
	        // Walks up to the first ancestor whose id matches; the search stops there or at the
	        // first parent that is not a View.
	        while (p instanceof View) {
	            View parent = (View) p;
	            if (parent.getId() == this.ratioTargetId) {
	                ViewGroup.LayoutParams lp = parent.getLayoutParams();
	                if (lp != null) {
	                    double pWidth;
	                    double pHeight;
	                    // A positive layout width is used as set; MATCH_PARENT and WRAP_CONTENT
	                    // are negative, so they fall back to the ancestor's measured width.
	                    if (lp.width > 0) {
	                        pWidth = lp.width;
	                    } else {
	                        pWidth = parent.getMeasuredWidth();
	                    }
	                    // Example: ancestor width 1000, ratio 0.5 and 20 px of horizontal padding
	                    // give a content cap of 480.
	                    pWidth = (pWidth * this.widthRatio) - hPadding;
	                    if (lp.height > 0) {
	                        pHeight = lp.height;
	                    } else {
	                        pHeight = parent.getMeasuredHeight();
	                    }
	                    pHeight = (pHeight * this.heightRatio) - vPadding;
	                    // The cap can only shrink the available size, and a cap of 0 or less is
	                    // ignored.
	                    if (pWidth > 0.0d && width > pWidth) {
	                        width = pWidth;
	                    }
	                    if (pHeight > 0.0d && height > pHeight) {
	                        height = pHeight;
	                    }
	                }
	                break;
	            }
	            p = parent.getParent();
	        }
	    }
	    Drawable d = getDrawable();
	    if (d != null) {
	        // Both flags fit the drawable inside the available box. Example: a 200x100 drawable in
	        // a 300x300 box gives scale min(1.5, 3) = 1.5, so 300x150 plus padding; adding 0.5
	        // before the int cast rounds to the nearest pixel.
	        if (this.widthRatioEnabled && this.heightRatioEnabled) {
	            double dWidth = d.getIntrinsicWidth();
	            double dHeight = d.getIntrinsicHeight();
	            // A drawable with no intrinsic size reports -1, so it takes the default measuring.
	            if (dWidth > 0.0d && dHeight > 0.0d) {
	                double scale = Math.min(Math.abs(width / dWidth), Math.abs(height / dHeight));
	                super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((dWidth * scale) + 0.5d) + hPadding, MeasureSpec.EXACTLY),
	                        MeasureSpec.makeMeasureSpec((int) ((dHeight * scale) + 0.5d) + vPadding, MeasureSpec.EXACTLY));
	                return;
	            }
	            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            return;
	        }
	        // The width spec is kept and the height follows the drawable: a 400-wide content area
	        // with a 200x100 drawable gets height 200 plus vertical padding.
	        if (this.widthRatioEnabled) {
	            double dWidth = d.getIntrinsicWidth();
	            if (dWidth > 0.0d) {
	                super.onMeasure(widthMeasureSpec,
	                        MeasureSpec.makeMeasureSpec((int) (0.5d + width * d.getIntrinsicHeight() / dWidth) + vPadding,
	                        MeasureSpec.EXACTLY));
	                return;
	            }
	            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            return;
	        }
	        if (this.heightRatioEnabled) {
	            double dHeight = d.getIntrinsicHeight();
	            if (dHeight > 0.0d) {
	                super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5d + height * d.getIntrinsicWidth() / dHeight)
	                        + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
	                return;
	            }
	            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            return;
	        }
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        return;
	    }
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
