/*
 * Tints its image with a color picked from a ColorStateList by the view's current drawable state,
 * applied as a PorterDuff color filter (SRC_IN unless setTint gives another mode). The list comes
 * from the first styled attribute at inflation or from setTint, and drawableStateChanged reapplies
 * it so a stateful list follows pressed or focused states.
 */
package com.Daltalin.NancyAjram;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // A color of 0 is used when no state in the list matches.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if (context != null) {
                TintTypedArray tintArray = TintTypedArray.obtainStyledAttributes(context, attrs, StyleableIds.Styleable.TintableImageView, defStyleAttr, 0);
                // A resource reference is resolved through AppCompatResources; with no reference
                // the attribute is read as an inline color list instead.
                int tintListRef = tintArray.getResourceId(0, 0);
                if (tintListRef != 0) {
                    tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintListRef);
                } else {
                    tintList = tintArray.getColorStateList(0);
                }
                tintArray.recycle();
                // The array is recycled once read, then the initial tint is applied to the
                // drawable.
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
            // missing tint resource: leave the image untinted
        }
    }

    public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;
        // A null list clears any earlier filter instead of keeping the old color.
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A stateless list has a single color already applied, so only stateful lists need
        // reapplying.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
