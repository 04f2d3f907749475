/*
 * An ImageView that sizes one or both sides to keep the drawable's proportions. The constructor
 * reads two adjust flags, an optional ancestor id and two ratios from styled attributes. onMeasure
 * first limits the available space, optionally to a fraction of that ancestor's size. It then
 * replaces one or both measure specs with EXACTLY sizes derived from the drawable's intrinsic
 * size.
 */
package com.Daltalin.NancyAjram;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    private final double heightRatio;
    private final int parentId;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, StyleableIds.Styleable.AspectRatioImageView, defStyle, 0);
        // Attribute 0 is a bit mask: bit 1 sets adjustWidth and bit 2 sets adjustHeight, so a
        // value of 3 sets both, and the default 0 sets neither.
        this.adjustWidth = (typedArray.getInt(0, 0) & 1) == 1;
        this.adjustHeight = (typedArray.getInt(0, 0) & 2) == 2;
        // -1 means no ancestor is referenced; ratios default to 1.0, which leaves the ancestor
        // limit switched off.
        this.parentId = typedArray.getResourceId(1, -1);
        this.widthRatio = typedArray.getFloat(2, 1.0f);
        this.heightRatio = typedArray.getFloat(3, 1.0f);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
        int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
        // Available size is the spec size minus padding, so all later arithmetic works on the
        // content area and adds the padding back at the end.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        // The ancestor limit applies only when an id is set and at least one ratio differs from
        // 1.0; with both ratios at 1.0 the climb is skipped entirely.
        if (this.parentId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            // Limit the available size to a fraction of the referenced ancestor's size
            // The window root's parent is not a View, so the climb ends there.
            for (View parent = (View)this.getParent(); parent != null; parent = parent.getParent() instanceof View ? (View)parent.getParent() : null) {
                if (parent.getId() == this.parentId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive layout width is a fixed pixel size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative, so those fall back to the measured width.
                        // Example: measured width 1000, ratio 0.5, padding 20 gives 480.
                        double maxWidth = layoutParams.width > 0 ? layoutParams.width * this.widthRatio - horizontalPadding : parent.getMeasuredWidth() * this.widthRatio - horizontalPadding;
                        double maxHeight = layoutParams.height > 0 ? layoutParams.height * this.heightRatio - verticalPadding : parent.getMeasuredHeight() * this.heightRatio - verticalPadding;
                        // The limit only shrinks the available size and is ignored when
                        // non-positive; an available width of 600 against a maxWidth of 480
                        // becomes 480.
                        availableHeight = maxHeight > 0.0 && availableHeight > maxHeight ? maxHeight : availableHeight;
                        availableWidth = maxWidth > 0.0 && availableWidth > maxWidth ? maxWidth : availableWidth;
                    }
                    break;
                }
            }
        }
        Drawable drawable = this.getDrawable();
        if (drawable != null) {
            if (this.adjustWidth && this.adjustHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                // A drawable without an intrinsic size reports -1, so that case falls back to
                // default measuring.
                if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
                    // The smaller scale keeps both sides within the available space. Example: a
                    // 200x100 drawable in 400x400 gives min(2, 4) = 2, so the view is 400x200 plus
                    // padding.
                    double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
                    // EXACTLY mode gives the view exactly this size; +0.5
                    // rounds to the nearest pixel.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * scale + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(scale * intrinsicHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0.0) {
                    // The width spec is kept and the height is derived from the available width.
                    // Example: width 300 and a 200x100 drawable give a height of 150 plus vertical
                    // padding.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int)(availableWidth * drawable.getIntrinsicHeight() / intrinsicWidth + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0.0) {
                    // The mirror of the case above: the height spec is kept and the width is
                    // derived from the available height and the drawable's aspect ratio.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(drawable.getIntrinsicWidth() * availableHeight / intrinsicHeight + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
