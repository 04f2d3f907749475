/*
 * Robolectric tests that build three custom views from attribute sets and check what each makes of
 * them. They cover the aspect-ratio image view's measured size under an ancestor's width cap, the
 * tintable image view's color filter from an attribute and from setTint, and the sliding panel's
 * duration, which is read back by reflection. Every view takes its context and theme from one
 * activity that is set up for the test instance.
 */
package com.Daltalin.NancyAjram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own set-up activity.
     * In the first test, that activity's window is also where the unmatched view is attached.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aspectRatioImageViewFitsDrawableUnderAncestorCap() {
        // The view adjusts both dimensions, looks for an ancestor with the framework content id,
        // and takes width ratio 0.5 of that ancestor.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.ancestor, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        // The ancestor is never measured or laid out, so its 600 px width exists only in these
        // layout params. The expected cap of 600 × 0.5 = 300 rests on them.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(600, 1000));
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        GradientDrawable drawable = new GradientDrawable();
        // This intrinsic size of 100 by 50 gives the 2:1 ratio: a capped width of 300 yields a
        // height of 300 / 2 = 150.
        drawable.setSize(100, 50);
        view.setImageDrawable(drawable);
        ancestor.addView(view);

        // Both specs allow up to 1000 px, so the spec doesn't produce the 300 by 150 result.
        // Without the cap the width reaches the full 1000, as the second case shows.
        int atMost = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        view.measure(atMost, atMost);
        // capped at half the ancestor's 600 px: 300 wide, the drawable's 2:1 gives 150 high
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // no ancestor has the id: the climb ends at the window root, uncapped
        AspectRatioImageView unmatched = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.ancestor, "@android:id/list")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        unmatched.setImageDrawable(drawable);
        // setContentView puts the view under the window's real parent chain. That chain has the
        // content frame but nothing with android.R.id.list, so the search finds no match.
        activity.setContentView(unmatched);
        unmatched.measure(atMost, atMost);
        // With no cap, the width fills the whole 1000 px AT_MOST bound.
        assertEquals(1000, unmatched.getMeasuredWidth());
    }

    @Test
    public void tintableImageViewTintsFromAttributeAndSetTint() {
        // The tint attribute points at a framework color resource, which is resolved through
        // activity.getColor so the expected filter can be built.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@android:color/holo_red_dark").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        int red = activity.getColor(android.R.color.holo_red_dark);
        // The comparison relies on PorterDuffColorFilter equality by color and mode. A tint from
        // the attribute is expected to use SRC_IN.
        assertEquals(new PorterDuffColorFilter(red, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // A single-color ColorStateList has blue as its default color, and the mode given here
        // replaces SRC_IN.
        view.setTint(ColorStateList.valueOf(Color.BLUE), PorterDuff.Mode.MULTIPLY);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
        // A null tint is expected to remove the filter, not to keep the last one.
        view.setTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }

    @Test
    public void slidingPanelReadsDuration() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build();
        SlidingPanel panel = new SlidingPanel(activity, attrs);
        // The field is private and found by name, so renaming it makes getDeclaredField throw
        // NoSuchFieldException. The attribute string "500" is expected to be stored as the int
        // 500.
        Field duration = SlidingPanel.class.getDeclaredField("duration");
        duration.setAccessible(true);
        assertEquals(500, duration.getInt(panel));
    }
}
